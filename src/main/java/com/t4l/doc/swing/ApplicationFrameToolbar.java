package com.t4l.doc.swing;

import com.t4l.prefs.general.K12SharePreference;
import com.t4l.swing.AbstractT4LToolbar;

/**
 * The toolbar at the top of an application window.
 */
public class ApplicationFrameToolbar extends AbstractT4LToolbar {
	private static final long serialVersionUID = 1L;

	/** @param bar true to paint the toolbar's shaded background */
	public ApplicationFrameToolbar(ApplicationFrame<?> frame, boolean bar) {
		super(bar);
	}

	/** Whether the save button offers a menu of places to save to (a file or the online portal). */
	public boolean isSavePopupAvailable() {
		// Read on every call, so a change to the portal preference takes effect without rebuilding
		// the toolbar.
		return K12SharePreference.isEnabled();
	}
}

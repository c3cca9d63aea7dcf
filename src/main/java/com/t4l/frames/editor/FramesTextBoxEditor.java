/*
 * Text box editor for frames windows, without the two options the base constructor takes as false,
 * that accepts nothing in capture mode.
 */
package com.t4l.frames.editor;

import com.t4l.editor.gui.MultipanelTextBoxEditor;
import com.t4l.frames.FRWindow;

public class FramesTextBoxEditor extends MultipanelTextBoxEditor {

	public FramesTextBoxEditor(FRWindow frame) {
		super(frame, false, false);
	}

	public boolean acceptsSelection() {
		if (appFrame.isCaptureMode())
			return false;
		return super.acceptsSelection();
	}
}

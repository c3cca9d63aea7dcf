package com.t4l.doc.swing;

import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * A page of an {@link Inspector}. The inspector shows the first of its sheets that should show
 * now.
 */
public interface InspectorSheet {
	/**
	 * The inspector compares this panel by reference. Returning the same panel each time avoids
	 * swapping it in again.
	 */
	public JPanel getContents();

	public String getName();

	/** Fills the window's menu of the objects selected, while this sheet is shown. */
	public void populateMenu(JMenu menu);

	/** Whether this sheet should be shown now. */
	public boolean shouldShow();

	public void updateLocale(Locale locale);
}

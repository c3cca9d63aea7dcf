package com.t4l.swing;

import javax.swing.JComboBox;

/**
 * A combo box of font names (often sharing the model and renderer of a {@link FontComboBox}) that
 * sizes itself by a sample entry instead of measuring every font in its list, which is slow and
 * can fail on broken fonts.
 */
public class FontSafeComboBox extends JComboBox<String> {
	private static final long serialVersionUID = 1L;

	public FontSafeComboBox() {
		// The prototype sizes the box, so no font in the list is measured for it.
		setPrototypeDisplayValue("Times New Roman");
		setMaximumRowCount(16);
	}
}

package com.t4l.doc.swing;

import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Makes the headers above the parts of a panel, all alike: a bold label with space below it.
 */
public class HeaderLabelFactory {

	/**
	 * Bold, like the header of the editor sheet, left aligned, with 3 empty pixels on every side.
	 */
	public JLabel createHeader(LocalizedString.Basic text) {
		LocalizedLabel label = new LocalizedLabel(text);
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		return label;
	}
}

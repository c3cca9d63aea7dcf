package com.t4l.swing;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;

/**
 * A field for a value such as a name: its whole text is selected when it gains focus, so typing
 * replaces it; listeners commit the value on Return (action) or on losing focus.
 */
public class DataTextField extends JTextField {
	private static final long serialVersionUID = 1L;

	public DataTextField() {
		super(12);
		// The text is selected on every focus gain, not just the first, so coming back with Tab
		// replaces the text again.
		addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				selectAll();
			}
		});
	}

	/** Shows a text with the caret at its start, so the beginning of a long text is visible. */
	@Override
	public void setText(String t) {
		super.setText(t);
		setCaretPosition(0);
	}
}

/*
 * Places a grey italic label inside a text component and shows it only while the document is empty
 * and the component lacks focus. The label fills the field through a BorderLayout. Document
 * inserts and removals and focus changes all call update, which works out visibility again from
 * both conditions.
 */
package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * A grey hint shown inside an empty text field (such as "Search") while the field has no focus.
 */
public class TextFieldPrompt extends JLabel {
	private static final long serialVersionUID = 1L;

	private final JTextComponent field;

	public TextFieldPrompt(JTextComponent field, String text) {
		super(text);
		this.field = field;
		setForeground(Color.gray);
		setFont(field.getFont().deriveFont(java.awt.Font.ITALIC));
		// Insets equal to the field's line the prompt up with where typed text starts; a field
		// without a border gives the label none.
		setBorder(field.getBorder() == null ? null : new javax.swing.border.EmptyBorder(field.getInsets()));
		field.setLayout(new BorderLayout());
		field.add(this);
		field.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				update();
			}

			public void removeUpdate(DocumentEvent e) {
				update();
			}

			// Attribute changes leave the length alone, so visibility cannot change here.
			public void changedUpdate(DocumentEvent e) {
			}
		});
		field.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				update();
			}

			public void focusLost(FocusEvent e) {
				update();
			}
		});
		// Sets the first state, so a field that already holds text or focus starts with the prompt
		// hidden.
		update();
	}

	private void update() {
		setVisible(field.getDocument().getLength() == 0 && !field.hasFocus());
	}
}

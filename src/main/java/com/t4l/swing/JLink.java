/*
 * Shows its text as underlined HTML, blue and with a hand cursor while enabled, gray with the
 * default cursor while disabled; each click on an enabled link sends one action event carrying the
 * stored command to the single listener.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * A text shown as a hyperlink (blue and underlined, with a hand cursor); clicking it sends an
 * action event with its action command to its listener.
 */
public class JLink extends JLabel {
	private static final long serialVersionUID = 1L;

	private final String actionCommand;
	private final ActionListener listener;

	public JLink(String text, String actionCommand, ActionListener listener) {
		this.actionCommand = actionCommand;
		this.listener = listener;
		setText(text);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Clicks on a disabled link, or on a link with no listener, do nothing.
				if (isEnabled() && JLink.this.listener != null)
					JLink.this.listener.actionPerformed(
							new ActionEvent(JLink.this, ActionEvent.ACTION_PERFORMED, JLink.this.actionCommand));
			}
		});
	}

	@Override
	public void setText(String text) {
		// Escaping & and < makes the text show literally inside the HTML; "A<B" becomes
		// "<html><u>A&lt;B</u></html>", and null stays null.
		super.setText(text == null ? null : "<html><u>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</u></html>");
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		setForeground(b ? Color.blue : Color.gray);
		setCursor(Cursor.getPredefinedCursor(b ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	@Override
	public void updateUI() {
		super.updateUI();
		// A look-and-feel change resets the foreground, so the link color is set again here; the
		// JLabel constructor also runs this, which first makes the link blue.
		setForeground(isEnabled() ? Color.blue : Color.gray);
	}
}

package com.t4l.swing;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * A modal dialog asking for one line of text. It is shown when made; then {@link #getReturnVal()}
 * tells how it was closed and {@link #getText()} holds the text.
 */
public class CustomInputDialog {
	/** Values of {@link #getReturnVal()}. */
	public static final int OK = 1, CANCEL = 0, CLOSED = -1;

	private final JTextField field;
	private final int returnVal;

	/**
	 * @param owner a component of the window to show the dialog over, or null
	 * @param defaultText the text the field starts with
	 */
	public CustomInputDialog(Component owner, String title, String message, String defaultText) {
		field = new JTextField(defaultText, 30);
		// The default text starts selected, so typing replaces it.
		field.selectAll();
		DialogFooter footer = DialogFooter.createDialogFooter(new JComponent[0], DialogFooter.OK_CANCEL_OPTION,
				DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
		// This returns only once the dialog has closed, so the footer can then tell which button
		// closed it.
		QDialog.showDialog(owner, title, null, QDialog.createContentPanel(null, message, field, false), footer,
				true, field, null);
		JButton b = footer.getLastSelectedComponent();
		// No button means the window was closed; escape clicks Cancel, so it reads as CANCEL.
		returnVal = b == null ? CLOSED : b == footer.getButton(DialogFooter.OK_OPTION) ? OK : CANCEL;
	}

	/** {@link #OK}, {@link #CANCEL}, or {@link #CLOSED} when closed without a button. */
	public int getReturnVal() {
		return returnVal;
	}

	/** The text in the field when the dialog closed. */
	public String getText() {
		// The field outlives the dialog, so its text can be read however the dialog was closed.
		return field.getText();
	}
}

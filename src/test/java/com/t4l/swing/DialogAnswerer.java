package com.t4l.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/** For tests: answers the next modal dialog as a user would, from a thread other than the event thread. */
public class DialogAnswerer {
	/**
	 * Waits up to 10 seconds for a dialog holding an option pane or a file chooser, or a
	 * {@link MessageDialog}, and answers it: a file chooser approves the file given; an input pane
	 * takes the value (text or choice) and OK; another pane picks the value (JOptionPane.OK_OPTION,
	 * YES_OPTION ...); a message dialog clicks the button the value names, or its default one.
	 * 
	 * @param owner the window the dialog belongs to (dialogs of other windows are left alone)
	 * @return the message, or the chooser
	 */
	public static Object answer(Window owner, final Object value) throws Exception {
		// 200 tries 50 ms apart make up the 10 second wait.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				// Only dialogs of the given window count. A null owner matches windows that have
				// no owner.
				if (w.getOwner() != owner)
					continue;
				if (w instanceof MessageDialog && w.isShowing()) {
					final MessageDialog d = (MessageDialog) w;
					final JTextArea text = (JTextArea) find(d, JTextArea.class);
					// Swing components are changed on the event thread. invokeAndWait also makes
					// the click finish before the text is read, and it cannot be called from the
					// event thread itself, hence the rule in the class comment.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							// A String value picks the button with that text; anything else clicks
							// the root pane's default button.
							JButton b = value instanceof String ? (JButton) findButton(d, (String) value) : d.getRootPane().getDefaultButton();
							b.doClick();
						}
					});
					return text.getText();
				}
				// Only showing JDialogs are searched, and an option pane is preferred over a file
				// chooser.
				final Component c = w instanceof JDialog && w.isShowing() ? find(w) : null;
				if (c != null) {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							if (c instanceof JFileChooser) {
								((JFileChooser) c).setSelectedFile((File) value);
								((JFileChooser) c).approveSelection();
							} else if (((JOptionPane) c).getWantsInput()) {
								((JOptionPane) c).setInputValue(value);
								((JOptionPane) c).setValue(JOptionPane.OK_OPTION);
							} else {
								((JOptionPane) c).setValue(value);
							}
						}
					});
					return c instanceof JOptionPane ? ((JOptionPane) c).getMessage() : c;
				}
			}
			Thread.sleep(50);
		}
		// No matching dialog within 10 seconds fails the test.
		throw new AssertionError("no dialog showed");
	}

	private static Component find(Component c) {
		Component found = find(c, JOptionPane.class);
		return found != null ? found : find(c, JFileChooser.class);
	}

	/**
	 * Depth-first search in component order, returning the first component of the type, or null.
	 */
	private static Component find(Component c, Class<?> type) {
		if (type.isInstance(c))
			return c;
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				Component found = find(child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static Component findButton(Component c, String text) {
		if (c instanceof JButton && text.equals(((JButton) c).getText()))
			return c;
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				Component found = findButton(child, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}

package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * A dialog laid out as an icon, a content panel (a bold prompt, a plain text and an optional input
 * field, see {@link #createContentPanel}) and a {@link DialogFooter}.
 */
public class QDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	private QDialog(Window owner) {
		super(owner);
	}

	/**
	 * @param boldText the prompt, shown bold, or null
	 * @param plainText the text below it, or null
	 * @param input a field below the texts, or null
	 * @param selectable true if the texts can be selected and copied
	 */
	public static JComponent createContentPanel(String boldText, String plainText, JComponent input,
			boolean selectable) {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		// Each row leaves 6 pixels below it. gridy advances only for rows that were added, so
		// absent texts leave no gaps.
		c.insets = new Insets(0, 0, 6, 0);
		Font font = UIManager.getFont("Label.font");
		if (boldText != null) {
			panel.add(createText(boldText, font.deriveFont(Font.BOLD), selectable), c);
			c.gridy++;
		}
		if (plainText != null) {
			panel.add(createText(plainText, font, selectable), c);
			c.gridy++;
		}
		if (input != null)
			panel.add(input, c);
		return panel;
	}

	private static JTextArea createText(String text, Font font, boolean selectable) {
		JTextArea t = new JTextArea(text);
		t.setFont(font);
		t.setEditable(false);
		t.setOpaque(false);
		t.setLineWrap(true);
		t.setWrapStyleWord(true);
		// 32 columns give the preferred width the text wraps at when the dialog is packed.
		t.setColumns(32);
		// The texts take focus only when they are selectable.
		t.setFocusable(selectable);
		t.setBorder(null);
		return t;
	}

	/**
	 * Shows the dialog; modal, this returns once the footer (or the close box) has closed it.
	 * 
	 * @param initialFocus the component to focus first; null for the first text field in the
	 *            content, else the footer's default button
	 * @param name the dialog's component name, or null
	 */
	public static void showDialog(final Component owner, final String title, final Icon icon,
			final JComponent content, final DialogFooter footer, final boolean modal,
			final Component initialFocus, final String name) {
		Runnable r = new Runnable() {
			public void run() {
				// A Window owner is used as it is, and any other component gives its window
				// ancestor. A null owner gives a dialog with no owner.
				Window w = owner == null || owner instanceof Window ? (Window) owner
						: SwingUtilities.getWindowAncestor(owner);
				QDialog d = new QDialog(w);
				d.setTitle(title);
				d.setName(name);
				d.setModal(modal);
				// The close box only hides the dialog, so the modal setVisible returns. Only a
				// modal dialog is disposed afterwards; a modeless one is left showing.
				d.setDefaultCloseOperation(HIDE_ON_CLOSE);
				JPanel body = new JPanel(new BorderLayout(12, 10));
				body.setBorder(BorderFactory.createEmptyBorder(15, 15, 8, 15));
				if (icon != null) {
					JLabel l = new JLabel(icon);
					l.setVerticalAlignment(JLabel.TOP);
					body.add(l, BorderLayout.WEST);
				}
				body.add(content, BorderLayout.CENTER);
				if (footer != null)
					body.add(footer, BorderLayout.SOUTH);
				d.setContentPane(body);
				d.pack();
				d.setLocationRelativeTo(w);
				// Focus is asked for before the dialog shows. With no initialFocus and no editable
				// text field in the content, nothing is requested.
				Component focus = initialFocus != null ? initialFocus : findTextField(content);
				if (focus != null)
					focus.requestFocusInWindow();
				d.setVisible(true);
				if (modal)
					d.dispose();
			}
		};
		// On the event thread the work runs directly, since invokeAndWait throws there. From other
		// threads the caller waits until a modal dialog has closed, and any failure comes back
		// wrapped in a RuntimeException.
		if (EventQueue.isDispatchThread()) {
			r.run();
		} else {
			try {
				EventQueue.invokeAndWait(r);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static Component findTextField(Container c) {
		for (Component child : c.getComponents()) {
			// Only editable text components count, so the read-only texts from createText are
			// passed over.
			if (child instanceof JTextComponent && ((JTextComponent) child).isEditable())
				return child;
			if (child instanceof Container) {
				Component f = findTextField((Container) child);
				if (f != null)
					return f;
			}
		}
		return null;
	}
}

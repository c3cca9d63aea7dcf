package com.t4l.swing;

import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.Localization;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel of settings that is loaded from the current selection and saved back to it, shown in a
 * dialog with OK and Cancel (and Revert, when {@link #getRevertText()} names it). OK saves the
 * panel if it is dirty; Revert loads it again; Cancel leaves everything as it was. A locale change
 * reaches the localized components in it.
 */
public abstract class SaveablePanel extends JPanel implements Localizable {
	private static final long serialVersionUID = 1L;

	/** Sets the controls from the current state. */
	public abstract void load() throws Exception;

	/** Whether the controls differ from the state they were loaded from. */
	public abstract boolean isDirty();

	/**
	 * Applies the controls.
	 * 
	 * @return true if the dialog may close
	 */
	public abstract boolean save() throws Exception;

	/** Brings the localized components in the panel to a new locale. */
	public void updateLocale(Locale l) {
		Localization.update(this, l, true, getClass().getSimpleName());
	}

	/** The text of the Revert button, or null for a dialog without one. */
	protected String getRevertText() {
		return Strings.Get("SaveablePanel.Revert");
	}

	/** Shows this panel in a modal dialog over the window of a component, and waits for it to close. */
	public void showDialog(Component parent, String title) {
		// A Window parent is used as it is, and any other component gives its window ancestor.
		// null gives a dialog with no owner.
		Window owner = parent == null || parent instanceof Window ? (Window) parent
				: SwingUtilities.getWindowAncestor(parent);
		// The panel is shown as it stands; load() is not called here.
		final JDialog dialog = new JDialog(owner, title);
		dialog.setModal(true);
		JButton revert = null;
		String revertText = getRevertText();
		if (revertText != null) {
			revert = new JButton(revertText);
			revert.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						// Reloads the controls and leaves the dialog open. A failing load is
						// rethrown unchecked on the event thread.
						load();
					} catch (Exception ex) {
						throw new RuntimeException(ex);
					}
				}
			});
		}
		DialogFooter footer = DialogFooter.createDialogFooter(new JComponent[0], DialogFooter.OK_CANCEL_OPTION,
				DialogFooter.EscapeKeyBehavior.TRIGGERS_CANCEL);
		// Revert sits beside the footer, as clicking it must not close the dialog
		JPanel bottom = new JPanel(new BorderLayout());
		if (revert != null)
			bottom.add(revert, BorderLayout.WEST);
		bottom.add(footer, BorderLayout.CENTER);
		JPanel body = new JPanel(new BorderLayout(0, 10));
		body.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
		body.add(this, BorderLayout.CENTER);
		body.add(bottom, BorderLayout.SOUTH);
		dialog.setContentPane(body);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		// the footer hides the dialog when a button is clicked; OK saves first
		final JButton ok = footer.getButton(DialogFooter.OK_OPTION);
		// The modal setVisible blocks until the dialog is hidden. Anything but OK on a dirty panel
		// ends the loop. When save returns false or throws, the dialog is shown again with the
		// user's settings.
		while (true) {
			dialog.setVisible(true);
			if (footer.getLastSelectedComponent() != ok || !isDirty())
				break;
			try {
				if (save())
					break;
			} catch (Exception e) {
				// the dialog stays open with the user's settings
				ErrorManager.println(e);
				MessageDialog.showErrorDialog(dialog, e.getLocalizedMessage());
			}
		}
		// Detaches the panel, so the disposed dialog no longer holds it and the panel can be shown
		// again.
		dialog.getContentPane().remove(this);
		dialog.dispose();
	}
}

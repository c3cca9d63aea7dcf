package com.t4l.swing;

import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Error, warning, question and message dialogs. Each shows an icon, a text, optional details and
 * a row (or column) of option buttons, and returns the index of the option chosen, or -1 when the
 * dialog was closed without one. Dialogs may be shown from any thread; the call blocks until the
 * dialog closes.
 */
public class MessageDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * The icons are read once, when the class loads, from the look-and-feel in use then.
	 */
	public static final Icon WARNING_ICON = UIManager.getIcon("OptionPane.warningIcon");
	static final Icon ERROR_ICON = UIManager.getIcon("OptionPane.errorIcon");
	static final Icon QUESTION_ICON = UIManager.getIcon("OptionPane.questionIcon");
	static final Icon INFORMATION_ICON = UIManager.getIcon("OptionPane.informationIcon");

	/** Option sets for {@link #interpretOptions(int)}: Yes (0) and No (1). */
	public static final int YES_NO_OPTIONS = 567;
	/** Cancel (0) and OK (1). */
	public static final int CANCEL_OK_OPTIONS = 569;
	/** Cancel (0) and Continue (1). */
	public static final int CANCEL_CONTINUE_OPTIONS = 570;

	/**
	 * The dialog its caller keeps up to date and closes ({@link #updateDialogText(String)},
	 * {@link #closeCurrentDialog()}): the last one shown whose caller decides which of its buttons
	 * close it (dismissOnClick), while it shows.
	 */
	private static volatile MessageDialog current;

	private final JTextArea textArea = new JTextArea();
	/**
	 * Stays -1 unless a button that closes the dialog is clicked. Escape and the window's close
	 * box leave it at -1.
	 */
	private int choice = -1;

	private MessageDialog(Window owner) {
		super(owner);
	}

	public static String getOkText() {
		return Strings.Get("MessageDialog.OK");
	}

	public static String getCancelText() {
		return Strings.Get("MessageDialog.Cancel");
	}

	public static String getYesText() {
		return Strings.Get("MessageDialog.Yes");
	}

	public static String getNoText() {
		return Strings.Get("MessageDialog.No");
	}

	public static String getWarningTitleText() {
		return Strings.Get("MessageDialog.WarningTitle");
	}

	/** The button texts of an option set such as {@link #CANCEL_OK_OPTIONS}. */
	public static String[] interpretOptions(int options) {
		switch (options) {
		case YES_NO_OPTIONS:
			return new String[] { getYesText(), getNoText() };
		case CANCEL_OK_OPTIONS:
			return new String[] { getCancelText(), getOkText() };
		case CANCEL_CONTINUE_OPTIONS:
			return new String[] { getCancelText(), Strings.Get("MessageDialog.Continue") };
		default:
			// An unknown set throws rather than showing a dialog with no buttons.
			throw new IllegalArgumentException("unknown option set " + options);
		}
	}

	public static void showErrorDialog(Component parent, String text) {
		showDialog(parent, Strings.Get("MessageDialog.ErrorTitle"), ERROR_ICON, text, null,
				new String[] { getOkText() }, null, null, null, true);
	}

	public static void showMessageDialog(Component parent, String text) {
		showDialog(parent, Strings.Get("MessageDialog.MessageTitle"), INFORMATION_ICON, text, null,
				new String[] { getOkText() }, null, null, null, true);
	}

	public static void showWarningDialog(Component parent, String text) {
		showDialog(parent, getWarningTitleText(), WARNING_ICON, text, null, new String[] { getOkText() },
				null, null, null, true);
	}

	/**
	 * @param cancellable true to offer Cancel beside OK
	 * @return true if the user chose OK
	 */
	public static boolean showWarningDialog(Component parent, String text, boolean cancellable) {
		if (!cancellable) {
			showWarningDialog(parent, text);
			// Returns true even when the user closed the dialog without clicking OK.
			return true;
		}
		// Index 1 is OK in CANCEL_OK_OPTIONS, so Cancel and closing both give false.
		return showDialog(parent, getWarningTitleText(), WARNING_ICON, text, null,
				interpretOptions(CANCEL_OK_OPTIONS), null, null, null, true) == 1;
	}

	/** @return the index of the option chosen from the option set, or -1 */
	public static int showWarningDialog(Component parent, String text, String title, int options) {
		return showDialog(parent, title, WARNING_ICON, text, null, interpretOptions(options), null, null,
				null, true);
	}

	/**
	 * A warning with a "don't show this again" box. Once the user ticks it, the warning named by
	 * <code>key</code> is no longer shown (the choice is kept in the roaming preferences).
	 */
	public static void showWarningDialog(Component parent, String text, String key) {
		// One preference per key, so each named warning is silenced on its own.
		String prefKey = "MessageDialog.dontShow." + key;
		if (PreferenceManager.roaming != null && PreferenceManager.roaming.getBoolean(prefKey, false))
			return;
		JCheckBox dontShow = new JCheckBox(Strings.Get("MessageDialog.DontShowAgain"));
		dontShow.setOpaque(false);
		showDialog(parent, getWarningTitleText(), WARNING_ICON, text, null, new String[] { getOkText() },
				null, null, dontShow, null, key, true, false, true);
		// Read after the modal dialog closes, whichever way it was closed.
		if (dontShow.isSelected() && PreferenceManager.roaming != null)
			PreferenceManager.roaming.setBoolean(prefKey, true);
	}

	/** @return the index of the option chosen, or -1; null options mean OK alone */
	public static int showQuestionDialog(Component parent, String text, String[] options, String title) {
		if (options == null)
			options = new String[] { getOkText() };
		return showDialog(parent, title == null ? Strings.Get("MessageDialog.QuestionTitle") : title,
				QUESTION_ICON, text, null, options, null, null, null, true);
	}

	/** @return the index of the option chosen from the option set, or -1 */
	public static int showQuestionDialog(Component parent, String text, int options) {
		return showQuestionDialog(parent, text, interpretOptions(options), null);
	}

	/**
	 * Shows a dialog with its option buttons in a row, the last one being the default.
	 * 
	 * @param details a longer text shown scrollable below the text, or null
	 * @param dismissOnClick per option, whether clicking it closes the dialog (null: all do)
	 * @param actions per option, a listener run when it is clicked (null: none)
	 * @param name the dialog's component name, or null
	 * @param modal true to block until the dialog closes
	 */
	public static int showDialog(Component parent, String title, Icon icon, String text, String details,
			String[] options, boolean[] dismissOnClick, ActionListener[] actions, String name, boolean modal) {
		// Always a row of buttons, not resizable, with no accessory and the last option as the
		// default.
		return showDialog(parent, title, icon, text, details, options, dismissOnClick, actions, null, null,
				name, true, false, modal);
	}

	/**
	 * @param accessory a component shown below the text, or null
	 * @param defaultOption the option whose button is the default one; null for the last option
	 *            of a row, or the first of a column
	 * @param horizontalButtons true for a row of buttons, false for a column (options then read
	 *            from top to bottom)
	 * @return the index of the option that closed the dialog, or -1 (always -1 if not modal)
	 */
	public static int showDialog(final Component parent, final String title, final Icon icon, final String text,
			final String details, final String[] options, final boolean[] dismissOnClick,
			final ActionListener[] actions, final JComponent accessory, final String defaultOption,
			final String name, final boolean horizontalButtons, final boolean resizable, final boolean modal) {
		// Without a display, the message goes to standard error and the result is -1, as if closed
		// without a choice.
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println("MessageDialog: " + title + ": " + text);
			return -1;
		}
		// A one-element array lets the Runnable hand the dialog back to this method.
		final MessageDialog[] d = new MessageDialog[1];
		Runnable r = new Runnable() {
			public void run() {
				d[0] = create(parent, title, icon, text, details, options, dismissOnClick, actions, accessory,
						defaultOption, name, horizontalButtons, resizable, modal);
				// Only dialogs with dismissOnClick become current, so closeCurrentDialog and
				// updateDialogText leave ordinary dialogs alone.
				if (dismissOnClick != null)
					current = d[0];
				// For a modal dialog this blocks until it closes.
				d[0].setVisible(true);
			}
		};
		// On the event thread it runs directly, because invokeAndWait throws when called from that
		// thread.
		if (EventQueue.isDispatchThread()) {
			r.run();
		} else {
			try {
				// Holds the calling thread until run returns, which for a modal dialog is when it
				// closes.
				EventQueue.invokeAndWait(r);
			} catch (Exception e) {
				// Wraps an interruption, or an exception thrown while the dialog was built or
				// shown.
				throw new RuntimeException(e);
			}
		}
		// A non-modal dialog returns at once, before any choice.
		return modal ? d[0].choice : -1;
	}

	static MessageDialog create(Component parent, String title, Icon icon, String text, String details,
			String[] options, final boolean[] dismissOnClick, final ActionListener[] actions,
			JComponent accessory, String defaultOption, String name, boolean horizontalButtons,
			boolean resizable, boolean modal) {
		// A Window parent owns the dialog itself. Any other component lends its window, and null
		// gives the dialog no owner.
		Window owner = parent == null || parent instanceof Window ? (Window) parent
				: SwingUtilities.getWindowAncestor(parent);
		final MessageDialog d = new MessageDialog(owner);
		d.setTitle(title);
		d.setName(name);
		d.setModal(modal);
		d.setResizable(resizable);
		// Closing disposes the dialog and leaves choice at -1.
		d.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JPanel body = new JPanel(new BorderLayout(12, 8));
		body.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
		if (icon != null)
			body.add(new JLabel(icon), BorderLayout.WEST);
		JPanel center = new JPanel(new BorderLayout(0, 8));
		d.textArea.setText(text);
		d.textArea.setEditable(false);
		d.textArea.setOpaque(false);
		d.textArea.setLineWrap(true);
		d.textArea.setWrapStyleWord(true);
		d.textArea.setFont(UIManager.getFont("Label.font"));
		// The column count sets the preferred width, so long text wraps into more lines instead of
		// widening the dialog.
		d.textArea.setColumns(30);
		center.add(d.textArea, BorderLayout.NORTH);
		if (details != null) {
			JTextArea detailArea = new JTextArea(details, 8, 40);
			detailArea.setEditable(false);
			detailArea.setLineWrap(true);
			center.add(new JScrollPane(detailArea), BorderLayout.CENTER);
		}
		if (accessory != null)
			center.add(accessory, BorderLayout.SOUTH);
		body.add(center, BorderLayout.CENTER);

		JPanel buttons = horizontalButtons ? new JPanel(new FlowLayout(FlowLayout.RIGHT))
				: new JPanel(new GridLayout(0, 1, 0, 4));
		JButton defaultButton = null;
		// options must not be null. dismissOnClick and actions, when given, need an entry for each
		// option.
		for (int i = 0; i < options.length; i++) {
			final int index = i;
			JButton b = new JButton(options[i]);
			b.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The option's own listener runs before the dialog closes.
					if (actions != null && actions[index] != null)
						actions[index].actionPerformed(e);
					// A false entry keeps the dialog open, so that option can be clicked again and
					// again.
					if (dismissOnClick == null || dismissOnClick[index]) {
						d.choice = index;
						d.dispose();
					}
				}
			});
			buttons.add(b);
			// defaultOption is matched by text. With duplicate texts the last match wins, and with
			// no match there is no default button.
			if (defaultOption != null ? defaultOption.equals(options[i])
					: i == (horizontalButtons ? options.length - 1 : 0))
				defaultButton = b;
		}
		body.add(buttons, horizontalButtons ? BorderLayout.SOUTH : BorderLayout.EAST);
		d.getRootPane().setDefaultButton(defaultButton);
		// Escape closes the dialog without a choice.
		d.getRootPane().registerKeyboardAction(new AbstractAction() {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				d.dispose();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		d.setContentPane(body);
		d.pack();
		// With no owner, the dialog is centred on the screen.
		d.setLocationRelativeTo(owner);
		return d;
	}

	@Override
	public void dispose() {
		// Clears current only when it is this dialog, so disposing an older dialog keeps a newer
		// current one.
		if (current == this)
			current = null;
		super.dispose();
	}

	/** Closes the dialog its caller keeps, if it shows, as if closed without a choice. */
	public static void closeCurrentDialog() {
		// May be called from any thread. It runs later on the event thread and closes whichever
		// dialog is current then.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MessageDialog d = current;
				if (d != null)
					d.dispose();
			}
		});
	}

	/** Replaces the text of the dialog its caller keeps, if it shows. */
	public static void updateDialogText(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MessageDialog d = current;
				if (d != null) {
					d.textArea.setText(text);
					// Repacks so the dialog fits the new text.
					d.pack();
				}
			}
		});
	}
}

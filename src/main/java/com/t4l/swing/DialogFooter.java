package com.t4l.swing;

import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * The row of controls at the bottom of a dialog: controls on the left (such as "More Options"),
 * space, and the dialog's buttons on the right. The footer makes its default button the root
 * pane's default, lets the escape key click a button, remembers which of its right-hand buttons
 * was clicked last and, if asked, closes its window when one of them is clicked.
 */
public class DialogFooter extends JPanel {
	private static final long serialVersionUID = 1L;

	/** An OK button; as an option set for {@link #createDialogFooter}, OK alone. */
	public static final int OK_OPTION = 0;
	/** A Cancel button. */
	public static final int CANCEL_OPTION = 1;
	/** The option set of OK and Cancel. */
	public static final int OK_CANCEL_OPTION = 2;

	/** What the escape key does in a footer made by {@link #createDialogFooter}. */
	public enum EscapeKeyBehavior {
		TRIGGERS_CANCEL, TRIGGERS_DEFAULT
	}

	/**
	 * These client properties mark buttons made by the create methods, so that getButton and the
	 * constructor can find them.
	 */
	private static final String KEY_OPTION = "DialogFooter.option";
	private static final String KEY_ESCAPE = "DialogFooter.escapeTrigger";

	private final boolean autoClose;
	private final JButton defaultButton;
	private final JComponent[] controls;
	private JButton escapeButton;
	private JButton lastSelected;

	private final ActionListener buttonListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Only buttons on the right get this listener, so the source is always a JButton.
			lastSelected = (JButton) e.getSource();
			if (autoClose) {
				// The window is looked up at click time, so whichever window holds the footer then
				// is the one that closes.
				Window w = SwingUtilities.getWindowAncestor(DialogFooter.this);
				if (w != null)
					w.setVisible(false);
			}
		}
	};

	/**
	 * @param leftControls controls at the left end
	 * @param rightControls controls at the right end, usually the dialog's buttons
	 * @param autoClose true to close the window when a button on the right is clicked
	 * @param defaultButton the button Return clicks, or null
	 */
	public DialogFooter(JComponent[] leftControls, JComponent[] rightControls, boolean autoClose,
			JButton defaultButton) {
		super(new GridBagLayout());
		this.autoClose = autoClose;
		this.defaultButton = defaultButton;
		// Left controls come first, then the right ones; getButton searches them all.
		controls = new JComponent[leftControls.length + rightControls.length];
		System.arraycopy(leftControls, 0, controls, 0, leftControls.length);
		System.arraycopy(rightControls, 0, controls, leftControls.length, rightControls.length);
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		// RELATIVE puts each added component to the right of the previous one in row 0.
		c.gridx = GridBagConstraints.RELATIVE;
		c.insets = new Insets(3, 3, 3, 3);
		for (JComponent comp : leftControls)
			add(comp, c);
		// Only the filler has weight, so it takes all spare width and pushes the right controls to
		// the right edge.
		c.weightx = 1;
		JPanel fluff = new JPanel();
		fluff.setOpaque(false);
		add(fluff, c);
		c.weightx = 0;
		for (JComponent comp : rightControls)
			add(comp, c);
		// the buttons on the right close the dialog; controls on the left (such as "More
		// Options") do not
		for (JComponent comp : rightControls) {
			if (comp instanceof JButton) {
				((JButton) comp).addActionListener(buttonListener);
				// Only a button made by createCancelButton(true) carries this flag;
				// createDialogFooter sets escapeButton itself afterwards.
				if (Boolean.TRUE.equals(comp.getClientProperty(KEY_ESCAPE)))
					escapeButton = (JButton) comp;
			}
		}
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				// each showing of the dialog starts with no button clicked
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && isShowing())
					lastSelected = null;
			}
		});
		// The escape key is bound for the whole focused window, so it works whatever holds focus.
		registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only a button that is showing and enabled is clicked. doClick runs
				// buttonListener, so the click is recorded and the window closes as for a mouse
				// click.
				if (escapeButton != null && escapeButton.isShowing() && escapeButton.isEnabled())
					escapeButton.doClick();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), WHEN_IN_FOCUSED_WINDOW);
	}

	/**
	 * A footer with the buttons of an option set on the right, closing its window when one is
	 * clicked. The OK button is the default.
	 */
	public static DialogFooter createDialogFooter(JComponent[] leftControls, int options,
			EscapeKeyBehavior escapeKeyBehavior) {
		JButton ok = createOKButton();
		JComponent[] right;
		JButton cancel = null;
		if (options == OK_CANCEL_OPTION) {
			// The escape button is chosen below, not through this flag.
			cancel = createCancelButton(false);
			// On Mac the order is Cancel then OK, so OK stands at the right edge; elsewhere OK
			// comes first. A missing os.name counts as not Mac.
			right = System.getProperty("os.name", "").startsWith("Mac") ? new JComponent[] { cancel, ok } : new JComponent[] { ok, cancel };
		} else if (options == OK_OPTION) {
			right = new JComponent[] { ok };
		} else {
			throw new IllegalArgumentException("unknown option set " + options);
		}
		// The footer closes its window on a click, and OK is the default button.
		DialogFooter f = new DialogFooter(leftControls, right, true, ok);
		// An OK-only set has no Cancel, so escape clicks OK even under TRIGGERS_CANCEL.
		f.escapeButton = escapeKeyBehavior == EscapeKeyBehavior.TRIGGERS_CANCEL && cancel != null ? cancel : ok;
		return f;
	}

	public static JButton createOKButton() {
		JButton b = new JButton(Strings.Get("DialogFooter.OK"));
		b.putClientProperty(KEY_OPTION, OK_OPTION);
		return b;
	}

	/** @param escapeKeyIsTrigger true if the escape key clicks this button */
	public static JButton createCancelButton(boolean escapeKeyIsTrigger) {
		JButton b = new JButton(Strings.Get("DialogFooter.Cancel"));
		b.putClientProperty(KEY_OPTION, CANCEL_OPTION);
		b.putClientProperty(KEY_ESCAPE, escapeKeyIsTrigger);
		return b;
	}

	/** Gives all the buttons the size of the largest. */
	public static void normalizeButtons(JButton[] buttons) {
		int w = 0, h = 0;
		for (JButton b : buttons) {
			// The preferred size is cleared first, so a size set by an earlier call is not counted
			// as the largest; buttons can then shrink after their text changes.
			b.setPreferredSize(null);
			Dimension d = b.getPreferredSize();
			w = Math.max(w, d.width);
			h = Math.max(h, d.height);
		}
		for (JButton b : buttons) {
			b.setPreferredSize(new Dimension(w, h));
			// The minimum size is set as well, so a tight layout cannot squeeze one button smaller
			// than the others. An empty array changes nothing.
			b.setMinimumSize(new Dimension(w, h));
		}
	}

	/** The OK or Cancel button of this footer, or null. */
	public JButton getButton(int option) {
		for (JComponent c : controls) {
			// The property holds a boxed Integer, so it is compared by value. A button without the
			// property never matches.
			if (c instanceof JButton && Integer.valueOf(option).equals(c.getClientProperty(KEY_OPTION)))
				return (JButton) c;
		}
		return null;
	}

	/** The button clicked last while the dialog showed, or null if none has been clicked. */
	public JButton getLastSelectedComponent() {
		return lastSelected;
	}

	@Override
	public void addNotify() {
		// The root pane is known only once the footer is in a hierarchy, which is not yet the case
		// in the constructor.
		super.addNotify();
		JRootPane root = getRootPane();
		if (root != null && defaultButton != null)
			root.setDefaultButton(defaultButton);
	}
}

package com.t4l.swing;

import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * A flat toolbar button: an icon, optionally with its text below, that shows a light shade when
 * the mouse is over it and a darker one while pressed or selected. Its text and tooltip come from
 * a key of the strings table (the tooltip from key + "Tip" where the table has it, else the text)
 * and follow the locale.
 */
public class ToolbarButton extends JButton implements Localizable {
	private static final long serialVersionUID = 1L;

	/** A small downward triangle, drawn beside an icon whose button opens a menu. */
	public static final Icon normalPopup = new Icon() {
		public int getIconWidth() {
			return 7;
		}

		public int getIconHeight() {
			return 4;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(c != null && !c.isEnabled() ? Color.gray : Color.darkGray);
			g.fillPolygon(new int[] { x, x + 7, x + 3 }, new int[] { y, y, y + 4 }, 3);
		}
	};

	private final String key;
	private final boolean textVisible, popup, acceleratorInTip;
	private LocalizedString tip;

	public ToolbarButton(Icon icon, String key) {
		this(icon, key, 3, false, false);
	}

	/**
	 * @param key the key of the text and tooltip, or null (or "") for neither
	 * @param padding the empty space around the icon, in pixels
	 * @param textVisible true to show the text below the icon
	 * @param toggle true for a button that is selected and deselected by clicks
	 */
	public ToolbarButton(Icon icon, String key, int padding, boolean textVisible, boolean toggle) {
		super(icon);
		// An empty key counts as none, so no text or tooltip is looked up.
		this.key = key == null || key.length() == 0 ? null : key;
		this.textVisible = textVisible;
		this.popup = false;
		this.acceleratorInTip = false;
		init(padding, toggle);
	}

	/**
	 * A button that performs an action made by {@link com.t4l.util.ActionList}, showing its icon.
	 * 
	 * @param popup true to draw {@link #normalPopup} on the button, as it opens a menu
	 * @param acceleratorInTip true to name the action's keyboard shortcut in the tooltip
	 */
	public ToolbarButton(AbstractAction action, int padding, boolean textVisible, boolean toggle,
			boolean popup, boolean acceleratorInTip) {
		super(action);
		// The action may have no "localizationKey"; the key is then null and no text or tooltip
		// comes from the table.
		this.key = (String) action.getValue("localizationKey");
		this.textVisible = textVisible;
		this.popup = popup;
		this.acceleratorInTip = acceleratorInTip;
		setHideActionText(!textVisible);
		init(padding, toggle);
	}

	private void init(int padding, boolean toggle) {
		setBorder(new EmptyBorder(padding, padding, padding, padding));
		setContentAreaFilled(false);
		// Not focusable, so a click leaves keyboard focus where it was.
		setFocusable(false);
		setRolloverEnabled(true);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		if (toggle) {
			// added after the action, so it runs first: the action sees the new state
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setSelected(!isSelected());
				}
			});
		}
		// The locale argument is unused; the texts are read again from Strings.
		updateLocale(null);
	}

	/** Sets a tooltip that follows the locale, in place of the one the key names. */
	public void setToolTipText(LocalizedString tip) {
		this.tip = tip;
		updateLocale(null);
	}

	public void updateLocale(Locale l) {
		// Without textVisible no text is set here, so an icon-only button stays without text.
		if (key != null && textVisible)
			setText(Strings.Get(key));
		// A tooltip set through setToolTipText wins over the key; if it gives no text, the key's
		// tooltip is used.
		String t = tip != null ? tip.getLocalizedText() : null;
		if (t == null && key != null) {
			// Falls back to the button's text where the table has no key + "Tip".
			t = Strings.DEFAULT.get(key + "Tip");
			if (t == null)
				t = Strings.Get(key);
		}
		Action a = getAction();
		KeyStroke k = a == null ? null : (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
		// Example: a tip "Save" with an accelerator of Ctrl and S becomes "Save (Ctrl+S)"; with no
		// modifiers, only the key's name is added, as "Save (F5)".
		if (t != null && acceleratorInTip && k != null) {
			String mods = KeyEvent.getKeyModifiersText(k.getModifiers());
			t += " (" + (mods.length() > 0 ? mods + "+" : "") + KeyEvent.getKeyText(k.getKeyCode()) + ")";
		}
		super.setToolTipText(t);
	}

	@Override
	protected void paintComponent(Graphics g) {
		ButtonModel m = getModel();
		// Shown as down while selected, or while pressed with the mouse still over it (armed).
		boolean down = m.isSelected() || (m.isArmed() && m.isPressed());
		if (isEnabled() && (down || m.isRollover())) {
			// Drawn on a copy so the antialiasing hint does not reach the icon and text painted by
			// super.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Black at alpha 48 of 255 when down, 20 for rollover.
			g2.setColor(new Color(0, 0, 0, down ? 48 : 20));
			// One pixel less than the size, so the rounded shade stays inside the button's bounds.
			g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 8, 8);
			g2.dispose();
		}
		super.paintComponent(g);
		// The 7 by 4 triangle spans x from width - 9 to width - 2 and y from height - 7 to height
		// - 3, so it sits 2 px from the right edge and 3 px from the bottom.
		if (popup)
			normalPopup.paintIcon(this, g, getWidth() - 9, getHeight() - 7);
	}
}

package com.t4l.util;

import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.ToolbarButton;

import java.awt.Component;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

/**
 * The commands of a window as Swing actions, each made from a key of the strings table: the key
 * gives the action's name, key + "Tip" its tooltip (else the name), and key + "Accelerator" its
 * keyboard shortcut, written as for {@link KeyStroke#getKeyStroke(String)} where the word
 * "shortcut" stands for the platform's menu key ("shortcut shift S"). Every action performed is
 * passed to the window's listener with the action as its source, whether it came from a menu
 * item, a button or a key.
 */
public class ActionList {
	/** The modifier of menu shortcuts on this platform (Ctrl, or Command on a Mac). */
	public static final int shortcutKeyMask = menuShortcutKeyMask();
	/**
	 * Client property under which makeToolbarPopup stores a button's menu; setMenuItemVisible
	 * reads it back from there.
	 */
	private static final String POPUP = "ActionList.popup";

	/** Held while a menu is built from the actions, by every window's list alike. */
	protected static final Object synchronizationLock = new Object();
	/**
	 * Receives every action performed by these actions, with the action as the event's source.
	 */
	private final ActionListener listener;
	/**
	 * The first action made for each key; later actions with the same key are returned but not
	 * stored, so getShortDescription always answers from the first.
	 */
	private final Map<String, AbstractAction> actionsByKey = new HashMap<String, AbstractAction>();

	public ActionList(ActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Called once while the class loads; an exception escaping here would fail the class's
	 * initialization, so any failure falls back to Ctrl.
	 */
	private static int menuShortcutKeyMask() {
		try {
			return Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		} catch (Throwable t) {
			// no display: the common default
			return InputEvent.CTRL_MASK;
		}
	}

	/**
	 * Makes an action. Each call makes a new action, even for a key used before.
	 * 
	 * @param iconPath the icon's resource path below <code>com/t4l/</code>, or null for none
	 */
	public AbstractAction makeAction(String key, String iconPath) {
		// Strings.Get gives the key itself when no table holds it, so a missing entry shows the
		// key as the name.
		String name = Strings.Get(key);
		AbstractAction action = new AbstractAction(name) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				// Re-sent with this action as its source, so the listener tells commands apart by
				// action rather than by the menu item, button or key that fired them. The id,
				// command, time and modifiers are kept.
				listener.actionPerformed(new ActionEvent(this, e.getID(), e.getActionCommand(), e.getWhen(),
						e.getModifiers()));
			}
		};
		// Kept so makeMenuItem can pass the key to the item it makes.
		action.putValue("localizationKey", key);
		String tip = Strings.DEFAULT.get(key + "Tip");
		action.putValue(Action.SHORT_DESCRIPTION, tip != null ? tip : name);
		String accelerator = Strings.DEFAULT.get(key + "Accelerator");
		if (accelerator != null)
			action.putValue(Action.ACCELERATOR_KEY, parseKeyStroke(accelerator));
		if (iconPath != null) {
			URL url = ActionList.class.getResource("/com/t4l/" + iconPath);
			// A missing icon fails here, when the action is made.
			if (url == null)
				throw new IllegalArgumentException("The icon of " + key + " is missing: " + iconPath);
			action.putValue(Action.SMALL_ICON, new ImageIcon(url));
		}
		if (!actionsByKey.containsKey(key))
			actionsByKey.put(key, action);
		return action;
	}

	/** A keystroke as the table writes it; "shortcut" stands for {@link #shortcutKeyMask}. */
	static KeyStroke parseKeyStroke(String s) {
		// Padding with spaces makes "shortcut" match only as a whole word, at either end too. For
		// example, "shortcut shift S" parses as "shift S", and the menu mask is then added:
		// Ctrl+Shift+S, or Command+Shift+S on a Mac.
		boolean shortcut = (" " + s + " ").contains(" shortcut ");
		KeyStroke k = KeyStroke.getKeyStroke((" " + s + " ").replace(" shortcut ", " ").trim());
		// getKeyStroke(String) gives null for text it cannot parse.
		if (k == null)
			throw new IllegalArgumentException("Not a keystroke: " + s);
		return shortcut ? KeyStroke.getKeyStroke(k.getKeyCode(), k.getModifiers() | shortcutKeyMask) : k;
	}

	/** The tooltip of the first action made for a key, or null if none was made. */
	public String getShortDescription(String key) {
		AbstractAction a = actionsByKey.get(key);
		return a == null ? null : (String) a.getValue(Action.SHORT_DESCRIPTION);
	}

	/**
	 * A menu bar item: the action's name (with "..." when it opens a dialog), icon and shortcut.
	 */
	public LocalizedMenuItem makeMenuItem(AbstractAction action, boolean ellipsis) {
		return makeMenuItem(action, ellipsis, -1, LocalizedMenuItem.class, true);
	}

	/** An item of a menu panel, which names no shortcut. */
	public LocalizedMenuItem makeMenuItem(AbstractAction action, boolean ellipsis, int iconSize,
			Class<? extends LocalizedMenuItem> type) {
		return makeMenuItem(action, ellipsis, iconSize, type, false);
	}

	/**
	 * @param ellipsis true to follow the name with "...", as the command opens a dialog
	 * @param iconSize the icon's size in pixels: -1 for the action's icon as it is, 0 for none
	 * @param type the class of item to make; it needs a constructor (Action, String key)
	 * @param showAccelerator true to show the action's keyboard shortcut
	 */
	public LocalizedMenuItem makeMenuItem(AbstractAction action, boolean ellipsis, int iconSize,
			Class<? extends LocalizedMenuItem> type, boolean showAccelerator) {
		String key = (String) action.getValue("localizationKey");
		LocalizedMenuItem item;
		// Only the plain type is swapped for EllipsisMenuItem, which keeps the "..." through any
		// later setText. Other types get "..." appended once, here.
		if (ellipsis && type == LocalizedMenuItem.class) {
			item = new EllipsisMenuItem(action, key);
		} else {
			try {
				// Any failure, such as no (Action, String) constructor, an abstract class or a
				// constructor that throws, is reported as an IllegalArgumentException.
				item = type.getConstructor(Action.class, String.class).newInstance(action, key);
			} catch (Exception e) {
				throw new IllegalArgumentException(type + " cannot be made for " + key, e);
			}
			if (ellipsis)
				item.setText(item.getText() + "...");
		}
		Icon icon = (Icon) action.getValue(Action.SMALL_ICON);
		// A size of 0, or no icon, clears the icon the item took from the action. -1 leaves it as
		// it is. A positive size rescales only an ImageIcon, so 16 gives 16×16; other icons keep
		// their size.
		if (iconSize == 0 || icon == null) {
			item.setIcon(null);
		} else if (iconSize > 0 && icon instanceof ImageIcon) {
			item.setIcon(new ImageIcon(((ImageIcon) icon).getImage().getScaledInstance(iconSize, iconSize,
					Image.SCALE_SMOOTH)));
		}
		// Hides the shortcut on this item only; the action keeps its ACCELERATOR_KEY.
		if (!showAccelerator)
			item.setAccelerator(null);
		return item;
	}

	/** A menu item for an action that is not one of these (such as the system's Preferences). */
	public JMenuItem makeMenuItem(Action action, boolean ellipsis) {
		JMenuItem item = new JMenuItem(action);
		if (ellipsis)
			item.setText(item.getText() + "...");
		return item;
	}

	/** An item of a contextual menu: no icon and no shortcut. */
	public LocalizedMenuItem makeContextualMenuItem(AbstractAction action, boolean ellipsis) {
		return makeMenuItem(action, ellipsis, 0, LocalizedMenuItem.class, false);
	}

	/**
	 * @param textVisible true to show the name below the icon
	 * @param toggle true for a button that clicks select and deselect
	 */
	public ToolbarButton makeToolbarButton(AbstractAction action, boolean textVisible, boolean toggle) {
		return makeToolbarButton(action, textVisible, toggle, false);
	}

	/** @param acceleratorInTip true to name the keyboard shortcut in the tooltip */
	public ToolbarButton makeToolbarButton(AbstractAction action, boolean textVisible, boolean toggle,
			boolean acceleratorInTip) {
		// Three pixels of padding, the same as makeToolbarPopup uses.
		return new ToolbarButton(action, 3, textVisible, toggle, false, acceleratorInTip);
	}

	/** @param padding the space around the icon, in pixels */
	public ToolbarButton makeToolbarButton(AbstractAction action, boolean textVisible, int padding, boolean toggle) {
		return new ToolbarButton(action, padding, textVisible, toggle, false, false);
	}

	/**
	 * A button with a menu of other actions.
	 * 
	 * @param items the actions of the menu
	 * @param ellipses for each item, true to follow its name with "..."
	 * @param itemIcons true to show the items' icons
	 * @param runActionOnClick true for a click to perform <code>action</code> (the menu then opens
	 *            with the popup trigger, usually a right click); false for a click to open the menu
	 */
	public ToolbarButton makeToolbarPopup(AbstractAction action, AbstractAction[] items, boolean[] ellipses,
			boolean textVisible, boolean toggle, boolean itemIcons, final boolean runActionOnClick, boolean acceleratorInTip) {
		final JPopupMenu menu = new JPopupMenu();
		// the button keeps its action (icon, enabled state) even when a click only opens the menu
		final ToolbarButton button = new ToolbarButton(action, 3, textVisible, toggle, true, acceleratorInTip) {
			private static final long serialVersionUID = 1L;

			// Without runActionOnClick, a click opens the menu below the button instead of
			// performing the action. The menu is placed relative to the button, so it needs the
			// button on screen.
			protected void fireActionPerformed(ActionEvent e) {
				if (runActionOnClick)
					super.fireActionPerformed(e);
				else if (isShowing())
					menu.show(this, 0, getHeight());
			}
		};
		// items and ellipses are paired by index, so ellipses needs at least items.length entries.
		// Items show no shortcut.
		for (int i = 0; i < items.length; i++)
			menu.add(makeMenuItem(items[i], ellipses[i], itemIcons ? -1 : 0, LocalizedMenuItem.class, false));
		button.putClientProperty(POPUP, menu);
		if (runActionOnClick) {
			button.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					// The popup trigger comes on press on some platforms and on release on others,
					// so both are checked.
					mouseReleased(e);
				}

				public void mouseReleased(MouseEvent e) {
					// A disabled button opens no menu.
					if (e.isPopupTrigger() && button.isEnabled())
						menu.show(button, 0, button.getHeight());
				}
			});
		}
		return button;
	}

	/**
	 * Shows or hides the item of an action in the menu of a button made by
	 * {@link #makeToolbarPopup}; a button without a menu is left as it is.
	 */
	public static void setMenuItemVisible(AbstractButton button, AbstractAction action, boolean visible) {
		Object menu = button.getClientProperty(POPUP);
		if (menu instanceof JPopupMenu) {
			// Matches by identity, so only items made from this very action object are affected.
			// Hidden items stay in the menu.
			for (Component c : ((JComponent) menu).getComponents()) {
				if (c instanceof AbstractButton && ((AbstractButton) c).getAction() == action)
					c.setVisible(visible);
			}
		}
	}

	/** A menu item that follows its localized name with "...", in every locale. */
	static class EllipsisMenuItem extends LocalizedMenuItem {
		private static final long serialVersionUID = 1L;

		EllipsisMenuItem(Action action, String key) {
			super(action, key);
		}

		@Override
		public void setText(String text) {
			// Null, or text already ending in "...", passes through unchanged, so "Save As..."
			// never becomes "Save As......".
			super.setText(text == null || text.endsWith("...") ? text : text + "...");
		}
	}
}

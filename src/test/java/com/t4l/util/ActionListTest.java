/*
 * Checks FRActions, an ActionList built around one listener. Its actions take names, shortcuts,
 * icons and descriptions from the action table. Menu items and toolbar buttons made from those
 * actions deliver clicks to that listener with the action itself as the event source. A popup
 * toolbar button opens its menu instead of firing. JUnit creates the class once per test method,
 * so each test starts with fresh actions and an empty sources list.
 */
package com.t4l.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.frames.FRActions;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.ToolbarButton;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import org.junit.jupiter.api.Test;

public class ActionListTest {
	final List<Object> sources = new ArrayList<Object>();
	final FRActions actions = new FRActions(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			sources.add(e.getSource());
		}
	});

	@Test
	public void actionsComeFromTheTableAndReachTheWindowListener() {
		assertEquals("Copy", actions.copy.getValue(Action.NAME));
		// The expected stroke uses ActionList.shortcutKeyMask rather than a fixed modifier, so the
		// assert holds whatever modifier that mask holds.
		assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionList.shortcutKeyMask),
				actions.copy.getValue(Action.ACCELERATOR_KEY));
		assertNotNull(actions.cameraMode.getValue(Action.SMALL_ICON));
		// Descriptions are looked up by key. This key maps to the text Select All, not to wording
		// taken from the key's own name.
		assertEquals("Select All", actions.getShortDescription("Frames.selectSimilar"));

		// a menu item opening a dialog keeps its "..." when the locale is applied again
		LocalizedMenuItem open = actions.makeMenuItem(actions.openAnimation, true);
		// updateLocale(null) applies the text again. The true passed to makeMenuItem marks the
		// item as opening a dialog, and its ellipsis must survive the update.
		open.updateLocale(null);
		assertEquals("Open...", open.getText());
		open.doClick();
		// a toolbar button's click reaches the listener with the action as its source too
		ToolbarButton save = actions.makeToolbarButton(actions.saveAnimation, false, false);
		save.doClick();
		// Exactly two events arrive: the menu item's click first, then the toolbar button's click.
		assertEquals(2, sources.size());
		assertSame(actions.openAnimation, sources.get(0));
		assertSame(actions.saveAnimation, sources.get(1));
	}

	@Test
	public void popupButtonOpensItsMenuAndHidesItems() {
		AbstractAction[] items = { actions.copy, actions.paste };
		// The boolean array runs parallel to items. Paste's true is what gives its menu item the
		// trailing ellipsis checked below.
		ToolbarButton b = actions.makeToolbarPopup(actions.project, items, new boolean[] { false, true },
				false, false, false, false, true);
		// Hiding goes through the button and the action, and it affects only that action's item in
		// the popup.
		ActionList.setMenuItemVisible(b, actions.paste, false);
		// The popup menu is reached through the button's ActionList.popup client property.
		JPopupMenu menu = (JPopupMenu) b.getClientProperty("ActionList.popup");
		assertTrue(menu.getComponent(0).isVisible());
		assertFalse(menu.getComponent(1).isVisible());
		assertEquals("Paste...", ((LocalizedMenuItem) menu.getComponent(1)).getText());
		// a click opens the menu instead of performing the button's action
		JFrame f = new JFrame();
		try {
			f.add(b);
			f.pack();
			// The frame is shown so the popup has a visible component to open from. dispose in
			// finally closes the frame even when an assert fails.
			f.setVisible(true);
			b.doClick();
			// No event reached the listener, so the click did not run the project action.
			assertTrue(sources.isEmpty());
			assertTrue(menu.isVisible());
		} finally {
			f.dispose();
		}
	}
}

/*
 * Checks preference panels against a fresh in-memory PreferenceManager.roaming. Loading sets a
 * control from the stored or default value, changing it marks the panel dirty, and saving stores
 * it, while an untouched panel stores nothing. The second test checks that saving UIPreference in
 * touch-screen mode notifies its static listeners once and changes the library view's default
 * mode, and that setIgnoreTouch overrides the stored mode.
 */
package com.t4l.prefs.general;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.prefs.PreferenceManager;

import java.awt.Component;
import java.awt.Container;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.jupiter.api.Test;

public class KeyedPreferenceTest {
	/**
	 * Depth-first: each child's own children are searched before its later siblings, and the
	 * container passed in is never checked itself.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component comp : c.getComponents()) {
			if (type.isInstance(comp))
				return type.cast(comp);
			if (comp instanceof Container) {
				T t = find((Container) comp, type);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** As the preferences dialog does: load, change a control, save; the feature switch follows. */
	@Test
	public void storesAChangedPanelAndReadsItBack() throws Exception {
		// A new manager over empty Properties, so every value starts from its default.
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		assertTrue(CollaborationPreference.isEnabled());

		CollaborationPreference pref = new CollaborationPreference();
		pref.load();
		JCheckBox box = find(pref.getPanel(), JCheckBox.class);
		assertTrue(box.isSelected());
		// Loading alone leaves the panel clean; only the control change makes it dirty.
		assertFalse(pref.isDirty());
		box.setSelected(false);
		assertTrue(pref.isDirty());
		pref.save();
		// Saving writes to roaming, so the static switch reads the new value at once and a new
		// panel loads the box cleared.
		assertFalse(CollaborationPreference.isEnabled());
		CollaborationPreference again = new CollaborationPreference();
		again.load();
		assertFalse(find(again.getPanel(), JCheckBox.class).isSelected());

		// an untouched panel stores nothing, so the value keeps following its default
		DrawingShapePreference shapes = new DrawingShapePreference();
		shapes.load();
		shapes.save();
		// Nothing was changed, so the key is absent rather than stored with its default value.
		assertFalse(PreferenceManager.roaming.containsKey("changeToolsAfterShapeCompletion"));
	}

	@Test
	public void theUIModeTellsListenersAndTheLibraryView() throws Exception {
		PreferenceManager.roaming = new PreferenceManager("test", new Properties());
		final int[] heard = { 0 };
		ChangeListener l = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				heard[0]++;
			}
		};
		// The listener is static, so it is removed in finally to keep it from hearing later tests.
		UIPreference.addChangeListener(l);
		try {
			// Under the default UI mode the library view resolves to list; after switching to
			// touch screen, uiDefault resolves to icon.
			assertEquals(LibraryViewPreference.Mode.list, LibraryViewPreference.getMode(LibraryViewPreference.getExactMode()));
			UIPreference pref = new UIPreference();
			pref.load();
			find(pref.getPanel(), JComboBox.class).setSelectedIndex(UIPreference.Mode.touchScreen.ordinal());
			pref.save();
			assertTrue(UIPreference.isTouchScreen());
			// Exactly one change event for the one save.
			assertEquals(1, heard[0]);
			assertEquals(LibraryViewPreference.Mode.icon, LibraryViewPreference.getMode(LibraryViewPreference.Mode.uiDefault));
			// setIgnoreTouch makes isTouchScreen false despite the stored mode; it is reset in
			// finally.
			UIPreference.setIgnoreTouch(true);
			assertFalse(UIPreference.isTouchScreen());
		} finally {
			UIPreference.setIgnoreTouch(false);
			UIPreference.removeChangeListener(l);
		}
	}
}

/*
 * Checks that values written to PreferenceManager.roaming, directly or through a PreferenceDialog
 * whose OK button is clicked, are still there after initialize runs again over the same temp home.
 * A listener records the name of each property change, so the test also fixes which calls fire
 * events and in what order, including removing a key by setting null and renaming a family.
 * user.home and both shared managers are saved and restored so other tests see the state they had
 * before.
 */
package com.t4l.prefs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.Application;
import com.t4l.util.Strings;
import com.t4l.wb.preferences.MediaEmbedPreference;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

public class PreferenceManagerTest {

    @Test
    public void preferencesSavedDirectlyOrByTheDialogSurviveARestart() throws Exception {
        String home = System.getProperty("user.home");
        PreferenceManager oldRoaming = PreferenceManager.roaming, oldSysclock = PreferenceManager.sysclock;
        Application.setApplication("Test", "TS", "Test", 1);
        // A fresh temp home, so the files initialize uses start empty and the reload reads only
        // what this test wrote.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        try {
            PreferenceManager.initialize("Test Prefs.pref", "sysclock.cfg");
            PreferenceManager p = PreferenceManager.roaming;
            final List<String> changed = new ArrayList<String>();
            p.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    changed.add(evt.getPropertyName());
                }
            });
            // setColor returns true on a change; setting f to the same 0.25 a second time returns
            // false and fires no event.
            assertTrue(p.setColor("c", new Color(1, 2, 3, 4)));
            p.setDimension("d", new Dimension(640, 480));
            p.setFloat("f", 0.25f);
            assertFalse(p.setFloat("f", 0.25f));
            p.setString("gone", "x");
            // Setting null removes the key: it fires a second "gone" event and the key is absent
            // after the reload.
            p.setString("gone", null);
            p.setString("library.old.0", "/a");
            // Per the expected event list, the rename fires library.new.0 and then library.old.0
            // again.
            p.renameFamily("library.old", "library.new");

            // The Preferences dialog saves a first-commit panel when OK is pressed.
            MediaEmbedPreference embed = new MediaEmbedPreference();
            final PreferenceDialog dialog = new PreferenceDialog(null);
            dialog.addPreference(embed);
            // load fills the checkbox from the stored value, true by default.
            dialog.load();
            JCheckBox box = find(embed.getPanel(), JCheckBox.class, null);
            assertTrue(box.isSelected());
            box.setSelected(false);
            // showDialog blocks until the dialog closes, so a second thread waits for it to show
            // and then clicks OK on the event queue.
            new Thread() {
                public void run() {
                    while (!dialog.isShowing()) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            // The OK button is found by its label from Strings.
                            find(dialog, AbstractButton.class, Strings.Get("PreferenceDialog.OK")).doClick();
                        }
                    });
                }
            }.start();
            // The test expects showDialog to return 1 when the dialog is closed with OK.
            assertEquals(1, dialog.showDialog(null, "Preferences"));

            // Initializing again over the same home reloads from disk, so each assertion below
            // checks what was saved.
            PreferenceManager.initialize("Test Prefs.pref", "sysclock.cfg");
            p = PreferenceManager.roaming;
            assertEquals(new Color(1, 2, 3, 4), p.getColor("c", null));
            assertEquals(new Dimension(640, 480), p.getDimension("d", null));
            assertEquals(0.25f, p.getFloat("f", 0), 0);
            assertFalse(p.containsKey("gone") || p.containsKey("library.old.0"));
            assertEquals("/a", p.getFamily("library.new").getProperty("library.new.0"));
            // The dialog saved the cleared checkbox as embed.media false.
            assertFalse(p.getBoolean("embed.media", true));
            assertEquals(Arrays.asList("c", "d", "f", "gone", "gone", "library.old.0", "library.new.0", "library.old.0",
                    "embed.media"), changed);
        } finally {
            System.setProperty("user.home", home);
            PreferenceManager.roaming = oldRoaming;
            PreferenceManager.sysclock = oldSysclock;
        }
    }

    /**
     * Depth-first search returning the first component of the type; a non-null text may only be
     * used with button types, because a match is cast to AbstractButton to read its text.
     */
    static <T> T find(Component c, Class<T> type, String text) {
        if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
            return type.cast(c);
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T t = find(child, type, text);
                if (t != null)
                    return t;
            }
        }
        return null;
    }
}

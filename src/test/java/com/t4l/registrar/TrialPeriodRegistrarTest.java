/*
 * Checks the trial registrar against a throwaway home folder. A fresh start leaves all trial days
 * and an enabled continue button. A saved start 31 days back, or a saved clock far ahead of the
 * start, locks it down. restart writes the trial's start and clock values into the sysclock file
 * and reloads preferences, as an application restart would. A second test feeds sample codes and
 * shows each refused and none kept.
 */
package com.t4l.registrar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.Application;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

public class TrialPeriodRegistrarTest {

    /**
     * Milliseconds in one day, held as a long so that products such as 40 * DAY are computed in
     * long and do not overflow int.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The registrar names the application Test, version 1, matching the "Test 1" prefix of the
     * keys that restart writes.
     */
    final TrialPeriodRegistrar registrar = new TrialPeriodRegistrar() {
        public String getApplicationName() {
            return "Test";
        }

        public int getApplicationVersion() {
            return 1;
        }

        public BufferedImage getImage() {
            return new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
        }
    };

    @Test
    public void theTrialLocksDownAfterItsEndAndWhenTheClockIsSetBack() throws Exception {
        String home = System.getProperty("user.home");
        // The shared preference managers and user.home are saved here so the finally block can put
        // them back for other tests.
        PreferenceManager oldRoaming = PreferenceManager.roaming, oldSysclock = PreferenceManager.sysclock;
        File folder = Files.createTempDirectory("home").toFile();
        Application.setApplication("Test", "TS", "Test", 1);
        // user.home points at the temp folder before initialize, so the preference files are read
        // and written there.
        System.setProperty("user.home", folder.getPath());
        try {
            PreferenceManager.initialize("Test Prefs.pref", "sysclock.cfg");
            assertEquals(TrialPeriodRegistrar.TRIAL_DAYS, registrar.getDaysLeft());
            assertFalse(registrar.isLockedDown());
            assertTrue(continueButton(TrialPeriodRegistrar.TRIAL_DAYS).isEnabled());

            // A restart 31 days after the first start
            long now = System.currentTimeMillis();
            // Start and last-seen clock are both 31 days back, so the time elapsed since the first
            // start has used up the trial.
            restart(folder, now - 31 * DAY, now - 31 * DAY);
            assertTrue(registrar.isLockedDown());
            // continueButton(0) looks for the label showing zero days left; the button is there
            // but disabled.
            assertFalse(continueButton(0).isEnabled());

            // A clock set back: the latest time seen counts
            restart(folder, now - DAY, now + 40 * DAY);
            // A start one day back would leave the trial open. The stored clock 40 days ahead
            // makes the elapsed time 41 days.
            assertTrue(registrar.isLockedDown());
        } finally {
            System.setProperty("user.home", home);
            PreferenceManager.roaming = oldRoaming;
            PreferenceManager.sysclock = oldSysclock;
        }
    }

    @Test
    public void everyCodeIsRefused() {
        // Codes tried: an empty string, a dashed pattern and all zeros. A non-null result from
        // register counts as a refusal, checked for both values of the last flag.
        for (String code : new String[] { "", "ABCD-1234-EFGH-5678", "0000000000" }) {
            assertNotNull(registrar.register(code, "A User", false));
            assertNotNull(registrar.register(code, "A User", true));
            assertFalse(Code.isUpgradeCode(code) || Code.isOldCode(code, 10));
        }
        assertFalse(registrar.isRegistered());
        assertNull(registrar.getCode());
    }

    private void restart(File home, long start, long clock) throws Exception {
        // The file initialize reads from the .tech4learning folder under the home folder. Both
        // values are times in milliseconds, under keys of application name and version followed by
        // trial.start or trial.clock.
        File file = new File(home, ".tech4learning/sysclock.cfg");
        Properties p = new Properties();
        p.setProperty("Test 1.trial.start", String.valueOf(start));
        p.setProperty("Test 1.trial.clock", String.valueOf(clock));
        OutputStream out = new FileOutputStream(file);
        p.store(out, null);
        out.close();
        // Reloading after the write makes the registrar see the new values.
        PreferenceManager.initialize("Test Prefs.pref", "sysclock.cfg");
    }

    private JButton continueButton(int days) {
        // The button is found by its localized label, which includes the days left. A wrong count
        // finds no button and returns null.
        return find(registrar.getDialog(), Strings.Get("Registrar.ContinueTrial", days));
    }

    /**
     * Depth-first search of the component tree for a button with exactly this text; it returns the
     * first match, or null.
     */
    private static JButton find(Component c, String text) {
        if (c instanceof JButton && text.equals(((JButton) c).getText()))
            return (JButton) c;
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                JButton b = find(child, text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }
}

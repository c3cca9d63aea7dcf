/*
 * Tests Debugger. Debugging is switched on from command-line arguments and off again, and the
 * masks, the SHOW_DEBUG_MENU preference event and the DEBUG mask listener follow it. A bug report
 * is written as a zip. The event-thread watchdog of ThreadSafetyMonitor reports a stall and its
 * recovery on System.err.
 */
package com.t4l.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.prefs.PreferenceManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.junit.jupiter.api.Test;

public class DebuggerTest {

    /** The windows add or remove their debug menu on the SHOW_DEBUG_MENU preference event. */
    @Test
    public void masksFollowTheSwitchAndWindowsHearIt() {
        // PreferenceManager.roaming is shared static state; a fresh in-memory manager replaces it,
        // and the finally block puts the old one back.
        final PreferenceManager old = PreferenceManager.roaming;
        final PreferenceManager prefs = new PreferenceManager("test", new Properties());
        // a value left by an earlier run must not hide the change
        prefs.setBoolean(Debugger.Mask.SHOW_DEBUG_MENU.getPreferenceKey(), true);
        PreferenceManager.roaming = prefs;
        final List<Boolean> menuEvents = new ArrayList<Boolean>();
        prefs.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals(Debugger.Mask.SHOW_DEBUG_MENU.getPreferenceKey())) {
                    // Records whether debugging is on at each menu preference change, so events
                    // can be matched to switching on and off.
                    menuEvents.add(Debugger.isDebugging());
                }
            }
        });
        final int[] debugChanges = { 0 };
        Debugger.Mask.DEBUG.addStaticChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                debugChanges[0]++;
            }
        });
        try {
            // "-debug" among the arguments turns debugging on, which also turns on SHOW_DEBUG_MENU
            // and fires the DEBUG listener once; LOG_SSB stays off until set on its own.
            Debugger.initialize(new String[] { "file.frm", "-debug" });
            assertTrue(Debugger.Mask.DEBUG.isActive() && Debugger.Mask.SHOW_DEBUG_MENU.isActive());
            assertTrue(menuEvents.contains(Boolean.TRUE));
            assertEquals(1, debugChanges[0]);
            assertFalse(Debugger.Mask.LOG_SSB.isActive());
            Debugger.Mask.LOG_SSB.setActive(true);
            assertTrue(Debugger.Mask.LOG_SSB.isActive());
            menuEvents.clear();
            // Switching off fires the menu event with debugging already off, clears the other
            // masks including LOG_SSB, and notifies the DEBUG listener a second time.
            Debugger.setDebugging(false);
            assertEquals(Boolean.FALSE, menuEvents.get(menuEvents.size() - 1));
            assertFalse(Debugger.Mask.LOG_SSB.isActive() || Debugger.Mask.SHOW_DEBUG_MENU.isActive());
            assertEquals(2, debugChanges[0]);
        } finally {
            // Repeated here so a failed assertion still leaves debugging off for later tests.
            Debugger.setDebugging(false);
            PreferenceManager.roaming = old;
        }
    }

    @Test
    public void bugReportHoldsTheDescriptionAndSessionLog() throws Exception {
        final File dir = Files.createTempDirectory("bugs").toFile();
        // The zip must hold report.txt, starting with the description and carrying the build
        // number, plus a session.log entry.
        final File f = Debugger.writeBugReport(null, "The timeline froze.", dir);
        final ZipFile zip = new ZipFile(f);
        try {
            final String report = new String(readAll(zip, "report.txt"), "UTF-8");
            assertTrue(report.startsWith("The timeline froze.\n") && report.contains("Build: " + BuildInfo.buildNumber), report);
            assertTrue(zip.getEntry("session.log") != null);
        } finally {
            zip.close();
        }
    }

    /**
     * Copies one zip entry into memory in 4096-byte reads until read returns -1.
     */
    private static byte[] readAll(ZipFile zip, String name) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final InputStream in = zip.getInputStream(zip.getEntry(name));
        final byte[] b = new byte[4096];
        for (int n = in.read(b); n != -1; n = in.read(b)) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void watchdogReportsAStalledEventThread() throws Exception {
        final PrintStream err = System.err;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Stall reports are expected on System.err, so it is captured here and restored in the
        // finally block.
        System.setErr(new PrintStream(out, true));
        try {
            // A 100 ms ping lets the watchdog notice the 700 ms block; the sleeps before and after
            // give it time to start pinging and to see the recovery.
            ThreadSafetyMonitor.setStaticEDTPingInterval(100);
            Thread.sleep(300);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(700);
                    } catch (final InterruptedException e) {
                    }
                }
            });
            Thread.sleep(300);
        } finally {
            System.setErr(err);
            ThreadSafetyMonitor.setStaticEDTPingInterval(20000);
        }
        final String s = out.toString();
        assertTrue(s.contains("The event thread has not responded for") && s.contains("Thread.sleep"), s);
        assertTrue(s.contains("The event thread recovered after"), s);
    }
}

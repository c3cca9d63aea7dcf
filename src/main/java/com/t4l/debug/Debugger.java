package com.t4l.debug;

import com.t4l.error.ErrorDialog;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The debug switch. It is off unless the program is started with "-debug" or switched through
 * setDebugging. Masks are finer switches, active only while debugging is on.
 */
public class Debugger {

    public enum Mask {
        /** Debugging itself. */
        DEBUG,
        /**
         * The debug menu. Its roaming preference is rewritten whenever debugging is switched, so
         * windows listening to that preference add or remove their debug menu.
         */
        SHOW_DEBUG_MENU,
        /** Clipboard activity is logged; a roaming preference, off by default. */
        LOG_CLIPBOARD_ACTIVITY,
        /** Security-scoped bookmark activity is logged; a roaming preference, off by default. */
        LOG_SSB;

        /**
         * Copy-on-write, so listeners may be added from any thread, even while a change is being
         * fired.
         */
        private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

        public String getPreferenceKey() {
            return "Debugger." + name();
        }

        public boolean isActive() {
            // Every mask is off while debugging is off, whatever its preference holds.
            if (!debugging) {
                return false;
            }
            if (this == DEBUG || this == SHOW_DEBUG_MENU) {
                return true;
            }
            final PreferenceManager prefs = PreferenceManager.roaming;
            // Without preferences, as early in startup, the logging masks count as off.
            return prefs != null && prefs.getBoolean(getPreferenceKey(), false);
        }

        /**
         * Stores the preference of a logging mask.
         * 
         * @throws IllegalStateException before the preferences are initialized
         */
        public void setActive(boolean b) {
            if (this == DEBUG || this == SHOW_DEBUG_MENU) {
                // These two masks have no preference of their own. Only setDebugging switches
                // them.
                throw new IllegalArgumentException(name() + " follows the debug switch");
            }
            final PreferenceManager prefs = PreferenceManager.roaming;
            if (prefs == null) {
                throw new IllegalStateException("The preferences are not initialized.");
            }
            // Listeners are told only when setBoolean returns true, which is taken to mean the
            // stored value changed.
            if (prefs.setBoolean(getPreferenceKey(), b)) {
                fireChange();
            }
        }

        /** The listener hears each change of isActive() made through the Debugger. */
        public void addStaticChangeListener(ChangeListener l) {
            listeners.add(l);
        }

        void fireChange() {
            for (final ChangeListener l : listeners) {
                l.stateChanged(new ChangeEvent(this));
            }
        }
    }

    /**
     * Volatile, so a switch made on one thread is seen by isActive on every other thread.
     */
    private static volatile boolean debugging;

    public static boolean isDebugging() {
        return debugging;
    }

    public static void setDebugging(boolean b) {
        // Switching to the current state does nothing and fires no change.
        if (debugging == b) {
            return;
        }
        debugging = b;
        final PreferenceManager prefs = PreferenceManager.roaming;
        if (prefs != null) {
            final String key = Mask.SHOW_DEBUG_MENU.getPreferenceKey();
            // a value left from an earlier run is cleared first, so the change is always heard
            if (!prefs.setBoolean(key, b)) {
                prefs.setString(key, null);
                prefs.setBoolean(key, b);
            }
        }
        // Every mask is told, since all of them turn on and off with debugging.
        for (final Mask m : Mask.values()) {
            m.fireChange();
        }
    }

    /** Switches debugging on if the program arguments hold "-debug". */
    public static void initialize(String[] args) {
        // Any "-debug" among the arguments switches debugging on; repeating it changes nothing.
        for (final String s : args) {
            if ("-debug".equals(s)) {
                setDebugging(true);
            }
        }
    }

    /**
     * Asks for a description of a bug and saves a report of it in the "Bug Reports" folder in the
     * user's home folder; then tells where it went.
     */
    public static void createNewBug(Window window) {
        final JTextArea text = new JTextArea(8, 40);
        text.setLineWrap(true);
        final JPanel panel = new JPanel(new BorderLayout(0, 6));
        panel.add(new JLabel(Strings.Get("Debugger.NewBugPrompt")), BorderLayout.NORTH);
        panel.add(new JScrollPane(text), BorderLayout.CENTER);
        // Cancelling or closing the dialog writes no report.
        if (JOptionPane.showConfirmDialog(window, panel, Strings.Get("Debugger.NewBugTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
            return;
        }
        try {
            final File f = writeBugReport(window, text.getText(), new File(System.getProperty("user.home"), "Bug Reports"));
            JOptionPane.showMessageDialog(window, Strings.Get("Debugger.BugSaved", f.getAbsolutePath()));
        } catch (final IOException e) {
            ErrorManager.println(e);
            ErrorDialog.show(window, Strings.Get("Debugger.BugNotSaved", e.getLocalizedMessage()), false, true, false);
        }
    }

    /**
     * Writes a bug report as a zip: report.txt (the description, the program, system and thread
     * states), session.log (the errors of this run) and window.png (the window, when showing).
     */
    static File writeBugReport(Window window, String description, File directory) throws IOException {
        // A missing folder is created along with its parents. If that fails, nothing is written.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create " + directory);
        }
        final Date now = new Date();
        // The name holds the time to the second, in a form that sorts by time.
        final File file = new File(directory, "Bug_" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(now) + ".zip");
        final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        try {
            zip.putNextEntry(new ZipEntry("report.txt"));
            // This writer is flushed but never closed, since closing it would close the zip before
            // the other entries are written.
            final Writer w = new OutputStreamWriter(zip, "UTF-8");
            w.write(description + "\n\n");
            w.write("Date: " + now + "\n");
            w.write("Build: " + BuildInfo.buildNumber + "\n");
            if (window instanceof Frame) {
                w.write("Window: " + ((Frame) window).getTitle() + "\n");
            }
            for (final String key : new String[] { "java.version", "java.vendor", "os.name", "os.version", "os.arch", "user.language" }) {
                w.write(key + ": " + System.getProperty(key) + "\n");
            }
            w.write("\n" + ThreadSafetyMonitor.getThreadDump());
            // The text has to reach the report entry before the next entry starts.
            w.flush();
            zip.putNextEntry(new ZipEntry("session.log"));
            final InputStream in = new FileInputStream(ErrorManager.getSessionLog());
            try {
                final byte[] b = new byte[8192];
                // Copies the session log in blocks of up to 8192 bytes until the end of the
                // stream.
                for (int n = in.read(b); n != -1; n = in.read(b)) {
                    zip.write(b, 0, n);
                }
            } finally {
                in.close();
            }
            // A hidden window, or one with no width or height, gets no picture. BufferedImage
            // refuses a size of zero.
            if (window != null && window.isShowing() && window.getWidth() > 0 && window.getHeight() > 0) {
                final BufferedImage image = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
                final Graphics2D g = image.createGraphics();
                // printAll paints the window and all its children into the image, off screen.
                window.printAll(g);
                g.dispose();
                zip.putNextEntry(new ZipEntry("window.png"));
                ImageIO.write(image, "png", zip);
            }
        } finally {
            // Closing finishes the zip and releases the file, even when a step above fails.
            zip.close();
        }
        return file;
    }
}

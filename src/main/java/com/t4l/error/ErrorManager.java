package com.t4l.error;

import com.t4l.NonReportableException;
import com.t4l.UserCancelledException;
import com.t4l.swing.MessageDialog;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Reports errors. Everything reported is printed to the standard error stream and appended to
 * the session log, a file that lasts as long as this run; each line there starts with a time
 * stamp in brackets.
 */
public class ErrorManager {

    /**
     * Every text reported through printOnce during this run.
     */
    private static final Set<String> printed = new HashSet<String>();

    private static File sessionLog;

    /** Hands the exceptions that end a thread or an event to {@link #handle(Throwable)}. */
    public static final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
        public void uncaughtException(Thread thread, Throwable t) {
            handle(t);
        }
    };

    /**
     * Deals with an exception nothing else handled: a {@link NonReportableException} tells the
     * user its message in a dialog over the active window, a {@link UserCancelledException} ends
     * quietly, any other is reported: logged and, when it has a message, that message is shown
     * in an error dialog over the same window.
     */
    public static void handle(Throwable t) {
        // the active window may be a dialog just closed (a file dialog): its showing owner then
        Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        // Climbs owners to the nearest showing window. With none, w ends as null and the dialog
        // has no parent.
        while (w != null && !w.isShowing()) {
            w = w.getOwner();
        }
        if (t instanceof NonReportableException) {
            MessageDialog.showMessageDialog(w, t.getMessage());
        } else if (!(t instanceof UserCancelledException)) {
            println(t);
            if (t.getMessage() != null) {
                // log is false because println above has already logged it.
                ErrorDialog.show(w, t.getMessage(), false, true, false);
            }
        }
    }

    public static void println(Throwable t) {
        log(describe(t));
    }

    public static void println(String message) {
        log(message);
    }

    /**
     * Reports the exception unless one with the same class, message and stack trace was reported
     * through a printOnce method before.
     */
    public static void printOnce(Throwable t) {
        printOnce(describe(t));
    }

    /** Reports the message unless the same text was reported through a printOnce method before. */
    public static void printOnce(String message) {
        synchronized (printed) {
            // The check and the add are one step under the lock, so two threads cannot both print
            // the same text.
            if (!printed.add(message)) {
                return;
            }
        }
        log(message);
    }

    /**
     * Reports an error caught where it cannot be handled; the context, if not null, is printed on
     * the line before the exception.
     */
    public static void catchError(String context, Throwable t) {
        log(context == null ? describe(t) : context + "\n" + describe(t));
    }

    /** The stack trace of the calling thread at the point of the call, one frame a line. */
    public static String getStackTrace() {
        final StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        final StringBuilder sb = new StringBuilder();
        // frame 0 is Thread.getStackTrace and frame 1 is this method
        for (int i = 2; i < trace.length; i++) {
            sb.append("\tat ").append(trace[i]).append('\n');
        }
        return sb.toString();
    }

    /** The session log file; it is created on first use and deleted when the program exits. */
    public static synchronized File getSessionLog() throws IOException {
        if (sessionLog == null) {
            // Created on first use. The class lock keeps two threads from creating two files.
            sessionLog = File.createTempFile("session-", ".log");
            sessionLog.deleteOnExit();
        }
        return sessionLog;
    }

    private static String describe(Throwable t) {
        final StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        // trim drops the trailing line break, so the log gets no empty stamped line.
        return sw.toString().trim();
    }

    /**
     * Synchronized so the lines of two reports do not interleave. The file is opened in append
     * mode and closed for each report.
     */
    private static synchronized void log(String text) {
        System.err.println(text);
        try {
            final Writer w = new OutputStreamWriter(new FileOutputStream(getSessionLog(), true), "UTF-8");
            try {
                // Every line of one report carries the same stamp.
                final String stamp = "[" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "] ";
                // String.valueOf writes a null text as "null". The split accepts both \n and \r\n
                // line ends.
                for (final String line : String.valueOf(text).split("\r?\n")) {
                    w.write(stamp + line + "\n");
                }
            } finally {
                w.close();
            }
        } catch (final IOException e) {
            // A failure here only goes to the standard error stream, never through log again.
            System.err.println("The session log could not be written: " + e);
        }
    }
}

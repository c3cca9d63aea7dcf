package com.t4l.debug;

import com.t4l.error.ErrorManager;

import java.awt.EventQueue;
import java.util.Map;

/**
 * A watchdog for the event thread. Once an interval is set, a daemon thread posts a ping to the
 * event queue and waits one interval for it to run. If it has not run by then, the event thread
 * is reported as blocked, with its stack trace; when the ping finally runs, the recovery and the
 * length of the stall are reported. The next ping follows one interval after the answer.
 */
public class ThreadSafetyMonitor {

    /**
     * Guards interval and watchdog. It is also what the watchdog waits on between pings.
     */
    private static final Object LOCK = new Object();

    private static int interval;

    private static Thread watchdog;

    /**
     * Set by each ping, so the stack of a stalled event thread can be read. It is null until the
     * first ping runs.
     */
    private static volatile Thread eventThread;

    /** Sets the time the event thread has to answer a ping, and starts the watchdog. */
    public static void setStaticEDTPingInterval(int millis) {
        // Zero is refused because wait(0) would pause the watchdog forever.
        if (millis <= 0) {
            throw new IllegalArgumentException("interval " + millis);
        }
        synchronized (LOCK) {
            interval = millis;
            // Wakes a watchdog pausing between pings, so the new interval applies at once.
            LOCK.notifyAll();
            if (watchdog == null) {
                watchdog = new Thread(new Runnable() {
                    public void run() {
                        try {
                            watch();
                        } catch (final InterruptedException e) {
                            // the program is ending
                        }
                    }
                }, "EDT Watchdog");
                // A daemon thread, so the watchdog never keeps the program running.
                watchdog.setDaemon(true);
                watchdog.start();
            }
        }
    }

    private static void watch() throws InterruptedException {
        while (true) {
            // An array so the ping can set the flag from the event thread. Both threads lock the
            // array to wait and notify.
            final boolean[] answered = { false };
            final long sent = System.currentTimeMillis();
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    eventThread = Thread.currentThread();
                    synchronized (answered) {
                        answered[0] = true;
                        answered.notifyAll();
                    }
                }
            });
            boolean reported = false;
            synchronized (answered) {
                while (!answered[0]) {
                    // The time left counts from when the ping was sent and reads the current
                    // interval on each pass. A ping sent at 0 with an interval of 500 ms that is
                    // checked at 200 ms gives 300 ms left.
                    final long left = sent + getInterval() - System.currentTimeMillis();
                    // A stall is reported once per ping, however long it lasts.
                    if (left <= 0 && !reported) {
                        reported = true;
                        final Thread t = eventThread;
                        final StringBuilder sb = new StringBuilder("The event thread has not responded for " + (System.currentTimeMillis() - sent) + " ms.");
                        if (t != null) {
                            sb.append('\n').append(describe(t, t.getStackTrace()));
                        }
                        ErrorManager.println(sb.toString());
                    }
                    // After the report, the watchdog waits a whole interval at a time until the
                    // ping's notifyAll ends the wait. LOCK is taken inside this block, so never
                    // take answered while holding LOCK.
                    answered.wait(left > 0 ? left : getInterval());
                }
            }
            if (reported) {
                ErrorManager.println("The event thread recovered after " + (System.currentTimeMillis() - sent) + " ms.");
            }
            synchronized (LOCK) {
                // The pause before the next ping. A new interval cuts it short.
                LOCK.wait(interval);
            }
        }
    }

    private static int getInterval() {
        synchronized (LOCK) {
            return interval;
        }
    }

    /** Prints the stack trace of every live thread to the standard output. */
    public static void dumpAllThreads() {
        System.out.println(getThreadDump());
    }

    /** The stack traces of every live thread, one block per thread. */
    public static String getThreadDump() {
        final StringBuilder sb = new StringBuilder();
        // getAllStackTraces is a snapshot, so threads may have ended by the time it is printed.
        for (final Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            sb.append(describe(e.getKey(), e.getValue())).append('\n');
        }
        return sb.toString();
    }

    private static String describe(Thread t, StackTraceElement[] trace) {
        final StringBuilder sb = new StringBuilder("\"" + t.getName() + "\" " + t.getState() + "\n");
        for (final StackTraceElement e : trace) {
            sb.append("\tat ").append(e).append('\n');
        }
        return sb.toString();
    }
}

/*
 * Checks that ErrorManager.printOnce writes each distinct message or exception to standard error
 * only once, however often it is called, and writes a timestamped line to the session log. The
 * test sends System.err into a buffer while calling each kind three times, and puts the stream
 * back in finally. It then counts the occurrences in the output, matches the log line, and checks
 * that getStackTrace starts at the calling test method.
 */
package com.t4l.error;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

public class ErrorManagerTest {

    @Test
    public void printOnceReportsEachMessageOnceAndLogsIt() throws Exception {
        final PrintStream err = System.err;
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The second argument turns on auto-flush, so whatever printOnce writes reaches the buffer
        // before the stream is swapped back.
        System.setErr(new PrintStream(out, true));
        try {
            for (int i = 0; i < 3; i++) {
                ErrorManager.printOnce("unsupported fill");
                ErrorManager.printOnce(new IllegalStateException("same place"));
            }
        } finally {
            System.setErr(err);
        }
        final String s = out.toString();
        // With limit -1, split keeps trailing empty parts, so the number of pieces minus one is
        // the number of times the text occurs: 1 although each call ran three times.
        assertEquals(1, s.split("unsupported fill", -1).length - 1);
        assertEquals(1, s.split("IllegalStateException: same place", -1).length - 1);
        final String log = new String(Files.readAllBytes(ErrorManager.getSessionLog().toPath()), "UTF-8");
        // The log line starts with a bracketed date and time, then the message and a newline; (?s)
        // lets the dots match across the lines around it.
        assertTrue(log.matches("(?s).*\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\] unsupported fill\n.*"), log);
        // The stack trace is expected to begin at the frame of this test method.
        assertTrue(ErrorManager.getStackTrace().startsWith("\tat " + getClass().getName() + ".printOnceReportsEachMessageOnceAndLogsIt"));
    }
}

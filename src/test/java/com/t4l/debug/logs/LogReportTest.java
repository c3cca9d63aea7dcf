/*
 * Tests LogReport archives. Comments added to a log zip are written into it and read back by a new
 * LogReport. A log posted to the local server is fetched into the working folder, with header
 * values parsed from the posted session text.
 */
package com.t4l.debug.logs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.prefs.PreferenceManager;
import com.t4l.standin.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

public class LogReportTest {

    @Test
    public void commentsAreWrittenIntoTheArchiveAndReadBack() throws Exception {
        // The number in the file name becomes report.index, as asserted below.
        final File file = new File(Files.createTempDirectory("logs").toFile(), "Log_245001.zip");
        final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        // The archive holds the log entry and the header entry under LogReport's names; the header
        // is key=value lines.
        zip.putNextEntry(new ZipEntry(LogReport.LOG_ENTRY_NAME));
        zip.write("[0x1a2b] started\n[0x1a2b] java.io.IOException: disk full".getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry(LogReport.HEADER_ENTRY_NAME));
        zip.write("Application=Frames\nDate=2012-03-04 05:06:07".getBytes("UTF-8"));
        zip.close();

        final LogReport report = new LogReport(file, null);
        assertEquals(245001, report.index);
        assertEquals(0, report.getCommentCount());
        final LogComment first = new LogComment("Seen twice.\nSee also 245000.", "ann", new Date(1330837567000L));
        final LogComment second = new LogComment("Fixed in build 12.", "bob", new Date(1330837600000L));
        // addComments returns true when it changed the archive; a comment equal to one already
        // stored gives false and is not written again.
        assertTrue(report.addComments(first, second));
        assertFalse(report.addComments(new LogComment("Seen twice.\nSee also 245000.", "ann", new Date(1330837567000L))));

        // A new LogReport on the same file sees the comments in the order added, along with header
        // values and the log body.
        final LogReport reopened = new LogReport(file, null);
        assertArrayEquals(new LogComment[] { first, second }, reopened.getComments());
        assertEquals("Frames", reopened.getValue(LogReport.APPLICATION_KEY));
        assertTrue(reopened.getBody().endsWith("disk full"));
    }

    @Test
    public void aLogSentToTheServerIsDownloadedIntoTheWorkingFolder() throws Exception {
        final File dir = Files.createTempDirectory("server").toFile();
        final StandInServer server = new StandInServer(dir);
        server.start(0);
        final PreferenceManager old = PreferenceManager.roaming;
        PreferenceManager.roaming = new PreferenceManager("test", new Properties());
        // Points log downloads at the local server; the finally block clears this property and
        // restores PreferenceManager.roaming.
        System.setProperty("logreport.url", "http://localhost:" + server.getPort() + "/");
        try {
            final HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + server.getPort() + "/sessionlog").openConnection();
            c.setDoOutput(true);
            final OutputStream out = c.getOutputStream();
            out.write(("Subject: Warning Dialog\nDescription: Saving failed\njava.io.IOException: disk full\n"
                    + "[2026-01-02 03:04:05] Session started: Share 4.0, Java 1.8, Linux 6 (amd64)\n[0x1a2b] Language: English (en_US)\n").getBytes("UTF-8"));
            out.close();
            // The server answers the post with the new log's number, 1, which LogReport.get then
            // fetches.
            assertEquals("1", new java.util.Scanner(c.getInputStream(), "UTF-8").next());

            final File folder = new File(dir, "Vendor Logs");
            LogReport.setWorkingDirectory(folder);
            // Values come from the posted text: application name and major version from the
            // "Session started" line, the type from the exception line, and the language code from
            // the Language line.
            final LogReport report = LogReport.get(1, true);
            assertEquals("Share", report.getValue(LogReport.APPLICATION_KEY));
            assertEquals("4", report.getValue(LogReport.VERSION_MAJOR_KEY));
            assertEquals("java.io.IOException: disk full", report.getValue(LogReport.TYPE_KEY));
            assertEquals("en", report.getValue(LogReport.LANGUAGE_KEY));
            assertTrue(report.getBody().contains("Description: Saving failed"));
            assertTrue(new File(folder, "Log_1.zip").isFile());
            // a log the server never received is none, and leaves no archive
            assertNull(LogReport.get(2, true));
            assertFalse(new File(folder, "Log_2.zip").exists());
        } finally {
            System.clearProperty("logreport.url");
            PreferenceManager.roaming = old;
            server.stop();
        }
    }
}

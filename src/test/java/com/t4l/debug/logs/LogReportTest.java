package com.t4l.debug.logs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

public class LogReportTest {

    @Test
    public void commentsAreWrittenIntoTheArchiveAndReadBack() throws Exception {
        final File file = new File(Files.createTempDirectory("logs").toFile(), "Log_245001.zip");
        final ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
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
        assertTrue(report.addComments(first, second));
        assertFalse(report.addComments(new LogComment("Seen twice.\nSee also 245000.", "ann", new Date(1330837567000L))));

        final LogReport reopened = new LogReport(file, null);
        assertArrayEquals(new LogComment[] { first, second }, reopened.getComments());
        assertEquals("Frames", reopened.getValue(LogReport.APPLICATION_KEY));
        assertTrue(reopened.getBody().endsWith("disk full"));
    }
}

/*
 * Checks that a warning marked as submittable offers the session log in its WarningDialog. Closing
 * the dialog with OK must then upload the log to the URL held in the sessionLog.uploadURL system
 * property. A local StandInServer on a free port receives the upload and stores it under logs in
 * the temporary directory. The test reads the stored header properties and log text back, then
 * restores the property and stops the server in finally.
 */
package com.t4l.swing.warning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.i18n.LocalizedString;
import com.t4l.io.SessionManager;
import com.t4l.standin.StandInServer;
import com.t4l.swing.DialogFooter;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class WarningDialogTest {
	@TempDir
	File dir;

	@Test
	public void closingTheDialogWithTheBoxTickedSendsTheSessionLog() throws Exception {
		StandInServer server = new StandInServer(dir);
		// Port 0 lets the server pick a free port, which getPort reads back to build the upload
		// URL.
		server.start(0);
		String old = System.getProperty("sessionLog.uploadURL");
		System.setProperty("sessionLog.uploadURL", "http://localhost:" + server.getPort() + "/sessionlog");
		try {
			// Sets the application name and version that the uploaded header must report.
			SessionManager.initialize("Frames", 5.5f, true);
			final WarningContainer container = new WarningContainer();
			container.addWarning(new Warning(new LocalizedString.Trivial("A movie could not be read."),
					new LocalizedString.Trivial("Movies could not be read."), true));
			Thread opener = new Thread() {
				public void run() {
					container.showWarnings(null, "The document was changed:");
				}
			};
			opener.start();
			WarningDialog dialog = null;
			for (int i = 0; i < 100 && dialog == null; i++) {
				Thread.sleep(50);
				for (java.awt.Window w : java.awt.Window.getWindows())
					if (w instanceof WarningDialog && w.isShowing())
						dialog = (WarningDialog) w;
			}
			// The last Warning argument was true, which makes the submit control visible, unlike
			// the case in WarningContainerTest.
			assertTrue(dialog.submit.isVisible(), "a warning that may be sent offers the log");
			final WarningDialog d = dialog;
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					d.footer.getButton(DialogFooter.OK_OPTION).doClick();
				}
			});
			opener.join(5000);
			// The upload may still be running after showWarnings returns, so the test polls up to
			// about five seconds for the header file to appear.
			File header = new File(dir, "logs/1.properties");
			for (int i = 0; i < 100 && !header.isFile(); i++)
				Thread.sleep(50);
			// A short extra wait after the header appears leaves time for the text file, which is
			// read without polling.
			Thread.sleep(100);
			Properties p = new Properties();
			FileInputStream in = new FileInputStream(header);
			p.load(in);
			in.close();
			assertEquals("Frames", p.getProperty("Application"));
			assertEquals("5.5", p.getProperty("Version"));
			String log = new String(Files.readAllBytes(new File(dir, "logs/1.txt").toPath()), "UTF-8");
			// The log must open with a subject line naming the dialog and must contain the
			// session-start line carrying the application name.
			assertTrue(log.startsWith("Subject: Warning Dialog") && log.contains("Session started: Frames"), log);
		} finally {
			if (old == null)
				System.clearProperty("sessionLog.uploadURL");
			else
				System.setProperty("sessionLog.uploadURL", old);
			server.stop();
		}
	}
}

/*
 * Checks the FTP export of a PDF against a local FTP server whose folder is the test's temporary
 * folder. Turning FTP off in the roaming preferences must hide the FTP button of the PDF export
 * type, and clearing that setting must show it again. With host, port and user set, clicking the
 * button opens the FTP dialog; after the password and OK are given there, a single file starting
 * with "%PDF-" must appear in the served folder. Every preference the test sets is cleared in the
 * finally block.
 */
package com.t4l.wb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.io.remote.ftp.FTPFileDialog;
import com.t4l.io.remote.ftp.LocalFTPServer;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.pm.basic.ExportSubpanel;
import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Share's Export: a PDF published to an FTP server through the FTP destination and its dialog. */
public class ExportDestinationTest {
	@TempDir
	File home;

	/**
	 * Depth-first search that returns the first component of the given type that also passes the
	 * optional filters. When dest is given, the component's "dest" client property must equal it
	 * and its "type" property must be PDF; when text is given, its text must equal it. Both
	 * filters cast to AbstractButton, so a non-null dest or text needs a button type.
	 */
	static Component find(Component c, Class<?> type, Object dest, Object text) {
		if (type.isInstance(c) && (dest == null || dest.equals(((AbstractButton) c).getClientProperty("dest"))
				&& ExportSubpanel.Type.PDF.equals(((AbstractButton) c).getClientProperty("type")))
				&& (text == null || text.equals(((AbstractButton) c).getText())))
			return c;
		// A component that is not a Container gets an empty array, so the recursion stops at
		// leaves.
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			Component found = find(child, type, dest, text);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void aPDFIsPublishedIntoTheFTPServersFolder() throws Exception {
		// The port the server really listens on is read back below with getPort rather than taken
		// from this argument.
		FtpServer ftp = LocalFTPServer.start(home, 0, "teacher", "secret");
		ShareApp.start(); // Share started as a user starts it; this test opens windows of its own
		// A one-element array lets the anonymous Runnable hand the frame back, since a captured
		// local must be final.
		final WebBlenderFrame[] frame = new WebBlenderFrame[1];
		PreferenceManager prefs = PreferenceManager.roaming;
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame[0] = new WebBlenderFrame();
				}
			});
			prefs.setString("ftp.enabled", "false");
			final ExportSubpanel export = frame[0].getProjectMenu().exportOptions;
			final AbstractButton button = (AbstractButton) find(export, AbstractButton.class, "ftp", null);
			// The button's visibility follows the preferences only after updateControls, so it is
			// called after each change.
			export.updateControls();
			assertFalse(button.isVisible(), "FTP turned off in the preferences");
			// Setting the key to null, not to "true", is what brings the button back here.
			prefs.setString("ftp.enabled", null);
			export.updateControls();
			assertTrue(button.isVisible());

			prefs.setString("ftp.host", "127.0.0.1");
			prefs.setString("ftp.port", String.valueOf(LocalFTPServer.getPort(ftp)));
			prefs.setString("ftp.user", "teacher");
			prefs.setString("ftp.directory", null);
			// The click runs later on the event thread, so this thread is free to poll for the
			// dialog it opens.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					button.doClick();
				}
			});
			FTPFileDialog dialog = null;
			// Polls up to 200 times 50 ms, about 10 s. In each pass the last showing FTPFileDialog
			// found wins.
			for (int i = 0; i < 200 && dialog == null; i++) {
				Thread.sleep(50);
				for (Window w : Window.getWindows())
					dialog = w instanceof FTPFileDialog && w.isShowing() ? (FTPFileDialog) w : dialog;
			}
			final FTPFileDialog d = dialog;
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					((JPasswordField) find(d, JPasswordField.class, null, null)).setText("secret");
					((JButton) find(d, JButton.class, null, Strings.Get("OK"))).doClick();
				}
			});
			File pdf = null;
			// Waits up to 400 times 50 ms, about 20 s, until the folder holds exactly one entry
			// that is non-empty and ends in .pdf. Two entries at once reset pdf to null and the
			// wait goes on.
			for (int i = 0; i < 400 && (pdf == null || pdf.length() == 0 || !pdf.getName().endsWith(".pdf")); i++) {
				Thread.sleep(50);
				File[] files = home.listFiles();
				pdf = files.length == 1 ? files[0] : null;
			}
			Thread.sleep(500);
			byte[] head = new byte[5];
			FileInputStream in = new FileInputStream(pdf);
			in.read(head);
			in.close();
			// ISO-8859-1 maps each byte to one char, so the five bytes compare as text; the file
			// name is the failure message.
			assertTrue(new String(head, StandardCharsets.ISO_8859_1).equals("%PDF-"), pdf.getName());
		} finally {
			// The same five keys are cleared whether the test passed or failed, so later tests do
			// not see this server's settings.
			for (String key : new String[] { "ftp.host", "ftp.port", "ftp.user", "ftp.directory", "ftp.enabled" })
				prefs.setString(key, null);
			ftp.stop();
			if (frame[0] != null)
				frame[0].dispose();
		}
	}
}

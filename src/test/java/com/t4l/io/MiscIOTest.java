/*
 * Exercises MiscIO's copy and download helpers the way saving a document uses them. A payload is
 * copied into a temporary file made by FileManager and then renamed over the document, while a
 * TaskDescription listener records each progress value reported. Cancelled copies and failed HTTP
 * downloads are both checked to leave no destination file. The download test runs a JDK HttpServer
 * on a free loopback port, so no outside network is needed.
 */
package com.t4l.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.UserCancelledException;
import com.t4l.swing.TaskDescription;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Copies and downloads as saving, the library and drops use them. */
class MiscIOTest {

	/**
	 * Seeding Random with n makes the content repeatable for a given size, so a failing run
	 * reproduces with the same bytes.
	 */
	private static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		new Random(n).nextBytes(b);
		return b;
	}

	/** The progress values a task shows. */
	private static List<Integer> progressOf(TaskDescription td) {
		final List<Integer> progress = new ArrayList<Integer>();
		td.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// Only events named "progress" are kept, in firing order, so the last element is
				// the final value the task reported.
				if ("progress".equals(e.getPropertyName()))
					progress.add((Integer) e.getNewValue());
			}
		});
		return progress;
	}

	@Test
	void aSavedDocumentIsCopiedToATemporaryFileAndRenamedIntoPlace(@TempDir File home) throws IOException {
		// user.home is swapped for the temp folder and restored in the finally block, because the
		// assertion below expects temporary files to be created under it.
		String oldHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		try {
			// Initialized again after the home change so the temp-file location follows the new
			// home; the finally block initializes with "Test" to leave FileManager as later tests
			// expect.
			FileManager.initialize("Frames");
			File written = new File(home, "written.zip");
			Files.write(written.toPath(), randomBytes(300000));
			File document = new File(home, "Story.f5d");
			// The document starts as a single byte, so the content comparison after the rename
			// proves it was replaced.
			Files.write(document.toPath(), new byte[] { 1 });

			TaskDescription td = new TaskDescription();
			List<Integer> progress = progressOf(td);
			File temp = FileManager.createTempFile();
			assertTrue(temp.getPath().startsWith(home.getPath()), "temporary files live in the user's home");
			// The copy reports through td, and the last recorded progress value must be 100.
			MiscIO.copyFile(written, temp, td, "Finishing");
			assertEquals(MiscIO.getCRC(written), MiscIO.getCRC(temp));
			assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
			// The document is deleted first because File.renameTo may fail on some platforms when
			// the target exists.
			assertTrue(document.delete() && temp.renameTo(document));
			assertArrayEquals(Files.readAllBytes(written.toPath()), Files.readAllBytes(document.toPath()));

			// a cancelled copy leaves nothing behind
			final TaskDescription cancelled = new TaskDescription();
			// Cancelled before the call, so copyFile must throw UserCancelledException and
			// copy.zip must not exist afterwards.
			cancelled.cancel();
			final File copy = new File(home, "copy.zip");
			final File source = written;
			assertThrows(UserCancelledException.class, new Executable() {
				public void execute() throws Throwable {
					MiscIO.copyFile(source, copy, cancelled, null);
				}
			});
			assertFalse(copy.exists());
		} finally {
			System.setProperty("user.home", oldHome);
			FileManager.initialize("Test");
		}
	}

	@Test
	void downloadsShowProgressAndAFailedOneLeavesNoFile(@TempDir File dir) throws Exception {
		final byte[] photo = randomBytes(200000);
		// Port 0 takes a free port, read back from getAddress below; a backlog of 0 uses the
		// system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange x) throws IOException {
				// Either the escaped or the decoded form of the path counts as found; any other
				// path gets a 404.
				boolean found = x.getRequestURI().getPath().equals("/media/My%20Photo.jpg")
						|| x.getRequestURI().getPath().equals("/media/My Photo.jpg");
				// A length of -1 sends the 404 with no body, which downloadURL must report as an
				// IOException.
				x.sendResponseHeaders(found ? 200 : 404, found ? photo.length : -1);
				OutputStream out = x.getResponseBody();
				if (found)
					out.write(photo);
				out.close();
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/media/";
			TaskDescription td = new TaskDescription();
			List<Integer> progress = progressOf(td);
			// A null destination lets downloadURL choose the file; the name must start with
			// My_Photo, with the space replaced, and keep the .jpg suffix.
			File f = MiscIO.downloadURL(new URL(base + "My%20Photo.jpg"), null, td);
			assertTrue(f.getName().startsWith("My_Photo") && f.getName().endsWith(".jpg"), f.getName());
			assertArrayEquals(photo, Files.readAllBytes(f.toPath()));
			// The 200000-byte body must produce at least three progress events, the last of them
			// 100.
			assertTrue(progress.size() > 2);
			assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));

			final URL missing = new URL(base + "gone.jpg");
			final File dest = new File(dir, "gone.jpg");
			assertThrows(IOException.class, new Executable() {
				public void execute() throws Throwable {
					MiscIO.downloadURL(missing, dest, new TaskDescription());
				}
			});
			assertFalse(dest.exists());
		} finally {
			// stop(0) closes the server without waiting for open exchanges.
			server.stop(0);
		}
	}
}

/*
 * Starts a local server on a free port over a temp folder holding one account with a 100-byte
 * quota, then drives K12ShareConnection through sign-in, project creation, upload, save sessions,
 * download and quota checks. Each test gets a fresh folder and server from the @BeforeEach method,
 * stopped again in @AfterEach. Files are also looked for directly under the server's project
 * folder to prove what was stored and what was not.
 */
package com.t4l.online;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.standin.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class K12ShareConnectionTest {
	@TempDir
	File folder;
	private StandInServer server;
	private URL portal;

	@BeforeEach
	public void start() throws Exception {
		// The account file the server is given; ISO-8859-1 is the encoding Properties files use.
		File accounts = new File(folder, "k12share/accounts.properties");
		accounts.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(accounts);
		out.write("alice.password=secret\nalice.quota=100\n".getBytes("ISO-8859-1"));
		out.close();
		server = new StandInServer(folder);
		// Port 0 lets the server take a free port, read back to build the portal URL.
		server.start(0);
		portal = new URL("http://localhost:" + server.getPort() + "/");
	}

	@AfterEach
	public void stop() {
		server.stop();
	}

	private static byte[] bytes(int n) {
		return new byte[n];
	}

	private static String read(InputStream in) throws Exception {
		// The \A delimiter matches only the start of input, so one next() returns the whole
		// stream, and an empty stream reads as empty text.
		Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		String text = s.hasNext() ? s.next() : "";
		in.close();
		return text;
	}

	@Test
	public void signsInAndUploadsAProjectWithinTheQuota() throws Exception {
		// A missing and a wrong password must both fail with CredentialsException once the user is
		// asked for.
		for (String password : new String[] { null, "wrong" }) {
			try {
				new K12ShareConnection(portal, "alice", password).getUser();
				fail("signed in with " + password);
			} catch (CredentialsException expected) {
			}
		}

		final K12ShareConnection c = new K12ShareConnection(portal, "alice", "secret");
		assertNotNull(c.getUser().getPublicKey());
		final Project p = c.createProject("Trip", "share.html", true);
		// The 9 passed is the byte length of the UTF-8 text, and comes back below as the project's
		// file size.
		c.upload(p, "index.html", new ByteArrayInputStream("<p>hi</p>".getBytes("UTF-8")), 9, null);
		// Committing keeps the upload; the section below shows what cancelling does instead.
		c.commitSaveSession(p);

		List<Project> projects = c.listProjects();
		assertEquals(1, projects.size());
		assertEquals("Trip", projects.get(0).getTitle());
		assertEquals("9", projects.get(0).getFileSize());
		assertTrue(projects.get(0).isDefault());
		assertEquals("<p>hi</p>", read(c.download(p, "index.html")));
		// the public address shows the project to holders of the key, without signing in
		assertEquals("<p>hi</p>", read(new URL(p.getPublicURL() + "/?authKey=" + c.getUser().getPublicKey()).openStream()));

		// a cancelled save session takes back what it wrote
		c.upload(p, "index.html", new ByteArrayInputStream(bytes(5)), 5, null);
		c.upload(p, "extra.png", new ByteArrayInputStream(bytes(3)), 3, null);
		// Cancelling restores index.html to its committed text and removes extra.png, which was
		// never committed.
		c.cancelSaveSession(p);
		assertEquals("<p>hi</p>", read(c.download(p, "index.html")));
		try {
			c.download(p, "extra.png");
			fail("a cancelled file is there");
		} catch (IOException expected) {
		}

		// the account holds 100 bytes: 9 are used
		try {
			// 92 bytes on top of the 9 used would be 101, one past the 100-byte quota; 91 fills it
			// exactly.
			c.upload(p, "big.png", new ByteArrayInputStream(bytes(92)), 92, null);
			fail("the quota let 101 bytes in");
		} catch (OnlineDiskQuotaException expected) {
		}
		// The refused upload leaves no file on the server's disk.
		assertFalse(new File(folder, "k12share/projects/alice/" + p.getID() + "/files/big.png").exists());
		c.upload(p, "fits.png", new ByteArrayInputStream(bytes(91)), 91, null);
		assertEquals(91, new File(folder, "k12share/projects/alice/" + p.getID() + "/files/fits.png").length());
	}
}

/*
 * Starts an Apache FtpServer on a free loopback port with one user who may write in a temp home,
 * then drives FTPCommons through it. A folder is made, one file is uploaded from a stream and
 * another is written through an output stream, then the folder is listed. Results are checked both
 * by listing and directly on the server's disk. The client is then disconnected to check that the
 * next call reconnects, and a wrong password must raise IOException; the finally block disconnects
 * before stopping the server.
 */
package com.t4l.io.remote.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Publishing to a local FTP server: folders, uploads and listing, as an FTP export does. */
class FTPCommonsTest {

	@Test
	void uploadsIntoANewFolderAndListsIt(@TempDir File home) throws Exception {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 takes a free port; the port actually bound is read back from the listener after
		// start.
		listener.setPort(0);
		serverFactory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("teacher");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		// WritePermission is the authority that lets makeDirectory and the uploads succeed.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		serverFactory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		serverFactory.getUserManager().save(user);
		FtpServer server = serverFactory.createServer();
		server.start();
		int port = serverFactory.getListener("default").getPort();
		FTPCommons ftp = new FTPCommons("127.0.0.1", port, "teacher", "secret", null);
		try {
			// The login directory as the server reports it, used as the base of every remote path
			// below.
			String root = ftp.getDirectory();
			String site = FTPCommons.getPath(root, "site");
			ftp.makeDirectory(site);
			byte[] page = "<html>story</html>".getBytes("UTF-8");
			ftp.upload(new ByteArrayInputStream(page), FTPCommons.getPath(site, "index.html"));
			// The stream is closed before listing, so the file is complete when its size is
			// checked.
			OutputStream out = ftp.createOutputStream(FTPCommons.getPath(site, "story.zip"));
			out.write(new byte[5000]);
			out.close();

			FTPFile[] files = ftp.list(site);
			// The folder is new, so the listing holds exactly the two uploaded files.
			assertEquals(2, files.length);
			assertArrayEquals(page, Files.readAllBytes(new File(home, "site/index.html").toPath()));
			assertEquals(5000, new File(home, "site/story.zip").length());
			assertEquals(root, FTPCommons.getParentPath(site));

			// a session dropped by the server reconnects; a bad login fails with the server's answer
			ftp.disconnect();
			// The home holds only the site folder, so listing the root after the disconnect
			// returns one entry.
			assertTrue(ftp.list(root).length == 1);
			assertThrows(IOException.class, new org.junit.jupiter.api.function.Executable() {
				public void execute() throws Throwable {
					new FTPCommons("127.0.0.1", port, "teacher", "wrong", null).getDirectory();
				}
			});
		} finally {
			ftp.disconnect();
			server.stop();
		}
	}
}

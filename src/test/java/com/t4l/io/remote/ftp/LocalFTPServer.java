package com.t4l.io.remote.ftp;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * A local FTP server (Apache FtpServer, a test dependency) for FTP publishing on this machine: one
 * user, who may write in the home folder. Start it with
 * <code>java -cp "target/test-classes:target/dependency/*" com.t4l.io.remote.ftp.LocalFTPServer &lt;folder&gt; &lt;port&gt; &lt;user&gt; &lt;password&gt;</code>.
 */
public class LocalFTPServer {
	/**
	 * Arguments: folder, port, user, password. Any other count prints the usage and exits with
	 * status 1.
	 */
	public static void main(String[] args) throws FtpException {
		if (args.length != 4) {
			System.err.println("usage: LocalFTPServer <folder> <port> <user> <password>");
			System.exit(1);
		}
		// The home folder is created if missing, so a new path can be given.
		new File(args[0]).mkdirs();
		// A port that is not a number throws NumberFormatException.
		start(new File(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
		System.out.println("FTP server on localhost:" + args[1] + " for " + args[2] + ", serving " + args[0]);
	}

	/** Starts the server on localhost; port 0 takes a free port, which {@link #getPort} tells. */
	public static FtpServer start(File home, int port, String user, String password) throws FtpException {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		// Listens on the loopback address only, so only this machine can connect.
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		BaseUser u = new BaseUser();
		u.setName(user);
		u.setPassword(password);
		u.setHomeDirectory(home.getAbsolutePath());
		// The user's one authority is write permission in the home folder.
		u.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(u);
		FtpServer server = factory.createServer();
		// Running on return. The caller owns the server and must stop it.
		server.start();
		return server;
	}

	/**
	 * Only for a server returned by start: it casts to DefaultFtpServer and reads the listener
	 * named "default" there.
	 */
	public static int getPort(FtpServer server) {
		return ((org.apache.ftpserver.impl.DefaultFtpServer) server).getListener("default").getPort();
	}
}

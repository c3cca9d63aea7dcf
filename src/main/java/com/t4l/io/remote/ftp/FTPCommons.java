package com.t4l.io.remote.ftp;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * A session with an FTP server, and the folder on it that the user chose. Paths are absolute on the
 * server ("/www/site"). The session connects and logs in when first used, transfers files in
 * binary passive mode, and reconnects if the server dropped it. One transfer runs at a time.
 */
public class FTPCommons {
	private static final int TIMEOUT = 30000;

	private final String host;
	private final int port;
	private final String user;
	private final String password;
	private String directory;
	private FTPClient client;

	/**
	 * @param port the server's port, such as 21
	 * @param user the user name, or null for anonymous
	 * @param directory the chosen folder, or null for the folder the server starts in
	 */
	public FTPCommons(String host, int port, String user, String password, String directory) {
		this.host = host;
		this.port = port;
		this.user = user == null || user.length() == 0 ? "anonymous" : user;
		this.password = password == null ? "" : password;
		this.directory = directory;
	}

	public String getHost() {
		return host;
	}

	/** The chosen folder. */
	public synchronized String getDirectory() throws IOException {
		if (directory == null)
			directory = connect().printWorkingDirectory();
		return directory;
	}

	public synchronized void setDirectory(String directory) {
		this.directory = directory;
	}

	/** The path of a name in a folder. */
	public static String getPath(String folder, String name) {
		return folder.endsWith("/") ? folder + name : folder + "/" + name;
	}

	/** The folder a path is in, or null for the root. */
	public static String getParentPath(String path) {
		if (path.equals("/") || path.length() == 0)
			return null;
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		int i = path.lastIndexOf('/');
		return i <= 0 ? "/" : path.substring(0, i);
	}

	private FTPClient connect() throws IOException {
		if (client != null && client.isConnected()) {
			try {
				if (client.sendNoOp())
					return client;
			} catch (IOException dropped) {
				// reconnect below
			}
			disconnect();
		}
		FTPClient c = new FTPClient();
		c.setConnectTimeout(TIMEOUT);
		c.setDefaultTimeout(TIMEOUT);
		c.connect(host, port);
		try {
			if (!FTPReply.isPositiveCompletion(c.getReplyCode()))
				throw new IOException("The FTP server refused the connection: " + c.getReplyString());
			if (!c.login(user, password))
				throw new IOException("The FTP server refused the login: " + c.getReplyString());
			c.setFileType(FTP.BINARY_FILE_TYPE);
			c.enterLocalPassiveMode();
			c.setSoTimeout(TIMEOUT);
		} catch (IOException e) {
			c.disconnect();
			throw e;
		}
		client = c;
		return c;
	}

	/** Logs out and closes the connection, if open. */
	public synchronized void disconnect() {
		if (client == null)
			return;
		try {
			if (client.isConnected())
				client.logout();
		} catch (IOException e) {
			System.err.println("FTPCommons: logging out of " + host + ": " + e);
		} finally {
			try {
				client.disconnect();
			} catch (IOException e) {
				System.err.println("FTPCommons: closing " + host + ": " + e);
			}
			client = null;
		}
	}

	private IOException failure(String what, String path) {
		return new IOException(what + " " + path + " failed on " + host + ": " + client.getReplyString().trim());
	}

	/** The files and folders in a folder, without "." and "..". */
	public synchronized FTPFile[] list(String folder) throws IOException {
		FTPFile[] files = connect().listFiles(folder);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
			throw failure("Listing", folder);
		List<FTPFile> list = new ArrayList<FTPFile>();
		for (FTPFile f : files) {
			if (f != null && !f.getName().equals(".") && !f.getName().equals(".."))
				list.add(f);
		}
		return list.toArray(new FTPFile[list.size()]);
	}

	public synchronized void makeDirectory(String path) throws IOException {
		if (!connect().makeDirectory(path))
			throw failure("Creating folder", path);
	}

	/** Uploads a stream to a file, replacing it; the stream is read to its end but not closed. */
	public synchronized void upload(InputStream in, String path) throws IOException {
		if (!connect().storeFile(path, in))
			throw failure("Uploading", path);
	}

	/**
	 * A stream that writes a file on the server; the upload completes when the stream is closed,
	 * and the session is busy until then.
	 */
	public synchronized OutputStream createOutputStream(final String path) throws IOException {
		OutputStream out = connect().storeFileStream(path);
		if (out == null)
			throw failure("Uploading", path);
		return new FilterOutputStream(out) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void close() throws IOException {
				super.close();
				synchronized (FTPCommons.this) {
					if (!client.completePendingCommand())
						throw failure("Uploading", path);
				}
			}
		};
	}
}

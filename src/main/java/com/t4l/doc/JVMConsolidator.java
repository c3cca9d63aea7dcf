/*
 * Makes a program run once per user. initialize keeps the arguments that name existing files, then
 * handOver reads the port and secret from the port file and sends them over loopback to a running
 * instance. A greeting line goes first, then one path per line, then a blank line, and it waits
 * for "OK". If that fails, this start becomes the running instance: listen binds a free loopback
 * port, writes the port and secret to the file, and starts a thread that accepts connections.
 * receive checks each greeting and passes the paths to OpenDocumentManager on the Swing event
 * thread.
 */
package com.t4l.doc;

import com.t4l.error.ErrorManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

/**
 * Keeps one running instance of a program per user: the first start listens on a loopback
 * socket, and a later start hands its documents to it and ends. The port and a secret are kept in
 * a file of the temp folder that only the user can read.
 */
public class JVMConsolidator {
	static final String HELLO = "T4L-OPEN";
	/**
	 * Milliseconds allowed for the connect and for each read, on both the sending and receiving
	 * side.
	 */
	private static final int TIMEOUT = 3000;

	/**
	 * @param args the program's arguments; those naming existing files are the documents.
	 * @return true if this start goes on (it is the first), false if its documents were handed to
	 *         the running instance and this start should end.
	 */
	public static boolean initialize(Class<?> applicationClass, String[] args) {
		List<File> files = new ArrayList<File>();
		for (String arg : args) {
			File f = new File(arg);
			if (f.exists())
				files.add(f.getAbsoluteFile());
		}
		File portFile = getPortFile(applicationClass);
		// True only when the running instance answered OK.
		if (handOver(portFile, applicationClass, files))
			return false;
		try {
			// Reached when there is no port file, its content is unreadable, or no instance
			// answers (such as a file left by an instance that ended); listen then replaces the
			// file.
			listen(portFile, applicationClass);
		} catch (IOException e) {
			ErrorManager.println(e);
		}
		return true;
	}

	static File getPortFile(Class<?> applicationClass) {
		String name = applicationClass.getName() + "-" + System.getProperty("user.name") + ".port";
		// Characters other than letters, digits, '.', '_' and '-' become '_', so user "j doe"
		// gives a name ending "-j_doe.port".
		return new File(System.getProperty("java.io.tmpdir"), name.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	private static boolean handOver(File portFile, Class<?> applicationClass, List<File> files) {
		String[] portAndSecret = read(portFile);
		if (portAndSecret == null)
			return false;
		Socket socket = new Socket();
		try {
			// A first word that is not a number throws NumberFormatException, caught below as a
			// failed hand-over.
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(portAndSecret[0])), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			out.write(HELLO + " " + applicationClass.getName() + " " + portAndSecret[1] + "\n");
			for (File f : files)
				out.write(f.getPath() + "\n");
			// The empty line ends the list; receive stops reading there.
			out.write("\n");
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			return "OK".equals(in.readLine());
		} catch (IOException e) {
			return false;
		} catch (NumberFormatException e) {
			return false;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private static String[] read(File portFile) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(portFile), "UTF-8"));
			try {
				// An empty file makes readLine return null, and the exception is caught below like
				// a missing file.
				String[] s = in.readLine().split(" ");
				return s.length == 2 ? s : null;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private static void listen(final File portFile, final Class<?> applicationClass) throws IOException {
		final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final String secret = Long.toHexString(new SecureRandom().nextLong());
		// The file is recreated and its read and write rights are taken from everyone, then given
		// back to the owner, before the secret is written.
		portFile.delete();
		portFile.createNewFile();
		portFile.setReadable(false, false);
		portFile.setWritable(false, false);
		portFile.setReadable(true, true);
		portFile.setWritable(true, true);
		Writer w = new OutputStreamWriter(new FileOutputStream(portFile), "UTF-8");
		final String content = server.getLocalPort() + " " + secret;
		w.write(content + "\n");
		w.close();
		portFile.deleteOnExit();
		Thread thread = new Thread("JVMConsolidator " + applicationClass.getName()) {
			public void run() {
				// One failed connection is logged and accepting goes on until the socket closes.
				while (!server.isClosed()) {
					try {
						receive(server.accept(), HELLO + " " + applicationClass.getName() + " " + secret);
					} catch (IOException e) {
						ErrorManager.println(e);
					}
				}
			}
		};
		// As a daemon, the listener does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	private static void receive(Socket socket, String hello) throws IOException {
		try {
			socket.setSoTimeout(TIMEOUT);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			// A wrong greeting closes the socket without "OK", so the sender's handOver returns
			// false.
			if (!hello.equals(in.readLine()))
				return;
			final List<File> files = new ArrayList<File>();
			for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine())
				files.add(new File(line));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
			out.write("OK\n");
			out.flush();
			// Files open on the event thread, after "OK" has been sent.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					OpenDocumentManager.openDocuments(files.toArray(new File[files.size()]));
				}
			});
		} finally {
			socket.close();
		}
	}
}

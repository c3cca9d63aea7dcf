package com.t4l.collaboration.local;

import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.locking.Lock;
import com.t4l.util.Strings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * A group shared by windows and programs on this machine. The member that publishes it is its
 * host and owner: it listens on a loopback port, and lists the group (name, port and a secret a
 * member must give to join) in a folder of this user's. Every message goes through the host, which
 * passes it on in the order it came, keeps the members and the locks, and tells every member when
 * they change. When the host goes away, its members are told the network is down.
 */
public class LoopbackCollaborationGroup extends CollaborationGroup {
	/**
	 * One folder per user name.
	 */
	private static final File FOLDER = new File(System.getProperty("java.io.tmpdir"), "collaboration-" + System.getProperty("user.name"));
	private static final String HELLO = "HELLO", WELCOME = "WELCOME", USER_CLOSING = "USER_CLOSING", BLOCK_USER = "BLOCK_USER";
	/**
	 * Milliseconds, for connecting and for every request to the host.
	 */
	private static final long TIMEOUT = 10000;
	/**
	 * Besides classes under com.t4l.collaboration, the only ones a connection reads; every value
	 * put in a message must be one of these. Number is there as the superclass of Long and
	 * Integer. Strings need no entry: they are written without a class descriptor.
	 */
	private static final List<String> SAFE_CLASSES = Arrays.asList("java.util.HashMap", "java.util.ArrayList", "java.lang.Number",
			"java.lang.Long", "java.lang.Integer", "java.lang.Boolean", "[B", "com.t4l.swing.TaskDescription",
			"com.t4l.swing.TaskDescription$SubTaskDescription");

	/** A group published on this machine. */
	public static class PublishedGroup {
		final String name, owner, secret;
		final int port;
		final File file;

		PublishedGroup(File file, Properties p) {
			this.file = file;
			name = p.getProperty("name");
			owner = p.getProperty("owner");
			secret = p.getProperty("secret");
			// A listing without a port throws here; getPublishedGroups skips it.
			port = Integer.parseInt(p.getProperty("port"));
		}

		public String getName() {
			return name;
		}

		public String toString() {
			return name;
		}
	}

	private final String name, owner;
	private final PublishedGroup listing;
	private final ServerSocket server;
	/** The host's connections by member; a member's one connection to the host. */
	private final Map<String, Connection> connections = new LinkedHashMap<String, Connection>();
	/**
	 * Read by the connection threads.
	 */
	private volatile boolean closed;

	/** Hosts a new group and lists it for others to join. */
	public static LoopbackCollaborationGroup publish(String name) throws IOException {
		return new LoopbackCollaborationGroup(name);
	}

	/**
	 * Joins a published group as a member; the document comes from its host.
	 * 
	 * @throws CollaborationException if the host is gone or refuses
	 */
	public static LoopbackCollaborationGroup join(PublishedGroup group) {
		return new LoopbackCollaborationGroup(group);
	}

	/** The folder of the listings, which only this user may enter (the secrets are in it). */
	private static File getFolder() throws IOException {
		FOLDER.mkdirs();
		try {
			Files.setPosixFilePermissions(FOLDER.toPath(), PosixFilePermissions.fromString("rwx------"));
		} catch (UnsupportedOperationException e) {
			// not a POSIX file system: the user's temporary folder is private already
		}
		return FOLDER;
	}

	/** The groups published on this machine. */
	public static List<PublishedGroup> getPublishedGroups() {
		List<PublishedGroup> list = new ArrayList<PublishedGroup>();
		File[] files;
		try {
			files = getFolder().listFiles();
		} catch (IOException e) {
			// another user's folder
			return list;
		}
		// listFiles gives null when the folder cannot be listed.
		for (int i = 0; files != null && i < files.length; i++) {
			try {
				Properties p = new Properties();
				InputStream in = new FileInputStream(files[i]);
				try {
					p.load(in);
				} finally {
					in.close();
				}
				list.add(new PublishedGroup(files[i], p));
			} catch (Exception e) {
				// a listing being written, or not one
			}
		}
		return list;
	}

	private LoopbackCollaborationGroup(String name) throws IOException {
		this.name = name;
		owner = self;
		// Any free port, reachable only through the loopback address.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Properties p = new Properties();
		p.setProperty("name", name);
		p.setProperty("owner", owner);
		p.setProperty("secret", UUID.randomUUID().toString());
		p.setProperty("port", Integer.toString(server.getLocalPort()));
		File file = null;
		try {
			// A random file name, so groups with the same name do not clash; the listing also goes
			// if the program ends without leave.
			file = new File(getFolder(), UUID.randomUUID() + ".group");
			file.deleteOnExit();
			OutputStream out = new FileOutputStream(file);
			try {
				p.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Nothing is left listed for a group that never started.
			server.close();
			if (file != null)
				file.delete();
			throw e;
		}
		// Set before the accepting thread starts, since received reads its secret.
		listing = new PublishedGroup(file, p);
		Thread t = new Thread("Collaboration host " + name) {
			public void run() {
				while (!closed) {
					try {
						// Each connection has its own reader thread; its member stays null until
						// it says HELLO.
						new Connection(server.accept()).start();
					} catch (IOException e) {
						if (server.isClosed())
							return;
						e.printStackTrace();
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private LoopbackCollaborationGroup(PublishedGroup group) {
		name = group.name;
		owner = group.owner;
		listing = null;
		server = null;
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), group.port), (int) TIMEOUT);
			Connection c = new Connection(socket);
			// A member's only connection is keyed by the owner, which transmit looks up.
			c.member = owner;
			connections.put(owner, c);
			// Started before the request, or the WELCOME reply would never be read.
			c.start();
		} catch (IOException e) {
			// nobody listens there any more: the host is gone
			group.file.delete();
			throw new CollaborationException(Strings.Get("Collaboration.JoinError", name), e);
		}
		try {
			// The host's WELCOME reply carries the members and locks.
			applyState(request(new CollaborationMessage(HELLO).put("secret", group.secret).setRecipient(owner), TIMEOUT));
		} catch (CollaborationException e) {
			leave();
			throw e;
		}
	}

	public String getOwner() {
		return owner;
	}

	public boolean acquireLocks(long transactionID, Collection<? extends Lock> locks) {
		// The host keeps the one table of locks; members ask it, and it decides under its own
		// monitor.
		if (isSelfOwned())
			return super.acquireLocks(transactionID, locks);
		return askOwner(LOCK_REQUEST, transactionID, locks);
	}

	public boolean releaseLocks(long transactionID, Collection<? extends Lock> locks) {
		if (isSelfOwned())
			return super.releaseLocks(transactionID, locks);
		return askOwner(LOCK_RELEASE, transactionID, locks);
	}

	private boolean askOwner(String type, long transactionID, Collection<? extends Lock> locks) {
		CollaborationMessage m = new CollaborationMessage(type).put("transaction", transactionID)
				.put("locks", locks == null ? new ArrayList<Lock>() : new ArrayList<Lock>(locks)).setRecipient(owner);
		// A reply without "granted" counts as refused; no reply in time throws.
		return Boolean.TRUE.equals(request(m, TIMEOUT).get("granted"));
	}

	/** The host sends a member away (it is told so) and drops its locks. */
	public void block(String member) {
		Connection c;
		synchronized (connections) {
			// Only the host blocks, and only members still connected.
			c = isSelfOwned() ? connections.get(member) : null;
		}
		if (c != null) {
			CollaborationMessage m = new CollaborationMessage(BLOCK_USER).setRecipient(member);
			// Written straight to the connection, past send, so the sender is set here.
			setSender(m, self);
			c.write(m);
			// The reader thread of that connection then ends and drops the member and its locks.
			c.close();
		}
	}

	/** A member leaves; the host tells every member it is closing, and stops listing the group. */
	public void leave() {
		// Said before closing, since transmit refuses once closed; said only once.
		if (isSelfOwned() && !closed)
			send(new CollaborationMessage(USER_CLOSING));
		closed = true;
		if (listing != null)
			listing.file.delete();
		try {
			if (server != null)
				server.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Ends the reader threads, which run disconnected.
		for (Connection c : getConnections())
			c.close();
		cancelRequests();
	}

	private Connection[] getConnections() {
		synchronized (connections) {
			return connections.values().toArray(new Connection[0]);
		}
	}

	protected void transmit(CollaborationMessage m) {
		if (closed)
			throw new CollaborationException(Strings.Get("Collaboration.Closed"));
		String to = m.getRecipient();
		// The host gives a message for everyone to each member; its own listeners do not hear it.
		if (isSelfOwned() && to == null) {
			for (Connection c : getConnections())
				c.write(m);
			return;
		}
		Connection c;
		synchronized (connections) {
			// The host writes to the named member; a member always writes to the host, which
			// passes it on.
			c = connections.get(isSelfOwned() ? to : owner);
		}
		if (c == null)
			throw new CollaborationException(Strings.Get("Collaboration.NoSuchMember", to));
		c.write(m);
	}

	protected void stateChanged() {
		if (!isSelfOwned() || closed)
			return;
		for (Connection c : getConnections()) {
			// A message of its own for each connection, holding the state as it is now.
			CollaborationMessage m = createStateMessage(new CollaborationMessage(GROUP_STATE));
			setSender(m, self);
			c.write(m);
		}
	}

	/** A message from a connection: the host answers or passes it on, a member takes it. */
	@SuppressWarnings("unchecked")
	private void received(Connection from, CollaborationMessage m) {
		if (!isSelfOwned()) {
			String type = m.getMessageType();
			if (GROUP_STATE.equals(type))
				applyState(m);
			else if (USER_CLOSING.equals(type) || BLOCK_USER.equals(type))
				closed = true;
			// The state is taken in, not given to listeners.
			if (!GROUP_STATE.equals(type))
				receive(m);
			return;
		}
		String type = m.getMessageType();
		if (from.member == null) {
			// A new connection must first say HELLO with the listed secret and an ID other than
			// the host's, or it is closed.
			if (!HELLO.equals(type) || !listing.secret.equals(m.get("secret")) || m.getSender() == null || m.getSender().equals(self)) {
				from.close();
				return;
			}
			synchronized (connections) {
				// An ID already connected is refused.
				if (connections.containsKey(m.getSender())) {
					from.close();
					return;
				}
				from.member = m.getSender();
				// Put in the map before changeMember, so the newcomer gets the new state too.
				connections.put(from.member, from);
			}
			changeMember(from.member, true);
			from.write(createStateMessage(m.createReply(WELCOME)));
			return;
		}
		// Messages carry the ID the connection joined with, whatever the member filled in.
		setSender(m, from.member);
		String to = m.getRecipient();
		if (LOCK_REQUEST.equals(type) || LOCK_RELEASE.equals(type)) {
			boolean granted = changeLocks(from.member, (Long) m.get("transaction"), (ArrayList<Lock>) m.get("locks"),
					LOCK_REQUEST.equals(type));
			CollaborationMessage reply = m.createReply(LOCK_REPLY).put("granted", granted);
			setSender(reply, self);
			from.write(reply);
		} else if (to == null) {
			// To every other member, and to the host's own listeners.
			for (Connection c : getConnections()) {
				if (c != from)
					c.write(m);
			}
			receive(m);
		} else if (to.equals(self)) {
			receive(m);
		} else {
			Connection c;
			synchronized (connections) {
				c = connections.get(to);
			}
			// A message to a member who is not connected is dropped.
			if (c != null)
				c.write(m);
		}
	}

	private void disconnected(Connection c) {
		if (isSelfOwned()) {
			boolean member = false;
			synchronized (connections) {
				// Only while the map still holds this very connection for its member.
				if (c.member != null && connections.get(c.member) == c) {
					connections.remove(c.member);
					member = true;
				}
			}
			if (member)
				changeMember(c.member, false);
		} else {
			// The listeners are told only when the host went away without saying so.
			boolean told = closed;
			closed = true;
			cancelRequests();
			if (!told) {
				CollaborationMessage m = new CollaborationMessage(NETWORK_PERMANENTLY_DOWN);
				setSender(m, owner);
				receive(m);
			}
		}
	}

	/** One socket between the host and a member, read by its own thread. */
	private class Connection extends Thread {
		final Socket socket;
		final ObjectOutputStream out;
		String member;

		Connection(Socket socket) throws IOException {
			super("Collaboration " + name);
			setDaemon(true);
			this.socket = socket;
			out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			// Writes the stream header at once: the other side's ObjectInputStream waits for it
			// when made.
			out.flush();
		}

		void write(CollaborationMessage m) {
			// Several threads write to one connection; messages must not interleave.
			synchronized (out) {
				try {
					out.writeObject(m);
					// Without reset, a message written again (one passed on to many) would go as a
					// reference to the first copy, and the stream would keep every object sent.
					out.reset();
					out.flush();
				} catch (IOException e) {
					// The message is lost; closing ends the reader thread, which runs
					// disconnected.
					close();
				}
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void run() {
			try {
				ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream())) {
					// only messages and the plain values they carry are read
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						String n = desc.getName();
						if (!n.startsWith("com.t4l.collaboration.") && !SAFE_CLASSES.contains(n))
							throw new InvalidClassException(n, "not a collaboration message");
						return super.resolveClass(desc);
					}
				};
				while (true) {
					Object o = in.readObject();
					// Anything but a message ends the connection.
					if (!(o instanceof CollaborationMessage))
						break;
					received(this, (CollaborationMessage) o);
				}
			} catch (Exception e) {
				// the other side closed, or sent something that is no message
			} finally {
				// Runs however reading ends, so each connection is dropped once.
				close();
				disconnected(this);
			}
		}
	}
}

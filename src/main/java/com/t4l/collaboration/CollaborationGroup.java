package com.t4l.collaboration;

import com.t4l.collaboration.locking.Lock;
import com.t4l.util.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The members sharing one document, each known by a collaborator ID. One member owns the group:
 * it keeps the list of members and the table of locks, and the other members get copies of both
 * whenever they change. Messages sent to the group reach the other members.
 * <p>
 * A new group holds the messages it receives until it is resumed, so a window can finish setting
 * up its document before changes from others arrive. Replies to requests are never held.
 */
public abstract class CollaborationGroup {
	/** Hears the messages of a group, on the thread that received them. */
	public interface Listener {
		void messageReceived(CollaborationMessage message);

		/** The group was resumed: held messages were given out and from now on come at once. */
		void groupResumed();
	}

	protected static final String LOCK_REQUEST = "LOCK_REQUEST", LOCK_RELEASE = "LOCK_RELEASE", LOCK_REPLY = "LOCK_REPLY",
			GROUP_STATE = "GROUP_STATE", NETWORK_PERMANENTLY_DOWN = "NETWORK_PERMANENTLY_DOWN";

	/** A lock held by a member for one of its transactions. */
	protected static final class Hold implements Serializable {
		private static final long serialVersionUID = 1L;

		final String member;
		final long transaction;
		final Lock lock;

		Hold(String member, long transaction, Lock lock) {
			this.member = member;
			this.transaction = transaction;
			this.lock = lock;
		}
	}

	protected final String self;
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private final Object deliveryLock = new Object();
	/**
	 * Not null until resume; null means messages are given out at once. Guarded by deliveryLock.
	 */
	private List<CollaborationMessage> held = new ArrayList<CollaborationMessage>();
	/**
	 * Request ID to a one-slot box that the reply fills.
	 */
	private final Map<Long, CollaborationMessage[]> pending = new HashMap<Long, CollaborationMessage[]>();
	/**
	 * Guarded by this; applyState replaces both lists.
	 */
	private ArrayList<String> members = new ArrayList<String>();
	private ArrayList<Hold> holds = new ArrayList<Hold>();

	protected CollaborationGroup() {
		// The random part tells apart two groups of the same user, even in one program.
		self = System.getProperty("user.name") + "-" + UUID.randomUUID();
		members.add(self);
	}

	/** The collaborator ID of this member. */
	public String getSelf() {
		return self;
	}

	/** The collaborator ID of the member who owns the group. */
	public abstract String getOwner();

	public boolean isSelfOwned() {
		return self.equals(getOwner());
	}

	/** The collaborator IDs of the members, the owner first. */
	public synchronized List<String> getMembers() {
		return new ArrayList<String>(members);
	}

	public void addListener(Listener l) {
		listeners.add(l);
	}

	public void removeListener(Listener l) {
		listeners.remove(l);
	}

	/**
	 * Gives out the messages held since the group was made, and every later one at once. The
	 * listeners hear of it each time, so a window that takes up the group again follows it.
	 */
	public void resume() {
		synchronized (deliveryLock) {
			// The list is swapped out under deliveryLock, so a message that comes in meanwhile
			// waits and is given out after the held ones. A second resume only tells the
			// listeners.
			List<CollaborationMessage> list = held;
			held = null;
			for (Listener l : listeners)
				l.groupResumed();
			if (list != null) {
				for (CollaborationMessage m : list)
					dispatch(m);
			}
		}
	}

	/**
	 * Sends the message to the member it names, or to every other member if it names none.
	 * 
	 * @throws CollaborationException if the group is closed
	 */
	public void send(CollaborationMessage m) {
		m.sender = self;
		transmit(m);
	}

	/**
	 * Sends a request and waits for the reply to it.
	 * 
	 * @throws CollaborationException if no reply comes in time, or the group closes first
	 */
	public CollaborationMessage request(CollaborationMessage m, long timeout) {
		CollaborationMessage[] box = new CollaborationMessage[1];
		// Registered before sending, so a quick reply is not taken for an ordinary message.
		synchronized (pending) {
			pending.put(m.getID(), box);
		}
		try {
			send(m);
			// One deadline for the whole wait: each wake-up waits only for the time left. A
			// timeout of zero or less fails at once unless the reply is already there.
			long end = System.currentTimeMillis() + timeout;
			synchronized (box) {
				while (box[0] == null) {
					long left = end - System.currentTimeMillis();
					if (left <= 0)
						throw new CollaborationException(Strings.Get("Collaboration.NoAnswer"));
					box.wait(left);
				}
			}
		} catch (InterruptedException e) {
			// The wait ends as if no answer came.
			throw new CollaborationException(Strings.Get("Collaboration.NoAnswer"), e);
		} finally {
			synchronized (pending) {
				// Removed whatever happens, so a reply that comes later goes to the listeners.
				pending.remove(m.getID());
			}
		}
		// Put there by cancelRequests when the group went down.
		if (NETWORK_PERMANENTLY_DOWN.equals(box[0].getMessageType()))
			throw new CollaborationException(Strings.Get("Collaboration.Closed"));
		return box[0];
	}

	/** Leaves the group; an owner that leaves closes it for everyone. */
	public abstract void leave();

	/** Passes a message on to the other members (or its recipient). */
	protected abstract void transmit(CollaborationMessage m);

	/**
	 * Hands a message that came in to the request waiting for it, or else to the listeners (or
	 * holds it while the group is not resumed).
	 */
	protected void receive(CollaborationMessage m) {
		CollaborationMessage[] box;
		synchronized (pending) {
			// IDs start at 1, so replyTo 0 means the message answers nothing.
			box = m.replyTo == 0 ? null : pending.get(m.replyTo);
		}
		if (box != null) {
			// Replies skip the holding, so a request made before resume still gets its answer.
			synchronized (box) {
				box[0] = m;
				box.notifyAll();
			}
			return;
		}
		// Listeners hear messages one at a time, in order; a slow listener delays the next
		// message.
		synchronized (deliveryLock) {
			if (held != null)
				held.add(m);
			else
				dispatch(m);
		}
	}

	private void dispatch(CollaborationMessage m) {
		for (Listener l : listeners) {
			// A listener that throws does not keep the message from the others.
			try {
				l.messageReceived(m);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/** Ends every request still waiting: the group is down. */
	protected void cancelRequests() {
		CollaborationMessage[][] boxes;
		synchronized (pending) {
			// The boxes are filled outside the pending lock: pending and a box lock are never held
			// together, here, in receive or in request.
			boxes = pending.values().toArray(new CollaborationMessage[0][]);
		}
		for (CollaborationMessage[] box : boxes) {
			synchronized (box) {
				box[0] = new CollaborationMessage(NETWORK_PERMANENTLY_DOWN);
				box.notifyAll();
			}
		}
	}

	protected static void setSender(CollaborationMessage m, String sender) {
		m.sender = sender;
	}

	// ---- locks ----

	/**
	 * Takes the locks for a transaction of this member, all or none: none is given while another
	 * transaction (of this member or another) holds an equal lock.
	 * 
	 * @return whether the locks were taken
	 */
	public boolean acquireLocks(long transactionID, Collection<? extends Lock> locks) {
		return changeLocks(self, transactionID, locks, true);
	}

	/**
	 * Gives back the locks of a transaction of this member.
	 * 
	 * @return false if any of them was not held by it
	 */
	public boolean releaseLocks(long transactionID, Collection<? extends Lock> locks) {
		return changeLocks(self, transactionID, locks, false);
	}

	/** Whether no transaction of any member holds any of the locks. */
	public synchronized boolean areLocksAvailable(Collection<? extends Lock> locks) {
		for (Hold h : holds) {
			if (locks.contains(h.lock))
				return false;
		}
		return true;
	}

	/** Changes the owner's table of locks for a member. */
	protected boolean changeLocks(String member, long transactionID, Collection<? extends Lock> locks, boolean acquire) {
		if (locks == null)
			locks = Collections.emptyList();
		boolean done = true;
		// The check and the change happen under one monitor, so locks are taken all or none.
		synchronized (this) {
			if (acquire) {
				for (Hold h : holds) {
					boolean same = h.member.equals(member) && h.transaction == transactionID;
					// The same transaction may ask again for locks it holds; an equal lock held by
					// any other transaction, even of this member, refuses them all, before
					// anything changes or is announced.
					if (!same && locks.contains(h.lock))
						return false;
				}
				for (Lock l : locks) {
					boolean have = false;
					for (Hold h : holds)
						have |= h.member.equals(member) && h.transaction == transactionID && h.lock.equals(l);
					if (!have)
						holds.add(new Hold(member, transactionID, l));
				}
			} else {
				for (Lock l : locks) {
					boolean found = false;
					for (Iterator<Hold> i = holds.iterator(); i.hasNext() && !found;) {
						Hold h = i.next();
						if (h.member.equals(member) && h.transaction == transactionID && h.lock.equals(l)) {
							i.remove();
							found = true;
						}
					}
					// Locks that are found are freed even when others are not; the result is false
					// if any was missing.
					done &= found;
				}
			}
		}
		// Called outside the monitor, so a subclass may send messages from it.
		stateChanged();
		return done;
	}

	/** Changes the owner's list of members; a member who leaves gives back all its locks. */
	protected void changeMember(String member, boolean joined) {
		synchronized (this) {
			if (joined) {
				members.add(member);
			} else {
				members.remove(member);
				// No lock stays held by a member who is gone.
				for (Iterator<Hold> i = holds.iterator(); i.hasNext();) {
					if (i.next().member.equals(member))
						i.remove();
				}
			}
		}
		stateChanged();
	}

	/** Called after the owner's members or locks changed. */
	protected void stateChanged() {
	}

	/** A message holding the owner's members and locks. */
	protected synchronized CollaborationMessage createStateMessage(CollaborationMessage m) {
		// Copies, so later changes do not alter the message being sent.
		return m.put("members", new ArrayList<String>(members)).put("holds", new ArrayList<Hold>(holds));
	}

	/** Takes the members and locks of a message made by createStateMessage. */
	@SuppressWarnings("unchecked")
	protected synchronized void applyState(CollaborationMessage m) {
		// The lists in the message themselves become this group's; stateChanged is not called.
		members = (ArrayList<String>) m.get("members");
		holds = (ArrayList<Hold>) m.get("holds");
	}
}

/*
 * Drives the in-process collaboration group. One member publishes a group and others join through
 * the published list. The tests check node locks held per member and transaction, and delivery of
 * messages to all members or to one recipient. They also check that messages are held for a member
 * not yet resumed, and that the group ends when the host leaves.
 */
package com.t4l.collaboration.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.tree.DocumentNode;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

public class LoopbackCollaborationGroupTest {
	/**
	 * join takes the published entry, not the group, so the entry is found by matching owners; the
	 * test fails if none matches.
	 */
	static LoopbackCollaborationGroup.PublishedGroup find(LoopbackCollaborationGroup host) {
		for (LoopbackCollaborationGroup.PublishedGroup g : LoopbackCollaborationGroup.getPublishedGroups()) {
			if (g.owner.equals(host.getOwner()))
				return g;
		}
		throw new AssertionError("not listed");
	}

	/**
	 * Each message is recorded as its type and "text" value; the listener is added before resume
	 * so messages held for the member reach it.
	 */
	static LinkedBlockingQueue<String> listen(CollaborationGroup g) {
		final LinkedBlockingQueue<String> q = new LinkedBlockingQueue<String>();
		g.addListener(new CollaborationGroup.Listener() {
			public void messageReceived(CollaborationMessage m) {
				q.add(m.getMessageType() + " " + m.get("text"));
			}

			public void groupResumed() {
			}
		});
		g.resume();
		return q;
	}

	@Test
	public void nodeLockHeldByOneMemberIsRefusedToTheOthers() throws Exception {
		LoopbackCollaborationGroup host = LoopbackCollaborationGroup.publish("Team");
		LoopbackCollaborationGroup a = LoopbackCollaborationGroup.join(find(host));
		LoopbackCollaborationGroup b = LoopbackCollaborationGroup.join(find(host));
		Collection<DocumentNodeLock.LockProperties> locks = DocumentNodeLock.lockProperties(new DocumentNode());

		// The integer is the transaction: a holds the node lock under 1, so host under 2 and b
		// under 3 are refused, and b cannot release a lock it does not hold.
		assertTrue(a.acquireLocks(1, locks));
		assertFalse(host.acquireLocks(2, locks));
		assertFalse(b.acquireLocks(3, locks));
		assertFalse(b.areLocksAvailable(locks));
		assertFalse(b.releaseLocks(3, locks));
		// taking a held lock again in the same transaction holds it once: one release frees it
		assertTrue(a.acquireLocks(1, locks));
		assertTrue(a.releaseLocks(1, locks));
		assertTrue(b.areLocksAvailable(locks));
		assertTrue(b.acquireLocks(3, locks));

		// a member who leaves gives its locks back
		b.leave();
		// Locks come back some time after leave, so the host retries every 20 ms for up to five
		// seconds; once it holds them, a is refused and two members remain.
		long end = System.currentTimeMillis() + 5000;
		while (!host.acquireLocks(2, locks) && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertFalse(a.acquireLocks(1, locks));
		assertEquals(2, host.getMembers().size());
		host.leave();
		a.leave();
	}

	@Test
	public void messagesReachTheOtherMembersAndTheHostsClosingEndsTheGroup() throws Exception {
		LoopbackCollaborationGroup host = LoopbackCollaborationGroup.publish("Team");
		LoopbackCollaborationGroup a = LoopbackCollaborationGroup.join(find(host));
		LoopbackCollaborationGroup b = LoopbackCollaborationGroup.join(find(host));
		LinkedBlockingQueue<String> atHost = listen(host), atA = listen(a);
		// b's messages are held until it is resumed
		b.send(new CollaborationMessage("NOTE").put("text", "from b"));
		a.send(new CollaborationMessage("NOTE").put("text", "to b").setRecipient(b.getSelf()));
		assertEquals("NOTE from b", atHost.poll(5, TimeUnit.SECONDS));
		assertEquals("NOTE from b", atA.poll(5, TimeUnit.SECONDS));
		// Gives a's note to b time to be queued while b is not yet resumed; listen(b) then resumes
		// b and the note arrives.
		Thread.sleep(200);
		LinkedBlockingQueue<String> atB = listen(b);
		assertEquals("NOTE to b", atB.poll(5, TimeUnit.SECONDS));
		// The note to b named b as recipient, so the host gets nothing more.
		assertEquals(null, atHost.poll(100, TimeUnit.MILLISECONDS));

		host.leave();
		// The host leaving sends each remaining member one USER_CLOSING with no text and removes
		// its entry from the published list.
		assertEquals("USER_CLOSING null", atA.poll(5, TimeUnit.SECONDS));
		assertEquals("USER_CLOSING null", atB.poll(5, TimeUnit.SECONDS));
		assertEquals(null, atA.poll(300, TimeUnit.MILLISECONDS));
		List<LoopbackCollaborationGroup.PublishedGroup> listed = LoopbackCollaborationGroup.getPublishedGroups();
		for (LoopbackCollaborationGroup.PublishedGroup g : listed)
			assertFalse(g.owner.equals(host.getOwner()));
	}
}

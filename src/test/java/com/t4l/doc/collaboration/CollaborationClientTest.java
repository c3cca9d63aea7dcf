/*
 * Runs two CollaborationClients over an in-process group. The host shares a tree, and a member
 * requests the document and gets the same node ids. Changes made on the event thread on either
 * side must reach the other copy: a name, an image value, an insert and a removal.
 */
package com.t4l.doc.collaboration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LoopbackCollaborationGroup;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class CollaborationClientTest {
	// the client of a window showing the document in an editor of its own
	static CollaborationClient share(CollaborationGroup group, Document document) {
		// Each client gets its own editor through getDocumentEditor, and the group is resumed only
		// once the client is attached.
		final DocumentEditor editor = new DocumentEditor(document, null, null, null, null, null, null, null);
		CollaborationClient c = new CollaborationClient(null, group) {
			protected DocumentEditor getDocumentEditor() {
				return editor;
			}
		};
		group.resume();
		return c;
	}

	static void onEventThread(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Changes arrive asynchronously, so this polls every 20 ms for up to five seconds, then
	 * asserts once more so a timeout fails the test.
	 */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.call() && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertTrue(condition.call());
	}

	@Test
	public void twoClientsSeeEachOthersChanges() throws Exception {
		final DocumentNode hostRoot = new DocumentNode();
		final DocumentNode page = new DocumentNode();
		hostRoot.add(page);
		// A time-based team name keeps this group apart from groups of other tests still listed in
		// the same JVM.
		String team = "Team " + System.nanoTime();
		LoopbackCollaborationGroup host = LoopbackCollaborationGroup.publish(team);
		share(host, hostRoot.getDocument());
		LoopbackCollaborationGroup.PublishedGroup listed = null;
		// Keeps the last listed group with this name; join receives null if none matched.
		for (LoopbackCollaborationGroup.PublishedGroup g : LoopbackCollaborationGroup.getPublishedGroups())
			listed = g.getName().equals(team) ? g : listed;
		LoopbackCollaborationGroup member = LoopbackCollaborationGroup.join(listed);

		// the member opens the host's document, with the same IDs
		final DocumentNode memberRoot = CollaborationService.requestDocument(member);
		final Document memberDoc = memberRoot.getDocument();
		assertEquals(page.getID(), memberRoot.getChildAt(0).getID());
		share(member, memberDoc);

		// Edits run on the event thread, and invokeAndWait returns only after they finish, before
		// the other copy is polled.
		onEventThread(new Runnable() {
			public void run() {
				page.setName("Cover");
				page.setValue("picture", new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB));
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				DocumentNode copy = memberDoc.getObjectByID(page.getID());
				return "Cover".equals(copy.getName()) && copy.getValue("picture") instanceof BufferedImage;
			}
		});

		final DocumentNode added = new DocumentNode();
		onEventThread(new Runnable() {
			public void run() {
				added.setName("Back");
				memberRoot.add(added, 0);
				// The member inserts at index 0 and removes its copy of page, so the host should
				// end with only the new node, matched by id.
				memberRoot.remove(memberDoc.getObjectByID(page.getID()));
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return hostRoot.getChildCount() == 1 && hostRoot.getChildAt(0).getID() == added.getID();
			}
		});
		assertEquals("Back", hostRoot.getChildAt(0).getName());
		// Removal on the member's side also detaches the host's original page node.
		assertNull(page.getParent());

		member.leave();
		host.leave();
	}
}

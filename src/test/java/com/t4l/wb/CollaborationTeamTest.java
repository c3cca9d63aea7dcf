/*
 * Two frames in one JVM form a loopback team. The first publishes a group under a unique name, and
 * the second chooses that group, receives the host's document and sees the host's rename arrive.
 * The test then shows the team and checks that leaving drops the member while its copy of the
 * document stays open. Actions are started with invokeLater, and DialogAnswerer fills in whatever
 * each action asks for. Every cross-window effect is awaited by polling, because it arrives
 * asynchronously.
 */
package com.t4l.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.collaboration.local.LoopbackCollaborationGroup;
import com.t4l.swing.DialogAnswerer;
import com.t4l.visual.VisualCanvas;

import java.awt.event.ActionEvent;
import java.util.concurrent.Callable;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Two Share windows work on one document as a team: share, join, see a change, show the team, leave. */
public class CollaborationTeamTest {
	/**
	 * invokeLater returns at once, so the test thread stays free to answer any dialog the action
	 * shows.
	 */
	static void run(final WebBlenderFrame f, final AbstractAction a) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				a.actionPerformed(new ActionEvent(f, 0, null));
			}
		});
	}

	/**
	 * This polls every 50 ms, up to 200 times (about 10 seconds), then asserts once more so a
	 * timeout fails with the given description.
	 */
	static void waitFor(Callable<Boolean> c, String what) throws Exception {
		for (int i = 0; i < 200 && !c.call(); i++)
			Thread.sleep(50);
		assertTrue(c.call(), what);
	}

	@Test
	public void aSharedDocumentIsJoinedAndKeptInStep() throws Exception {
		ShareApp.start(); // Share started as a user starts it; this test opens windows of its own
		final WebBlenderFrame[] w = new WebBlenderFrame[2];
		// The nano time makes the team name unique among the groups published in this JVM.
		final String team = "Team " + System.nanoTime();
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					w[0] = new WebBlenderFrame();
					w[1] = new WebBlenderFrame();
				}
			});
			run(w[0], w[0].actions.publishCollaborationGroup);
			DialogAnswerer.answer(w[0], team);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The host is ready once its group is a loopback group that it owns itself.
					return w[0].getCollaborationGroup() instanceof LoopbackCollaborationGroup && w[0].getCollaborationGroup().isSelfOwned();
				}
			}, "the first window hosts the team");
			LoopbackCollaborationGroup.PublishedGroup listed = null;
			// The loop finds the published group with this team's name. The last match wins, and
			// the result stays null if there is none.
			for (LoopbackCollaborationGroup.PublishedGroup g : LoopbackCollaborationGroup.getPublishedGroups())
				listed = g.getName().equals(team) ? g : listed;

			run(w[1], w[1].actions.chooseCollaborationGroup);
			// The second window's choice dialog is answered with the group object itself.
			DialogAnswerer.answer(w[1], listed);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return w[1].isCollaborationInitialized() && w[1].getCollaborationGroup() != null
							&& !w[1].getCollaborationGroup().isSelfOwned();
				}
			}, "the second window joined");
			final VisualCanvas hostPage = w[0].getCanvas();
			// The join is complete once the second window's document holds an object with the host
			// page's ID.
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return w[1].getDocumentNodeRoot().getDocument().getObjectByID(hostPage.getID()) != null;
				}
			}, "the same document opened in the second window");
			// The rename happens on the event thread, as a user's edit would.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					hostPage.setName("Cover");
				}
			});
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return "Cover".equals(w[1].getDocumentNodeRoot().getDocument().getObjectByID(hostPage.getID()).getName());
				}
			}, "the host's change reached the member");

			run(w[1], w[1].actions.showTeam);
			// The team dialog's answer, turned into text, must name both collaborator IDs.
			String members = String.valueOf(DialogAnswerer.answer(w[1], null));
			assertTrue(members.contains(w[0].getCollaboratorID()) && members.contains(w[1].getCollaboratorID()), members);

			run(w[1], w[1].actions.disconnectCollaborationGroup);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// The host's member count falls to 1 once the member has left.
					return w[0].getCollaborationGroup().getMembers().size() == 1;
				}
			}, "the member left the team");
			assertFalse(w[1].getCollaborationGroup() instanceof LoopbackCollaborationGroup);
			// After leaving, the second window keeps its copy of the document with the received
			// name.
			assertEquals("Cover", w[1].getDocumentNodeRoot().getDocument().getObjectByID(hostPage.getID()).getName(), "the copy stays open");
		} finally {
			// Both frames are disposed even on failure, skipping any that were never built.
			for (WebBlenderFrame f : w)
				if (f != null)
					f.dispose();
		}
	}
}

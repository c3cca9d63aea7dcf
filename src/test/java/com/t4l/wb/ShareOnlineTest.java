/*
 * Saves a project with one added page to the online portal as a signed-in user, and checks that
 * the project file and a published page appear in the server folder under ShareApp.home. It then
 * closes the project, opens it back from the portal, and expects the same page count.
 */
package com.t4l.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.util.Strings;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/** Job 40 (and the online parts of 47 and 59) through the local stand-in of the online services. */
public class ShareOnlineTest {
	@Test
	public void savesToTheOnlinePortalAndOpensFromThere() throws Exception {
		final WebBlenderFrame f = ShareApp.fresh();
		ShareApp.perform(f.actions.addPageNew);
		final int n = f.getGroup().getCanvasCount();
		ShareApp.perform(f.actions.saveAsK12Share);
		ShareApp.fill(Strings.Get("K12ShareSignIn.Title"), "student", "secret");
		ShareApp.fill(Strings.Get("DocumentEditor.SaveTitle"), "Our Trip");
		final File files = new File(ShareApp.home, "server/k12share/projects/student/1/files");
		// The probe gives null until both files exist: the project under document with the saved
		// title, and the first page beside that folder.
		assertTrue(ShareApp.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new File(files, "document/Our Trip.s4s").isFile() && new File(files, "Page_1.html").isFile() ? Boolean.TRUE : null;
			}
		}));
		ShareApp.perform(f.actions.closeProject);
		ShareApp.perform(f.actions.openK12Share);
		ShareApp.answer(Strings.Get("SimpleK12ShareLocationPane.Title"), "OK");
		assertEquals(n, (int) ShareApp.settle(n, new Callable<Integer>() {
			public Integer call() {
				// -1 while no project is open, which no page count can equal, so the wait cannot
				// pass between closing and reopening.
				return f.getDocumentEditor() == null ? -1 : f.getGroup().getCanvasCount();
			}
		}));
	}
}

/*
 * Drives the running application through the FramesTester helpers to follow one document from
 * creation to reopening. A landscape animation gets a second frame, is saved as a zip holding
 * main.xml, then is changed and reverted, opened beside a copy, closed, and opened again from File
 * > Open and from the recent documents. Each command is issued with choose, which returns at once,
 * so every step then polls the window with waitUntil or frames. The main window from start is
 * shared by all tests, and this test leaves it showing the reopened file.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTester.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.util.Strings;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import javax.swing.UIManager;

import org.junit.jupiter.api.Test;

public class FramesDocumentTest {
	/**
	 * Jobs 3-5: a widescreen animation made from the project menu is saved, changed, reverted and
	 * closed, then opened from File > Open and from the recent documents.
	 */
	@Test
	public void newSaveRevertCloseAndOpen() throws Exception {
		final FRWindow main = start();
		click(main.toolbar.projectButton);
		click(main.projectMenu.newMenuItem);
		click(button(main.projectMenu.newDocSubPanel, Strings.Get("FramesProjectMenu.NewProject.Landscape")));
		final FRWindow w = newWindow(main);
		// The landscape preset gives a canvas 1280 wide, the same width checked again after the
		// file is reopened.
		assertEquals(1280, w.getCanvas().getWidth());

		choose(w, w.actions.addFrameBlank);
		frames(w, 2);
		File file = new File(Files.createTempDirectory("docs").toFile(), "anim.f5d");
		// Rulers are turned on before saving so that the reopened document can show they were
		// stored with it.
		choose(w, w.showRulersItem);
		choose(w, w.actions.saveAnimationAs);
		pickFile(file);
		// Saving goes on after the file dialog closes, and the action manager turning clean is the
		// sign it is done; only then is the zip read.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !w.getActionManager().isDirty();
			}
		});
		assertNotNull(new ZipFile(file).getEntry("main.xml"));

		choose(w, w.actions.addFrameBlank);
		frames(w, 3);
		choose(w, w.actions.revertAnimation);
		// Revert asks for confirmation; OK drops the third frame and brings back the two saved
		// ones.
		close(Strings.Get("DocumentEditor.RevertTitle"), UIManager.getString("OptionPane.okButtonText"));
		frames(w, 2);
		assertFalse(w.getActionManager().isDirty());
		// a saved animation is no blank window: another file opens beside it
		File alpha = new File(file.getParentFile(), "alpha.f5d");
		Files.copy(file.toPath(), alpha.toPath());
		choose(w, w.actions.openAnimation);
		pickFile(alpha);
		// Both main and w are excluded, so the only window that can be found is the one opened for
		// alpha.
		final FRWindow other = newWindow(main, w);
		assertEquals("alpha", other.getTitle());
		assertEquals("anim", w.getTitle());
		choose(other, other.actions.closeAnimation);
		choose(w, w.actions.closeAnimation);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !w.isShowing();
			}
		});

		// the window of the blank animation, unchanged, shows the file opened
		choose(main, main.actions.openAnimation);
		pickFile(file);
		frames(main, 2);
		assertEquals("anim", main.getTitle());
		assertEquals(1280, main.getCanvas().getWidth());
		assertTrue(main.getVisualCanvasPanel().areRulersVisible(), "saved with its rulers shown");
		choose(main, main.actions.closeAnimation);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return main.getDocumentNodeRoot() == null;
			}
		});

		// The recent menu is opened first so that button can find its item by the file's name.
		main.recentDocMenu.doClick();
		click(button(main.recentDocMenu, "anim.f5d"));
		frames(main, 2);
		assertEquals(file.getName(), main.getTitle() + ".f5d");
	}

	/**
	 * Polls on the event thread until the document has exactly count canvases; waitUntil fails the
	 * test after its timeout.
	 */
	static void frames(final FRWindow w, final int count) throws Exception {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.getVisualRoot().getAllCanvases().length == count;
			}
		});
	}
}

/*
 * Runs the app's preferences dialog from an animation window, selects the general group, switches
 * on the delete warning and confirms the roaming store now holds it. It then shows the frame tree
 * of a two-frame animation, presses Delete on one row and answers No, then on the other row and
 * answers Yes, checking the frame count after each answer, and closes without saving.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTester.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;

import javax.swing.JList;

import org.junit.jupiter.api.Test;

public class FramesPreferencesTest {
	/**
	 * Job 33: the Preferences item of the Edit menu; asked to there, Frames asks before frames are
	 * deleted with the key, and keeps them when told no.
	 */
	@Test
	public void aWarningAskedForInThePreferencesGuardsDeletingFrames() throws Exception {
		final FRWindow w = FramesFramesTest.newAnimation(2);
		choose(w, Strings.Get("PreferenceManager.preferences") + "...");
		Window d = window(Strings.Get("ApplicationFrame.PreferencesTitle"));
		final JList<?> groups = component(d, JList.class);
		// The cell bounds are read on the event thread; if no list element is the general group,
		// the callable returns null.
		click(groups, onEDT(new Callable<Rectangle>() {
			public Rectangle call() {
				for (int i = 0; i < groups.getModel().getSize(); i++) {
					if (groups.getModel().getElementAt(i) == PreferenceGroup.GENERAL_GROUP)
						return groups.getCellBounds(i, i);
				}
				return null;
			}
		}));
		click(button(d, Strings.Get("Frames.warnUserBeforeDeletingPageLabel")));
		click(button(d, Strings.Get("PreferenceDialog.OK")));
		// A default of false means this passes only when the dialog has stored true.
		assertTrue(PreferenceManager.roaming.getBoolean("Frames.warnUserBeforeDeletingPage", false));

		choose(w, w.showTreeItem);
		// Waits until the tree is on screen with one row per frame, so rows 0 and 1 address the
		// two frames.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.frameTree.isShowing() && w.frameTree.getRowCount() == 2;
			}
		});
		Rectangle row = onEDT(new Callable<Rectangle>() {
			public Rectangle call() {
				return w.frameTree.getRowBounds(1);
			}
		});
		// Row 1 is the second frame; answering No to the warning must leave both canvases.
		click(w.frameTree, row);
		press(KeyEvent.VK_DELETE);
		close(MessageDialog.getWarningTitleText(), MessageDialog.getNoText());
		assertEquals(2, w.getVisualRoot().getAllCanvases().length);
		// the other frame: a click on the selected one would start renaming it
		click(w.frameTree, onEDT(new Callable<Rectangle>() {
			public Rectangle call() {
				return w.frameTree.getRowBounds(0);
			}
		}));
		press(KeyEvent.VK_DELETE);
		// Yes this time, so one frame must remain.
		close(MessageDialog.getWarningTitleText(), MessageDialog.getYesText());
		FramesDocumentTest.frames(w, 1);
		choose(w, w.actions.closeAnimation);
		close(Strings.Get("ApplicationFrame.SaveChangesTitle"), Strings.Get("ApplicationFrame.DontSave"));
	}
}

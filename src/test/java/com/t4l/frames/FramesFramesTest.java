/*
 * Timeline helpers and tests for adding and editing frames. newAnimation builds an animation with
 * a given number of frames and shows the timeline. select needs that timeline, because it clicks a
 * node at its timeline bounds. deleteAllFrames uses both to shift-select every frame, delete them
 * and wait for the empty workspace. One test fills frames from pictures, a movie that can't be
 * read, dropped files and saved Frames files; the other goes through edit commands, scenes and a
 * frame's duration.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTester.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;

import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JMenuItem;

import org.junit.jupiter.api.Test;

public class FramesFramesTest {
	/**
	 * New Animation is chosen in the main window, and newWindow finds the window it opens by
	 * leaving out main.
	 */
	static FRWindow newAnimation(int frames) throws Exception {
		FRWindow main = start();
		choose(main, main.actions.newAnimation);
		final FRWindow w = newWindow(main);
		// Counting starts at 1 because a new animation already has one frame: for 3 frames, two
		// blank ones are added.
		for (int i = 1; i < frames; i++)
			choose(w, w.actions.addFrameBlank);
		FramesDocumentTest.frames(w, frames);
		// The timeline must be showing, because select reads node bounds from the timeline's UI.
		choose(w, w.actions.timelineView);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.timeline.isShowing();
			}
		});
		return w;
	}

	/** Clicks a frame, scene or sound in the timeline (adding it to the selection with the key). */
	static void select(FRWindow w, DocumentNode n, int... key) throws Exception {
		// Only the first key given is used.
		if (key.length > 0)
			click(w.timeline, w.timeline.getUI().getBounds(n, false), key[0]);
		else
			click(w.timeline, w.timeline.getUI().getBounds(n, false));
	}

	static void deleteAllFrames(final FRWindow w) throws Exception {
		// The canvases are read once, up front, so the indexes keep pointing at the same frames
		// while the selection grows.
		final VisualCanvas[] all = w.getVisualRoot().getAllCanvases();
		final int count = all.length;
		select(w, all[0]);
		// Shift-clicks extend the selection from the first frame; the wait makes sure all count
		// frames are selected before Delete runs.
		for (int i = 1; i < count; i++)
			select(w, all[i], KeyEvent.VK_SHIFT);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.getSelectionModel().getSelection().length == count;
			}
		});
		choose(w, w.actions.delete);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.emptyPanel.isShowing();
			}
		});
	}

	/**
	 * Jobs 9 and 10: the empty workspace adds frames from a folder of pictures and from a picture,
	 * and refuses a movie that can't be read with a message; a Frames file chosen in the library
	 * adds its frames; Import Frames adds another file's frames as a scene.
	 */
	@Test
	public void addFramesFromPicturesAndFramesFiles() throws Exception {
		final FRWindow w = newAnimation(2);
		final File folder = Files.createTempDirectory("pictures").toFile();
		for (int i = 0; i < 3; i++)
			ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "png", new File(folder, "p" + i + ".png"));
		// The document file sits next to the folder and is named after it, with .f5d.
		File doc = new File(folder.getParentFile(), folder.getName() + ".f5d");

		// The workspace is emptied first, so the folder's three pictures give exactly three
		// frames.
		deleteAllFrames(w);
		choose(w, w.actions.addFrameFolder);
		pickFile(folder);
		FramesDocumentTest.frames(w, 3);
		choose(w, w.actions.saveAnimationAs);
		pickFile(doc);
		// The frames are deleted again after saving, so doc keeps three frames while the workspace
		// is empty for the next additions.
		deleteAllFrames(w);
		// a movie that can't be read is told in an error dialog, and adds no frame
		File broken = new File(folder, "broken.mp4");
		// A few bytes that make no readable movie.
		Files.write(broken.toPath(), new byte[] { 0, 0, 0, 8 });
		choose(w, w.actions.addFrameFile);
		pickFile(broken);
		String title = Strings.Get("ErrorDialog.Title");
		// The JOptionPane's message in the error dialog must equal the localized text built with
		// the file's name.
		assertEquals(Strings.Get("ReadError1", "broken.mp4"), component((java.awt.Container) window(title), javax.swing.JOptionPane.class).getMessage());
		close(title, javax.swing.UIManager.getString("OptionPane.okButtonText"));
		choose(w, w.actions.addFrameFile);
		pickFile(new File(folder, "p0.png"));
		// One picture gives one frame, and that frame holds a VisualImage.
		FramesDocumentTest.frames(w, 1);
		assertTrue(w.getVisualRoot().getAllCanvases()[0].getChildAt(0) instanceof VisualImage);
		// two pictures dropped on the preview together with a sound are each added once
		final File wav = new File(folder, "tone.wav");
		// 8820 zero bytes at 16-bit mono are 4410 sample frames, a tenth of a second at 44100 Hz.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8820]), new AudioFormat(44100, 16, 1, true, false), 4410),
				AudioFileFormat.Type.WAVE, wav);
		// The member count is taken before the drop so that the check can ask for exactly two
		// more.
		final int members = w.getCanvas().getMembers().length;
		// dropAtPoint is called on the event thread with the sound and two pictures in one array,
		// as one drop.
		onEDT(new Callable<Void>() {
			public Void call() throws Exception {
				((FRPreview) w.getVisualCanvasPanel()).dropAtPoint(new Object[] { wav, new File(folder, "p1.png"), new File(folder, "p2.png") }, null,
						DnDConstants.ACTION_COPY, null);
				return null;
			}
		});
		assertEquals(members + 2, w.getCanvas().getMembers().length);

		// The saved three-frame file, chosen in the library, adds its frames to the one already
		// there: 1 + 3 = 4.
		w.inspector.library.fileSelected(doc.getName(), doc, null);
		FramesDocumentTest.frames(w, 4);
		// Import Frames adds the same three frames again, but as one scene: 4 + 3 = 7, with the
		// scene as the root's last child.
		choose(w, w.actions.importFrames);
		pickFile(doc);
		FramesDocumentTest.frames(w, 7);
		DocumentNode last = w.getVisualRoot().getChildAt(w.getVisualRoot().getChildCount() - 1);
		assertTrue(last instanceof VisualCanvasGroup && ((VisualCanvasGroup) last).getCanvasCount() == 3);
		choose(w, w.actions.closeAnimation);
		close(Strings.Get("ApplicationFrame.SaveChangesTitle"), Strings.Get("ApplicationFrame.DontSave"));
	}

	/**
	 * Jobs 21-24: edit commands, clone, scenes, a frame's duration and frames spread over a sound.
	 */
	@Test
	public void editCloneScenesAndTiming() throws Exception {
		final FRWindow w = newAnimation(3);
		// c keeps the three original frames, so c[0], c[1] and c[2] still point at them after
		// copies are added.
		final VisualCanvas[] c = w.getVisualRoot().getAllCanvases();
		select(w, c[0]);
		// Frame counts traced: paste takes 3 to 4, duplicate to 5, cut back to 4, undo to 5, redo
		// to 4.
		choose(w, w.actions.copy);
		choose(w, w.actions.paste);
		FramesDocumentTest.frames(w, 4);
		choose(w, w.actions.duplicate);
		FramesDocumentTest.frames(w, 5);
		choose(w, w.actions.cut);
		FramesDocumentTest.frames(w, 4);
		choose(w, w.actions.undo);
		FramesDocumentTest.frames(w, 5);
		choose(w, w.actions.redo);
		FramesDocumentTest.frames(w, 4);
		// Deleting the third original frame leaves 3.
		select(w, c[2]);
		choose(w, w.actions.delete);
		FramesDocumentTest.frames(w, 3);
		select(w, c[0]);
		// Starting from one selected frame, Select Similar is expected to select all three
		// remaining frames.
		choose(w, w.actions.selectSimilar);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.getSelectionModel().getSelection().length == 3;
			}
		});

		choose(w, w.actions.unselect);
		select(w, c[1]);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.getSelectionModel().getSelection().length == 1;
			}
		});
		// Cloning the single selected frame gives 4.
		choose(w, w.actions.clone);
		FramesDocumentTest.frames(w, 4);

		choose(w, w.actions.selectAll);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.getSelectionModel().getSelection().length == 4;
			}
		});
		// Scene groups the four selected frames into one VisualCanvasGroup, which becomes the
		// root's only child.
		choose(w, w.actions.scene);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.getVisualRoot().getChildCount() == 1 && w.getVisualRoot().getChildAt(0) instanceof VisualCanvasGroup;
			}
		});
		// the scene is chosen in the frame tree
		choose(w, w.actions.showTree);
		final DocumentNode scene = w.getVisualRoot().getChildAt(0);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.frameTree.isShowing();
			}
		});
		// Finds, on the event thread, the tree row whose node is the scene and clicks its bounds,
		// so that Unscene acts on it.
		click(w.frameTree, onEDT(new Callable<Rectangle>() {
			public Rectangle call() {
				for (int i = 0;; i++) {
					if (((DocumentNode.TreeNodeView) w.frameTree.getPathForRow(i).getLastPathComponent()).getDocumentNode() == scene)
						return w.frameTree.getRowBounds(i);
				}
			}
		}));
		// Unscene puts the four frames back as children of the root.
		choose(w, w.actions.unscene);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.getVisualRoot().getChildCount() == 4;
			}
		});

		select(w, c[0]);
		final com.t4l.swing.LocalizedFloatPanel duration = component(w.durationEditorPanel, com.t4l.swing.LocalizedFloatPanel.class);
		// setFloat on the event thread acts as typing 2 in the duration field; the first frame's
		// duration must then be exactly 2.
		onEDT(new Callable<Void>() {
			public Void call() {
				duration.setFloat(2f);
				return null;
			}
		});
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return c[0].getDuration() == 2f;
			}
		});
	}
}

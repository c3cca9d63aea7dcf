/*
 * Drives the Frames window through camera capture: one snapshot becomes a frame, then a time-lapse
 * keeps adding frames and guards the program from quitting. The steps open an animation in camera
 * mode, take one snapshot and check that the painted frame is not blank. They then turn on a
 * time-lapse, answer No and then Yes to the exit question, and cancel the save prompt that
 * follows. The test checks that both windows stay open, stops the time-lapse with the snapshot
 * button, and closes the animation without saving. Each UI step goes through the FramesTester
 * helpers, which click, choose menu items and answer dialogs by their titles.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTester.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

public class FramesCaptureTest {
	/**
	 * Jobs 12 and 6: a snapshot of the (stand-in) camera becomes a frame; while a time-lapse runs,
	 * Exit asks first and "No" keeps Frames running; the time-lapse adds its frames until stopped.
	 */
	@Test
	public void snapshotAndTimeLapseGuardedFromQuitting() throws Exception {
		final FRWindow main = start();
		choose(main, main.actions.newAnimation);
		final FRWindow w = newWindow(main);
		choose(w, w.actions.cameraMode);
		final FRCameraInspectorSheet camera = w.inspector.cameraInspectorSheet;
		// The snapshot button shows only once camera mode is set up, so the test waits for it
		// before clicking.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return camera.snapshotButton.isShowing();
			}
		});
		click(camera.snapshotButton);
		FramesDocumentTest.frames(w, 2);
		// Index 1 is the canvas added by the snapshot, after the animation's first frame.
		VisualCanvas snapshot = w.getVisualRoot().getAllCanvases()[1];
		BufferedImage picture = new BufferedImage(snapshot.getWidth(), snapshot.getHeight(), BufferedImage.TYPE_INT_RGB);
		snapshot.paint(picture.createGraphics(), false);
		// In TYPE_INT_RGB, getRGB returns -1 for an opaque white pixel, so any other value means
		// the camera picture was painted in.
		assertTrue(picture.getRGB(5, 5) != -1, "the camera's picture, not a blank frame");

		click(camera.useTimeLapseCheckbox);
		onEDT(new Callable<Void>() {
			public Void call() {
				camera.timeLapseDurationModel.setValue(60);
				return null;
			}
		});
		// With the time-lapse box checked, the snapshot button starts the time-lapse, and its info
		// dialog is dismissed with the keep-working option.
		click(camera.snapshotButton);
		close(Strings.Get("TimeLapseInfoDialog.Title"), Strings.Get("TimeLapseInfoDialog.KeepWorkingOption"));
		assertTrue(w.isDoingTimeLapse());
		choose(w, Strings.Get("exit"));
		close(Strings.Get("TimeLapseExitDialog.Title"), Strings.Get("MessageDialog.No"));
		assertTrue(w.isShowing() && main.isShowing());
		// a quit asks once, then goes on to the animation's own question, which keeps its text
		// while the time-lapse reports its progress
		choose(w, Strings.Get("exit"));
		close(Strings.Get("TimeLapseExitDialog.Title"), Strings.Get("MessageDialog.Yes"));
		String save = Strings.Get("ApplicationFrame.SaveChangesTitle");
		java.awt.Container prompt = (java.awt.Container) window(save);
		// The pause lets the time-lapse post progress reports while the save question is open, and
		// the text read after it must still be the question.
		Thread.sleep(2500);
		assertEquals(Strings.Get("ApplicationFrame.SaveChangesQuestion", w.getDocumentEditor().getName()),
				component(prompt, javax.swing.JTextArea.class).getText());
		close(save, com.t4l.swing.MessageDialog.getCancelText());
		assertTrue(w.isShowing() && main.isShowing() && w.isDoingTimeLapse());
		// Clicking the snapshot button again stops the running time-lapse.
		click(camera.snapshotButton);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !w.isDoingTimeLapse();
			}
		});
		// At least five canvases remain: the first frame, the single snapshot and the frames the
		// time-lapse added before it stopped.
		assertTrue(w.getVisualRoot().getAllCanvases().length >= 5);
		choose(w, w.actions.closeAnimation);
		close(Strings.Get("ApplicationFrame.SaveChangesTitle"), Strings.Get("ApplicationFrame.DontSave"));
	}
}

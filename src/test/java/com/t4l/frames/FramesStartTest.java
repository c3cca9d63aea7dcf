/*
 * Checks that the first start, through the trial window, shows a main window with a new one-frame
 * animation and nothing to undo.
 */
package com.t4l.frames;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class FramesStartTest {
	@Test
	public void startsThroughTheTrialWithANewAnimation() throws Exception {
		FRWindow w = FramesTester.start();
		assertTrue(w.isShowing());
		assertEquals(1, w.getVisualRoot().getAllCanvases().length);
		FramesTester.idle();
		// a new animation has nothing to undo
		assertFalse(w.getActionManager().canUndo());
	}
}

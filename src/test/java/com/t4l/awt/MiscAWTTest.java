/*
 * Exercises the MiscAWT helpers: rectangle detection, rounding, scaling that keeps proportions,
 * hex colour text, and running work off the event thread while an event-thread caller waits.
 */
package com.t4l.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

public class MiscAWTTest {

	/** HTMLExporter writes a shape as a plain div only when its outline is an axis-aligned rectangle. */
	@Test
	public void geometryHelpers() {
		GeneralPath p = new GeneralPath(new Rectangle2D.Double(10, 20, 30, 40));
		assertTrue(MiscAWT.isRectangle(p));
		assertFalse(MiscAWT.isRectangle(AffineTransform.getRotateInstance(0.3).createTransformedShape(new Rectangle2D.Double(0, 0, 10, 10))));
		assertFalse(MiscAWT.isRectangle(new Ellipse2D.Double(0, 0, 10, 10)));
		// Rounding the edges gives this result: x 10.4 and y 19.6 become 10 and 20, the right edge
		// 40.8 becomes 41 (width 31), and the bottom 59.8 becomes 60 (height 40).
		assertEquals(new Rectangle2D.Double(10, 20, 31, 40), MiscAWT.round(new Rectangle2D.Double(10.4, 19.6, 30.4, 40.2)));
		// 1920x1080 into 960x720 is bound by width, a factor of 0.5 giving 960x540; the next case
		// grows 40x30 by 10, so scaling also works upward.
		assertEquals(new Dimension(960, 540), MiscAWT.scaleInto(new Dimension(1920, 1080), new Dimension(960, 720)));
		assertEquals(new Dimension(400, 300), MiscAWT.scaleInto(new Dimension(40, 30), new Dimension(400, 400)));
		assertEquals("00FF80", MiscAWT.RGBtoHex(new java.awt.Color(0, 255, 128)));
	}

	/**
	 * LibraryPanel.update waits on the event thread for work run off it; that work may itself wait
	 * for the event thread without deadlocking.
	 */
	@Test
	@Timeout(10)
	public void runOffEventDispatchThreadWaitsWithoutBlockingEvents() throws Exception {
		final AtomicBoolean ranOffEDT = new AtomicBoolean(), nestedRan = new AtomicBoolean(), returnedAfter = new AtomicBoolean();
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				MiscAWT.runOffEventDispatchThread(true, new Runnable() {
					public void run() {
						ranOffEDT.set(!EventQueue.isDispatchThread());
						MiscAWT.invokeAndWait(new Runnable() {
							public void run() {
								nestedRan.set(true);
							}
						});
					}
				});
				// nestedRan is read only after runOffEventDispatchThread returns, so true here
				// proves the call waited for the off-thread work, including its nested
				// invokeAndWait back onto this event thread.
				returnedAfter.set(nestedRan.get());
			}
		});
		assertTrue(ranOffEDT.get() && returnedAfter.get());
	}
}

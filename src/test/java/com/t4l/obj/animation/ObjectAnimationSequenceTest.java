/*
 * Checks how ObjectAnimationSequence moves a 20×20 square along a 100-pixel path on a 10-second
 * page, where delay and duration are fractions of the page, and how two oscillating cycles,
 * opacity, scale and easing follow the same fraction.
 */
package com.t4l.obj.animation;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.visual.VisualShape;

import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

public class ObjectAnimationSequenceTest {
	/**
	 * Left x of the shape's bounds after applying the transform for the given time on a 10-second
	 * page.
	 */
	static double x(ObjectAnimationSequence s, VisualShape m, double time) {
		return s.getTransformForFraction(m, s.getFraction(time, 10)).createTransformedShape(m.getBounds()).getBounds2D().getX();
	}

	@Test
	public void positionFollowsDelayDurationCyclesAndOscillation() {
		VisualShape m = new VisualShape();
		m.setShape(new Rectangle2D.Double(10, 10, 20, 20), false);
		Hashtable<String, Object> v = new Hashtable<String, Object>();
		// The path runs 100 pixels right, so the left edge, starting at 10, reaches 110 at the
		// path's end.
		v.put(ObjectAnimationSequence.PATH, new Line2D.Double(300, 300, 400, 300));
		v.put(ObjectAnimationSequence.RELATIVE_TIME, Boolean.TRUE);
		v.put(ObjectAnimationSequence.DURATION, .2); // of a 10 s page: 2 s
		// A delay of .1 is 1 s, so at 0.5 s nothing has moved; at 2 s, 1 s into the 2 s run, the
		// left edge is half way at 60.
		v.put(ObjectAnimationSequence.DELAY, .1);
		v.put(ObjectAnimationSequence.TIMING, ObjectAnimationSequence.TIMING_LINEAR);
		v.put(ObjectAnimationSequence.LOOP_CYCLES, 2);
		v.put(ObjectAnimationSequence.OSCILLATE, Boolean.TRUE);
		v.put(ObjectAnimationSequence.INITIAL_OPACITY, 0);
		ObjectAnimationSequence s = new ObjectAnimationSequence(v);

		assertEquals(10, x(s, m, .5), 1e-9); // still waiting
		assertEquals(60, x(s, m, 2), 1e-9); // half way out
		assertEquals(110, x(s, m, 3), 1e-9); // at the end of the path
		assertEquals(60, x(s, m, 4), 1e-9); // half way back
		assertEquals(10, x(s, m, 9), 1e-9); // both cycles done: back where it started
		// Opacity rises from INITIAL_OPACITY 0, so half way out it is .5.
		assertEquals(.5f, s.getOpacityForFraction(s.getFraction(2, 10)), 1e-6);

		v.put(ObjectAnimationSequence.SCALE_X, 3.0);
		v.put(ObjectAnimationSequence.OSCILLATE, Boolean.FALSE);
		s = new ObjectAnimationSequence(v);
		// Without oscillation the shape ends at the path's end, centered on x 120; tripling the
		// width from 20 to 60 about that center spans 90 to 150.
		Rectangle2D end = s.getTransformForFraction(m, s.getFraction(9, 10)).createTransformedShape(m.getBounds()).getBounds2D();
		assertEquals(new Rectangle2D.Double(90, 10, 60, 20), end); // grown about its center, at the path's end
		assertEquals(.5, ObjectAnimationSequence.ease(.5, ObjectAnimationSequence.TIMING_EASE_IN_OUT), 1e-9);
		// Ease-in-out passes the midpoint at .5, while ease-in is still behind it.
		assertTrue(ObjectAnimationSequence.ease(.5, ObjectAnimationSequence.TIMING_EASE_IN) < .5);
	}
}

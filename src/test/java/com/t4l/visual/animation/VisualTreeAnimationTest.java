/*
 * This test builds a three-frame animation from canvases of different colours and cadences. It
 * checks that the exportable movie lasts the sum of the cadences and paints the frame whose time
 * span contains the requested time.
 */
package com.t4l.visual.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

public class VisualTreeAnimationTest {
	@Test
	public void frameShownAtTimeFollowsDurations() {
		VisualTreeAnimation anim = new VisualTreeAnimation(3);
		Color[] colors = { Color.red, Color.green, Color.blue };
		double[] durations = { 1, 2, .5 };
		for (int a = 0; a < 3; a++) {
			VisualCanvas c = new VisualCanvas(colors[a], 20, 10);
			// The cadence is kept in canvas time-scale units, so each duration in seconds is
			// multiplied by getTimeScale() and truncated to int.
			c.setCadence((int) (durations[a] * c.getTimeScale()));
			anim.getVisualCanvasGroup().add(c);
		}
		// ExportableAnimation is an inner class, so it is created from this animation instance.
		VisualTreeAnimation.ExportableAnimation movie = anim.new ExportableAnimation();
		assertEquals(3.5, movie.getDuration(), 1e-9);
		// These times sit on and just before each boundary. Red covers 0 up to 1 second, green
		// covers 1 up to 3, and blue covers 3 up to 3.5.
		double[] times = { 0, .99, 1, 2.99, 3, 3.49 };
		Color[] shown = { Color.red, Color.red, Color.green, Color.green, Color.blue, Color.blue };
		for (int a = 0; a < times.length; a++) {
			BufferedImage bi = new BufferedImage(movie.getWidth(), movie.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			movie.paint(g, times[a]);
			g.dispose();
			// (10,5) is the centre of each 20 by 10 frame.
			assertEquals(shown[a].getRGB(), bi.getRGB(10, 5), "at " + times[a] + " s");
		}
	}
}

// Stand-in for a device: a camera for machines that have none. It sees a generated scene (a sky whose colour drifts, a ball crossing it and a clock) that changes as time passes, at its own resolution.
package com.t4l.animation;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** A camera that hands out frames of a generated scene, as {@link DVCapturePanel} takes them. */
public class StandInCamera {
	/** The size of the frames the camera takes. */
	public static final int WIDTH = 640, HEIGHT = 480;

	private final long start = System.currentTimeMillis();

	public String getName() {
		return "Stand-in camera";
	}

	/** Takes a picture of the scene as it is now: a new image of the camera's size. */
	public BufferedImage grab() {
		double t = (System.currentTimeMillis() - start) / 1000.0;
		BufferedImage bi = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		float hue = (float) (t / 20 % 1);
		g.setPaint(new GradientPaint(0, 0, Color.getHSBColor(hue, .5f, 1), 0, HEIGHT, Color.getHSBColor(hue, .8f, .5f)));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		int x = (int) (WIDTH / 2 + Math.sin(t) * WIDTH / 3);
		int y = (int) (HEIGHT / 2 + Math.cos(t * 1.3) * HEIGHT / 4);
		g.setColor(Color.orange);
		g.fillOval(x - 40, y - 40, 80, 80);
		g.setColor(Color.white);
		g.setFont(new Font("SansSerif", Font.BOLD, 28));
		g.drawString(String.format("%.1f s", t), 20, HEIGHT - 24);
		g.dispose();
		return bi;
	}
}

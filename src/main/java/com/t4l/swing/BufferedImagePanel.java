/*
 * Shows an image in a scrollable preview, reporting the image's size as the size of the contents,
 * or zero with no image. setImage swaps the image and brings the scroll bars up to date. When the
 * image has an alpha channel, paintContents first fills the image's area with a checkerboard
 * texture, built on first use and kept in checkerFill, and then draws the image at the origin.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A {@link ScrollablePreview} of an image, drawn over a checkerboard where it is transparent.
 */
public class BufferedImagePanel extends ScrollablePreview {
	private static final long serialVersionUID = 1L;

	/** The image shown, or null. */
	protected BufferedImage image;

	public BufferedImagePanel() {
		this(null);
	}

	public BufferedImagePanel(BufferedImage image) {
		this.image = image;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(BufferedImage bi) {
		image = bi;
		// The contents' size follows the image, so the scroll bars must be updated after each
		// change.
		updateScrollBars();
	}

	@Override
	public int getContentsWidth() {
		return image == null ? 0 : image.getWidth();
	}

	@Override
	public int getContentsHeight() {
		return image == null ? 0 : image.getHeight();
	}

	/** true for an image with transparency. */
	@Override
	public boolean drawCheckerboard() {
		return image != null && image.getColorModel().hasAlpha();
	}

	@Override
	protected void paintContents(Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform,
			Rectangle2D bounds) throws NoninvertibleTransformException {
		if (image == null)
			return;
		if (drawCheckerboard()) {
			if (checkerFill == null) {
				// The tile is 2s by 2s, light grey with white top-left and bottom-right quarters;
				// for s = 8 it is 16 by 16 with 8-pixel squares.
				int s = transparentCheckerSize;
				BufferedImage bi = new BufferedImage(2 * s, 2 * s, BufferedImage.TYPE_INT_RGB);
				Graphics2D g2 = bi.createGraphics();
				g2.setColor(Color.lightGray);
				g2.fillRect(0, 0, 2 * s, 2 * s);
				g2.setColor(Color.white);
				g2.fillRect(0, 0, s, s);
				g2.fillRect(s, s, s, s);
				g2.dispose();
				checkerFill = new TexturePaint(bi, new Rectangle(0, 0, 2 * s, 2 * s));
			}
			// squares stay the same size on screen at any zoom
			g.setTransform(screenTransform);
			g.setPaint(checkerFill);
			// The image's rectangle is mapped to screen coordinates because the graphics now draws
			// with the screen transform.
			g.fill(transformToScreen(new Rectangle(image.getWidth(), image.getHeight())));
			// Restoring the abstract transform makes the image draw in its own pixel coordinates.
			g.setTransform(abstractTransform);
		}
		g.drawImage(image, 0, 0, null);
	}
}

package com.t4l.image.thumbnail;

import com.t4l.image.pixel.Scaling;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/** A way of making thumbnails: each kind scales an image into a size and may dress it. */
public abstract class Thumbnail {

	/** The image alone, scaled to fit (never enlarged), centred on a transparent image of the size. */
	public static final Thumbnail Plain = new Thumbnail() {
		public BufferedImage create(BufferedImage image, Dimension size) {
			BufferedImage thumb = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
			// Never enlarged: a small image sits in the middle with a transparent border.
			BufferedImage scaled = Scaling.scaleProportionally(image, size);
			Graphics2D g = thumb.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			// Integer centring: 100 into 120 leaves 10 on each side, and an odd remainder leaves
			// the extra pixel right or below.
			g.drawImage(scaled, (size.width - scaled.getWidth()) / 2, (size.height - scaled.getHeight()) / 2, null);
			g.dispose();
			return thumb;
		}
	};

	/** Returns a new thumbnail of the given size (the image is not changed). */
	public abstract BufferedImage create(BufferedImage image, Dimension size);
}

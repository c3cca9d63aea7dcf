package com.t4l.awt;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.SoftReference;

/**
 * A texture paint whose image is kept in a file: the image in memory may be released when memory
 * runs short and is read back from the file when the paint is next used.
 */
public class CachingTexturePaint implements IsTexturePaint {
	final File file;
	final Rectangle2D anchor;
	final int transparency;
	/**
	 * A soft reference lets the collector release the image when memory runs short; the file still
	 * holds a copy.
	 */
	SoftReference<BufferedImage> image;

	/**
	 * @param anchor the rectangle one tile of the image fills
	 * @throws UncheckedIOException if the image cannot be written to a temporary file
	 */
	public CachingTexturePaint(BufferedImage image, Rectangle anchor) {
		try {
			// The image is written at once, so getImage can always read it back.
			file = MiscAWT.cache(-1L, image);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// The anchor is copied, so later changes to the caller's rectangle do not move the tiles.
		this.anchor = new Rectangle(anchor);
		this.image = new SoftReference<BufferedImage>(image);
		// Taken now, so getTransparency never has to read the image back.
		transparency = image.getColorModel().getTransparency();
	}

	/** The file the image is kept in. */
	public File getFile() {
		return file;
	}

	public Rectangle2D getAnchorRect() {
		return (Rectangle2D) anchor.clone();
	}

	/** The image, read back from the file if it was released. */
	public synchronized BufferedImage getImage() {
		// Synchronized, so threads read the file back one at a time, and a later caller finds the
		// image already restored.
		BufferedImage bi = image.get();
		if (bi == null) {
			try {
				bi = MiscAWT.uncache(null, file);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			image = new SoftReference<BufferedImage>(bi);
		}
		return bi;
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform,
			RenderingHints hints) {
		// A new TexturePaint is made on each call, since the image may have been read back since
		// the last one.
		return new TexturePaint(getImage(), anchor).createContext(cm, deviceBounds, userBounds, xform, hints);
	}

	public int getTransparency() {
		return transparency;
	}
}

package com.t4l.visual;

import com.t4l.export.Exportable;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.TaskDescription;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * A picture on a canvas. The picture is kept encoded (PNG, or JPEG for photos) so it saves as it
 * came and takes little memory; the decoded image is made when painted and released by
 * {@link #cacheImage()}.
 */
public class VisualImage extends VisualMember implements Exportable {
	static final String DATA_KEY = "image-data";
	static final String FORMAT_KEY = "image-format";
	static final String IMAGE_WIDTH_KEY = "image-width";
	static final String IMAGE_HEIGHT_KEY = "image-height";
	static final String ORIGINAL_FILE_KEY = "original-file";
	static final String WAS_CLIP_ART_KEY = "was-clipart";

	private BufferedImage image;

	VisualImage() {
	}

	public VisualImage(BufferedImage bi) {
		this(bi, false);
	}

	/**
	 * @param encodeAsJPEG true to keep (and save) the picture as a JPEG, for photos without
	 *            transparency.
	 */
	public VisualImage(BufferedImage bi, boolean encodeAsJPEG) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			if (encodeAsJPEG)
				ImageUtilities.writeJPEG(bi, out);
			else
				ImageIO.write(bi, "png", out);
		} catch (IOException e) {
			throw new IllegalArgumentException("The image cannot be encoded", e);
		}
		setData(out.toByteArray(), encodeAsJPEG ? "jpeg" : "png", bi.getWidth(), bi.getHeight());
		image = bi;
	}

	/** The picture in a PNG or JPEG file, kept as the file's own bytes; other files are converted to PNG. */
	public VisualImage(File file, TaskDescription taskDescription) throws IOException {
		String name = file.getName().toLowerCase();
		// Only the file name's ending decides the format; any other name is re-encoded as PNG
		// below.
		String format = name.endsWith(".png") ? "png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "jpeg" : null;
		// The file is decoded even when its bytes are kept, so an unreadable file is rejected and
		// its pixel size is known.
		BufferedImage bi = ImageUtilities.createBufferedImage(file);
		if (bi == null)
			throw new IOException(com.t4l.util.Strings.Get("IO.UnsupportedFileError", file.getName()));
		// Cancellation is checked after the slow decode and before anything is stored.
		if (taskDescription != null)
			taskDescription.checkCancellation();
		if (format == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(bi, "png", out);
			setData(out.toByteArray(), "png", bi.getWidth(), bi.getHeight());
		} else {
			setData(Files.readAllBytes(file.toPath()), format, bi.getWidth(), bi.getHeight());
		}
		setOriginalFile(file);
		image = bi;
	}

	private void setData(byte[] data, String format, int width, int height) {
		setValue(DATA_KEY, data);
		setValue(FORMAT_KEY, format);
		setValue(IMAGE_WIDTH_KEY, width);
		setValue(IMAGE_HEIGHT_KEY, height);
		// The drawn size starts out as the pixel size, at the origin.
		setUntransformedBounds(new Rectangle2D.Double(0, 0, width, height));
	}

	/** The size of the picture in pixels (not the size it is drawn at). */
	public Dimension getImageSize() {
		Number w = (Number) getValue(IMAGE_WIDTH_KEY), h = (Number) getValue(IMAGE_HEIGHT_KEY);
		// A picture with no stored size reads as 0 by 0.
		return new Dimension(w == null ? 0 : w.intValue(), h == null ? 0 : h.intValue());
	}

	/** The decoded picture (decoded now if it was released). */
	public synchronized BufferedImage getBufferedImage() {
		if (image == null) {
			byte[] data = (byte[]) getValue(DATA_KEY);
			if (data != null)
				image = ImageUtilities.createBufferedImage(data, (String) getValue(FORMAT_KEY));
		}
		return image;
	}

	/** Releases the decoded picture; it is decoded again when next needed. */
	public synchronized void cacheImage() {
		image = null;
	}

	/**
	 * True when no decoded picture is held, so "cached" means released to its encoded form.
	 */
	public synchronized boolean isImageCached() {
		return image == null;
	}

	public void cache() {
		cacheImage();
		super.cache();
	}

	public void uncache() {
		// The picture is decoded before the superclass call, so it is in memory when that runs.
		getBufferedImage();
		super.uncache();
	}

	protected boolean hasCacheableData() {
		return getValue(DATA_KEY) != null;
	}

	protected boolean isSelfCached() {
		return isImageCached();
	}

	/** The file the picture was read from, or null. */
	public File getOriginalFile() {
		return (File) getValue(ORIGINAL_FILE_KEY);
	}

	public void setOriginalFile(File file) {
		setValue(ORIGINAL_FILE_KEY, file);
	}

	/** Whether this picture was made by flattening clip art. */
	public boolean wasClipart() {
		return Boolean.TRUE.equals(getValue(WAS_CLIP_ART_KEY));
	}

	public void setWasClipart(boolean b) {
		setValue(WAS_CLIP_ART_KEY, b ? Boolean.TRUE : null);
	}

	/** Shrinks the picture, keeping its proportions, if it is larger than the size. */
	public void scaleToFitInside(int width, int height) {
		Rectangle2D r = getBounds();
		// Only shrinks; a picture that already fits is left as it is.
		if (r.getWidth() > width || r.getHeight() > height)
			scaleToFitInside(width, height, true, true);
	}

	/**
	 * Sizes the picture to the size: if proportional, as large as fits inside it with its
	 * proportions kept, else filling it. Does nothing unless scale is true.
	 */
	public void scaleToFitInside(int width, int height, boolean proportional, boolean scale) {
		Rectangle2D r = getBounds();
		// Empty bounds would divide by zero below.
		if (!scale || r.getWidth() <= 0 || r.getHeight() <= 0)
			return;
		double w = width, h = height;
		if (proportional) {
			// Example: 400 by 200 into 100 by 100 gives k = min(0.25, 0.5) = 0.25, so 100 by 50.
			// The top left corner stays where it was.
			double k = Math.min(width / r.getWidth(), height / r.getHeight());
			w = r.getWidth() * k;
			h = r.getHeight() * k;
		}
		setBounds(new Rectangle2D.Double(r.getX(), r.getY(), w, h));
	}

	protected void paintContents(Graphics2D g, float tick) {
		drawImage(g, getBufferedImage(), getUntransformedBounds(), null);
	}
}

package com.t4l.image;

import com.t4l.error.ErrorManager;
import com.t4l.io.SuffixFileFilter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;

/**
 * Reading, scaling and writing images, and a pool of scratch images that code painting many
 * temporary images checks out and back in instead of allocating new ones.
 */
public class ImageUtilities {

	/**
	 * Images read from files and URLs larger than this are scaled down, keeping their
	 * proportions, to fit inside it. Null means no limit.
	 */
	public static Dimension maximumSize = new Dimension(2048, 2048);

	/** Checked-in images by size and type, most recent last. */
	private static final Map<String, List<SoftReference<BufferedImage>>> pool = new HashMap<String, List<SoftReference<BufferedImage>>>();
	/** Images at most this many pixels wide or high are pooled; larger ones are left to the collector. */
	static final int POOL_MAX_SIDE = 4096;
	/**
	 * At most this many images are kept per size and type; further check-ins are dropped.
	 */
	static final int POOL_MAX_PER_SIZE = 4;

	/** Prepares ImageIO: loads the readers and writers on the class path and keeps its caches in memory. */
	public static void initialize() {
		ImageIO.scanForPlugins();
		// ImageIO then buffers streams in memory instead of temporary files.
		ImageIO.setUseCache(false);
	}

	/** True when ImageIO reads files with this suffix ("png", "jpg"...). */
	public static boolean supportsReadingFileType(String suffix) {
		// English lower case, so "PNG" matches under any default locale, including ones with a
		// dotted capital I.
		return suffix != null && ImageIO.getImageReadersBySuffix(suffix.toLowerCase(Locale.ENGLISH)).hasNext();
	}

	/** A new filter accepting the suffixes of every image type ImageIO reads. */
	public static SuffixFileFilter getFilenameFilter() {
		List<String> suffixes = new ArrayList<String>();
		for (String s : ImageIO.getReaderFileSuffixes()) {
			// Empty suffixes reported by some readers are left out of the filter.
			if (s.length() > 0)
				suffixes.add(s);
		}
		return new SuffixFileFilter(suffixes.toArray(new String[suffixes.size()]));
	}

	/** True when the file is an existing file whose suffix names a readable image type. */
	public static boolean accepts(File file) {
		String name = file.getName();
		// The suffix is the text after the last dot, so "a.tar.png" gives "png". A name without a
		// dot is refused.
		int i = name.lastIndexOf('.');
		return file.isFile() && i >= 0 && supportsReadingFileType(name.substring(i + 1));
	}

	/**
	 * Reads an image file, scaled down to {@link #maximumSize} if larger.
	 * 
	 * @return the image, or null when the file cannot be read as an image
	 */
	public static BufferedImage createBufferedImage(File file) {
		try {
			// ImageIO returns null when no reader recognizes the file, and limit passes null
			// through.
			return limit(ImageIO.read(file));
		} catch (IOException e) {
			ErrorManager.println(e);
			return null;
		}
	}

	/**
	 * Reads an image from a URL, scaled down to {@link #maximumSize} if larger.
	 * 
	 * @return the image, or null when the URL cannot be read as an image
	 */
	public static BufferedImage createBufferedImage(URL url) {
		try {
			return limit(ImageIO.read(url));
		} catch (IOException e) {
			ErrorManager.println(e);
			return null;
		}
	}

	/**
	 * Decodes image data of the given format ("png", "jpeg"...; any format ImageIO recognizes is
	 * read).
	 * 
	 * @return the image, or null when the data cannot be decoded
	 */
	public static BufferedImage createBufferedImage(byte[] data, String format) {
		try {
			// ImageIO chooses the reader from the data itself. Unlike files and URLs, the result
			// is not limited to maximumSize.
			return ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException e) {
			ErrorManager.println(e);
			return null;
		}
	}

	/** Decodes image data; see {@link #createBufferedImage(byte[], String)}. */
	public static Image createImage(byte[] data, String format) {
		return createBufferedImage(data, format);
	}

	/** Returns the image as a BufferedImage of TYPE_INT_ARGB, waiting for it to load if needed. */
	public static BufferedImage createBufferedImage(Image image) {
		// An image already of the right type is returned itself, not a copy.
		if (image instanceof BufferedImage && ((BufferedImage) image).getType() == BufferedImage.TYPE_INT_ARGB)
			return (BufferedImage) image;
		// ImageIcon waits for a toolkit image to load, so its size is known. The max(1) below
		// still covers an unknown size of -1.
		image = new ImageIcon(image).getImage();
		BufferedImage bi = new BufferedImage(Math.max(1, image.getWidth(null)), Math.max(1, image.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}

	/**
	 * Creates a new image.
	 * 
	 * @param compatible true for an image in the screen's format (faster to draw on screen), false
	 *            for an image of exactly the given type
	 */
	public static BufferedImage createBufferedImage(int width, int height, int type, boolean compatible) {
		// With no screen in headless mode, an image of exactly the requested type is made instead.
		if (compatible && !GraphicsEnvironment.isHeadless()) {
			GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
			// A 1x1 probe tells whether the type has alpha. The compatible image's own type may
			// differ from the one requested.
			boolean alpha = new BufferedImage(1, 1, type).getColorModel().hasAlpha();
			return gc.createCompatibleImage(width, height, alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE);
		}
		return new BufferedImage(width, height, type);
	}

	/** Reads an icon from a URL. */
	public static ImageIcon getIcon(URL url) {
		BufferedImage bi = createBufferedImage(url);
		if (bi == null)
			throw new IllegalArgumentException("Unreadable icon: " + url);
		return new ImageIcon(bi);
	}

	/** Scales the image down to fit inside {@link #maximumSize}; smaller images are returned as they are. */
	static BufferedImage limit(BufferedImage bi) {
		Dimension max = maximumSize;
		// Read once into a local so a concurrent change of maximumSize cannot mix two limits.
		if (bi == null || max == null || (bi.getWidth() <= max.width && bi.getHeight() <= max.height))
			return bi;
		return createScaledImage(bi, max.width, max.height, true, false);
	}

	/**
	 * Returns the image scaled to the given size, or, when <code>proportional</code>, to the
	 * largest size inside it that keeps the image's proportions.
	 * 
	 * @param checkIn whether the source image is checked in to the pool afterwards
	 */
	public static BufferedImage createScaledImage(BufferedImage bi, int width, int height, boolean proportional, boolean checkIn) {
		int w = width, h = height;
		if (proportional) {
			// For example, 4000x3000 into 2048x2048 gives a ratio of min(0.512, 0.683) = 0.512, so
			// the result is 2048x1536.
			double ratio = Math.min(width / (double) bi.getWidth(), height / (double) bi.getHeight());
			w = Math.max(1, (int) Math.round(bi.getWidth() * ratio));
			h = Math.max(1, (int) Math.round(bi.getHeight() * ratio));
		}
		// ARGB whenever the source has alpha, RGB otherwise, whatever the source's own type.
		BufferedImage scaled = new BufferedImage(w, h, bi.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		BufferedImage src = bi;
		// Halving first keeps detail when shrinking a lot, which one bicubic pass loses.
		while (src.getWidth() / 2 >= w && src.getHeight() / 2 >= h) {
			// For example, 8000 wide down to 1000 halves to 4000, 2000 and then 1000, and the
			// final draw is one to one. 4000 down to 2048 does no halving.
			BufferedImage half = new BufferedImage(src.getWidth() / 2, src.getHeight() / 2, scaled.getType());
			Graphics2D g2 = half.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.drawImage(src, 0, 0, half.getWidth(), half.getHeight(), null);
			g2.dispose();
			src = half;
		}
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		// Only the original is checked in, after it has been drawn. The intermediate halves are
		// left to the collector.
		if (checkIn)
			checkinImage(bi);
		return scaled;
	}

	/** Checks out a cleared (transparent) TYPE_INT_ARGB image. */
	public static BufferedImage checkoutImage(int width, int height) {
		return checkoutImage(width, height, BufferedImage.TYPE_INT_ARGB, true);
	}

	/** Checks out an image whose pixels may hold what a previous user left. */
	public static BufferedImage checkoutImage(int width, int height, int type) {
		return checkoutImage(width, height, type, false);
	}

	/**
	 * Returns an image of the given size and type from the pool, or a new one. It should be
	 * given back with {@link #checkinImage(BufferedImage)} once it is no longer used.
	 * 
	 * @param clear whether the pixels are cleared to transparent (black where there is no alpha)
	 * @throws IllegalArgumentException if the width or height is not positive
	 */
	public static BufferedImage checkoutImage(int width, int height, int type, boolean clear) {
		if (width <= 0 || height <= 0)
			throw new IllegalArgumentException("Image size " + width + "x" + height);
		BufferedImage bi = null;
		synchronized (pool) {
			List<SoftReference<BufferedImage>> list = pool.get(key(width, height, type));
			// Takes the most recent image first, skipping references the collector has cleared.
			while (bi == null && list != null && !list.isEmpty())
				bi = list.remove(list.size() - 1).get();
		}
		if (bi == null)
			return new BufferedImage(width, height, type);
		if (clear) {
			Graphics2D g = bi.createGraphics();
			// Clear sets every pixel to zero: transparent with alpha, black without.
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, width, height);
			g.dispose();
		}
		return bi;
	}

	/** Gives an image back to the pool; null is ignored, and the image must not be used afterwards. */
	public static void checkinImage(BufferedImage bi) {
		// Custom types are not pooled, since the type number alone cannot tell their layouts
		// apart.
		if (bi == null || bi.getType() == BufferedImage.TYPE_CUSTOM || bi.getWidth() > POOL_MAX_SIDE || bi.getHeight() > POOL_MAX_SIDE)
			return;
		synchronized (pool) {
			String key = key(bi.getWidth(), bi.getHeight(), bi.getType());
			List<SoftReference<BufferedImage>> list = pool.get(key);
			if (list == null)
				pool.put(key, list = new ArrayList<SoftReference<BufferedImage>>());
			// Drops cleared references. An image already pooled is not added twice, which would
			// hand it out to two users.
			for (Iterator<SoftReference<BufferedImage>> i = list.iterator(); i.hasNext();) {
				BufferedImage b = i.next().get();
				if (b == null)
					i.remove();
				else if (b == bi)
					return;
			}
			if (list.size() < POOL_MAX_PER_SIZE)
				list.add(new SoftReference<BufferedImage>(bi));
		}
	}

	private static String key(int w, int h, int type) {
		// For example, "640x480:2" for a TYPE_INT_ARGB image of 640 by 480.
		return w + "x" + h + ":" + type;
	}

	/** Writes the image as a JPEG of default quality. Transparent areas become white. */
	public static void writeJPEG(BufferedImage image, OutputStream out) throws IOException {
		writeJPEGTo(image, out, null);
	}

	/**
	 * Writes the image as a JPEG file. Transparent areas become white.
	 * 
	 * @param quality from 0 to 1, or null for the default quality
	 */
	public static void writeJPEG(BufferedImage image, File file, Float quality) throws IOException {
		// An ImageIO file stream does not truncate, so an older, longer file would otherwise keep
		// bytes past the new end.
		file.delete();
		ImageOutputStream out = ImageIO.createImageOutputStream(file);
		// ImageIO returns null when no provider can write to the file.
		if (out == null)
			throw new IOException("Cannot write " + file);
		try {
			writeJPEGTo(image, out, quality);
		} finally {
			out.close();
		}
	}

	private static void writeJPEGTo(BufferedImage image, Object output, Float quality) throws IOException {
		// JPEG has no alpha. Drawing onto white keeps transparent areas from turning black.
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
		g.drawImage(image, 0, 0, null);
		g.dispose();
		// next() throws NoSuchElementException when no JPEG writer is installed.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		// A stream handed in stays open for the caller; only a stream made here is closed.
		ImageOutputStream ios = output instanceof ImageOutputStream ? (ImageOutputStream) output
				: ImageIO.createImageOutputStream(output);
		try {
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			if (quality != null) {
				// The quality is only honoured in explicit mode.
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				param.setCompressionQuality(quality.floatValue());
			}
			writer.write(null, new IIOImage(rgb, null, null), param);
		} finally {
			writer.dispose();
			if (ios != output)
				ios.close();
		}
	}
}

package com.t4l.raster.filters;

import com.t4l.util.Strings;

import java.awt.image.BufferedImage;

/** Helpers for image filters. */
public class ImageFilterUtilities {

	/** The name to show for a filter name such as "Chromakey": the strings table's "ImageFilter.&lt;name&gt;". */
	public static String getLocalizedName(String name) {
		return Strings.Get("ImageFilter." + name);
	}

	/** The image's pixels as non-premultiplied ARGB values, row by row. */
	static int[] getPixels(BufferedImage image) {
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	/**
	 * Writes argb back row by row; it must hold at least width times height values.
	 */
	static void setPixels(BufferedImage image, int[] argb) {
		image.setRGB(0, 0, image.getWidth(), image.getHeight(), argb, 0, image.getWidth());
	}

	/**
	 * Rounds to the nearest int within 0 to 255: 127.6 gives 128, -3 gives 0 and 300 gives 255.
	 */
	static int clamp(double v) {
		return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5);
	}
}

package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/** Inverts the colours of an image, keeping its transparency. */
public class Negative implements ImageFilter {

	public String getName() {
		return "Negative";
	}

	public void filter(BufferedImage image) {
		int[] p = ImageFilterUtilities.getPixels(image);
		for (int a = 0; a < p.length; a++)
			p[a] = (p[a] & 0xff000000) | (~p[a] & 0xffffff);
		ImageFilterUtilities.setPixels(image, p);
	}
}

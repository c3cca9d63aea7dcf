package com.t4l.image.pixel;

import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/** Scaling of sizes and images that keeps their proportions. */
public class Scaling {

	/** Returns the size scaled up or down, keeping its proportions, to fit inside <code>bounds</code>. */
	public static Dimension scaleDimensionsProportionally(Dimension size, Dimension bounds) {
		// Unlike scaleProportionally, this may enlarge the size to fill the bounds.
		return MiscAWT.scaleInto(size, bounds);
	}

	/**
	 * Returns the image scaled down, keeping its proportions, to fit inside <code>maxSize</code>;
	 * an image that already fits is returned as it is.
	 */
	public static BufferedImage scaleProportionally(BufferedImage image, Dimension maxSize) {
		// An image that fits is returned itself, not a copy.
		if (image.getWidth() <= maxSize.width && image.getHeight() <= maxSize.height)
			return image;
		return ImageUtilities.createScaledImage(image, maxSize.width, maxSize.height, true, false);
	}
}

package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/** An operation on the pixels of an image, such as a colour adjustment or a chroma key. */
public interface ImageFilter {
	/**
	 * The key under which a document keeps the filter applied to all of it (a {@link Chromakey}
	 * in Frames), or no value when there is none.
	 */
	public static final String IMAGEFILTER_GLOBAL_KEY = "ImageFilter.global";

	/**
	 * The filter's name, which is not translated; {@link ImageFilterUtilities#getLocalizedName(String)}
	 * gives the name to show.
	 */
	public String getName();

	/** Filters the image's pixels in place. */
	public void filter(BufferedImage image);
}

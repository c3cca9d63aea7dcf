package com.t4l.image;

/** Settings for SVG images. */
public class SVGImageToolkit {
	/**
	 * Whether an SVG file may be turned into a bitmap image when it is imported; programs that
	 * keep vector art as vectors leave this false.
	 */
	public static boolean RASTERIZE_OK = false;
}

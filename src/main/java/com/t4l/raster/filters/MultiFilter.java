package com.t4l.raster.filters;

import java.awt.Color;

/**
 * A filter combining a chroma key with colour adjustments: lightness, brightness, contrast,
 * saturation, hue and sharpness. Each adjustment runs from -1 to 1, with 0 leaving the image
 * unchanged.
 */
public interface MultiFilter extends ImageFilter {

	public boolean isChromaKeying();

	public void setChromaKeying(boolean b);

	public Color getChromaKeyColor();

	public void setChromaKeyColor(Color c);

	/** The chroma key tolerance, from -1 (only the key colour itself) to 1 (the widest). */
	public float getChromaRange();

	/**
	 * Expects a value from -1 to 1, as getChromaRange returns.
	 */
	public void setChromaRange(float f);

	/**
	 * True while the chroma settings are inherited from the filter of the document (or of an
	 * enclosing group) rather than chosen for this filter.
	 */
	public boolean isChromaDefaults();

	public void setChromaDefaults(boolean b);

	/** True when the chroma key settings of both filters are the same. */
	public boolean chromaEquals(MultiFilter f);

	public float getLightness();

	public void setLightness(float f);

	public float getBrightness();

	public void setBrightness(float f);

	public float getContrast();

	public void setContrast(float f);

	public float getSaturate();

	public void setSaturate(float f);

	public float getHue();

	/**
	 * Like the other adjustments, runs from -1 to 1, with 0 leaving the hue unchanged.
	 */
	public void setHue(float f);

	public float getSharpen();

	public void setSharpen(float f);

	/** True when the filter changes anything: keying is on or an adjustment is not 0. */
	public boolean isUsed();

	/**
	 * Made public here so a filter can be copied through this interface; Object's own clone is
	 * protected.
	 */
	public Object clone();
}

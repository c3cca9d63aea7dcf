package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ChromakeyEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * Green-screen removal: pixels whose colour is near the key colour become transparent. Nearness
 * is measured mostly in chroma (hue and saturation, as Cb and Cr), with brightness counting a
 * third as much, so a key colour lit unevenly is still removed. Pixels just outside the tolerance
 * are made partly transparent, which softens the cut-out edge.
 */
public class Chromakey implements ImageFilter, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	/** The tolerance at a range of 1, as a share of the largest colour distance. */
	static final double MAX_TOLERANCE = 0.5;

	boolean chromaKeying = false;
	Color keyColor = Color.green;
	float range = -0.5f;
	boolean globalKey = true;

	public String getName() {
		return "Chromakey";
	}

	public boolean isChromaKeying() {
		return chromaKeying;
	}

	public void setChromaKeying(boolean b) {
		chromaKeying = b;
	}

	public Color getChromaKeyColor() {
		return keyColor;
	}

	public void setChromaKeyColor(Color c) {
		keyColor = c;
	}

	/** The tolerance, from -1 (only the key colour itself) to 1 (the widest). */
	public float getChromaRange() {
		return range;
	}

	public void setChromaRange(float f) {
		range = Math.max(-1, Math.min(1, f));
	}

	/** True when the key applies to the whole document, false for one member. */
	public boolean isGlobalKey() {
		return globalKey;
	}

	public void setGlobalKey(boolean b) {
		globalKey = b;
	}

	/** Removes the key colour from the image when keying is on. */
	public void filter(BufferedImage image) {
		if (!chromaKeying)
			return;
		int[] p = ImageFilterUtilities.getPixels(image);
		key(p, keyColor, range);
		ImageFilterUtilities.setPixels(image, p);
	}

	public boolean supportsPreview() {
		return true;
	}

	/**
	 * Filters a preview. <code>dest</code> already holds the pixels of <code>src</code> as they
	 * are shown (possibly scaled); a chroma key works pixel by pixel, so it filters
	 * <code>dest</code> in place whatever its scale.
	 * 
	 * @param region the area of src that dest shows, or null for all of it
	 * @param zoom the scale dest shows src at
	 * @return true when dest was filtered, false when keying is off and dest shows the unfiltered image
	 */
	public boolean previewFilter(BufferedImage src, BufferedImage dest, Rectangle region, double zoom) {
		if (!chromaKeying)
			return false;
		filter(dest);
		return true;
	}

	/** An editor of this filter's settings. */
	public ImageFilterEditor getEditor() {
		ImageFilterEditor e = new ChromakeyEditor();
		e.setImageFilter(this);
		return e;
	}

	/** A multi-filter that keys like this filter and adjusts nothing else. */
	public MultiFilter createAsMultiFilter() {
		BasicMultiFilter f = new BasicMultiFilter();
		f.setChromaKeying(chromaKeying);
		f.setChromaKeyColor(keyColor);
		f.setChromaRange(range);
		f.setChromaDefaults(false);
		return f;
	}

	/** True when the multi-filter keys with the same settings. */
	public boolean chromaEquals(MultiFilter f) {
		return f != null && f.isChromaKeying() == chromaKeying && f.getChromaRange() == range && f.getChromaKeyColor().equals(keyColor);
	}

	/**
	 * Copies the chroma settings of the first Chromakey or MultiFilter in <code>source</code>
	 * into every Chromakey and MultiFilter of <code>dest</code>. Nothing changes when source is
	 * null or holds neither.
	 */
	public static void replaceChromaValues(ImageFilter[] source, ImageFilter[] dest) {
		// Only the first Chromakey or MultiFilter in source is used; the return below ends the
		// loop after it.
		for (int a = 0; source != null && a < source.length; a++) {
			ImageFilter s = source[a];
			if (!(s instanceof Chromakey || s instanceof MultiFilter))
				continue;
			// A Chromakey's fields are read directly, and a MultiFilter's through its getters.
			boolean keying = s instanceof Chromakey ? ((Chromakey) s).chromaKeying : ((MultiFilter) s).isChromaKeying();
			Color color = s instanceof Chromakey ? ((Chromakey) s).keyColor : ((MultiFilter) s).getChromaKeyColor();
			float r = s instanceof Chromakey ? ((Chromakey) s).range : ((MultiFilter) s).getChromaRange();
			for (ImageFilter d : dest) {
				if (d instanceof Chromakey) {
					((Chromakey) d).setChromaKeying(keying);
					((Chromakey) d).setChromaKeyColor(color);
					((Chromakey) d).setChromaRange(r);
				} else if (d instanceof MultiFilter) {
					((MultiFilter) d).setChromaKeying(keying);
					((MultiFilter) d).setChromaKeyColor(color);
					((MultiFilter) d).setChromaRange(r);
				}
			}
			return;
		}
	}

	/** Makes the pixels near the key colour transparent; see the class comment. */
	static void key(int[] argb, Color key, float range) {
		// The range maps linearly onto the tolerance: −1 gives 0, 0 gives 0.25, 1 gives 0.5, and
		// the default −0.5 gives 0.125.
		double tolerance = (range + 1) / 2 * MAX_TOLERANCE;
		// The soft band widens with the tolerance and never drops below 0.02. At 0.125 it is
		// 0.05125.
		double soft = 0.25 * tolerance + 0.02;
		double[] k = ycc(key.getRGB());
		for (int a = 0; a < argb.length; a++) {
			// The unsigned shift gives alpha as 0 to 255 instead of a negative number.
			int alpha = argb[a] >>> 24;
			// Pixels that are already fully transparent are left as they are.
			if (alpha == 0)
				continue;
			double[] c = ycc(argb[a]);
			// The luma difference is halved, so it counts half as much as each chroma difference.
			double dy = (c[0] - k[0]) / 2, dcb = c[1] - k[1], dcr = c[2] - k[2];
			// Dividing by 382.5 turns the distance into the share that the tolerance is measured
			// in.
			double d = Math.sqrt(dy * dy + dcb * dcb + dcr * dcr) / (255 * 1.5);
			// The colour is kept and only alpha is cleared.
			if (d <= tolerance)
				argb[a] &= 0xffffff;
			else if (d < tolerance + soft)
				argb[a] = ((int) (alpha * (d - tolerance) / soft) << 24) | (argb[a] & 0xffffff);
		}
	}

	private static double[] ycc(int rgb) {
		int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
		// These are YCbCr weights: Y runs 0 to 255, and Cb and Cr about −127.5 to 127.5.
		return new double[] { 0.299 * r + 0.587 * g + 0.114 * b, -0.1687 * r - 0.3313 * g + 0.5 * b, 0.5 * r - 0.4187 * g - 0.0813 * b };
	}

	public Chromakey clone() {
		try {
			return (Chromakey) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Chromakey))
			return false;
		Chromakey c = (Chromakey) obj;
		// Unlike chromaEquals, equality here also counts globalKey.
		return c.chromaKeying == chromaKeying && c.range == range && c.globalKey == globalKey && c.keyColor.equals(keyColor);
	}

	public int hashCode() {
		return keyColor.hashCode() + Float.floatToIntBits(range) + (chromaKeying ? 1 : 0) + (globalKey ? 2 : 0);
	}
}

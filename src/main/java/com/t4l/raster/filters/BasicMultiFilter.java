/*
 * Setters clamp every adjustment and the chroma range to -1..1; the key colour is stored as given.
 * filter reads the pixels once, keys them, adjusts colour in one pass per pixel, sharpens into a
 * fresh array and writes back once. When keying is off and every adjustment is 0, the image is
 * left untouched. Clones copy the fields shallowly.
 */
package com.t4l.raster.filters;

import com.t4l.raster.looks.LookImageFilter;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * The multi-filter: keys out the chroma key colour, then adjusts the colours in this order:
 * lightness (towards white or black), brightness (added), contrast (around middle grey),
 * saturation (away from or towards grey), hue (turned by up to half the colour wheel), and
 * finally sharpens (or, below 0, blurs). Transparency is kept except where keyed out.
 */
public class BasicMultiFilter implements MultiFilter, LookImageFilter, Cloneable {
	/**
	 * chromaDefaults only takes part in equals; filtering ignores it.
	 */
	boolean chromaKeying = false, chromaDefaults = true;
	Color keyColor = Color.green;
	/**
	 * Passed to Chromakey.key, where -0.5 gives a tolerance of (−0.5 + 1) / 2 × 0.5 = 0.125.
	 */
	float range = -0.5f;
	float lightness, brightness, contrast, saturate, hue, sharpen;

	public String getName() {
		return "MultiFilter";
	}

	public MultiFilter createMultiFilter() {
		return clone();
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

	public float getChromaRange() {
		return range;
	}

	public void setChromaRange(float f) {
		range = limit(f);
	}

	public boolean isChromaDefaults() {
		return chromaDefaults;
	}

	public void setChromaDefaults(boolean b) {
		chromaDefaults = b;
	}

	public boolean chromaEquals(MultiFilter f) {
		return f != null && f.isChromaKeying() == chromaKeying && f.getChromaRange() == range && f.getChromaKeyColor().equals(keyColor);
	}

	public float getLightness() {
		return lightness;
	}

	public void setLightness(float f) {
		lightness = limit(f);
	}

	public float getBrightness() {
		return brightness;
	}

	public void setBrightness(float f) {
		brightness = limit(f);
	}

	public float getContrast() {
		return contrast;
	}

	public void setContrast(float f) {
		contrast = limit(f);
	}

	public float getSaturate() {
		return saturate;
	}

	public void setSaturate(float f) {
		saturate = limit(f);
	}

	public float getHue() {
		return hue;
	}

	public void setHue(float f) {
		hue = limit(f);
	}

	public float getSharpen() {
		return sharpen;
	}

	public void setSharpen(float f) {
		sharpen = limit(f);
	}

	private static float limit(float f) {
		return Math.max(-1, Math.min(1, f));
	}

	public boolean isUsed() {
		return chromaKeying || lightness != 0 || brightness != 0 || contrast != 0 || saturate != 0 || hue != 0 || sharpen != 0;
	}

	public void filter(BufferedImage image) {
		if (!isUsed())
			return;
		int[] p = ImageFilterUtilities.getPixels(image);
		if (chromaKeying)
			Chromakey.key(p, keyColor, range);
		if (lightness != 0 || brightness != 0 || contrast != 0 || saturate != 0 || hue != 0)
			adjust(p);
		// Sharpening writes to a new array because each output pixel reads its neighbours'
		// unsharpened values.
		if (sharpen != 0)
			p = sharpen(p, image.getWidth(), image.getHeight());
		ImageFilterUtilities.setPixels(image, p);
	}

	private void adjust(int[] p) {
		// The contrast factor runs from 0 at -1 (everything mid grey), through 1 at 0, to 1 / 0.05
		// = 20 at 1. At 0.5 it is 1 / (1 − 0.475) ≈ 1.905.
		double factor = contrast < 0 ? 1 + contrast : 1 / (1 - 0.95 * contrast);
		float[] hsb = new float[3];
		for (int a = 0; a < p.length; a++) {
			double[] c = { (p[a] >> 16) & 0xff, (p[a] >> 8) & 0xff, p[a] & 0xff };
			for (int i = 0; i < 3; i++) {
				// Lightness 0.5 moves 100 halfway to white, giving 177.5. Lightness -0.5 moves it
				// halfway to black, giving 50.
				c[i] = lightness > 0 ? c[i] + (255 - c[i]) * lightness : c[i] * (1 + lightness);
				// Brightness is added before the stretch around 127.5. 177.5 at factor 1.905
				// becomes 50 × 1.905 + 127.5 ≈ 222.7, later clamped to 0..255.
				c[i] = (c[i] + 255 * brightness - 127.5) * factor + 127.5;
			}
			// Luma-weighted grey. A saturation of -1 collapses the pixel to this grey, and +1
			// doubles each channel's distance from it.
			double gray = 0.299 * c[0] + 0.587 * c[1] + 0.114 * c[2];
			int r = ImageFilterUtilities.clamp(gray + (c[0] - gray) * (1 + saturate));
			int g = ImageFilterUtilities.clamp(gray + (c[1] - gray) * (1 + saturate));
			int b = ImageFilterUtilities.clamp(gray + (c[2] - gray) * (1 + saturate));
			int rgb = (r << 16) | (g << 8) | b;
			if (hue != 0) {
				Color.RGBtoHSB(r, g, b, hsb);
				// hue / 2 turns the hue by up to half the wheel. HSBtoRGB takes only the fraction,
				// so the hue wraps around.
				rgb = Color.HSBtoRGB(hsb[0] + hue / 2, hsb[1], hsb[2]);
			}
			// HSBtoRGB returns a fully opaque alpha, so the pixel's own alpha is put back here.
			p[a] = (p[a] & 0xff000000) | (rgb & 0xffffff);
		}
	}

	/** Unsharp masking against a 3x3 box blur; below 0 the blur itself is blended in. */
	private int[] sharpen(int[] p, int w, int h) {
		int[] out = new int[p.length];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int[] sum = new int[3];
				int n = 0;
				// The window is cut at the image edges, so n counts 4 cells in a corner, 6 on an
				// edge and 9 inside.
				for (int y2 = Math.max(0, y - 1); y2 <= Math.min(h - 1, y + 1); y2++) {
					for (int x2 = Math.max(0, x - 1); x2 <= Math.min(w - 1, x + 1); x2++, n++) {
						int q = p[y2 * w + x2];
						sum[0] += (q >> 16) & 0xff;
						sum[1] += (q >> 8) & 0xff;
						sum[2] += q & 0xff;
					}
				}
				int c = p[y * w + x], rgb = 0;
				for (int i = 0; i < 3; i++) {
					int shift = 16 - 8 * i;
					double v = (c >> shift) & 0xff, blur = sum[i] / (double) n;
					// At sharpen 1, v = 150 with blur 120 becomes 150 + 2 × 30 = 210. At -1 the
					// pixel becomes the blur itself.
					v = sharpen > 0 ? v + 2 * sharpen * (v - blur) : v + -sharpen * (blur - v);
					rgb |= ImageFilterUtilities.clamp(v) << shift;
				}
				out[y * w + x] = (c & 0xff000000) | rgb;
			}
		}
		return out;
	}

	public BasicMultiFilter clone() {
		try {
			return (BasicMultiFilter) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof BasicMultiFilter))
			return false;
		BasicMultiFilter f = (BasicMultiFilter) obj;
		return chromaEquals(f) && f.chromaDefaults == chromaDefaults && f.lightness == lightness && f.brightness == brightness
				&& f.contrast == contrast && f.saturate == saturate && f.hue == hue && f.sharpen == sharpen;
	}

	public int hashCode() {
		// The float settings are summed before taking their bits, so equal filters hash alike. The
		// keying flag and chromaDefaults are left out, so unequal filters may share a hash.
		return keyColor.hashCode() + Float.floatToIntBits(range + lightness + brightness + contrast + saturate + hue + sharpen);
	}
}

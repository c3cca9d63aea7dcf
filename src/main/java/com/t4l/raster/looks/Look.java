package com.t4l.raster.looks;

import com.t4l.raster.filters.BasicMultiFilter;
import com.t4l.raster.filters.MultiFilter;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

/**
 * How a member's image is dressed when drawn: a colour filter, then a mask (oval or rounded
 * rectangle), a soft edge, a border, and an effect (a drop shadow or a reflection). The settings
 * are properties named "&lt;part&gt;-&lt;setting&gt;":
 * <ul>
 * <li>border-active, border-width (pixels, 4), border-color (black)</li>
 * <li>mask-active, mask-shape ("oval" or "roundrect"), mask-corner (pixels, 20)</li>
 * <li>edge-active, edge-width (pixels the edge fades over, 10)</li>
 * <li>effect-active, effect-type ("drop" or "reflection"), effect-offset (pixels, 6), effect-blur
 * (pixels, 6), effect-opacity (0 to 1, 0.5), effect-color (black)</li>
 * <li>transform-perspective-active, kept for the members that tilt their image in perspective</li>
 * </ul>
 * A part is drawn only while its "-active" property is true.
 */
public class Look implements Cloneable {

	/** One part of a look (border, mask, edge, effect): a view of the properties with its prefix. */
	public class Part {
		final String name;

		Part(String name) {
			this.name = name;
		}

		public boolean isActive() {
			// Only a stored Boolean.TRUE counts; a missing property or any other value means
			// inactive.
			return Boolean.TRUE.equals(properties.get(name + "-active"));
		}

		public void setActive(boolean b) {
			properties.put(name + "-active", Boolean.valueOf(b));
		}

		/** The part's setting, or the default when it is not set. */
		Object get(String setting, Object defaultValue) {
			// Settings are keyed as part name, dash, setting, as in "border-width".
			Object v = properties.get(name + "-" + setting);
			return v == null ? defaultValue : v;
		}

		float getFloat(String setting, float defaultValue) {
			// A stored value that is not a Number throws ClassCastException.
			return ((Number) get(setting, defaultValue)).floatValue();
		}

		/**
		 * The part's own entries, such as "mask-shape" and "mask-corner"; equals and hashCode
		 * compare these, so parts of different looks match by content.
		 */
		private Hashtable<String, Object> subset() {
			Hashtable<String, Object> h = new Hashtable<String, Object>();
			for (Map.Entry<String, Object> e : properties.entrySet()) {
				if (e.getKey().startsWith(name + "-"))
					h.put(e.getKey(), e.getValue());
			}
			return h;
		}

		/** Parts are equal when they are the same part with the same settings. */
		public boolean equals(Object obj) {
			return obj instanceof Part && ((Part) obj).name.equals(name) && ((Part) obj).subset().equals(subset());
		}

		public int hashCode() {
			return subset().hashCode();
		}
	}

	Hashtable<String, Object> properties = new Hashtable<String, Object>();
	BasicMultiFilter filter = new BasicMultiFilter();

	public Look() {
	}

	public Look(Map<String, ?> properties) {
		setProperties(properties);
	}

	/** Sets several properties; a null value removes one. */
	public void setProperties(Map<String, ?> map) {
		for (Map.Entry<String, ?> e : map.entrySet()) {
			// Hashtable refuses null values, so null is taken to mean removal.
			if (e.getValue() == null)
				properties.remove(e.getKey());
			else
				properties.put(e.getKey(), e.getValue());
		}
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public Part getBorder() {
		return new Part("border");
	}

	public Part getMask() {
		return new Part("mask");
	}

	public Part getEdge() {
		return new Part("edge");
	}

	public Part getEffect() {
		return new Part("effect");
	}

	public LookImageFilter getImageFilter() {
		return filter;
	}

	/** Uses a copy of the multi-filter's settings as this look's filter. */
	public void setImageFilter(MultiFilter f) {
		// Copies each setting into a new filter so later changes to f do not reach this look.
		BasicMultiFilter b = new BasicMultiFilter();
		b.setChromaKeying(f.isChromaKeying());
		b.setChromaKeyColor(f.getChromaKeyColor());
		b.setChromaRange(f.getChromaRange());
		b.setChromaDefaults(f.isChromaDefaults());
		b.setLightness(f.getLightness());
		b.setBrightness(f.getBrightness());
		b.setContrast(f.getContrast());
		b.setSaturate(f.getSaturate());
		b.setHue(f.getHue());
		b.setSharpen(f.getSharpen());
		filter = b;
	}

	/** True when both looks dress an image alike: same border, mask, edge, effect and transform (the filter is not compared). */
	public boolean isEquivalentTo(Look l) {
		// The transform part holds transform-perspective-active.
		return l != null && getBorder().equals(l.getBorder()) && getMask().equals(l.getMask()) && getEdge().equals(l.getEdge())
				&& getEffect().equals(l.getEffect()) && new Part("transform").equals(l.new Part("transform"));
	}

	public Look clone() {
		try {
			Look l = (Look) super.clone();
			// The clone gets its own property table, so setting a property on one look leaves the
			// other alone.
			l.properties = new Hashtable<String, Object>(properties);
			l.filter = filter.clone();
			return l;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The room the effect needs around the image: {@link #apply(BufferedImage)} adds this much on each side. */
	public Insets getPadding(int width, int height) {
		Part e = getEffect();
		if (!e.isActive())
			return new Insets(0, 0, 0, 0);
		// Blur and offset are cut to whole pixels.
		int blur = (int) e.getFloat("blur", 6), offset = (int) e.getFloat("offset", 6);
		if ("reflection".equals(e.get("type", "drop")))
			return new Insets(0, 0, height / 2 + offset, 0);
		// The shadow is shifted down and right by offset and spread by blur: blur 6 and offset 6
		// give 0, 0, 12, 12; blur 10 and offset 4 give 6, 6, 14, 14.
		return new Insets(Math.max(0, blur - offset), Math.max(0, blur - offset), blur + offset, blur + offset);
	}

	/**
	 * Returns a new image: the source filtered and dressed by the active parts, with
	 * {@link #getPadding(int, int)} added around it for the effect.
	 */
	public BufferedImage apply(BufferedImage src) {
		int w = src.getWidth(), h = src.getHeight();
		// An ARGB copy leaves src unchanged and gives the filter and mask an alpha channel to work
		// on.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.drawImage(src, 0, 0, null);
		g.dispose();
		// Filtered before masking, so the border and edges are drawn in their own colours.
		filter.filter(img);
		Shape outline = new Rectangle2D.Double(0, 0, w, h);
		if (getMask().isActive()) {
			float corner = getMask().getFloat("corner", 20);
			// corner is a radius, while RoundRectangle2D takes arc diameters, hence doubled.
			outline = "roundrect".equals(getMask().get("shape", "oval")) ? new RoundRectangle2D.Double(0, 0, w, h, corner * 2, corner * 2)
					: new Ellipse2D.Double(0, 0, w, h);
			BufferedImage maskImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			g = maskImage.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.fill(outline);
			// SrcIn keeps the image only inside the filled outline, with its antialiased alpha.
			g.setComposite(AlphaComposite.SrcIn);
			g.drawImage(img, 0, 0, null);
			g.dispose();
			img = maskImage;
		}
		if (getEdge().isActive())
			featherEdges(img, outline, getEdge().getFloat("width", 10));
		if (getBorder().isActive()) {
			float bw = getBorder().getFloat("width", 4);
			g = img.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor((Color) getBorder().get("color", Color.black));
			// The stroke is centred on the outline and the clip keeps its inner half, so the
			// visible border is bw wide.
			g.setStroke(new BasicStroke(bw * 2));
			g.setClip(outline);
			g.draw(outline);
			g.dispose();
		}
		return getEffect().isActive() ? addEffect(img) : img;
	}

	/** Fades the alpha to 0 over the given width inside the outline. */
	private static void featherEdges(BufferedImage img, Shape outline, float width) {
		int w = img.getWidth(), h = img.getHeight(), steps = Math.max(1, Math.round(width));
		BufferedImage ramp = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = ramp.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.black);
		g.fill(outline);
		// Src replaces rather than blends, so each later, narrower ring overwrites the wider ones;
		// alpha rises with depth, and with 10 steps a pixel 3 inside gets 76.
		g.setComposite(AlphaComposite.Src);
		for (int a = 0; a < steps; a++) {
			g.setColor(new Color(0, 0, 0, 255 * (steps - a) / steps));
			g.setStroke(new BasicStroke(2 * (steps - a)));
			g.setClip(outline);
			g.draw(outline);
		}
		g.dispose();
		int[] p = img.getRGB(0, 0, w, h, null, 0, w);
		int[] r = ramp.getRGB(0, 0, w, h, null, 0, w);
		for (int a = 0; a < p.length; a++)
			p[a] = (((p[a] >>> 24) * (r[a] >>> 24) / 255) << 24) | (p[a] & 0xffffff);
		img.setRGB(0, 0, w, h, p, 0, w);
	}

	private BufferedImage addEffect(BufferedImage img) {
		Part e = getEffect();
		int w = img.getWidth(), h = img.getHeight();
		Insets pad = getPadding(w, h);
		int offset = (int) e.getFloat("offset", 6), blur = Math.max(0, (int) e.getFloat("blur", 6));
		float opacity = e.getFloat("opacity", 0.5f);
		BufferedImage out = new BufferedImage(w + pad.left + pad.right, h + pad.top + pad.bottom, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		if ("reflection".equals(e.get("type", "drop"))) {
			BufferedImage reflection = new BufferedImage(w, h / 2, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = reflection.createGraphics();
			// Flips about the image height; the half-height target keeps only the bottom half,
			// mirrored.
			g2.drawImage(img, new AffineTransform(1, 0, 0, -1, 0, h), null);
			g2.setComposite(AlphaComposite.DstIn);
			// DstIn with the gradient fades the reflection from opacity at its top to clear at
			// h/2.
			g2.setPaint(new GradientPaint(0, 0, new Color(0, 0, 0, Math.round(255 * opacity)), 0, h / 2, new Color(0, 0, 0, 0)));
			g2.fillRect(0, 0, w, h / 2);
			g2.dispose();
			// Padding is only at the bottom for a reflection, so the image sits at 0,0 and the
			// reflection offset pixels below it.
			g.drawImage(reflection, 0, h + offset, null);
		} else {
			BufferedImage shadow = new BufferedImage(out.getWidth(), out.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = shadow.createGraphics();
			g2.drawImage(img, pad.left + offset, pad.top + offset, null);
			// SrcIn recolours the copy with the effect colour, its alpha the image alpha times
			// opacity.
			g2.setComposite(AlphaComposite.SrcIn);
			Color c = (Color) e.get("color", Color.black);
			g2.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(255 * opacity)));
			g2.fillRect(0, 0, shadow.getWidth(), shadow.getHeight());
			g2.dispose();
			if (blur > 0) {
				// A box blur done as two one-dimensional passes; blur 6 gives 13 taps of 1/13
				// each.
				int size = 2 * blur + 1;
				float[] k = new float[size];
				Arrays.fill(k, 1f / size);
				// EDGE_NO_OP leaves pixels within blur of the image border unblurred.
				ConvolveOp across = new ConvolveOp(new Kernel(size, 1, k), ConvolveOp.EDGE_NO_OP, null);
				ConvolveOp down = new ConvolveOp(new Kernel(1, size, k), ConvolveOp.EDGE_NO_OP, null);
				shadow = down.filter(across.filter(shadow, null), null);
			}
			g.drawImage(shadow, 0, 0, null);
		}
		// The image is drawn last, over the effect.
		g.drawImage(img, pad.left, pad.top, null);
		g.dispose();
		return out;
	}
}

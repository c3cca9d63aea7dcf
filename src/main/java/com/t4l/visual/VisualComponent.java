package com.t4l.visual;

import com.t4l.awt.Cacheable;
import com.t4l.html.Hyperlink;
import com.t4l.tree.DocumentNode;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Something painted on a page or frame: the canvas itself and every member on it. It paints itself
 * with a Graphics2D, knows its bounds in canvas coordinates, releases its heavy data (decoded
 * images) and takes it back (caching), carries the flags the editors read (locked, protected, cloneable, scalable) and a
 * link.
 */
public abstract class VisualComponent extends DocumentNode implements Cacheable {
	/** The tick (a percent of the canvas's duration) that shows a canvas in its final, still state. */
	public static final float DEFAULT_TICK = 100f;

	/**
	 * Values of these keys must be Strings; a RenderingHints map rejects any other value.
	 */
	static class Key extends RenderingHints.Key {
		private final String name;

		/**
		 * The id must be unique among instances of this class, because RenderingHints.Key throws
		 * when the same id is used twice.
		 */
		Key(int id, String name) {
			super(id);
			this.name = name;
		}

		public boolean isCompatibleValue(Object val) {
			return val instanceof String;
		}

		public String toString() {
			return name;
		}
	}

	/** Set while a movie or preview plays: members skip work only an editor needs. */
	public static final RenderingHints.Key KEY_PLAYBACK_MODE = new Key(0, "playback mode");
	public static final Object VALUE_PLAYBACK_MODE_TRUE = "playback";
	/** Set while printing. */
	public static final RenderingHints.Key KEY_PRINTING = new Key(1, "printing");
	public static final Object VALUE_PRINTING_TRUE = "printing";
	/** Which objects are painted; with VALUE_RENDER_SELECTED_OBJECTS only the objects themselves, not the canvas background behind them. */
	public static final RenderingHints.Key KEY_RENDER_OBJECTS = new Key(2, "render objects");
	public static final Object VALUE_RENDER_SELECTED_OBJECTS = "selected";

	/** Hints for fast painting on screen. */
	public static final Map<RenderingHints.Key, Object> previewHints = createHints(false);
	/** Hints for painting at full quality (export, print, thumbnails). */
	public static final Map<RenderingHints.Key, Object> qualityHints = createHints(true);

	static final String CLONEABLE_KEY = "cloneable";
	static final String PROTECTED_KEY = "protected";
	static final String SCALABLE_KEY = "scalable";
	static final String LINK_KEY = "link";

	private static Map<RenderingHints.Key, Object> createHints(boolean quality) {
		Map<RenderingHints.Key, Object> m = new HashMap<RenderingHints.Key, Object>();
		m.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		m.put(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		m.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		m.put(RenderingHints.KEY_INTERPOLATION, quality ? RenderingHints.VALUE_INTERPOLATION_BICUBIC
				: RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		m.put(RenderingHints.KEY_RENDERING, quality ? RenderingHints.VALUE_RENDER_QUALITY : RenderingHints.VALUE_RENDER_SPEED);
		m.put(RenderingHints.KEY_COLOR_RENDERING, quality ? RenderingHints.VALUE_COLOR_RENDER_QUALITY
				: RenderingHints.VALUE_COLOR_RENDER_SPEED);
		m.put(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		// Shared by every caller, so the map is unmodifiable.
		return Collections.unmodifiableMap(m);
	}

	/**
	 * Draws the whole image stretched into the rectangle.
	 */
	public static void drawImage(Graphics2D g, BufferedImage image, Rectangle2D r, ImageObserver observer) {
		// Nothing is drawn for a missing image or an empty rectangle.
		if (image == null || r.getWidth() <= 0 || r.getHeight() <= 0)
			return;
		AffineTransform t = AffineTransform.getTranslateInstance(r.getX(), r.getY());
		// Each axis is scaled on its own: a 200x100 image into a 50x50 rectangle scales by 0.25
		// and 0.5.
		t.scale(r.getWidth() / image.getWidth(), r.getHeight() / image.getHeight());
		g.drawImage(image, t, observer);
	}

	/** The bounds in canvas coordinates. */
	public abstract Rectangle2D getBounds();

	/**
	 * Paints at the final (still) state.
	 * 
	 * @param topLeft true when the graphics' origin is the top left of this component's canvas
	 *            (the usual case); false when the graphics is already placed for this component.
	 */
	public void paint(Graphics2D g, boolean topLeft) {
		paint(DEFAULT_TICK, g, topLeft);
	}

	/**
	 * Paints at a moment of the canvas's playback.
	 * 
	 * @param tick the percent (0 to 100) of the canvas's duration.
	 */
	public abstract void paint(float tick, Graphics2D g, boolean topLeft);

	/** The canvas this component is on (a canvas returns itself), or null. */
	public VisualCanvas getCanvas() {
		// The walk starts at this component, so a canvas finds itself.
		for (DocumentNode n = this; n != null; n = n.getParent()) {
			if (n instanceof VisualCanvas)
				return (VisualCanvas) n;
		}
		return null;
	}

	/** Whether the group of canvases is an ancestor of this component. */
	public boolean isDescendantOf(VisualCanvasGroup group) {
		return super.isDescendantOf(group);
	}

	// ---- caching ----

	/** Caches this component and its children. */
	public void cache() {
		for (DocumentNode child : getChildArray()) {
			if (child instanceof Cacheable)
				((Cacheable) child).cache();
		}
	}

	public void uncache() {
		for (DocumentNode child : getChildArray()) {
			if (child instanceof Cacheable)
				((Cacheable) child).uncache();
		}
	}

	/** True if this component's data and all its children's data are cached. */
	public boolean isCached() {
		return getCacheState() == CacheState.CACHED;
	}

	/**
	 * True if the data is cached down to that depth of children (0 = this component only; -1 =
	 * all descendants).
	 */
	public boolean isCached(int depth) {
		// A depth of -1 never reaches 0, so the check covers every descendant.
		if (!isSelfCached())
			return false;
		if (depth == 0)
			return true;
		for (DocumentNode child : getChildArray()) {
			if (child instanceof VisualComponent && !((VisualComponent) child).isCached(depth - 1))
				return false;
		}
		return true;
	}

	/** Whether this component's own data (not its children's) is on disk; true when it has none. */
	protected boolean isSelfCached() {
		return true;
	}

	/** Whether this component keeps data it could cache (an image). */
	protected boolean hasCacheableData() {
		return false;
	}

	public CacheState getCacheState() {
		boolean cached = false, uncached = false;
		// Only a component that holds data counts itself.
		if (hasCacheableData()) {
			if (isSelfCached())
				cached = true;
			else
				uncached = true;
		}
		for (DocumentNode child : getChildArray()) {
			if (!(child instanceof Cacheable))
				continue;
			CacheState s = ((Cacheable) child).getCacheState();
			// One partially cached child makes the whole component partial.
			if (s == CacheState.PARTIALLY_CACHED)
				return s;
			if (s == CacheState.CACHED)
				cached = true;
			else if (child instanceof VisualComponent ? ((VisualComponent) child).hasData() : true)
				uncached = true;
		}
		// A component with no data anywhere is CACHED.
		if (cached && uncached)
			return CacheState.PARTIALLY_CACHED;
		return uncached ? CacheState.UNCACHED : CacheState.CACHED;
	}

	private boolean hasData() {
		if (hasCacheableData())
			return true;
		for (DocumentNode child : getChildArray()) {
			if (child instanceof VisualComponent && ((VisualComponent) child).hasData())
				return true;
		}
		return false;
	}

	// ---- flags ----

	/** Whether copies of this component may be made (library and template items may forbid it). */
	public boolean isCloneable() {
		// Only FALSE is stored, so null means the default of true.
		return !Boolean.FALSE.equals(getValue(CLONEABLE_KEY));
	}

	public void setCloneable(boolean b) {
		setValue(CLONEABLE_KEY, b ? null : Boolean.FALSE);
	}

	/** Whether this component is protected from being edited or deleted (template items). */
	public boolean isProtected() {
		return Boolean.TRUE.equals(getValue(PROTECTED_KEY));
	}

	public void setProtected(boolean b) {
		setValue(PROTECTED_KEY, b ? Boolean.TRUE : null);
	}

	/** Whether this component is scaled with its canvas when the canvas is resized. */
	public boolean isScalable() {
		return !Boolean.FALSE.equals(getValue(SCALABLE_KEY));
	}

	public void setScalable(boolean b) {
		setValue(SCALABLE_KEY, b ? null : Boolean.FALSE);
	}

	/** The link followed when this component is clicked on a published page, or null. */
	public Hyperlink getLink() {
		return (Hyperlink) getValue(LINK_KEY);
	}

	public void setLink(Hyperlink link) {
		setValue(LINK_KEY, link);
	}
}

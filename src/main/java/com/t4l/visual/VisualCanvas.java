package com.t4l.visual;

import com.t4l.audio.AudioEntry;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Guides;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.Paintable;
import com.t4l.export.Exportable;
import com.t4l.geom.RectangularTransform;
import com.t4l.math.UnitConversion;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.PageTransition;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.effects.ManagedCanvasAnimation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A page (Share) or frame (Frames): a size, a fill over a background fill, the members painted on
 * them, and a duration (a cadence counted in units of a time scale: 300 units of a 600 scale is
 * half a second). Its picture is kept as a thumbnail for the storyboard and given as the
 * document's preview.
 */
public class VisualCanvas extends VisualComponent implements Paintable, HasOptionalFill, BackgroundFillable, Exportable {
	/**
	 * Whether a canvas gives its picture as the preview stored in the document's meta data;
	 * Frames turns this off.
	 */
	public static boolean ALWAYS_INCLUDE_PREVIEW = true;

	/**
	 * These strings are the keys the canvas's values are stored under, so renaming one means
	 * values already set under the old name are no longer read.
	 */
	static final String WIDTH_KEY = "width";
	static final String HEIGHT_KEY = "height";
	static final String FILL_KEY = "fill";
	static final String FILL_ACTIVE_KEY = "fill-active";
	static final String BACKGROUND_FILL_KEY = "background-fill";
	static final String BACKGROUND_FILL_ACTIVE_KEY = "background-fill-active";
	static final String CADENCE_KEY = "cadence";
	static final String TIME_SCALE_KEY = "timescale";
	static final String UNITS_KEY = "units";
	static final String RESOLUTION_KEY = "resolution";
	static final String GRID_VISIBLE_KEY = "grid-visible";
	static final String CONSTRAINING_KEY = "constraining-children";
	static final String MASTER_PAGES_ACTIVE_KEY = "masterPagesActive";
	static final String CANVAS_ANIMATION_KEY = "canvas-animation";
	static final String CANVAS_ANIMATION_ACTIVE_KEY = "canvas-animation-active";
	static final String PAGE_TRANSITION_KEY = "page-transition";
	static final String PAGE_TRANSITION_OPTION_KEY = "page-transition-option";
	static final String PAGE_TRANSITION_DURATION_KEY = "page-transition-duration";
	static final String PAGE_TRANSITION_ACTIVE_KEY = "page-transition-active";
	/** The key of the sound a canvas plays (as AudioUtilities.KEY_AUDIO). */
	static final String AUDIO_KEY = "audio";
	/**
	 * Keys of transient values, which are kept only while the document is open; assignValues
	 * copies these two together with CONSTRAINING_KEY.
	 */
	private static final String THUMBNAIL = "thumbnail";
	private static final String GUIDES = "guides";
	/**
	 * Time units per second; a canvas with no cadence set lasts one time scale, so one second by
	 * default.
	 */
	static final int DEFAULT_TIME_SCALE = 600;
	/**
	 * Thumbnail size used when a caller passes null to guaranteeThumbnail.
	 */
	static final Dimension DEFAULT_THUMBNAIL_SIZE = new Dimension(160, 120);

	/** Set when painting brought this canvas's cached data back into memory; cleared by {@link #cache()}. */
	public boolean needsToCache = false;

	VisualCanvas() {
	}

	public VisualCanvas(Paint fill, int width, int height) {
		this(fill, width, height, false);
	}

	/**
	 * @param backgroundFillActive whether the background fill (the same paint as the fill) is
	 *            painted under the fill.
	 */
	public VisualCanvas(Paint fill, int width, int height, boolean backgroundFillActive) {
		setValue(WIDTH_KEY, width);
		setValue(HEIGHT_KEY, height);
		setValue(FILL_KEY, fill);
		// The background fill starts as the same paint as the fill, but it is painted only while
		// the background-fill flag is on.
		setValue(BACKGROUND_FILL_KEY, fill);
		setBackgroundFillActive(backgroundFillActive);
	}

	// ---- tree ----

	/** A canvas holds members only. */
	public boolean isAcceptableChild(DocumentNode child) {
		return child instanceof VisualMember;
	}

	/** The group of canvases holding this one, or null. */
	public VisualCanvasGroup getParent() {
		DocumentNode p = super.getParent();
		return p instanceof VisualCanvasGroup ? (VisualCanvasGroup) p : null;
	}

	public VisualCanvasGroup getCanvasGroup() {
		return getParent();
	}

	/** The outermost group of canvases holding this one (the document's pages or frames). */
	public VisualCanvasGroup getVisualRoot() {
		VisualCanvasGroup root = null;
		// The walk does not stop at the first group; each group found replaces the last one, so
		// the result is the outermost group, or null if there is none.
		for (DocumentNode n = super.getParent(); n != null; n = n.getParent()) {
			if (n instanceof VisualCanvasGroup)
				root = (VisualCanvasGroup) n;
		}
		return root;
	}

	/** The canvas after this one in the document (across scenes), or null. */
	public VisualCanvas getNextCanvas() {
		VisualCanvasGroup root = getVisualRoot();
		// No wrap, so the last canvas of the document gets null instead of the first.
		return root == null ? null : root.getNextCanvas(this, false);
	}

	public VisualCanvas getPreviousCanvas() {
		VisualCanvasGroup root = getVisualRoot();
		return root == null ? null : root.getPreviousCanvas(this, false);
	}

	public VisualMember[] getMembers() {
		return DocumentNodeUtils.isolateInstancesOf(getChildArray(), VisualMember.class);
	}

	/**
	 * Adds a member on top of the others.
	 * 
	 * @param constrain true to move the member inside the canvas (as far as it fits), while this
	 *            canvas constrains its children.
	 */
	public void add(VisualMember member, boolean constrain) {
		// The member is added before it is moved, and only when constrain is true and the canvas
		// constrains.
		add(member);
		if (constrain && isConstrainingChildren()) {
			Rectangle2D b = member.getBounds();
			// The value is clamped to 0..width-minus-member-width, with the lower bound applied
			// last. On a 640-wide canvas, a 100-wide member at x 600 moves to 540; an 800-wide
			// member always ends with its left edge at 0.
			double x = Math.max(0, Math.min(b.getX(), getWidth() - b.getWidth()));
			double y = Math.max(0, Math.min(b.getY(), getHeight() - b.getHeight()));
			if (x != b.getX() || y != b.getY())
				member.translate(x - b.getX(), y - b.getY());
		}
	}

	/** Whether members added with constrain set are kept inside the canvas (on unless turned off while the document is open). */
	public boolean isConstrainingChildren() {
		// Only FALSE is ever stored, so an unset value means on.
		return !Boolean.FALSE.equals(getTransientValue(CONSTRAINING_KEY));
	}

	public void setConstrainingChildren(boolean b) {
		// Storing null for true keeps the default out of the transient values.
		setTransientValue(CONSTRAINING_KEY, b ? null : Boolean.FALSE);
	}

	/** Moves the member to the middle of the canvas. */
	public void center(VisualMember member) {
		Rectangle2D b = member.getBounds();
		// Dividing by 2.0 keeps half pixels on odd sizes; a 101-wide canvas centres on 50.5.
		member.translate(getWidth() / 2.0 - b.getCenterX(), getHeight() / 2.0 - b.getCenterY());
	}

	/** The members in the order they are painted (bottom first). */
	public DocumentNode[] sortChildren(VisualMember[] members) {
		return DocumentNodeUtils.sort(members);
	}

	/** Moves and stretches every member as the transform does (when the canvas is resized). */
	public void transformContents(RectangularTransform t) {
		for (VisualMember m : getMembers())
			m.transform(t);
		// The old thumbnail no longer matches once members have moved.
		clearThumbnails();
	}

	/**
	 * Gives this canvas the values of another: its saved values (size, fills, timing, name...)
	 * and/or its transient ones. Members are not copied.
	 */
	public void assignValues(VisualCanvas canvas, boolean values, boolean transientValues) {
		if (values) {
			// The clone of the other canvas is given this canvas's own members in place of the
			// other's, so reverting to it brings over values but keeps this canvas's members.
			VisualCanvas copy = (VisualCanvas) canvas.cloneNode();
			copy.removeAll();
			for (DocumentNode child : getChildArray())
				copy.add(child);
			revertTo(copy);
		}
		if (transientValues) {
			// Only non-null values are copied, so a key the other canvas lacks keeps this canvas's
			// value.
			for (String key : new String[] { GUIDES, THUMBNAIL, CONSTRAINING_KEY }) {
				Object v = canvas.getTransientValue(key);
				if (v != null)
					setTransientValue(key, v);
			}
		} else {
			// Without the other canvas's thumbnail, the kept one may no longer match the new
			// values.
			clearThumbnails();
		}
	}

	/**
	 * This canvas as one member, for placing a page on another page: its only member, or a group of
	 * its members, with a rectangle of the fill underneath when includeFill is true.
	 */
	public VisualMember convertToVisualMember(boolean includeFill) {
		VisualMember[] members = getMembers();
		// The fill counts only when it is active and non-null.
		boolean fill = includeFill && isFillActive() && getFill() != null;
		// A lone member with no fill is taken out of this canvas and returned as it is; otherwise
		// the members go into a new group.
		if (members.length == 1 && !fill) {
			remove(members[0]);
			return members[0];
		}
		VisualGroup g = new VisualGroup();
		if (fill) {
			VisualShape background = new VisualShape();
			// getBounds().getBounds() rounds the canvas rectangle to an integer Rectangle.
			background.setShape(getBounds().getBounds(), false);
			background.setFill(getFill());
			g.add(background);
		}
		for (VisualMember m : members)
			g.add(m);
		g.setName(getName());
		return g;
	}

	// ---- size ----

	public int getWidth() {
		Number n = (Number) getValue(WIDTH_KEY);
		// A missing size reads as 0. createPicture then gives null, so no thumbnail or preview is
		// made.
		return n == null ? 0 : n.intValue();
	}

	public void setWidth(int width) {
		setValue(WIDTH_KEY, width);
		clearThumbnails();
	}

	public int getHeight() {
		Number n = (Number) getValue(HEIGHT_KEY);
		return n == null ? 0 : n.intValue();
	}

	public void setHeight(int height) {
		setValue(HEIGHT_KEY, height);
		clearThumbnails();
	}

	public Rectangle2D getBounds() {
		return new Rectangle2D.Double(0, 0, getWidth(), getHeight());
	}

	/** The units sizes are shown in (pixels unless set). */
	public UnitConversion.Unit getUnits() {
		UnitConversion.Unit u = (UnitConversion.Unit) getValue(UNITS_KEY);
		return u == null ? UnitConversion.Unit.PIXELS : u;
	}

	public void setUnits(UnitConversion.Unit units) {
		// Pixels is stored as null, so the default is never written.
		setValue(UNITS_KEY, units == UnitConversion.Unit.PIXELS ? null : units);
	}

	/** Pixels per inch (72 unless set). */
	public double getResolution() {
		Number n = (Number) getValue(RESOLUTION_KEY);
		return n == null ? 72 : n.doubleValue();
	}

	/** The size in this canvas's units. */
	public MeasuredDimension2D getDimension2D() {
		// The size is kept in pixels and converted with the resolution; 720 pixels at 72 per inch
		// shows as 10 inches.
		MeasuredDimension2D d = new MeasuredDimension2D(getWidth(), getHeight(), UnitConversion.Unit.PIXELS);
		d.setUnits(getUnits(), getResolution());
		return d;
	}

	public boolean isGridVisible() {
		return Boolean.TRUE.equals(getValue(GRID_VISIBLE_KEY));
	}

	public void setGridVisible(boolean b) {
		setValue(GRID_VISIBLE_KEY, b ? Boolean.TRUE : null);
	}

	/** The ruler guides of this canvas (kept while the document is open). */
	public synchronized Guides getGuides() {
		Guides g = (Guides) getTransientValue(GUIDES);
		if (g == null) {
			g = new Guides();
			setTransientValue(GUIDES, g);
		}
		return g;
	}

	/** Whether the master pages show behind and over this page (Share); on unless turned off. */
	public boolean isMasterPageActive() {
		return !Boolean.FALSE.equals(getValue(MASTER_PAGES_ACTIVE_KEY));
	}

	// ---- fills ----

	public Paint getFill() {
		return (Paint) getValue(FILL_KEY);
	}

	public void setFill(Paint fill) {
		setValue(FILL_KEY, fill);
		clearThumbnails();
	}

	public boolean isFillActive() {
		return !Boolean.FALSE.equals(getValue(FILL_ACTIVE_KEY));
	}

	public void setFillActive(boolean b) {
		setValue(FILL_ACTIVE_KEY, b ? null : Boolean.FALSE);
		clearThumbnails();
	}

	/** The paint under the fill (a transition's background color...). */
	public Paint getBackgroundFill() {
		return (Paint) getValue(BACKGROUND_FILL_KEY);
	}

	public void setBackgroundFill(Paint fill) {
		setValue(BACKGROUND_FILL_KEY, fill);
		clearThumbnails();
	}

	public boolean isBackgroundFillActive() {
		return Boolean.TRUE.equals(getValue(BACKGROUND_FILL_ACTIVE_KEY));
	}

	public void setBackgroundFillActive(boolean b) {
		setValue(BACKGROUND_FILL_ACTIVE_KEY, b ? Boolean.TRUE : null);
		clearThumbnails();
	}

	// ---- time ----

	/** The length of this canvas in units of the time scale. */
	public int getCadence() {
		Number n = (Number) getValue(CADENCE_KEY);
		// With no cadence set, the cadence equals the time scale, which gives one second.
		return n == null ? getTimeScale() : n.intValue();
	}

	public void setCadence(int cadence) {
		// The cadence is at least one unit; 0 and negative values are stored as 1.
		setValue(CADENCE_KEY, Math.max(1, cadence));
	}

	/** The number of time units in a second. */
	public int getTimeScale() {
		Number n = (Number) getValue(TIME_SCALE_KEY);
		return n == null ? DEFAULT_TIME_SCALE : n.intValue();
	}

	public void setTimeScale(int timeScale) {
		setValue(TIME_SCALE_KEY, timeScale);
	}

	/** The duration in seconds. */
	public float getDuration() {
		// Float division: 300 units of a 600 scale is 0.5 seconds.
		return (float) getCadence() / getTimeScale();
	}

	/** The tick (0 to 100) of a time (seconds from this canvas's start). */
	public float getPercentForTime(double time) {
		// A canvas with no duration shows its final state. Otherwise the time is clamped to
		// 0..100: 1.5 s of a 3 s canvas is 50.
		double d = getDuration();
		if (d <= 0)
			return DEFAULT_TICK;
		return (float) Math.max(0, Math.min(100, time / d * 100));
	}

	/** The transition into the next page (Share), or null. */
	public Transition getPageTransition() {
		return (Transition) getValue(PAGE_TRANSITION_KEY);
	}

	/** The transition's option, or null for its default one. */
	public TransitionOption getPageTransitionOption() {
		return (TransitionOption) getValue(PAGE_TRANSITION_OPTION_KEY);
	}

	/** The length of the page transition in milliseconds (the preferred length unless set). */
	public int getPageTransitionDuration() {
		Number n = (Number) getValue(PAGE_TRANSITION_DURATION_KEY);
		return n == null ? PageTransition.getDefaultDuration() : n.intValue();
	}

	/** Sets the page transition (duration in milliseconds) and makes it active. */
	public void setPageTransition(Transition transition, TransitionOption option, int duration) {
		setValue(PAGE_TRANSITION_KEY, transition);
		setValue(PAGE_TRANSITION_OPTION_KEY, option);
		setValue(PAGE_TRANSITION_DURATION_KEY, duration);
		// The transition is active exactly when it is non-null; a null option means the
		// transition's default one.
		setPageTransitionActive(transition != null);
	}

	public boolean isPageTransitionActive() {
		return Boolean.TRUE.equals(getValue(PAGE_TRANSITION_ACTIVE_KEY));
	}

	public void setPageTransitionActive(boolean b) {
		setValue(PAGE_TRANSITION_ACTIVE_KEY, b ? Boolean.TRUE : null);
	}

	/** The sound this canvas plays, or null. */
	public AudioEntry getAudioEntry() {
		return (AudioEntry) getValue(AUDIO_KEY);
	}

	/** The pan or zoom this canvas plays (while active), or null. */
	public ManagedCanvasAnimation getCanvasAnimation() {
		return (ManagedCanvasAnimation) getValue(CANVAS_ANIMATION_KEY);
	}

	public void setCanvasAnimation(ManagedCanvasAnimation animation) {
		setValue(CANVAS_ANIMATION_KEY, animation);
		clearThumbnails();
	}

	/** Whether this canvas has a canvas animation (a pan or zoom), active or not. */
	public boolean hasCanvasAnimation() {
		return getValue(CANVAS_ANIMATION_KEY) != null;
	}

	public boolean isCanvasAnimationActive() {
		return Boolean.TRUE.equals(getValue(CANVAS_ANIMATION_ACTIVE_KEY));
	}

	public void setCanvasAnimationActive(boolean b) {
		setValue(CANVAS_ANIMATION_ACTIVE_KEY, b ? Boolean.TRUE : null);
		clearThumbnails();
	}

	/** Whether painting changes with the tick: an active canvas animation, or a member's object animation. */
	public boolean isAnimated() {
		// A canvas animation counts only when it is both set and flagged active.
		if (hasCanvasAnimation() && isCanvasAnimationActive())
			return true;
		for (VisualMember m : getMembers()) {
			// An object animation counts only when the member supports it and has an enabled
			// sequence.
			if (m.isObjectAnimationSupported() && m.getObjectAnimationSequence() != null && m.getObjectAnimationSequence().isEnabled())
				return true;
		}
		return false;
	}

	// ---- caching ----

	public void cache() {
		super.cache();
		// needsToCache is cleared after the members have been cached.
		needsToCache = false;
	}

	/** True while members hold data in memory that {@link #cache()} would release. */
	public boolean isDirty() {
		// A partially cached canvas is dirty too.
		return !isCached();
	}

	/** Brings every member's data into memory (master pages, shown on every page). */
	public void loadFully(TaskDescription taskDescription) {
		// Cancellation is checked once, before anything is loaded; it is not checked during the
		// load.
		if (taskDescription != null)
			taskDescription.checkCancellation();
		uncache();
	}

	// ---- painting ----

	public void paint(Graphics g, boolean topLeft) {
		paint((Graphics2D) g, topLeft);
	}

	public void paint(float tick, Graphics g, boolean topLeft) {
		paint(tick, (Graphics2D) g, topLeft);
	}

	/**
	 * Paints at the final state.
	 * 
	 * @param paintFill false to paint the members only, over what is already drawn.
	 */
	public void paint(Graphics2D g, boolean paintFill, boolean topLeft) {
		paint(DEFAULT_TICK, g, paintFill, topLeft);
	}

	/**
	 * Paints the background fill, the fill and the members, clipped to the canvas (the graphics in
	 * canvas coordinates).
	 * 
	 * @param topLeft true to let members reuse pictures kept from earlier paints (on screen).
	 */
	public void paint(float tick, Graphics2D g, boolean topLeft) {
		paint(tick, g, true, topLeft);
	}

	/** Paints at the tick; with paintFill false, the members only. */
	protected void paint(float tick, Graphics2D g, boolean paintFill, boolean topLeft) {
		// The state is read before painting, because members may load their data while they paint.
		// needsToCache is set only when painting moved the canvas out of the cached state.
		boolean wasCached = isCached();
		// A copy, so that the clip set here does not reach the caller's graphics; it is disposed
		// even if a member throws.
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.clip(getBounds());
			// The hint is read from the caller's graphics; when only selected objects are drawn,
			// both fills are skipped.
			if (paintFill && !VALUE_RENDER_SELECTED_OBJECTS.equals(g.getRenderingHint(KEY_RENDER_OBJECTS))) {
				// The background fill goes down first and the fill over it.
				if (isBackgroundFillActive() && getBackgroundFill() != null) {
					g2.setPaint(getBackgroundFill());
					g2.fill(getBounds());
				}
				if (isFillActive() && getFill() != null) {
					g2.setPaint(getFill());
					g2.fill(getBounds());
				}
			}
			for (VisualMember m : getMembers())
				m.paint(tick, g2, topLeft);
		} finally {
			g2.dispose();
		}
		if (wasCached && !isCached())
			needsToCache = true;
	}

	/** The picture of the canvas, scaled to fit the size, for the document's preview (none while ALWAYS_INCLUDE_PREVIEW is off). */
	public BufferedImage createPreviewImage(Dimension size) {
		if (!ALWAYS_INCLUDE_PREVIEW)
			return null;
		// Float.MAX_VALUE puts no cap on the scale, so a small canvas is enlarged to fill the
		// preview size.
		return createPicture(size, Float.MAX_VALUE);
	}

	private BufferedImage createPicture(Dimension size, float maxScale) {
		int w = getWidth(), h = getHeight();
		if (w <= 0 || h <= 0)
			return null;
		// The scale that fits, capped at maxScale. 640x480 into 160x120 gives 0.25. 100x50 into
		// 160x120 gives 1.6, cut to 1 by a maxScale of 1.
		double k = Math.min(maxScale, Math.min(size.getWidth() / w, size.getHeight() / h));
		// At least 1 pixel each way, since BufferedImage rejects a zero size when a very small
		// scale rounds down.
		BufferedImage bi = new BufferedImage(Math.max(1, (int) Math.round(w * k)), Math.max(1, (int) Math.round(h * k)),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(qualityHints);
		g.scale(k, k);
		boolean wasCached = isCached();
		// Painted with topLeft false.
		paint(g, false);
		g.dispose();
		// A canvas that was cached before is cached again, so making a picture does not leave data
		// in memory. This also clears needsToCache set by the paint.
		if (wasCached)
			cache();
		return bi;
	}

	// ---- thumbnails ----

	/** Makes sure a thumbnail of the size (the default size if null) is kept. */
	public void guaranteeThumbnail(Dimension size) {
		// A maxScale of 1 means the thumbnail is never drawn larger than the canvas.
		guaranteeThumbnail(size, 1);
	}

	/**
	 * Makes sure a thumbnail is kept that fits the size (the default size if null), drawn at most
	 * maxScale times the canvas's own size.
	 */
	public void guaranteeThumbnail(Dimension size, float maxScale) {
		if (size == null)
			size = DEFAULT_THUMBNAIL_SIZE;
		BufferedImage t = (BufferedImage) getThumbnailState();
		// A new picture is made only when there is none, or the kept one is smaller in both width
		// and height; one that is large enough one way is kept. For a canvas with no size, the
		// picture stays null.
		if (t == null || (t.getWidth() < size.width && t.getHeight() < size.height))
			setThumbnailState(createPicture(size, maxScale));
	}

	/** Draws the thumbnail (made now if none is kept) scaled to fit into the image, centered. */
	public void getThumbnail(BufferedImage dest) {
		BufferedImage t = (BufferedImage) getThumbnailState();
		if (t == null) {
			// No cap on the scale, so the new thumbnail fills the destination.
			guaranteeThumbnail(new Dimension(dest.getWidth(), dest.getHeight()), Float.MAX_VALUE);
			t = (BufferedImage) getThumbnailState();
			// The canvas has no size; the destination is left untouched.
			if (t == null)
				return;
		}
		// Fit and centre: a 160x120 thumbnail into 200x100 scales by 0.833 to 133x100, drawn 33
		// pixels from the left.
		double k = Math.min((double) dest.getWidth() / t.getWidth(), (double) dest.getHeight() / t.getHeight());
		int w = (int) Math.round(t.getWidth() * k), h = (int) Math.round(t.getHeight() * k);
		Graphics2D g = dest.createGraphics();
		g.setRenderingHints(qualityHints);
		g.drawImage(t, (dest.getWidth() - w) / 2, (dest.getHeight() - h) / 2, w, h, null);
		g.dispose();
	}

	/** The kept thumbnail, as an object to give back to {@link #setThumbnailState(Object)}. */
	public Object getThumbnailState() {
		return getTransientValue(THUMBNAIL);
	}

	public void setThumbnailState(Object state) {
		setTransientValue(THUMBNAIL, state);
	}

	/** Drops the kept thumbnail (the canvas changed). */
	public void clearThumbnails() {
		setTransientValue(THUMBNAIL, null);
	}
}

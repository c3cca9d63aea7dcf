package com.t4l.visual.renderer;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Paints one kind of member. With snapshot caching on for a member, its painting at the final
 * state is kept as a picture at the size it is shown, and reused while the member's bounds and the
 * scale stay the same (the picture is let go when memory runs short).
 */
public abstract class VisualMemberRenderer<T extends VisualMember> extends VisualComponentRenderer<T> {
	/**
	 * A picture of a member together with the key of the bounds and pixel size it was painted at.
	 */
	private static class Snapshot {
		final BufferedImage image;
		final String key;

		Snapshot(BufferedImage image, String key) {
			this.image = image;
			this.key = key;
		}
	}

	/**
	 * Used for members with no setting of their own; it starts off.
	 */
	private Boolean cachingByDefault = Boolean.FALSE;
	/**
	 * Weak keys, so these entries go once a member is no longer referenced anywhere else.
	 */
	private final Map<T, Boolean> caching = new WeakHashMap<T, Boolean>();
	/**
	 * Soft references let the pictures be collected when memory runs short; render() then paints
	 * afresh.
	 */
	private final Map<T, SoftReference<Snapshot>> snapshots = new WeakHashMap<T, SoftReference<Snapshot>>();

	/**
	 * Turns snapshot caching on or off.
	 * 
	 * @param member the member, or null for every member without a setting of its own
	 * @param enabled on, off, or null to let the member follow the default
	 */
	public synchronized void setSnapshotCachingEnabled(T member, Boolean enabled) {
		// For the default, null counts as off.
		if (member == null)
			cachingByDefault = Boolean.TRUE.equals(enabled);
		else if (enabled == null)
			caching.remove(member);
		else
			caching.put(member, enabled);
		// Any member setting other than on drops the member's picture; it is made again on the
		// next render if caching then applies.
		if (member != null && !Boolean.TRUE.equals(enabled))
			snapshots.remove(member);
	}

	public synchronized boolean isSnapshotCachingEnabled(T member) {
		Boolean b = member == null ? null : caching.get(member);
		return b == null ? cachingByDefault.booleanValue() : b.booleanValue();
	}

	/** Paints the member's contents in its untransformed bounds (the graphics in canvas coordinates). */
	public abstract void paintMember(Graphics2D g, T member, Map<VisualComponentRenderer.RenderOption, Object> options);

	public void render(Graphics2D g, T member, Map<RenderOption, Object> options) {
		boolean printing = options != null && Boolean.TRUE.equals(options.get(RenderOption.PRINTING));
		// Printing, any tick but the final state's, and caching turned off all paint directly,
		// with no picture kept.
		if (printing || getTick(options) != VisualComponent.DEFAULT_TICK || !isSnapshotCachingEnabled(member)) {
			paintMember(g, member, options);
			return;
		}
		Rectangle2D r = member.getBounds(false, false);
		AffineTransform t = g.getTransform();
		// The scale of each axis is the length of that transformed unit vector, so rotation does
		// not shrink the picture: a 90° turn at zoom 2 has scaleX 0 and shearY 2, giving 2.
		double sx = Math.hypot(t.getScaleX(), t.getShearY()), sy = Math.hypot(t.getShearX(), t.getScaleY());
		// Rounded up so the picture covers the bounds: 10.2 units wide at scale 2 gives 21 pixels.
		int w = (int) Math.ceil(r.getWidth() * sx), h = (int) Math.ceil(r.getHeight() * sy);
		// A member with no area at this scale paints nothing.
		if (w <= 0 || h <= 0)
			return;
		// The tick is left out of the key because only the final state reaches this point; a
		// change of bounds or of pixel size makes a new picture.
		String key = r + " " + w + "x" + h;
		Snapshot s;
		// The lock covers only the map; painting runs outside it, so two threads may both paint,
		// and the last to store wins.
		synchronized (this) {
			SoftReference<Snapshot> ref = snapshots.get(member);
			s = ref == null ? null : ref.get();
		}
		if (s == null || !s.key.equals(key)) {
			BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = bi.createGraphics();
			g2.setRenderingHints(VisualComponent.qualityHints);
			// Maps the bounds onto exactly w by h pixels, slightly over the true scale because of
			// the rounding up.
			g2.scale(w / r.getWidth(), h / r.getHeight());
			g2.translate(-r.getX(), -r.getY());
			paintMember(g2, member, options);
			g2.dispose();
			s = new Snapshot(bi, key);
			synchronized (this) {
				snapshots.put(member, new SoftReference<Snapshot>(s));
			}
		}
		// Drawn back into the bounds, so the picture lands in place whatever transform g has.
		VisualComponent.drawImage(g, s.image, r, null);
	}
}

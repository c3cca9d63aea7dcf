package com.t4l.visual;

import com.t4l.visual.heavyweight.HeavyweightComponent;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A member whose content plays in a component of its own (web content, a Flash movie) that an
 * editor lays over the canvas; on the canvas itself, in pictures and in print, it is drawn as its
 * preview picture (or as a labelled box while it has none). Such members are not flipped, linked
 * or made into buttons.
 */
public abstract class HeavyweightVisualMember extends VisualMember {
	static final String HEAVYWEIGHT_TYPE_KEY = "heavyweight-type";
	static final String PREVIEW_KEY = "preview";

	protected HeavyweightVisualMember() {
	}

	/** The kind of component chosen for this member, or null for the default kind. */
	public HeavyweightComponent.TYPE getHeavyweightComponentType() {
		return (HeavyweightComponent.TYPE) getValue(HEAVYWEIGHT_TYPE_KEY);
	}

	public void setHeavyweightComponentType(HeavyweightComponent.TYPE type) {
		setValue(HEAVYWEIGHT_TYPE_KEY, type);
	}

	/** The kind of component used when none is chosen: the first kind available here. */
	public HeavyweightComponent.TYPE calculateDefaultHeavyweightComponentType() {
		// Kinds are tried in declared order, which makes that order the preference. PREVIEW is the
		// answer when no kind is available.
		for (HeavyweightComponent.TYPE t : HeavyweightComponent.TYPE.values()) {
			if (t.isAvailable())
				return t;
		}
		return HeavyweightComponent.TYPE.PREVIEW;
	}

	/** The picture this member is drawn as, or null. */
	public BufferedImage getPreview() {
		return (BufferedImage) getValue(PREVIEW_KEY);
	}

	protected void setPreview(BufferedImage bi) {
		setValue(PREVIEW_KEY, bi);
		setDirty(true);
	}

	/** The text of the box drawn while there is no preview. */
	protected abstract String getPlaceholderText();

	protected void paintContents(Graphics2D g, float tick) {
		Rectangle2D r = getUntransformedBounds();
		BufferedImage bi = getPreview();
		if (bi != null) {
			// With a preview, only the preview is drawn, stretched over the bounds, with no box or
			// label.
			drawImage(g, bi, r, null);
			return;
		}
		g.setColor(new Color(0xdddddd));
		g.fill(r);
		g.setColor(Color.gray);
		g.setStroke(new BasicStroke(1));
		g.draw(r);
		String s = getPlaceholderText();
		// With no text, the empty box alone is drawn.
		if (s == null || s.length() == 0)
			return;
		g.setFont(new Font("SansSerif", Font.PLAIN, 12));
		// The text is centred across by its measured width. The +4 lowers the baseline so 12-point
		// text sits near the middle vertically.
		float w = (float) g.getFontMetrics().getStringBounds(s, g).getWidth();
		g.drawString(s, (float) (r.getCenterX() - w / 2), (float) r.getCenterY() + 4);
	}
}

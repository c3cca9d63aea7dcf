package com.t4l.visual;

import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A frame that plays a transition from the frame before it to the frame after it over its
 * duration. With its fill active the transition passes through the fill's color: half the
 * duration from the first frame to the color, half from the color to the next frame. It paints
 * from pictures of its neighbours, kept while it is uncached.
 */
public class TransitionCanvas extends VisualCanvas {
	static final String TRANSITION_KEY = "transition";
	static final String TRANSITION_OPTION_KEY = "transition-option";

	private BufferedImage from, to;

	TransitionCanvas() {
	}

	public TransitionCanvas(Transition transition, TransitionOption option, int width, int height) {
		super(Color.black, width, height);
		// Starts with the fill off, so by default the transition goes straight from frame to frame
		// rather than through black.
		setFillActive(false);
		setTransition(transition, option);
	}

	public Transition getTransition() {
		return (Transition) getValue(TRANSITION_KEY);
	}

	/** The option chosen, or the transition's default one. */
	public TransitionOption getTransitionOption() {
		TransitionOption o = (TransitionOption) getValue(TRANSITION_OPTION_KEY);
		// Null only when no option was chosen and no transition is set.
		return o == null && getTransition() != null ? getTransition().getDefaultOption() : o;
	}

	public void setTransition(Transition transition, TransitionOption option) {
		setValue(TRANSITION_KEY, transition);
		setValue(TRANSITION_OPTION_KEY, option);
		clearThumbnails();
	}

	/** The color the transition passes through: the fill. */
	public Color getBackgroundFill() {
		// A fill that is not a plain Color, such as a gradient, gives black.
		return getFill() instanceof Color ? (Color) getFill() : Color.black;
	}

	public boolean isBackgroundFillActive() {
		return isFillActive();
	}

	public boolean isAcceptableChild(com.t4l.tree.DocumentNode child) {
		// A transition has no members.
		return false;
	}

	/**
	 * Keeps pictures of the neighbouring frames to paint from.
	 * 
	 * @param leaveNeighboursUncached false to cache again the neighbours that were cached before
	 *            their pictures were taken.
	 */
	public synchronized void uncache(boolean leaveNeighboursUncached) {
		// Each picture is taken once and kept until cache() clears both.
		if (from == null)
			from = picture(getPreviousCanvas(), leaveNeighboursUncached);
		if (to == null)
			to = picture(getNextCanvas(), leaveNeighboursUncached);
	}

	public void uncache() {
		uncache(true);
	}

	public void cache() {
		from = null;
		to = null;
		super.cache();
	}

	/**
	 * Counts as cached only when both pictures are gone.
	 */
	protected synchronized boolean isSelfCached() {
		return from == null && to == null;
	}

	protected boolean hasCacheableData() {
		return true;
	}

	private BufferedImage picture(VisualCanvas c, boolean leaveUncached) {
		// At least 1 by 1, because BufferedImage refuses a zero size.
		BufferedImage bi = new BufferedImage(Math.max(1, getWidth()), Math.max(1, getHeight()), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		// A missing neighbour, or a neighbouring transition, is shown as the fill color.
		if (c == null || c instanceof TransitionCanvas) {
			g.setColor(getBackgroundFill());
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		} else {
			boolean wasCached = c.isCached();
			g.setRenderingHints(qualityHints);
			// Scaled so a neighbour of a different size fills this picture.
			g.scale((double) getWidth() / c.getWidth(), (double) getHeight() / c.getHeight());
			// The next frame is pictured at its start (tick 0), the previous one at DEFAULT_TICK.
			c.paint(c == getNextCanvas() ? 0 : DEFAULT_TICK, g, true);
			if (wasCached && !leaveUncached)
				c.cache();
		}
		g.dispose();
		return bi;
	}

	/** Paints the transition at the tick (0 to 100 of the duration); a transition has no members, so paintFill is not read. */
	protected void paint(float tick, Graphics2D g, boolean paintFill, boolean topLeft) {
		Transition t = getTransition();
		BufferedImage a, b;
		synchronized (this) {
			// Passing false caches again any neighbour that was cached before its picture was
			// taken, so painting leaves the neighbours as it found them.
			uncache(false);
			a = from;
			b = to;
		}
		// The tick from 0 to 100 becomes a fraction clamped to 0..1.
		float f = Math.max(0, Math.min(1, tick / 100));
		Graphics2D g2 = (Graphics2D) g.create();
		g2.clip(getBounds());
		if (isFillActive()) {
			BufferedImage color = new BufferedImage(a.getWidth(), a.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D cg = color.createGraphics();
			cg.setColor(getBackgroundFill());
			cg.fillRect(0, 0, color.getWidth(), color.getHeight());
			cg.dispose();
			// Each half of the duration is rescaled to 0..1: the first half goes from a to the
			// color, the second from the color to b. Tick 25 is halfway to the color, and tick 75
			// is halfway from it.
			if (f < 0.5f)
				b = color;
			else
				a = color;
			f = f < 0.5f ? f * 2 : f * 2 - 1;
		}
		// With no transition set, it cuts from a to b only at the very end (f = 1).
		if (t == null)
			g2.drawImage(f < 1 ? a : b, 0, 0, null);
		else
			t.paint(g2, a, b, f, getTransitionOption());
		g2.dispose();
	}
}

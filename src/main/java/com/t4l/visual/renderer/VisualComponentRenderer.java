package com.t4l.visual.renderer;

import com.t4l.visual.VisualComponent;

import java.awt.Graphics2D;
import java.util.Map;

/**
 * Paints one kind of visual component, with options that describe the painting.
 */
public abstract class VisualComponentRenderer<T extends VisualComponent> {
	/** The options of a painting. */
	public enum RenderOption {
		/** The moment painted, as a Float percent (0 to 100) of the canvas's duration; the final state when left out. */
		TICK,
		/** Boolean.TRUE while printing: everything is painted at full resolution, afresh. */
		PRINTING
	}

	/** Paints the component (the graphics in canvas coordinates). */
	public abstract void render(Graphics2D g, T component, Map<RenderOption, Object> options);

	/** The tick the options name, or the final state's. */
	protected static float getTick(Map<RenderOption, Object> options) {
		// A null map counts as no options at all.
		Object t = options == null ? null : options.get(RenderOption.TICK);
		// A TICK that is missing or not a Number falls back to the final state's tick rather than
		// failing.
		return t instanceof Number ? ((Number) t).floatValue() : VisualComponent.DEFAULT_TICK;
	}
}

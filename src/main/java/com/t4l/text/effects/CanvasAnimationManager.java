package com.t4l.text.effects;

import java.util.HashMap;
import java.util.Map;

/**
 * Finds the renderer of a canvas animation by the animation's name.
 */
public class CanvasAnimationManager {
	private static final Map<Object, CanvasAnimationRenderer> renderers = new HashMap<Object, CanvasAnimationRenderer>();

	/** Installs the standard renderers (the zoom). */
	public static synchronized void initialize() {
		// This only fills an empty map, so repeated calls keep the renderers already there.
		if (renderers.isEmpty())
			renderers.put(BasicCanvasEffects.ZOOM, new BasicCanvasEffects());
	}

	/** The renderer of the animations of that name, or null if none draws them. */
	public static synchronized CanvasAnimationRenderer getCanvasAnimationRenderer(Object name) {
		// The renderers are installed on first use, so callers need not call initialize first.
		initialize();
		return renderers.get(name);
	}
}

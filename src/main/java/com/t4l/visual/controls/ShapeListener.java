package com.t4l.visual.controls;

import com.t4l.visual.swing.VisualCanvasPanel;

/**
 * Told when the shape the shape tool draws should be read again from the shape editor (as when the
 * tool is chosen before any shape was picked). A listener registers with a canvas view as its
 * client property under its class: <code>panel.putClientProperty(ShapeListener.class, listener)</code>.
 */
public interface ShapeListener {
	public void updateShapeFromEditor();

	/** The listener of that type registered with the canvas view, or null. */
	public static <T extends ShapeListener> T get(VisualCanvasPanel panel, Class<T> type) {
		Object l = panel == null ? null : panel.getClientProperty(type);
		// isInstance is false for null, so no view, no property or one of another type all give
		// null.
		return type.isInstance(l) ? type.cast(l) : null;
	}
}

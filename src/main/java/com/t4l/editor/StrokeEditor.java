package com.t4l.editor;

import com.t4l.awt.HasStroke;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

/**
 * The rules the stroke editors share.
 */
public class StrokeEditor {
	private StrokeEditor() {
	}

	/**
	 * Keeps the stroke of a shape just drawn (its width and dashes, its colour, whether it shows)
	 * for the shapes the canvas panel draws next from its shape.
	 */
	public static void recordStroke(HasStroke shape, VisualCanvasPanel vcp) {
		VisualShape next = vcp == null ? null : vcp.getShape();
		// Only a VisualShape carries a stroke to copy, and when the panel's next shape is this
		// very shape there is nothing to copy.
		if (!(shape instanceof VisualShape) || next == null || next == shape)
			return;
		VisualShape s = (VisualShape) shape;
		next.setStroke(s.getStroke());
		next.setStrokePaint(s.getStrokePaint());
		next.setStrokeActive(s.isStrokeActive());
	}
}

package com.t4l.awt.action;

import java.awt.BasicStroke;
import java.awt.Stroke;

/** Changes of strokes. */
public class SetStrokeAction {

	/**
	 * Returns a stroke like the given one with another width. A BasicStroke keeps its caps,
	 * joins and dash pattern (scaled with the width); any other stroke, or null, gives a plain
	 * BasicStroke.
	 */
	public static Stroke setStrokeWidth(float width, Stroke stroke) {
		if (!(stroke instanceof BasicStroke))
			return new BasicStroke(width);
		BasicStroke s = (BasicStroke) stroke;
		float[] dash = s.getDashArray();
		// Dashes scale with the width: going from width 2 to 4 turns dashes {6, 2} into {12, 4}
		// and doubles the phase. A zero width keeps the dashes as they were.
		float ratio = s.getLineWidth() > 0 ? width / s.getLineWidth() : 1;
		if (dash != null) {
			dash = dash.clone();
			for (int a = 0; a < dash.length; a++)
				dash[a] *= ratio;
		}
		return new BasicStroke(width, s.getEndCap(), s.getLineJoin(), s.getMiterLimit(), dash, s.getDashPhase() * ratio);
	}
}

package com.t4l.visual;

import java.awt.Graphics2D;

/**
 * Paints a canvas without its name text box (the student's name), for printing and exporting
 * pages with names hidden.
 */
public class HiddenNamePaintable {
	/** Paints the canvas (see {@link VisualCanvas#paint(Graphics2D, boolean)}) leaving out its name text box. */
	public static void paintCanvas(Graphics2D g, VisualCanvas canvas) {
		// The hint goes on a copy, so the caller's graphics keeps its own hints; the copy is
		// disposed afterwards.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(VisualTextBox.KEY_INCLUDE_NAME_TEXT_BOX, VisualTextBox.VALUE_INCLUDE_NAME_TEXT_BOX_FALSE);
		canvas.paint(g2, false);
		g2.dispose();
	}
}

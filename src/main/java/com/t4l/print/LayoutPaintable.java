package com.t4l.print;

import com.t4l.awt.Paintable;

/** A sheet that paints several tiles laid out on it. */
public interface LayoutPaintable extends Paintable {
	/** The tiles on the sheet, in layout order (rows first). */
	public Paintable[] getPaintables();
}

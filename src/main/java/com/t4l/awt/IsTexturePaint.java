package com.t4l.awt;

import java.awt.Paint;
import java.awt.geom.Rectangle2D;

/** A paint that tiles an image. */
public interface IsTexturePaint extends Paint {
	/** @return the rectangle one tile of the image fills; the texture repeats from it. */
	public Rectangle2D getAnchorRect();
}

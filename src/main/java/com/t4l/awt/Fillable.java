package com.t4l.awt;

import java.awt.Paint;

/** An object painted with a fill. */
public interface Fillable {
	/**
	 * The paint used to fill the object's interior.
	 */
	public Paint getFill();
}

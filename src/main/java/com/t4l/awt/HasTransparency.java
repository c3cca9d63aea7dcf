package com.t4l.awt;

/** An object drawn with an overall opacity. */
public interface HasTransparency {
	/** @return the opacity, from 0 (invisible) to 1 (opaque). */
	public float getAlpha();
}

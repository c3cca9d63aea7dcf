package com.t4l.util;

import java.util.Vector;

/**
 * The drawn objects of a copy, in order, as they travel on the clipboard in the "java object"
 * flavor; a window can paste them even when it shows no canvas.
 */
public class PaintableVector extends Vector<Object> {
	/**
	 * Fixed, so the serialized form keeps one version id.
	 */
	private static final long serialVersionUID = 1L;
}

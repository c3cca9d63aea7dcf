package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.PathIterator;

/** Helpers for shapes. */
public class ShapeUtils {

	/**
	 * True when the two outlines have the same segments and every coordinate differs by at most
	 * <code>tolerance</code>.
	 */
	public static boolean shapesEqual(Shape s1, Shape s2, int tolerance) {
		PathIterator i1 = s1.getPathIterator(null);
		PathIterator i2 = s2.getPathIterator(null);
		double[] c1 = new double[6];
		double[] c2 = new double[6];
		while (!i1.isDone() && !i2.isDone()) {
			int type = i1.currentSegment(c1);
			if (type != i2.currentSegment(c2))
				return false;
			// The number of coordinates the segment fills: three points for a cubic, two for a
			// quad, none for a close, one otherwise. Entries left over from earlier segments are
			// not compared.
			int n = type == PathIterator.SEG_CUBICTO ? 6 : type == PathIterator.SEG_QUADTO ? 4 : type == PathIterator.SEG_CLOSE ? 0 : 2;
			for (int a = 0; a < n; a++) {
				if (Math.abs(c1[a] - c2[a]) > tolerance)
					return false;
			}
			i1.next();
			i2.next();
		}
		// Both must run out together, so an outline that only starts like the other is unequal.
		return i1.isDone() && i2.isDone();
	}
}

package com.t4l.awt;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/** Helpers for affine transforms. */
public class AffineTransformUtils {

	/**
	 * Returns the transform that maps the three source points onto the three destination points.
	 * 
	 * @throws IllegalArgumentException if the source points lie on one line
	 */
	public static AffineTransform createTransform(Point2D.Double src1, Point2D.Double src2, Point2D.Double src3,
			Point2D.Double dst1, Point2D.Double dst2, Point2D.Double dst3) {
		// This is the determinant of the rows (x, y, 1) of the source points. It is zero when they
		// lie on one line. The tolerance is absolute, so very small point sets may fail.
		double det = src1.x * (src2.y - src3.y) - src1.y * (src2.x - src3.x) + (src2.x * src3.y - src3.x * src2.y);
		if (Math.abs(det) < 1e-12)
			throw new IllegalArgumentException("The source points are collinear.");
		double[] x = solve(src1, src2, src3, dst1.x, dst2.x, dst3.x, det);
		double[] y = solve(src1, src2, src3, dst1.y, dst2.y, dst3.y, det);
		// The constructor takes m00, m10, m01, m11, m02, m12. So x' = x[0]*x + x[1]*y + x[2], and
		// y' works the same way from y[].
		return new AffineTransform(x[0], y[0], x[1], y[1], x[2], y[2]);
	}

	/** Solves a*p.x + b*p.y + c = v for the three points (Cramer's rule). */
	private static double[] solve(Point2D.Double p1, Point2D.Double p2, Point2D.Double p3, double v1, double v2, double v3,
			double det) {
		double a = (v1 * (p2.y - p3.y) - p1.y * (v2 - v3) + (v2 * p3.y - v3 * p2.y)) / det;
		double b = (p1.x * (v2 - v3) - v1 * (p2.x - p3.x) + (p2.x * v3 - p3.x * v2)) / det;
		double c = (p1.x * (p2.y * v3 - p3.y * v2) - p1.y * (p2.x * v3 - p3.x * v2) + v1 * (p2.x * p3.y - p3.x * p2.y)) / det;
		return new double[] { a, b, c };
	}
}

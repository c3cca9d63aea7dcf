package com.t4l.awt;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the points of a freehand stroke into a smooth path: points closer than a tolerance to the
 * last kept point are dropped, and the rest are joined by quadratic curves through their
 * midpoints.
 */
public class SimpleVectorizer {
	final double tolerance;

	/** @param tolerance the smallest distance between two kept points */
	public SimpleVectorizer(double tolerance) {
		this.tolerance = tolerance;
	}

	public GeneralPath createPath(Point2D[] points) {
		List<Point2D> kept = new ArrayList<Point2D>();
		for (Point2D p : points) {
			// The first point is always kept. Each later one is kept only if it lies at least
			// tolerance from the last kept point.
			if (kept.isEmpty() || kept.get(kept.size() - 1).distance(p) >= tolerance)
				kept.add(p);
		}
		// The path always ends at the last input point, even when it was dropped as too close. The
		// check compares references.
		if (points.length > 1 && kept.size() > 0 && kept.get(kept.size() - 1) != points[points.length - 1])
			kept.add(points[points.length - 1]);
		GeneralPath path = new GeneralPath();
		if (kept.isEmpty())
			return path;
		path.moveTo(kept.get(0).getX(), kept.get(0).getY());
		for (int a = 1; a < kept.size() - 1; a++) {
			Point2D p = kept.get(a), next = kept.get(a + 1);
			// Each inner kept point is a control point, and the curve ends at the midpoint towards
			// the next point. For example, (0,0) and (10,0) give (5,0).
			path.quadTo(p.getX(), p.getY(), (p.getX() + next.getX()) / 2, (p.getY() + next.getY()) / 2);
		}
		Point2D last = kept.get(kept.size() - 1);
		// With a single kept point, this is a line from the point to itself.
		path.lineTo(last.getX(), last.getY());
		return path;
	}
}

package com.t4l.awt;

import com.t4l.visual.VisualShape;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;

/**
 * The library of ready-made outlines the shape tool draws: stars, arrows, polygons and so on,
 * each fitting the square (0, 0, 100, 100). {@link #initialize()} builds the library once.
 */
public class CoolShapes {
	/** The library, null until {@link #initialize()} runs. */
	public static CoolShapes global;

	final Shape[] shapes;

	private CoolShapes() {
		// Outlines are offered in this order. An inner ratio of 0.38 puts the five inner corners
		// of the first star 19 units from the centre. The octagon is turned by 22.5 degrees so
		// that its top edge is flat.
		shapes = new Shape[] { star(5, 0.38), star(8, 0.7), polygon(3, 0), polygon(4, 0), polygon(5, 0), polygon(6, 0),
				polygon(8, Math.PI / 8), arrow(), heart(), cross(), moon() };
	}

	/** Builds the library; later calls keep the one already built. */
	public static synchronized void initialize() {
		// The method is synchronized, so concurrent first calls still build only one library.
		if (global == null)
			global = new CoolShapes();
	}

	/** The outlines of the library, in the order the shape tool offers them. */
	public Shape[] getShapes() {
		// Only the array is copied; the Shape objects are shared with the library, so callers must
		// not change them.
		return shapes.clone();
	}

	/**
	 * The outlines of the library as shapes to draw, each marked as a cool shape (the transient
	 * value "CoolShapes.IsCoolShape").
	 */
	public VisualShape[] getVisualShapes() {
		VisualShape[] v = new VisualShape[shapes.length];
		for (int a = 0; a < shapes.length; a++) {
			v[a] = new VisualShape();
			v[a].setShape(shapes[a], false);
			v[a].setTransientValue("CoolShapes.IsCoolShape", Boolean.TRUE);
		}
		return v;
	}

	private static Shape polygon(int corners, double rotation) {
		return star(corners, 1, rotation);
	}

	private static Shape star(int points, double innerRatio) {
		return star(points, innerRatio, 0);
	}

	/** A star with its points on a circle around the centre; an inner ratio of 1 gives a polygon. */
	private static Shape star(int points, double innerRatio, double rotation) {
		Path2D.Double p = new Path2D.Double();
		// With a ratio of 1 there are no inner corners. Otherwise outer and inner corners
		// alternate: star(5, 0.38) has 10 vertices, at radius 50 (even indexes) and 19 (odd).
		int n = innerRatio == 1 ? points : points * 2;
		for (int a = 0; a < n; a++) {
			double r = (innerRatio == 1 || a % 2 == 0) ? 50 : 50 * innerRatio;
			// Starting at -PI/2 puts the first vertex straight above the centre, at (50, 0),
			// before rotation.
			double angle = -Math.PI / 2 + rotation + 2 * Math.PI * a / n;
			double x = 50 + r * Math.cos(angle), y = 50 + r * Math.sin(angle);
			if (a == 0)
				p.moveTo(x, y);
			else
				p.lineTo(x, y);
		}
		p.closePath();
		return p;
	}

	private static Shape arrow() {
		GeneralPath p = new GeneralPath();
		p.moveTo(0, 30);
		p.lineTo(60, 30);
		p.lineTo(60, 0);
		p.lineTo(100, 50);
		p.lineTo(60, 100);
		p.lineTo(60, 70);
		p.lineTo(0, 70);
		p.closePath();
		return p;
	}

	private static Shape heart() {
		GeneralPath p = new GeneralPath();
		p.moveTo(50, 25);
		// The path starts and ends at the notch (50, 25), and the tip of the heart is at (50,
		// 100).
		p.curveTo(50, 0, 0, 0, 0, 30);
		p.curveTo(0, 60, 35, 80, 50, 100);
		p.curveTo(65, 80, 100, 60, 100, 30);
		p.curveTo(100, 0, 50, 0, 50, 25);
		p.closePath();
		return p;
	}

	private static Shape cross() {
		GeneralPath p = new GeneralPath();
		// Twelve x, y pairs, clockwise from the top-left of the upper arm; each arm is 30 units
		// wide, from 35 to 65.
		float[] xy = { 35, 0, 65, 0, 65, 35, 100, 35, 100, 65, 65, 65, 65, 100, 35, 100, 35, 65, 0, 65, 0, 35, 35, 35 };
		p.moveTo(xy[0], xy[1]);
		for (int a = 2; a < xy.length; a += 2)
			p.lineTo(xy[a], xy[a + 1]);
		p.closePath();
		return p;
	}

	private static Shape moon() {
		Area a = new Area(new Ellipse2D.Double(0, 0, 100, 100));
		// Cutting away a circle of diameter 90, shifted right and up, leaves a crescent on the
		// left. The result never leaves the first circle.
		a.subtract(new Area(new Ellipse2D.Double(30, -5, 90, 90)));
		return a;
	}
}

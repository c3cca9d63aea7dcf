package com.t4l.obj.animation;

import com.t4l.tree.DocumentNode;
import com.t4l.tree.DomDocument;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The animation of a member on its page: after a delay it moves along a path, grows or shrinks
 * and fades, over a duration, with a timing curve, a number of cycles and optionally back and
 * forth. Its settings are the values the animation editor sets, under the keys below; missing
 * values take their defaults.
 */
public class ObjectAnimationSequence implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String ENABLED = "enabled";
	/** Boolean: whether the duration and delay are fractions of the page's duration, not seconds. */
	public static final String RELATIVE_TIME = "relativeTime";
	public static final String DURATION = "duration";
	public static final String DELAY = "delay";
	/** Integer: one of the TIMING values. */
	public static final String TIMING = "timing";
	/** Integer: how many times the motion plays; 0 or less plays it for as long as the page shows. */
	public static final String LOOP_CYCLES = "loopCycles";
	/** Boolean: every second cycle plays backwards. */
	public static final String OSCILLATE = "oscillate";
	/** Double: the size at the end, as a multiple of the member's size. */
	public static final String SCALE_X = "scaleX";
	public static final String SCALE_Y = "scaleY";
	/** Integer: the opacity at the start and end, in percent. */
	public static final String INITIAL_OPACITY = "initialOpacity";
	public static final String FINAL_OPACITY = "finalOpacity";
	/** Shape: the path the member moves along, from its first point. */
	public static final String PATH = "path";
	/** Boolean: the motion starts when the trigger member is clicked (in a web page). */
	public static final String TRIGGERED_BY_CLICK = "triggeredByClick";
	/** Long: the ID of the trigger member. */
	public static final String TRIGGER_ID = "triggerID";

	public static final int TIMING_LINEAR = 0, TIMING_EASE_IN_OUT = 1, TIMING_EASE_IN = 2, TIMING_EASE_OUT = 3,
			TIMING_BOUNCE = 4;

	private final Hashtable<String, Object> values;

	public ObjectAnimationSequence(Hashtable<String, Object> values) {
		this.values = new Hashtable<String, Object>(values);
	}

	/** A copy of the settings. */
	public Hashtable<String, Object> getValues() {
		return new Hashtable<String, Object>(values);
	}

	private double number(String key, double defaultValue) {
		Object v = values.get(key);
		return v instanceof Number ? ((Number) v).doubleValue() : defaultValue;
	}

	private boolean flag(String key, boolean defaultValue) {
		Object v = values.get(key);
		return v instanceof Boolean ? ((Boolean) v).booleanValue() : defaultValue;
	}

	public boolean isEnabled() {
		return flag(ENABLED, true);
	}

	public void setEnabled(boolean b) {
		values.put(ENABLED, Boolean.valueOf(b));
	}

	/** The length of one cycle in seconds, on a page that lasts that many seconds. */
	public double getDuration(double canvasDuration) {
		double d = number(DURATION, 1);
		return flag(RELATIVE_TIME, false) ? d * canvasDuration : d;
	}

	/** The seconds before the motion starts, on a page that lasts that many seconds. */
	public double getInitialDelay(double canvasDuration) {
		double d = number(DELAY, 0);
		return flag(RELATIVE_TIME, false) ? d * canvasDuration : d;
	}

	public int getTimingIdx() {
		return (int) number(TIMING, TIMING_EASE_IN_OUT);
	}

	public int getLoopCycles() {
		return (int) number(LOOP_CYCLES, 1);
	}

	public boolean isOscillating() {
		return flag(OSCILLATE, false);
	}

	public double getScaleX() {
		return number(SCALE_X, 1);
	}

	public double getScaleY() {
		return number(SCALE_Y, 1);
	}

	public int getInitialOpacity() {
		return (int) number(INITIAL_OPACITY, 100);
	}

	public int getFinalOpacity() {
		return (int) number(FINAL_OPACITY, 100);
	}

	/** The motion path, or an empty path for a member that stays in place. */
	public Shape getPath() {
		Object p = values.get(PATH);
		return p instanceof Shape ? (Shape) p : new java.awt.geom.GeneralPath();
	}

	public boolean isTriggeredByClick() {
		return flag(TRIGGERED_BY_CLICK, false);
	}

	/** The member of the document whose click starts the motion, or null. */
	public VisualComponent getTriggerComponent(DomDocument doc) {
		Object id = values.get(TRIGGER_ID);
		DocumentNode n = id instanceof Number && doc != null ? doc.getObjectByID(((Number) id).longValue()) : null;
		return n instanceof VisualComponent ? (VisualComponent) n : null;
	}

	/**
	 * How far along the motion is (0 = start, 1 = end) at that time of a page lasting
	 * canvasDuration seconds: nothing moves during the delay, each cycle runs the timing curve,
	 * oscillating cycles alternate direction, and after the last cycle the member stays where it
	 * ended.
	 */
	public float getFraction(double time, double canvasDuration) {
		double t = time - getInitialDelay(canvasDuration);
		double d = getDuration(canvasDuration);
		if (t <= 0)
			return 0;
		int cycles = getLoopCycles();
		int cycle = d <= 0 ? Integer.MAX_VALUE : (int) Math.floor(t / d);
		double p;
		if (cycles > 0 && cycle >= cycles) {
			cycle = cycles - 1;
			p = 1;
		} else {
			p = (t - cycle * d) / d;
		}
		if (isOscillating() && cycle % 2 == 1)
			p = 1 - p;
		return (float) ease(p, getTimingIdx());
	}

	static double ease(double p, int timing) {
		switch (timing) {
		case TIMING_LINEAR:
			return p;
		case TIMING_EASE_IN:
			return p * p;
		case TIMING_EASE_OUT:
			return 1 - (1 - p) * (1 - p);
		case TIMING_BOUNCE:
			// falls, then rebounds twice, each bounce a quarter of the height before
			double[] ends = { .6, .85, 1 };
			double start = 0;
			for (int i = 0; i < ends.length; i++) {
				if (p <= ends[i]) {
					double q = (p - start) / (ends[i] - start);
					if (i == 0)
						return q * q;
					double h = Math.pow(.25, i);
					return 1 - h * 4 * q * (1 - q);
				}
				start = ends[i];
			}
			return 1;
		default:
			return (1 - Math.cos(Math.PI * p)) / 2;
		}
	}

	/** The opacity (0 to 1) at that fraction of the motion. */
	public float getOpacityForFraction(float fraction) {
		return (float) (getInitialOpacity() + (getFinalOpacity() - getInitialOpacity()) * fraction) / 100f;
	}

	/**
	 * The transform (a move and a stretch) that takes the member from where it rests to where it is
	 * at that fraction of the motion: moved as far along the path as the fraction of the path's
	 * length, and scaled about its center.
	 */
	public AffineTransform getTransformForFraction(VisualMember member, float fraction) {
		Rectangle2D b = member.getBounds();
		double sx = 1 + (getScaleX() - 1) * fraction, sy = 1 + (getScaleY() - 1) * fraction;
		Point2D offset = getOffset(fraction);
		AffineTransform t = AffineTransform.getTranslateInstance(offset.getX() + b.getCenterX(), offset.getY() + b.getCenterY());
		t.scale(sx, sy);
		t.translate(-b.getCenterX(), -b.getCenterY());
		return t;
	}

	/** The point at that fraction of the path's length, less the path's first point. */
	private Point2D getOffset(float fraction) {
		List<double[]> points = new ArrayList<double[]>();
		double[] c = new double[6];
		for (PathIterator i = getPath().getPathIterator(null, 1); !i.isDone(); i.next()) {
			if (i.currentSegment(c) != PathIterator.SEG_CLOSE)
				points.add(new double[] { c[0], c[1] });
			else if (!points.isEmpty())
				points.add(points.get(0));
		}
		if (points.size() < 2)
			return new Point2D.Double();
		double length = 0;
		for (int a = 1; a < points.size(); a++)
			length += distance(points.get(a - 1), points.get(a));
		double left = length * Math.max(0, Math.min(1, fraction));
		double[] first = points.get(0), p = points.get(points.size() - 1);
		for (int a = 1; a < points.size(); a++) {
			double[] p0 = points.get(a - 1), p1 = points.get(a);
			double d = distance(p0, p1);
			if (left <= d && d > 0) {
				p = new double[] { p0[0] + (p1[0] - p0[0]) * left / d, p0[1] + (p1[1] - p0[1]) * left / d };
				break;
			}
			left -= d;
		}
		return new Point2D.Double(p[0] - first[0], p[1] - first[1]);
	}

	private static double distance(double[] a, double[] b) {
		return Math.hypot(b[0] - a[0], b[1] - a[1]);
	}
}

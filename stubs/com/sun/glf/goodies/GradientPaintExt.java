// GLF (com.sun.glf.goodies): a small working replacement for the outside graphics library, written from its callers; a multi-colour linear gradient Paint.
package com.sun.glf.goodies;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint.ColorSpaceType;
import java.awt.MultipleGradientPaint.CycleMethod;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * A linear gradient through several colours from a start point to an end point (both in user
 * space before the gradient's own transform). The colours are spaced by intervals: colour
 * <code>k + 1</code> lies <code>intervals[k]</code> parts of the way after colour <code>k</code>,
 * measured against the sum of all intervals. Past the ends the end colours continue, or, if the
 * gradient is cyclic, it repeats back and forth.
 */
public class GradientPaintExt implements Paint {

    private final Point2D start, end;

    private final Color[] colors;

    private final float[] intervals;

    private final boolean cyclic;

    private final AffineTransform transform;

    private final LinearGradientPaint paint;

    /**
     * @param intervals one fewer than the colours, each greater than zero
     * @param transform applied to the gradient, or null for none
     */
    public GradientPaintExt(Point2D start, Point2D end, Color[] colors, float[] intervals, boolean cyclic, AffineTransform transform) {
        if (colors.length < 2 || intervals.length != colors.length - 1) {
            throw new IllegalArgumentException(colors.length + " colours need " + (colors.length - 1) + " intervals, not " + intervals.length);
        }
        this.start = (Point2D) start.clone();
        this.end = (Point2D) end.clone();
        this.colors = colors.clone();
        this.intervals = intervals.clone();
        this.cyclic = cyclic;
        this.transform = transform == null ? new AffineTransform() : new AffineTransform(transform);
        float sum = 0;
        for (final float f : intervals) {
            if (!(f > 0)) {
                throw new IllegalArgumentException("interval " + f);
            }
            sum += f;
        }
        final float[] fractions = new float[colors.length];
        float progress = 0;
        for (int i = 1; i < fractions.length; i++) {
            progress += intervals[i - 1];
            fractions[i] = i == fractions.length - 1 ? 1f : progress / sum;
        }
        paint = new LinearGradientPaint(this.start, this.end, fractions, this.colors, cyclic ? CycleMethod.REFLECT : CycleMethod.NO_CYCLE, ColorSpaceType.SRGB, this.transform);
    }

    public Point2D getStart() {
        return (Point2D) start.clone();
    }

    public Point2D getEnd() {
        return (Point2D) end.clone();
    }

    public Color[] getColors() {
        return colors.clone();
    }

    public float[] getIntervals() {
        return intervals.clone();
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public AffineTransform getTransform() {
        return new AffineTransform(transform);
    }

    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
        return paint.createContext(cm, deviceBounds, userBounds, xform, hints);
    }

    public int getTransparency() {
        for (final Color c : colors) {
            if (c.getAlpha() != 255) {
                return Transparency.TRANSLUCENT;
            }
        }
        return Transparency.OPAQUE;
    }
}

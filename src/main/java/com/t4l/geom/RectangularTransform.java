package com.t4l.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A transform that only scales and translates, so an upright rectangle stays an upright
 * rectangle: x' = scaleX * x + translateX, y' = scaleY * y + translateY.
 */
public class RectangularTransform {

    /** Thrown when a transform that rotates or shears is offered as a rectangular transform. */
    public static class NonRectangularTransformException extends Exception {

        private static final long serialVersionUID = 1L;

        NonRectangularTransformException(AffineTransform t) {
            super("The transform rotates or shears: " + t);
        }
    }

    private final double scaleX, scaleY, translateX, translateY;

    public RectangularTransform(double scaleX, double scaleY, double translateX, double translateY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.translateX = translateX;
        this.translateY = translateY;
    }

    /**
     * The transform that maps one rectangle onto the other.
     * 
     * @throws IllegalArgumentException if <code>from</code> has no width or height
     */
    public RectangularTransform(Rectangle2D from, Rectangle2D to) {
        // A zero width or height would divide by zero below and give an infinite scale.
        if (from.getWidth() == 0 || from.getHeight() == 0) {
            throw new IllegalArgumentException("Empty rectangle: " + from);
        }
        // From (0, 0, 10, 20) to (100, 50, 20, 10) gives scaleX 2, scaleY 0.5, translateX 100 and
        // translateY 50.
        scaleX = to.getWidth() / from.getWidth();
        scaleY = to.getHeight() / from.getHeight();
        translateX = to.getX() - scaleX * from.getX();
        translateY = to.getY() - scaleY * from.getY();
    }

    /**
     * The same mapping as an affine transform that has no shear or rotation (a mirror or a turn
     * by 180 degrees is allowed).
     */
    public RectangularTransform(AffineTransform t) throws NonRectangularTransformException {
        // The tolerance lets through the rounding left in the shear terms of a turn by 180
        // degrees; shear below it is dropped.
        if (Math.abs(t.getShearX()) > 1e-9 || Math.abs(t.getShearY()) > 1e-9) {
            throw new NonRectangularTransformException(t);
        }
        scaleX = t.getScaleX();
        scaleY = t.getScaleY();
        translateX = t.getTranslateX();
        translateY = t.getTranslateY();
    }

    /** The affine transform that maps one rectangle onto the other. */
    public static AffineTransform create(Rectangle2D from, Rectangle2D to) {
        return new RectangularTransform(from, to).createAffineTransform();
    }

    public AffineTransform createAffineTransform() {
        return new AffineTransform(scaleX, 0, 0, scaleY, translateX, translateY);
    }

    /** The image of a rectangle, with positive width and height even where a scale is negative. */
    public Rectangle2D transform(Rectangle2D r) {
        final double x1 = scaleX * r.getMinX() + translateX, x2 = scaleX * r.getMaxX() + translateX;
        final double y1 = scaleY * r.getMinY() + translateY, y2 = scaleY * r.getMaxY() + translateY;
        // With scaleX -1, x from 0 to 10 maps to 0 and -10, giving x -10 and width 10.
        return new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }
}

package com.t4l.math;

/**
 * The straight line through two points (x1, y1) and (x2, y2).
 */
public class LinearFunction {

    private final double x1, y1, slope;

    /**
     * @throws IllegalArgumentException if x1 equals x2, since no function passes through both
     *         points then.
     */
    public LinearFunction(double x1, double y1, double x2, double y2) {
        if (x1 == x2) {
            throw new IllegalArgumentException("x1 = x2 = " + x1);
        }
        this.x1 = x1;
        this.y1 = y1;
        slope = (y2 - y1) / (x2 - x1);
    }

    /** The y of the line at x. */
    public double evaluate(double x) {
        // measured from the first point, so large x values (such as clock times) keep precision
        return y1 + slope * (x - x1);
    }

    /** The x at which the line reaches y; for a horizontal line this is infinite or NaN. */
    public double evaluateInverse(double y) {
        return x1 + (y - y1) / slope;
    }
}

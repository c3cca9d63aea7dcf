package com.t4l.math;

/**
 * The closed interval between two numbers.
 */
public class NumberRange {

    private final double min, max;

    /** The ends may be given in either order. */
    public NumberRange(double a, double b) {
        min = Math.min(a, b);
        max = Math.max(a, b);
    }

    /** Whether the interval from a to b lies wholly inside this range (its ends included). */
    public boolean contains(double a, double b) {
        return Math.min(a, b) >= min && Math.max(a, b) <= max;
    }

    /**
     * Whether the interval from a to b overlaps this range; intervals that only touch at an end do
     * not collide.
     */
    public boolean collidesWith(double a, double b) {
        return Math.min(a, b) < max && Math.max(a, b) > min;
    }
}

package com.t4l.math;

/**
 * Rounding to int.
 */
public class MathG {

    /** The nearest int; halves round up, so 2.5 gives 3 and -2.5 gives -2. */
    public static int roundInt(double d) {
        return (int) Math.floor(d + 0.5);
    }

    /** The greatest int not above d, so 4.5 gives 4 and -4.5 gives -5. */
    public static int floorInt(double d) {
        return (int) Math.floor(d);
    }
}

/*
 * Checks LinearFunction mapping clock milliseconds to playing seconds and back, plus MathG
 * rounding and NumberRange bounds.
 */
package com.t4l.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class LinearFunctionTest {

    /** The playback clock: wall-clock milliseconds to seconds of animation, as FRController maps them. */
    @Test
    public void mapsClockTimesToPlayingTimeAndBack() {
        final long start = 1700000000123L;
        // Maps start to 3.5 s and start + 1000 ms to 4.5 s, so start + 500 gives 4.0 and 5.5 s
        // maps back to start + 2000.
        final LinearFunction f = new LinearFunction(start, 3.5, start + 1000, 4.5);
        assertEquals(4.0, f.evaluate(start + 500), 1e-9);
        assertEquals(start + 2000, f.evaluateInverse(5.5), 1e-3);
        // 2.5 rounds up to 3, while floorInt(-4.5) goes down to -5, not toward zero.
        assertEquals(3, MathG.roundInt(2.5));
        assertEquals(-5, MathG.floorInt(-4.5));
        final NumberRange r = new NumberRange(2, 6);
        // Ranges that only share the end point 6 do not collide.
        assertEquals(true, r.contains(2, 6) && r.collidesWith(5, 7) && !r.collidesWith(6, 8) && !r.contains(5, 7));
    }
}

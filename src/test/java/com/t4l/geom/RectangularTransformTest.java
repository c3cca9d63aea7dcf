/*
 * Checks that RectangularTransform maps one axis-aligned rectangle exactly onto another, whether
 * built from two rectangles or from an AffineTransform, and that it rejects a transform that would
 * tilt the edges.
 */
package com.t4l.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

public class RectangularTransformTest {

    @Test
    public void mapsRectangleOntoRectangleAndRefusesRotation() throws Exception {
        final Rectangle2D from = new Rectangle2D.Double(10, 20, 100, 50);
        final Rectangle2D to = new Rectangle2D.Double(0, 0, 300, 25);
        // Mapping 100 by 50 at 10,20 onto 300 by 25 at the origin scales x by 3 and y by 0.5, so
        // the source rectangle lands exactly on the target.
        assertEquals(to, new RectangularTransform(from, to).transform(from));
        assertEquals(to, RectangularTransform.create(new Rectangle(10, 20, 100, 50), new Rectangle(0, 0, 300, 25)).createTransformedShape(from).getBounds2D());
        final AffineTransform turn = AffineTransform.getRotateInstance(Math.PI);
        // A half turn sends x 10..110 to -110..-10 and y 20..70 to -70..-20, still axis-aligned,
        // so it is accepted.
        assertEquals(new Rectangle2D.Double(-110, -70, 100, 50), new RectangularTransform(turn).transform(from));
        assertThrows(RectangularTransform.NonRectangularTransformException.class, new Executable() {
            public void execute() throws Exception {
                // A turn of 0.3 radians leaves the edges slanted, which must throw.
                new RectangularTransform(AffineTransform.getRotateInstance(0.3));
            }
        });
    }
}

package com.sun.glf.goodies;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

public class GradientPaintExtTest {

    private static int[] paint(boolean cyclic) {
        final GradientPaintExt p = new GradientPaintExt(new Point2D.Double(0, 0), new Point2D.Double(100, 0),
                new Color[] { Color.RED, Color.GREEN, Color.BLUE }, new float[] { 1, 3 }, cyclic, null);
        final BufferedImage image = new BufferedImage(200, 1, BufferedImage.TYPE_INT_RGB);
        final Graphics2D g = image.createGraphics();
        g.setPaint(p);
        g.fillRect(0, 0, 200, 1);
        g.dispose();
        return image.getRGB(0, 0, 200, 1, null, 0, 200);
    }

    private static void assertNear(Color expected, int rgb) {
        final Color c = new Color(rgb);
        assertTrue(Math.abs(c.getRed() - expected.getRed()) + Math.abs(c.getGreen() - expected.getGreen())
                + Math.abs(c.getBlue() - expected.getBlue()) < 16, expected + " != " + c);
    }

    @Test
    public void paintsItsColoursAtTheirStops() {
        final int[] line = paint(false);
        assertNear(Color.RED, line[0]);
        // the intervals 1 and 3 put green a quarter of the way along
        assertNear(Color.GREEN, line[25]);
        assertNear(Color.BLUE, line[99]);
        assertNear(Color.BLUE, line[180]);
        // a cyclic gradient runs back from the end
        assertNear(Color.GREEN, paint(true)[175]);
    }
}

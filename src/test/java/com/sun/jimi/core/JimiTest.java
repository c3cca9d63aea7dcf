package com.sun.jimi.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jimi.core.options.JPGOptions;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

public class JimiTest {

    /** As OptimizeDialog writes its JPEG preview: a translucent image at a chosen quality. */
    private static byte[] write(BufferedImage image, int quality) throws Exception {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final JimiWriter writer = Jimi.createJimiWriter("image/jpeg", out);
        final JPGOptions options = new JPGOptions();
        options.setQuality(quality);
        writer.setOptions(options);
        writer.setSource(image);
        writer.putImage(out);
        return out.toByteArray();
    }

    @Test
    public void writesAJpegOfTheImageAtTheQuality() throws Exception {
        final BufferedImage image = new BufferedImage(120, 80, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = image.createGraphics();
        for (int i = 0; i < 120; i += 6) {
            g.setColor(new Color(i * 2, 255 - i * 2, (i * 37) % 256));
            g.fillOval(i, i % 50, 20, 30);
        }
        g.dispose();
        final byte[] best = write(image, 100);
        final BufferedImage read = ImageIO.read(new ByteArrayInputStream(best));
        assertEquals(120, read.getWidth());
        assertEquals(80, read.getHeight());
        // a transparent corner is laid on white
        assertTrue((read.getRGB(119, 0) & 0xffffff) > 0xf0f0f0);
        assertTrue(write(image, 10).length < best.length / 2);
    }
}

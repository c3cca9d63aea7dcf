// Jimi (com.sun.jimi): a small working replacement for the outside image library, written from its callers; JPEG writing through ImageIO.
package com.sun.jimi.core;

import com.sun.jimi.core.encoder.jpg.JPGEncoder;
import com.sun.jimi.core.options.JPGOptions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

/** Writes one image as JPEG with the quality its options give. */
public class JimiWriter {

    private BufferedImage source;

    private JPGOptions options = new JPGOptions();

    JimiWriter() {
    }

    public void setOptions(JPGOptions options) {
        this.options = options;
    }

    public void setSource(BufferedImage image) {
        source = image;
    }

    /** Encodes the source image to the stream, which is left open. */
    public void putImage(OutputStream out) throws IOException {
        if (source == null) {
            throw new IOException("No source image");
        }
        new JPGEncoder().encode(source, options.getQuality(), out);
    }
}

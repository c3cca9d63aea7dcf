// Jimi (com.sun.jimi): a small working replacement for the outside image library, written from its callers; JPEG writing through ImageIO.
package com.sun.jimi.core;

import java.io.IOException;
import java.io.OutputStream;

public class Jimi {

    /**
     * A writer for the given MIME type; only JPEG ("image/jpeg", "image/jpg") is written here. The
     * image goes to the stream later passed to {@link JimiWriter#putImage(OutputStream)}.
     * 
     * @throws IOException for any other type
     */
    public static JimiWriter createJimiWriter(String mimeType, OutputStream out) throws IOException {
        // Jimi also writes PNG and other types; this stub refuses every type but JPEG.
        if (!"image/jpeg".equalsIgnoreCase(mimeType) && !"image/jpg".equalsIgnoreCase(mimeType)) {
            throw new IOException("Unsupported image type: " + mimeType);
        }
        return new JimiWriter();
    }
}

// Jimi (com.sun.jimi): a small working replacement for the outside image library, written from its callers; JPEG writing through ImageIO.
package com.sun.jimi.core.options;

/** JPEG options: the quality, from 0 (smallest file) to 100 (best image). */
public class JPGOptions {

    private int quality = 75;

    /** @throws IllegalArgumentException outside 0 to 100 */
    public void setQuality(int quality) {
        if (quality < 0 || quality > 100) {
            throw new IllegalArgumentException("quality " + quality);
        }
        this.quality = quality;
    }

    public int getQuality() {
        return quality;
    }
}

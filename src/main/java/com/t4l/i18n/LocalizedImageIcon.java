package com.t4l.i18n;

import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * An icon of one of the application's image resources.
 */
public class LocalizedImageIcon extends ImageIcon
{
    private static final long serialVersionUID = 1L;

    public LocalizedImageIcon(BufferedImage image)
    {
        // This adds nothing to ImageIcon; the icon shows the image as given.
        super(image);
    }
}

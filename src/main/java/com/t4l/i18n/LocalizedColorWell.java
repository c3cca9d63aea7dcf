package com.t4l.i18n;

import java.awt.Color;

/**
 * A well showing a colour, which a click lets the user choose.
 */
public class LocalizedColorWell extends LocalizedPaintWell
{
    private static final long serialVersionUID = 1L;

    public LocalizedColorWell(Color color)
    {
        // false: a paint that is not a Color shows as no colour, with the red stroke.
        super(color, false);
    }

    /**
     * @return the colour shown, or null when none is
     */
    public Color getColor()
    {
        // A paint set through setPaint that is no Color also gives null.
        return getPaint() instanceof Color ? (Color) getPaint() : null;
    }

    public void setColor(Color c)
    {
        setPaint(c);
    }
}

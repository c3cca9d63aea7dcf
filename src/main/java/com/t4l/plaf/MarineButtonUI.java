package com.t4l.plaf;

import java.awt.Color;

/**
 * A rounded button in pale blue, deep blue while pressed or selected.
 */
public class MarineButtonUI extends GradientButtonUI
{
    public MarineButtonUI()
    {
        top = new Color(0xF4F8FD);
        bottom = new Color(0xC9DAEE);
        pressedTop = new Color(0x4A7FC1);
        pressedBottom = new Color(0x8DB2E3);
        outline = new Color(0x577DAE);
        // A larger arc than the default 10 rounds the corners more.
        arc = 14;
    }
}

package com.t4l.plaf;

/**
 * A button with square corners.
 */
public class SquareButtonUI extends GradientButtonUI
{
    public SquareButtonUI()
    {
        // An arc of zero gives square corners with the same rounded-rectangle shape.
        arc = 0;
        hPad = 4;
    }
}

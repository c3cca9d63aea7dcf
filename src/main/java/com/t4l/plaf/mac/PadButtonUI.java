/*
 * Only sets fields inherited from the gradient button UI (colours, arc and pads) and overrides no
 * method.
 */
package com.t4l.plaf.mac;

import com.t4l.plaf.GradientButtonUI;

import java.awt.Color;

/**
 * A flat, softly rounded button with wide padding.
 */
public class PadButtonUI extends GradientButtonUI
{
    public PadButtonUI()
    {
        top = new Color(0xF7F7F7);
        bottom = new Color(0xE8E8E8);
        pressedTop = new Color(0xCFCFCF);
        pressedBottom = new Color(0xDADADA);
        outline = new Color(0xA5A5A5);
        arc = 6;
        vPad = 6;
        hPad = 16;
    }
}

package com.t4l.plaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * Paints a panel's background as a gradient from one colour at the top to another at the bottom.
 */
public class VerticalGradientPanelUI extends BasicPanelUI
{
    private final Color top, bottom;

    public VerticalGradientPanelUI(Color top, Color bottom)
    {
        this.top = top;
        this.bottom = bottom;
    }

    @Override
    public void update(Graphics g, JComponent c)
    {
        Graphics2D g2 = (Graphics2D) g;
        // The gradient spans the panel's height, and the fill ignores both opacity and the
        // background colour; paint then draws over it.
        g2.setPaint(new GradientPaint(0, 0, top, 0, c.getHeight(), bottom));
        g2.fillRect(0, 0, c.getWidth(), c.getHeight());
        paint(g, c);
    }
}

/*
 * Paints the tabs of a BasicTabbedPaneUI. Each tab's background is a vertical gradient whose
 * colour pair depends on whether the tab is selected. Each tab's border is a grey rectangle, with
 * an optional shadow just inside it along the bottom and right. The colour fields are protected so
 * subclasses can change them.
 */
package com.t4l.plaf;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Square tabs filled with vertical gradients (one pair of colours for the selected tab, one for
 * the others), with a shadow along their bottom and right edges.
 */
public class SquareTabbedPaneUI extends BasicTabbedPaneUI
{
    protected Color selectedLight = new Color(0xFFFFFF), selectedDark = new Color(0xDCE4EE);
    protected Color unselectedLight = new Color(0xEEEEEE), unselectedDark = new Color(0xC8C8C8);
    private final Color bottomRightShadow;

    public SquareTabbedPaneUI(JTabbedPane tp, Color bottomRightShadow)
    {
        tabPane = tp;
        this.bottomRightShadow = bottomRightShadow;
    }

    @Override
    protected void paintTabBackground(Graphics g, int placement, int index, int x, int y, int w, int h,
        boolean selected)
    {
        Graphics2D g2 = (Graphics2D) g;
        // The gradient is anchored to this tab's own top and bottom, so every tab shows the full
        // range of colours.
        g2.setPaint(new GradientPaint(0, y, selected ? selectedLight : unselectedLight, 0, y + h,
            selected ? selectedDark : unselectedDark));
        g2.fillRect(x, y, w, h);
    }

    @Override
    protected void paintTabBorder(Graphics g, int placement, int index, int x, int y, int w, int h,
        boolean selected)
    {
        g.setColor(Color.gray);
        g.drawRect(x, y, w - 1, h - 1);
        // A null shadow colour leaves only the grey outline.
        if(bottomRightShadow != null)
        {
            g.setColor(bottomRightShadow);
            // The shadow sits one pixel inside the outline; for a tab at x 0, width 60 and height
            // 20, the bottom line is at y 18 from x 1 to 58, and the right line is at x 58.
            g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
            g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
        }
    }
}

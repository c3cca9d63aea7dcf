package com.t4l.plaf;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;

/**
 * Joins the buttons of a toolbar into one cluster: each gets the same look, and its place in the
 * cluster (client property {@link #POSITION}) so only the ends are rounded.
 */
public class ButtonCluster
{
    public static final String POSITION = "ButtonCluster.position";
    public static final String FIRST = "first", MIDDLE = "middle", LAST = "last", ONLY = "only";

    /**
     * @param sameSize true to give every button the size of the largest
     */
    public static void install(JToolBar toolbar, BevelButtonUI ui, boolean sameSize)
    {
        List<AbstractButton> buttons = new ArrayList<AbstractButton>();
        // Other components such as separators are skipped, so the buttons on either side of one
        // still join.
        for(Component c : toolbar.getComponents())
        {
            if(c instanceof AbstractButton)
            {
                buttons.add((AbstractButton) c);
            }
        }
        Dimension max = new Dimension();
        for(int i = 0; i < buttons.size(); i++)
        {
            AbstractButton b = buttons.get(i);
            // One UI object serves every button; the UI classes keep only colours and sizes, no
            // state of a single button.
            b.setUI(ui);
            b.putClientProperty(POSITION, buttons.size() == 1 ? ONLY : i == 0 ? FIRST
                : i == buttons.size() - 1 ? LAST : MIDDLE);
            // Read after setUI, so the size includes the padding border the UI installs.
            Dimension d = b.getPreferredSize();
            max.width = Math.max(max.width, d.width);
            max.height = Math.max(max.height, d.height);
        }
        if(sameSize)
        {
            for(AbstractButton b : buttons)
            {
                // All three are set so that layouts using minimum or maximum sizes can neither
                // stretch nor shrink a button.
                b.setPreferredSize(max);
                b.setMinimumSize(max);
                b.setMaximumSize(max);
            }
        }
    }
}

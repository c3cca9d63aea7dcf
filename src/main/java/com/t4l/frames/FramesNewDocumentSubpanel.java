/*
 * Sets up the new-document panel with only landscape and portrait page buttons, no pages component
 * and no custom-size option, and remembers whether landscape was the last button chosen. Default
 * width and height come from MoviePreference's default document dimension, each clamped to at
 * least 1, so getIsWidescreen reports false until landscape is clicked.
 */
package com.t4l.frames;

import com.t4l.frames.preferences.MoviePreference;
import com.t4l.swing.NewDocumentSubpanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class FramesNewDocumentSubpanel extends NewDocumentSubpanel
{
    private boolean widescreen = false;
    
    /**
     * The superclass runs first, then one shared listener goes on both page buttons; it compares
     * the event source with landscapeButton, so each click overwrites widescreen.
     */
    protected void initializeComponents()
    {
        super.initializeComponents();

        // Choosing landscape selects widescreen; choosing portrait clears it
        ActionListener wideScreenSetter = new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                widescreen = (e.getSource() == landscapeButton);
            }
        };
        portraitButton.addActionListener(wideScreenSetter);
        landscapeButton.addActionListener(wideScreenSetter);
    }

    protected JComponent[] getPageButtons()
    {
        return new JComponent[] { landscapeButton, portraitButton };
    }
    
    public boolean getIsWidescreen()
    {
        return widescreen;
    }

    protected JComponent getPagesComponent()
    {
        return null;
    }

    /**
     * Math.max keeps the size positive: a default width of 0 gives 1, while 640 stays 640.
     */
    protected int getDefaultDocumentWidth()
    {
        Dimension defaultDimension = MoviePreference.getDefaultDocumentDimension();
        return Math.max(defaultDimension.width, 1);
    }

    protected int getDefaultDocumentHeight()
    {
        Dimension defaultDimension = MoviePreference.getDefaultDocumentDimension();
        return Math.max(defaultDimension.height, 1);
    }

    protected String getLandscapeButtonKey()
    {
        return "FramesProjectMenu.NewProject.Landscape";
    }

    protected String getPortraitButtonKey()
    {
        return "FramesProjectMenu.NewProject.Portrait";
    }

    /**
     * Widescreen reuses the landscape key, so both labels resolve to the same string.
     */
    protected String getWidescreenButtonKey()
    {
        return "FramesProjectMenu.NewProject.Landscape";
    }

    protected String getWidescreenPortraitButtonKey()
    {
        return "";
    }

    protected boolean getShowCustomSize()
    {
        return false;
    }
}

/*
 * Animation sequence editor with fixed timing. Defaults and every setValues call force
 * relativeTime true and duration 1. updateComponents hides the duration, delay and timing controls
 * after the parent lays them out, and the preview slider maps its position onto the canvas
 * duration.
 */
package com.t4l.frames.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicObjectAnimationSequenceEditor;
import com.t4l.frames.FRWindow;

import java.util.Hashtable;

public class FRObjectAnimationSequenceEditor extends BasicObjectAnimationSequenceEditor {

	public FRObjectAnimationSequenceEditor(ApplicationFrame<?> in_appFrame) {
		super(in_appFrame);
	}

	public Hashtable<String, Object> getDefaultValues() {
        Hashtable<String, Object> values = super.getDefaultValues();
        values.put("relativeTime", Boolean.TRUE);
        values.put("duration", new Float(1f));
        return values;
    }

    protected boolean allowsActionTriggers() {
    	return false;
    }

    public void setValues(Hashtable<String, Object> values, boolean replace, Object eventKey) {
    	// Writes into the caller's table before handing it on, so any relativeTime or duration
    	// passed in is replaced.
    	values.put("relativeTime", Boolean.TRUE);
    	values.put("duration", new Float(1f));
        super.setValues(values, replace, eventKey);
    }

    public void updateComponents() {
        super.updateComponents();

        // The hiding runs after super.updateComponents so that it is applied last on each refresh.
        detailedPanel.durationPanel.setVisible(false);
        detailedPanel.durationLabel.setVisible(false);

        detailedPanel.delayPanel.setVisible(false);
        detailedPanel.delayLabel.setVisible(false);

        detailedPanel.timingComboBox.setVisible(false);
        detailedPanel.timingLabel.setVisible(false);
    }

	protected float handleAnimationPreviewSliderChange(float sliderValue, float sliderMax) {
    	FRWindow frWindow = (FRWindow)appFrame;
    	float canvasDuration = frWindow.getVisualCanvasPanel().getCanvas().getDuration();
        // Example: slider value 50 of max 100 gives 0.5; with getDuration() at 1 that stays 0.5,
        // and a canvas duration of 4 gives a time of 2.0.
        float sliderFraction = sliderValue / sliderMax;
        float animationFraction = (float)(sliderFraction * getDuration());

        float time = animationFraction * canvasDuration;
        return time;
    }

}

/*
 * The window's status bar holds view-switch buttons, the window's feedback component, and a frame
 * counter with step buttons. All buttons are made from the window's shared actions. The bar does
 * not listen for changes itself. Each call to updateControls reads the current view and canvas
 * from the window, then refreshes the button selection and the frame-position label.
 */
package com.t4l.frames;

import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.AbstractT4LToolbar;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import javax.swing.AbstractButton;
import javax.swing.JComponent;

/**
 * Frames status bar
 */
public class FRStatusBar extends AbstractT4LToolbar {

	private static final long serialVersionUID = 1L;
	
	final AbstractButton pageViewButton;
	final AbstractButton timelineViewButton;
	final AbstractButton storyboardViewButton;
	
	final AbstractButton prevFrameButton;
	final AbstractButton nextFrameButton;
		
	final LocalizedLabel viewLabel = new LocalizedLabel("Frames.statusBar.viewLabel");
	final LocalizedLabel frameLabel = new LocalizedLabel();
	
	final JComponent feedbackManagerComponent; 
	final FRWindow frame;
	
	public FRStatusBar(FRWindow frame) {
		super(true);
		this.frame = frame;
		
		// The window's default feedback manager supplies this component; it sits between the view
		// buttons and the frame controls.
		feedbackManagerComponent = frame.getDefaultFeedbackManager().getStatusBarComponent();
		
		// Buttons are made from the window's own actions rather than created here.
		pageViewButton = frame.actions.makeToolbarButton(frame.actions.pageView, false, false);
		timelineViewButton = frame.actions.makeToolbarButton(frame.actions.timelineView, false, false);
		storyboardViewButton = frame.actions.makeToolbarButton(frame.actions.storyboardView, false, false);
		
		prevFrameButton = frame.actions.makeToolbarButton(frame.actions.stepPrev, false, false);
		nextFrameButton = frame.actions.makeToolbarButton(frame.actions.stepNext, false, false);
		
		// Every component field is assigned above, so installUI runs last.
		installUI();
	}
	
	protected void installUI() {
		// Left to right: view label, three view buttons, separator, feedback component, gap, frame
		// label, step buttons, separator.
		add(viewLabel, 10, 10, false);
		
		add(pageViewButton, 0, 0, false);
		add(timelineViewButton, 0, 0, false);
		add(storyboardViewButton, 0, 0, false);
		addSeparator();
		
		add(feedbackManagerComponent, 10, 10, false);
		addGap();
		
		add(frameLabel, 10, 10, false);
		add(prevFrameButton, 0, 0, false);
		add(nextFrameButton, 0, 0, false);
		addSeparator();
	}
	
	public void updateControls() {
		FRWindow.View view = frame.getView();
		// At most one view button is selected; a view outside the three leaves all of them
		// unselected.
		pageViewButton.setSelected(FRWindow.View.PAGE.equals(view));
		storyboardViewButton.setSelected(FRWindow.View.STORYBOARD.equals(view));
		timelineViewButton.setSelected(FRWindow.View.TIMELINE.equals(view));
		
		VisualCanvas canvas = frame.getCanvas();
		VisualCanvasGroup root = frame.getVisualRoot();
		if (canvas != null && root != null) {
			try {
				// The index is zero-based, so one is added; a canvas at index 2 of 5 shows "3" and
				// "5".
				int frameIndex = root.getIndexOfCanvas(canvas) + 1;
				int frameTotal = root.getCanvasCount();
				frameLabel.setText(new LocalizedString.Basic(
					"Frames.statusBar.frameIndexLabel", 
					new String [] { "" + frameIndex, "" + frameTotal }
				));
			}
			catch (VisualCanvasGroup.MissingCanvasException e) {
				// The label is blanked when the current canvas is not in the root group.
				frameLabel.setText("");
			}
		}
		else {
			// With no canvas or no root, the label is set to an empty localized string.
			frameLabel.setText(new LocalizedString.Basic(""));
		}
	}
}

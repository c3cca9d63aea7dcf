package com.t4l.swing;

import java.awt.event.MouseEvent;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A slider whose knob jumps straight to where the track is clicked (a plain slider only moves a
 * block towards the click), and can then be dragged on from there.
 */
public class BetterSlider extends JSlider {
	private static final long serialVersionUID = 1L;

	public BetterSlider(int min, int max) {
		super(min, max);
	}

	@Override
	protected void processMouseEvent(MouseEvent e) {
		// Only a BasicSliderUI can map a mouse position to a value; under any other UI the slider
		// keeps its plain behaviour.
		if (e.getID() == MouseEvent.MOUSE_PRESSED && isEnabled() && SwingUtilities.isLeftMouseButton(e)
				&& getUI() instanceof BasicSliderUI) {
			BasicSliderUI ui = (BasicSliderUI) getUI();
			// The value is set before the UI sees the press, so the press lands on the moved knob
			// and can drag it from there.
			setValue(getOrientation() == HORIZONTAL ? ui.valueForXPosition(e.getX())
					: ui.valueForYPosition(e.getY()));
		}
		super.processMouseEvent(e);
	}
}

package com.t4l.visual;

import java.awt.Paint;

/**
 * A scroll pane holding a text box (panes made for text are of this kind). The pane's background
 * is the text box's background fill.
 */
public class VisualScrollPaneTextBox extends VisualScrollPane {
	VisualScrollPaneTextBox() {
	}

	private VisualTextBox getTextBox() {
		VisualMember m = getContents();
		return m instanceof VisualTextBox ? (VisualTextBox) m : null;
	}

	public Paint getBackgroundFill() {
		VisualTextBox t = getTextBox();
		return t == null ? null : t.getBackgroundFill();
	}

	public boolean isBackgroundFillActive() {
		VisualTextBox t = getTextBox();
		return t != null && t.isBackgroundFillActive();
	}
}

package com.t4l.visual;

import com.t4l.text.HasText;

import java.awt.Font;
import java.awt.Paint;

/**
 * A scroll pane holding a text box (panes made for text are of this kind). The pane's background
 * is the text box's background fill, and its font the text box's.
 */
public class VisualScrollPaneTextBox extends VisualScrollPane implements HasText {
	VisualScrollPaneTextBox() {
	}

	/**
	 * Null when the pane is empty or holds another member; each getter then gives null or false.
	 */
	private VisualTextBox getTextBox() {
		VisualMember m = getContents();
		return m instanceof VisualTextBox ? (VisualTextBox) m : null;
	}

	public Paint getBackgroundFill() {
		VisualTextBox t = getTextBox();
		return t == null ? null : t.getBackgroundFill();
	}

	public Font getFont() {
		VisualTextBox t = getTextBox();
		return t == null ? null : t.getFont();
	}

	/**
	 * With no text box the pane has no active background.
	 */
	public boolean isBackgroundFillActive() {
		VisualTextBox t = getTextBox();
		return t != null && t.isBackgroundFillActive();
	}
}

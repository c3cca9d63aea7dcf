package com.t4l.awt;

import java.awt.event.MouseWheelListener;

/** Handles the mouse wheel over a preview, which either scrolls or zooms it. */
public interface PreviewMouseWheelListener extends MouseWheelListener {
	/**
	 * What turning the wheel does: scroll the preview, or change its zoom.
	 */
	public enum Behavior {
		SCROLL, ZOOM
	}
}

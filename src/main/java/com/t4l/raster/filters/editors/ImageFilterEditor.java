package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A panel of controls that edit one image filter's settings in place. Listeners hear of every
 * change; an event whose source is the string "eyedropperButton" asks the host to let the user
 * pick a colour from the image instead.
 */
public abstract class ImageFilterEditor {
	protected ImageFilter filter;
	/** Raised while controls are set from the filter, so their events change nothing. */
	protected int adjusting = 0;
	private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

	/** The panel holding the controls. */
	public abstract JPanel getPanel();

	/** Sets the controls from the filter's settings. */
	public abstract void updatePanel();

	public ImageFilter getImageFilter() {
		return filter;
	}

	/** Edits this filter from now on; the controls are updated to its settings. */
	public void setImageFilter(ImageFilter f) {
		filter = f;
		// The filter is assigned first so updatePanel reads the new filter's settings.
		updatePanel();
	}

	/** Adds a listener; adding one already added does nothing. */
	public void addChangeListener(ChangeListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		// Removing a listener that was never added does nothing.
		listeners.remove(l);
	}

	protected void fireStateChanged(Object source) {
		ChangeEvent e = new ChangeEvent(source);
		// Iterates a copy so a listener may add or remove listeners while being told of a change.
		for (ChangeListener l : new ArrayList<ChangeListener>(listeners))
			l.stateChanged(e);
	}
}

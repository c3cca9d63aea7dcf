/*
 * Lists the program's document windows that are on screen as one folder with no parent, each
 * wrapped in a WindowLocation that points back to that folder. A window location is a leaf named
 * by its window's title.
 */
package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import java.awt.Frame;

/**
 * The document windows open in this program, as a folder: choosing one brings it to the front.
 */
public class OpenWindowListLocation extends IOLocation
{
	public String getName()
	{
		return Strings.Get("OpenWindowListLocation.Name");
	}

	public IOLocation getParent()
	{
		return null;
	}

	public boolean exists()
	{
		return true;
	}

	public boolean isDirectory()
	{
		return true;
	}

	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable)
	{
		// Frame.getFrames also returns hidden frames and frames of other kinds, so only showing
		// ApplicationFrame instances are listed.
		for (Frame f : Frame.getFrames())
		{
			if (f instanceof ApplicationFrame && f.isShowing())
				destination.add(new WindowLocation(this, f));
		}
	}

	public boolean equals(Object o)
	{
		// Every instance is equal, and the hash comes from the class, so the two stay consistent.
		return o instanceof OpenWindowListLocation;
	}

	public int hashCode()
	{
		return OpenWindowListLocation.class.hashCode();
	}

	/** One open document window. */
	public static class WindowLocation extends IOLocation
	{
		private final OpenWindowListLocation parent;
		private final Frame frame;

		WindowLocation(OpenWindowListLocation parent, Frame frame)
		{
			this.parent = parent;
			this.frame = frame;
		}

		public Frame getFrame()
		{
			return frame;
		}

		public String getName()
		{
			return frame.getTitle();
		}

		public IOLocation getParent()
		{
			return parent;
		}

		public boolean exists()
		{
			// A hidden window that is not yet disposed still counts as existing.
			return frame.isDisplayable();
		}

		public boolean isDirectory()
		{
			return false;
		}

		public boolean equals(Object o)
		{
			// Frames are compared by identity, not title, so two windows with the same title stay
			// distinct.
			return o instanceof WindowLocation && ((WindowLocation) o).frame == frame;
		}

		public int hashCode()
		{
			return frame.hashCode();
		}
	}
}

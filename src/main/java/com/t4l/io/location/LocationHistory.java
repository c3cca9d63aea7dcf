package com.t4l.io.location;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The folders a browser has shown, the current one last, so the user can go back.
 */
public class LocationHistory
{
	private final List<IOLocation> locations = new ArrayList<IOLocation>();
	private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

	/** The current folder, or null before one is shown. */
	public synchronized IOLocation getLocation()
	{
		return locations.isEmpty() ? null : locations.get(locations.size() - 1);
	}

	/** Shows another folder; the listeners hear of it. */
	public void setLocation(IOLocation loc)
	{
		synchronized (this)
		{
			// Null and the folder shown already are ignored, so showing the same folder twice adds
			// no step back and no event.
			if (loc == null || loc.equals(getLocation()))
				return;
			locations.add(loc);
		}
		fireChange();
	}

	public synchronized boolean canGoBack()
	{
		return locations.size() > 1;
	}

	/** Goes back to the folder shown before. */
	public void back()
	{
		synchronized (this)
		{
			// The first folder always stays, so getLocation is not null once a folder was shown.
			if (locations.size() < 2)
				return;
			locations.remove(locations.size() - 1);
		}
		fireChange();
	}

	public synchronized void addChangeListener(ChangeListener l)
	{
		listeners.add(l);
	}

	public synchronized void removeChangeListener(ChangeListener l)
	{
		listeners.remove(l);
	}

	private void fireChange()
	{
		ChangeListener[] array;
		synchronized (this)
		{
			// Listeners are copied under the lock and called outside it, so a listener can add or
			// remove listeners or call back in.
			array = listeners.toArray(new ChangeListener[listeners.size()]);
		}
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : array)
			l.stateChanged(e);
	}
}

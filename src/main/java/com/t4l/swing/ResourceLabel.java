package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * The label a library list shows for a resource (a picture, a sound, a folder): its icon and name.
 * A label can move its icon out of memory into a cache file while it is scrolled out of view, and
 * reads it back when shown. Labels that play a sound preview mark themselves playing, so
 * {@link #stopAllPlayback()} can stop every preview; listeners hear "play " or "stop " followed by
 * the label's text as action commands.
 */
public abstract class ResourceLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	/**
	 * Weak keys let a label that was never stopped be collected. The set is not thread-safe, so
	 * every access holds its lock.
	 */
	private static final Set<ResourceLabel> playing = Collections
			.newSetFromMap(new WeakHashMap<ResourceLabel, Boolean>());

	private boolean selected;
	private File cacheFile;

	public ResourceLabel() {
		setOpaque(false);
	}

	/** Stops every sound preview a label is playing. */
	public static void stopAllPlayback() {
		ResourceLabel[] labels;
		synchronized (playing) {
			// Copied under the lock and stopped outside it. setPlaying removes from the set and
			// calls listeners, which must not happen while iterating or holding the lock.
			labels = playing.toArray(new ResourceLabel[playing.size()]);
		}
		for (ResourceLabel l : labels)
			l.setPlaying(false);
	}

	/**
	 * Marks this label as playing its preview or not, telling the listeners "play <text>" or
	 * "stop <text>"; a listener does the playing or stopping.
	 */
	protected void setPlaying(boolean b) {
		boolean changed;
		synchronized (playing) {
			// add and remove return false when nothing changes, so a repeated call fires no event.
			changed = b ? playing.add(this) : playing.remove(this);
		}
		if (changed)
			fireActionPerformed((b ? "play " : "stop ") + getText());
	}

	/**
	 * A JLabel has no action listeners of its own, so they are kept in the component's listener
	 * list.
	 */
	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}

	protected void fireActionPerformed(String command) {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
		for (ActionListener l : listenerList.getListeners(ActionListener.class))
			l.actionPerformed(e);
	}

	/**
	 * Handles a mouse event passed on by the list showing this label, in the label's coordinates:
	 * the label's own mouse listeners hear it.
	 */
	public void dispatchEvent(MouseEvent e) {
		processMouseEvent(e);
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean b) {
		selected = b;
	}

	/** Whether the resource holds other resources (a folder), which the list opens. */
	public boolean isContainer() {
		return _isContainer();
	}

	protected boolean _isContainer() {
		return false;
	}

	/** The resource itself, such as its file. */
	public abstract Object getObject();

	/** A picture of the resource, as dragged or shown large. */
	public abstract BufferedImage getPreview();

	/**
	 * Brings the icon up to date with the resource.
	 * 
	 * @return true if the icon is up to date now
	 */
	public abstract boolean updateIcon();

	/** Whether the icon is up to date with the resource. */
	public abstract boolean isUpdated();

	/** Moves the icon out of memory into a cache file; the icon comes back when next asked for. */
	public void cache() {
		Icon icon = super.getIcon();
		// Caches only once, and only an ImageIcon holding a BufferedImage; any other icon stays in
		// memory.
		if (cacheFile != null || !(icon instanceof ImageIcon) || !(((ImageIcon) icon).getImage() instanceof BufferedImage))
			return;
		BufferedImage bi = (BufferedImage) ((ImageIcon) icon).getImage();
		try {
			// The size is given as 4 bytes per pixel, computed as a long so large images cannot
			// overflow int: 100 × 80 gives 32,000.
			cacheFile = MiscAWT.cache(4L * bi.getWidth() * bi.getHeight(), bi);
			// The icon is dropped only after the file was written. On failure the icon stays, and
			// the error is only logged.
			super.setIcon(null);
		} catch (IOException e) {
			ErrorManager.println(e);
		}
	}

	public boolean isCached() {
		return cacheFile != null;
	}

	@Override
	public Icon getIcon() {
		if (cacheFile != null) {
			File f = cacheFile;
			// Cleared before reading, so a failed read is not tried again. The icon is then left
			// null, and the file is deleted anyway.
			cacheFile = null;
			try {
				super.setIcon(new ImageIcon(MiscAWT.uncache(null, f)));
			} catch (IOException e) {
				ErrorManager.println(e);
			}
			f.delete();
		}
		return super.getIcon();
	}

	@Override
	public void setIcon(Icon icon) {
		// Deletes any cached file first; otherwise a later getIcon would bring the old picture
		// back over the new icon.
		dropCache();
		super.setIcon(icon);
	}

	/** Forgets the cached icon, deleting its file. */
	protected void dropCache() {
		if (cacheFile != null) {
			cacheFile.delete();
			cacheFile = null;
		}
	}
}

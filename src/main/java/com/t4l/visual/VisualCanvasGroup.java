package com.t4l.visual;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Cacheable;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The pages or frames of a document, in order; a group that accepts groups holds scenes (groups of
 * frames) too. Canvases are counted, found and timed across the whole tree, one after another. The
 * group is also a list of its own children for list views.
 */
public class VisualCanvasGroup extends DocumentNode {
	/** Thrown when a canvas is looked for in a group it is not in. */
	public static class MissingCanvasException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public MissingCanvasException(String message) {
			super(message);
		}
	}

	static final String ACCEPTS_GROUPS_KEY = "accepts-groups";

	/**
	 * Copy-on-write, so a listener may add or remove listeners while an event is being fired.
	 */
	private CopyOnWriteArrayList<ListDataListener> listeners = new CopyOnWriteArrayList<ListDataListener>();

	VisualCanvasGroup() {
	}

	/** @param acceptsCanvasGroups whether this group holds groups (scenes) as well as canvases. */
	public VisualCanvasGroup(boolean acceptsCanvasGroups) {
		// Stored as a Boolean; the no-argument constructor leaves it unset, which reads as false.
		setValue(ACCEPTS_GROUPS_KEY, Boolean.valueOf(acceptsCanvasGroups));
	}

	public boolean acceptsCanvasGroups() {
		return Boolean.TRUE.equals(getValue(ACCEPTS_GROUPS_KEY));
	}

	public boolean isAcceptableChild(DocumentNode child) {
		return child instanceof VisualCanvas || (child instanceof VisualCanvasGroup && acceptsCanvasGroups());
	}

	public void add(DocumentNode child, int index) {
		super.add(child, index);
		// The index is read after adding, so the event gives the position the child actually took.
		int i = getIndex(child);
		fire(ListDataEvent.INTERVAL_ADDED, i);
	}

	public void remove(DocumentNode child) {
		// The index must be read before removal; a child that was not here fires no event.
		int i = getIndex(child);
		super.remove(child);
		if (i != -1)
			fire(ListDataEvent.INTERVAL_REMOVED, i);
	}

	public void addListDataListener(ListDataListener l) {
		listeners.add(l);
	}

	public void removeListDataListener(ListDataListener l) {
		listeners.remove(l);
	}

	private void fire(int type, int index) {
		// Each event covers a single position.
		ListDataEvent e = new ListDataEvent(this, type, index, index);
		for (ListDataListener l : listeners) {
			if (type == ListDataEvent.INTERVAL_ADDED)
				l.intervalAdded(e);
			else
				l.intervalRemoved(e);
		}
	}

	public DocumentNode cloneNode() {
		VisualCanvasGroup copy = (VisualCanvasGroup) super.cloneNode();
		// The copy gets its own empty listener list, so events on the copy never reach the
		// original's listeners.
		copy.listeners = new CopyOnWriteArrayList<ListDataListener>();
		return copy;
	}

	/** Whether this group holds groups (scenes). */
	public boolean containsGroups() {
		for (DocumentNode child : getChildArray()) {
			if (child instanceof VisualCanvasGroup)
				return true;
		}
		return false;
	}

	/** Every canvas of this group and its groups, in order (as {@link #getCanvas(int)} counts them). */
	public VisualCanvas[] getCanvases() {
		return getAllCanvases();
	}

	/** Every canvas of this group and its groups, in order. */
	public VisualCanvas[] getAllCanvases() {
		List<VisualCanvas> list = new ArrayList<VisualCanvas>();
		// Depth first, in child order: a scene's canvases stand in the scene's place in the
		// sequence.
		collect(this, list);
		return list.toArray(new VisualCanvas[list.size()]);
	}

	private static void collect(DocumentNode n, List<VisualCanvas> list) {
		for (DocumentNode child : n.getChildArray()) {
			if (child instanceof VisualCanvas)
				list.add((VisualCanvas) child);
			else if (child instanceof VisualCanvasGroup)
				collect(child, list);
		}
	}

	public Iterator<VisualCanvas> getCanvasIterator() {
		// Iterates a snapshot: later changes to the tree are not seen, and remove is not
		// supported.
		return Arrays.asList(getAllCanvases()).iterator();
	}

	public int getCanvasCount() {
		// Each call walks the whole tree.
		return getAllCanvases().length;
	}

	/** The canvas at that position among all canvases of the group, or null if there is none there. */
	public VisualCanvas getCanvas(int index) {
		VisualCanvas[] all = getAllCanvases();
		return index >= 0 && index < all.length ? all[index] : null;
	}

	/**
	 * The position of the canvas among all canvases of the group.
	 * 
	 * @throws MissingCanvasException if the canvas is not in this group.
	 */
	public int getIndexOfCanvas(VisualCanvas canvas) {
		int i = Arrays.asList(getAllCanvases()).indexOf(canvas);
		if (i == -1)
			throw new MissingCanvasException("The canvas " + canvas.getName() + " is not in this group.");
		return i;
	}

	public VisualCanvas getFirstCanvas() {
		VisualCanvas[] c = getAllCanvases();
		return c.length == 0 ? null : c[0];
	}

	public VisualCanvas getLastCanvas() {
		VisualCanvas[] c = getAllCanvases();
		return c.length == 0 ? null : c[c.length - 1];
	}

	/** The canvas after this one, or null at the end (the first one if wrap is true). */
	public VisualCanvas getNextCanvas(VisualCanvas canvas, boolean wrap) {
		VisualCanvas[] c = getAllCanvases();
		// Unlike getIndexOfCanvas, a canvas that is not here gives null instead of throwing.
		int i = Arrays.asList(c).indexOf(canvas);
		if (i == -1)
			return null;
		if (i + 1 < c.length)
			return c[i + 1];
		// With wrap on and one canvas, the canvas is its own next.
		return wrap ? c[0] : null;
	}

	public VisualCanvas getPreviousCanvas(VisualCanvas canvas, boolean wrap) {
		VisualCanvas[] c = getAllCanvases();
		int i = Arrays.asList(c).indexOf(canvas);
		if (i == -1)
			return null;
		if (i > 0)
			return c[i - 1];
		return wrap ? c[c.length - 1] : null;
	}

	/** Whether the canvas is in this group or one of its groups. */
	public boolean isAncestorOf(VisualCanvas canvas) {
		return super.isAncestorOf(canvas);
	}

	public boolean isAncestorOf(VisualCanvasGroup group) {
		return super.isAncestorOf(group);
	}

	/** The nodes in their order in this group's tree. */
	public DocumentNode[] sortChildren(VisualCanvas[] canvases) {
		return DocumentNodeUtils.sort(canvases);
	}

	// ---- size and time ----

	/** The width of the document's canvases (of the first one), or 0 when there is none. */
	public int getWidth() {
		// Only the first canvas is read; other canvases may differ.
		VisualCanvas c = getFirstCanvas();
		return c == null ? 0 : c.getWidth();
	}

	public int getHeight() {
		VisualCanvas c = getFirstCanvas();
		return c == null ? 0 : c.getHeight();
	}

	/** The total duration of the canvases, in seconds. */
	public float getDuration() {
		float d = 0;
		for (VisualCanvas c : getAllCanvases())
			d += c.getDuration();
		return d;
	}

	/**
	 * The time (seconds from the start of this group) at which the canvas starts.
	 * 
	 * @throws MissingCanvasException if the canvas is not in this group.
	 */
	public double getStartTimeOfCanvas(VisualCanvas canvas) {
		double t = 0;
		for (VisualCanvas c : getAllCanvases()) {
			// Matched by identity. With durations 1, 0.5 and 2, the third canvas starts at 1.5.
			if (c == canvas)
				return t;
			t += c.getDuration();
		}
		throw new MissingCanvasException("The canvas " + canvas.getName() + " is not in this group.");
	}

	/** The time at which the group's first canvas starts (that of the canvas after it if it is empty). */
	public double getStartTimeOfGroup(VisualCanvasGroup group) {
		if (group == this)
			return 0;
		double t = 0;
		for (DocumentNode child : getChildArray()) {
			if (child == group)
				return t;
			// The search goes into the scene that holds the group, after adding the durations of
			// everything before that scene.
			if (child instanceof VisualCanvasGroup && ((VisualCanvasGroup) child).isAncestorOf(group))
				return t + ((VisualCanvasGroup) child).getStartTimeOfGroup(group);
			if (child instanceof VisualCanvas)
				t += ((VisualCanvas) child).getDuration();
			else if (child instanceof VisualCanvasGroup)
				t += ((VisualCanvasGroup) child).getDuration();
		}
		throw new MissingCanvasException("The group " + group.getName() + " is not in this group.");
	}

	/** The canvas shown at the time (seconds from the start): the last one after the end, null if there is none. */
	public VisualCanvas getCanvasAtTime(double time) {
		VisualCanvas[] c = getAllCanvases();
		double t = 0;
		for (int a = 0; a < c.length; a++) {
			t += c[a].getDuration();
			// Strictly less, so a time on a boundary belongs to the next canvas: with durations 1
			// and 2, time 1.0 gives the second. Negative times give the first.
			if (time < t)
				return c[a];
		}
		// Times past the end give the last canvas.
		return c.length == 0 ? null : c[c.length - 1];
	}

	/**
	 * The sounds of the document's audio tracks that play wholly while this group's canvases are
	 * shown.
	 */
	public AudioEntry[] getSoundsInsideScene() {
		DocumentNode root = this;
		VisualCanvasGroup visualRoot = this;
		// root ends at the top node of the tree, whose children are searched for audio tracks;
		// visualRoot ends at the outermost canvas group, which times this group.
		while (root.getParent() != null) {
			root = root.getParent();
			if (root instanceof VisualCanvasGroup)
				visualRoot = (VisualCanvasGroup) root;
		}
		double start = visualRoot.getStartTimeOfGroup(this), end = start + getDuration();
		List<AudioEntry> list = new ArrayList<AudioEntry>();
		for (DocumentNode n : root.getChildArray()) {
			if (!(n instanceof AudioTrack))
				continue;
			for (AudioEntry e : ((AudioTrack) n).getAudioEntries()) {
				// The 1e-9 margin absorbs rounding in the summed durations; an entry must start
				// and end inside the span.
				if (e.getStartTime() >= start - 1e-9 && e.getStartTime() + e.getDuration() <= end + 1e-9)
					list.add(e);
			}
		}
		return list.toArray(new AudioEntry[list.size()]);
	}

	/** Caches every canvas. */
	/**
	 * The values whose keys start with prefix and a period (such as the site's custom meta tags,
	 * "prefix.name"), under their full keys. It is a copy: the caller may set or remove those
	 * values while going through it.
	 */
	public Map<String, Object> getFamily(String prefix) {
		Map<String, Object> family = new LinkedHashMap<String, Object>();
		for (Object key : getValueKeys()) {
			// The period is part of the match, so prefix "a" does not take "ab.x".
			if (key instanceof String && ((String) key).startsWith(prefix + "."))
				family.put((String) key, getValue(key));
		}
		return family;
	}

	public void cache() {
		// Groups that are not Cacheable are walked into, so nested scenes are cached too.
		for (DocumentNode child : getChildArray()) {
			if (child instanceof Cacheable)
				((Cacheable) child).cache();
			else if (child instanceof VisualCanvasGroup)
				((VisualCanvasGroup) child).cache();
		}
	}
}

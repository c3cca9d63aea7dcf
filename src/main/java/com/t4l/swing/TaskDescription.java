package com.t4l.swing;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of a long task as a progress dialog or status bar shows it: a title, a note, a
 * progress out of a maximum (or an indeterminate bar), and whether the user cancelled it or it
 * finished. Work that reports through sub-tasks shares the bar equally between them. Every change
 * fires a property change named after the property ("title", "note", "progress", "maximum",
 * "indeterminate", "cancellable", "cancelled", "finished", or a value's key); a change in a
 * sub-task fires "fraction" (see {@link #getFraction()}) or "note" on its parent.
 * <p>
 * A task is serializable, so a copy can travel to another window (see {@link #assign}).
 */
public class TaskDescription implements Cancellable, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A part of a larger task. Its progress counts towards the parent's, it is cancelled when the
	 * parent is, and it counts as finished once the parent is finished or cancelled.
	 */
	public static class SubTaskDescription extends TaskDescription {
		private static final long serialVersionUID = 1L;

		final TaskDescription parent;

		SubTaskDescription(TaskDescription parent) {
			this.parent = parent;
		}

		@Override
		public boolean isCancelled() {
			// A parent's cancellation is read through on each call. The sub-task's own flag is not
			// set.
			return super.isCancelled() || parent.isCancelled();
		}

		@Override
		public boolean isFinished() {
			// A cancelled or finished parent makes its parts count as done, so getFraction gives
			// them 1 and getNote skips them.
			return super.isFinished() || parent.isFinished() || parent.isCancelled();
		}

		@Override
		protected void firePropertyChange(String name, Object oldValue, Object newValue) {
			// Each change is passed up to the parent, and from it up through every level of nested
			// sub-tasks. The old value is null, so PropertyChangeSupport always fires it.
			super.firePropertyChange(name, oldValue, newValue);
			// The parent's display follows its parts.
			if ("note".equals(name))
				parent.firePropertyChange("note", null, parent.getNote());
			else
				parent.firePropertyChange("fraction", null, parent.getFraction());
		}
	}

	private String title, note;
	/**
	 * Until setIndeterminate(false) is called, the progress counts for nothing in getFraction.
	 */
	private int progress, maximum = 100;
	private boolean indeterminate = true, cancellable = true, cancelled, finished;
	private final Map<String, String> values = new HashMap<String, String>();
	private final List<SubTaskDescription> subTasks = new ArrayList<SubTaskDescription>();
	/**
	 * Listeners are not serialized. After deserialization support is null, and
	 * addPropertyChangeListener creates it again.
	 */
	private transient PropertyChangeSupport support;

	public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
		if (support == null)
			support = new PropertyChangeSupport(this);
		support.addPropertyChangeListener(l);
	}

	public synchronized void removePropertyChangeListener(PropertyChangeListener l) {
		if (support != null)
			support.removePropertyChangeListener(l);
	}

	protected void firePropertyChange(String name, Object oldValue, Object newValue) {
		PropertyChangeSupport s;
		// Only the reference is read under the lock, so listeners run without this task's lock
		// held.
		synchronized (this) {
			s = support;
		}
		if (s != null)
			s.firePropertyChange(name, oldValue, newValue);
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		String old = this.title;
		this.title = title;
		firePropertyChange("title", old, title);
	}

	/** The note of the first unfinished sub-task that has one, else this task's own note. */
	public String getNote() {
		// getSubTasks returns a copy, so the parts can be walked without holding the list's lock.
		for (TaskDescription t : getSubTasks()) {
			if (!t.isFinished() && t.note != null)
				return t.note;
		}
		return note;
	}

	public void setNote(String note) {
		String old = this.note;
		this.note = note;
		firePropertyChange("note", old, note);
	}

	public void setProgress(int progress) {
		int old = this.progress;
		this.progress = progress;
		firePropertyChange("progress", old, progress);
	}

	public void setMaximum(int maximum) {
		int old = this.maximum;
		this.maximum = maximum;
		firePropertyChange("maximum", old, maximum);
	}

	public boolean isIndeterminate() {
		return indeterminate;
	}

	public void setIndeterminate(boolean b) {
		boolean old = indeterminate;
		indeterminate = b;
		firePropertyChange("indeterminate", old, b);
	}

	/**
	 * How much of the task is done, from 0 to 1. With sub-tasks, each counts for an equal share
	 * (a finished one in full, an indeterminate one not at all); without, the progress out of the
	 * maximum. A finished task is done.
	 */
	public float getFraction() {
		if (isFinished())
			return 1;
		SubTaskDescription[] parts = getSubTasks();
		if (parts.length > 0) {
			float sum = 0;
			for (SubTaskDescription t : parts)
				sum += t.getFraction();
			// For example, one finished part (1), one at 50 of 100 (.5) and one indeterminate part
			// (0) give (1 + .5 + 0) / 3 = .5.
			return sum / parts.length;
		}
		// A maximum of 0 or less gives 0 rather than dividing by it.
		if (indeterminate || maximum <= 0)
			return 0;
		// Clamped: progress 150 of 100 gives 1, and a negative progress gives 0.
		return Math.max(0, Math.min(1, progress / (float) maximum));
	}

	public boolean isCancellable() {
		return cancellable;
	}

	/** Whether the user may cancel: a progress display offers its cancel button only then. */
	public void setCancellable(boolean b) {
		boolean old = cancellable;
		cancellable = b;
		firePropertyChange("cancellable", old, b);
	}

	/** Cancels the task (and its sub-tasks) if it may be cancelled and is not done yet. */
	public void cancel() {
		// Cancelling again, or after finishing, fires nothing. Sub-tasks see the cancellation
		// through isCancelled.
		if (!cancellable || isFinished() || cancelled)
			return;
		cancelled = true;
		firePropertyChange("cancelled", false, true);
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** Marks the task done; a progress display closes. */
	public void finish() {
		if (finished)
			return;
		finished = true;
		firePropertyChange("finished", false, true);
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Throws a {@link UserCancelledException} if the task was cancelled, so long work stops at
	 * this point.
	 */
	public void checkCancellation() {
		if (isCancelled())
			throw new UserCancelledException();
	}

	/** Makes a finished or cancelled task ready to run again: neither cancelled nor finished. */
	public void clearStatus() {
		boolean wasCancelled = cancelled, wasFinished = finished;
		cancelled = false;
		finished = false;
		progress = 0;
		// Sub-tasks are dropped, so the next run starts with none.
		synchronized (subTasks) {
			subTasks.clear();
		}
		// PropertyChangeSupport skips equal old and new values, so only a flag that changed fires.
		firePropertyChange("cancelled", wasCancelled, false);
		firePropertyChange("finished", wasFinished, false);
	}

	/** A new part of this task, sharing its bar equally with the other parts. */
	public SubTaskDescription createSubTask() {
		SubTaskDescription t = new SubTaskDescription(this);
		synchronized (subTasks) {
			subTasks.add(t);
		}
		// The old value is null, so listeners always hear the new share of each part.
		firePropertyChange("fraction", null, getFraction());
		return t;
	}

	/** A new part of this task, known by an id kept as its value "subTaskID". */
	public SubTaskDescription createSubTask(int id) {
		SubTaskDescription t = createSubTask();
		t.putValue("subTaskID", Integer.toString(id));
		return t;
	}

	SubTaskDescription[] getSubTasks() {
		synchronized (subTasks) {
			return subTasks.toArray(new SubTaskDescription[subTasks.size()]);
		}
	}

	/** A named value carried with the task, such as "queueID"; null if none. */
	public String getValue(String key) {
		synchronized (values) {
			return values.get(key);
		}
	}

	public void putValue(String key, String value) {
		String old;
		synchronized (values) {
			// A null value removes the key. The value it had is reported as the old one.
			old = value == null ? values.remove(key) : values.put(key, value);
		}
		firePropertyChange(key, old, value);
	}

	/**
	 * Takes over the whole state of another task (title, note, progress, flags, values and
	 * sub-tasks), firing a change for each property that differs.
	 */
	public void assign(TaskDescription t) {
		// Assigning a task to itself would clear its values and parts before copying them.
		if (t == this)
			return;
		synchronized (values) {
			values.clear();
			synchronized (t.values) {
				values.putAll(t.values);
			}
		}
		synchronized (subTasks) {
			subTasks.clear();
			for (SubTaskDescription s : t.getSubTasks()) {
				// Each copy gets this task as its parent, and its own parts are copied the same
				// way down every level.
				SubTaskDescription copy = new SubTaskDescription(this);
				copy.assign(s);
				subTasks.add(copy);
			}
		}
		// The setters fire only for properties that differ, since PropertyChangeSupport skips
		// equal values.
		setTitle(t.title);
		setNote(t.note);
		setMaximum(t.maximum);
		setProgress(t.progress);
		setIndeterminate(t.indeterminate);
		setCancellable(t.cancellable);
		// The flags are set directly because cancel() and finish() only turn them on, and cancel()
		// also depends on cancellable.
		boolean c = cancelled, f = finished;
		cancelled = t.cancelled;
		finished = t.finished;
		firePropertyChange("cancelled", c, cancelled);
		firePropertyChange("finished", f, finished);
	}
}

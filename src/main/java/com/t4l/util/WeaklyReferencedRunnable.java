package com.t4l.util;

import java.lang.ref.WeakReference;

/**
 * A runnable (such as a repeating timed task) that holds its target weakly: it runs
 * {@link #run(Object)} while the target exists and does nothing once it is collected.
 */
public abstract class WeaklyReferencedRunnable<T> implements Runnable {
	private final WeakReference<T> target;

	public WeaklyReferencedRunnable(T target) {
		this.target = new WeakReference<T>(target);
	}

	protected abstract void run(T target);

	public void run() {
		// Held strongly for the run. A collected target makes each run do nothing, but the
		// runnable does not remove itself from whatever schedules it.
		T t = target.get();
		if (t != null)
			run(t);
	}
}

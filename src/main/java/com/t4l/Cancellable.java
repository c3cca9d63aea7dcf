package com.t4l;

/**
 * A task the user may cancel; long work checks isCancelled between steps and stops when it is
 * true.
 */
public interface Cancellable {
	/**
	 * Once this is true, work stops at its next check, not at once.
	 */
	public boolean isCancelled();
}

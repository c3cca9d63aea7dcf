package com.t4l.action;

import com.t4l.error.ErrorManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks again and again on one background thread, each after its interval, until they are
 * stopped.
 */
public class BackgroundRunnableScheduler {
	/**
	 * One thread, so runs never overlap, and a slow task delays the others.
	 */
	private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "BackgroundRunnableScheduler");
			t.setDaemon(true);
			return t;
		}
	});
	private static final Map<Runnable, ScheduledFuture<?>> scheduled = new HashMap<Runnable, ScheduledFuture<?>>();

	/**
	 * Runs the task every interval milliseconds, the first time after one interval. A task that
	 * is scheduled already keeps its schedule.
	 */
	public static synchronized void scheduleTimedRunnable(final Runnable runnable, long interval) {
		if (scheduled.containsKey(runnable))
			return;
		// With a fixed delay, the next run starts one interval after the previous run ends.
		// Catching the exception keeps the task scheduled, since a run that throws would suppress
		// all later runs.
		scheduled.put(runnable, executor.scheduleWithFixedDelay(new Runnable() {
			public void run() {
				try {
					runnable.run();
				} catch (RuntimeException e) {
					ErrorManager.println(e);
				}
			}
		}, interval, interval, TimeUnit.MILLISECONDS));
	}

	/** Stops the task; it may be called by the task itself. */
	public static synchronized void stopRunnable(Runnable runnable) {
		ScheduledFuture<?> f = scheduled.remove(runnable);
		// cancel(false) lets a run in progress finish, so a task can stop itself.
		if (f != null)
			f.cancel(false);
	}
}

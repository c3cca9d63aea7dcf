package com.t4l.job;

import com.t4l.error.ErrorManager;

import java.util.LinkedList;

/**
 * Runs jobs one at a time, in the order they were added, on its own daemon thread. While it is
 * disabled, jobs wait in the queue.
 */
public class JobManager {

	/** The manager for slow work (device checks and the like) that the user need not wait for. */
	public static final JobManager background = new JobManager("Background jobs");

	private final String name;
	private final LinkedList<Runnable> jobs = new LinkedList<Runnable>();
	private boolean enabled = true;
	private Thread thread;

	private JobManager(String name) {
		this.name = name;
	}

	public synchronized void addJob(Runnable job) {
		jobs.add(job);
		if (thread == null) {
			thread = new Thread(name) {
				public void run() {
					runJobs();
				}
			};
			thread.setDaemon(true);
			thread.start();
		}
		notifyAll();
	}

	/** Pauses (false) or resumes (true) the running of queued jobs. A job already running is let finish. */
	public synchronized void setEnabled(boolean b) {
		enabled = b;
		notifyAll();
	}

	private void runJobs() {
		while (true) {
			Runnable job;
			synchronized (this) {
				while (!enabled || jobs.isEmpty()) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				job = jobs.removeFirst();
			}
			try {
				job.run();
			} catch (Throwable t) {
				ErrorManager.println(t);
			}
		}
	}
}

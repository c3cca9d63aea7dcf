package com.t4l.io;

import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts files from one format to another, possibly in another process. A converter process
 * reports progress by printing lines of the form <code>TASK_CHANGE property value</code> (see
 * {@link #TASK_CHANGE}); {@link #bindProcessToTaskDescription} shows them on this process's task.
 */
public abstract class AbstractFileConverter {
	/**
	 * Starts a line a converter process prints when its task changes, followed by the property
	 * ("progress", "maximum", "indeterminate", "note" or "title") and its new value.
	 */
	public static final String TASK_CHANGE = "TASK_CHANGE";

	/** The threads reading each bound process's output. */
	private final Map<Process, List<Thread>> readers = new IdentityHashMap<Process, List<Thread>>();

	/** Whether this converter works on this system. */
	public abstract boolean isSupportedPlatform();

	/**
	 * Converts a file, writing the result to <code>destFile</code>.
	 *
	 * @param settings options for the conversion, or null
	 * @param taskDescription shows progress and can cancel; may be null
	 */
	public abstract void convert(File sourceFile, File destFile, String settings, TaskDescription taskDescription)
			throws IOException;

	/** What a task shows while this converter works. */
	public String getTaskDescriptionNote() {
		return Strings.Get("FileConverter.Converting");
	}

	/**
	 * Reads a converter process's output on two threads: task changes are shown on the task, and
	 * every other line is passed on to this process's standard output or error.
	 */
	protected void bindProcessToTaskDescription(Process process, final TaskDescription taskDescription) {
		// The reader threads are kept under their process so that waitForProcessToFinish can join
		// them after it ends, and the last lines printed are still shown.
		List<Thread> threads = new ArrayList<Thread>();
		threads.add(read(process.getInputStream(), System.out, taskDescription));
		// Error output never carries task changes: with a null task, every line there is echoed.
		threads.add(read(process.getErrorStream(), System.err, null));
		synchronized (readers) {
			// The map compares keys by identity, so each Process object has one entry, and binding
			// the same process again replaces its earlier list.
			readers.put(process, threads);
		}
	}

	private Thread read(final InputStream in, final PrintStream echo, final TaskDescription taskDescription) {
		Thread t = new Thread(getClass().getSimpleName() + " output") {
			@Override
			public void run() {
				try {
					BufferedReader r = new BufferedReader(new InputStreamReader(in));
					String prefix = TASK_CHANGE + " ";
					for (String line = r.readLine(); line != null; line = r.readLine()) {
						// A line with the prefix is taken as a task change only when there is a
						// task to show it on; otherwise it is echoed like any other line.
						if (taskDescription != null && line.startsWith(prefix))
							apply(taskDescription, line.substring(prefix.length()));
						else
							echo.println(line);
					}
				} catch (IOException e) {
					echo.println("The converter's output could not be read: " + e);
				}
			}
		};
		// Daemon, so a converter that never closes its output cannot keep this program from
		// exiting.
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Applies "property value" to a task; unknown properties and bad values are ignored. */
	private static void apply(TaskDescription taskDescription, String change) {
		// Only the first space splits the line, so "note Saving page 2" sets the note to "Saving
		// page 2". With no space, the value is empty.
		int space = change.indexOf(' ');
		String property = space < 0 ? change : change.substring(0, space);
		String value = space < 0 ? "" : change.substring(space + 1);
		try {
			// Numbers and booleans are trimmed, but note and title keep their spaces, and the
			// literal "null" clears them. Any indeterminate value other than "true" (in any case)
			// sets false.
			if (property.equals("progress"))
				taskDescription.setProgress(Integer.parseInt(value.trim()));
			else if (property.equals("maximum"))
				taskDescription.setMaximum(Integer.parseInt(value.trim()));
			else if (property.equals("indeterminate"))
				taskDescription.setIndeterminate(Boolean.parseBoolean(value.trim()));
			else if (property.equals("note"))
				taskDescription.setNote(value.equals("null") ? null : value);
			else if (property.equals("title"))
				taskDescription.setTitle(value.equals("null") ? null : value);
		} catch (NumberFormatException e) {
			// Only an unparsable progress or maximum ends up here, and the change is dropped.
			System.err.println("AbstractFileConverter: bad task change \"" + change + "\"");
		}
	}

	/**
	 * Waits until the process ends, and its output has been read if it was bound. If the task is
	 * cancelled meanwhile, the process is stopped.
	 */
	protected void waitForProcessToFinish(Process process, TaskDescription taskDescription) {
		boolean interrupted = false;
		while (true) {
			try {
				// exitValue throws while the process runs, so polling it every 50 ms lets a
				// cancellation be noticed between polls.
				process.exitValue();
				break;
			} catch (IllegalThreadStateException running) {
				// destroy is called again on each poll until the process has ended.
				if (taskDescription != null && taskDescription.isCancelled())
					process.destroy();
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// keep waiting: the caller checks the output only once the process has ended
				interrupted = true;
			}
		}
		List<Thread> threads;
		synchronized (readers) {
			// The entry is removed under the lock, so each process's readers are joined once and
			// the map keeps no ended processes.
			threads = readers.remove(process);
		}
		for (int i = 0; threads != null && i < threads.size(); i++) {
			try {
				// Each reader ends when its stream reaches end of input, after the process's last
				// line has been shown or echoed.
				threads.get(i).join();
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		// The interrupt is restored only after all the waiting, so the caller still sees it.
		if (interrupted)
			Thread.currentThread().interrupt();
	}
}

package com.t4l.doc;

import com.t4l.error.ErrorManager;
import com.t4l.registrar.Registrar;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;


/**
 * Passes the documents handed to the running program to its openers. Documents that arrive
 * before any opener is added wait for the first one.
 */
public class OpenDocumentManager {
	/**
	 * Copy-on-write, so openDocuments can walk the openers without a lock while another thread
	 * adds one.
	 */
	private static final List<DocumentOpener> openers = new CopyOnWriteArrayList<DocumentOpener>();
	/**
	 * Guarded by its own monitor. The same lock orders the adding of the first opener against the
	 * queuing of a request.
	 */
	private static final List<File[]> waiting = new ArrayList<File[]>();

	public static void addDocumentOpener(DocumentOpener opener) {
		List<File[]> requests;
		// Adding the opener and emptying the queue happen under one lock. A request made at the
		// same time is either queued before the queue is emptied or finds the opener, so none
		// waits forever.
		synchronized (waiting) {
			openers.add(opener);
			requests = new ArrayList<File[]>(waiting);
			waiting.clear();
		}
		// The queued requests run outside the lock, in the order they came. The queue can only
		// fill while there is no opener, so they reach this opener (and any added since).
		for (File[] files : requests)
			openDocuments(files);
	}

	/**
	 * Adds an opener that creates a new instance of the application class for each batch of
	 * documents, through its File[] constructor. Documents wait while the registrar is locked
	 * down, and are opened once it is not.
	 * 
	 * @throws IllegalArgumentException if the class has no public File[] constructor.
	 */
	public static void addDocumentOpener(Registrar registrar, Class<?> applicationClass) {
		try {
			// getConstructor finds only a public constructor that takes a single File[].
			addDocumentOpener(new ClassDocumentOpener(registrar, applicationClass.getConstructor(File[].class)));
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Hands the documents to every opener, skipping files whose names are ignorable. An empty
	 * request reaches the openers as a null file when Mac141DocumentHandler.ALLOW_LAUNCH_WITH_NULL
	 * is set.
	 */
	public static void openDocuments(File[] files) {
		synchronized (waiting) {
			// Requests wait only while there is no opener at all.
			if (openers.isEmpty()) {
				waiting.add(files);
				return;
			}
		}
		List<File> list = new ArrayList<File>();
		for (File f : files) {
			if (!isIgnorable(f))
				list.add(f);
		}
		// Only a request of no files becomes a null launch. A request whose files were all
		// ignorable opens nothing.
		if (list.isEmpty() && files.length == 0 && Mac141DocumentHandler.ALLOW_LAUNCH_WITH_NULL)
			list.add(null);
		// Each opener is called once per file, never with the whole batch.
		for (DocumentOpener opener : openers) {
			for (File f : list)
				opener.openDocument(f);
		}
	}

	private static boolean isIgnorable(File f) {
		for (String name : DocumentOpener.ignorableNames) {
			// The whole file name is compared, ignoring case.
			if (name.equalsIgnoreCase(f.getName()))
				return true;
		}
		return false;
	}

	/**
	 * Gathers the documents of one request (until none has arrived for 300 ms) and passes them
	 * to a new instance of the application class, off the event thread.
	 */
	static class ClassDocumentOpener implements DocumentOpener {
		final Registrar registrar;
		final Constructor<?> constructor;
		/**
		 * The monitor of this list also guards launch, lastRequest and task.
		 */
		final List<File> pending = new ArrayList<File>();
		boolean launch;
		long lastRequest;
		TimerTask task;
		/**
		 * A daemon timer, so a pending batch never keeps the program running.
		 */
		static final Timer timer = new Timer("OpenDocumentManager", true);

		ClassDocumentOpener(Registrar registrar, Constructor<?> constructor) {
			this.registrar = registrar;
			this.constructor = constructor;
		}

		public void openDocument(File file) {
			synchronized (pending) {
				// A null file asks for a launch with no documents. Repeated files are dropped by
				// File.equals.
				if (file == null)
					launch = true;
				else if (!pending.contains(file))
					pending.add(file);
				// Every arrival starts the 300 ms quiet period again.
				lastRequest = System.currentTimeMillis();
				if (task == null) {
					task = new TimerTask() {
						public void run() {
							openPending();
						}
					};
					// One polling task per batch, first run after 100 ms and then every 100 ms. A
					// batch therefore opens between 300 and 400 ms after its last file, e.g. a
					// file at 0 ms and another at 250 ms open at about 600 ms.
					timer.schedule(task, 100, 100);
				}
			}
		}

		void openPending() {
			File[] files;
			synchronized (pending) {
				// Files are still arriving. The task keeps polling.
				if (System.currentTimeMillis() - lastRequest < 300)
					return;
				// While the registrar is locked down the batch stays pending and the task keeps
				// polling, so the documents open once it is lifted.
				if (registrar != null && registrar.isLockedDown())
					return;
				files = pending.toArray(new File[pending.size()]);
				pending.clear();
				boolean open = files.length > 0 || launch;
				launch = false;
				// The task is cancelled and cleared under the lock, so the next openDocument
				// starts a new batch with a new task.
				task.cancel();
				task = null;
				// A batch with neither files nor a launch request creates no instance.
				if (!open)
					return;
			}
			try {
				// This runs on the timer's thread, outside the lock. The array is wrapped in an
				// Object[] so it is passed as the single File[] argument and is not spread over
				// the parameters.
				constructor.newInstance(new Object[] { files });
			} catch (InvocationTargetException e) {
				// The exception the constructor threw is reported, not the wrapper.
				ErrorManager.println(e.getCause());
			} catch (ReflectiveOperationException e) {
				ErrorManager.println(e);
			}
		}
	}
}

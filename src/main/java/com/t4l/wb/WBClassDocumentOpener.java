/*
 * Gathers files the platform asks to open and passes them in batches to a constructor of the given
 * class that takes a File array. openDocument skips ignorable names and files already queued, adds
 * the rest to pendingFiles, and schedules the shared runnable. The runnable waits until requests
 * stop arriving and the registrar is not locked down, then drains the whole queue into one array
 * and creates the instance by reflection. pendingFiles is guarded by synchronizing on itself.
 */
package com.t4l.wb;

import com.t4l.action.BackgroundRunnableScheduler;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.Mac141DocumentHandler;
import com.t4l.io.location.IOLocation;
import com.t4l.registrar.Registrar;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

public class WBClassDocumentOpener implements DocumentOpener {

	Class theClass;

	Registrar registrar;

	/**
	 * Public constructor of theClass whose one parameter is File[]; if none exists the opener's
	 * constructor throws NoSuchMethodException.
	 */
	Constructor fileConstructor;

	Vector pendingFiles = new Vector();

	/**
	 * Static, so it is shared by every opener; each openDocument call updates it.
	 */
	public static long lastOpenCalledAt = 0;
	
	Runnable runnable = new Runnable() {
		
		public void run() {
			
			synchronized (pendingFiles) {
				if (pendingFiles.size() == 0){
					BackgroundRunnableScheduler.stopRunnable(this);
					return;
				}
			}
		
			// Example: with the last request at 1000 ms, a run at 1200 ms sees 200 < 300 and
			// returns; a run at 1300 ms or later goes ahead.
			long time = System.currentTimeMillis();
			
			// wait until no further open requests have arrived for a moment
			if (time - lastOpenCalledAt < 300) return;
			
			// While the registrar is locked down, files stay queued and the runnable returns
			// without stopping, so it keeps retrying.
			if (registrar != null && registrar.isLockedDown()) return;
			
			File[] array = null;
			synchronized (pendingFiles) {

				// Removing from index 0 each time keeps arrival order; files added after this
				// block wait for a later run.
				array = new File[pendingFiles.size()];

				for (int i = 0; i < array.length; i++) {
					array[i] = (File) pendingFiles.remove(0);
				}

			}

			try {
				// The array is wrapped in an Object[] so newInstance takes it as the single
				// argument rather than as the argument list.
				fileConstructor.newInstance(new Object[] { array });
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			// Stops only if no files arrived while the instance was being built; otherwise the
			// runnable stays active for them.
			synchronized (pendingFiles) {
				if (pendingFiles.size() == 0){
					BackgroundRunnableScheduler.stopRunnable(this);
				}
				
			}
		}
	};

	public WBClassDocumentOpener(Registrar r, Class c)
			throws NoSuchMethodException {
		
		Mac141DocumentHandler.ALLOW_LAUNCH_WITH_NULL = true;
		
		theClass = c;
		registrar = r;
		File[] array = new File[0];
		// array.getClass() yields File[].class, the parameter type to look up.
		fileConstructor = c.getConstructor(array.getClass());
	}

	public void open(IOLocation location) {

	}

	public void openDocument(File file) {
		
		// Stamped before any filtering, so ignored and null requests also postpone a waiting
		// batch.
		lastOpenCalledAt = System.currentTimeMillis();
		
		if (file != null){
			String n = file.getName();
			String[] ignore = DocumentOpener.ignorableNames;
			for (int i = 0; i < ignore.length; i++) {
				if (ignore[i].equalsIgnoreCase(n)) {
					return;
				}
			}
		}
		
		if (file == null){
			return;
		}

		synchronized (pendingFiles) {
			// A file already queued is reported on stderr and not added a second time.
			if (!pendingFiles.contains(file)) {
				pendingFiles.add(file);
			} else {
				System.err.println("WBClassDocumentOpener Already Pending: "
						+ file.getAbsolutePath());
			}
			lastOpenCalledAt = System.currentTimeMillis();
		}

		// The runnable calls stopRunnable on itself once the queue is empty.
		BackgroundRunnableScheduler.scheduleTimedRunnable(runnable, 100L);
	}

}

/*
 * Checks that AbstractFileConverter reads a child process's output into a TaskDescription and
 * stops the child when the task is cancelled. The nested Child class is started in a new JVM from
 * the test classes and prints progress lines in the converter's format. One run lets the child
 * finish and checks the progress and note it reported. A second run cancels before waiting, and
 * the child must be gone long before its sleep would end.
 */
package com.t4l.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.swing.TaskDescription;

import java.io.File;

import org.junit.jupiter.api.Test;

/** A conversion in a child process reports its progress on this process's task, and can be stopped. */
class AbstractFileConverterTest {

	/** The child: reports like a converter process, then works for the given milliseconds. */
	public static class Child {
		/**
		 * Lines starting with TASK_CHANGE carry a property and its value; the plain
		 * "converting..." line must not disturb them.
		 */
		public static void main(String[] args) throws InterruptedException {
			System.out.println(AbstractFileConverter.TASK_CHANGE + " indeterminate false");
			System.out.println(AbstractFileConverter.TASK_CHANGE + " maximum 100");
			System.out.println("converting...");
			System.out.println(AbstractFileConverter.TASK_CHANGE + " note Converting movie.mov");
			System.out.println(AbstractFileConverter.TASK_CHANGE + " progress 40");
			// Output is flushed before the sleep so the parent can read the progress while the
			// child is still running.
			System.out.flush();
			Thread.sleep(Long.parseLong(args[0]));
		}
	}

	/**
	 * Only the process helpers are tested, so convert is never called and just throws.
	 */
	private final AbstractFileConverter converter = new AbstractFileConverter() {
		@Override
		public boolean isSupportedPlatform() {
			return true;
		}

		@Override
		public void convert(File sourceFile, File destFile, String settings, TaskDescription taskDescription) {
			throw new UnsupportedOperationException();
		}
	};

	private static Process startChild(long millis) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The class path is the folder or jar the test classes came from, so the child can load
		// Child.
		String classes = new File(Child.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		return new ProcessBuilder(java, "-cp", classes, Child.class.getName(), String.valueOf(millis)).start();
	}

	@Test
	void progressOfAChildProcessShowsHereAndCancellingStopsIt() throws Exception {
		TaskDescription td = new TaskDescription();
		Process p = startChild(0);
		converter.bindProcessToTaskDescription(p, td);
		converter.waitForProcessToFinish(p, td);
		assertEquals(0, p.exitValue());
		// A maximum of 100 and progress of 40 give a fraction of 0.4.
		assertEquals(0.4f, td.getFraction(), 0.001f);
		assertEquals("Converting movie.mov", td.getNote());

		TaskDescription cancelled = new TaskDescription();
		Process slow = startChild(60000);
		converter.bindProcessToTaskDescription(slow, cancelled);
		// The task is cancelled before the wait starts; the wait must then end the 60-second
		// child.
		cancelled.cancel();
		long start = System.currentTimeMillis();
		converter.waitForProcessToFinish(slow, cancelled);
		assertFalse(slow.isAlive());
		// The limit is far below the child's 60-second sleep, so passing means the child was
		// stopped, not waited out.
		assertTrue(System.currentTimeMillis() - start < 30000);
	}
}

/*
 * Checks how a TaskDescription combines its subtasks. Each subtask counts as an equal share of the
 * parent's fraction: an indeterminate one adds nothing and a finished one adds its full share.
 * Cancelling a cancellable parent cancels and finishes its parts. assign copies the state and the
 * subtasks, and clearStatus resets the status for a new run.
 */
package com.t4l.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.UserCancelledException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

public class TaskDescriptionTest {

	@Test
	public void subTasksShareTheProgressAndFollowTheParentsCancel() {
		TaskDescription task = new TaskDescription();
		final List<String> events = new ArrayList<String>();
		task.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				events.add(e.getPropertyName());
			}
		});
		task.setNote("publishing");
		TaskDescription.SubTaskDescription pages = task.createSubTask();
		TaskDescription.SubTaskDescription tearDown = task.createSubTask(7);
		// createSubTask(7) stores the number as the text "7" under subTaskID.
		assertEquals("7", tearDown.getValue("subTaskID"));
		assertEquals(0f, task.getFraction(), 1e-6, "indeterminate parts count for nothing");

		pages.setIndeterminate(false);
		pages.setMaximum(4);
		pages.setProgress(2);
		pages.setNote("writing pages");
		// Each of the two parts weighs 1/2. pages is at 2 of 4, so it adds 0.5 × 0.5 = 0.25.
		assertEquals(.25f, task.getFraction(), 1e-6, "half of one of two parts");
		assertEquals("writing pages", task.getNote(), "an unfinished part's note is shown");
		assertTrue(events.contains("fraction"), "the parent tells its display");
		tearDown.finish();
		// Finishing tearDown adds its whole half: 0.25 + 0.5 = 0.75.
		assertEquals(.75f, task.getFraction(), 1e-6);

		task.setCancellable(false);
		task.cancel();
		assertFalse(pages.isCancelled(), "a task that may not be cancelled is not");
		task.setCancellable(true);
		task.cancel();
		assertTrue(pages.isCancelled() && pages.isFinished(), "parts end with their parent");
		assertThrows(UserCancelledException.class, new Executable() {
			public void execute() {
				// UserCancelledException is unchecked, since execute declares no exceptions.
				pages.checkCancellation();
			}
		});

		TaskDescription copy = new TaskDescription();
		copy.assign(task);
		assertTrue(copy.isCancelled());
		assertEquals(2, copy.getSubTasks().length, "the copy carries the parts too");

		task.clearStatus();
		assertFalse(task.isCancelled() || task.isFinished(), "cleared for another run");
		// After clearStatus this returns normally instead of throwing.
		task.checkCancellation();
	}
}

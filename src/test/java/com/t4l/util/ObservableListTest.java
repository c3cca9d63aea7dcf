/*
 * Checks ObservableList's two ListModel views. The view made with false reflects changes at once.
 * The view made with true is read on the event thread, and there it must show the list as left by
 * the add and remove made on the test thread.
 */
package com.t4l.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.EventQueue;

import javax.swing.ListModel;

import org.junit.jupiter.api.Test;

public class ObservableListTest {

	@Test
	public void eventThreadViewFollowsChangesMadeElsewhere() throws Exception {
		final ObservableList<Integer> list = new ObservableList<Integer>();
		list.add(1);
		final ListModel<Integer> direct = list.getListModelView(false);
		final ListModel<Integer> onEdt = list.getListModelView(true);
		list.add(2);
		list.remove(0);
		assertEquals(1, direct.getSize());
		final int[] seen = new int[2];
		// After add(2) and remove(0) the list holds only 2, so the event-thread view must report
		// size 1 and element 2.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				seen[0] = onEdt.getSize();
				seen[1] = onEdt.getElementAt(0);
			}
		});
		assertEquals(1, seen[0]);
		assertEquals(2, seen[1]);
	}
}

/*
 * Checks that BasicWeaklyReferencedChangeListener finds a method on its owner by name, private
 * ones included, and calls it on a state change. A name with no matching method ends in
 * IllegalStateException by the time a change is delivered.
 */
package com.t4l.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import javax.swing.event.ChangeEvent;

import org.junit.jupiter.api.Test;

public class BasicWeaklyReferencedChangeListenerTest {
	int calls;

	/** private, like LibraryPanel.updateListMode */
	@SuppressWarnings("unused")
	private void updateListMode() {
		calls++;
	}

	@Test
	public void callsTheOwnersMethodByName() {
		new BasicWeaklyReferencedChangeListener<BasicWeaklyReferencedChangeListenerTest>(this, "updateListMode")
				.stateChanged(new ChangeEvent(this));
		assertEquals(1, calls);
		assertThrows(IllegalStateException.class, new org.junit.jupiter.api.function.Executable() {
			public void execute() {
				new BasicWeaklyReferencedChangeListener<Object>(BasicWeaklyReferencedChangeListenerTest.this,
						"noSuchMethod").stateChanged(null);
			}
		});
	}
}

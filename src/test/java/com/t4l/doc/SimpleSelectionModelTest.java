/*
 * Checks SimpleSelectionModel. setSelection drops nulls and duplicates and reports whether
 * anything changed. Leaf objects leave out a node whose child is selected, and the leading
 * selection moves to the front. The pre-change and change listeners each run once per actual
 * change.
 */
package com.t4l.doc;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.tree.DocumentNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class SimpleSelectionModelTest {

	@Test
	public void selectionChangesAreHeardBeforeAndAfter() {
		final DocumentNode group = new DocumentNode(), a = new DocumentNode(), b = new DocumentNode();
		group.add(a);
		final SimpleSelectionModel model = new SimpleSelectionModel();
		final List<Object> heard = new ArrayList<Object>();
		model.addPreChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel m, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
				heard.add(m.getLeadingSelection());
			}
		});
		model.addChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel m, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
				heard.add(m.getLeadingSelection());
			}
		});
		assertTrue(model.setSelection(new DocumentNode[] { group, null, a, group }));
		assertArrayEquals(new DocumentNode[] { group, a }, model.getSelection());
		// An equal selection returns false and fires no listener, so heard gets no pair for it.
		assertFalse(model.setSelection(new DocumentNode[] { group, a }));
		// group is a's parent, so only a counts as a leaf.
		assertArrayEquals(new DocumentNode[] { a }, model.getLeafObjects());

		model.addObjects(new DocumentNode[] { b });
		model.setLeadingSelection(b);
		// b was added last but made leading, so it moves to the front.
		assertArrayEquals(new DocumentNode[] { b, group, a }, model.getSelection());
		model.removeObjects(new DocumentNode[] { group });
		assertArrayEquals(new DocumentNode[] { b, a }, model.getSelection());
		model.setSelection(null);
		assertEquals(0, model.getSelectionSize());
		// pre-change listeners see the outgoing lead, change listeners the new one
		assertEquals(java.util.Arrays.asList(null, group, group, group, group, b, b, b, b, null), heard);
	}
}

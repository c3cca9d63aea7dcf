/*
 * Checks that SortedListModel keeps its elements in comparator order. The default comparator
 * ignores case and orders numbers by value, so page 2 comes before Page 10. A listener records the
 * index of each added interval, and setComparator re-sorts the elements already present.
 */
package com.t4l.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.Test;

public class SortedListModelTest {

	/**
	 * Reads the model out by index into a list, for comparison.
	 */
	private static List<Object> contents(SortedListModel m) {
		List<Object> l = new ArrayList<Object>();
		for (int i = 0; i < m.getSize(); i++)
			l.add(m.getElementAt(i));
		return l;
	}

	@Test
	public void elementsStayInTheComparatorsOrder() {
		SortedListModel m = new SortedListModel();
		final List<Integer> added = new ArrayList<Integer>();
		m.addListDataListener(new ListDataListener() {
			public void intervalAdded(ListDataEvent e) {
				added.add(e.getIndex0());
			}

			public void intervalRemoved(ListDataEvent e) {
			}

			public void contentsChanged(ListDataEvent e) {
			}
		});
		m.add("Page 10");
		m.add("page 2");
		m.add("Apple");
		assertEquals(Arrays.asList("Apple", "page 2", "Page 10"), contents(m), "natural order, case ignored");
		// Each add landed at index 0 because it sorted first at the time: Page 10 alone, then page
		// 2 before it, then Apple before both.
		assertEquals(Arrays.asList(0, 0, 0), added, "each inserted at its place");

		m.addAll(new Object[] { "Page 1", "Zebra" });
		assertEquals(Arrays.asList("Apple", "Page 1", "page 2", "Page 10", "Zebra"), contents(m));

		// Reversing the default comparator puts the elements in descending order.
		m.setComparator(Collections.reverseOrder(SortedListModel.DEFAULT_COMPARATOR));
		assertEquals("Zebra", m.getElementAt(0), "a new comparator sorts again");
		m.add("Mango");
		// Mango is placed by the new comparator, between Page 1 and Apple.
		assertEquals(Arrays.asList("Zebra", "Page 10", "page 2", "Page 1", "Mango", "Apple"), contents(m));

		// Removing an element that is absent returns false and leaves all six in place.
		assertFalse(m.removeElement("Kiwi"));
		m.removeElement("Zebra");
		assertEquals(5, m.size());
		m.removeAllElements();
		assertEquals(0, m.getSize());
	}
}

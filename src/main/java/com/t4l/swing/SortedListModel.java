package com.t4l.swing;

import com.t4l.io.NaturalStringComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;

/**
 * A list model that keeps its elements sorted by a comparator: added elements go to their place
 * in the order, and a new comparator sorts the whole list again. Elements that compare equal keep
 * the order they were added in.
 */
public class SortedListModel extends AbstractListModel<Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * Orders elements that have an order of their own ({@link Comparable} to each other, as the
	 * library's resources are: by weight, then name) by it, and others, text included, by their
	 * text in natural order ("Page 2" before "Page 10", case ignored).
	 */
	public static final Comparator<Object> DEFAULT_COMPARATOR = new Comparator<Object>() {
		final Comparator<Object> text = new NaturalStringComparator();

		@SuppressWarnings({ "unchecked", "rawtypes" })
		public int compare(Object o1, Object o2) {
			// Strings are kept out so they sort in natural order, not by String.compareTo. A null
			// o2, or a pair that is not comparable to each other, also falls back to text order.
			if (o1 instanceof Comparable && !(o1 instanceof CharSequence) && o2 != null) {
				try {
					return ((Comparable) o1).compareTo(o2);
				} catch (ClassCastException e) {
					// not comparable to each other
				}
			}
			return text.compare(o1, o2);
		}
	};

	private final List<Object> elements = new ArrayList<Object>();
	private Comparator<Object> comparator = DEFAULT_COMPARATOR;

	public int getSize() {
		// Goes through the synchronized size() so the size is read under the model's lock.
		return size();
	}

	public synchronized int size() {
		return elements.size();
	}

	public synchronized Object getElementAt(int index) {
		return elements.get(index);
	}

	/** Sorts the list by a new comparator; null means {@link #DEFAULT_COMPARATOR}. */
	@SuppressWarnings("unchecked")
	public void setComparator(Comparator<?> c) {
		int size;
		// The list is changed under the lock, but events are fired outside it, so listeners run
		// without the model's lock held.
		synchronized (this) {
			comparator = c == null ? DEFAULT_COMPARATOR : (Comparator<Object>) c;
			// Collections.sort is stable, so elements that compare equal keep their relative
			// order.
			Collections.sort(elements, comparator);
			size = elements.size();
		}
		if (size > 0)
			fireContentsChanged(this, 0, size - 1);
	}

	/** Inserts the element after every element that sorts before or equal to it. */
	public void add(Object element) {
		int index;
		synchronized (this) {
			int lo = 0, hi = elements.size();
			while (lo < hi) {
				int mid = (lo + hi) >>> 1;
				// Equal elements move lo past themselves. For example, adding 2 to [1, 2, 2, 3]
				// gives index 3, after the existing 2s, which keeps insertion order among equals.
				if (comparator.compare(elements.get(mid), element) <= 0)
					lo = mid + 1;
				else
					hi = mid;
			}
			index = lo;
			elements.add(index, element);
		}
		fireIntervalAdded(this, index, index);
	}

	public void addAll(Object[] newElements) {
		if (newElements.length == 0)
			return;
		int size;
		synchronized (this) {
			for (Object o : newElements)
				elements.add(o);
			Collections.sort(elements, comparator);
			size = elements.size();
		}
		// The whole range is reported, since sorting may have moved any element.
		fireContentsChanged(this, 0, size - 1);
	}

	/** @return true if the element was in the list */
	public boolean removeElement(Object element) {
		int index;
		synchronized (this) {
			// indexOf matches by equals, so only the first equal element is removed.
			index = elements.indexOf(element);
			if (index < 0)
				return false;
			elements.remove(index);
		}
		fireIntervalRemoved(this, index, index);
		return true;
	}

	public void removeAllElements() {
		int size;
		synchronized (this) {
			size = elements.size();
			elements.clear();
		}
		if (size > 0)
			fireIntervalRemoved(this, 0, size - 1);
	}
}

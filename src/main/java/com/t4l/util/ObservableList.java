package com.t4l.util;

import java.awt.EventQueue;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ListModel;

/**
 * A list that can be filled from any thread and shown in Swing lists through views that follow
 * its changes.
 */
public class ObservableList<T> extends AbstractList<T> {
	private final List<T> elements = new ArrayList<T>();
	/**
	 * Every view ever made is kept and notified for as long as the list lives.
	 */
	private final List<View> views = new ArrayList<View>();

	@Override
	public synchronized T get(int index) {
		return elements.get(index);
	}

	@Override
	public synchronized int size() {
		return elements.size();
	}

	@Override
	public synchronized void add(int index, T element) {
		elements.add(index, element);
		// Counts structural changes so iterators fail fast; set leaves it alone because the size
		// is unchanged.
		modCount++;
		changed(index, element, 1);
	}

	@Override
	public synchronized T set(int index, T element) {
		T old = elements.set(index, element);
		changed(index, element, 0);
		return old;
	}

	@Override
	public synchronized T remove(int index) {
		T old = elements.remove(index);
		modCount++;
		changed(index, null, -1);
		return old;
	}

	/**
	 * A list model showing this list.
	 * 
	 * @param eventThread true for a view that changes and notifies its listeners only on the
	 *            event dispatch thread (so a list may be filled from a worker thread), false for
	 *            one that reads this list directly and notifies on the changing thread
	 */
	public synchronized ListModel<T> getListModelView(boolean eventThread) {
		// The copy is taken under the list lock, so the view starts from a consistent state and
		// every later change is queued after it.
		View v = new View(eventThread ? new ArrayList<T>(elements) : null);
		views.add(v);
		return v;
	}

	/**
	 * Always called with the list lock held, so changes reach each view in the list's order.
	 * Direct views are notified on the changing thread, under that lock.
	 */
	private void changed(final int index, final T element, final int sizeChange) {
		for (final View v : views) {
			if (v.copy == null) {
				v.fire(index, sizeChange);
			} else {
				final Runnable r = new Runnable() {
					public void run() {
						if (sizeChange > 0)
							v.copy.add(index, element);
						else if (sizeChange < 0)
							v.copy.remove(index);
						else
							v.copy.set(index, element);
						v.fire(index, sizeChange);
					}
				};
				// Runs at once only on the event thread with nothing queued. Otherwise it queues
				// behind earlier changes, since applying a set before a queued add would change
				// the wrong element of the copy.
				if (EventQueue.isDispatchThread() && v.pending == 0)
					r.run();
				else {
					v.pending++;
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							// Decremented under the list lock, as changed increments it.
							synchronized (ObservableList.this) {
								v.pending--;
							}
							r.run();
						}
					});
				}
			}
		}
	}

	class View extends AbstractListModel<T> {
		private static final long serialVersionUID = 1L;
		/** The elements as the event thread has seen them, or null to read the list itself. */
		final List<T> copy;
		/** Changes queued for the event thread and not yet applied to the copy; guarded by the list. */
		int pending;

		View(List<T> copy) {
			this.copy = copy;
		}

		public int getSize() {
			return copy == null ? size() : copy.size();
		}

		public T getElementAt(int index) {
			return copy == null ? get(index) : copy.get(index);
		}

		void fire(int index, int sizeChange) {
			if (sizeChange > 0)
				fireIntervalAdded(this, index, index);
			else if (sizeChange < 0)
				fireIntervalRemoved(this, index, index);
			else
				fireContentsChanged(this, index, index);
		}
	}
}

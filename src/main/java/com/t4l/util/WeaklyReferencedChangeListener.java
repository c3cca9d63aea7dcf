package com.t4l.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A change listener that holds its owner weakly, so registering it with a long-lived source (such
 * as a preference) does not keep the owner alive. Events reach
 * {@link #stateChanged(Object, ChangeEvent)} while the owner exists; once it is collected the
 * listener removes itself from the source where the source allows it.
 */
public abstract class WeaklyReferencedChangeListener<T> implements ChangeListener {
	private final WeakReference<T> owner;

	public WeaklyReferencedChangeListener(T owner) {
		this.owner = new WeakReference<T>(owner);
	}

	public abstract void stateChanged(T owner, ChangeEvent e);

	public void stateChanged(ChangeEvent e) {
		// Held strongly in a local, so the owner cannot be collected during the call.
		T t = owner.get();
		if (t != null) {
			stateChanged(t, e);
		} else if (e != null && e.getSource() != null) {
			try {
				Object source = e.getSource();
				// A Class as the source stands for a static removeChangeListener, called with no
				// receiver. getMethod finds only public methods.
				Method m = (source instanceof Class ? (Class<?>) source : source.getClass()).getMethod(
						"removeChangeListener", ChangeListener.class);
				m.invoke(source instanceof Class ? null : source, this);
			} catch (Exception ignored) {
				// the source offers no way to remove this listener; it stays silent
			}
		}
	}
}

package com.t4l.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.event.ChangeEvent;

/**
 * A weakly referenced change listener that calls a method of its owner by name, of any access,
 * declared in the owner's class or a superclass: one that takes no arguments, or one that takes
 * the {@link ChangeEvent}.
 */
public class BasicWeaklyReferencedChangeListener<T> extends WeaklyReferencedChangeListener<T> {
	private final String methodName;

	public BasicWeaklyReferencedChangeListener(T owner, String methodName) {
		super(owner);
		this.methodName = methodName;
	}

	@Override
	public void stateChanged(T owner, ChangeEvent e) {
		// Searches from the owner's class upward, and the first match wins, so a subclass's method
		// hides a superclass's. Within one class the order of getDeclaredMethods is unspecified,
		// so if both forms exist either may be called.
		for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				Class<?>[] p = m.getParameterTypes();
				if (m.getName().equals(methodName)
						&& (p.length == 0 || (p.length == 1 && p[0] == ChangeEvent.class))) {
					try {
						// Lets private and protected methods be called.
						m.setAccessible(true);
						m.invoke(owner, p.length == 0 ? new Object[0] : new Object[] { e });
						return;
					} catch (InvocationTargetException ex) {
						// Unwraps the reflection wrapper so the method's own exception propagates;
						// checked exceptions are wrapped in a RuntimeException.
						Throwable t = ex.getCause();
						if (t instanceof RuntimeException)
							throw (RuntimeException) t;
						if (t instanceof Error)
							throw (Error) t;
						throw new RuntimeException(t);
					} catch (IllegalAccessException ex) {
						throw new IllegalStateException(ex);
					}
				}
			}
		}
		// A missing method shows up at the first change event, not at construction.
		throw new IllegalStateException(owner.getClass().getName() + " has no method " + methodName
				+ "() to call on a change");
	}
}

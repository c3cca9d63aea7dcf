package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.AbstractAction;

/**
 * An action that calls a method without arguments, named by a string, on an object (such as a
 * window's "toggleNodeHandles"). The method may be declared by the object's class or any
 * superclass, with any access.
 */
public class ReflectionAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	private final Object target;
	private final Method method;

	/** @throws NoSuchMethodException if the object has no such method without arguments */
	public ReflectionAction(Object target, String methodName) throws NoSuchMethodException {
		super(methodName);
		this.target = target;
		// Only methods without parameters are found. The search starts at the target's own class,
		// so a method there is found before one of the same name in a superclass. A null target
		// throws NullPointerException.
		method = findMethod(target.getClass(), methodName);
		// Lets private, protected and package methods be called.
		method.setAccessible(true);
	}

	private static Method findMethod(Class<?> c, String name) throws NoSuchMethodException {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				return k.getDeclaredMethod(name);
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new NoSuchMethodException(c.getName() + "." + name + "()");
	}

	public void actionPerformed(ActionEvent e) {
		try {
			method.invoke(target);
		} catch (InvocationTargetException ex) {
			// Passes on the method's own exception: unchecked ones as they are, checked ones
			// wrapped in a RuntimeException.
			Throwable t = ex.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw new RuntimeException(t);
		} catch (IllegalAccessException ex) {
			throw new RuntimeException(ex);
		}
	}
}

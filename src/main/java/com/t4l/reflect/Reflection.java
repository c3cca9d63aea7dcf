package com.t4l.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Reaching classes that may be absent at run time, and type codes for extensions.
 */
public class Reflection {

    /**
     * The last code given per class; only used inside the synchronized method.
     */
    private static final Map<Class<?>, Integer> lastUniqueInts = new HashMap<Class<?>, Integer>();

    /**
     * A public method of the named class.
     * 
     * @throws IllegalArgumentException if the class or the method does not exist here
     */
    public static Method getMethod(String className, String methodName, Class<?>[] parameterTypes) {
        try {
            return Class.forName(className).getMethod(methodName, parameterTypes);
        } catch (final ClassNotFoundException e) {
            throw new IllegalArgumentException("No class " + className, e);
        } catch (final NoSuchMethodException e) {
            throw new IllegalArgumentException("No method " + className + "." + methodName, e);
        }
    }

    /**
     * An int that differs from every public static int constant of the class and from every value
     * this method returned for it before, so code outside the class can add type codes beside the
     * class's own.
     */
    public static synchronized int getUniqueInt(Class<?> c) {
        Integer last = lastUniqueInts.get(c);
        if (last == null) {
            // Starting at -1 makes the first code 0 when there is no larger constant; constants 0,
            // 1 and 5 give 6, then 7.
            int max = -1;
            for (final Field f : c.getFields()) {
                // getFields sees only public fields, inherited ones included.
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
                    try {
                        // A static field is read with a null receiver.
                        max = Math.max(max, f.getInt(null));
                    } catch (final IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            last = max;
        }
        final int next = last + 1;
        lastUniqueInts.put(c, next);
        return next;
    }
}

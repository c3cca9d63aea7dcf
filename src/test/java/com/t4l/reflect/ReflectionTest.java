/*
 * Checks Reflection. getUniqueInt returns numbers above the int constants a class declares, a new
 * one on each call. getMethod finds a public method by class name and throws the unchecked
 * IllegalArgumentException when the method is absent.
 */
package com.t4l.reflect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Transparency;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

public class ReflectionTest {

    @Test
    public void uniqueIntsFollowTheClassConstantsAndMissingMethodsThrowUnchecked() {
        // Transparency declares 1, 2 and 3
        assertEquals(4, Reflection.getUniqueInt(Transparency.class));
        // Each call moves on by one, so the order of these two asserts matters.
        assertEquals(5, Reflection.getUniqueInt(Transparency.class));
        assertEquals("getDesktop", Reflection.getMethod("java.awt.Desktop", "getDesktop", new Class[0]).getName());
        assertThrows(IllegalArgumentException.class, new Executable() {
            public void execute() {
                Reflection.getMethod("java.awt.Desktop", "noSuchMethod", new Class[0]);
            }
        });
    }
}

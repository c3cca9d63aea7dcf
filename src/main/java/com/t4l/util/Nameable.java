package com.t4l.util;

/**
 * Something with a name the user can see and edit, such as a row of a list.
 */
public interface Nameable {
	/**
	 * The name as the user currently sees it.
	 */
	public String getName();
}

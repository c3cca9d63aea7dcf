package com.t4l.transition;

import com.t4l.util.Strings;

import java.io.Serializable;

/**
 * A variant of a transition, such as the direction a wipe moves in. Options are named by a
 * string key ("bricTransitions.options.left"); two options with the same key are equal.
 */
public class TransitionOption implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String key;

	public TransitionOption(String key) {
		// Null is refused here, so equals and hashCode never meet a null key.
		if (key == null)
			throw new NullPointerException();
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public boolean equals(Object obj) {
		return obj instanceof TransitionOption && ((TransitionOption) obj).key.equals(key);
	}

	public int hashCode() {
		return key.hashCode();
	}

	/** The option's name in the current language. */
	public String toString() {
		// This changes with the language, so comparing and saving go by getKey.
		return Strings.Get(key);
	}
}

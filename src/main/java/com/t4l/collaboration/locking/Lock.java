package com.t4l.collaboration.locking;

import java.io.Serializable;

/**
 * A claim on a part of a shared document, held by one member of a collaboration group at a time.
 * Locks with the same key claim the same thing: while one member holds it, the group refuses it
 * to the others (see CollaborationGroup.acquireLocks).
 */
public class Lock implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String key;

	protected Lock(String key) {
		this.key = key;
	}

	/**
	 * Equality and hash go by the key alone, so two separately made locks on the same thing match
	 * in sets and maps.
	 */
	public boolean equals(Object o) {
		return o instanceof Lock && ((Lock) o).key.equals(key);
	}

	public int hashCode() {
		return key.hashCode();
	}

	public String toString() {
		return key;
	}
}

package com.t4l.awt;

/** Helpers shared by {@link Cacheable} implementations. */
public class CacheableCommons {

	/**
	 * Combines the states of several objects: CACHED or UNCACHED when all agree, otherwise
	 * PARTIALLY_CACHED. Null entries are skipped; an empty or null array is UNCACHED.
	 */
	public static Cacheable.CacheState getCacheState(Cacheable[] array) {
		Cacheable.CacheState state = null;
		for (int a = 0; array != null && a < array.length; a++) {
			if (array[a] == null)
				continue;
			Cacheable.CacheState s = array[a].getCacheState();
			// The first non-null state sets what the others must match; the first mismatch returns
			// at once.
			if (state == null)
				state = s;
			else if (state != s)
				return Cacheable.CacheState.PARTIALLY_CACHED;
		}
		// An array of only nulls is also UNCACHED.
		return state == null ? Cacheable.CacheState.UNCACHED : state;
	}
}

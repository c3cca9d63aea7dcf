package com.t4l.awt;

/** An object that can move its expensive data (usually images) to disk and back. */
public interface Cacheable {

	/** Whether an object's data, or a set of objects' data, is cached. */
	public enum CacheState {
		/**
		 * PARTIALLY_CACHED describes a set whose members differ; see CacheableCommons.
		 */
		CACHED, UNCACHED, PARTIALLY_CACHED
	}

	/** Writes the data out and releases it from memory. */
	public void cache();

	/** Restores the data into memory. */
	public void uncache();

	public CacheState getCacheState();
}

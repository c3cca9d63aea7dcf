package com.t4l.util;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryNotificationInfo;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryType;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

/**
 * Watches the heap: when a heap pool is still more than {@link #THRESHOLD} full after a garbage
 * collection, a warning with the memory in use is logged, so a report shows the program was
 * running short of memory.
 */
public class MemoryMonitor {
	/** The part of a heap pool that may stay in use after a collection before a warning. */
	static final double THRESHOLD = 0.85;
	/**
	 * Guarded by the class lock of initialize.
	 */
	private static boolean initialized;

	/** Starts watching; later calls do nothing. */
	public static synchronized void initialize() {
		if (initialized)
			return;
		initialized = true;
		for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
			long max = pool.getUsage().getMax();
			// Pools without a defined maximum (-1) are skipped. With a 1000 MB pool the threshold
			// is 850 MB. It is checked only after a collection, so a heap briefly full of garbage
			// raises no warning.
			if (pool.getType() == MemoryType.HEAP && max > 0 && pool.isCollectionUsageThresholdSupported())
				pool.setCollectionUsageThreshold((long) (max * THRESHOLD));
		}
		((NotificationEmitter) ManagementFactory.getMemoryMXBean()).addNotificationListener(
				new NotificationListener() {
					public void handleNotification(Notification n, Object handback) {
						// The memory bean also sends other notification types; only
						// collection-threshold ones are logged. The listener stays for the life of
						// the JVM.
						if (MemoryNotificationInfo.MEMORY_COLLECTION_THRESHOLD_EXCEEDED.equals(n.getType()))
							System.err.println(describe());
					}
				}, null, null);
	}

	/** The heap in use and its limit, as the warning shows them. */
	static String describe() {
		Runtime r = Runtime.getRuntime();
		// Counts the whole heap, not only the pool that crossed the threshold. >> 20 gives whole
		// MB rounded down: 1,610,612,736 bytes is 1536.
		long used = r.totalMemory() - r.freeMemory();
		return "MemoryMonitor: low on memory, " + (used >> 20) + " MB of " + (r.maxMemory() >> 20)
				+ " MB in use after garbage collection";
	}
}

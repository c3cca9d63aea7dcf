package com.t4l.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * The resources of a document or an export, by name: each name (a relative path such as
 * "images/photo.jpg") has the writer that produces its contents when they are flushed.
 */
public class ResourceManager {
	/** The writers by resource name; a name reserved without contents maps to null. */
	protected Map<String, ResourceWriter> resourceTable = new TreeMap<String, ResourceWriter>();

	/** Checksum and length of each compared writer's output. */
	private final Map<ResourceWriter, long[]> signatures = new IdentityHashMap<ResourceWriter, long[]>();

	public Map<String, ResourceWriter> getResourceTable() {
		return resourceTable;
	}

	/**
	 * Registers a resource under a name, replacing any resource of that name.
	 *
	 * @return the name
	 */
	public String addResource(String resourceName, ResourceWriter writer) {
		resourceTable.put(resourceName, writer);
		return resourceName;
	}

	/**
	 * Registers a resource under a name no other resource has: if the name is taken, a number is
	 * added before the suffix ("photo.jpg", "photo-2.jpg", "photo-3.jpg" ...). If the same writer,
	 * or a comparable writer whose output is the same, is already registered under one of those
	 * names, that name is returned and nothing is added. A null writer reserves a new name.
	 *
	 * @return the name the resource has
	 */
	public String addUniqueResource(String resourceName, ResourceWriter writer) {
		// A dot before the last slash, as in "v1.2/photo", is in a folder name and also begins no
		// suffix.
		int dot = resourceName.lastIndexOf('.');
		// a dot that starts the last name (".htaccess") begins no suffix
		if (dot <= resourceName.lastIndexOf('/') + 1)
			dot = resourceName.length();
		String base = resourceName.substring(0, dot);
		String suffix = resourceName.substring(dot);
		String name = resourceName;
		// A name reserved with a null writer never matches, so the search moves past it.
		for (int i = 2; resourceTable.containsKey(name); i++) {
			ResourceWriter existing = resourceTable.get(name);
			if (writer != null && existing != null && (existing == writer || isSameOutput(existing, writer)))
				return name;
			name = base + "-" + i + suffix;
		}
		resourceTable.put(name, writer);
		return name;
	}

	private boolean isSameOutput(ResourceWriter a, ResourceWriter b) {
		if (!a.isComparable() || !b.isComparable())
			return false;
		long[] sa = getSignature(a);
		long[] sb = getSignature(b);
		// Equal checksum and length count as equal output; the bytes themselves are not compared.
		return sa != null && sb != null && sa[0] == sb[0] && sa[1] == sb[1];
	}

	/** The checksum and length of a writer's output, or null if it could not be written. */
	private long[] getSignature(ResourceWriter w) {
		// The lock covers only the map, so racing threads may each run a writer before one result
		// is stored.
		synchronized (signatures) {
			if (signatures.containsKey(w))
				return signatures.get(w);
		}
		final CRC32 crc = new CRC32();
		// An array so the anonymous stream can add to it.
		final long[] length = new long[1];
		long[] signature = null;
		try {
			w.outputResource(new OutputStream() {
				@Override
				public void write(int b) {
					crc.update(b);
					length[0]++;
				}

				@Override
				public void write(byte[] b, int off, int len) {
					crc.update(b, off, len);
					length[0] += len;
				}
			});
			signature = new long[] { crc.getValue(), length[0] };
		} catch (IOException e) {
			System.err.println("ResourceManager: could not compare a resource: " + e);
		}
		synchronized (signatures) {
			// A failure is cached as null too, so that writer is not run again and never counts as
			// a match.
			signatures.put(w, signature);
		}
		return signature;
	}
}

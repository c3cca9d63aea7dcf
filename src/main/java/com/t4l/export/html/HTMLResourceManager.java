package com.t4l.export.html;

import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The resources of an exported site, each put in a folder by its type: a type filter names the
 * folder for a suffix ("png" to "images/"), and the filter for "*" the folder for every other
 * suffix. Names without a suffix (names reserved for element ids) stay where they are.
 */
public class HTMLResourceManager extends ResourceManager {
	private final Map<String, String> typeFilters = new HashMap<String, String>();
	/**
	 * containsKey tells a null folder (the site's root) from a name with no folder assigned.
	 */
	private final Map<String, String> assignedDirectories = new HashMap<String, String>();

	/**
	 * Puts resources with the suffix (without the dot, or "*" for any other) in a folder.
	 * 
	 * @param directory a folder path ending in "/"
	 */
	public void addTypeFilter(String suffix, String directory) {
		typeFilters.put(suffix.toLowerCase(), directory);
	}

	/** Puts the resource of that name in a folder of its own; null for the site's root. */
	public void assignDirectoryForResource(String directory, String resourceName) {
		assignedDirectories.put(resourceName, directory);
	}

	private String getPath(String resourceName) {
		if (assignedDirectories.containsKey(resourceName)) {
			String dir = assignedDirectories.get(resourceName);
			return dir == null ? resourceName : dir + resourceName;
		}
		int slash = resourceName.lastIndexOf('/');
		int dot = resourceName.lastIndexOf('.');
		// No dot after the last slash, or a dot that starts the last part, means no suffix.
		// "id42", "a.b/c" and ".x" all stay as they are.
		if (dot <= slash + 1)
			return resourceName;
		String suffix = resourceName.substring(dot + 1).toLowerCase();
		String dir = typeFilters.get(suffix);
		if (dir == null)
			dir = typeFilters.get("*");
		// Names already under their folder are not prefixed again, so "images/a.png" stays. With
		// no "*" filter, unknown suffixes stay too.
		if (dir == null || resourceName.startsWith(dir))
			return resourceName;
		return dir + resourceName;
	}

	/** @return the resource's path in the site */
	@Override
	public String addResource(String resourceName, ResourceWriter writer) {
		return super.addResource(getPath(resourceName), writer);
	}

	/** @return the resource's path in the site */
	@Override
	public String addUniqueResource(String resourceName, ResourceWriter writer) {
		return super.addUniqueResource(getPath(resourceName), writer);
	}

	/**
	 * The resources to write, by path: a copy, without the names that were only reserved (which
	 * have no writer).
	 */
	@Override
	public Map<String, ResourceWriter> getResourceTable() {
		// A TreeMap orders the resources by path, and reserved names (null writers) are dropped.
		Map<String, ResourceWriter> table = new TreeMap<String, ResourceWriter>();
		for (Map.Entry<String, ResourceWriter> e : resourceTable.entrySet()) {
			if (e.getValue() != null)
				table.put(e.getKey(), e.getValue());
		}
		return table;
	}
}

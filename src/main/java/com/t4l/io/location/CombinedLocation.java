package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.util.ObservableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A folder showing the contents of several source folders as one (such as the activities on this
 * machine and on the media server), with some extra locations added. The sources' folders are
 * shown as combined folders too, so folders of the same name in several sources become one. Children are ordered by their sorting weight, then
 * by the comparator, else by name.
 */
public class CombinedLocation extends IOLocation
{
	private final IOLocation parent;
	private final String name;
	private final Comparator<IOLocation> comparator;
	private IOLocation[] sourceDirectories;
	private IOLocation[] files;

	/**
	 * @param sourceDirectories the folders whose children are shown (null entries are skipped)
	 * @param files locations shown as they are
	 * @param comparator the order of children of equal weight, or null for their names' order
	 */
	public CombinedLocation(IOLocation parent, String name, IOLocation[] sourceDirectories, IOLocation[] files,
			Comparator<IOLocation> comparator)
	{
		this.parent = parent;
		this.name = name;
		this.comparator = comparator;
		setSourceDirectories(sourceDirectories);
		setFiles(files);
	}

	public synchronized void setSourceDirectories(IOLocation[] directories)
	{
		// Arrays are copied, so later changes by the caller do not alter the listing.
		sourceDirectories = directories == null ? new IOLocation[0] : directories.clone();
	}

	public synchronized void setFiles(IOLocation[] files)
	{
		this.files = files == null ? new IOLocation[0] : files.clone();
	}

	/** Children of lower weight come first; every child weighs 0 here. */
	public int getSortingWeight(IOLocation child)
	{
		return 0;
	}

	/** Makes the combined folder for same-named folders of the sources; subclasses keep their kind. */
	public CombinedLocation makeCombinedLocation(IOLocation parent, String name, IOLocation[] directories,
			IOLocation[] files, Comparator<IOLocation> comparator)
	{
		return new CombinedLocation(parent, name, directories, files, comparator);
	}

	public String getName()
	{
		return name;
	}

	public IOLocation getParent()
	{
		return parent;
	}

	public boolean exists()
	{
		return true;
	}

	public boolean isDirectory()
	{
		return true;
	}

	/** The child of that name in the first source folder holding one, else in the first source. */
	public IOLocation getChild(String childName) throws IOException
	{
		IOLocation first = null;
		for (IOLocation dir : getSources())
		{
			IOLocation child = dir.getChild(childName);
			// Sources return locations that need not exist. The first existing one wins; otherwise
			// the first source's is used, so a new name is created there.
			if (child.exists())
				return child;
			if (first == null)
				first = child;
		}
		// Only reached when there are no sources.
		if (first == null)
			throw unsupported("getChild");
		return first;
	}

	private synchronized List<IOLocation> getSources()
	{
		List<IOLocation> list = new ArrayList<IOLocation>();
		for (IOLocation dir : sourceDirectories)
		{
			if (dir != null)
				list.add(dir);
		}
		return list;
	}

	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) throws IOException
	{
		IOLocation[] extra;
		synchronized (this)
		{
			// Copied under the lock. The listing below runs outside it, so slow sources do not
			// hold the lock.
			extra = files.clone();
		}
		Map<String, List<IOLocation>> folders = new LinkedHashMap<String, List<IOLocation>>();
		Map<String, IOLocation> others = new LinkedHashMap<String, IOLocation>();
		IOException failure = null;
		int read = 0;
		for (IOLocation dir : getSources())
		{
			IOLocation[] children;
			try
			{
				children = dir.listChildren(null, cancellable);
				read++;
			}
			catch (IOException e)
			{
				// one unreachable source (the media server offline) leaves the others
				failure = e;
				continue;
			}
			for (IOLocation child : children)
			{
				// Names match ignoring case: "Photos" and "photos" become one folder under the
				// first name found.
				String key = child.getName().toLowerCase();
				if (child.isDirectory() && child.isNavigable())
				{
					List<IOLocation> same = folders.get(key);
					if (same == null)
						folders.put(key, same = new ArrayList<IOLocation>());
					same.add(child);
				}
				else if (!others.containsKey(key))
				{
					others.put(key, child);
				}
			}
		}
		// Fails only when no source could be listed and there are no extra locations. If one
		// source was read, the other failures are dropped.
		if (read == 0 && failure != null && extra.length == 0)
			throw failure;
		List<IOLocation> children = new ArrayList<IOLocation>();
		for (List<IOLocation> same : folders.values())
		{
			// Built through makeCombinedLocation, so a subclass's subfolders keep its kind and
			// comparator.
			children.add(makeCombinedLocation(this, same.get(0).getName(), same.toArray(new IOLocation[same.size()]),
					null, comparator));
		}
		children.addAll(others.values());
		for (IOLocation loc : extra)
		{
			if (loc != null)
				children.add(loc);
		}
		Collections.sort(children, new Comparator<IOLocation>()
		{
			public int compare(IOLocation a, IOLocation b)
			{
				int d = getSortingWeight(a) - getSortingWeight(b);
				if (d != 0)
					return d;
				return comparator != null ? comparator.compare(a, b) : a.getName().compareToIgnoreCase(b.getName());
			}
		});
		for (IOLocation child : children)
		{
			// On cancel, the children added so far stay in the destination.
			if (cancellable != null && cancellable.isCancelled())
				return;
			destination.add(child);
		}
	}

	public boolean equals(Object o)
	{
		// Identity only: each listing makes new combined folders, which never equal the previous
		// listing's.
		return o == this;
	}

	public int hashCode()
	{
		return System.identityHashCode(this);
	}
}

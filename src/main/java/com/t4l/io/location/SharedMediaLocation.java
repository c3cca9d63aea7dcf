package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.io.MiscIO;
import com.t4l.util.ObservableList;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * A folder of the media installed with the program (activities, templates, clip art), or within
 * it. A folder the system marks for a shown name ("Activities.localized") shows that name.
 */
public class SharedMediaLocation extends FileLocation
{
	public SharedMediaLocation(File file)
	{
		super(file);
	}

	/**
	 * The installed activities in a language: the folder of the language's code within
	 * "Activities" where there is one, else "Activities"; null when the media folder is unknown.
	 */
	public static SharedMediaLocation getActivities(Locale locale)
	{
		File dir = MiscIO.getMediaDirectory("Activities");
		if (dir == null)
			return null;
		File localized = new File(dir, locale.getLanguage());
		// With language "es", "Activities/es" is used when that folder exists.
		return new SharedMediaLocation(localized.isDirectory() ? localized : dir);
	}

	public String getName()
	{
		String shown = MiscIO.getLocalizedName(super.getName());
		// A folder without a marked shown name keeps its own name.
		return shown == null ? super.getName() : shown;
	}

	public IOLocation getParent()
	{
		// The absolute file gives a relative path a parent too; the parent is null only at a file
		// system root.
		File p = getFile().getAbsoluteFile().getParentFile();
		return p == null ? null : new SharedMediaLocation(p);
	}

	public IOLocation getChild(String name)
	{
		return new SharedMediaLocation(new File(getFile(), name));
	}

	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) throws IOException
	{
		File[] children = getFile().listFiles();
		// listFiles gives null for an unreadable folder or a non-folder, and this is reported as
		// an error, not as an empty folder.
		if (children == null)
			throw new IOException("cannot read the folder " + getFile());
		for (File c : children)
		{
			if (cancellable != null && cancellable.isCancelled())
				return;
			destination.add(new SharedMediaLocation(c));
		}
	}
}

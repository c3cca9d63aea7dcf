package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.online.K12ShareConnection;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The documents opened last, newest first, as a folder. They are kept in the roaming preferences
 * "protected.recentFile1" to "protected.recentFile50": a file's path, or an online project's path
 * after {@link K12ShareProjectLocation#PREFIX}. The list is read again when they changed, or after
 * {@link #flush()}.
 */
public class RecentDocumentListLocation extends IOLocation
{
	private static final int SLOTS = 50;

	private List<IOLocation> children;
	/** The preference values the list was read from. */
	private List<String> paths;

	public String getName()
	{
		return Strings.Get("RecentDocumentListLocation.Name");
	}

	public IOLocation getParent()
	{
		return null;
	}

	public boolean exists()
	{
		return true;
	}

	public boolean isDirectory()
	{
		return true;
	}

	/** Forgets the list read, so it is read again (after documents were opened or signed in). */
	public synchronized void flush()
	{
		children = null;
	}

	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) throws IOException
	{
		List<IOLocation> list;
		// The preferences are read outside the lock on every listing and compared with the last
		// read, so a changed list is read again even without flush().
		List<String> now = paths();
		synchronized (this)
		{
			// read again once documents were opened since
			if (children == null || !now.equals(paths))
			{
				paths = now;
				children = read(now);
			}
			list = children;
		}
		for (IOLocation loc : list)
		{
			if (cancellable != null && cancellable.isCancelled())
				return;
			destination.add(loc);
		}
	}

	private static List<String> paths()
	{
		List<String> list = new ArrayList<String>();
		// Without roaming preferences the list is empty. Empty slots stay as null, so the
		// comparison goes slot by slot.
		for (int i = 1; i <= SLOTS && PreferenceManager.roaming != null; i++)
			list.add(PreferenceManager.roaming.getString("protected.recentFile" + i, null));
		return list;
	}

	/** The documents of those paths still there; online projects only of the account signed in. */
	private static List<IOLocation> read(List<String> paths)
	{
		List<IOLocation> list = new ArrayList<IOLocation>();
		K12ShareConnection connection = IOLocationFactory.getK12ShareConnection();
		// Online projects need a session with a password; without one they are left out.
		K12ShareLocation account = connection != null && connection.hasCredentials() ? new K12ShareLocation(connection) : null;
		for (String path : paths)
		{
			if (path == null)
				continue;
			if (path.startsWith(K12ShareProjectLocation.PREFIX))
			{
				String rest = path.substring(K12ShareProjectLocation.PREFIX.length());
				// Only the signed-in user's projects are kept: with user "ana", "ana/Story" is
				// kept and "ben/Story" is not.
				if (account == null || !rest.startsWith(account.getParentPath()))
					continue;
				try
				{
					// The rest after "user/" is the project's title.
					K12ShareProjectLocation project = (K12ShareProjectLocation) account.getChild(rest.substring(account.getParentPath().length()));
					if (project.exists())
						list.add(project);
				}
				catch (IOException e)
				{
					// the portal cannot be reached: its projects are left out this time
					account = null;
				}
			}
			else if (new File(path).exists())
			{
				// Files that are no longer there are left out.
				list.add(new FileLocation(new File(path)));
			}
		}
		return list;
	}
}

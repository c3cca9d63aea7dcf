package com.t4l.io.location.cloud;

import com.t4l.Cancellable;
import com.t4l.io.location.IOLocation;
import com.t4l.online.K12ShareConnection;
import com.t4l.online.Project;
import com.t4l.util.ObservableList;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * An account on the online portal, as a folder of its projects. Its path is the user's name;
 * a project's path is "user/title".
 */
public class K12ShareLocation extends IOLocation
{
	private final K12ShareConnection connection;

	public K12ShareLocation(K12ShareConnection connection)
	{
		this.connection = connection;
	}

	public K12ShareConnection getConnection()
	{
		return connection;
	}

	/** The path of the account's folder, ending in "/", that its projects' paths start with. */
	public String getParentPath()
	{
		return connection.getUserName() + "/";
	}

	public String getName()
	{
		return connection.getUserName();
	}

	public String getPath()
	{
		return connection.getUserName();
	}

	public IOLocation getParent()
	{
		return null;
	}

	/** The project of that title, or a new one (made when written to). */
	public IOLocation getChild(String name) throws IOException
	{
		// Every call asks the portal for the list of projects.
		for (Project p : connection.listProjects())
		{
			// Titles are compared ignoring case, so "story" finds "Story". The first match wins.
			if (p.getTitle().equalsIgnoreCase(name))
				return new K12ShareProjectLocation(this, p);
		}
		return new K12ShareProjectLocation(this, name);
	}

	public boolean exists()
	{
		return true;
	}

	public boolean isDirectory()
	{
		return true;
	}

	/** The page listing the account's projects, without the public key. */
	public URL getURL()
	{
		try
		{
			// The address is relative to the portal's address, with the user's name inserted as it
			// is.
			return new URL(connection.getPortal(), "k12share/view/" + connection.getUserName() + "/");
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	public void mkdir() throws IOException
	{
		// the account's folder is always there
	}

	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) throws IOException
	{
		for (Project p : connection.listProjects())
		{
			if (cancellable != null && cancellable.isCancelled())
				return;
			destination.add(new K12ShareProjectLocation(this, p));
		}
	}

	public boolean equals(Object o)
	{
		// Only the exact class and the user's name count; the portal's address does not.
		return o != null && o.getClass() == K12ShareLocation.class
				&& ((K12ShareLocation) o).connection.getUserName().equals(connection.getUserName());
	}

	public int hashCode()
	{
		return connection.getUserName().hashCode();
	}
}

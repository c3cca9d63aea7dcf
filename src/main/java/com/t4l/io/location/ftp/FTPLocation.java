package com.t4l.io.location.ftp;

import com.t4l.Cancellable;
import com.t4l.io.location.IOLocation;
import com.t4l.io.remote.ftp.FTPCommons;
import com.t4l.util.ObservableList;

import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.net.ftp.FTPFile;

/**
 * A folder or file on an FTP server, reached through the session of the server the user chose.
 */
public class FTPLocation extends IOLocation
{
	private final FTPCommons remote;
	private final String name;
	private final boolean directory;
	private String path;
	private long length, modified;

	/** The folder the user chose on the server. */
	public FTPLocation(FTPCommons remote)
	{
		// A null path stands for the chosen folder, which is asked of the server when first
		// needed.
		this(remote, null, null, true);
	}

	/** A file of a name in the folder the user chose. */
	public FTPLocation(FTPCommons remote, String name)
	{
		this(remote, null, name, false);
	}

	private FTPLocation(FTPCommons remote, String path, String name, boolean directory)
	{
		this.remote = remote;
		this.path = path;
		this.name = name;
		this.directory = directory;
	}

	/** The absolute path on the server; the chosen folder is asked of the server once. */
	private synchronized String resolve() throws IOException
	{
		// Once resolved, the path is kept, so later changes of the session's folder do not move
		// this location.
		if (path == null)
			path = name == null ? remote.getDirectory() : FTPCommons.getPath(remote.getDirectory(), name);
		return path;
	}

	private String pathOrNull()
	{
		try
		{
			return resolve();
		}
		catch (IOException e)
		{
			// When the server cannot be reached, the path is null and getPath gives "host:null".
			return null;
		}
	}

	public String getName()
	{
		String p = pathOrNull();
		// At the root, or when the path is unknown, the file's name is used, or else the host.
		if (p == null || p.equals("/"))
			return name != null ? name : remote.getHost();
		// "/pub/docs/" is named "docs".
		if (p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		return p.substring(p.lastIndexOf('/') + 1);
	}

	public String getPath()
	{
		return remote.getHost() + ":" + pathOrNull();
	}

	public IOLocation getParent()
	{
		String p = pathOrNull();
		String parent = p == null ? null : FTPCommons.getParentPath(p);
		return parent == null ? null : new FTPLocation(remote, parent, null, true);
	}

	/** A file in this folder; a name ending in "/" is a folder. */
	public IOLocation getChild(String childName) throws IOException
	{
		// "docs/" is the folder "docs".
		boolean isFolder = childName.endsWith("/");
		if (isFolder)
			childName = childName.substring(0, childName.length() - 1);
		return new FTPLocation(remote, FTPCommons.getPath(resolve(), childName), null, isFolder);
	}

	public boolean exists()
	{
		String p = pathOrNull();
		if (p == null)
			return false;
		String parent = FTPCommons.getParentPath(p);
		// The root has no parent and always exists.
		if (parent == null)
			return true;
		try
		{
			String n = getName();
			for (FTPFile f : remote.list(parent))
			{
				// Names are compared exactly, including case.
				if (f.getName().equals(n))
					return true;
			}
		}
		catch (IOException e)
		{
			// unreachable: not there as far as can be told
		}
		return false;
	}

	public boolean isDirectory()
	{
		return directory;
	}

	public long length()
	{
		return length;
	}

	public long getModificationDate()
	{
		return modified;
	}

	/** The address without the user's name or password. */
	public URL getURL()
	{
		try
		{
			// Only the host and path are used; the user's name, password and port are left out.
			return new URL("ftp", remote.getHost(), pathOrNull());
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	/** Writes the file on the server, making its folders first. */
	public OutputStream createOutputStream() throws IOException
	{
		String p = resolve();
		String parent = FTPCommons.getParentPath(p);
		// The file's folders are made before it is written.
		if (parent != null)
			new FTPLocation(remote, parent, null, true).mkdir();
		return remote.createOutputStream(p);
	}

	/** Makes this folder and the folders it is in, where missing. */
	public void mkdir() throws IOException
	{
		String p = resolve();
		String parent = FTPCommons.getParentPath(p);
		if (parent == null)
			return;
		FTPLocation parentLocation = new FTPLocation(remote, parent, null, true);
		// Parents are made first, from the root down; the recursion ends at the root, which has no
		// parent.
		parentLocation.mkdir();
		String n = getName();
		for (FTPFile f : remote.list(parent))
		{
			if (f.getName().equals(n))
				return;
		}
		// The folder is made only when the parent has no entry of that name; a file of that name
		// also counts as there.
		remote.makeDirectory(p);
	}

	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) throws IOException
	{
		if (!directory)
			return;
		for (FTPFile f : remote.list(resolve()))
		{
			if (cancellable != null && cancellable.isCancelled())
				return;
			FTPLocation child = new FTPLocation(remote, FTPCommons.getPath(resolve(), f.getName()), null, f.isDirectory());
			// Size and date are known only for locations that came from a listing; others give 0.
			child.length = f.getSize();
			if (f.getTimestamp() != null)
				child.modified = f.getTimestamp().getTimeInMillis();
			destination.add(child);
		}
	}

	public boolean equals(Object o)
	{
		// Locations are equal when they share the same session object and path. Paths that cannot
		// be resolved compare as "null".
		return o instanceof FTPLocation && ((FTPLocation) o).remote == remote
				&& String.valueOf(((FTPLocation) o).pathOrNull()).equals(String.valueOf(pathOrNull()));
	}

	public int hashCode()
	{
		return String.valueOf(pathOrNull()).hashCode();
	}
}

package com.t4l.io.location.cloud;

import com.t4l.io.FileManager;
import com.t4l.io.location.IOLocation;
import com.t4l.online.Project;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * A file in a project on the online portal, by its path in the project ("images/photo.jpg").
 * What is written to it is uploaded when the stream is closed.
 */
public class K12ShareProjectFileLocation extends IOLocation
{
	private final K12ShareProjectLocation project;
	private final String path;

	public K12ShareProjectFileLocation(K12ShareProjectLocation project, String path)
	{
		this.project = project;
		// Leading slashes are dropped, so "/images/a.jpg" and "images/a.jpg" are the same file.
		while (path.startsWith("/"))
			path = path.substring(1);
		this.path = path;
	}

	/** The project, made on the portal first if it is new. */
	private Project getProject() throws IOException
	{
		// Only writing uses this: the project is made on the portal first. Reading checks exists()
		// instead.
		project.createOnline();
		return project.getProject();
	}

	public String getName()
	{
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String getPath()
	{
		return project.getPath(false) + "/" + path;
	}

	public IOLocation getParent()
	{
		int i = path.lastIndexOf('/');
		// A file at the project's top has the project as its parent; "images/a.jpg" has the folder
		// "images".
		return i < 0 ? project : new K12ShareProjectFileLocation(project, path.substring(0, i));
	}

	public IOLocation getChild(String name)
	{
		return new K12ShareProjectFileLocation(project, path + "/" + name);
	}

	public boolean exists()
	{
		if (!project.exists())
			return false;
		try
		{
			// Existence is tested by opening a download and closing it at once.
			createInputStream().close();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public boolean isDirectory()
	{
		return false;
	}

	/** The file's public address (with the account's public key). */
	public URL getURL()
	{
		URL projectURL = project.getURL(true);
		if (projectURL == null)
			return null;
		try
		{
			String s = projectURL.toString();
			int query = s.indexOf('?');
			// The file's path goes before the query, so the public key stays at the end of the
			// address. Only spaces are escaped.
			String base = query < 0 ? s : s.substring(0, query);
			return new URL(base + path.replace(" ", "%20") + (query < 0 ? "" : s.substring(query)));
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public InputStream createInputStream() throws IOException
	{
		if (!project.exists())
			throw new FileNotFoundException(getPath());
		return project.getConnection().download(project.getProject(), path);
	}

	public OutputStream createOutputStream() throws IOException
	{
		final File temp = FileManager.createTempFile();
		return new FilterOutputStream(new FileOutputStream(temp))
		{
			private boolean closed;

			public void write(byte[] b, int off, int len) throws IOException
			{
				// Writing whole arrays avoids FilterOutputStream's default of writing one byte at
				// a time.
				out.write(b, off, len);
			}

			public void close() throws IOException
			{
				// Closing twice uploads only once.
				if (closed)
					return;
				closed = true;
				// The temporary file is closed before uploading so that all bytes are in it. It is
				// deleted even when the upload fails, and the failure is thrown from close().
				super.close();
				try
				{
					putFile(temp, null);
				}
				finally
				{
					temp.delete();
				}
			}
		};
	}

	/** Uploads a file as this one, showing the progress in the task (which may be null). */
	public void putFile(File file, TaskDescription taskDescription) throws IOException
	{
		InputStream in = new FileInputStream(file);
		try
		{
			project.getConnection().upload(getProject(), path, in, file.length(), taskDescription);
		}
		finally
		{
			in.close();
		}
	}

	public void delete() throws IOException
	{
		// A project not on the portal has nothing to delete.
		if (project.exists())
			project.getConnection().deleteFile(project.getProject(), path);
	}

	public void mkdir()
	{
		// the portal makes a file's folders when the file is written
	}

	public boolean equals(Object o)
	{
		return o instanceof K12ShareProjectFileLocation && ((K12ShareProjectFileLocation) o).getPath().equals(getPath());
	}

	public int hashCode()
	{
		return getPath().hashCode();
	}
}

package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.image.thumbnail.Thumbnail;
import com.t4l.util.ObservableList;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A place a document can be read from or written to, and browsed: a folder or file on this
 * machine, a project on the online portal, a folder on an FTP server, a media catalogue, the list
 * of recent documents or of open windows. A folder lists its children (possibly from another
 * thread, over the network); a file gives streams. Operations a kind of location does not offer
 * throw an IOException.
 */
public abstract class IOLocation
{
	public abstract String getName();

	/** The folder holding this location, or null at the top. */
	public abstract IOLocation getParent();

	public abstract boolean exists();

	public abstract boolean isDirectory();

	/** A text naming this location among all of its kind: its parent's path and its name. */
	public String getPath()
	{
		IOLocation parent = getParent();
		// For example, a parent path "Projects" and the name "Spring" give "Projects/Spring".
		return parent == null ? getName() : parent.getPath() + "/" + getName();
	}

	/** The location of a name in this folder; it need not exist. */
	public IOLocation getChild(String name) throws IOException
	{
		throw unsupported("getChild");
	}

	public boolean isHidden()
	{
		return false;
	}

	/** Whether this stands for another location (a link or shortcut). */
	public boolean isAlias()
	{
		return false;
	}

	/** Whether a browser may open this folder to show its children. */
	public boolean isNavigable()
	{
		return isDirectory();
	}

	/** Whether a search may look through this folder's children. */
	public boolean isSearchable()
	{
		return false;
	}

	public long length()
	{
		return 0;
	}

	/** The time of the last change, in milliseconds since 1970 (0 when unknown). */
	public long getModificationDate()
	{
		return 0;
	}

	/** Where this location is found, or null when it has no address. */
	public URL getURL()
	{
		return null;
	}

	public InputStream createInputStream() throws IOException
	{
		throw unsupported("createInputStream");
	}

	/** A stream that replaces this file's content; the content is written when it is closed. */
	public OutputStream createOutputStream() throws IOException
	{
		throw unsupported("createOutputStream");
	}

	/** Deletes this location (a folder with its contents). */
	public void delete() throws IOException
	{
		throw unsupported("delete");
	}

	/** Makes this folder, and the folders it is in. */
	public void mkdir() throws IOException
	{
		throw unsupported("mkdir");
	}

	/** Renames this location; returns the location under the new name. */
	public IOLocation setName(String name) throws IOException
	{
		throw unsupported("setName");
	}

	/** Adds this folder's children to a list as they are found; a file has none. */
	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) throws IOException
	{
	}

	/** The failure of an operation this kind of location does not offer. */
	protected IOException unsupported(String operation)
	{
		// The message names both the kind of location and the location.
		return new IOException(operation + " is not supported by " + getClass().getSimpleName() + " " + getName());
	}

	/**
	 * This folder's children as the filter keeps them (null keeps all); a filter may also put
	 * another location in a child's place.
	 */
	public IOLocation[] listChildren(IOLocationFilter filter, Cancellable cancellable) throws IOException
	{
		ObservableList<IOLocation> list = new ObservableList<IOLocation>();
		// The whole listing is gathered before filtering. After a cancel, the partial list is
		// returned rather than an exception thrown.
		listChildren2(list, cancellable);
		List<IOLocation> kept = new ArrayList<IOLocation>();
		for (IOLocation loc : list)
		{
			IOLocation k = filter == null ? loc : filter.filter(loc);
			// A filter drops a child by returning null.
			if (k != null)
				kept.add(k);
		}
		return kept.toArray(new IOLocation[kept.size()]);
	}

	/** Whether getThumbnail draws a folder's own picture instead of a folder icon. */
	protected boolean isDirectoryThumbnailSupported()
	{
		return false;
	}

	/**
	 * A picture of this location for a browser: the image itself for a readable image file, the
	 * first picture in a folder that supports that, else the system's folder or file icon.
	 */
	public BufferedImage getThumbnail(Dimension size, Cancellable cancellable)
	{
		BufferedImage image = null;
		// The suffix decides whether reading is tried at all. ImageIO.read gives null when no
		// reader can decode the stream, and the icon is used then.
		if (!isDirectory() && exists() && ImageIO.getImageReadersBySuffix(suffix(getName())).hasNext())
		{
			try
			{
				InputStream in = createInputStream();
				try
				{
					image = ImageIO.read(in);
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				// unreadable: an icon below
			}
		}
		if (image != null)
			return FileLocation.Border.create(image, size);
		if (isDirectory() && isDirectoryThumbnailSupported())
		{
			// a folder shows its first picture
			try
			{
				// Only the first child with an image suffix is used. Its own thumbnail falls back
				// to an icon if it cannot be read.
				for (IOLocation child : listChildren(null, cancellable))
				{
					if (!child.isDirectory() && ImageIO.getImageReadersBySuffix(suffix(child.getName())).hasNext())
						return child.getThumbnail(size, cancellable);
				}
			}
			catch (IOException e)
			{
				// the folder icon below
			}
		}
		Icon icon = UIManager.getIcon(isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon");
		// A blank 16x16 picture when the look and feel has no such icon.
		image = new BufferedImage(icon == null ? 16 : icon.getIconWidth(), icon == null ? 16 : icon.getIconHeight(),
				BufferedImage.TYPE_INT_ARGB);
		if (icon != null)
		{
			Graphics2D g = image.createGraphics();
			icon.paintIcon(null, g, 0, 0);
			g.dispose();
		}
		return Thumbnail.Plain.create(image, size);
	}

	static String suffix(String name)
	{
		// "archive.tar.gz" gives "gz" and ".PNG" gives "png". A name without a dot gives "".
		int i = name == null ? -1 : name.lastIndexOf('.');
		return i < 0 ? "" : name.substring(i + 1).toLowerCase();
	}

	public String toString()
	{
		// The name, so lists and menus show it as is.
		return getName();
	}
}

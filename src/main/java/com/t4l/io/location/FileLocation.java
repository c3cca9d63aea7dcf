/*
 * Wraps a java.io.File as an IOLocation. Each query goes straight to the file system, and the
 * parent, children and renamed location are new FileLocations built from paths. Listing adds each
 * entry to the destination as it goes and checks for cancellation between entries. Equality and
 * hashing use the absolute path. The nested FramedThumbnail draws the framed picture styles that
 * browsers use for image files.
 */
package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.image.thumbnail.Thumbnail;
import com.t4l.util.ObservableList;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A file or folder on this machine.
 */
public class FileLocation extends IOLocation
{
	/**
	 * The picture inside a thin gray line. A null size keeps the picture's size (the line is
	 * added around it); another size fits the framed picture into it.
	 */
	public static final Thumbnail Border = new FramedThumbnail(1, 0);

	/** The picture in a white mat with a gray line and a shadow at its lower right, like a print. */
	public static final Thumbnail Frame = new FramedThumbnail(4, 3);

	private final File file;

	public FileLocation(File file)
	{
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}

	public String getName()
	{
		String name = file.getName();
		// A root such as "/" has an empty name, so its path is shown instead.
		return name.length() == 0 ? file.getPath() : name;
	}

	public String getPath()
	{
		return file.getAbsolutePath();
	}

	public IOLocation getParent()
	{
		// The absolute form gives a relative path like "a.txt" the working folder as its parent;
		// the result is null only at a root.
		File p = file.getAbsoluteFile().getParentFile();
		return p == null ? null : new FileLocation(p);
	}

	public IOLocation getChild(String name)
	{
		return new FileLocation(new File(file, name));
	}

	public boolean exists()
	{
		return file.exists();
	}

	public boolean isDirectory()
	{
		return file.isDirectory();
	}

	public boolean isHidden()
	{
		return file.isHidden();
	}

	public boolean isAlias()
	{
		return java.nio.file.Files.isSymbolicLink(file.toPath());
	}

	public boolean isSearchable()
	{
		return file.isDirectory();
	}

	public long length()
	{
		return file.length();
	}

	public long getModificationDate()
	{
		return file.lastModified();
	}

	public URL getURL()
	{
		try
		{
			return file.toURI().toURL();
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	public InputStream createInputStream() throws IOException
	{
		return new FileInputStream(file);
	}

	public OutputStream createOutputStream() throws IOException
	{
		File parent = file.getAbsoluteFile().getParentFile();
		// Missing parent folders are made first, so writing to a new subfolder works.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs())
			throw new IOException("cannot create the folder " + parent);
		return new FileOutputStream(file);
	}

	public void delete() throws IOException
	{
		delete(file);
	}

	private static void delete(File f) throws IOException
	{
		// A symbolic link is not followed, so deleting it removes only the link and not its
		// target's contents; listFiles gives null for a plain file.
		File[] children = java.nio.file.Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
		if (children != null)
		{
			for (File c : children)
				delete(c);
		}
		// Children go first because a non-empty folder cannot be deleted; a file that is already
		// gone is not an error.
		if (f.exists() && !f.delete())
			throw new IOException("cannot delete " + f);
	}

	public void mkdir() throws IOException
	{
		if (!file.isDirectory() && !file.mkdirs())
			throw new IOException("cannot create the folder " + file);
	}

	public IOLocation setName(String name) throws IOException
	{
		File dest = new File(file.getAbsoluteFile().getParentFile(), name);
		// An existing target is refused outright, because renameTo's handling of an existing name
		// depends on the platform.
		if (dest.exists() || !file.renameTo(dest))
			throw new IOException("cannot rename " + file + " to " + name);
		return new FileLocation(dest);
	}

	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) throws IOException
	{
		// listFiles gives null when this is not a folder or it cannot be read.
		File[] children = file.listFiles();
		if (children == null)
			throw new IOException("cannot read the folder " + file);
		for (File c : children)
		{
			// On cancellation the entries already added stay in the list.
			if (cancellable != null && cancellable.isCancelled())
				return;
			destination.add(new FileLocation(c));
		}
	}

	public boolean equals(Object o)
	{
		// Relative and absolute spellings of one path are equal, but "a/../b" and "b" are not,
		// since the paths are not made canonical.
		return o instanceof FileLocation && ((FileLocation) o).file.getAbsoluteFile().equals(file.getAbsoluteFile());
	}

	public int hashCode()
	{
		return file.getAbsoluteFile().hashCode();
	}

	/** A picture in a mat of some width, with a line around it and a shadow of some depth. */
	private static class FramedThumbnail extends Thumbnail
	{
		private final int mat, shadow;

		FramedThumbnail(int mat, int shadow)
		{
			this.mat = mat;
			this.shadow = shadow;
		}

		public BufferedImage create(BufferedImage image, Dimension size)
		{
			// The mat counts on both sides and the shadow on one; with Frame (mat 4, shadow 3) a
			// 100x50 picture at null size becomes 111x61.
			int extra = 2 * mat + shadow;
			int w = image.getWidth(), h = image.getHeight();
			if (size == null)
			{
				size = new Dimension(w + extra, h + extra);
			}
			else
			{
				// The scale is capped at 1, so small pictures are not enlarged; with Frame at
				// 64x64, a 200x100 picture scales by 0.265 to 53x27, placed at x 0, y 13.
				double scale = Math.min(1, Math.min((size.width - extra) / (double) w, (size.height - extra) / (double) h));
				w = Math.max(1, (int) Math.round(w * scale));
				h = Math.max(1, (int) Math.round(h * scale));
			}
			int x = (size.width - w - extra) / 2, y = (size.height - h - extra) / 2;
			BufferedImage thumb = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = thumb.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			if (shadow > 0)
			{
				g.setColor(new Color(0, 0, 0, 60));
				// The shadow is drawn first and offset, so the white mat covers all of it except a
				// strip at the lower right.
				g.fillRect(x + shadow, y + shadow, w + 2 * mat, h + 2 * mat);
			}
			g.setColor(Color.white);
			g.fillRect(x, y, w + 2 * mat, h + 2 * mat);
			g.drawImage(image, x + mat, y + mat, w, h, null);
			g.setColor(Color.gray);
			// Subtracting 1 keeps the line on the mat's outermost pixels.
			g.drawRect(x, y, w + 2 * mat - 1, h + 2 * mat - 1);
			g.dispose();
			return thumb;
		}
	}
}

package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.io.MiscIO;
import com.t4l.swing.FileLabel;
import com.t4l.swing.SortedListModel;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder of the library. A folder lists the files the panel supports (others are left
 * out) and its subfolders, hidden files excepted, plus any resources added to it. The pictures of
 * an {@link IPhotoAlbumFile} take the album's names.
 */
public class FileLibraryObject extends LibraryObject
{
  private final File file;
  private final String name;
  /**
   * Guarded by its own lock, and listed before the folder's files.
   */
  private final List<ResourceObject> addedChildren = new ArrayList<ResourceObject>();

  public FileLibraryObject(LibraryPanel library, File file, LibraryPanel.Directory directory)
  {
    this(library, file, null, null, directory);
  }

  /**
   * @param name the name to show, or null for the file's own
   * @param parent the container it is listed in, or null for a library root
   */
  public FileLibraryObject(LibraryPanel library, File file, String name, ResourceObject parent, LibraryPanel.Directory directory)
  {
    super(library, parent, directory);
    if (file == null)
    {
      // Fails here, as getFile, equals, hashCode and the listing all assume a file.
      throw new NullPointerException("no file");
    }
    this.file = file;
    this.name = name;
  }

  public File getFile()
  {
    return file;
  }

  public Object getObject()
  {
    return file;
  }

  /** Lists a resource among this folder's own, such as "My Activities" inside the activities. */
  public void addChildResource(ResourceObject child)
  {
    synchronized (addedChildren)
    {
      // Adding a resource that is already listed, by equals, keeps one entry.
      if (!addedChildren.contains(child))
      {
        addedChildren.add(child);
      }
    }
  }

  /**
   * The name given; for the folder of a library location, the location's name; for another folder
   * its name without a ".localized" marker; for a file its name without suffix.
   */
  public String getName()
  {
    if (name != null)
    {
      return name;
    }
    // Only a root whose file is the location's own folder takes the location's name; the same
    // folder listed deeper keeps its own name.
    if (directory != null && parent == null && file.equals(directory.getFile()))
    {
      return directory.getName();
    }
    if (file.isDirectory())
    {
      String localized = MiscIO.getLocalizedName(file.getName());
      // If getLocalizedName gives null, the plain folder name is shown.
      return localized != null ? localized : file.getName();
    }
    return MiscIO.getFileNameWithoutSuffix(file);
  }

  public boolean isMissing()
  {
    return !file.exists();
  }

  public boolean isResourceContainer()
  {
    return file.isDirectory();
  }

  public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable)
  {
    List<ResourceObject> children = new ArrayList<ResourceObject>();
    synchronized (addedChildren)
    {
      children.addAll(addedChildren);
    }
    // listFiles gives null for a file or on an I/O error; only the added resources are then
    // listed.
    File[] files = file.listFiles();
    FilenameFilter filter = library == null ? null : library.getSupportedFilenameFilter();
    for (int i = 0; files != null && i < files.length; i++)
    {
      // Cancelling returns what has been gathered so far, not an empty list.
      if (cancellable != null && cancellable.isCancelled())
      {
        break;
      }
      File f = files[i];
      if (f.isHidden() || f.getName().startsWith(".") || FileLabel.INDEX_ICON.equals(f.getName()))
      {
        continue;
      }
      // Folders are always listed, whatever the filter, so they can be opened. The filter is given
      // this folder and the child's name.
      if (f.isDirectory() || filter == null || filter.accept(file, f.getName()))
      {
        // Pictures of an album take the album's names; other files their own, as null asks.
        String childName = file instanceof IPhotoAlbumFile ? ((IPhotoAlbumFile) file).getName(f) : null;
        // Children take this object's library and directory, with this object as their parent.
        children.add(new FileLibraryObject(library, f, childName, this, directory));
      }
    }
    return children.toArray(new ResourceObject[children.size()]);
  }

  public boolean equals(Object o)
  {
    // Equality is by file alone: name, parent and directory are ignored. addChildResource relies
    // on this to skip duplicates, and hashCode agrees with it.
    return o instanceof FileLibraryObject && file.equals(((FileLibraryObject) o).file);
  }

  public int hashCode()
  {
    return file.hashCode();
  }
}

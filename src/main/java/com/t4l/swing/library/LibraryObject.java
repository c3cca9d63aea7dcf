package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.wb.WebBlenderFrame;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * What the library's own resource objects share: the panel listing them (null when none does),
 * their parent, weight and label, and a search that walks their children.
 */
abstract class LibraryObject implements ResourceObject
{
  /** Containers deeper than this below the one searched are not searched. */
  private static final int MAX_SEARCH_DEPTH = 12;

  /** The panel listing this, or null. */
  protected LibraryPanel library;
  protected final ResourceObject parent;
  protected final LibraryPanel.Directory directory;
  private int weight;
  private ResourceLabel label;

  LibraryObject(LibraryPanel library, ResourceObject parent, LibraryPanel.Directory directory)
  {
    this.library = library;
    this.parent = parent;
    this.directory = directory;
  }

  /** Sets the panel listing this (and what this lists). */
  void setLibrary(LibraryPanel library)
  {
    this.library = library;
  }

  public ResourceObject getParentObject()
  {
    return parent;
  }

  public LibraryPanel.Directory getDirectory()
  {
    return directory;
  }

  public int getWeight()
  {
    return weight;
  }

  public void setWeight(int weight)
  {
    this.weight = weight;
  }

  public boolean isMissing()
  {
    return false;
  }

  public boolean isResourceContainer()
  {
    return false;
  }

  public int getChildCount()
  {
    // Counts by listing every child. A non-container counts 0 without listing.
    ResourceObject[] children = isResourceContainer() ? listChildren(null, null) : null;
    return children == null ? 0 : children.length;
  }

  public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable)
  {
    return new ResourceObject[0];
  }

  /** Walks the children (and, if recursive, theirs) for resources whose names match. */
  public ResourceObject[] searchChildren(LibraryQuery query, SortedListModel lm, boolean recursive, Cancellable cancellable)
  {
    List<ResourceObject> found = new ArrayList<ResourceObject>();
    // Without recursion, depth 0 searches only the direct children. With recursion, it goes 12
    // levels deeper.
    search(this, query, recursive ? MAX_SEARCH_DEPTH : 0, cancellable, found);
    return found.toArray(new ResourceObject[found.size()]);
  }

  private static void search(ResourceObject container, LibraryQuery query, int depth, Cancellable cancellable, List<ResourceObject> found)
  {
    ResourceObject[] children = container.listChildren(null, cancellable);
    for (int i = 0; children != null && i < children.length; i++)
    {
      // Checked before each child; a cancelled search keeps what it found so far.
      if (cancellable != null && cancellable.isCancelled())
      {
        return;
      }
      // Only descendants are matched, never the container searched.
      if (query.matches(children[i].getName()))
      {
        found.add(children[i]);
      }
      if (depth > 0 && children[i].isResourceContainer())
      {
        search(children[i], query, depth - 1, cancellable, found);
      }
    }
  }

  public Comparator getSortOrderForChildren()
  {
    // The panel's default order, or the standard one when no panel lists this.
    return library != null ? library.defaultComparator : new LibraryFileLabelComparator();
  }

  /** The label is made once, on first request. */
  public synchronized ResourceLabel getResourceLabel()
  {
    if (label == null)
    {
      // The label keeps the panel set at this time; a later setLibrary does not change it.
      label = new LibraryFileLabel(this, library);
    }
    return label;
  }

  /** Adds the resource through the library panel, as choosing it there does. */
  public void createVisualMember(WebBlenderFrame frame, Point2D location)
  {
    // Containers are never added; nothing happens without a panel.
    if (library != null && !isResourceContainer())
    {
      library.fileSelected(getName(), getObject(), location);
    }
  }

  public String toString()
  {
    return getName();
  }
}

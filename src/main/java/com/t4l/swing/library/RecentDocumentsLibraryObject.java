package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.SortedListModel;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * The documents opened last, newest first, as a folder: the files named by the roaming
 * preferences "protected.recentFile1" (the newest) to "protected.recentFile50" that still exist
 * and that the panel listing them supports.
 */
public class RecentDocumentsLibraryObject extends LibraryObject
{
  /**
   * Only slots 1 to 50 are read, so a document beyond the last slot is never listed.
   */
  static final int SLOTS = 50;

  public RecentDocumentsLibraryObject()
  {
    super(null, null, LibraryPanel.Directory.RECENT);
  }

  public String getName()
  {
    return LibraryPanel.Directory.RECENT.getName();
  }

  public Object getObject()
  {
    return this;
  }

  public boolean isResourceContainer()
  {
    return true;
  }

  /** The documents, each weighted by its place in the list so the newest sorts first. */
  public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable)
  {
    List<ResourceObject> children = new ArrayList<ResourceObject>();
    // The filter of the panel listing this folder; without a panel, every file passes.
    FilenameFilter filter = library == null ? null : library.getSupportedFilenameFilter();
    // Without roaming preferences, nothing is listed.
    for (int i = 1; i <= SLOTS && PreferenceManager.roaming != null; i++)
    {
      String path = PreferenceManager.roaming.getString("protected.recentFile" + i, null);
      File f = path == null ? null : new File(path);
      // Empty slots, files that are gone, folders, and files the filter rejects are all skipped.
      if (f != null && f.isFile() && (filter == null || filter.accept(f.getParentFile(), f.getName())))
      {
        ResourceObject child = new FileLibraryObject(library, f, null, this, LibraryPanel.Directory.RECENT);
        // The slot number is the weight, so slot 1 (the newest) sorts first. Skipped slots leave
        // gaps in the weights, which ordering does not mind.
        child.setWeight(i);
        children.add(child);
      }
    }
    return children.toArray(new ResourceObject[children.size()]);
  }
}

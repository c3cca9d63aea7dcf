package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.error.ErrorManager;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.online.K12ShareConnection;
import com.t4l.swing.SortedListModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A project of the signed-in user on the online portal; adding it links to the project.
 */
public class K12ShareLibraryObject extends LibraryObject
{
  private final K12ShareProjectLocation project;

  K12ShareLibraryObject(LibraryPanel library, K12ShareProjectLocation project, ResourceObject parent)
  {
    super(library, parent, LibraryPanel.Directory.K12SHARE_PROJECTS);
    this.project = project;
  }

  public String getName()
  {
    return project.getName();
  }

  public Object getObject()
  {
    return project;
  }

  public boolean isMissing()
  {
    return !project.exists();
  }

  /**
   * Equal when the projects are equal, so one project from two listings is the same entry.
   * hashCode agrees with this.
   */
  public boolean equals(Object o)
  {
    return o instanceof K12ShareLibraryObject && project.equals(((K12ShareLibraryObject) o).project);
  }

  public int hashCode()
  {
    return project.hashCode();
  }

  /**
   * The signed-in user's projects of some kinds, as a folder; empty while nobody is signed in
   * (or no portal is set).
   */
  public static class Directory extends LibraryObject
  {
    private final String[] suffixes;

    /**
     * @param suffixes the kinds of project listed, by the suffix of their extension ("html" lists
     *          "share.html" projects)
     */
    public Directory(LibraryPanel library, String[] suffixes)
    {
      super(library, null, LibraryPanel.Directory.K12SHARE_PROJECTS);
      // Copied, so later changes to the caller's array do not change what is listed.
      this.suffixes = suffixes.clone();
    }

    public String getName()
    {
      return LibraryPanel.Directory.K12SHARE_PROJECTS.getName();
    }

    /** The account's folder, or null while nobody is signed in. */
    public Object getObject()
    {
      K12ShareConnection c = IOLocationFactory.getK12ShareConnection();
      // Null without a connection or without credentials; listChildren then returns an empty
      // array.
      return c != null && c.hasCredentials() ? new K12ShareLocation(c) : null;
    }

    public boolean isResourceContainer()
    {
      return true;
    }

    public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable)
    {
      List<ResourceObject> children = new ArrayList<ResourceObject>();
      Object account = getObject();
      if (account != null)
      {
        try
        {
          // If the listing fails, it is logged and the projects gathered so far are returned.
          for (IOLocation loc : ((K12ShareLocation) account).listChildren(null, cancellable))
          {
            if (loc instanceof K12ShareProjectLocation && isListed(((K12ShareProjectLocation) loc).getExtension()))
            {
              children.add(new K12ShareLibraryObject(library, (K12ShareProjectLocation) loc, this));
            }
          }
        } catch (IOException e)
        {
          ErrorManager.println(e);
        }
      }
      return children.toArray(new ResourceObject[children.size()]);
    }

    private boolean isListed(String extension)
    {
      // The suffix is what follows the last dot, so "share.html" gives "html" and an extension
      // without a dot is kept whole. A null extension gives "", which matches only an empty
      // suffix. The match ignores case.
      String suffix = extension == null ? "" : extension.substring(extension.lastIndexOf('.') + 1);
      for (String s : suffixes)
      {
        if (s.equalsIgnoreCase(suffix))
        {
          return true;
        }
      }
      return false;
    }
  }
}

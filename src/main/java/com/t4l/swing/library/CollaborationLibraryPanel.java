package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.collaboration.local.LoopbackCollaborationGroup;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.location.CollaborationLocation;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SortedListModel;
import com.t4l.util.Strings;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.Predicate;

/**
 * The documents teams share on this machine, in a menu: choosing one joins its team, opening a
 * copy of it that is kept in step.
 */
public class CollaborationLibraryPanel extends MinimalLibraryPanel
{
  private static final long serialVersionUID = 1L;

  /**
   * @param predicate the files of this program's version (shared documents are all listed: their
   *          listings do not say which program shares them)
   * @param headerKey the key of the header's text
   */
  public CollaborationLibraryPanel(ApplicationFrame<?> frame, Predicate predicate, String headerKey)
  {
    // The public panel lists only the shared documents, without the recent ones.
    this(frame, new SharedDocuments(false), headerKey, predicate);
  }

  CollaborationLibraryPanel(ApplicationFrame<?> frame, ResourceObject root, String headerKey, final Predicate predicate)
  {
    super(frame, root, headerKey, new FilenameFilter()
    {
      public boolean accept(File dir, String name)
      {
        // With no predicate every file is accepted.
        return predicate == null || predicate.evaluate(new File(dir, name));
      }
    }, false);
  }

  /** Joins the team of a shared document. */
  protected void resourceChosen(String name, Object obj)
  {
    // Only a shared document is joined; any other choice does nothing here.
    if (obj instanceof LoopbackCollaborationGroup.PublishedGroup)
    {
      try
      {
        // The document opens under the name it was listed with, as a location joined to its group.
        frame.open(new CollaborationLocation(LoopbackCollaborationGroup.join((LoopbackCollaborationGroup.PublishedGroup) obj), name));
      } catch (RuntimeException e)
      {
        ErrorManager.println(e);
        MessageDialog.showErrorDialog(frame, Strings.Get("ApplicationFrame.CollaborationFailed"));
      }
    }
  }

  /** The documents shared on this machine, and, if asked, the recent documents the panel lists. */
  static class SharedDocuments extends LibraryObject
  {
    private final RecentDocumentsLibraryObject recent;

    SharedDocuments(boolean includeRecent)
    {
      // No library, parent or directory yet; setLibrary supplies the library later.
      super(null, null, null);
      recent = includeRecent ? new RecentDocumentsLibraryObject() : null;
    }

    void setLibrary(LibraryPanel library)
    {
      super.setLibrary(library);
      // The recent documents get the same library, so their listings belong to this panel.
      if (recent != null)
      {
        recent.setLibrary(library);
      }
    }

    public String getName()
    {
      return Strings.Get("CollaborationLibraryPanel.Name");
    }

    public Object getObject()
    {
      return this;
    }

    public boolean isResourceContainer()
    {
      return true;
    }

    public ResourceObject[] listChildren(SortedListModel lm, Cancellable cancellable)
    {
      List<ResourceObject> children = new ArrayList<ResourceObject>();
      // Listed anew on every call: the shared documents first, then any recent ones. An empty
      // array results when there are neither.
      for (final LoopbackCollaborationGroup.PublishedGroup g : LoopbackCollaborationGroup.getPublishedGroups())
      {
        // Each listing is made with the library set at the time of the call and with this object
        // as its parent.
        children.add(new LibraryObject(library, this, null)
        {
          public String getName()
          {
            return g.getName();
          }

          public Object getObject()
          {
            return g;
          }
        });
      }
      if (recent != null)
      {
        for (ResourceObject r : recent.listChildren(lm, cancellable))
        {
          children.add(r);
        }
      }
      return children.toArray(new ResourceObject[children.size()]);
    }
  }
}

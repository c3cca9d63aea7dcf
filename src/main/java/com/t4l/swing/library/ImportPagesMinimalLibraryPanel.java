package com.t4l.swing.library;

import com.t4l.collaboration.local.LoopbackCollaborationGroup;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.location.CollaborationLocation;
import com.t4l.io.location.FileLocation;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.io.File;

import org.apache.commons.collections.Predicate;

/**
 * The documents pages can be imported from, in a menu: those teams share on this machine and the
 * recent documents of this program's version. Choosing one imports pages of it.
 */
public class ImportPagesMinimalLibraryPanel extends CollaborationLibraryPanel
{
  private static final long serialVersionUID = 1L;

  /**
   * @param predicate the recent documents listed
   * @param headerKey the key of the header's text
   */
  public ImportPagesMinimalLibraryPanel(ApplicationFrame<?> frame, Predicate predicate, String headerKey)
  {
    // The predicate picks which recent documents are listed.
    super(frame, new SharedDocuments(true), headerKey, predicate);
  }

  /**
   * A file is imported from disk, and a published group is joined and then imported under the
   * chosen name. Other objects do nothing.
   */
  protected void resourceChosen(String name, Object obj)
  {
    try
    {
      if (obj instanceof File)
      {
        frame.importPages(ApplicationFrame.ImportDocumentSource.FILE, new FileLocation((File) obj));
      } else if (obj instanceof LoopbackCollaborationGroup.PublishedGroup)
      {
        LoopbackCollaborationGroup.PublishedGroup g = (LoopbackCollaborationGroup.PublishedGroup) obj;
        frame.importPages(ApplicationFrame.ImportDocumentSource.COLLABORATION, new CollaborationLocation(LoopbackCollaborationGroup.join(g), name));
      }
    } catch (RuntimeException e)
    {
      ErrorManager.println(e);
      MessageDialog.showErrorDialog(frame, Strings.Get("ApplicationFrame.CollaborationFailed"));
    }
  }
}

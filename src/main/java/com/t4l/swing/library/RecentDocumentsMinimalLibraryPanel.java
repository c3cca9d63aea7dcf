package com.t4l.swing.library;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.SuffixFileFilter;

import java.io.File;

/**
 * The recent documents (or another folder of documents) in a menu: choosing one opens it.
 */
public class RecentDocumentsMinimalLibraryPanel extends MinimalLibraryPanel
{
  private static final long serialVersionUID = 1L;

  /**
   * @param documents the folder listed, such as a {@link RecentDocumentsLibraryObject}
   * @param headerKey the key of the header's text
   * @param filter the documents listed
   * @param allowBrowsing whether a button offers to open a document from elsewhere
   */
  public RecentDocumentsMinimalLibraryPanel(ApplicationFrame<?> frame, ResourceObject documents, String headerKey, SuffixFileFilter filter,
    boolean allowBrowsing)
  {
    super(frame, documents, headerKey, filter, allowBrowsing);
  }

  protected void resourceChosen(String name, Object obj)
  {
    // Only a chosen File opens. Any other object, such as an ExtendedURL, does nothing here.
    if (obj instanceof File)
    {
      frame.open((File) obj);
    }
  }
}

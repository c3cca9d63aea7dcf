package com.t4l.swing.library;

import com.t4l.net.ExtendedURL;

import java.net.URL;

/**
 * A category or picture of the Pics4Learning library, a catalogue like the media server's.
 */
public class Pics4LearningLibraryObject extends MediaServerLibraryObject
{
  /** The library itself, whose top categories are its children. */
  public Pics4LearningLibraryObject(LibraryPanel library)
  {
    // The root is built from the catalogue's "library" query base and named after the
    // PICS4LEARNING directory.
    this(library, root(Pics4Learning.catalogue.getQueryBase("library"), LibraryPanel.Directory.PICS4LEARNING.getName()));
  }

  public Pics4LearningLibraryObject(LibraryPanel library, URL url)
  {
    this(library, new ExtendedURL(url));
  }

  public Pics4LearningLibraryObject(LibraryPanel library, ExtendedURL url)
  {
    super(library, url);
  }

  public LibraryPanel.Directory getDirectory()
  {
    return LibraryPanel.Directory.PICS4LEARNING;
  }

  /**
   * Every entry below stays a Pics4Learning object, so its children keep this directory too.
   */
  protected ResourceObject createChild(ExtendedURL entry)
  {
    return new Pics4LearningLibraryObject(library, entry);
  }
}

package com.t4l.swing.library;

import java.io.File;

/**
 * A file dragged out of the library, carrying the name the library shows for it, which the
 * member made of it takes.
 */
public class LibraryFile extends File
{
  private static final long serialVersionUID = 1L;

  private final String libraryName;

  /**
   * @param name the name the library shows, or null for the file's own
   */
  public LibraryFile(File file, String name)
  {
    // Only the path is kept in the File; the shown name is stored beside it.
    super(file.getPath());
    libraryName = name;
  }

  /** The name the library shows for the file. */
  public String getLibraryName()
  {
    // Falls back to the file's own name when no name was given.
    return libraryName != null ? libraryName : getName();
  }
}

package com.t4l.swing.library;

import java.io.File;

/**
 * A folder standing for an album of a photo library (a {@link File} whose files are the album's
 * pictures, in the album's order), which names its pictures as the album does.
 */
public interface IPhotoAlbumFile
{
  /** The album's name (its caption) for one of its pictures, or the file's name without one. */
  public String getName(File file);
}

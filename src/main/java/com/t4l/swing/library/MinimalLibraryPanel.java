package com.t4l.swing.library;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.HeaderLabelFactory;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

import java.awt.Font;
import java.awt.geom.Point2D;
import java.io.FilenameFilter;

import javax.swing.JLabel;

/**
 * A library panel that lists one container's resources, under a fixed header, without the
 * library's locations, search, camera or navigation buttons. Choosing a resource calls
 * {@link #resourceChosen}.
 */
abstract class MinimalLibraryPanel extends LibraryPanel
{
  private static final long serialVersionUID = 1L;

  protected final ResourceObject root;
  private final FilenameFilter filter;

  /**
   * @param filter the files listed, or null for all
   * @param allowBrowsing whether a button offers to choose a file elsewhere
   */
  MinimalLibraryPanel(ApplicationFrame<?> frame, ResourceObject root, String headerKey, FilenameFilter filter, boolean allowBrowsing)
  {
    // The header always shows the key's text, whatever text the panel sets.
    super(frame, fixedHeader(headerKey), false, false, false);
    this.root = root;
    this.filter = filter;
    // The root is tied to this panel before it is added as its folder.
    if (root instanceof LibraryObject)
    {
      ((LibraryObject) root).setLibrary(this);
    }
    leftToolbar.setVisible(false);
    if (allowBrowsing)
    {
      rightToolbar.add(browseButton);
    }
    // The root is added permanently. It is the only folder the override below lets in.
    addSpecialFolder(root, true);
    update(true);
  }

  /** Headers showing the text of a key whatever text the panel gives them. */
  private static HeaderLabelFactory fixedHeader(final String key)
  {
    return new HeaderLabelFactory()
    {
      public JLabel createHeader(LocalizedString.Basic text)
      {
        JLabel label = new LocalizedLabel(key)
        {
          private static final long serialVersionUID = 1L;

          public void setText(String s)
          {
            // Whatever text is set, the label keeps showing the key's text.
            super.setText(Strings.Get(key));
          }
        };
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
      }
    };
  }

  /** Only the panel's own container is shown (removable media are not). */
  public void addSpecialFolder(ResourceObject lo, boolean permanent)
  {
    // The comparison is by identity, so volumes added by the media monitor are turned away.
    if (lo != null && lo == root)
    {
      super.addSpecialFolder(lo, permanent);
    }
  }

  public void buildSpecialFolders()
  {
    // the panel's container is its only folder, added once made
  }

  protected boolean allowSearching()
  {
    return false;
  }

  protected boolean allowBrowsing()
  {
    return false;
  }

  protected FilenameFilter getSupportedFilenameFilter()
  {
    return filter;
  }

  public boolean isFileSuffixSupported(String suffix)
  {
    // The filter is tried on a made-up name with no folder: "png" is tested as "file.png".
    return filter == null || filter.accept(null, "file." + suffix);
  }

  public void fileSelected(String name, Object obj, Point2D location)
  {
    resourceChosen(name, obj);
  }

  /** Does what choosing a resource (or a file browsed to) of the list does. */
  protected abstract void resourceChosen(String name, Object obj);
}

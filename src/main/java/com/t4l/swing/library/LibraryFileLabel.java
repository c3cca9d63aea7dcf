package com.t4l.swing.library;

import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.swing.FileLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The label of a library resource: its name and a picture of it. The picture (the preview, at most
 * {@value #PREVIEW_SIZE} pixels square) is read in the background the first time the label is
 * drawn; the icon is made from it at the size the library's view mode asks for (32 pixels in a
 * list, {@link #iconModeDimension} in icon mode), on {@link #fillColor} when one is set.
 */
public class LibraryFileLabel extends FileLabel implements LibraryResourceLabel
{
  private static final long serialVersionUID = 1L;

  static final int PREVIEW_SIZE = 128, LIST_ICON_SIZE = 32;

  /** The background icons are drawn on; null for none. The library sets it for its view mode. */
  public static Color fillColor = null;

  /** The size of icons in icon mode; the library fits its width to the list's. */
  public static final Dimension iconModeDimension = new Dimension(96, 72);

  /**
   * A single daemon thread reads previews one at a time, in the order asked. Being a daemon, it
   * does not keep the program running.
   */
  private static final ExecutorService previewReader = Executors.newSingleThreadExecutor(new ThreadFactory()
  {
    public Thread newThread(Runnable r)
    {
      Thread t = new Thread(r, "Library previews");
      t.setDaemon(true);
      return t;
    }
  });

  /** The picture of the resource, or null until read. */
  protected BufferedImage preview;
  /** The name shown. */
  protected String text;
  /** The tooltip. */
  protected String tip;

  private final ResourceObject libraryObject;
  private final LibraryPanel panel;
  /** The size the icon was made at, or null when it must be made (again). */
  private Dimension iconSize;
  private boolean reading;

  /**
   * @param library the panel listing the label, or null
   */
  public LibraryFileLabel(ResourceObject libraryObject, LibraryPanel library)
  {
    this.libraryObject = libraryObject;
    panel = library;
    Object o = libraryObject.getObject();
    // Only a File or an ExtendedURL is passed on; any other object passes neither.
    initialize(o instanceof File ? (File) o : null, o instanceof ExtendedURL ? (ExtendedURL) o : null);
    text = libraryObject.getName();
    tip = text;
    setText(text);
    setToolTipText(tip);
    setEnabled(isSupported());
  }

  public ResourceObject getLibraryObject()
  {
    return libraryObject;
  }

  /** Containers always are; a file only if the panel supports its suffix. */
  private boolean isSupported()
  {
    // With no panel every label is enabled. Containers are always enabled.
    if (panel == null || libraryObject.isResourceContainer())
    {
      return true;
    }
    String name = getFile() != null ? getFile().getName() : getExtendedURL() != null ? getExtendedURL().getFileName() : null;
    // A resource with no file name counts as supported.
    return name == null || panel.isFileSuffixSupported(MiscIO.getSuffix(name, true));
  }

  protected boolean _isContainer()
  {
    return libraryObject.isResourceContainer();
  }

  public boolean isDraggable()
  {
    return libraryObject.getObject() != null;
  }

  /** The image at most {@value #PREVIEW_SIZE} pixels square: smaller ones as they are. */
  public BufferedImage getPreviewImage(BufferedImage image)
  {
    // Smaller images are returned as they are and never enlarged.
    if (image.getWidth() <= PREVIEW_SIZE && image.getHeight() <= PREVIEW_SIZE)
    {
      return image;
    }
    return ImageUtilities.createScaledImage(image, PREVIEW_SIZE, PREVIEW_SIZE, true, false);
  }

  /** The preview, read now if it was not yet. */
  public BufferedImage getPreview()
  {
    // Reads on the caller's thread. Two callers that both find no preview each read one.
    BufferedImage bi = preview;
    if (bi == null)
    {
      bi = readPreview();
      preview = bi;
    }
    return bi;
  }

  /** Reads a picture of the resource: the image itself, a folder's index picture, or an icon. */
  private BufferedImage readPreview()
  {
    Object o = libraryObject.getObject();
    Dimension size = new Dimension(PREVIEW_SIZE, PREVIEW_SIZE);
    BufferedImage bi = null;
    try
    {
      if (o instanceof File)
      {
        // A folder holding an INDEX_ICON file shows that file. For a plain file this path is no
        // file, so the thumbnail is used.
        File index = new File((File) o, INDEX_ICON);
        bi = index.isFile() ? ImageUtilities.createBufferedImage(index) : new FileLocation((File) o).getThumbnail(size, null);
      } else if (o instanceof IOLocation)
      {
        bi = ((IOLocation) o).getThumbnail(size, null);
      } else if (o instanceof ExtendedURL && !libraryObject.isResourceContainer()
        && ImageUtilities.supportsReadingFileType(MiscIO.getSuffix(((ExtendedURL) o).getFileName(), true)))
      {
        bi = ImageUtilities.createBufferedImage(((ExtendedURL) o).getURL());
      }
    } catch (RuntimeException e)
    {
      ErrorManager.println(e);
    }
    // Nothing could be read: the look-and-feel's folder or file icon is used instead. Without such
    // an icon, a blank transparent 16×16 image is used.
    if (bi == null)
    {
      Icon icon = UIManager.getIcon(libraryObject.isResourceContainer() ? "FileView.directoryIcon" : "FileView.fileIcon");
      bi = new BufferedImage(icon == null ? 16 : icon.getIconWidth(), icon == null ? 16 : icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
      if (icon != null)
      {
        Graphics2D g = bi.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
      }
    }
    return getPreviewImage(bi);
  }

  /** The size icons have in the panel's view mode. */
  private Dimension getIconSize()
  {
    // Without a panel the list size of 32 is used.
    LibraryViewPreference.Mode mode = panel == null ? LibraryViewPreference.Mode.list : panel.getViewMode(true);
    if (LibraryViewPreference.Mode.list.equals(mode))
    {
      return new Dimension(LIST_ICON_SIZE, LIST_ICON_SIZE);
    }
    return new Dimension(iconModeDimension);
  }

  public boolean isUpdated()
  {
    // False once the view mode asks for a different size than the icon was made at.
    return iconSize != null && iconSize.equals(getIconSize());
  }

  /**
   * Makes the icon from the preview, or, before the preview is read, starts reading it; the list
   * is drawn again when it is read.
   */
  public boolean updateIcon()
  {
    if (preview != null)
    {
      setUpdated(true);
      return true;
    }
    // The flag under the lock lets only one read per label be queued; later calls return false
    // until it ends.
    synchronized (this)
    {
      if (reading)
      {
        return false;
      }
      reading = true;
    }
    previewReader.execute(new Runnable()
    {
      public void run()
      {
        final BufferedImage bi = readPreview();
        SwingUtilities.invokeLater(new Runnable()
        {
          public void run()
          {
            // The preview is stored on the event thread before setUpdated makes the icon from it.
            preview = bi;
            reading = false;
            setUpdated(true);
            if (panel != null && panel.getList() != null)
            {
              panel.getList().repaint();
            }
          }
        });
      }
    });
    // False: the icon is not made yet, only its reading was started.
    return false;
  }

  /**
   * Marks the icon up to date, making it from the preview (true), or to be made again when the
   * label is next drawn (false).
   */
  public void setUpdated(boolean b)
  {
    // With false, or with no preview, only the size is cleared, so isUpdated reports false.
    if (!b || preview == null)
    {
      iconSize = null;
      return;
    }
    Dimension size = getIconSize();
    BufferedImage icon = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = icon.createGraphics();
    if (fillColor != null)
    {
      g.setColor(fillColor);
      g.fillRect(0, 0, size.width, size.height);
    }
    // k is capped at 1, so small previews are centred, not enlarged. For example, 128×64 gives k =
    // 0.25 in a list (32×16 drawn at y 8) and k = 0.75 in icon mode (96×48 drawn at y 12).
    double k = Math.min(1, Math.min(size.width / (double) preview.getWidth(), size.height / (double) preview.getHeight()));
    // At least one pixel, so very thin pictures do not scale to nothing.
    int w = Math.max(1, (int) (preview.getWidth() * k)), h = Math.max(1, (int) (preview.getHeight() * k));
    BufferedImage picture = k < 1 ? ImageUtilities.createScaledImage(preview, w, h, false, false) : preview;
    g.drawImage(picture, (size.width - w) / 2, (size.height - h) / 2, null);
    g.dispose();
    setIcon(new ImageIcon(icon));
    iconSize = size;
  }

  /** The icon goes as the label leaves the list; it is made again from the preview when shown. */
  public void checkIn()
  {
    super.checkIn();
    // Clearing the size makes the icon be made again when the label is shown.
    iconSize = null;
  }

  /** "Open" for a container, "Add to Page" for another resource. */
  public JMenuItem[] getContextualMenuItems()
  {
    if (panel == null)
    {
      return new JMenuItem[0];
    }
    final boolean container = libraryObject.isResourceContainer();
    JMenuItem item = new LocalizedMenuItem(container ? "LibraryPanel.OpenLabel" : "LibraryPanel.AddToPageLabel");
    item.setEnabled(isEnabled());
    item.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (container)
        {
          panel.populateList(libraryObject);
        } else
        {
          // A null location is passed, as no point was chosen.
          panel.fileSelected(getText(), libraryObject.getObject(), null);
        }
      }
    });
    return new JMenuItem[]{item};
  }
}

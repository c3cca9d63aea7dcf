package com.t4l.swing.library;

import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The contextual menu of a library's resource: an item that makes a picture the fill of the page
 * (or of the pages {@link #getFillables()} gives), and, if asked, the resource's own items.
 */
public class LibraryPanelContextualMenu extends JPopupMenu
{
  private static final long serialVersionUID = 1L;

  protected final ApplicationFrame<?> appFrame;
  protected final LibraryPanel libraryPanel;
  /** Makes the chosen picture the fill. */
  protected final JMenuItem setFillMenu;
  private final boolean includeLabelItems;
  private ResourceObject resource;

  /** A menu whose fill item sets the page's fill. */
  public LibraryPanelContextualMenu(ApplicationFrame<?> frame, LibraryPanel libraryPanel)
  {
    this(frame, libraryPanel, "LibraryPanel.SetPageFill", false);
  }

  /**
   * @param fillKey the key of the fill item's text
   * @param includeLabelItems whether the items of the resource's label are listed too
   */
  public LibraryPanelContextualMenu(ApplicationFrame<?> frame, LibraryPanel libraryPanel, String fillKey, boolean includeLabelItems)
  {
    appFrame = frame;
    this.libraryPanel = libraryPanel;
    this.includeLabelItems = includeLabelItems;
    setFillMenu = new LocalizedMenuItem(fillKey);
    setFillMenu.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // The resource is the one set by the last show.
        Object o = resource == null ? null : resource.getObject();
        if (o instanceof File)
        {
          // A local picture is read on the event thread. An image that cannot be read is null, and
          // doSetFill ignores it.
          doSetFill(ImageUtilities.createBufferedImage((File) o), (File) o, getPageSize());
        } else if (o instanceof ExtendedURL)
        {
          doSetFill(((ExtendedURL) o).getURL(), resource.getName());
        }
      }
    });
  }

  /**
   * Shows the menu for a label of the list at a point of it, if the menu has an item for it.
   *
   * @param currentDirectory the folder the library shows
   */
  public void show(Object currentDirectory, ResourceLabel label, Point loc)
  {
    // A label that is not a library resource label leaves no resource, so no menu shows.
    resource = label instanceof LibraryResourceLabel ? ((LibraryResourceLabel) label).getLibraryObject() : null;
    if (label != null)
    {
      // Selected without scrolling the list.
      libraryPanel.getList().setSelectedValue(label, false);
    }
    // Rebuilt on every show, because the label's items differ per resource.
    removeAll();
    add(setFillMenu);
    if (includeLabelItems && label instanceof LibraryResourceLabel)
    {
      JMenuItem[] items = ((LibraryResourceLabel) label).getContextualMenuItems();
      for (int i = 0; items != null && i < items.length; i++)
      {
        add(items[i]);
      }
    }
    updateMenuItems();
    // Shown only for a resource. A container is shown only when its own items are listed, since a
    // container cannot be a fill.
    if (resource != null && (includeLabelItems || !resource.isResourceContainer()))
    {
      show(libraryPanel.getList(), loc.x, loc.y);
    }
  }

  /** The fill item is enabled for a picture when there is something to fill. */
  protected void updateMenuItems()
  {
    Object o = resource == null ? null : resource.getObject();
    String name = o instanceof File ? ((File) o).getName() : o instanceof ExtendedURL ? ((ExtendedURL) o).getFileName() : null;
    // A picture is anything whose suffix ImageUtilities can read.
    boolean picture = name != null && ImageUtilities.supportsReadingFileType(MiscIO.getSuffix(name, true));
    setFillMenu.setVisible(true);
    setFillMenu.setEnabled(picture && getFillables().length > 0);
  }

  /** The nodes whose fill is set: the page shown. */
  protected DocumentNode[] getFillables()
  {
    VisualCanvas canvas = appFrame.getCanvas();
    return canvas == null ? new DocumentNode[0] : new DocumentNode[]{canvas};
  }

  /** Whether a picture keeps its proportions inside the page, leaving margins, rather than covering it. */
  protected boolean addImageMargins()
  {
    return true;
  }

  /** The size of the page shown. */
  private Dimension getPageSize()
  {
    VisualCanvas canvas = appFrame.getCanvas();
    // Without a canvas the fill is made at 640×480.
    return canvas == null ? new Dimension(640, 480) : new Dimension(canvas.getWidth(), canvas.getHeight());
  }

  /** Downloads a picture in the background, then makes it the fill. */
  public void doSetFill(final URL url, final String name)
  {
    Thread t = new Thread("Set fill " + name)
    {
      public void run()
      {
        // Each download has its own task. It is finished in finally, so the progress ends even
        // when the download fails.
        TaskDescription td = appFrame.createTaskDescription(name, Strings.Get("LibraryDownloadingFileDialogTitle"));
        try
        {
          final File file = MiscIO.downloadURLToTempFile(new AuthenticatingURL(url), td);
          final BufferedImage image = ImageUtilities.createBufferedImage(file);
          // A file that is not a readable picture is dropped without a message.
          if (image != null)
          {
            // The fill is applied on the event thread.
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                doSetFill(image, file, getPageSize());
              }
            });
          }
        } catch (Exception e)
        {
          ErrorManager.println(e);
        } finally
        {
          td.finish();
        }
      }
    };
    t.start();
  }

  /**
   * Makes a picture, fitted to the page (see {@link #addImageMargins()}) and centred, the fill of
   * the fillables, as one undoable action.
   */
  protected void doSetFill(BufferedImage image, File imageFile, Dimension pageSize)
  {
    DocumentEditor editor = appFrame.getDocumentEditor();
    if (image == null || editor == null)
    {
      return;
    }
    // The fill is an image of the page's size; any margins left around the picture are
    // transparent.
    BufferedImage page = new BufferedImage(pageSize.width, pageSize.height, BufferedImage.TYPE_INT_ARGB);
    double kw = pageSize.width / (double) image.getWidth(), kh = pageSize.height / (double) image.getHeight();
    // For example, a 1000×500 picture on a 640×480 page gives kw = 0.64 and kh = 0.96. With
    // margins, k = 0.64 draws 640×320 at y 80. Covering, k = 0.96 draws 960×480 at x −160, cropped
    // at both sides.
    double k = addImageMargins() ? Math.min(kw, kh) : Math.max(kw, kh);
    int w = (int) Math.round(image.getWidth() * k), h = (int) Math.round(image.getHeight() * k);
    Graphics2D g = page.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
    g.drawImage(image, (pageSize.width - w) / 2, (pageSize.height - h) / 2, w, h, null);
    g.dispose();
    CachingTexturePaint paint = new CachingTexturePaint(page, new Rectangle(0, 0, pageSize.width, pageSize.height));
    try
    {
      // Performed through the action manager, as one action for all fillables.
      editor.getActionManager().perform(new SetFillAction(editor.getActionManager().newActionContext(), getFillables(), paint, true,
        Long.valueOf(System.currentTimeMillis())));
    } catch (Exception e)
    {
      ErrorManager.println(e);
    }
  }
}

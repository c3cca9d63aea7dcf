package com.t4l.frames.editor;

import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.ImageFilterUtilities;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.swing.BufferedImagePanel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.PaintObservable;
import com.t4l.visual.VisualComponent;
import com.t4l.window.WindowManager;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class creates a dialog whose purpose is to set Chromakey options and render a preview as
 * each attribute is tweaked. This dialog uses the Chromakey filter to do the key editing and a
 * {@link FilterPreviewBufferedImagePanel} to display a preview of the keying results.
 */
public class FRChromakeyDialog extends JDialog {

  /** This augments the workspace modes by adding an EYEDROP_MODE */
  public enum FramesChromaWorkspaceMode implements ScrollablePreview.WorkspaceMode {
    EYEDROP_MODE
  };

  static FRChromakeyDialog dialog;

  /**
   * Shows the dialog with the specified image with the filter's settings.
   *
   * @param parent The parent JFrame, used for dialog modality
   * @param image The image to preview
   * @param filter The filter's settings used for the image
   * @return OK, CANCEL, or -1 if the dialog was closed without pressing a button
   */
  public static int showDialog(JFrame parent, BufferedImage image, ImageFilter filter) {

    // One dialog is cached and reused; it is rebuilt only when the parent frame changes, since the
    // owner of a JDialog is fixed once it is constructed.
    if (dialog == null || dialog.getOwner() != parent) dialog = new FRChromakeyDialog(parent);

    // The dialog is hidden and reset before it is refilled, so a reused instance does not show the
    // previous image, filter or result while the new ones are loaded.
    dialog.setVisible(false);
    dialog.preview.paintPreview(false);
    // The result starts at -1, so closing the window without pressing a button returns -1 rather
    // than the result of the last use.
    dialog.setResult(-1);
    dialog.setImage(image);
    dialog.setFilter(filter);
    dialog.setTitle(ImageFilterUtilities.getLocalizedName(filter.getName()));
    dialog.update();
    dialog.pack();
    dialog.pack();
    // The zoom is set only after pack, because fitting to the panel needs the panel's final size.
    dialog.setZoom("ZOOM TO FIT");
    dialog.preview.repaint(image, true);
    dialog.preview.paintPreview(false);
    dialog.preview.repaint();
    WindowManager.centerWindow(dialog);
    // The dialog is modal, so this call blocks until OK, Cancel or the close box hides it; only
    // then is the result read.
    dialog.setVisible(true);
    return dialog.getResult();
  }

  /** This is a convenience method to set the zoom level of the preview. */
  private void setZoom(String mag) {
    preview.setZoom(mag);
  }

  /**
   * This guards against re-entry: a change made while handling a change event is ignored instead
   * of starting another round of handling.
   */
  boolean adjustingControls = false;
  ChangeListener changeListener =
      new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          if (adjustingControls) return;
          adjustingControls = true;
          // The event source is compared with a fixed string, so this branch runs only when an
          // editor fires its event with that string as the source.
          if (e.getSource().equals("eyedropperButton")) {
            ScrollablePreview.WorkspaceMode mode = preview.getMode();
            if (mode != FramesChromaWorkspaceMode.EYEDROP_MODE)
              preview.setMode(FramesChromaWorkspaceMode.EYEDROP_MODE, false);
            else preview.setMode(ScrollablePreview.DEFAULT_MODE, false);
            // The color-well observer is attached here and detached only after one Color has been
            // applied, so each use of the eyedropper sets at most one key color.
            PaintObservable.get(frame).addObserver(colorWellObserver);
            preview.repaint();
          } else {
            filterImage();
          }
          adjustingControls = false;
        }
      };
  Observer colorWellObserver =
      new Observer() {
        public void update(Observable observable, Object arg) {
          ScrollablePreview.WorkspaceMode mode = preview.getMode();
          if (mode == FramesChromaWorkspaceMode.EYEDROP_MODE) {
            Paint p = PaintObservable.get(frame).getPaint();
            if (p instanceof Color) {
              // Picking a color also turns chroma keying on, so the picked color takes effect
              // without a second step.
              filter.setChromaKeying(true);
              filter.setChromaKeyColor((Color) p);
              preview.setMode(ScrollablePreview.DEFAULT_MODE);
              PaintObservable.get(frame).deleteObserver(colorWellObserver);
              filterImage();
            } else {
              // A pick that is not a plain Color leaves eyedropper mode and the observer in place,
              // so a later Color pick can still complete.
              throw new IllegalArgumentException("Cannot set the Chroma Key color to a Paint.");
            }
          }
        }
      };

  /** This member is responsible for the image filtering process. */
  Chromakey filter;
  /** The filter editor GUI for the specified filter. */
  ImageFilterEditor editor;

  /** The original image to be drawn with filters */
  BufferedImage source;
  /**
   * This is a copy of the source, cleared to full transparency, and it is the input that is passed
   * to the filter on each render.
   */
  BufferedImage scratch;
  /** The panel responsible for displaying filter-rendered images. */
  FilterPreviewBufferedImagePanel preview;

  JPanel panel;
  JButton okButton, cancelButton;
  /** The preview panel's default preferred size. */
  Dimension previewDim = new Dimension(320, 320);

  /** The constant signifying this dialog was OK'ed. */
  public static final int OK = 1;
  /** The constant signifying this dialog was canceled. */
  public static final int CANCEL = 0;
  /**
   * This holds -1 until a button is pressed, then OK (1) or CANCEL (0).
   */
  int result = -1;

  /** This action listener handles OK, cancel button presses. */
  ActionListener actionListener =
      new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          Object source = e.getSource();
          if (source instanceof AbstractButton) {
            source = ((AbstractButton) source).getAction();
          }
          // The AbstractButton check above does not change the dispatch; buttons are told apart
          // here by comparing the event source itself.
          if (e.getSource() == okButton) {
            setResult(OK);
            setVisible(false);
          } else if (e.getSource() == cancelButton) {
            setResult(CANCEL);
            setVisible(false);
          } else System.out.println(e);
        }
      };
  /**
   * This is true while a worker thread is rendering; filterImage starts a new thread only when it
   * is false, so at most one render loop runs at a time.
   */
  boolean filterRunning = false;
  long filterTimer;
  Runnable filterRunnable =
      new Runnable() {
        public void run() {
          if (filter == null || !filter.supportsPreview()) {
            filterRunning = false;
            return;
          }
          // OK stays disabled while a render is pending, so the dialog cannot be accepted before
          // the preview matches the settings.
          okButton.setEnabled(false);
          while (true) {
            // Wait until the controls have been idle for a moment before rendering
            while ((System.currentTimeMillis() - filterTimer) < 75) {
              try {
                Thread.sleep(25);
              } catch (Exception e) {
                Thread.yield();
              }
            }
            long rendered = filterTimer;
            synchronized (filterLock) {
              filter();
            }
            synchronized (runLock) {
              if (rendered == filterTimer) {
                okButton.setEnabled(true);
                filterRunning = false;
                return;
              }
            }
          }
        }
      };
  RoundedBorder roundedBorder;
  Color bkgnd;
  JFrame frame;

  /**
   * This recomposites the source into the scratch image and filters only the visible part of the
   * preview. Exceptions are swallowed, so a failed render leaves the last preview on screen.
   */
  private void filter() {
    if (scratch == null) return;
    try {
      Graphics2D g = scratch.createGraphics();
      // Clear comes before SrcOver so that transparent pixels in the source stay transparent,
      // rather than mixing with a previous render.
      g.setComposite(AlphaComposite.Clear);
      g.fillRect(0, 0, scratch.getWidth(), scratch.getHeight());
      g.setComposite(AlphaComposite.SrcOver);
      g.drawImage(source, 0, 0, null);
      g.dispose();
      BufferedImage bi = previewCapture();
      if (bi != null) {
        boolean previewRenderered = filter.previewFilter(scratch, bi, null, preview.getZoom());
        preview.repaint(bi, previewRenderered);
        // The previously captured image is returned to the shared pool once the panel holds the
        // new one, so a pooled image is not reused while it is displayed.
        if (lastPreview != null && lastPreview != bi) ImageUtilities.checkinImage(lastPreview);
        lastPreview = bi;
      }
    } catch (RuntimeException re) {
    }
  }

  /** This routine gets a snapshot of the visible region of preview's drawing area. */
  private BufferedImage previewCapture() {
    try {
      AffineTransform t = preview.calculateTransform();
      Point p1 = new Point(0, 0);
      Point p2 = new Point(preview.getContentsWidth(), preview.getContentsHeight());
      p1 = (Point) t.transform(p1, p1);
      p2 = (Point) t.transform(p2, p2);
      // The rectangle is shrunk by one pixel on each side, which keeps the outline drawn around
      // the image out of the capture.
      Rectangle r = new Rectangle(p1.x + 1, p1.y + 1, 0, 0);
      r.add(p2.x - 1, p2.y - 1);
      JPanel contents = preview.getContentPanel();
      Rectangle screen = new Rectangle(0, 0, contents.getWidth(), contents.getHeight());
      // Clipping to the content panel means only on-screen pixels are filtered, so at a high zoom
      // the cost follows the view size, not the image size.
      Rectangle intersection = screen.intersection(r);
      Rectangle2D abs = preview.transformToAbstract(intersection);
      Rectangle srcRect = abs.getBounds();
      BufferedImage bi =
          ImageUtilities.checkoutImage(intersection.width, intersection.height, 2, true);
      Graphics2D g = bi.createGraphics();
      g.drawImage(
          preview.getImage(),
          0,
          0,
          intersection.width,
          intersection.height,
          srcRect.x,
          srcRect.y,
          srcRect.x + srcRect.width,
          srcRect.y + srcRect.height,
          null);
      g.dispose();
      return bi;
    } catch (Exception e) {
      // Any failure here, including an empty intersection that the image pool cannot supply, gives
      // null; the caller then skips the render.
      return null;
    }
  }

  /**
   * Constructs a FRChromakeyDialog.
   *
   * @param parent The parent frame.
   */
  public FRChromakeyDialog(JFrame parent) {
    super(parent);
    frame = parent;
    setModal(true);
    setResizable(false);

    filter = new Chromakey();
    editor = filter.getEditor();
    JPanel editorPanel = new JPanel();
    editorPanel.add(editor.getPanel());
    bkgnd = MiscAWT.getDarkenedBackgroundColor();
    roundedBorder = new RoundedBorder(bkgnd);
    MiscAWT.tintPanel(editorPanel, bkgnd);
    editorPanel.setBorder(roundedBorder);

    panel = new JPanel();
    preview = new FilterPreviewBufferedImagePanel(null);
    preview.setScrollbarVisible(false);
    preview.setContentInsets(new Insets(0, 0, 0, 0));

    preview.setPreferredSize(previewDim);

    okButton = new JButton(MessageDialog.getOkText());
    okButton.setDefaultCapable(true);
    getRootPane().setDefaultButton(okButton);
    cancelButton = new JButton(MessageDialog.getCancelText());
    okButton.addActionListener(actionListener);
    cancelButton.addActionListener(actionListener);

    panel.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.fill = GridBagConstraints.VERTICAL;
    gbc.gridheight = 2;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 0;
    gbc.weighty = 1;
    gbc.insets = new Insets(10, 10, 5, 10);
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx += 1;
    gbc.weightx = 1;
    panel.add(preview, gbc);
    gbc.insets = new Insets(10, 0, 10, 10);
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.gridx += 1;
    panel.add(editorPanel, gbc);
    JPanel p2 = new JPanel();
    p2.setLayout(new GridLayout(0, 2));
    p2.add(cancelButton);
    p2.add(okButton);
    gbc.gridy += 1;
    gbc.gridx = 0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weighty = 0;
    gbc.anchor = GridBagConstraints.EAST;
    panel.add(p2, gbc);
    getContentPane().add(panel);
    pack();
    // pack is called twice, here and in showDialog, so the layout can settle once the first pass
    // has given components their sizes.
    pack();
    addWindowListener(
        new WindowAdapter() {
          public void windowOpened(WindowEvent e) {
            super.windowOpened(e);
            // The first render waits for windowOpened, when the preview has a real size to compute
            // the visible region from.
            filterImage();
          }
        });
  }

  /** Returns one of the constants CANCEL or OK, depending on which button was pressed. */
  public int getResult() {
    return result;
  }

  public void setResult(int result) {
    this.result = result;
  }

  /**
   * Sets the image to be rendered with the filter.
   *
   * @param image The image to be rendered.
   */
  public void setImage(BufferedImage image) {
    source = image;
    // A new scratch image is checked out for each image, and the previous one is never checked
    // back in here.
    scratch =
        ImageUtilities.checkoutImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = scratch.createGraphics();
    g.setComposite(AlphaComposite.Clear);
    g.fillRect(0, 0, scratch.getWidth(), scratch.getHeight());
    g.setComposite(AlphaComposite.SrcOver);
    g.drawImage(source, 0, 0, null);
    g.dispose();
    preview.setImage(scratch);
  }

  /** Sets the filter to use when rendering image's preview. */
  public void setFilter(ImageFilter filter) {
    // Only Chromakey filters are accepted, because the eyedropper path calls methods that are
    // specific to Chromakey.
    if (!(filter instanceof Chromakey))
      throw new IllegalArgumentException("Cannot use this dialog with filter type: " + filter.getClass());
    this.filter = (Chromakey) filter;
    editor.setImageFilter(filter);
  }

  public void update() {
    // update runs on every showDialog, and the same listener is added to the shared editor each
    // time without ever being removed.
    editor.addChangeListener(changeListener);
    editor.updatePanel();
    filterImage();
  }

  Object filterLock = new Object();
  Object runLock = new Object();
  BufferedImage lastPreview;
  Thread filterThread;

  float lastRange = -2;

  /**
   * Each call restarts the idle timer. A new worker thread is started only when none is running;
   * otherwise the running worker renders again to pick up the change.
   */
  public void filterImage() {
    if (filter == null) return;
    if (!filter.supportsPreview()) return;
    synchronized (runLock) {
      filterTimer = System.currentTimeMillis();
      if (!filterRunning) {
        filterRunning = true;
        Thread t = new Thread(filterRunnable);
        t.start();
      }
    }
  }

  /**
   * This panel displays the source image and, when enabled, the filtered preview over a
   * checkerboard background.
   */
  class FilterPreviewBufferedImagePanel extends BufferedImagePanel {
    BufferedImage preview;
    boolean paintPreview = false;
    /**
     * This listener implements the eyedropper: pressing the mouse samples the color painted under
     * the cursor and publishes it as the frame's current paint.
     */
    class EyedropperListener implements MouseListener, MouseMotionListener, KeyListener {

      Point p = new Point();
      BufferedImage bi;

      {
        // This is an 8x8 sample buffer; capture draws the panel shifted so the clicked pixel lands
        // at (4,4).
        bi = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
      }

      private void capture(Point p1) {
        p.setLocation(p1);
        Graphics2D g = bi.createGraphics();
        g.clearRect(0, 0, 8, 8);
        // The point is in the coordinates of the content panel, which sits at the panel's origin.
        g.translate(-p.x + 4, -p.y + 4);
        FilterPreviewBufferedImagePanel.this.paint(g);
        g.dispose();
        PaintObservable.get(frame).setPaint(new Color(bi.getRGB(4, 4)));
      }

      public void mouseDragged(MouseEvent e) {}

      public void mousePressed(MouseEvent e) {
        Point p = e.getPoint();
        capture(p);
      }

      public void mouseEntered(MouseEvent e) {}

      public void mouseClicked(MouseEvent e) {}

      public void mouseExited(MouseEvent e) {}

      public void mouseMoved(MouseEvent e) {}

      public void mouseReleased(MouseEvent e) {}

      public void keyPressed(KeyEvent e) {}

      public void keyReleased(KeyEvent e) {}

      public void keyTyped(KeyEvent e) {}
    }

    /**
     * Constructs a FilterPreviewBufferedImagePanel.
     *
     * @param image The preview image.
     */
    public FilterPreviewBufferedImagePanel(BufferedImage image) {
      super(image);
      paintPreview = false;
      setContentInsets(new Insets(15, 15, 15, 15));
      setIgnoreRepaint(true);

      cursorTable.put(
          FramesChromaWorkspaceMode.EYEDROP_MODE,
          createCursor("resources/eyedropper.gif", new Point(3, 13), "Eyedropper"));

      EyedropperListener eyedropperListener = new EyedropperListener();
      addMouseListener(eyedropperListener, FramesChromaWorkspaceMode.EYEDROP_MODE);
      addMouseMotionListener(eyedropperListener, FramesChromaWorkspaceMode.EYEDROP_MODE);
      addKeyListener(eyedropperListener, FramesChromaWorkspaceMode.EYEDROP_MODE);
    }

    /**
     * Repaints the image, specifying whether the original or filtered photo to display.
     *
     * @param preview The filtered image.
     * @param paintPreview Flag specifying whether the original or filtered photo to display.
     */
    public void repaint(BufferedImage preview, boolean paintPreview) {
      this.preview = preview;
      this.paintPreview = paintPreview;
      repaint();
    }

    /**
     * Flag specifying whether or not to paint the original or the filtered version of the image.
     *
     * @param b The flag value.
     */
    public void paintPreview(boolean b) {
      this.paintPreview = b;
    }

    /** Sets the zoom of the pane to the specified magnification. */
    public boolean setZoom(double d) {
      return super.setZoom(d);
    }

    /**
     * Magnification is limited to the range 0.02x to 20x.
     */
    double[] range = {0.02, 20.0};

    public double[] getMagnificationRange() {
      return range;
    }

    /**
     * Paints the contents of the preview panel.
     *
     * @param g The graphics context of the drawing pane to draw on.
     * @param screenTransform The transformation of the drawing pane which this method splats its graphics
     *     operation on.
     * @param abstractTransform This is the transformation used to account for the interior pane's
     *     scrolling and real-to-abstract zooming.
     * @param bounds The abstract bounds of the drawing pane.
     */
    protected void paintContents(
        Graphics2D g,
        AffineTransform screenTransform,
        AffineTransform abstractTransform,
        Rectangle2D bounds)
        throws NoninvertibleTransformException {
      if (g.getRenderingHint(KEY_SCREENSHOT) != null
          && g.getRenderingHint(KEY_SCREENSHOT).equals(VALUE_SCREENSHOT_TRUE)) {
        g.setComposite(AlphaComposite.Clear);
        g.fill(bounds);
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(
            VisualComponent.KEY_RENDER_OBJECTS, VisualComponent.VALUE_RENDER_SELECTED_OBJECTS);
      }

      if (image != null) {
        Rectangle rectBounds = new Rectangle(image.getWidth() - 1, image.getHeight() - 1);
        if (checkerFill == null) {
          BufferedImage bi =
              ImageUtilities.checkoutImage(transparentCheckerSize * 2, transparentCheckerSize * 2);
          Graphics2D g3 = bi.createGraphics();
          g3.setColor(Color.lightGray);
          g3.fillRect(0, 0, bi.getWidth(), bi.getHeight());
          g3.setColor(Color.white);
          g3.fillRect(0, 0, transparentCheckerSize, transparentCheckerSize);
          g3.fillRect(
              transparentCheckerSize,
              transparentCheckerSize,
              transparentCheckerSize,
              transparentCheckerSize);
          g3.dispose();
          checkerFill = new TexturePaint(bi, new Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
        }
        g.setTransform(screenTransform);
        Rectangle2D b = transformToScreen(rectBounds);
        // The checkerboard is drawn under a filtered preview, so pixels that have been keyed out
        // show as transparent.
        if (drawCheckerboard() || paintPreview && preview != null) {
          g.setPaint(checkerFill);
          g.fill(b);
          g.setColor(Color.darkGray);
          g.setStroke(new BasicStroke(1));
          g.draw(b);
        }
        g.setTransform(abstractTransform);
        if (paintPreview && preview != null) {
          g.setTransform(screenTransform);
          int x = (int) b.getX();
          int y = (int) b.getY();
          if (x < 0) x = 0;
          if (y < 0) y = 0;
          // In eyedropper mode the unfiltered source is drawn, so the color picked is the original
          // pixel and not one that has already been keyed.
          if (getMode() == FramesChromaWorkspaceMode.EYEDROP_MODE) {
            g.drawImage(FRChromakeyDialog.this.source, x, y, (int) b.getWidth(), (int) b.getHeight(), null);
          } else {
            g.drawImage(preview, x, y, (int) b.getWidth(), (int) b.getHeight(), null);
          }
        }
      }
    }
  }
}

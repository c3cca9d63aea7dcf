package com.t4l.swing.library;

import com.t4l.SystemConfiguration;
import com.t4l.animation.DVCapturePanel;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The camera, as the library shows it instead of its list: what the camera sees, with buttons to
 * take a picture (saved among the captures, and added to the page) and to copy one. Whether a
 * camera is there is found out by taking a first picture.
 */
public class DVCameraLibraryObject extends LibraryObject
{
  /** The size pictures are taken at. */
  static final Dimension CAPTURE_SIZE = new Dimension(640, 480);

  private final JPanel panel = new JPanel(new BorderLayout());
  private DVCapturePanel capturePanel;
  /**
   * tested, missing and capturePanel are read and written under this object's lock. tested is
   * false only while capturePanel is set.
   */
  private boolean tested, missing;

  /**
   * @param previewSize the size the camera's picture is shown at
   * @param snapshotButton whether the panel has a button to take a picture
   * @param zoom whether the panel has zoom controls
   */
  public DVCameraLibraryObject(LibraryPanel library, Dimension previewSize, boolean snapshotButton, boolean zoom)
  {
    super(library, null, LibraryPanel.Directory.DVCAMERA);
    try
    {
      // A failure to build the capture panel counts as no camera, without any picture being taken.
      capturePanel = new DVCapturePanel(library.getApplicationFrame(), CAPTURE_SIZE, false, snapshotButton, false, zoom)
      {
        private static final long serialVersionUID = 1L;

        // The panel's snapshot button saves into the captures and adds the picture to the page,
        // through takePicture.
        public void doSnapshot()
        {
          takePicture();
        }
      };
      capturePanel.setPreferredSize(previewSize);
      panel.add(capturePanel, BorderLayout.CENTER);
      JButton copy = new LocalizedButton("DVCameraLibraryObject.CopyCapture");
      copy.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          capturePanel.doCopyCamera();
        }
      });
      JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER));
      buttons.setOpaque(false);
      buttons.add(copy);
      panel.add(buttons, BorderLayout.SOUTH);
    } catch (RuntimeException e)
    {
      ErrorManager.println(e);
      setMissing();
    }
  }

  /** Notes there is no camera, and says so in the panel. */
  private void setMissing()
  {
    synchronized (this)
    {
      // Set together, so every later isMissing returns true without a new test.
      tested = missing = true;
      capturePanel = null;
    }
    // The panel's contents are replaced through MiscAWT.invokeLater, not in the calling thread;
    // isMissing can reach this code from any thread that calls it.
    MiscAWT.invokeLater(new Runnable()
    {
      public void run()
      {
        panel.removeAll();
        panel.add(new LocalizedLabel("DVCameraLibraryObject.NoCamera", null, SwingConstants.CENTER), BorderLayout.CENTER);
        panel.revalidate();
      }
    });
  }

  /** The panel the library shows while in camera mode. */
  public JPanel getPanel()
  {
    return panel;
  }

  public String getName()
  {
    return LibraryPanel.Directory.DVCAMERA.getName();
  }

  public Object getObject()
  {
    return panel;
  }

  public synchronized boolean isTested()
  {
    return tested;
  }

  /** Whether there is no camera; the first call takes a picture to find out. */
  public boolean isMissing()
  {
    DVCapturePanel p;
    synchronized (this)
    {
      // After the first answer the result is kept; the camera is tested only once.
      if (tested)
      {
        return missing;
      }
      // Only the reference is taken under the lock; the slow capture runs outside it, so isTested
      // does not wait on the camera. p is not null here, as tested is still false.
      p = capturePanel;
    }
    try
    {
      // Any RuntimeException from the capture means no camera.
      p.getCaptureImage(true);
      synchronized (this)
      {
        tested = true;
      }
      return false;
    } catch (RuntimeException e)
    {
      ErrorManager.println(e);
      setMissing();
      return true;
    }
  }

  public void startPreviewing()
  {
    // The panel is read once before isMissing, which may test the camera and clear the field.
    DVCapturePanel p = capturePanel;
    if (!isMissing() && p != null)
    {
      p.startPreviewing();
    }
  }

  public void stopPreviewing()
  {
    DVCapturePanel p = capturePanel;
    if (p != null)
    {
      p.stopPreviewing(true);
    }
  }

  /** The folder the camera's pictures are saved in. */
  static File getCaptureFolder()
  {
    return new File(SystemConfiguration.getTempDirectoryPath(), "Camera Captures");
  }

  /** Whether a file is one of the camera's pictures. */
  public static boolean isCameraCapture(File file)
  {
    File parent = file.getAbsoluteFile().getParentFile();
    // A file counts only if it lies directly in the captures folder, not in a subfolder.
    // File.equals compares the paths as written, so a path reaching the folder through ".." or a
    // link does not match.
    return parent != null && parent.equals(getCaptureFolder().getAbsoluteFile());
  }

  /** Saves the camera's picture among the captures and adds it to the page. */
  void takePicture()
  {
    try
    {
      File folder = getCaptureFolder();
      folder.mkdirs();
      String name;
      File file;
      int n = 1;
      // The lowest free number is used. Example: with "<name> 1.png" and "<name> 3.png" present,
      // "<name> 2.png" is written.
      do
      {
        name = getName() + " " + n++;
        file = new File(folder, name + ".png");
      } while (file.exists());
      ImageIO.write(capturePanel.getCaptureImage(true), "png", file);
      // The name passed on is the file's name without ".png".
      library.fileSelected(name, file, null);
    } catch (IOException e)
    {
      ErrorManager.println(e);
    }
  }
}

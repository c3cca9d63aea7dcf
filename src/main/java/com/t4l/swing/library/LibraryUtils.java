package com.t4l.swing.library;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

/**
 * What the media libraries of every window share: the registration code their catalogue requests
 * carry, the user's "My Activities" folder, and the monitor that shows removable media (a camera's
 * card, a memory stick) in them while plugged in.
 */
public class LibraryUtils
{
  /** The monitor of removable media, once a window has initialized the libraries. */
  public static MediaMonitor mediaMonitor;

  /**
   * Each call to initialize replaces the code, even with null, so the last window to open decides
   * it.
   */
  private static String registrationCode;

  /**
   * Prepares the libraries as a window opens: the first call starts the media monitor.
   *
   * @param code the program's registration code, or null when it is not registered
   */
  public static synchronized void initialize(ApplicationFrame<?> frame, String code)
  {
    registrationCode = code;
    // All windows share one monitor. The synchronized method keeps two windows opening at once
    // from starting two monitors.
    if (mediaMonitor == null)
    {
      mediaMonitor = new MediaMonitor();
      mediaMonitor.start();
    }
  }

  /** The registration code given at initialization, or null. */
  static synchronized String getRegistrationCode()
  {
    return registrationCode;
  }

  /** The user's "My Activities" folder, made if it is missing; null when the system has none. */
  public static File getMyActivities()
  {
    if (SystemConfiguration.myactivities == null)
    {
      return null;
    }
    File f = new File(SystemConfiguration.myactivities);
    if (!f.isDirectory())
    {
      f.mkdirs();
    }
    return f;
  }

  /** The platform's menu gesture, or, on a Mac, a press with the control key. */
  public static boolean isPopupTrigger(MouseEvent e)
  {
    // On a Mac, a control-click with the left button also opens the menu, but only on the press.
    return e.isPopupTrigger()
      || (OSTricks.usingMac && e.getID() == MouseEvent.MOUSE_PRESSED && e.isControlDown() && SwingUtilities.isLeftMouseButton(e));
  }

  /**
   * Lists the removable media mounted (Mac: /Volumes; Windows: drives other than the system's;
   * elsewhere: /media/USER and /run/media/USER) every {@value #POLL_MILLIS} ms, and adds each new
   * one to every library panel as a folder of its home, taking it out again when it goes.
   */
  public static class MediaMonitor extends Thread
  {
    static final int POLL_MILLIS = 5000;

    /**
     * Weak keys let a closed panel be collected. Access is synchronized because panels register
     * from other threads.
     */
    private final Map<LibraryPanel, Boolean> panels = new WeakHashMap<LibraryPanel, Boolean>();
    /** The library objects shown for each volume, by panel. */
    private final Map<File, Map<LibraryPanel, ResourceObject>> shown = new HashMap<File, Map<LibraryPanel, ResourceObject>>();

    MediaMonitor()
    {
      super("Media monitor");
      // A daemon thread does not keep the program running after its windows close.
      setDaemon(true);
    }

    public void addLibraryPanel(LibraryPanel panel)
    {
      synchronized (panels)
      {
        panels.put(panel, Boolean.TRUE);
      }
    }

    public void run()
    {
      while (true)
      {
        try
        {
          update(getVolumes());
          // Interrupting the thread ends it. Only the sleep can be interrupted here.
          Thread.sleep(POLL_MILLIS);
        } catch (InterruptedException e)
        {
          return;
        }
      }
    }

    /** Shows the volumes given in every panel, and no others. */
    void update(List<File> volumes)
    {
      List<LibraryPanel> list;
      synchronized (panels)
      {
        // The copy lets panels register while this update calls into them.
        list = new ArrayList<LibraryPanel>(panels.keySet());
      }
      // Volumes that are gone are removed first, from every panel that showed them.
      for (Iterator<Map.Entry<File, Map<LibraryPanel, ResourceObject>>> i = shown.entrySet().iterator(); i.hasNext(); )
      {
        Map.Entry<File, Map<LibraryPanel, ResourceObject>> e = i.next();
        if (!volumes.contains(e.getKey()))
        {
          i.remove();
          for (Map.Entry<LibraryPanel, ResourceObject> p : e.getValue().entrySet())
          {
            p.getKey().removeSpecialFolder(p.getValue());
            refresh(p.getKey());
          }
        }
      }
      for (File v : volumes)
      {
        Map<LibraryPanel, ResourceObject> objects = shown.get(v);
        if (objects == null)
        {
          // Weak keys again, so a closed panel's library object is not kept for a mounted volume.
          objects = new WeakHashMap<LibraryPanel, ResourceObject>();
          shown.put(v, objects);
        }
        for (LibraryPanel p : list)
        {
          // A panel that registers after a volume was mounted gets that volume on the next poll.
          if (!objects.containsKey(p))
          {
            ResourceObject lo = p.createLibraryObject(null, v);
            objects.put(p, lo);
            p.addSpecialFolder(lo, true);
            refresh(p);
          }
        }
      }
    }

    /** Lists the home of a panel showing it again. */
    private static void refresh(final LibraryPanel p)
    {
      // Changes are made on the monitor thread. Relisting is queued to the event thread, and only
      // a panel showing its home is relisted.
      MiscAWT.invokeLater(new Runnable()
      {
        public void run()
        {
          if (p.getCurrentDirectory() == null)
          {
            p.refresh();
          }
        }
      });
    }

    static List<File> getVolumes()
    {
      List<File> volumes = new ArrayList<File>();
      if (OSTricks.usingWindows)
      {
        String system = System.getenv("SystemDrive");
        for (File root : File.listRoots())
        {
          // Drives that start with the system drive (such as "C:") are skipped. If SystemDrive is
          // unset, every readable root is listed. canRead leaves out drives that cannot be read.
          if (root.canRead() && (system == null || !root.getPath().toUpperCase().startsWith(system.toUpperCase())))
          {
            volumes.add(root);
          }
        }
        return volumes;
      }
      String user = System.getProperty("user.name");
      String[] parents = OSTricks.usingMac ? new String[]{"/Volumes"} : new String[]{"/media/" + user, "/run/media/" + user};
      for (String parent : parents)
      {
        File[] children = new File(parent).listFiles();
        for (int i = 0; children != null && i < children.length; i++)
        {
          try
          {
            // on a Mac the start-up disk is listed too, as a link to "/"
            if (children[i].isDirectory() && children[i].canRead() && !children[i].getCanonicalPath().equals("/"))
            {
              volumes.add(children[i]);
            }
          } catch (IOException e)
          {
            // not a volume to show
          }
        }
      }
      return volumes;
    }
  }
}

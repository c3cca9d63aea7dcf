package com.t4l.swing.library;

import com.t4l.collaboration.local.LoopbackCollaborationGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Keeps a library of shared documents current: the library is listed again whenever the panel
 * holding it is shown, and, while it shows, whenever the documents shared on this machine change
 * (checked every {@value #CHECK_MILLIS} ms). It listens to the panel from its construction on.
 */
public class CollaborationRefreshListener implements HierarchyListener, ActionListener
{
  static final int CHECK_MILLIS = 3000;

  private final JPanel panel;
  private final LibraryPanel library;
  /**
   * A Swing Timer, so each check runs on the event dispatch thread.
   */
  private final Timer timer = new Timer(CHECK_MILLIS, this);
  private List<String> shared = new ArrayList<String>();

  /**
   * @param panel the panel holding the library (such as a menu's subpanel)
   */
  public CollaborationRefreshListener(JPanel panel, LibraryPanel library)
  {
    this.panel = panel;
    this.library = library;
    panel.addHierarchyListener(this);
    // A panel that already shows sends no SHOWING_CHANGED event, so the timer is started here. The
    // list starts empty, so the first check lists again if any document is shared.
    if (panel.isShowing())
    {
      timer.start();
    }
  }

  public void hierarchyChanged(HierarchyEvent e)
  {
    // Other hierarchy changes, such as a new parent, are ignored.
    if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) == 0)
    {
      return;
    }
    if (panel.isShowing())
    {
      // The list is taken before refreshing, so the timer lists again only on later changes.
      shared = getShared();
      library.refresh();
      timer.start();
    } else
    {
      timer.stop();
    }
  }

  /** Lists the library again if the shared documents changed. */
  public void actionPerformed(ActionEvent e)
  {
    List<String> now = getShared();
    // The comparison follows the order: the same names in another order count as a change.
    if (!now.equals(shared))
    {
      shared = now;
      library.refresh();
    }
  }

  private static List<String> getShared()
  {
    List<String> names = new ArrayList<String>();
    for (LoopbackCollaborationGroup.PublishedGroup g : LoopbackCollaborationGroup.getPublishedGroups())
    {
      names.add(g.getName());
    }
    return names;
  }
}

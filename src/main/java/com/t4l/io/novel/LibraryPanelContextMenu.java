/*
 * Builds and shows the library browser's right-click menu. showContextualMenu selects the clicked
 * label, then rebuilds the menu from the label's own items, adds an Add to My Activities item for
 * non-folder activities and a Clear List item in a non-empty recent-documents view. The menu is
 * shown later on the event queue, and only when it has items. One shared listener handles both
 * fixed items; they act on the list's current selection, which showContextualMenu has already set.
 */
package com.t4l.io.novel;

import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.awt.MiscAWT;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.library.LibraryFileLabel;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.swing.library.RecentDocumentsLibraryObject;
import com.t4l.swing.library.ResourceObject;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Context menu for the Library Browser.
 */
public class LibraryPanelContextMenu extends JPopupMenu {
	private static final long serialVersionUID = 1L;
	final LibraryPanel libraryPanel;
	LocalizedMenuItem activitiesMenu;
  LocalizedMenuItem clearRecent;
	
	public LibraryPanelContextMenu(final LibraryPanel libraryPanel) {
		this.libraryPanel = libraryPanel;
		
		// Both fixed items are created once and reused; removeAll in showContextualMenu only
		// detaches them.
		activitiesMenu = new LocalizedMenuItem("LibraryPanel.AddToMyActivities");
		activitiesMenu.addActionListener(actionListener);
		
	  clearRecent = new LocalizedMenuItem("RecentDocumentsLibraryObject.ClearList");
	  clearRecent.addActionListener(actionListener);
	}

  /**
   * Sets recent-file slots 1 to 50 and their date entries to null, then refreshes the panel so the
   * emptied list is shown.
   */
  public void clearRecent() {
    for (int index=1; index<=50; index++) {
      PreferenceManager.roaming.setString("protected.recentFile"+index, null);
      PreferenceManager.roaming.setString("protected.recentFile"+index+"Date", null);
    }
    libraryPanel.refresh();
  }

	public void showContextualMenu(
      Object currentDirectory, ResourceLabel selectedLabel, Point loc) {
    // Selecting first matters because the action handler reads getSelectedValue to find the
    // target.
    libraryPanel.getList().setSelectedValue(selectedLabel, true);
    
    ResourceObject selectedResource = null;
    
		// Clears items left from a previous showing so they do not pile up.
		removeAll();
		
		if (selectedLabel instanceof LibraryResourceLabel) {
			LibraryResourceLabel libraryLabel = (LibraryResourceLabel) selectedLabel;
			if (libraryLabel.getContextualMenuItems() != null) {
				JMenuItem []items = libraryLabel.getContextualMenuItems();
				for (int i=0; i<items.length; i++) {
					add(items[i]);
				}
			}
			
			selectedResource = libraryLabel.getLibraryObject();
		}

		boolean isActivity = libraryPanel.isSpecialDirectory(LibraryPanel.Directory.ACTIVITIES, currentDirectory);
		// also list Pixie 2 and 3 as activities
		String name = ((selectedResource == null) ? "" : selectedResource.getName()); 
		Object object = ((selectedResource == null) ? "" : selectedResource.getObject());
		// Stays empty when the object is neither a URL nor a File, so the template test below
		// fails. Example: name Zoo backed by a File zoo.abc gives Zoo.abc, then zoo.abc.
		String resourceName = "";
		
		//indicate the Pixie activities based on file type
		if (object instanceof ExtendedURL) {
	    ExtendedURL url = (ExtendedURL)object;
	    resourceName = name + "." + MiscIO.getSuffix(url.toString());
		} else if (object instanceof File) {
	    File file = (File)object;
			resourceName = name + "." + MiscIO.getSuffix(file.getAbsolutePath());
    }

		// Lowercasing both sides makes the template suffix test case-insensitive.
		resourceName = resourceName.toLowerCase();
		if (resourceName.endsWith("." + Tech4Learning.PIXIE_2_TEMPLATE.toLowerCase()) 
				|| resourceName.endsWith("." + Tech4Learning.PIXIE_3_TEMPLATE.toLowerCase())) {
			isActivity = true;
		}
		
		if (isActivity) {
			// Nothing is added for a null or container label, even in the activities directory.
			if (selectedLabel == null || selectedLabel.isContainer()) {
				// show nothing
			} else {
				// show only if not a folder
				if (getComponentCount() > 0) {
					// add a separator if we already have menu items
					addSeparator();
				}
				
				add(activitiesMenu);
			}
		}
		if (currentDirectory instanceof RecentDocumentsLibraryObject) {
		  int c = ((RecentDocumentsLibraryObject)currentDirectory).getChildCount();
		  // Clear List appears only when the recent list has at least one child.
		  if (c > 0) {
		    if (getComponentCount() > 0) {
		      addSeparator();
		    }
		    add(clearRecent);
		  }
		}

		if (getComponentCount() > 0) {
			// Sized before showing so the popup opens at its full preferred size; it is then shown
			// via invokeLater.
			setSize(getPreferredSize());
			Runnable runnable = new ShowContextualMenuRunnable(loc);
			MiscAWT.invokeLater(runnable);
		}
  }

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
      if (src == clearRecent) {
        clearRecent();
			}
			if (src == activitiesMenu) {
				// Acts on the current selection; any label other than LibraryFileLabel raises
				// TechnicalException.
				ResourceLabel label = (ResourceLabel) libraryPanel.getList().getSelectedValue();
				if (label instanceof LibraryFileLabel) {
					LibraryFileLabel lfl = (LibraryFileLabel) label;
					ResourceObject resourceObject = lfl.getLibraryObject();
					libraryPanel.doAddToMyActivities(resourceObject);
				} else {
					throw new TechnicalException("unsupported resource label ("+label.getClass().getName()+")");
				}
			}
		}
	};

	// shows the menu at the given point once invoked later
	class ShowContextualMenuRunnable implements Runnable {
		Point mouseLoc;

		public ShowContextualMenuRunnable(Point p) {
			mouseLoc = p;
		}

		public void run() {
			// The coordinates are taken relative to the library list.
			show(libraryPanel.getList(), mouseLoc.x, mouseLoc.y);
		}
	}

}

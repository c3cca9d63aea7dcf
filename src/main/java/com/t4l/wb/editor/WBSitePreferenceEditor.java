/*
 * Adds a "site preferences" command to the object menu and to the context menu for canvas clicks.
 * Both items open one PreferenceDialog holding info, publishing and hyperlink preferences.
 * Confirming that dialog marks the frame's document as modified. The editor has no panel widgets,
 * and updateComponents does nothing.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.prefs.PreferenceDialog;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.wb.preferences.HyperlinkSitePreference;
import com.t4l.wb.preferences.InfoSitePreference;
import com.t4l.wb.preferences.PublishingSitePreference;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class WBSitePreferenceEditor extends Editor {

	JMenuItem menuItem;
	/**
	 * A Swing component can have only one parent, so the popup menu needs its own item; adding one
	 * shared item to both menus would move it out of the first.
	 */
	JMenuItem contextualMenuItem;
	
	PreferenceDialog sitePrefDialog;
	
	public WBSitePreferenceEditor(ApplicationFrame<?> frame) {
		super(frame);
    menuItem = makeMenuItem(Strings.Get("sitePrefs"),null,true,"sitePrefs");
    menuItem.addActionListener(actionListener);

    contextualMenuItem = makeMenuItem(Strings.Get("sitePrefs"),null,true,"sitePrefs");
    contextualMenuItem.addActionListener(actionListener);

    sitePrefDialog = new PreferenceDialog(frame);
    sitePrefDialog.addPreference( new InfoSitePreference(frame) );
    sitePrefDialog.addPreference( new PublishingSitePreference(frame) );
    sitePrefDialog.addPreference( new HyperlinkSitePreference(frame) );
	}

	public UpdateModel createUpdateModel() {
		return null;
	}

  ActionListener actionListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      showPreference();
    }
  };
  
	public boolean acceptsObject(DocumentNode obj) {
		return (obj instanceof VisualCanvas);
	}

	public JComponent[][] getComponents() {
		// One row with no components, so the editor takes no space in the panel area.
		return new JComponent[][] { new JComponent[0] };
	}

	public boolean acceptsSelection() {
		return true;
	}

	public void updateComponents() {
	}
  
  private void showPreference() {    
    try {
      // Locale and stored values are refreshed before each showing; any exception while loading is
      // ignored and the dialog still opens.
      sitePrefDialog.updateLocale(Locale.getDefault());
      sitePrefDialog.load();
    } catch (Exception e) {}

    int val = sitePrefDialog.showDialog(appFrame,Strings.Get("sitePreferencesTitle") );
    
    // 1: the dialog was confirmed
    if (val == 1) {
      // Forces dirty only when an action manager exists and isn't already dirty, so the document
      // reports unsaved changes even though no action was performed.
      if (appFrame.getActionManager() != null && !appFrame.getActionManager().isDirty())
        appFrame.getActionManager().setForcedDirty(true);
    }
  }

	public void updateObjectMenu(JMenu objectMenu) {
		// A separator goes in only when the menu already has items, so the menu never starts with
		// one.
		if (objectMenu.getItemCount() > 0) {
			objectMenu.addSeparator();
		}
		objectMenu.add(menuItem);
	}

	public void updateContextualMenu(JPopupMenu menu,
			DocumentNode clickedObject, Point2D p) {
		// Other clicked objects get no menu entry, even though acceptsSelection always returns
		// true.
		if (!(clickedObject instanceof VisualCanvas) )
			return;
		
		if (menu.getComponentCount() > 0) {
			menu.addSeparator();
		}
		menu.add(contextualMenuItem);
	}

	/**
	 * Both casts assume makeMenuItem returned LocalizedMenuItem instances; any other type would
	 * throw ClassCastException here.
	 */
	public void updateEditorLocale(Locale l) {
		((LocalizedMenuItem)menuItem).updateLocale(l);
		((LocalizedMenuItem)contextualMenuItem).updateLocale(l);
	}
}

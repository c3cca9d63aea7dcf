/*
 * Adds rulers and guides check-box items to a contextual popup menu, but only when the clicked
 * object is a VisualCanvas. It shows no panel of its own. The two items are built on the first
 * menu request from the FRWindow in appFrame, then reused.
 */
package com.t4l.frames.editor;

import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.MimicCheckBoxMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class FRContextualMenuEditor1 extends Editor {

  MimicCheckBoxMenuItem rulersItem, guidesItem;
  
  public FRContextualMenuEditor1(FRWindow w) {
    super(w);
  }

  @Override
  public UpdateModel createUpdateModel() {
    return null;
  }

  public boolean shouldShow() {
    return false;
  }

  public boolean acceptsSelection() {
    return true;
  }

  public boolean acceptsObject(DocumentNode obj) {
    return true;
  }

  public JComponent[][] getComponents() {
    return new JComponent[][] {new JComponent[] {}};
  }

  public void updateComponents() {}

  public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
    // The cast assumes appFrame is an FRWindow; the items are created once and the same instances
    // are added to each later menu.
    if (rulersItem == null) {
      FRWindow w = (FRWindow) appFrame;
      rulersItem = new MimicCheckBoxMenuItem(w.showRulersItem);
      guidesItem = new MimicCheckBoxMenuItem(w.showGuidesItem);
    }
    if (clickedObject instanceof VisualCanvas) {
      // A separator goes in only when earlier editors have already put items in the menu, so the
      // menu never starts with one.
      if (menu.getComponentCount() > 0) menu.addSeparator();
      rulersItem.update();
      guidesItem.update();
      menu.add(rulersItem);
      menu.add(guidesItem);
    } 
  }
}

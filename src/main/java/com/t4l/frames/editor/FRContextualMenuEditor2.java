/*
 * Appends edit-command items to a contextual popup menu. A clicked VisualCanvas gets paste and
 * select-all; any other object gets cut, copy, paste, delete, duplicate and select-all. It has no
 * panel of its own. The six items are created on the first request from the FRWindow in appFrame
 * and reused for every later menu.
 */
package com.t4l.frames.editor;

import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.MimicMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

public class FRContextualMenuEditor2 extends Editor {

  MimicMenuItem cutItem, copyItem, pasteItem, deleteItem, duplicateItem, selectAllItem;

  public FRContextualMenuEditor2(FRWindow w) {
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
    // On the first call the items are only constructed; update runs on each item from the second
    // call onward.
    if (cutItem == null) {
      FRWindow w = (FRWindow) appFrame;
      cutItem = new MimicMenuItem(w.cutItem, false);
      copyItem = new MimicMenuItem(w.copyItem, false);
      pasteItem = new MimicMenuItem(w.pasteItem, false);
      deleteItem = new MimicMenuItem(w.deleteItem, false);
      duplicateItem = new MimicMenuItem(w.duplicateItem, false);
      selectAllItem = new MimicMenuItem(w.selectAllItem, false);
    } else {
      cutItem.update();
      copyItem.update();
      pasteItem.update();
      deleteItem.update();
      duplicateItem.update();
      selectAllItem.update();
    }
    // Unlike the rulers items, this separator is added whatever was clicked, whenever the menu
    // already holds items.
    if (menu.getComponentCount() > 0) menu.addSeparator();
    if (clickedObject instanceof VisualCanvas) {
      menu.add(pasteItem);
      menu.add(selectAllItem);
    } else {
      menu.add(cutItem);
      menu.add(copyItem);
      menu.add(pasteItem);
      menu.add(deleteItem);
      menu.add(duplicateItem);
      menu.add(selectAllItem);
    }
  }
}

package com.t4l.frames.editor;

import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.MimicCheckBoxMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;

import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * Editor adding the node and fill handle items to the contextual menu of
 * shapes.
 */
public class FRShapeHandleEditor extends Editor {

	FRWindow w;
	
	MimicCheckBoxMenuItem nodeHandlesItem;
	MimicCheckBoxMenuItem fillHandlesItem;
	
	public FRShapeHandleEditor(FRWindow w) {
		super(w);
		this.w=w;
	}

	public Editor.UpdateModel createUpdateModel() {
		return null; // not needed!
	}

	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	/**
	 * Accepts only shapes.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		return (obj instanceof VisualShape);
	}

	/**
	 * Returns the main components.
	 */
	public JComponent[][] getComponents() {
		// One empty row, since this editor works only through the contextual menu.
		return new JComponent[][] { new JComponent[]{}, };
	}

	/**
	 * No adjustable components in GUI, hence nothing to update/adjust.
	 */
	public void updateComponents() {

	}

	/**
	 * Adds the handle items to the contextual menu when a shape was clicked.
	 */
	public void updateContextualMenu(final JPopupMenu menu,
			DocumentNode clickedObject, Point2D clickPoint) {
		
		// Only shape clicks get the items.
		if (!(clickedObject instanceof VisualShape))
			return;
		
		// Items are made once, mirroring the window's handle items; afterwards update() resyncs
		// their state with those items.
		if (nodeHandlesItem == null){
			nodeHandlesItem = new MimicCheckBoxMenuItem(w.nodeHandlesItem);
			fillHandlesItem = new MimicCheckBoxMenuItem(w.fillHandlesItem);	
		}else{
			nodeHandlesItem.update();
			fillHandlesItem.update();
		}
		
		
		// A separator only when other items precede.
		if (menu.getComponentCount() > 0)
			menu.addSeparator();

		menu.add(nodeHandlesItem);
		menu.add(fillHandlesItem);

	}

	

}

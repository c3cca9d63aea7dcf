package com.t4l.wb.editor;

import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.GroupingEditor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/** Offers a button that ungroups the selected group.
 */
public class WBUngroupEditor extends GroupingEditor {
	/**
	 * Editor with a single button that ungroups the selection. It shows nothing in the object or
	 * context menus.
	 */
	LocalizedButton button = new LocalizedButton("UNGROUP_BUTTON");

	public WBUngroupEditor(ApplicationFrame f) {
		super(f, false);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ungroup();
			}
		});
	}

	/** Returns true if the editor applies to one object in the selection. */
	public boolean acceptsObject(DocumentNode obj) {
		// Only groups qualify, so a selection containing any other object hides the button.
		if(!(obj instanceof VisualGroup)) return false;
		/* don't allow ungroup on some specific objects. */
		return !VisualGroup.isButtonOrClipArt(obj);
	}

	public void updateContextualMenu(JPopupMenu contextMenu, DocumentNode clickedObject, Point2D mouseLocation) {
		/* Add nothing. */
	}

	public void updateObjectMenu(JMenu objectMenu) {
		/* Add nothing. */
	}

	public boolean addToInspector(InspectorLayout layout) {
		layout.addRow(null, button, false);
		return true;
	}

	public JComponent[][] getComponents() {
		// The null cells on either side of the button place it in the middle column of the row.
		return new JComponent[][] {{null, button, null}};
	}
}

/*
 * Provides the fill editor for tables. It accepts only VisualTable objects, and when a selection
 * item sits inside a VisualNetcast it substitutes that container. After setting the fill or
 * turning it on or off, it clears the per-cell "cell background" value of every fillable table, so
 * cell colours do not cover the new table fill.
 */
package com.t4l.wb.editor;

import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicFillableEditor;
import com.t4l.i18n.Localizable;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.Color;
import java.awt.Paint;
import java.util.Locale;

public class WBTableCellFillableEditor extends BasicFillableEditor implements Localizable {
	public WBTableCellFillableEditor(ApplicationFrame f) {
		super(f, false);
	}

	@Override
	public void updateEditorLocale(Locale l) {
		// Switches the shared default strings to the new locale before the panel is refreshed, so
		// the refresh picks up the new text.
		Strings.getDefaultStrings().setLocale(l);
		updateComponents();
	}

	@Override
	public SetFillAction setFill(Paint p, Object eventKey) {
		SetFillAction returnValue = super.setFill(p, eventKey);
		removeTableCellColors();
		return returnValue;
	}

	@Override
	public boolean setFillActive(boolean active) {
		boolean result = super.setFillActive(active);
		removeTableCellColors();
		return result;
	}

	/**
	 * Clears the "cell background" value of the cells of every table
	 * among the fillables, keeping the current selection afterwards.
	 */
	protected void removeTableCellColors() {
		// The selection is read before any action runs, so each clearing action can restore it.
		DocumentNode[] selection = getSelectionModel().getSelection();
		Object[] fillables = getFillables();
		for(int i = 0; i < fillables.length; i++) {
			if(fillables[i] instanceof VisualTable) {
				VisualTable table = (VisualTable) fillables[i];
				Object[] children = table.getChildArray();
				boolean hit = false;
				for(int j = 0; j < children.length; j++) {
					// Assigning j to the length ends the scan at the first cell that has a colour.
					// Tables with no coloured cells get no action at all.
					if(((DocumentNode) children[j]).getValue("cell background") != null) {
						hit = true;
						j = children.length; // Break loop
					}
				}
				if(hit) {
					try {
						// Clears the value on every child of the table, not only on the coloured
						// ones. The action is marked transparent and keeps the earlier selection.
						SetValueAction action = new SetValueAction(
								getDocumentEditor().getActionManager().newActionContext(),
								table.getChildArray(),
								"cell background",
								(Color)null,
								null);
						action.setSelectionAfterAction(selection);
						action.setTransparent(true);
						getDocumentEditor().getActionManager().perform(action);
					} catch (Exception e) {
						// A failure is printed, and the loop goes on to the other tables.
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {
		if(obj instanceof VisualTable)
			return super.acceptsObject(obj);
		else return false;
	}

	@Override
	public DocumentNode[] getFillableSelection() {
		DocumentNode[] fillables = super.getFillableSelection();
		for(int i = 0; i < fillables.length; i++) {
			DocumentNode node = fillables[i];
			// The ancestor walk starts at the node itself, so a node that is a VisualNetcast stays
			// as it is. Nodes with no VisualNetcast ancestor are kept unchanged.
			DocumentNode ancestor = node;
			while(ancestor != null && !(ancestor instanceof VisualNetcast)) ancestor = ancestor.getParent();
			if(ancestor instanceof VisualNetcast) fillables[i] = ancestor;
		}
		return fillables;
	}

	@Override
	public boolean showFileFills() { return false; }
}

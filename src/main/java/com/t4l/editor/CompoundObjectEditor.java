/*
 * Puts several editors in one inspector block. Whether the block shows, and what it shows, is
 * worked out again on each call from the editors whose own shouldShow is true, kept in the order
 * given. Rows, inspector layout, refreshes and object-menu items come from those shown editors
 * only. Contextual menus and locale changes go to every held editor, shown or not.
 */
package com.t4l.editor;

import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Several editors shown as one block: those of them that should show, one after another. Each
 * keeps following the selection and its actions itself.
 */
public class CompoundObjectEditor extends Editor {
	private final Editor[] editors;

	public CompoundObjectEditor(Editor... editors) {
		// The frame is taken from the first editor, so an empty list is refused before the array
		// is used.
		super(frameOf(editors));
		this.editors = editors.clone();
	}

	private static ApplicationFrame<?> frameOf(Editor[] editors) {
		if (editors.length == 0)
			throw new IllegalArgumentException("no editors");
		return editors[0].appFrame;
	}

	public Editor[] getEditors() {
		// A copy, so callers cannot reorder or replace the editors held.
		return editors.clone();
	}

	private List<Editor> getShownEditors() {
		List<Editor> list = new ArrayList<Editor>();
		for (Editor e : editors) {
			if (e.shouldShow())
				list.add(e);
		}
		return list;
	}

	@Override
	public boolean shouldShow() {
		// Unlike the base rule, no workspace modes or selection of its own are checked; the block
		// shows exactly when a held editor would.
		return getShownEditors().size() > 0;
	}

	@Override
	public boolean acceptsSelection() {
		for (Editor e : editors) {
			if (e.acceptsSelection())
				return true;
		}
		return false;
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {
		for (Editor e : editors) {
			if (e.acceptsObject(obj))
				return true;
		}
		return false;
	}

	@Override
	public JComponent[][] getComponents() {
		List<JComponent[]> rows = new ArrayList<JComponent[]>();
		for (Editor e : getShownEditors())
			rows.addAll(Arrays.asList(e.getComponents()));
		// The rows of the shown editors, one editor after another; for example, two rows and then
		// one row give three rows.
		return rows.toArray(new JComponent[rows.size()][]);
	}

	@Override
	public boolean addToInspector(InspectorLayout layout) {
		boolean added = false;
		for (Editor e : getShownEditors())
			added = e.addToInspector(layout) || added;
		return added;
	}

	@Override
	public void updateComponents() {
		for (Editor e : getShownEditors())
			e.updateComponents();
	}

	/** None: each editor held refreshes itself. */
	@Override
	public UpdateModel createUpdateModel() {
		return null;
	}

	@Override
	public void updateObjectMenu(JMenu objectMenu) {
		for (Editor e : getShownEditors())
			e.updateObjectMenu(objectMenu);
	}

	@Override
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D clickPoint) {
		// Each editor that edits the clicked object adds its items here, whether it shows for the
		// selection or not.
		for (Editor e : editors) {
			if (e.acceptsObject(clickedObject))
				e.updateContextualMenu(menu, clickedObject, clickPoint);
		}
	}

	@Override
	public void updateEditorLocale(Locale locale) {
		for (Editor e : editors)
			e.updateEditorLocale(locale);
	}
}

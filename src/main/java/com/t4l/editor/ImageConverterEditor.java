/*
 * Replaces one selected, non-image visual member that has a parent with a rasterized picture of
 * it. The button and the object-menu item share one listener that calls convert. convert
 * rasterizes the member through the application frame, copies its name and performs one
 * ReplaceAction; a LockedException is printed through ErrorManager, not thrown.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.action.ReplaceAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * Turns a selected member that is no picture (a shape, text, a group) into a picture of it, in
 * its place, as one undoable action.
 */
public class ImageConverterEditor extends Editor {
	private final LocalizedButton button = new LocalizedButton("ImageConverterEditor.convert");
	private final LocalizedMenuItem item = new LocalizedMenuItem("ImageConverterEditor.convert");

	public ImageConverterEditor(ApplicationFrame<?> frame) {
		super(frame);
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				convert();
			}
		};
		button.addActionListener(l);
		item.addActionListener(l);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualMember && !(obj instanceof VisualImage) && obj.getParent() != null;
	}

	@Override
	public boolean acceptsSelection() {
		// Exactly one object must be selected, so two qualifying members still disable the
		// conversion.
		return getSelection().length == 1 && acceptsAllInSelection(false);
	}

	/** Puts a picture of the selected member in its place. */
	public void convert() {
		ActionManager am = appFrame.getActionManager();
		// The check is repeated here because updateComponents enables only the button, never the
		// menu item.
		if (am == null || !acceptsSelection())
			return;
		VisualMember member = (VisualMember) getSelection()[0];
		VisualMember image = appFrame.rasterizeVisualMember(member, null);
		// The picture keeps the replaced member's name.
		image.setName(member.getName());
		try {
			Action a = new ReplaceAction(am.newActionContext(), member, image);
			// This makes the new picture, not the replaced member, the selection after the action.
			a.setSelectionAfterAction(new DocumentNode[] { image });
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	public JComponent[][] getComponents() {
		// One row: an empty first cell, then the button.
		return new JComponent[][] { { null, button } };
	}

	public void updateComponents() {
		button.setEnabled(acceptsSelection());
	}

	public UpdateModel createUpdateModel() {
		return null;
	}

	@Override
	public void updateObjectMenu(JMenu objectMenu) {
		// A separator is added only after existing items, so an empty menu never starts with one.
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		objectMenu.add(item);
	}
}

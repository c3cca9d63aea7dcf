/*
 * Mirrors the selected visual members left to right or top to bottom as one undoable action, run
 * through the document editor's action manager. Two buttons and two menu items share one listener,
 * which calls flipHorizontal or flipVertical. Both end in flip, which gathers the members through
 * getObjects. updateComponents enables the buttons when any member is selected, and the buttons
 * are protected fields so that BasicDirectionEditor can place them in its own row.
 */
package com.t4l.editor.gui;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedImageIcon;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.FlipAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * Mirrors the selected members left to right or top to bottom, from two buttons and two menu
 * items.
 */
public class BasicFlipEditor extends Editor {
	protected final LocalizedLabel label = new LocalizedLabel("BasicFlipEditor.label");
	protected final LocalizedButton horizontalButton, verticalButton;
	private final LocalizedMenuItem horizontalItem = new LocalizedMenuItem("BasicFlipEditor.flipHorizontal");
	private final LocalizedMenuItem verticalItem = new LocalizedMenuItem("BasicFlipEditor.flipVertical");

	public BasicFlipEditor(ApplicationFrame<?> frame, LocalizedImageIcon horizontalIcon, LocalizedImageIcon verticalIcon) {
		super(frame);
		horizontalButton = new LocalizedButton(horizontalIcon);
		verticalButton = new LocalizedButton(verticalIcon);
		horizontalButton.setToolTipText(new LocalizedString.Basic("BasicFlipEditor.flipHorizontal"));
		verticalButton.setToolTipText(new LocalizedString.Basic("BasicFlipEditor.flipVertical"));
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				// Any other source, meaning the vertical button or the vertical menu item, flips
				// vertically.
				if (src == horizontalButton || src == horizontalItem)
					flipHorizontal();
				else
					flipVertical();
			}
		};
		for (javax.swing.AbstractButton b : new javax.swing.AbstractButton[] { horizontalButton, verticalButton, horizontalItem, verticalItem })
			b.addActionListener(l);
		// Only the icons paint, because the buttons draw no background.
		horizontalButton.setContentAreaFilled(false);
		verticalButton.setContentAreaFilled(false);
	}

	public LocalizedMenuItem getFlipHorizontalMenuItem() {
		return horizontalItem;
	}

	public LocalizedMenuItem getFlipVerticalMenuItem() {
		return verticalItem;
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { label, createPanel(horizontalButton, verticalButton) } };
	}

	public UpdateModel createUpdateModel() {
		return null;
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualMember;
	}

	public void updateComponents() {
		VisualMember[] m = getObjects();
		// The buttons are enabled when at least one member is selected; the menu items are not
		// touched here.
		boolean enabled = m != null && m.length > 0;
		horizontalButton.setEnabled(enabled);
		verticalButton.setEnabled(enabled);
	}

	public void updateObjectMenu(JMenu objectMenu) {
		// A separator goes in only when the menu already has items, so the menu never starts with
		// one.
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		objectMenu.add(horizontalItem);
		objectMenu.add(verticalItem);
	}

	/** The members to flip: the selected ones this editor accepts. */
	public VisualMember[] getObjects() {
		List<VisualMember> list = new ArrayList<VisualMember>();
		for (DocumentNode n : getSelection()) {
			// The instanceof test keeps the cast valid even if a subclass widens acceptsObject.
			if (n instanceof VisualMember && acceptsObject(n))
				list.add((VisualMember) n);
		}
		return list.toArray(new VisualMember[list.size()]);
	}

	public void flipHorizontal() {
		flip(true);
	}

	public void flipVertical() {
		flip(false);
	}

	private void flip(boolean horizontal) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualMember[] members = getObjects();
		// Without a document editor or any members, no action is performed.
		if (docEditor == null || members == null || members.length == 0)
			return;
		try {
			Action.InitiatingActionContext context = docEditor.getActionManager().newActionContext();
			FlipAction action = new FlipAction(context, members, horizontal);
			// The selection after the flip is set to the one before it, so the same members stay
			// selected.
			action.setSelectionAfterAction(action.getSelectionBeforeAction(context));
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// A locked document is reported through the error manager, and the flip is dropped
			// without throwing.
			ErrorManager.println(e);
		}
	}
}

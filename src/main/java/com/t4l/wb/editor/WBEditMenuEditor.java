/*
 * Adds cut, copy, paste, delete, duplicate and select-all items to a contextual popup menu,
 * reusing the frame's shared actions for them. Each time a menu is built, updateContextualMenu
 * records the clicked node and copies each action's enabled state onto its item. When one of these
 * items fires, the shared listener passes the recorded nodes to select. The editor adds no panel
 * components of its own and works only through the popup menu.
 */
package com.t4l.wb.editor;

import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.wb.WebBlenderActions;
import com.t4l.wb.WebBlenderFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class WBEditMenuEditor extends Editor
{
	WebBlenderActions	actions;
	/**
	 * Starts as an empty array, so the listener never passes null to select even before any menu
	 * has been shown.
	 */
	DocumentNode[]		contextualArray	= new DocumentNode[0];

	JMenuItem			cutItem;
	JMenuItem			copyItem;
	JMenuItem			pasteItem;
	JMenuItem			deleteItem;
	JMenuItem			duplicateItem;
	JMenuItem			selectAllItem;

	ActionListener		actionListener	= new ActionListener()
												{
													public void actionPerformed(ActionEvent e)
													{
														// Reads contextualArray when the item fires, so it
														// always reflects the most recent
														// updateContextualMenu call.
														select(contextualArray, false);
													}
												};

	/**
	 * Creates an Editor that manages the contextual menu items for actions such as cut, copy,
	 * paste, delete, etc.
	 */
	public WBEditMenuEditor(WebBlenderFrame frame)
	{
		super(frame);
		this.actions = frame.getActions();

		cutItem = actions.makeContextualMenuItem(actions.cut, false);
		copyItem = actions.makeContextualMenuItem(actions.copy, false);
		pasteItem = actions.makeContextualMenuItem(actions.paste, false);
		deleteItem = actions.makeContextualMenuItem(actions.delete, false);
		duplicateItem = actions.makeContextualMenuItem(actions.duplicate, false);
		selectAllItem = actions.makeContextualMenuItem(actions.selectAll, false);

		cutItem.addActionListener(actionListener);
		copyItem.addActionListener(actionListener);
		pasteItem.addActionListener(actionListener);
		deleteItem.addActionListener(actionListener);
		duplicateItem.addActionListener(actionListener);
		selectAllItem.addActionListener(actionListener);
	}

	public UpdateModel createUpdateModel()
	{
		return null;
	}

	public boolean acceptsSelection()
	{
		// Acceptance depends on acceptsObject below holding across the selection: only canvases
		// and visual members qualify.
		return acceptsAllInSelection(true);
	}

	public boolean acceptsObject(DocumentNode obj)
	{
		if (obj instanceof VisualCanvas)
			return true;

		if (obj instanceof VisualMember)
			return true;

		return false;
	}

	public JComponent[][] getComponents()
	{
		// A single empty row, because this editor contributes only popup menu items.
		return new JComponent[][] { new JComponent[0] };
	}

	public void updateComponents()
	{
	}

	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p)
	{
		// A canvas click maps to an empty array, so the listener selects no nodes; any other
		// clicked node becomes the sole target.
		if (clickedObject instanceof VisualCanvas)
			contextualArray = new DocumentNode[0];
		else
			contextualArray = new DocumentNode[] { clickedObject };

		// Enabled states are recopied on every menu build because the same item objects are added
		// to each new menu.
		cutItem.setEnabled(actions.cut.isEnabled());

		duplicateItem.setEnabled(actions.duplicate.isEnabled());

		pasteItem.setEnabled(actions.paste.isEnabled());
		copyItem.setEnabled(actions.copy.isEnabled());
		selectAllItem.setEnabled(actions.selectAll.isEnabled());

		deleteItem.setEnabled(actions.delete.isEnabled());

		// Separates these items from entries already in the menu; an empty menu gets no separator,
		// which avoids a leading line.
		if (menu.getComponentCount() > 0)
			menu.addSeparator();

		menu.add(cutItem);
		menu.add(copyItem);
		menu.add(pasteItem);
		menu.add(deleteItem);
		menu.add(duplicateItem);
		menu.add(selectAllItem);
	}
	
	/**
	 * The casts rely on makeContextualMenuItem returning LocalizedMenuItem instances; any other
	 * item type would throw ClassCastException here.
	 */
	public void updateEditorLocale(Locale l)
	{
		((LocalizedMenuItem)cutItem).updateLocale(l);
		((LocalizedMenuItem)copyItem).updateLocale(l);
		((LocalizedMenuItem)pasteItem).updateLocale(l);
		((LocalizedMenuItem)deleteItem).updateLocale(l);
		((LocalizedMenuItem)duplicateItem).updateLocale(l);
		((LocalizedMenuItem)selectAllItem).updateLocale(l);
	}
}

package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.action.ReplaceAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Groups the selected members (of one parent) into one group, as a plain group or as a button, and
 * ungroups selected groups, putting their members in the group's place; each as one undoable action.
 */
public class GroupingEditor extends Editor {
	/** When false, buttons and clip art are not ungrouped. */
	private final boolean everythingUngroupable;
	private final LocalizedButton groupButton = new LocalizedButton("GroupingEditor.group");
	private final LocalizedButton ungroupButton = new LocalizedButton("GroupingEditor.ungroup");
	private final LocalizedMenuItem groupItem = makeMenuItem(null, null, "GroupingEditor.group");
	private final LocalizedMenuItem ungroupItem = makeMenuItem(null, null, "GroupingEditor.ungroup");

	/**
	 * @param everythingUngroupable whether buttons and clip art may be ungrouped too
	 */
	public GroupingEditor(ApplicationFrame<?> frame, boolean everythingUngroupable) {
		super(frame);
		this.everythingUngroupable = everythingUngroupable;
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Any other source ungroups. These controls never make a button.
				if (e.getSource() == groupButton || e.getSource() == groupItem)
					group(false);
				else
					ungroup();
			}
		};
		groupButton.addActionListener(l);
		ungroupButton.addActionListener(l);
		groupItem.addActionListener(l);
		ungroupItem.addActionListener(l);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualMember;
	}

	@Override
	public boolean acceptsSelection() {
		DocumentNode[] s = getSelection();
		return canGroup(s) || canUngroup(s);
	}

	/** Whether the nodes are two or more unlocked members of one parent, each of a kind this editor accepts. */
	public boolean canGroup(DocumentNode[] selection) {
		// The roots are filtered first, so the count of two or more applies to what is left.
		DocumentNode[] roots = DocumentNodeUtils.filterRootObjects(selection);
		return acceptsAllObjects(roots, false) && areGroupable(roots);
	}

	/** Whether the nodes are two or more unlocked members of one parent. */
	private static boolean areGroupable(DocumentNode[] roots) {
		if (roots.length < 2)
			return false;
		for (DocumentNode n : roots) {
			// Every node must share the first node's parent, and that parent must exist.
			if (!(n instanceof VisualMember) || n.isLocked() || n.getParent() == null || n.getParent() != roots[0].getParent())
				return false;
		}
		return true;
	}

	/** Whether the nodes are unlocked groups this editor may ungroup. */
	public boolean canUngroup(DocumentNode[] selection) {
		if (selection.length == 0)
			return false;
		for (DocumentNode n : selection) {
			// An empty group is refused. When everythingUngroupable is false, buttons and clip art
			// are refused too.
			if (!(n instanceof VisualGroup) || n.isLocked() || n.getParent() == null || n.getChildCount() == 0
					|| (!everythingUngroupable && VisualGroup.isButtonOrClipArt(n)))
				return false;
		}
		return true;
	}

	/**
	 * Puts the selected members in a new group, in the place of the first of them.
	 * 
	 * @param asButton whether the group is a button
	 */
	public void group(boolean asButton) {
		DocumentNode[] roots = DocumentNodeUtils.filterRootObjects(getSelection());
		ActionManager am = appFrame.getActionManager();
		// what a subclass shows itself for is its own affair (a button is made of several members)
		if (am == null || !areGroupable(roots))
			return;
		// in the order they are drawn in
		DocumentNode[] members = DocumentNodeUtils.sort(roots);
		VisualGroup g = new VisualGroup();
		for (DocumentNode m : members)
			g.add(m.cloneNode());
		if (asButton)
			g.setButton(true);
		try {
			Action a = new ReplaceAction(am.newActionContext(), members, g);
			// The new group becomes the selection.
			a.setSelectionAfterAction(new DocumentNode[] { g });
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/** Puts the members of each selected group in the group's place. */
	public void ungroup() {
		DocumentNode[] selection = getSelection();
		ActionManager am = appFrame.getActionManager();
		if (am == null || !canUngroup(selection))
			return;
		try {
			// Two steps for each group: add its members, then remove the group.
			Action[] steps = new Action[selection.length * 2];
			List<DocumentNode> after = new ArrayList<DocumentNode>();
			for (int i = 0; i < selection.length; i++) {
				DocumentNode g = selection[i];
				DocumentNode[] members = g.getChildArray();
				for (int j = 0; j < members.length; j++)
					members[j] = members[j].cloneNode();
				after.addAll(Arrays.asList(members));
				// The index is read before any step runs, so it ignores changes made by earlier
				// groups.
				int index = g.getParent().getIndex(g);
				int insertAt = index;
				// Each earlier group in the same parent at a lower index will have become its
				// members by the time this step runs. That shifts this group by childCount - 1.
				// With groups at 2 (3 members) and 5, the second inserts at 7.
				for (int k = 0; k < i; k++) {
					if (selection[k].getParent() == g.getParent() && g.getParent().getIndex(selection[k]) < index)
						insertAt += selection[k].getChildCount() - 1;
				}
				// The members are inserted at the group's own index, before it, so they take its
				// place once it is removed.
				steps[2 * i] = new AddAction(am.newActionContext(), g.getParent(), members, insertAt, false,
						AddAction.AddType.NORMAL, null);
				steps[2 * i + 1] = new RemoveAction(am.newActionContext(), new DocumentNode[] { g });
			}
			// One combined action, so a single undo restores every group.
			Action a = new CombinedAction(am.newActionContext(), steps);
			a.setSelectionAfterAction(DocumentNodeUtils.toDocumentNodeArray(after));
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	public JComponent[][] getComponents() {
		// Shows ungroup when the selection can be ungrouped, else group.
		return new JComponent[][] { { null, canUngroup(getSelection()) ? ungroupButton : groupButton } };
	}

	public void updateComponents() {
		DocumentNode[] s = getSelection();
		groupButton.setEnabled(canGroup(s));
		ungroupButton.setEnabled(canUngroup(s));
		groupItem.setEnabled(canGroup(s));
		ungroupItem.setEnabled(canUngroup(s));
	}

	public UpdateModel createUpdateModel() {
		// Refreshes after a grouping (ReplaceAction) or an ungrouping (CombinedAction).
		return new DefaultUpdateModel(this, new Class<?>[] { ReplaceAction.class, CombinedAction.class });
	}

	@Override
	public void updateObjectMenu(JMenu objectMenu) {
		updateComponents();
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		// Only one of the two items is added, chosen as in getComponents.
		objectMenu.add(canUngroup(getSelection()) ? ungroupItem : groupItem);
	}

	@Override
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D clickPoint) {
		// Only the contextual menu checks shouldShow; the object menu always gets an item.
		if (!shouldShow())
			return;
		updateComponents();
		if (menu.getComponentCount() > 0)
			menu.addSeparator();
		menu.add(canUngroup(getSelection()) ? ungroupItem : groupItem);
	}
}

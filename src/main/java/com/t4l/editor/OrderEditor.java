/*
 * Finds where the selected members should go for each Order and moves them there with a
 * ReorderAction, which the action manager performs so it can be undone. getMembers keeps only
 * members that share one parent, sorted in that parent's child order. getPosition turns the
 * members and an Order into a TreePosition, or null when they are already there. The buttons and
 * both menus call move, and updateComponents uses the same null test to enable only the moves that
 * would change something.
 */
package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ReorderAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Moves the selected members (of one parent) in front of or behind the others: to the front or
 * back, or one step forward or backward, each as one undoable action.
 */
public class OrderEditor extends Editor {
	/** Where the selected members go, in the order the controls show them. */
	public enum Order {
		/**
		 * Each constant's ordinal indexes its button and its items in both menus, so reordering
		 * the constants reorders all the controls together.
		 */
		FRONT, FORWARD, BACKWARD, BACK
	}

	private final LocalizedLabel label = new LocalizedLabel("OrderEditor.label");
	private final JComponent buttons;
	/**
	 * Two copies, because a Swing component has only one parent: one goes in the object menu, the
	 * other in the contextual menu.
	 */
	private final LocalizedMenu menu = createMenu(), contextualMenu = createMenu();

	public OrderEditor(ApplicationFrame<?> frame) {
		super(frame);
		// Buttons are stored by ordinal, and updateComponents looks them up among the bundle's
		// components by that same index.
		LocalizedButton[] b = new LocalizedButton[Order.values().length];
		for (Order o : Order.values()) {
			b[o.ordinal()] = new LocalizedButton(key(o));
			b[o.ordinal()].addActionListener(listener(o));
		}
		buttons = InspectorGridBagLayout.bundle(b);
	}

	private static String key(Order o) {
		// Locale.ENGLISH keeps the key the same in every locale; lowercasing "I" under Turkish
		// rules, for instance, gives a different letter.
		return "OrderEditor." + o.name().toLowerCase(Locale.ENGLISH);
	}

	private ActionListener listener(final Order o) {
		return new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				move(o);
			}
		};
	}

	private LocalizedMenu createMenu() {
		LocalizedMenu m = new LocalizedMenu("OrderEditor.menu");
		for (Order o : Order.values()) {
			LocalizedMenuItem item = new LocalizedMenuItem(key(o));
			item.addActionListener(listener(o));
			m.add(item);
		}
		return m;
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualMember && obj.getParent() != null;
	}

	/** The selected members, in drawing order, when they are not inside each other and share a parent; else none. */
	private DocumentNode[] getMembers() {
		DocumentNode[] roots = DocumentNodeUtils.filterRootObjects(getSelection());
		if (!acceptsAllObjects(roots, false))
			return new DocumentNode[0];
		for (DocumentNode n : roots) {
			if (n.getParent() != roots[0].getParent())
				return new DocumentNode[0];
		}
		// Sorting puts the first and last members at the lowest and highest child indexes, which
		// getPosition relies on.
		return DocumentNodeUtils.sort(roots);
	}

	/**
	 * Where the members go; null when they are there already. The members are drawn in the
	 * order of their parent's children, so the front is the end.
	 */
	static TreePosition getPosition(DocumentNode[] members, Order order) {
		DocumentNode parent = members[0].getParent();
		List<DocumentNode> moved = Arrays.asList(members);
		int first = parent.getIndex(members[0]), last = parent.getIndex(members[members.length - 1]);
		DocumentNode after = null, before = null, beforeThat = null, lastOther = null;
		for (int i = 0; i < parent.getChildCount(); i++) {
			DocumentNode c = parent.getChildAt(i);
			// Members are skipped, so every neighbour found below is a child that stays where it
			// is.
			if (moved.contains(c))
				continue;
			lastOther = c;
			// after is the first other child past the last member; before ends as the nearest
			// other child ahead of the first member, and beforeThat the one ahead of it.
			if (i > last && after == null)
				after = c;
			if (i < first) {
				beforeThat = before;
				before = c;
			}
		}
		// True when no other child lies between the members.
		boolean together = last - first + 1 == members.length;
		switch (order) {
		case FRONT:
			// Placing after lastOther puts them at the end. Example: children A M1 B M2 C with M1,
			// M2 selected gives first=1, last=3, after=C, before=A, beforeThat=null,
			// together=false, so FRONT and FORWARD go after C.
			return after == null && together ? null : new TreePosition(parent, lastOther);
		case FORWARD:
			return after == null ? null : new TreePosition(parent, after);
		case BACKWARD:
			// Goes after beforeThat, one child ahead of before; a null beforeThat, as for A in the
			// example, puts them at the start.
			return before == null ? null : new TreePosition(parent, beforeThat);
		default:
			return before == null && together ? null : new TreePosition(parent, null);
		}
	}

	/** Moves the selected members. */
	public void move(Order order) {
		DocumentNode[] members = getMembers();
		ActionManager am = appFrame.getActionManager();
		// getPosition reads members[0], so it runs only when there is at least one member.
		TreePosition p = members.length == 0 ? null : getPosition(members, order);
		if (p == null || am == null)
			return;
		try {
			Action a = new ReorderAction(am.newActionContext(), members, p);
			a.setSelectionAfterAction(getSelection());
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { label, buttons } };
	}

	public void updateComponents() {
		DocumentNode[] members = getMembers();
		Component[] b = buttons.getComponents();
		for (Order o : Order.values()) {
			boolean enabled = members.length > 0 && getPosition(members, o) != null;
			((AbstractButton) b[o.ordinal()]).setEnabled(enabled);
			menu.getItem(o.ordinal()).setEnabled(enabled);
			contextualMenu.getItem(o.ordinal()).setEnabled(enabled);
		}
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class<?>[] { ReorderAction.class });
	}

	@Override
	public void updateObjectMenu(JMenu objectMenu) {
		// Refreshes the enabled states before the menu is shown.
		updateComponents();
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		objectMenu.add(menu);
	}

	@Override
	public void updateContextualMenu(JPopupMenu popup, DocumentNode clickedObject, Point2D clickPoint) {
		// Adds no order submenu to the contextual menu when there is nothing to move.
		if (getMembers().length == 0)
			return;
		updateComponents();
		if (popup.getComponentCount() > 0)
			popup.addSeparator();
		popup.add(contextualMenu);
	}

	@Override
	public void updateEditorLocale(Locale locale) {
		super.updateEditorLocale(locale);
		menu.updateLocale(locale);
		contextualMenu.updateLocale(locale);
	}
}

package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Locks and unlocks the selected objects: from a check box in the inspector, the object menu and
 * the contextual menu. A locked object refuses every other change until it is unlocked.
 */
public class LockEditor extends Editor {
	private final LocalizedCheckBox checkBox = new LocalizedCheckBox("LockEditor.locked");
	private final LocalizedMenuItem lockItem = makeMenuItem(null, null, "LockEditor.lock");
	private final LocalizedMenuItem unlockItem = makeMenuItem(null, null, "LockEditor.unlock");
	private final LocalizedMenuItem lockContextualItem = makeMenuItem(null, null, "LockEditor.lock");
	private final LocalizedMenuItem unlockContextualItem = makeMenuItem(null, null, "LockEditor.unlock");
	/**
	 * A counter rather than a flag, so nested updates stay guarded. While it is above zero, action
	 * events from the check box are ignored.
	 */
	private int adjusting = 0;

	public LockEditor(ApplicationFrame<?> frame) {
		super(frame);
		checkBox.setToolTipText("LockEditor.lockedTip");
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == checkBox) {
					if (adjusting == 0)
						setLocked(checkBox.isSelected());
				} else {
					// Any source other than the check box is a menu item: the lock items lock and
					// the unlock items unlock.
					setLocked(src == lockItem || src == lockContextualItem);
				}
			}
		};
		checkBox.addActionListener(l);
		lockItem.addActionListener(l);
		unlockItem.addActionListener(l);
		lockContextualItem.addActionListener(l);
		unlockContextualItem.addActionListener(l);
	}

	/** Canvases and members can be locked. */
	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualComponent;
	}

	/** Locked objects are accepted too, so they can be unlocked; one accepted object is enough. */
	public boolean acceptsSelection() {
		for (DocumentNode n : getSelection()) {
			if (acceptsObject(n))
				return true;
		}
		return false;
	}

	/** Whether a clicked canvas gets the lock items in its contextual menu. */
	public boolean showContextualItemsForCanvas() {
		return true;
	}

	/** The contextual menu item that unlocks, which stays enabled while the clicked object is locked. */
	public Component getUnlockContextualMenuItem() {
		return unlockContextualItem;
	}

	/** The selected objects this editor accepts that are (or are not) locked. */
	private DocumentNode[] getLockable(boolean locked) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (DocumentNode n : getSelection()) {
			if (acceptsObject(n) && n.isLocked() == locked)
				list.add(n);
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	/** Locks (or unlocks) the selected objects, as one undoable action. */
	public void setLocked(boolean locked) {
		// Only nodes not yet in the wanted state are changed; if none are left, no empty undo step
		// is recorded.
		DocumentNode[] nodes = getLockable(!locked);
		ActionManager am = appFrame.getActionManager();
		if (nodes.length == 0 || am == null)
			return;
		try {
			Action a = new LockAction(am.newActionContext(), nodes, locked);
			a.setSelectionAfterAction(getSelection());
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { null, checkBox } };
	}

	public void updateComponents() {
		adjusting++;
		try {
			DocumentNode lead = selectionModel.getLeadingSelection();
			// The check box shows the leading object only, even when other selected objects
			// differ.
			checkBox.setSelected(lead != null && lead.isLocked());
			checkBox.setEnabled(lead != null && areLocksAvailable(lead));
		} finally {
			adjusting--;
		}
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class<?>[] { LockAction.class });
	}

	@Override
	public void updateObjectMenu(JMenu objectMenu) {
		DocumentNode lead = selectionModel.getLeadingSelection();
		if (lead == null)
			return;
		// Only one item of the pair is shown, chosen by the leading object's state.
		JMenuItem item = lead.isLocked() ? unlockItem : lockItem;
		item.setEnabled(areLocksAvailable(lead));
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		objectMenu.add(item);
	}

	@Override
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D clickPoint) {
		// Canvases get the items only if showContextualItemsForCanvas says so; subclasses can
		// override it.
		if (clickedObject == null || !acceptsObject(clickedObject)
				|| (clickedObject instanceof VisualCanvas && !showContextualItemsForCanvas()))
			return;
		JMenuItem item = clickedObject.isLocked() ? unlockContextualItem : lockContextualItem;
		item.setEnabled(areLocksAvailable(clickedObject));
		if (menu.getComponentCount() > 0)
			menu.addSeparator();
		menu.add(item);
	}

	@Override
	public void updateEditorLocale(Locale locale) {
		// The menu items are not in getComponents(), so each one is given the locale here.
		super.updateEditorLocale(locale);
		lockItem.updateLocale(locale);
		unlockItem.updateLocale(locale);
		lockContextualItem.updateLocale(locale);
		unlockContextualItem.updateLocale(locale);
	}

	/**
	 * Locks or unlocks nodes; undo gives each its old state. The nodes are not named to the base
	 * class, which refuses locked nodes, but given by {@link #getChangedObjects(ActionContext, boolean)}.
	 */
	public static class LockAction extends Action {
		private static final long serialVersionUID = 1L;
		private final NodeRef[] nodes;
		private final boolean locked;
		private boolean[] old;

		public LockAction(InitiatingActionContext context, DocumentNode[] nodes, boolean locked) throws LockedException {
			// Passing no nodes to the base class keeps it from refusing the locked nodes this
			// action has to unlock.
			super(context, new DocumentNode[0]);
			this.nodes = new NodeRef[nodes.length];
			for (int i = 0; i < nodes.length; i++)
				this.nodes[i] = new NodeRef(nodes[i]);
			this.locked = locked;
		}

		public DocumentNode[] getChangedObjects(ActionContext context, boolean all) {
			Document d = context == null ? null : context.getDocument();
			List<DocumentNode> list = new ArrayList<DocumentNode>();
			for (NodeRef ref : nodes) {
				DocumentNode n = ref.get(context);
				// With all true, a node that cannot be found is an error rather than skipped.
				if (n == null && all)
					throw new IllegalStateException("A node to lock is not in the document.");
				// With all false, only nodes still in the document are returned: found by their ID
				// and the same instance. Without a document this check is skipped.
				if (n != null && (all || d == null || d.getObjectByID(n.getID()) == n))
					list.add(n);
			}
			return list.toArray(new DocumentNode[list.size()]);
		}

		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			// A lock change is never merged with an earlier action, so each one is its own undo
			// step.
			return false;
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) {
			DocumentNode[] n = getChangedObjects(context);
			// The old states are recorded only on the first doWork, so a redo after an undo keeps
			// the states from before the first lock.
			if (old == null) {
				old = new boolean[n.length];
				for (int i = 0; i < n.length; i++)
					old[i] = n[i].isLocked();
			}
			for (DocumentNode node : n)
				node.setLocked(locked);
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) {
			DocumentNode[] n = getChangedObjects(context);
			// old[i] is paired with n[i], so getChangedObjects must give the same nodes in the
			// same order on every call.
			for (int i = 0; i < n.length; i++)
				n[i].setLocked(old[i]);
		}
	}
}

package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows or hides the vertical scroll bar of the selected scroll panes: those selected, those
 * holding a selected text, and the text cells of selected tables. The subclasses give the
 * controls.
 */
public abstract class ScrollPaneEditor extends Editor {

	public ScrollPaneEditor(ApplicationFrame<?> frame) {
		super(frame);
	}

	private static void collect(DocumentNode n, List<VisualScrollPane> panes) {
		if (n instanceof VisualScrollPane) {
			// Only panes that can show a vertical scroll bar are taken, and each only once,
			// however many ways it is selected.
			if (((VisualScrollPane) n).isVerticalScrollBarCapable() && !panes.contains(n))
				panes.add((VisualScrollPane) n);
		} else if (n.getParent() instanceof VisualScrollPane) {
			collect(n.getParent(), panes);
		} else if (n instanceof VisualTable) {
			// Each cell of a table is taken as if it were selected itself.
			for (DocumentNode cell : n.getChildArray())
				collect(cell, panes);
		}
	}

	/** The scroll panes of the selection that can scroll their contents. */
	protected VisualScrollPane[] getScrollPanes() {
		List<VisualScrollPane> panes = new ArrayList<VisualScrollPane>();
		for (DocumentNode n : getSelection())
			collect(n, panes);
		return panes.toArray(new VisualScrollPane[panes.size()]);
	}

	/** Objects that are, or hold, a scroll pane of text. */
	public boolean acceptsObject(DocumentNode node) {
		List<VisualScrollPane> panes = new ArrayList<VisualScrollPane>();
		collect(node, panes);
		return panes.size() > 0;
	}

	/** Whether the first selected scroll pane shows its vertical scroll bar. */
	public boolean isVerticalScrollBarVisible() {
		VisualScrollPane[] panes = getScrollPanes();
		// With mixed states, the first pane decides; no pane gives false.
		return panes.length > 0 && panes[0].isVerticalScrollBarVisible();
	}

	/** Shows or hides the vertical scroll bar of every selected scroll pane, as one undoable action. */
	public void setVerticalScrollBarVisible(boolean visible) {
		VisualScrollPane[] panes = getScrollPanes();
		ActionManager am = appFrame.getActionManager();
		if (panes.length == 0 || am == null)
			return;
		try {
			Action a = new ScrollBarAction(am.newActionContext(), panes, visible);
			a.setSelectionAfterAction(getSelection());
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class<?>[] { ScrollBarAction.class });
	}

	/** Shows or hides the vertical scroll bar of scroll panes; undo gives each its old state. */
	static class ScrollBarAction extends Action {
		private static final long serialVersionUID = 1L;
		private final boolean visible;
		private boolean[] old;

		ScrollBarAction(InitiatingActionContext context, VisualScrollPane[] panes, boolean visible) throws LockedException {
			super(context, panes);
			this.visible = visible;
		}

		/**
		 * Never merged: each change undoes alone.
		 */
		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			return false;
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) {
			DocumentNode[] n = getChangedObjects(context);
			// The states from before the first run are kept, so a redo does not record the states
			// it set. old[i] goes with the i-th changed pane.
			if (old == null) {
				old = new boolean[n.length];
				for (int i = 0; i < n.length; i++)
					old[i] = ((VisualScrollPane) n[i]).isVerticalScrollBarVisible();
			}
			for (DocumentNode pane : n)
				((VisualScrollPane) pane).setVerticalScrollBarVisible(visible);
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) {
			DocumentNode[] n = getChangedObjects(context);
			for (int i = 0; i < n.length; i++)
				((VisualScrollPane) n[i]).setVerticalScrollBarVisible(old[i]);
		}
	}
}

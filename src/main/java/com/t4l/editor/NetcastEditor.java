package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.action.SetBackgroundFillAction;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetNetcastAction;
import com.t4l.visual.netcast.VisualNetcast;

import java.util.ArrayList;
import java.util.List;

/**
 * Edits the selected netcasts (or the netcasts holding the selected objects) as a whole: whether
 * they show their subscription links; the subclasses add their look.
 */
public abstract class NetcastEditor extends Editor {

	public NetcastEditor(ApplicationFrame<?> frame) {
		super(frame);
	}

	/** The netcast that is, or holds, the node; null if none. */
	static VisualNetcast getNetcast(DocumentNode n) {
		// n must not be null. A netcast gives itself; any other node gives its nearest netcast
		// ancestor.
		return n instanceof VisualNetcast ? (VisualNetcast) n : n.getAncestor(VisualNetcast.class);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return getNetcast(obj) != null;
	}

	/** The selected netcasts and those holding the selected objects. */
	protected VisualNetcast[] getNetcasts() {
		List<VisualNetcast> list = new ArrayList<VisualNetcast>();
		for (DocumentNode n : getSelection()) {
			VisualNetcast netcast = getNetcast(n);
			// A netcast holding several selected objects is listed once, at the first of them, so
			// the action changes it once.
			if (netcast != null && !list.contains(netcast))
				list.add(netcast);
		}
		return list.toArray(new VisualNetcast[list.size()]);
	}

	/** Shows or hides the subscription links of the netcasts, as one undoable action. */
	public void setSubscriptionLinksVisible(boolean visible) {
		VisualNetcast[] netcasts = getNetcasts();
		ActionManager am = appFrame.getActionManager();
		// With nothing selected in a netcast, or no action manager, no action is made.
		if (netcasts.length == 0 || am == null)
			return;
		try {
			Action a = new SubscriptionLinksAction(am.newActionContext(), netcasts, visible);
			a.setSelectionAfterAction(getSelection());
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class<?>[] { SubscriptionLinksAction.class, SetNetcastAction.class, SetFillAction.class,
				SetBackgroundFillAction.class });
	}

	/** Shows or hides the subscription links of netcasts; undo gives each its old state. */
	static class SubscriptionLinksAction extends Action {
		private static final long serialVersionUID = 1L;
		private final boolean visible;
		private boolean[] old;

		SubscriptionLinksAction(InitiatingActionContext context, VisualNetcast[] netcasts, boolean visible) throws LockedException {
			super(context, netcasts);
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
			// it set. old[i] goes with the i-th changed netcast.
			if (old == null) {
				old = new boolean[n.length];
				for (int i = 0; i < n.length; i++)
					old[i] = ((VisualNetcast) n[i]).isSubscriptionLinksVisible();
			}
			for (DocumentNode netcast : n)
				((VisualNetcast) netcast).setSubscriptionLinksVisible(visible);
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) {
			DocumentNode[] n = getChangedObjects(context);
			for (int i = 0; i < n.length; i++)
				((VisualNetcast) n[i]).setSubscriptionLinksVisible(old[i]);
		}
	}
}

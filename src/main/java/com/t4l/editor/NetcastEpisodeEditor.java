package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

/**
 * Edits the episode chosen in the channel of the selected netcast: its name and description, or
 * removes it; the subclasses give the controls.
 */
public abstract class NetcastEpisodeEditor extends Editor {

	public NetcastEpisodeEditor(ApplicationFrame<?> frame) {
		super(frame);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return NetcastEditor.getNetcast(obj) != null;
	}

	/** Shows while the netcast of the leading selection has an episode to edit. */
	public boolean acceptsSelection() {
		// The episode is the channel's own choice, not the selection, so a netcast with no episode
		// chosen hides this editor.
		return super.acceptsSelection() && getEpisode() != null;
	}

	/** The episode being edited in the channel of the leading selection, or null. */
	public VisualNetcastEpisode getEpisode() {
		VisualNetcastChannel channel = NetcastChannelEditor.getChannel(selectionModel.getLeadingSelection());
		return channel == null ? null : channel.getSelectedEpisode();
	}

	/** Nothing to refresh here: the subclasses show the episode. */
	public void updateComponents() {
	}

	public UpdateModel createUpdateModel() {
		// Text changes go through the channel editor's action, so the same merging rule holds for
		// episodes.
		return new DefaultUpdateModel(this, new Class<?>[] { NetcastChannelEditor.TextAction.class, RemoveAction.class });
	}

	public void setName(String s) {
		VisualNetcastEpisode e = getEpisode();
		if (e != null)
			NetcastChannelEditor.TextAction.perform(this, e, NetcastChannelEditor.TextAction.Field.NAME, s);
	}

	public void setDescription(String s) {
		VisualNetcastEpisode e = getEpisode();
		if (e != null)
			NetcastChannelEditor.TextAction.perform(this, e, NetcastChannelEditor.TextAction.Field.DESCRIPTION, s);
	}

	/** Removes the episode from its channel, as an undoable action. */
	public void removeEpisode() {
		VisualNetcastEpisode e = getEpisode();
		ActionManager am = appFrame.getActionManager();
		// With no episode chosen, or no action manager, nothing is removed.
		if (e == null || am == null)
			return;
		try {
			Action a = new RemoveAction(am.newActionContext(), new DocumentNode[] { e });
			a.setSelectionAfterAction(getSelection());
			am.perform(a);
		} catch (LockedException x) {
			ErrorManager.println(x);
		}
	}
}

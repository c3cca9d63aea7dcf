package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

/**
 * Edits the details of the channel of the selected netcast (its name, author, e-mail,
 * copyright, description, date, web address and where it is published) and adds episodes to it;
 * the subclasses give the controls. Each change is an undoable action; the changes one gesture
 * makes to one field undo as one.
 */
public abstract class NetcastChannelEditor extends Editor {

	public NetcastChannelEditor(ApplicationFrame<?> frame) {
		super(frame);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return NetcastEditor.getNetcast(obj) != null;
	}

	/** The channel of the leading selection: the channel selected, or that of its netcast; null if none. */
	public VisualNetcastChannel getChannel() {
		return getChannel(selectionModel.getLeadingSelection());
	}

	/**
	 * A null lead gives null. A selected channel is used as it is; any other node goes through the
	 * netcast holding it.
	 */
	static VisualNetcastChannel getChannel(DocumentNode lead) {
		if (lead instanceof VisualNetcastChannel)
			return (VisualNetcastChannel) lead;
		VisualNetcast netcast = lead == null ? null : NetcastEditor.getNetcast(lead);
		return netcast == null ? null : netcast.getChannel();
	}

	/** Nothing to refresh here: the subclasses show the channel. */
	public void updateComponents() {
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class<?>[] { TextAction.class, AddAction.class });
	}

	public void setName(String s) {
		set(TextAction.Field.NAME, s);
	}

	public void setAuthor(String s) {
		set(TextAction.Field.AUTHOR, s);
	}

	public void setCopyright(String s) {
		set(TextAction.Field.COPYRIGHT, s);
	}

	public void setDescription(String s) {
		set(TextAction.Field.DESCRIPTION, s);
	}

	public void setEmail(String s) {
		set(TextAction.Field.EMAIL, s);
	}

	/** The web address the channel is published at. */
	public void setNetcastLink(String s) {
		set(TextAction.Field.LINK, s);
	}

	/** The publication date, as the user writes it. */
	public void setPubdate(String s) {
		set(TextAction.Field.PUB_DATE, s);
	}

	/** {@link VisualNetcastChannel#PUBLISH_WEB} or {@link VisualNetcastChannel#PUBLISH_K12_SHARE}. */
	public void setPublishType(String s) {
		set(TextAction.Field.PUBLISH_TYPE, s);
	}

	/**
	 * With no channel, nothing changes and no action is made.
	 */
	private void set(TextAction.Field field, String value) {
		VisualNetcastChannel channel = getChannel();
		if (channel != null)
			TextAction.perform(this, channel, field, value);
	}

	/** Adds the episode at the end of the channel, as an undoable action; it becomes the episode edited. */
	public void addEpisode(VisualNetcastChannel channel, VisualNetcastEpisode episode) {
		ActionManager am = appFrame.getActionManager();
		if (am == null)
			return;
		try {
			// The index is the child count, so the episode goes after the last child.
			Action a = new AddAction(am.newActionContext(), channel, episode, channel.getChildCount(), false, AddAction.AddType.NORMAL);
			a.setSelectionAfterAction(getSelection());
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/** Sets a text of a channel or an episode; undo gives the old text back. */
	static class TextAction extends Action {
		private static final long serialVersionUID = 1L;

		enum Field {
			NAME, AUTHOR, COPYRIGHT, DESCRIPTION, EMAIL, LINK, PUB_DATE, PUBLISH_TYPE
		}

		private final Field field;
		private final String value;
		private String old;
		private boolean done;

		TextAction(InitiatingActionContext context, DocumentNode node, Field field, String value, Object eventKey) throws LockedException {
			super(context, new DocumentNode[] { node }, eventKey);
			this.field = field;
			this.value = value;
		}

		/** Performs the change, unless the node has that text already. */
		static void perform(Editor editor, DocumentNode node, Field field, String value) {
			ActionManager am = editor.appFrame.getActionManager();
			String old = get(node, field);
			// No action is made when the text is the same already, both null included, so no empty
			// undo step is added.
			if (am == null || (value == null ? old == null : value.equals(old)))
				return;
			try {
				Action a = new TextAction(am.newActionContext(), node, field, value, editor.eventKey);
				a.setSelectionAfterAction(editor.getSelection());
				am.perform(a);
			} catch (LockedException e) {
				ErrorManager.println(e);
			}
		}

		static String get(DocumentNode n, Field field) {
			if (field == Field.NAME)
				return n.getName();
			// For an episode, every field but NAME reads and writes its description.
			if (n instanceof VisualNetcastEpisode)
				return ((VisualNetcastEpisode) n).getDescription();
			VisualNetcastChannel c = (VisualNetcastChannel) n;
			switch (field) {
			case AUTHOR:
				return c.getAuthor();
			case COPYRIGHT:
				return c.getCopyright();
			case DESCRIPTION:
				return c.getDescription();
			case EMAIL:
				return c.getEmail();
			case LINK:
				return c.getNetcastLink();
			case PUB_DATE:
				return c.getPubDate();
			// PUBLISH_TYPE falls to the default here and in set. A new Field needs a case in both,
			// or it reads and writes the publish type.
			default:
				return c.getPublishType();
			}
		}

		static void set(DocumentNode n, Field field, String s) {
			if (field == Field.NAME) {
				n.setName(s);
				return;
			}
			if (n instanceof VisualNetcastEpisode) {
				((VisualNetcastEpisode) n).setDescription(s);
				return;
			}
			VisualNetcastChannel c = (VisualNetcastChannel) n;
			switch (field) {
			case AUTHOR:
				c.setAuthor(s);
				break;
			case COPYRIGHT:
				c.setCopyright(s);
				break;
			case DESCRIPTION:
				c.setDescription(s);
				break;
			case EMAIL:
				c.setEmail(s);
				break;
			case LINK:
				c.setNetcastLink(s);
				break;
			case PUB_DATE:
				c.setPubDate(s);
				break;
			default:
				c.setPublishType(s);
			}
		}

		/** The changes of one gesture to the same text of the same node undo as one. */
		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			// The node is compared by identity, so only changes to the very same node merge.
			return ((TextAction) earlierAction).field == field
					&& earlierAction.getChangedObjects(context)[0] == getChangedObjects(context)[0];
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) {
			DocumentNode n = getChangedObjects(context)[0];
			// The old text is read on the first run only, so a redo after undo does not take the
			// new text as the old.
			if (!done) {
				old = get(n, field);
				done = true;
			}
			set(n, field, value);
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) {
			set(getChangedObjects(context)[0], field, old);
		}
	}
}

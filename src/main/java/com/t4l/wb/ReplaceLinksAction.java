/*
 * Repoints broken file links on visual members to replacement files as one undoable action. The
 * static helper picks the members whose broken file has an entry in fixedLinks, and the
 * constructor hands them to the base class as the changed objects. doWork snapshots those members
 * by ID once, then rewrites their links. undoWork puts them back from that snapshot.
 */
package com.t4l.wb;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.html.Hyperlink;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class ReplaceLinksAction extends Action {

	/**
	 * Shallow copy of the broken-to-replacement map taken in the constructor, so later edits to
	 * the caller's table do not change what a redo applies.
	 */
	Hashtable fixedLinks;

	/**
	 * Snapshot keyed by member ID as a Long: a cloned whole node for members with more than one
	 * link, otherwise a clone of the single Hyperlink; null until the first doWork.
	 */
	Hashtable originals;

	/**
	 * brokenLinks maps each broken File to either one VisualMember or a Vector of members; only
	 * keys that also appear in fixedLinks contribute, and a member listed under two such keys is
	 * collected twice.
	 */
	private static VisualMember[] getChangedMembers(Hashtable fixedLinks,
			Hashtable brokenLinks) {
		Vector v = new Vector();
		Enumeration e = brokenLinks.keys();
		while (e.hasMoreElements()) {
			File badFile = (File) e.nextElement();
			if (fixedLinks.containsKey(badFile)) {
				Object obj = brokenLinks.get(badFile);
				if (obj instanceof VisualMember) {
					v.add(obj);
				} else if (obj instanceof Vector) {
					v.addAll((Vector) obj);
				}
			}
		}
		return (VisualMember[]) v.toArray(new VisualMember[v
				.size()]);
	}

	public ReplaceLinksAction(InitiatingActionContext context,
			Hashtable fixedLinks, Hashtable brokenLinks) throws LockedException {

		// The current selection is passed twice, once as the selection before and once as the
		// selection after.
		super(context, getChangedMembers(fixedLinks, brokenLinks), context
				.getSelectionModel().getSelection(), context
				.getSelectionModel().getSelection());

		this.fixedLinks = (Hashtable) fixedLinks.clone();

	}

	protected boolean concatenateAfter(ActionContext context,
			Action earlierAction) {
		// Returns false for every earlier action, so this action is never concatenated onto one.
		return false;
	}

	protected void doWork(ActionContext context,
			TaskDescription taskDescription) throws Exception {
		Object[] obj = getChangedObjects(context);

		// Taken only on the first run; a later redo reuses this snapshot instead of recording
		// again.
		if (originals == null) {
			originals = new Hashtable();
			for (int i = 0; i < obj.length; i++) {
				VisualMember m = (VisualMember) obj[i];
				Hyperlink[] links = m.getLinks();
				// A member with several links is cloned whole so undo can copy everything back
				// with assign; a single link only needs its Hyperlink cloned.
				if (links.length > 1) {
					originals.put(new Long(m.getID()), m.cloneNode());
				} else {
					originals.put(new Long(m.getID()), links[0].clone());
				}
			}
		}

		for (int i = 0; i < obj.length; i++) {
			VisualMember m = (VisualMember) obj[i];
			// Text boxes rewrite all their links from the map; any other member has only its first
			// link changed, and only when that link points at a File.
			if (m instanceof VisualTextBox) {
				((VisualTextBox) m).replaceLinks(fixedLinks);
			} else {
				Hyperlink[] links = m.getLinks();
				if (links[0].getObject() instanceof File) {
					File badFile = (File) links[0].getObject();
					links[0].setObject(fixedLinks.get(badFile));
				}
			}
		}
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription)
			throws Exception {
		Object[] obj = getChangedObjects(context);
		for (int i = 0; i < obj.length; i++) {
			VisualMember m = (VisualMember) obj[i];
			// The stored type picks the restore path: a VisualMember clone is assigned over the
			// whole member, while a Hyperlink restores only the first link's target object.
			Object original = originals.get(new Long(m.getID()));
			if (original instanceof VisualMember) {
				m.assign(original);
			} else {
				Hyperlink[] links = m.getLinks();
				links[0].setObject(((Hyperlink) original).getObject());
			}
		}
	}
}

package com.t4l.collaboration.local;

import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.util.Strings;

/**
 * The group of a document nobody else shares: this member is its only one and its owner. Its
 * locks keep the transactions of this window apart, and messages to the others reach nobody.
 */
public class LocalCollaborationGroup extends CollaborationGroup {
	public String getOwner() {
		return self;
	}

	public void leave() {
		// nobody else to tell
	}

	protected void transmit(CollaborationMessage m) {
		// A message for everyone or for this member is dropped without error; no other member
		// exists to name.
		if (m.getRecipient() != null && !m.getRecipient().equals(self))
			throw new CollaborationException(Strings.Get("Collaboration.NoSuchMember", m.getRecipient()));
	}
}

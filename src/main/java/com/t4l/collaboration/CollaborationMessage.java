package com.t4l.collaboration;

import com.t4l.swing.TaskDescription;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A message between the members of a collaboration group. Its type says what it is about (such
 * as "SAVE_UPDATE", "USER_CLOSING", "NETWORK_PERMANENTLY_DOWN" or "BLOCK_USER"), and it carries
 * named values. The group fills in the sender; a message with a recipient goes to that member
 * only, any other to every member but the sender. A reply names the request it answers.
 */
public class CollaborationMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * IDs start at 1: replyTo 0 means no request.
	 */
	private static final AtomicLong nextID = new AtomicLong(1);

	private final String messageType;
	/**
	 * Deserializing keeps the ID the sender gave, so a reply made on another side names the
	 * request waiting here.
	 */
	private final long id = nextID.getAndIncrement();
	private final HashMap<String, Serializable> values = new HashMap<String, Serializable>();
	/**
	 * Set by the group, not by callers; any value a caller gives is overwritten when sent.
	 */
	String sender, recipient;
	long replyTo;

	public CollaborationMessage(String messageType) {
		this.messageType = messageType;
	}

	public String getMessageType() {
		return messageType;
	}

	long getID() {
		return id;
	}

	/** The collaborator ID of the member who sent this message. */
	public String getSender() {
		return sender;
	}

	public String getRecipient() {
		return recipient;
	}

	/** Sends this message to one member only. */
	public CollaborationMessage setRecipient(String recipient) {
		this.recipient = recipient;
		return this;
	}

	/** A message of that type answering this one, sent back to its sender only. */
	public CollaborationMessage createReply(String type) {
		CollaborationMessage reply = new CollaborationMessage(type);
		// A request with no sender gives a reply with no recipient, which goes to every member.
		reply.recipient = sender;
		reply.replyTo = id;
		return reply;
	}

	public Object get(String key) {
		return values.get(key);
	}

	public CollaborationMessage put(String key, Serializable value) {
		values.put(key, value);
		return this;
	}

	public String toString() {
		return messageType + " from " + sender + (recipient == null ? "" : " to " + recipient);
	}

	/**
	 * Reports the state of a save ("SAVE_UPDATE"): a copy of the save's task, with its values
	 * "queueID" and "collaboratorID" telling whose save it is.
	 */
	public static class CollaborationSaveMessage extends CollaborationMessage {
		private static final long serialVersionUID = 1L;

		/**
		 * The message holds its own TaskDescription, filled by assign, not the caller's object.
		 */
		private final TaskDescription task = new TaskDescription();

		public CollaborationSaveMessage(String messageType, TaskDescription task) {
			super(messageType);
			this.task.assign(task);
		}

		public TaskDescription getTaskDescription() {
			return task;
		}
	}
}

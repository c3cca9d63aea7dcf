package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;

/**
 * Gives nodes (pages, members) the sound they play, or none; undo gives each its old sound back.
 */
public class SetAudio extends SetValueAction {
	private static final long serialVersionUID = 1L;

	/**
	 * @param entry the sound, or null for none
	 */
	public SetAudio(InitiatingActionContext context, Object[] nodes, AudioEntry entry, Object eventKey) throws LockedException {
		// A null entry is stored as the value itself, leaving the node with no sound.
		super(context, nodes, AudioUtilities.KEY_AUDIO, entry, eventKey);
	}
}

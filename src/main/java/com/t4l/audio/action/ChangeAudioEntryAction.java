package com.t4l.audio.action;

import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Changes an audio entry: its volume, its clip and fade points, or its place in time (start,
 * duration and track). Undo puts back what was changed.
 */
public class ChangeAudioEntryAction extends Action {
	private static final long serialVersionUID = 1L;

	/**
	 * This keeps the keys in the order they were put, and doWork sets them in that order.
	 */
	private final Map<String, Object> newValues = new LinkedHashMap<String, Object>();
	/**
	 * Filled on the first doWork only, so a redo does not overwrite the values to restore with the
	 * new ones.
	 */
	private Map<String, Object> oldValues;
	private final NodeRef track;
	private Locations oldPlace;

	/** Sets the volume (0 to 1). */
	public ChangeAudioEntryAction(InitiatingActionContext context, AudioEntry entry, Float volume, Object eventKey) throws LockedException {
		super(context, new DocumentNode[] { entry }, eventKey);
		newValues.put(AudioEntry.KEY_VOLUME, volume);
		track = null;
	}

	/** Sets the part of the sound that plays and where it fades in and out (in seconds of the sound). */
	public ChangeAudioEntryAction(InitiatingActionContext context, AudioEntry entry, double clipStart, double clipEnd, double fadeIn,
			double fadeOut, Long eventKey) throws LockedException {
		super(context, new DocumentNode[] { entry }, eventKey);
		newValues.put(AudioEntry.KEY_CLIP_START, clipStart);
		newValues.put(AudioEntry.KEY_CLIP_END, clipEnd);
		newValues.put(AudioEntry.KEY_FADE_IN, fadeIn);
		newValues.put(AudioEntry.KEY_FADE_OUT, fadeOut);
		track = null;
	}

	/** Places the entry in time, at the end of the track unless it is in that track already. */
	public ChangeAudioEntryAction(InitiatingActionContext context, AudioEntry entry, double startTime, double duration, AudioTrack track)
			throws LockedException {
		super(context, new DocumentNode[] { entry });
		newValues.put(AudioEntry.KEY_START_TIME, startTime);
		newValues.put(AudioEntry.KEY_DURATION, duration);
		// The track is held by reference and looked up in each context when the work is done.
		this.track = track == null ? null : new NodeRef(track);
	}

	/** Runs the task once, right after this action is performed. */
	public void addActionHook(final Runnable runnable) {
		addActionHook(new ActionHook() {
			public void run(ActionContext context, Action action) {
				runnable.run();
			}
		});
	}

	/** Joins an earlier change of the same entry in the same gesture. */
	protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
		// Both actions change one entry, so the first changed object is the entry.
		return earlierAction.getChangedObjects(context)[0] == getChangedObjects(context)[0];
	}

	protected void doWork(ActionContext context, TaskDescription taskDescription) {
		AudioEntry entry = (AudioEntry) getChangedObjects(context)[0];
		if (oldValues == null) {
			oldValues = new HashMap<String, Object>();
			for (String key : newValues.keySet())
				oldValues.put(key, entry.getValue(key));
		}
		for (Map.Entry<String, Object> e : newValues.entrySet())
			entry.setValue(e.getKey(), e.getValue());
		DocumentNode t = track == null ? null : track.get(context);
		// The entry moves only when it is in another track. Its old place is recorded before the
		// add takes it out.
		if (t != null && entry.getParent() != t) {
			oldPlace = new Locations(new DocumentNode[] { entry });
			t.add(entry);
		}
	}

	protected void undoWork(ActionContext context, TaskDescription taskDescription) {
		AudioEntry entry = (AudioEntry) getChangedObjects(context)[0];
		if (oldPlace != null) {
			// Undo first takes the entry out of the new track and restores its old place, then its
			// old values.
			entry.getParent().remove(entry);
			oldPlace.restore(context);
			oldPlace = null;
		}
		for (Map.Entry<String, Object> e : oldValues.entrySet())
			entry.setValue(e.getKey(), e.getValue());
	}
}

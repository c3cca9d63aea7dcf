package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.SetNameAction;
import com.t4l.visual.action.SetValueAction;

/**
 * The base of the editors of the selected sounds (audio entries): their volume, the part that
 * plays and its fades, their duration, looping and ducking, each change an undoable action.
 */
public abstract class AudioEntryEditor extends Editor {

	public AudioEntryEditor(ApplicationFrame<?> frame) {
		super(frame);
	}

	/** Stops the preview of the sound this editor plays, if any. */
	public abstract void stopPlaying();

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof AudioEntry;
	}

	public UpdateModel createUpdateModel() {
		// Renames refresh the editor too, as do the three values set through SetValueAction.
		return new DefaultUpdateModel(this, new Class<?>[] { ChangeAudioEntryAction.class, SetNameAction.class }, new String[] {
				AudioEntry.KEY_DURATION, AudioEntry.KEY_LOOPING, AudioEntry.KEY_DUCKING });
	}

	public AudioEntry[] getAudioEntries() {
		return getSelectionModel().getSelection(AudioEntry.class);
	}

	/** The first selected sound, or null. */
	public AudioEntry getAudioEntry() {
		AudioEntry[] e = getAudioEntries();
		return e.length == 0 ? null : e[0];
	}

	/** The volume of the first selected sound, from 0 to 1. */
	public float getVolume() {
		AudioEntry e = getAudioEntry();
		// With no sound selected, the volume reads as 1 and the duration as 0.
		return e == null ? 1f : e.getVolume();
	}

	/** How long the first selected sound plays, in seconds. */
	public float getDuration() {
		AudioEntry e = getAudioEntry();
		return e == null ? 0 : (float) e.getDuration();
	}

	/** The length of the whole first selected sound, in seconds. */
	public double getNaturalDuration() {
		AudioEntry e = getAudioEntry();
		return e == null ? 0 : e.getNaturalDuration();
	}

	public boolean isLooping() {
		AudioEntry e = getAudioEntry();
		return e != null && e.isLooping();
	}

	/** Sets the volume of the selected sounds, from 0 to 1. */
	public void setVolume(float volume) {
		AudioEntry[] entries = getAudioEntries();
		ActionManager am = appFrame.getActionManager();
		if (am == null || entries.length == 0)
			return;
		try {
			Action[] a = new Action[entries.length];
			for (int i = 0; i < a.length; i++)
				a[i] = new ChangeAudioEntryAction(am.newActionContext(), entries[i], Float.valueOf(volume), eventKey);
			perform(am, a.length == 1 ? a[0] : new CombinedAction(am.newActionContext(), a));
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/** Sets the part of the first selected sound that plays, and its fades (in seconds of the sound). */
	public void setClipAndFadePoints(double start, double end, double fadeIn, double fadeOut) {
		// Only the first selected sound is clipped, even when several are selected.
		AudioEntry entry = getAudioEntry();
		ActionManager am = appFrame.getActionManager();
		if (am == null || entry == null)
			return;
		// The preview stops before the clip, the duration or the looping changes. setDucking does
		// not stop it.
		stopPlaying();
		try {
			perform(am, new ChangeAudioEntryAction(am.newActionContext(), entry, start, end, fadeIn, fadeOut, (Long) eventKey));
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/** Sets how long the selected sounds play, in seconds. */
	public void setDuration(float duration, Object eventKey) {
		stopPlaying();
		setValue(AudioEntry.KEY_DURATION, Double.valueOf(duration), eventKey);
	}

	/** Whether the selected sounds repeat to fill their duration, or are stretched to it. */
	public void setLooping(boolean b) {
		stopPlaying();
		setValue(AudioEntry.KEY_LOOPING, Boolean.valueOf(b), null);
	}

	/** Whether the selected sounds are lowered while the other tracks play. */
	public void setDucking(boolean b) {
		setValue(AudioEntry.KEY_DUCKING, Boolean.valueOf(b), null);
	}

	private void setValue(String key, Object value, Object eventKey) {
		AudioEntry[] entries = getAudioEntries();
		ActionManager am = appFrame.getActionManager();
		if (am == null || entries.length == 0)
			return;
		try {
			// One action sets the value on every selected sound.
			perform(am, new SetValueAction(am.newActionContext(), entries, key, value, eventKey));
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	private void perform(ActionManager am, Action a) {
		// The selection stays as it is after the action, and after undo or redo.
		a.setSelectionAfterAction(getSelection());
		am.perform(a);
	}
}

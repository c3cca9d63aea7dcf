package com.t4l.audio;

import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A track of an animation's sound: the audio entries that play in it, each at its own start
 * time. The last track of an animation is its background track.
 */
public class AudioTrack extends DocumentNode {

	/**
	 * Non-entry children are left out here, although the count and index getters below go by all
	 * children.
	 */
	public AudioEntry[] getAudioEntries() {
		return DocumentNodeUtils.isolateInstancesOf(getChildArray(), AudioEntry.class);
	}

	public int getAudioEntryCount() {
		return getChildCount();
	}

	public AudioEntry getAudioEntry(int index) {
		return (AudioEntry) getChildAt(index);
	}

	/** A track holds audio entries only. */
	@Override
	public boolean isAcceptableChild(DocumentNode child) {
		return child instanceof AudioEntry;
	}

	/** Whether this is the last track of its parent. */
	boolean isBackgroundTrack() {
		DocumentNode parent = getParent();
		if (parent == null)
			return false;
		// Scans from the end and stops at the first track found, so other kinds of children after
		// the last track do not count.
		for (int i = parent.getChildCount() - 1; i >= 0; i--) {
			if (parent.getChildAt(i) instanceof AudioTrack)
				return parent.getChildAt(i) == this;
		}
		return false;
	}

	/**
	 * The plan of this track's entries at their start times; the background track's ducking
	 * entries are lowered while the entries of the other tracks play.
	 */
	AudioPlaybackPlan createPlan() {
		// This stays empty unless this is the background track, so other tracks never duck.
		List<double[]> spans = new ArrayList<double[]>();
		DocumentNode parent = getParent();
		if (isBackgroundTrack()) {
			for (DocumentNode n : parent.getChildArray()) {
				if (n instanceof AudioTrack && n != this) {
					for (AudioEntry e : ((AudioTrack) n).getAudioEntries())
						spans.add(new double[] { e.getStartTime(), e.getStartTime() + e.getDuration() });
				}
			}
		}
		// The spans are the start and end times of every entry in the other tracks of the same
		// parent.
		return new AudioPlaybackPlan(getAudioEntries(), true, spans.toArray(new double[spans.size()][]));
	}

	/**
	 * Starts playing this track, and returns at once.
	 * 
	 * @param systemTime the time (in milliseconds) that is time zero of the track; the track
	 *            plays from the time that has passed since
	 */
	public void play(final long systemTime) {
		// The plan is built on the calling thread before the thread starts, so later edits to the
		// tree do not change this playback.
		final AudioPlaybackPlan plan = createPlan();
		new Thread("play audio track") {
			@Override
			public void run() {
				AudioUtilities.play(AudioTrack.this, plan, systemTime, null);
			}
		}.start();
	}

	public void stop() {
		AudioUtilities.stop(this);
	}
}

package com.t4l.swing;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;

/**
 * The rules of an animation's timeline, where each track's sounds play one after another.
 */
public class JTimeline {
	private JTimeline() {
	}

	/**
	 * Whether a sound can go into a track at a time without overlapping the track's sounds.
	 * 
	 * @param ignore a sound of the track left out of the check (the one being moved), or null
	 * @param duration the length of the sound in seconds; 0 asks only whether the time itself is
	 *            free
	 */
	public static boolean proofInsertion(AudioTrack track, AudioEntry ignore, double time, double duration) {
		for (AudioEntry e : track.getAudioEntries()) {
			if (e == ignore)
				continue;
			double start = e.getStartTime(), end = start + e.getDuration();
			// Sounds are half-open: one may start exactly when another ends. With duration 0 the
			// time must lie outside [start, end), so a sound from 2 to 5 blocks 2 up to just below
			// 5.
			if (time < end && (duration > 0 ? start < time + duration : start <= time))
				return false;
		}
		return true;
	}
}

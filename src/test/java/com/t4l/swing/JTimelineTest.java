/*
 * Checks JTimeline.proofInsertion, which says whether a span given by start and duration fits on
 * an audio track without overlapping a sound. A sound passed as the one being moved is left out of
 * the check.
 */
package com.t4l.swing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;

import org.junit.jupiter.api.Test;

public class JTimelineTest {

	@Test
	public void soundsGoOnlyWhereTheTrackIsFree() {
		AudioTrack track = new AudioTrack();
		AudioEntry a = new AudioEntry() {
		};
		// Start 1 and duration 2 make the sound cover 1 to 3, which the cases below probe at both
		// ends.
		a.setStartTime(1);
		a.setValue(AudioEntry.KEY_DURATION, 2.0);
		track.add(a);
		assertTrue(JTimeline.proofInsertion(track, null, 0, 1), "ends where the sound starts");
		assertFalse(JTimeline.proofInsertion(track, null, 0.5, 1), "overlaps the sound's start");
		assertFalse(JTimeline.proofInsertion(track, null, 2, 0), "a point inside the sound");
		assertTrue(JTimeline.proofInsertion(track, null, 3, 0), "the sound's end is free");
		assertTrue(JTimeline.proofInsertion(track, a, 2, 1), "the sound moved is left out");
	}
}

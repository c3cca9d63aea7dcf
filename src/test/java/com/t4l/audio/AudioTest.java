/*
 * Tests recording, mixing and saving audio. The mixing and saving tests build mono 16-bit WAV
 * files of one steady level, so the expected mix at any time is a sum of known levels. Saving then
 * deleting the source file checks that the document zip keeps the sound's bytes.
 */
package com.t4l.audio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.t4l.doc.MetaInfo;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

public class AudioTest {

	/** A WAV of a constant level, at 22.05 kHz so it is converted when mixed. */
	private static File constantSound(double seconds, double level) throws Exception {
		// For example, 1 second gives 22050 frames and 44100 bytes, and level 0.25 gives v = 8191,
		// stored low byte first to match the little-endian format.
		int frames = (int) (22050 * seconds);
		byte[] data = new byte[frames * 2];
		short v = (short) (level * 32767);
		for (int i = 0; i < frames; i++) {
			data[2 * i] = (byte) v;
			data[2 * i + 1] = (byte) (v >> 8);
		}
		File f = File.createTempFile("level", ".wav");
		f.deleteOnExit();
		AudioFormat format = new AudioFormat(22050, 16, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames), AudioFileFormat.Type.WAVE, f);
		return f;
	}

	@Test
	public void recordingIsWavOfRecordedLength() throws Exception {
		AudioRecorder recorder = AudioRecorderFactory.get().create();
		recorder.startRecording();
		Thread.sleep(2000);
		recorder.stopRecording();
		AudioEntry entry = recorder.getAudioEntry();
		AudioFileFormat format = AudioSystem.getAudioFileFormat(entry.getFile());
		assertEquals(AudioFileFormat.Type.WAVE, format.getType());
		// Duration in seconds is frames divided by frame rate, allowed to differ from the 2
		// seconds slept by 0.1.
		assertEquals(2.0, format.getFrameLength() / format.getFormat().getFrameRate(), 0.1);
		assertEquals(2.0, entry.getDuration(), 0.1);
	}

	@Test
	public void entriesOfATrackMixInTime() throws Exception {
		AudioTrack track = new AudioTrack();
		AudioEntry a = new AudioEntry(0, constantSound(1, 0.25), "a");
		// a covers 0 to 1 s and b covers 0.5 to 1.5 s, so they overlap from 0.5 to 1 and the plan
		// ends at 1.5.
		AudioEntry b = new AudioEntry(0.5, constantSound(1, 0.5), "b");
		track.add(a);
		track.add(b);
		AudioPlaybackPlan plan = track.createPlan();
		assertEquals(1.5, plan.getEndTime(), 1e-6);
		float[] mix = new float[2];
		double[] times = { 0.25, 0.75, 1.25, 1.6 };
		// 0.25: only a, 0.25. 0.75: both, 0.25 + 0.5 = 0.75. 1.25: only b, 0.5. 1.6: past the end,
		// 0. Both channels must carry the same mono level.
		double[] levels = { 0.25, 0.75, 0.5, 0 };
		for (int i = 0; i < times.length; i++) {
			plan.mix(times[i], mix, 1);
			assertEquals(levels[i], mix[0], 0.01, "at " + times[i]);
			assertEquals(levels[i], mix[1], 0.01, "at " + times[i]);
		}
	}

	@Test
	public void savedEntryKeepsItsSoundWhenTheFileIsGone() throws Exception {
		File f = constantSound(0.5, 0.1);
		byte[] data = Files.readAllBytes(f.toPath());
		AudioTrack track = new AudioTrack();
		track.add(new AudioEntry(f));
		File doc = File.createTempFile("doc", ".f5d");
		doc.deleteOnExit();
		new XMLZipWriter(doc, new XMLDocumentWrapper(track), MetaInfo.EmbeddedPreviews.NONE).run();
		// Deleting the source after saving means the entry read back can only come from the zip,
		// and its bytes must match the original WAV.
		f.delete();
		AudioEntry e = ((AudioTrack) new XMLZipReader(doc).read()).getAudioEntry(0);
		assertArrayEquals(data, Files.readAllBytes(e.getFile().toPath()));
		// 0.5 s is 11025 frames at 22050 Hz.
		assertEquals(0.5, e.getNaturalDuration(), 1e-6);
	}
}

package com.t4l.audio;

import com.t4l.io.FileManager;
import com.t4l.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * Records sound from the capture line into a WAV file, from startRecording until
 * stopRecording.
 */
public class AudioRecorder {
	private final AudioFormat format;
	private TargetDataLine line;
	private Thread captureThread;
	private volatile boolean recording;
	private ByteArrayOutputStream captured;
	private AudioEntry audioEntry;

	AudioRecorder(AudioFormat format) {
		this.format = format;
	}

	public synchronized void startRecording() throws LineUnavailableException {
		if (line != null)
			throw new IllegalStateException("Already recording.");
		audioEntry = null;
		final TargetDataLine l = line = AudioUtilities.openTargetLine(format);
		final ByteArrayOutputStream out = captured = new ByteArrayOutputStream();
		recording = true;
		captureThread = new Thread("record audio") {
			@Override
			public void run() {
				int frameSize = format.getFrameSize();
				// A twentieth of a second per read: 16-bit mono at 44100 Hz is 2205 frames, 4410
				// bytes.
				byte[] b = new byte[frameSize * (int) (format.getFrameRate() / 20)];
				// Each read blocks until the buffer fills or the line stops.
				while (recording)
					out.write(b, 0, l.read(b, 0, b.length));
				// what the line captured before it stopped
				for (int n; (n = Math.min(l.available(), b.length) / frameSize * frameSize) > 0;)
					out.write(b, 0, l.read(b, 0, n));
			}
		};
		captureThread.start();
	}

	/**
	 * Stops recording and writes the recording as a WAV file; nothing happens when not
	 * recording.
	 */
	public synchronized void stopRecording() throws IOException {
		if (line == null)
			return;
		// Clearing the flag and stopping the line lets a blocked read return. The join comes
		// before close, so the thread never reads a closed line, and before the captured bytes are
		// taken.
		recording = false;
		line.stop();
		try {
			captureThread.join();
		} catch (InterruptedException e) {
			// Keeps the interrupt for the caller; the recording is still written.
			Thread.currentThread().interrupt();
		}
		line.close();
		line = null;
		byte[] data = captured.toByteArray();
		captured = null;
		int frames = data.length / format.getFrameSize();
		// A recording without sound makes no entry, so getAudioEntry stays null.
		if (frames == 0)
			return;
		// The size given is the data plus the 44-byte header of a PCM WAV file.
		File file = FileManager.createTempFile(data.length + 44, null, "recording", "wav", true);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames), AudioFileFormat.Type.WAVE, file);
		audioEntry = new AudioEntry(0, file, Strings.Get("QTAudioToolkit.DefaultRecordedAudioName"));
	}

	/** The last recording, or null if there is none (or it had no sound). */
	public synchronized AudioEntry getAudioEntry() {
		return audioEntry;
	}
}

package com.t4l.audio;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * Makes recorders for the capture line of this machine, in the best format it records.
 */
public class AudioRecorderFactory {
	private static final AudioRecorderFactory factory = new AudioRecorderFactory();
	private static final float[] RATES = { 44100, 22050, 16000, 11025, 8000 };

	public static AudioRecorderFactory get() {
		return factory;
	}

	/**
	 * @throws LineUnavailableException if the capture line records none of the 16 or 8 bit mono
	 *             formats from 44.1 down to 8 kHz
	 */
	public AudioRecorder create() throws LineUnavailableException {
		// The first supported format wins: 16 bit before 8, and higher rates first.
		for (int bits = 16; bits >= 8; bits -= 8) {
			for (float rate : RATES) {
				AudioFormat f = new AudioFormat(rate, bits, 1, true, false);
				// When hasLines(true) is false, no format is checked and the first one, 16 bit at
				// 44.1 kHz, is returned.
				if (!AudioUtilities.hasLines(true) || AudioSystem.isLineSupported(new DataLine.Info(TargetDataLine.class, f)))
					return new AudioRecorder(f);
			}
		}
		throw new LineUnavailableException("No sound line records mono sound.");
	}
}

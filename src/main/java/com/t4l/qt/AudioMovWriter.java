package com.t4l.qt;

import com.t4l.util.Strings;

import java.io.File;
import java.io.IOException;

/**
 * Writes a sound as a QuickTime movie. That takes QuickTime, which is not part of this build, so
 * the writing always fails and callers keep the WAVE file.
 */
public class AudioMovWriter {
	/** @throws IOException always: QuickTime is not available to write the movie */
	public static void convertWave(File wave, File mov) throws IOException {
		// This always throws, and mov is never written. The message names the wave file.
		throw new IOException(Strings.Get("AudioMovWriter.NoQuickTime", wave.getName()));
	}
}

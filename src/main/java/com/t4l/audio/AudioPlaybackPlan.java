package com.t4l.audio;

import com.t4l.error.ErrorManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

/**
 * When and how the sounds of one or more entries play, and their sound mixed together: each
 * entry's clip plays once stretched to the entry's duration, or repeats (one iteration per
 * repeat) until the duration is filled; each iteration fades in and out at the entry's fade
 * points, at the entry's volume. Sounds of the background track that duck are lowered while
 * the other tracks play.
 */
public class AudioPlaybackPlan {
	/** The format plans are mixed in. */
	static final AudioFormat FORMAT = new AudioFormat(44100, 16, 2, true, false);
	/**
	 * 44100 frames per second.
	 */
	private static final float RATE = FORMAT.getFrameRate();
	/** How far ducked sound is lowered, and how many seconds it takes to go down or up. */
	private static final double DUCK_GAIN = 0.3, DUCK_RAMP = 0.25;

	private final List<PlaybackIteration> iterations = new ArrayList<PlaybackIteration>();
	/** The times (start, end) when ducking sounds are lowered. */
	private final double[][] duckSpans;

	/**
	 * @param atStartTime whether the entry begins at its start time, or at time 0 of the plan
	 */
	public AudioPlaybackPlan(AudioEntry entry, boolean atStartTime) {
		this(new AudioEntry[] { entry }, atStartTime, new double[0][]);
	}

	AudioPlaybackPlan(AudioEntry[] entries, boolean atStartTime, double[][] duckSpans) {
		this.duckSpans = duckSpans;
		for (AudioEntry e : entries) {
			File file = e.getFile();
			if (file == null)
				continue;
			Sound sound;
			try {
				sound = new Sound(file);
			} catch (IOException ex) {
				ErrorManager.println(ex);
				continue;
			}
			// The clip end is cut to the decoded length, so the clip never reaches past the sound.
			double clipStart = e.getClipStartTime(), clipEnd = Math.min(e.getClipEndTime(), sound.duration);
			double t = atStartTime ? e.getStartTime() : 0, end = t + e.getDuration();
			// Empty clips and entries of no duration play nothing.
			if (clipEnd <= clipStart || end <= t)
				continue;
			if (!e.isLooping()) {
				// A stretched clip maps onto the whole duration: a 4 s clip on 8 s plays at half
				// speed.
				iterations.add(new PlaybackIteration(e, sound, clipStart, clipEnd, t, end));
				continue;
			}
			// Looping example: a 3 s clip filling 7 s gives iterations of 3, 3 and 1 s, the last
			// cut short. The 1e-9 keeps rounding from adding a vanishing iteration.
			while (t < end - 1e-9) {
				double length = Math.min(clipEnd - clipStart, end - t);
				iterations.add(new PlaybackIteration(e, sound, clipStart, clipStart + length, t, t + length));
				t += length;
			}
		}
	}

	/** A stretch of time in which an entry plays part of its sound once. */
	public static class PlaybackIteration {
		/** Where in the sound this iteration begins and ends. */
		public final double audioStartTime, audioEndTime;
		/** When this iteration begins and ends in the plan. */
		public final double trackStartTime, trackEndTime;
		private final Sound sound;
		private final float volume;
		private final double clipStart, clipEnd, fadeIn, fadeOut;
		private final boolean ducking;

		PlaybackIteration(AudioEntry e, Sound sound, double audioStart, double audioEnd, double trackStart, double trackEnd) {
			this.sound = sound;
			audioStartTime = audioStart;
			audioEndTime = audioEnd;
			trackStartTime = trackStart;
			trackEndTime = trackEnd;
			volume = e.getVolume();
			clipStart = e.getClipStartTime();
			clipEnd = e.getClipEndTime();
			fadeIn = e.getFadeInTime().doubleValue();
			fadeOut = e.getFadeOutTime().doubleValue();
			ducking = e.isDucking() && e.isDuckingSupported();
		}

		/** The point in the sound that plays at that time of the plan. */
		double getAudioTime(double trackTime) {
			// A linear map from the plan's time to the sound's; it is 1:1 for looped iterations
			// and slower or faster for stretched ones.
			return audioStartTime + (trackTime - trackStartTime) * (audioEndTime - audioStartTime) / (trackEndTime - trackStartTime);
		}

		double getGain(double audioTime) {
			double g = volume;
			// Linear ramps: with the clip starting at 0 and the fade in at 2, the point 0.5 plays
			// at 0.25 of the volume. Every loop iteration fades again.
			if (audioTime < fadeIn && fadeIn > clipStart)
				g *= Math.max(0, (audioTime - clipStart) / (fadeIn - clipStart));
			if (audioTime > fadeOut && clipEnd > fadeOut)
				g *= Math.max(0, (clipEnd - audioTime) / (clipEnd - fadeOut));
			return g;
		}
	}

	/** Hears the progress of a plan that plays. */
	public interface PlaybackIterationListener {
		/**
		 * @param audioTime the point in the iteration's sound now heard
		 * @param audioTrackTime the time of the plan now heard
		 */
		public void playbackUpdate(PlaybackIteration iteration, double audioTime, double audioTrackTime);
	}

	/** A decoded sound: 16 bit samples at the plan's rate, interleaved by channel. */
	private static class Sound {
		final short[] samples;
		final int channels;
		final double duration;

		Sound(File file) throws IOException {
			AudioInputStream in = AudioUtilities.getAudioInputStream(file);
			try {
				// At most two channels are asked for.
				channels = Math.min(2, in.getFormat().getChannels());
				AudioInputStream pcm = AudioUtilities.convert(in, new AudioFormat(RATE, 16, channels, true, false));
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] b = new byte[8192];
				for (int n; (n = pcm.read(b)) > 0;)
					bytes.write(b, 0, n);
				byte[] data = bytes.toByteArray();
				samples = new short[data.length / 2];
				for (int i = 0; i < samples.length; i++)
					samples[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
				// 88200 stereo samples are one second.
				duration = samples.length / channels / (double) RATE;
			} finally {
				in.close();
			}
		}

		/** The sample of a channel at a point in seconds, between samples interpolated. */
		float get(double time, int channel) {
			double pos = time * RATE;
			int i = (int) Math.floor(pos);
			int frames = samples.length / channels;
			if (i < 0 || i >= frames)
				return 0;
			// A mono sound gives the same sample to both channels.
			int c = Math.min(channel, channels - 1);
			float a = samples[i * channels + c];
			float b = i + 1 < frames ? samples[(i + 1) * channels + c] : a;
			// Scaled from 16-bit integers to -1..1.
			return (float) (a + (b - a) * (pos - i)) / 32768f;
		}
	}

	/** When the first sound begins; 0 for a plan without sound. */
	public double getStartTime() {
		// MAX_VALUE is only a start for the minimum, used when there are iterations.
		double t = iterations.isEmpty() ? 0 : Double.MAX_VALUE;
		for (PlaybackIteration it : iterations)
			t = Math.min(t, it.trackStartTime);
		return t;
	}

	/** When the last sound ends; 0 for a plan without sound. */
	public double getEndTime() {
		double t = 0;
		for (PlaybackIteration it : iterations)
			t = Math.max(t, it.trackEndTime);
		return t;
	}

	/** The first iteration that plays at that time, or null. */
	PlaybackIteration getIteration(double time) {
		for (PlaybackIteration it : iterations) {
			if (time >= it.trackStartTime && time < it.trackEndTime)
				return it;
		}
		return null;
	}

	private double getDuckGain(double time) {
		double g = 1;
		for (double[] span : duckSpans) {
			// d is how far the time lies outside the span, 0 inside it. Gain is 0.3 inside, rising
			// to 1 at 0.25 s away: 0.125 s before a span gives 0.65. Where spans overlap, the
			// lowest gain wins.
			double d = time < span[0] ? span[0] - time : time > span[1] ? time - span[1] : 0;
			if (d < DUCK_RAMP)
				g = Math.min(g, DUCK_GAIN + (1 - DUCK_GAIN) * d / DUCK_RAMP);
		}
		return g;
	}

	/**
	 * Mixes the sound of the plan from that time on: fills frames of interleaved stereo samples
	 * (from -1 to 1; summed sounds may go beyond) into the buffer.
	 */
	void mix(double time, float[] buffer, int frames) {
		// The buffer must hold at least frames * 2 floats.
		Arrays.fill(buffer, 0, frames * 2, 0f);
		double end = time + frames / (double) RATE;
		for (PlaybackIteration it : iterations) {
			if (it.trackEndTime <= time || it.trackStartTime >= end)
				continue;
			// The first frame at or after the iteration's start; earlier frames of the buffer are
			// left to other iterations.
			int first = (int) Math.max(0, Math.ceil((it.trackStartTime - time) * RATE));
			for (int i = first; i < frames; i++) {
				double t = time + i / (double) RATE;
				if (t >= it.trackEndTime)
					break;
				double a = it.getAudioTime(t);
				double g = it.getGain(a) * (it.ducking ? getDuckGain(t) : 1);
				buffer[2 * i] += it.sound.get(a, 0) * g;
				buffer[2 * i + 1] += it.sound.get(a, 1) * g;
			}
		}
	}
}

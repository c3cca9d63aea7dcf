package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Reading, converting, playing and recording sound through javax.sound. Where this machine has
 * no sound line, playing and recording go through a {@link StandInLine}.
 */
public class AudioUtilities {
	/** The key under which a node (a canvas, a member) keeps its {@link AudioEntry}. */
	public static final String KEY_AUDIO = "audio";

	/** The recording quality of 44.1 kHz, 16 bit sound (see {@link #resampleAudioEntry}). */
	public static final String VALUE_QUALITY_HIGH = "high";

	/**
	 * When true, {@link #getFilenameFilter()} offers only the formats that are decoded here (WAV,
	 * AIFF, AU); when false it also offers formats kept as they are for a browser or media
	 * framework to play (MP3, M4A, MIDI, Ogg).
	 */
	public static boolean SUPPORT_STREAMS_ONLY = false;

	private static final String[] STREAM_SUFFIXES = { "wav", "wave", "aif", "aiff", "aifc", "au", "snd" };
	private static final String[] OTHER_SUFFIXES = { "mp3", "m4a", "mid", "ogg" };

	/** Sound is written to lines in pieces of this many frames, so a stop is heard quickly. */
	private static final int CHUNK = 2048;

	/**
	 * These are null until initialize first runs; hasLines runs it on first use.
	 */
	private static Boolean playbackLines, captureLines;
	/**
	 * One owner may have several playbacks at once. An owner's list is removed when its last
	 * playback ends, so the map does not keep the owner.
	 */
	private static final Map<Object, List<Playback>> playbacks = new HashMap<Object, List<Playback>>();

	private static class Playback {
		/**
		 * This is set by stop on one thread and read by the playing thread between chunks.
		 */
		volatile boolean stopped;
	}

	/**
	 * Looks for the mixers of this machine that can play and record. Called again before a
	 * recording, so a microphone plugged in since is found.
	 */
	public static void initialize() {
		boolean play = false, record = false;
		for (Mixer.Info info : AudioSystem.getMixerInfo()) {
			Mixer m = AudioSystem.getMixer(info);
			play |= m.getSourceLineInfo(new Line.Info(SourceDataLine.class)).length > 0;
			record |= m.getTargetLineInfo(new Line.Info(TargetDataLine.class)).length > 0;
		}
		synchronized (AudioUtilities.class) {
			// The warnings print only on the first call, while playbackLines is still null; later
			// calls update the flags silently.
			if (playbackLines == null && !play)
				ErrorManager.println("No sound playback line on this machine: a stand-in line is used.");
			if (playbackLines == null && !record)
				ErrorManager.println("No sound capture line on this machine: a stand-in line is used.");
			playbackLines = play;
			captureLines = record;
		}
	}

	static synchronized boolean hasLines(boolean capture) {
		if (playbackLines == null)
			initialize();
		return capture ? captureLines : playbackLines;
	}

	/** The file types sound files may have. */
	public static SuffixFileFilter getFilenameFilter() {
		SuffixFileFilter filter = new SuffixFileFilter(STREAM_SUFFIXES);
		if (!SUPPORT_STREAMS_ONLY)
			filter.addSuffixes(OTHER_SUFFIXES);
		return filter;
	}

	static AudioInputStream getAudioInputStream(File file) throws IOException {
		try {
			return AudioSystem.getAudioInputStream(file);
		} catch (UnsupportedAudioFileException e) {
			IOException io = new IOException("Unsupported sound file: " + file.getName());
			io.initCause(e);
			throw io;
		}
	}

	/** The length of a sound file in seconds. */
	static double getDuration(File file) throws IOException {
		AudioInputStream in = getAudioInputStream(file);
		try {
			long frames = in.getFrameLength();
			// With the frame length unknown, the whole stream is read and counted.
			if (frames == AudioSystem.NOT_SPECIFIED) {
				frames = 0;
				byte[] b = new byte[in.getFormat().getFrameSize() * 4096];
				for (int n; (n = in.read(b)) > 0;)
					frames += n / in.getFormat().getFrameSize();
			}
			// For example, 441000 frames at 44100 Hz give 10.0 seconds.
			return frames / (double) in.getFormat().getFrameRate();
		} finally {
			in.close();
		}
	}

	/**
	 * Converts sound to 16 bit signed little-endian samples of the target's rate and channels,
	 * keeping its length.
	 */
	static AudioInputStream convert(AudioInputStream in, AudioFormat target) throws IOException {
		try {
			AudioFormat f = in.getFormat();
			// The sample format is changed first, at the source rate and channels. Rate and
			// channels then change in a second step.
			if (!AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding()) || f.getSampleSizeInBits() != 16 || f.isBigEndian())
				in = AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false), in);
			if (f.getSampleRate() != target.getSampleRate() || f.getChannels() != target.getChannels()) {
				// The length is read before rate conversion so it can be scaled afterwards. For
				// example, 22050 frames at 22050 Hz become 44100 frames at 44100 Hz.
				long frames = in.getFrameLength();
				in = AudioSystem.getAudioInputStream(target, in);
				// the rate converter adds a few frames at the end
				if (frames != AudioSystem.NOT_SPECIFIED)
					in = new AudioInputStream(in, target, Math.round(frames * (double) target.getSampleRate() / f.getSampleRate()));
			}
			return in;
		} catch (IllegalArgumentException e) {
			IOException io = new IOException("Cannot convert " + in.getFormat() + " to " + target);
			io.initCause(e);
			throw io;
		}
	}

	/**
	 * Converts the entry's sound to the given recording quality and gives the entry the new WAV
	 * file. A sound already of that quality, or a quality that is not known, leaves the entry as
	 * it is.
	 */
	public static void resampleAudioEntry(AudioEntry entry, String quality) throws IOException {
		if (!VALUE_QUALITY_HIGH.equals(quality))
			return;
		File source = entry.getFile();
		AudioInputStream in = getAudioInputStream(source);
		try {
			AudioFormat f = in.getFormat();
			AudioFormat target = new AudioFormat(44100, 16, f.getChannels(), true, false);
			// The source is kept only if it is both in the target format and a .wav file. An AIFF
			// file already at 44.1 kHz is still rewritten as WAV.
			if (f.matches(target) && "wav".equalsIgnoreCase(MiscIO.getSuffix(source.getName())))
				return;
			File out = FileManager.createTempFile(-1, null, MiscIO.getFileNameWithoutSuffix(source), "wav", true);
			AudioSystem.write(convert(in, target), AudioFileFormat.Type.WAVE, out);
			entry.setFile(out);
		} finally {
			in.close();
		}
	}

	private static SourceDataLine openSourceLine(AudioFormat format) throws LineUnavailableException {
		SourceDataLine line = hasLines(false) ? AudioSystem.getSourceDataLine(format) : new StandInLine(false);
		// The line buffer holds a quarter second. At 44100 Hz with 4-byte frames, that is 11025
		// frames, or 44100 bytes.
		line.open(format, (int) (format.getFrameRate() / 4) * format.getFrameSize());
		line.start();
		return line;
	}

	static TargetDataLine openTargetLine(AudioFormat format) throws LineUnavailableException {
		TargetDataLine line = hasLines(true) ? AudioSystem.getTargetDataLine(format) : new StandInLine(true);
		line.open(format);
		line.start();
		return line;
	}

	/**
	 * The playback is registered before any waiting or line opening, so a stop during those steps
	 * is seen.
	 */
	private static Playback begin(Object owner) {
		Playback p = new Playback();
		synchronized (playbacks) {
			List<Playback> list = playbacks.get(owner);
			if (list == null)
				playbacks.put(owner, list = new ArrayList<Playback>());
			list.add(p);
		}
		return p;
	}

	private static void end(Object owner, Playback p, SourceDataLine line) {
		if (line != null) {
			// A stopped playback drops the sound still queued in the line, so the sound ends at
			// once instead of playing out.
			if (p.stopped)
				line.flush();
			line.close();
		}
		synchronized (playbacks) {
			List<Playback> list = playbacks.get(owner);
			if (list != null && list.remove(p) && list.isEmpty())
				playbacks.remove(owner);
		}
	}

	/**
	 * Stops, soon after, every sound playing for that owner (an entry, a track, a talking
	 * interface).
	 */
	public static void stop(Object owner) {
		synchronized (playbacks) {
			List<Playback> list = playbacks.get(owner);
			// This only sets flags. Each playing thread notices at its next sleep or chunk, so
			// sound stops up to one chunk later.
			for (int i = 0; list != null && i < list.size(); i++)
				list.get(i).stopped = true;
		}
	}

	/**
	 * Plays the entry as the plan says, from the plan's start, and returns when it has played or
	 * {@link #stop(Object)} stopped it.
	 * 
	 * @param listener hears the progress while it plays; may be null
	 */
	public static void play(AudioEntry entry, AudioPlaybackPlan plan, AudioPlaybackPlan.PlaybackIterationListener listener) {
		play(entry, plan, System.currentTimeMillis(), listener);
	}

	/**
	 * Plays a plan whose time zero is the given system time (in milliseconds): sound planned
	 * for later waits for its time, sound planned for the past is skipped. Returns when it has
	 * played or the owner was stopped.
	 */
	static void play(Object owner, AudioPlaybackPlan plan, long systemTime, AudioPlaybackPlan.PlaybackIterationListener listener) {
		Playback p = begin(owner);
		SourceDataLine line = null;
		try {
			// Playback starts at the later of the plan start and the time already passed. If
			// systemTime was 2 s ago and the plan starts at 0.5, it starts at 2.0. If the plan
			// starts at 5, it waits until systemTime + 5000.
			double from = Math.max(plan.getStartTime(), (System.currentTimeMillis() - systemTime) / 1000.0);
			long startMillis = systemTime + (long) (from * 1000);
			while (!p.stopped && System.currentTimeMillis() < startMillis)
				Thread.sleep(Math.min(10, startMillis - System.currentTimeMillis()) + 1);
			if (p.stopped || from >= plan.getEndTime())
				return;
			AudioFormat format = AudioPlaybackPlan.FORMAT;
			float rate = format.getFrameRate();
			line = openSourceLine(format);
			// Two floats and four bytes per frame: the conversion below writes FORMAT as
			// 2-channel, 16-bit, little-endian.
			float[] mix = new float[CHUNK * 2];
			byte[] bytes = new byte[CHUNK * 4];
			long written = 0;
			double time = from;
			while (!p.stopped && time < plan.getEndTime()) {
				// The last chunk is cut to the frames left before the plan's end, rounded up.
				int frames = (int) Math.min(CHUNK, Math.ceil((plan.getEndTime() - time) * rate));
				plan.mix(time, mix, frames);
				for (int i = 0; i < frames * 2; i++) {
					// Samples are clamped to -1..1 before scaling, so loud mixes clip instead of
					// wrapping. For example, 0.5 becomes 16384.
					int v = Math.round(Math.max(-1f, Math.min(1f, mix[i])) * 32767);
					bytes[2 * i] = (byte) v;
					bytes[2 * i + 1] = (byte) (v >> 8);
				}
				line.write(bytes, 0, frames * 4);
				written += frames;
				// Time comes from the total frame count rather than a running sum, so rounding
				// does not add up over a long play.
				time = from + written / rate;
				if (listener != null) {
					// The line's frame position counts frames actually played, behind what was
					// written by the buffered amount, so the listener gets what is being heard.
					double played = from + line.getLongFramePosition() / rate;
					AudioPlaybackPlan.PlaybackIteration it = plan.getIteration(played);
					if (it != null)
						listener.playbackUpdate(it, it.getAudioTime(played), played);
				}
			}
			if (!p.stopped)
				line.drain();
		} catch (LineUnavailableException e) {
			ErrorManager.println(e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, which the sleep had cleared.
			Thread.currentThread().interrupt();
		} finally {
			end(owner, p, line);
		}
	}

	/**
	 * Plays sound for that owner and returns when it has played or {@link #stop(Object)}
	 * stopped it.
	 */
	public static void play(Object owner, AudioInputStream in) throws IOException, LineUnavailableException {
		Playback p = begin(owner);
		SourceDataLine line = null;
		try {
			line = openSourceLine(in.getFormat());
			int frameSize = in.getFormat().getFrameSize();
			byte[] b = new byte[CHUNK * frameSize];
			for (int n; !p.stopped && (n = in.read(b)) > 0;)
				line.write(b, 0, n - n % frameSize);
			if (!p.stopped)
				line.drain();
		} finally {
			end(owner, p, line);
		}
	}
}

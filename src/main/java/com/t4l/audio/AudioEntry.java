package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.tree.DocumentNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * A sound placed in time: on an audio track of an animation, or on a page. It keeps the sound
 * file's data (so the sound is saved in the document) and plays part of the sound, the clip,
 * for its duration: looping the clip to fill a longer duration, or else stretching it. All
 * times are in seconds; the clip and fade points are positions in the sound.
 */
public class AudioEntry extends DocumentNode {
	public static final String KEY_FILE = "file";
	public static final String KEY_DATA = "data";
	public static final String KEY_ORIGINAL_FILE = "originalFile";
	public static final String KEY_START_TIME = "startTime";
	public static final String KEY_DURATION = "duration";
	public static final String KEY_NATURAL_DURATION = "naturalDuration";
	public static final String KEY_VOLUME = "volume";
	/** The volume the entry was made with, which restoring the entry goes back to. */
	public static final String KEY_ORIGINAL_VOLUME = "originalVolume";
	public static final String KEY_CLIP_START = "clipStart";
	public static final String KEY_CLIP_END = "clipEnd";
	/** The point where the fade in, from the clip start, reaches full volume. */
	public static final String KEY_FADE_IN = "fadeIn";
	/** The point where the fade out, to the clip end, begins. */
	public static final String KEY_FADE_OUT = "fadeOut";
	public static final String KEY_LOOPING = "looping";
	public static final String KEY_DUCKING = "ducking";

	/** Entries are made at full volume. */
	private static final float FULL_VOLUME = 1f;
	private static final String WRITTEN_FILE = "writtenFile";

	protected AudioEntry() {
	}

	/**
	 * An entry at time 0 named after the file.
	 * 
	 * @throws IOException if the file cannot be read as sound
	 */
	public AudioEntry(File file) throws IOException {
		this(0, file, MiscIO.getFileNameWithoutSuffix(file));
	}

	/**
	 * An entry as long as its sound.
	 * 
	 * @throws IOException if the file cannot be read as sound
	 */
	public AudioEntry(double startTime, File file, String name) throws IOException {
		// Here an undecodable file throws at once; the four-argument constructor instead keeps it.
		this(startTime, file, name, AudioUtilities.getDuration(file));
	}

	/**
	 * An entry of the given duration; a duration of 0 or less takes the sound's own length. A
	 * file whose sound cannot be decoded here is kept, its length taken to be that duration.
	 * 
	 * @throws IOException if the file cannot be read
	 */
	public AudioEntry(double startTime, File file, String name, double duration) throws IOException {
		// Reading the data comes first, so a file that cannot be read leaves nothing half set.
		setFile(file);
		setName(name);
		setStartTime(startTime);
		double natural;
		try {
			natural = AudioUtilities.getDuration(file);
		} catch (IOException e) {
			// An undecodable sound takes the given duration as its length, or 0 when that is
			// negative.
			natural = Math.max(0, duration);
		}
		setValue(KEY_NATURAL_DURATION, natural);
		setValue(KEY_DURATION, duration > 0 ? duration : natural);
		// No volume is set yet, so this records full volume.
		setValue(KEY_ORIGINAL_VOLUME, getVolume());
	}

	private double getNumber(String key, double defaultValue) {
		Object v = getValue(key);
		return v instanceof Number ? ((Number) v).doubleValue() : defaultValue;
	}

	/**
	 * The sound file. When the file named is gone (the entry was opened from a document), the
	 * kept data is written to a temporary file, which is returned from then on.
	 */
	public File getFile() {
		File file = (File) getValue(KEY_FILE);
		byte[] data = (byte[]) getValue(KEY_DATA);
		// The named file is trusted when it exists and matches the kept data's length; only the
		// length is compared.
		if (data == null || (file != null && file.isFile() && file.length() == data.length))
			return file;
		// Synchronized so two callers do not each write their own temporary copy.
		synchronized (this) {
			File written = (File) getTransientValue(WRITTEN_FILE);
			// Written again when the temporary copy has been deleted.
			if (written == null || !written.isFile()) {
				String name = file == null ? "sound" : file.getName();
				try {
					written = FileManager.createTempFile(data.length, null, MiscIO.getFileNameWithoutSuffix(name), MiscIO.getSuffix(name), true);
					OutputStream out = new FileOutputStream(written);
					try {
						out.write(data);
					} finally {
						out.close();
					}
				} catch (IOException e) {
					ErrorManager.println(e);
					// On failure the named file is returned, and the next call tries writing
					// again.
					return file;
				}
				setTransientValue(WRITTEN_FILE, written);
			}
			return written;
		}
	}

	/**
	 * Replaces the sound file by another of the same sound (converted or resampled); the first
	 * file stays the original file.
	 */
	public void setFile(File file) throws IOException {
		// Read before anything changes, so a failing read leaves the entry as it was.
		byte[] data = Files.readAllBytes(file.toPath());
		// Only the first replacement records the original; later replacements keep it.
		if (getValue(KEY_FILE) != null && getValue(KEY_ORIGINAL_FILE) == null)
			setValue(KEY_ORIGINAL_FILE, getFile());
		// Dropped so getFile does not return the copy of the previous sound.
		setTransientValue(WRITTEN_FILE, null);
		setValue(KEY_FILE, file);
		setValue(KEY_DATA, data);
	}

	/** The file this entry was made with; the same object as getFile() until that is replaced. */
	public File getOriginalFile() {
		File f = (File) getValue(KEY_ORIGINAL_FILE);
		return f == null ? getFile() : f;
	}

	public double getStartTime() {
		return getNumber(KEY_START_TIME, 0);
	}

	public void setStartTime(double startTime) {
		setValue(KEY_START_TIME, startTime);
	}

	/** How long the entry plays. */
	public double getDuration() {
		// Without a duration the entry plays the whole sound.
		return getNumber(KEY_DURATION, getNaturalDuration());
	}

	/** The length of the whole sound. */
	public double getNaturalDuration() {
		return getNumber(KEY_NATURAL_DURATION, 0);
	}

	/** The volume, from 0 (silent) to 1 (full). */
	public float getVolume() {
		return (float) getNumber(KEY_VOLUME, FULL_VOLUME);
	}

	/** The volume the entry was made with (full volume for entries saved without it). */
	public Float getOriginalVolume() {
		return (float) getNumber(KEY_ORIGINAL_VOLUME, FULL_VOLUME);
	}

	public double getClipStartTime() {
		return getNumber(KEY_CLIP_START, 0);
	}

	public double getClipEndTime() {
		// Without a clip end the clip runs to the end of the sound.
		return getNumber(KEY_CLIP_END, getNaturalDuration());
	}

	/** The point where the fade in reaches full volume; the clip start when there is none. */
	public Double getFadeInTime() {
		return getNumber(KEY_FADE_IN, getClipStartTime());
	}

	/** The point where the fade out begins; the clip end when there is none. */
	public Double getFadeOutTime() {
		return getNumber(KEY_FADE_OUT, getClipEndTime());
	}

	/** Whether the clip repeats to fill the duration (else it is stretched); true unless set. */
	public boolean isLooping() {
		// Entries without the value loop.
		return !Boolean.FALSE.equals(getValue(KEY_LOOPING));
	}

	public void setLooping(boolean looping) {
		setValue(KEY_LOOPING, Boolean.valueOf(looping));
	}

	/** Whether this sound is lowered while the other tracks play. */
	public boolean isDucking() {
		// Entries without the value do not duck.
		return Boolean.TRUE.equals(getValue(KEY_DUCKING));
	}

	/** Only sounds of the background track (the last track) are lowered under the others. */
	public boolean isDuckingSupported() {
		DocumentNode parent = getParent();
		return parent instanceof AudioTrack && ((AudioTrack) parent).isBackgroundTrack();
	}

	/**
	 * Plays this entry and returns when it has played or is stopped.
	 * 
	 * @param systemTime the time (in milliseconds) that is time zero of the entry's track
	 * @param atStartTime whether the entry begins at its start time after time zero, or at time
	 *            zero itself
	 */
	public void play(long systemTime, boolean atStartTime) {
		AudioUtilities.play(this, new AudioPlaybackPlan(this, atStartTime), systemTime, null);
	}

	public void stop() {
		AudioUtilities.stop(this);
	}

	public void stopPlaying() {
		AudioUtilities.stop(this);
	}
}

package com.t4l.animation;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

import java.awt.Component;
import java.io.File;

/**
 * Reads frames from movie files and writes animations as movies, for the file suffixes it names.
 * {@link MovieUtilities} keeps the toolkits that work on this machine.
 */
public interface MovieToolkit {
	/**
	 * What a movie is made for; each gives its own size and frame rate.
	 */
	enum ExportType {
		/** Half size at 12 frames a second, to send by mail. */
		EMAIL(.5, 12),
		/** At most 640 pixels wide at 15 frames a second, for web pages. */
		WEB(640, 15),
		/** The animation's own size at 30 frames a second. */
		FULL(1, 30);

		private final double scale;
		private final int frameRate;

		/** @param scale a factor of the animation's size (at most 1), or the largest width */
		private ExportType(double scale, int frameRate) {
			this.scale = scale;
			this.frameRate = frameRate;
		}

		public int getFrameRate() {
			return frameRate;
		}

		/** The movie's width for an animation of that width. */
		public int getWidth(int animationWidth) {
			// A scale above 1 is a largest width. With WEB, 1000 becomes 640 and 500 stays 500.
			// With EMAIL, 801 becomes round(400.5) = 401.
			return scale > 1 ? (int) Math.min(animationWidth, scale) : (int) Math.round(animationWidth * scale);
		}

		public String toString() {
			// The shown name is looked up by the constant's name, so renaming a constant needs a
			// new string key.
			return com.t4l.util.Strings.Get("MovieToolkit.ExportType." + name());
		}
	}

	/** An importer of the file's frames, or null if this toolkit cannot read it. */
	FrameImporter getFrameImporter(File file);

	/**
	 * Writes the animation as a movie of that suffix into a new temporary file.
	 * 
	 * @param prefs where the settings chosen in {@link #showSettingsDialog} are kept
	 * @param host the component dialogs are shown over, or null
	 * @return the file written, or null if this toolkit writes no movies
	 */
	File exportMovie(Animation animation, TaskDescription taskDescription, String fileSuffix, ExportType type, PreferenceManager prefs,
			Component host) throws MovieExportException;

	String[] getWriteableFileSuffixes();

	String[] getReadableFileSuffixes();

	/**
	 * Lets the user change the settings of movies of that suffix and type, kept in the
	 * preferences.
	 * 
	 * @return false if the user cancelled (or there is nothing to set)
	 */
	boolean showSettingsDialog(String fileSuffix, ExportType type, Component host, Animation animation, PreferenceManager prefs);
}

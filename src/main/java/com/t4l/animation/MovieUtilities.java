package com.t4l.animation;

import com.t4l.animation.export.BricAnimationExporter;
import com.t4l.io.SuffixFileFilter;
import com.t4l.jfx.JFXMovieToolkit;
import com.t4l.util.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The movie toolkits that work on this machine: the program's own one always, and the JavaFX
 * media one where JavaFX media is installed.
 */
public class MovieUtilities {
	private static final List<MovieToolkit> toolkits = new ArrayList<MovieToolkit>();

	/** Finds the toolkits; calling it again changes nothing. */
	public static synchronized void initialize() {
		// Once the list is filled, calling this again returns at once; the lock keeps two threads
		// from filling it twice.
		if (!toolkits.isEmpty())
			return;
		// The program's own toolkit comes first, so it is chosen for any suffix both toolkits
		// write.
		toolkits.add(new BricAnimationExporter());
		if (isJavaFXMediaAvailable())
			toolkits.add(new JFXMovieToolkit());
	}

	private static boolean isJavaFXMediaAvailable() {
		try {
			// Any Throwable, including a class that fails to link, counts as JavaFX media being
			// absent.
			Class.forName("javafx.scene.media.Media");
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public static synchronized MovieToolkit[] getToolkits() {
		initialize();
		// Callers get a copy of the list, not the list itself.
		return toolkits.toArray(new MovieToolkit[toolkits.size()]);
	}

	/** Whether a toolkit here writes movies of that suffix. */
	public static boolean isAvailable(String fileSuffix) {
		return getWritingToolkit(fileSuffix) != null;
	}

	/** The first toolkit that writes movies of that suffix, or null. */
	public static MovieToolkit getWritingToolkit(String fileSuffix) {
		for (MovieToolkit t : getToolkits()) {
			for (String s : t.getWriteableFileSuffixes()) {
				// Suffixes match regardless of case.
				if (s.equalsIgnoreCase(fileSuffix))
					return t;
			}
		}
		return null;
	}

	/** The suffixes of the movies written here, in the toolkits' order. */
	public static String[] getWriteableFileSuffixes() {
		// The linked set drops suffixes that two toolkits both give and keeps the first one's
		// order.
		Set<String> set = new LinkedHashSet<String>();
		for (MovieToolkit t : getToolkits())
			set.addAll(Arrays.asList(t.getWriteableFileSuffixes()));
		return set.toArray(new String[set.size()]);
	}

	/** The frames of the file, from the first toolkit that reads it, or null if none does. */
	public static FrameImporter getFrameImporter(File file) {
		for (MovieToolkit t : getToolkits()) {
			FrameImporter i = t.getFrameImporter(file);
			if (i != null)
				return i;
		}
		return null;
	}

	/** A filter of the movie files read here. */
	public static SuffixFileFilter getFilenameFilter() {
		Set<String> set = new LinkedHashSet<String>();
		for (MovieToolkit t : getToolkits())
			set.addAll(Arrays.asList(t.getReadableFileSuffixes()));
		return new SuffixFileFilter(set.toArray(new String[set.size()]), Strings.Get("MovieUtilities.MovieFiles"));
	}
}

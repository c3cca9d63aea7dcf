/*
 * Serves as a read-only movie toolkit: frame import, export and the settings dialog return null,
 * false or nothing. Readable suffixes merge the built-in m4v and mp4 with those of the QTKit and
 * WMF converters where the platform supports them. isFileSupported decides whether a video can be
 * used as is, and convertToMP4 turns a file into a temporary MP4 through the exporter's shared
 * converter.
 */
package com.t4l.jfx;

import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieExportException;
import com.t4l.animation.MovieToolkit;
import com.t4l.animation.export.BricAnimationExporter;
import com.t4l.io.AbstractFileConverter;
import com.t4l.io.FileManager;
import com.t4l.io.IsoUtils;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTKitFileConverter;
import com.t4l.swing.TaskDescription;
import com.t4l.win.WMFFileConverter;

import java.awt.Component;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class JFXMovieToolkit implements MovieToolkit {
	/**
	 * Base suffixes in lower case; getSupportedFileSuffixes hands out copies so callers cannot
	 * change this array.
	 */
	private static String[] supportedFiles = { "m4v", "mp4" };

	public FrameImporter getFrameImporter(File file) {
		return null;
	}
	
	
	public File exportMovie(Animation animation, TaskDescription taskDescription,
			String fileSuffix, ExportType type, PreferenceManager prefs, Component host) throws MovieExportException {
		return null;
	}

	public String[] getWriteableFileSuffixes() {
		return new String[] {};
	}

	public String[] getReadableFileSuffixes() {
		return getSupportedReadableFileSuffixes();
	}

	public boolean showSettingsDialog(String fileSuffix, ExportType type,
			Component host, Animation animation, PreferenceManager prefs) {
		return false;
	}

	public static String[] getSupportedReadableFileSuffixes() {
		// A TreeSet drops suffixes repeated across sources and returns them sorted.
		Set<String> set = new TreeSet<String>();

		for (String s : supportedFiles) {
			set.add(s);
		}

		if (QTKitFileConverter.isPlatformSupported()) {
			for (String s : QTKitFileConverter.getSupportedFiles()) {
				set.add(s);
			}
		}

		if (WMFFileConverter.isPlatformSupported()) {
			for (String s : WMFFileConverter.getSupportedFiles()) {
				set.add(s);
			}
		}
		return set.toArray(new String[set.size()]);
	}

	/**
	 * Returns a copy of the file suffixes directly supported by this
	 * MovieToolkit.
	 */
	public static String[] getSupportedFileSuffixes() {
		String[] copy = new String[supportedFiles.length];
		System.arraycopy(supportedFiles, 0, copy, 0, supportedFiles.length);
		return copy;
	}
	

	/**
	 * True only if the suffix is m4v or mp4 in any case, the Incoming.Video.Conversion preference
	 * (default MP4) is not All, and IsoUtils reports a supported codec. Example: clip.MP4 with the
	 * default goes on to the codec check, while the preference All gives false.
	 */
	public static boolean isFileSupported(File mediaFile) {
		String suffix = MiscIO.getSuffix(mediaFile);
		
		List<String> supportedFiles = Arrays.asList(getSupportedFileSuffixes());
		if (!supportedFiles.contains(suffix.toLowerCase())) {
			return false;
		}

		// look for user preference whether to convert all files, 
		// or just files that are not supported
		String pref = PreferenceManager.roaming.getString("Incoming.Video.Conversion", "MP4");
		if (pref.equals("All")) {
			// convert all files
			return false;
		}
		
		// return whether the MP4/M4V file has a supported codec
		return IsoUtils.isSupportedMP4orM4V(mediaFile);
	}

	/**
	 * Needs an existing, non-empty file; otherwise it logs the path and throws
	 * IllegalArgumentException. It returns null when the converter does not support the platform
	 * and wraps any other failure in RuntimeException.
	 */
	public static File convertToMP4(File file, TaskDescription taskDescription) {
		if (!file.exists()) {
			System.err.println("JFXMovieToolkit: convertToMP4 file="+file.getAbsolutePath());
			throw new IllegalArgumentException();
		}
		if (file.length() == 0) {
			System.err.println("JFXMovieToolkit: convertToMP4 file="+file.getAbsolutePath());
			throw new IllegalArgumentException();
		}
		try {
			TaskDescription conversionTaskDescription = taskDescription;
			if (conversionTaskDescription == null) {
				conversionTaskDescription = new TaskDescription();
			}
			
			try {
				// Tries to make a subtask of the caller's description; with a null taskDescription
				// this throws, the error is swallowed, and the new description made above is kept.
				conversionTaskDescription = taskDescription.createSubTask();
			} catch (Throwable t) {
			}
			conversionTaskDescription.setIndeterminate(false);
			
	    AbstractFileConverter converter = BricAnimationExporter.converter;
	    if (!converter.isSupportedPlatform()) {
	    	return null;
	    }

			conversionTaskDescription.setNote(converter.getTaskDescriptionNote());
			
			// The temporary mp4 destination is created on disk before the converter writes to it.
			File destFile = FileManager.createTempFile(-1, null, "converted", "mp4", true);
			destFile.createNewFile();
			
			converter.convert(file, destFile, "", conversionTaskDescription);
			
			return destFile;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}


}

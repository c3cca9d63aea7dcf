package com.t4l.io;

import java.io.File;

/**
 * Finds the user's iTunes library, described by the XML file iTunes keeps in its music folder.
 */
public class ITunesUtilities {
	private static File libraryXML;

	/** Looks up the library again and remembers where its description is. */
	public static synchronized void initialize() {
		libraryXML = findLibraryXML();
		if (libraryXML != null)
			System.out.println("iTunes library: " + libraryXML);
	}

	/** Whether an iTunes library with a readable description exists for this user. */
	public static synchronized boolean isITunesAvailable() {
		// A remembered file that can no longer be read is looked up again, so a library moved or
		// made since is found.
		if (libraryXML == null || !libraryXML.canRead())
			libraryXML = findLibraryXML();
		return libraryXML != null;
	}

	private static File findLibraryXML() {
		String home = System.getProperty("user.home");
		// Tried in order under the home folder: "Music/iTunes", then "My Documents/My
		// Music/iTunes", then "My Music/iTunes". In each folder, the first readable name wins.
		String[] folders = { "Music", "My Documents" + File.separator + "My Music", "My Music" };
		String[] names = { "iTunes Music Library.xml", "iTunes Library.xml" };
		for (int i = 0; i < folders.length; i++) {
			File iTunes = new File(new File(home, folders[i]), "iTunes");
			for (int j = 0; j < names.length; j++) {
				File f = new File(iTunes, names[j]);
				if (f.isFile() && f.canRead())
					return f;
			}
		}
		return null;
	}
}

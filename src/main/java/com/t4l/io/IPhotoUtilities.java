package com.t4l.io;

import java.io.File;

/**
 * Finds the user's iPhoto library, whose album list is the file "AlbumData.xml" inside it.
 */
public class IPhotoUtilities {
	private static File albumData;

	/** Looks up the library again and remembers where its album list is. */
	public static synchronized void initialize() {
		albumData = findAlbumData();
		if (albumData != null)
			System.out.println("iPhoto library: " + albumData.getParent());
	}

	/** Whether an iPhoto library with a readable album list exists for this user. */
	public static synchronized boolean isIPhotoAvailable() {
		// A remembered file that can no longer be read is looked up again, so a library moved or
		// made since is found.
		if (albumData == null || !albumData.canRead())
			albumData = findAlbumData();
		return albumData != null;
	}

	private static File findAlbumData() {
		File pictures = new File(System.getProperty("user.home"), "Pictures");
		// Both library names are tried in this order, and the first readable album list wins.
		String[] libraries = { "iPhoto Library", "iPhoto Library.photolibrary" };
		for (int i = 0; i < libraries.length; i++) {
			File f = new File(new File(pictures, libraries[i]), "AlbumData.xml");
			if (f.isFile() && f.canRead())
				return f;
		}
		return null;
	}
}

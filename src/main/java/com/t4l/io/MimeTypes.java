/*
 * Maps a file name to a MIME type by looking its suffix up in a fixed table filled once when the
 * class loads, then asking the platform's file name map, and falling back to
 * "application/octet-stream" when neither knows the name.
 */
package com.t4l.io;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * Maps file names to MIME types by suffix.
 */
public class MimeTypes {
	/**
	 * Keys are stored in lowercase, so a match depends on the exact suffix MiscIO.getSuffix
	 * returns.
	 */
	private static final Map<String, String> TYPES = new HashMap<String, String>();

	static {
		// Suffix and type alternate, so the array must keep an even length; entries 0 and 1 become
		// TYPES.put("jpg", "image/jpeg").
		String[] table = {
				"jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
				"bmp", "image/bmp", "tif", "image/tiff", "tiff", "image/tiff", "svg", "image/svg+xml",
				"wav", "audio/x-wav", "mp3", "audio/mpeg", "m4a", "audio/mp4", "aif", "audio/x-aiff",
				"aiff", "audio/x-aiff", "mid", "audio/midi", "ogg", "audio/ogg",
				"mov", "video/quicktime", "mp4", "video/mp4", "m4v", "video/x-m4v", "avi", "video/x-msvideo",
				"wmv", "video/x-ms-wmv", "webm", "video/webm", "ogv", "video/ogg",
				"swf", "application/x-shockwave-flash", "pdf", "application/pdf", "zip", "application/zip",
				"epub", "application/epub+zip", "html", "text/html", "htm", "text/html",
				"xhtml", "application/xhtml+xml", "css", "text/css", "js", "application/javascript",
				"xml", "application/xml", "txt", "text/plain", "rtf", "application/rtf" };
		for (int i = 0; i < table.length; i += 2)
			TYPES.put(table[i], table[i + 1]);
	}

	/**
	 * The MIME type for a file's suffix, such as "image/png"; "application/octet-stream" when the
	 * suffix is unknown.
	 */
	public static String getMimeType(File file) {
		return getMimeType(file.getName());
	}

	static String getMimeType(String name) {
		String type = TYPES.get(MiscIO.getSuffix(name, true));
		// The table takes priority; the platform map sees the whole name only when the table has
		// no entry.
		if (type == null)
			type = URLConnection.getFileNameMap().getContentTypeFor(name);
		return type == null ? "application/octet-stream" : type;
	}
}

package com.t4l.io;

import com.t4l.net.AuthenticatingURL;
import com.t4l.swing.TaskDescription;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.util.Hashtable;
import java.util.zip.CRC32;

/**
 * File and stream chores: copying, downloading, reading and naming files.
 */
public class MiscIO {
	private static final int BUFFER_SIZE = 64 * 1024;

	/** Milliseconds a connection may take to open, and to deliver more data, before it fails. */
	private static final int TIMEOUT = 30000;

	/**
	 * Prepares downloads: cookies a server sets (such as a login session) are kept for later
	 * requests to it, unless another cookie store is installed already.
	 */
	public static void initialize() {
		if (CookieHandler.getDefault() == null)
			CookieHandler.setDefault(new CookieManager());
	}

	/**
	 * Copies a file, replacing the destination. A partial copy is deleted when the copy fails or
	 * is cancelled.
	 *
	 * @param taskDescription shows progress and can cancel the copy; may be null
	 * @param note the task's note while copying; may be null
	 */
	public static void copyFile(File source, File dest, TaskDescription taskDescription, String note) throws IOException {
		if (source.getCanonicalFile().equals(dest.getCanonicalFile()))
			return;
		if (taskDescription != null && note != null)
			taskDescription.setNote(note);
		InputStream in = new FileInputStream(source);
		try {
			save(dest, in, source.length(), taskDescription, source.getName());
		} finally {
			in.close();
		}
	}

	/**
	 * Reads a URL into memory.
	 *
	 * @param taskDescription shows progress and can cancel; may be null
	 * @param useCaches whether a copy cached on the way may be used instead of asking the server
	 */
	public static byte[] download(AuthenticatingURL url, TaskDescription taskDescription, boolean useCaches) throws IOException {
		URLConnection c = url.openConnection();
		c.setUseCaches(useCaches);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = open(c);
		try {
			copy(in, out, c.getContentLengthLong(), taskDescription);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	/**
	 * Downloads a URL to a file, showing progress. A partial file is deleted when the download
	 * fails or is cancelled; a server's error answer fails it.
	 *
	 * @param dest the file to write, or null for a new temporary file named after the URL
	 * @return the file written
	 */
	public static File downloadURL(URL url, File dest, TaskDescription taskDescription) throws IOException {
		return download(url.openConnection(), getFileName(url), dest, taskDescription);
	}

	/** Downloads a URL, with the credentials it holds, to a new temporary file named after it. */
	public static File downloadURLToTempFile(AuthenticatingURL url, TaskDescription taskDescription) throws IOException {
		return download(url.openConnection(), getFileName(url.getURI().toURL()), null, taskDescription);
	}

	private static File download(URLConnection c, String name, File dest, TaskDescription taskDescription) throws IOException {
		InputStream in = open(c);
		try {
			if (dest == null) {
				dest = FileManager.createTempFile(c.getContentLengthLong(), null,
						getFileNameWithoutSuffix(name), getSuffix(name), true);
			}
			save(dest, in, c.getContentLengthLong(), taskDescription, c.getURL().toString());
		} finally {
			in.close();
		}
		return dest;
	}

	/** Connects, failing with the server's answer when it is an error. */
	private static InputStream open(URLConnection c) throws IOException {
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		if (c instanceof HttpURLConnection) {
			HttpURLConnection http = (HttpURLConnection) c;
			int code = http.getResponseCode();
			if (code >= 400) {
				http.disconnect();
				throw new IOException("HTTP " + code + " " + http.getResponseMessage() + ": " + c.getURL());
			}
		}
		return c.getInputStream();
	}

	/** The CRC-32 checksum of a stream's contents, read to its end. */
	public static long getCRC(InputStream in) throws IOException {
		CRC32 crc = new CRC32();
		byte[] buf = new byte[BUFFER_SIZE];
		for (int n = in.read(buf); n != -1; n = in.read(buf))
			crc.update(buf, 0, n);
		return crc.getValue();
	}

	/** The CRC-32 checksum of a file's contents. */
	public static long getCRC(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return getCRC(in);
		} finally {
			in.close();
		}
	}

	/** The last name in a URL's path, decoded ("My%20Photo.jpg" gives "My Photo.jpg"). */
	public static String getFileName(URL url) {
		String path = url.getPath();
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		String name = path.substring(path.lastIndexOf('/') + 1);
		try {
			return URLDecoder.decode(name.replace("+", "%2B"), "UTF-8");
		} catch (IllegalArgumentException e) {
			return name;
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static String getFileNameWithoutSuffix(File file) {
		return getFileNameWithoutSuffix(file.getName());
	}

	/**
	 * The last name in a path without its suffix: "images/Photo.1.jpg" gives "Photo.1". A name that
	 * starts with its only dot (".htaccess") is kept whole.
	 */
	public static String getFileNameWithoutSuffix(String name) {
		name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		int i = name.lastIndexOf('.');
		return i > 0 ? name.substring(0, i) : name;
	}

	/**
	 * The type of a file: its suffix, or, for a file without one, the type its first bytes show
	 * ("jpg", "png", "gif", "bmp", "tif", "wav", "avi", "mp3", "mov", "mp4", "swf", "pdf", "zip");
	 * "" if neither tells.
	 *
	 * @param lowerCase whether the type is given in lower case
	 */
	public static String getFileType(File file, boolean lowerCase) {
		String type = getSuffix(file.getName(), lowerCase);
		if (type.length() == 0 && file.isFile()) {
			try {
				InputStream in = new FileInputStream(file);
				try {
					byte[] head = new byte[16];
					int n = 0;
					for (int r = 0; n < head.length && r != -1; n += Math.max(r, 0))
						r = in.read(head, n, head.length - n);
					type = sniff(head);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				type = "";
			}
		}
		return type;
	}

	/**
	 * The type of a URL's file: its suffix, or, when its path has none, the subtype of the type
	 * the server gives ("image/png" gives "png").
	 */
	public static String getFileType(URL url, boolean lowerCase) {
		String type = getSuffix(getFileName(url), lowerCase);
		if (type.length() == 0) {
			try {
				String mime = getMimeType(url.toString(), false);
				if (mime != null && mime.indexOf('/') >= 0)
					type = mime.substring(mime.indexOf('/') + 1);
			} catch (IOException e) {
				type = "";
			}
		}
		return type;
	}

	private static String sniff(byte[] h) throws UnsupportedEncodingException {
		String s = new String(h, "ISO-8859-1");
		if ((h[0] & 0xff) == 0xff && (h[1] & 0xff) == 0xd8)
			return "jpg";
		if (s.startsWith("\u0089PNG"))
			return "png";
		if (s.startsWith("GIF8"))
			return "gif";
		if (s.startsWith("BM"))
			return "bmp";
		if (s.startsWith("II*\0") || s.startsWith("MM\0*"))
			return "tif";
		if (s.startsWith("RIFF") && s.startsWith("WAVE", 8))
			return "wav";
		if (s.startsWith("RIFF") && s.startsWith("AVI ", 8))
			return "avi";
		if (s.startsWith("ID3") || ((h[0] & 0xff) == 0xff && (h[1] & 0xe0) == 0xe0))
			return "mp3";
		if (s.startsWith("ftypqt", 4) || s.startsWith("moov", 4) || s.startsWith("mdat", 4))
			return "mov";
		if (s.startsWith("ftyp", 4))
			return "mp4";
		if (s.startsWith("FWS") || s.startsWith("CWS") || s.startsWith("ZWS"))
			return "swf";
		if (s.startsWith("%PDF"))
			return "pdf";
		if (s.startsWith("PK\u0003\u0004"))
			return "zip";
		return "";
	}

	/**
	 * A file's name as a title: without its suffix, with underscores as spaces
	 * ("summer_trip_01.jpg" gives "summer trip 01").
	 */
	public static String getHumanReadableFileName(File file) {
		return getFileNameWithoutSuffix(file.getName()).replace('_', ' ').trim();
	}

	/**
	 * The name a folder shows to the user when the system stores it with a marker: a Mac folder
	 * "Shared.localized" shows as "Shared". Null when the name has no such marker.
	 */
	public static String getLocalizedName(String name) {
		String marker = ".localized";
		if (name != null && name.length() > marker.length() && name.endsWith(marker))
			return name.substring(0, name.length() - marker.length());
		return null;
	}

	/**
	 * A folder in the shared media folder (photos, clip art, tutorials ... installed with the
	 * program); it may not exist. Null when the media folder is unknown.
	 */
	public static File getMediaDirectory(String name) {
		String media;
		try {
			// Reached by name: the system configuration needs the application and the platform
			// classes, which the file chores here (also run in converters' child processes) must
			// not depend on.
			media = (String) Class.forName("com.t4l.SystemConfiguration").getField("mediaDirectory").get(null);
		} catch (Exception e) {
			throw new IllegalStateException("the system configuration is not available", e);
		}
		return media == null ? null : new File(media, name);
	}

	/**
	 * The type of a URL's content as its server gives it, such as "text/html"; null when the server
	 * gives none.
	 *
	 * @param includeParameters whether parameters such as "; charset=UTF-8" are kept
	 */
	public static String getMimeType(String url, boolean includeParameters) throws IOException {
		URLConnection c = new URL(url).openConnection();
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		if (c instanceof HttpURLConnection)
			((HttpURLConnection) c).setRequestMethod("HEAD");
		String type = c.getContentType();
		if (c instanceof HttpURLConnection)
			((HttpURLConnection) c).disconnect();
		else
			c.getInputStream().close();
		if (type != null && !includeParameters && type.indexOf(';') >= 0)
			type = type.substring(0, type.indexOf(';')).trim();
		return type;
	}

	public static String getSuffix(File file) {
		return getSuffix(file.getName(), false);
	}

	public static String getSuffix(String name) {
		return getSuffix(name, false);
	}

	/**
	 * The suffix of the last name in a path or URL, without its dot ("a/b.Jpg" gives "Jpg"); "" if
	 * it has none. A query or fragment after the name is ignored.
	 *
	 * @param lowerCase whether the suffix is given in lower case
	 */
	public static String getSuffix(String name, boolean lowerCase) {
		int end = name.length();
		if (name.indexOf("://") > 0 || name.startsWith("file:")) {
			for (char c : new char[] { '?', '#' }) {
				if (name.indexOf(c) >= 0)
					end = Math.min(end, name.indexOf(c));
			}
		}
		name = name.substring(Math.max(name.lastIndexOf('/', end - 1), name.lastIndexOf('\\', end - 1)) + 1, end);
		int i = name.lastIndexOf('.');
		String suffix = i > 0 ? name.substring(i + 1) : "";
		return lowerCase ? suffix.toLowerCase() : suffix;
	}

	/**
	 * A file that does not exist yet beside the given one: the file itself if it does not exist,
	 * else the same name with a number added ("report.zip", "report 2.zip", "report 3.zip" ...).
	 */
	public static File getUniqueFile(File file) {
		String name = getFileNameWithoutSuffix(file.getName());
		String suffix = getSuffix(file.getName());
		if (suffix.length() > 0)
			suffix = "." + suffix;
		File f = file;
		for (int i = 2; f.exists(); i++)
			f = new File(file.getParentFile(), name + " " + i + suffix);
		return f;
	}

	/**
	 * Whether a path is a folder.
	 *
	 * @param thorough whether names in the path may differ in case from those on disk (see
	 *            {@link BetterFile})
	 */
	public static boolean isDirectory(File file, boolean thorough) {
		if (file == null)
			return false;
		if (file.isDirectory())
			return true;
		if (!thorough)
			return false;
		BetterFile f = BetterFile.getBetterFile(file);
		return f.exists(true) && new File(f.getAbsolutePath()).isDirectory();
	}

	/**
	 * A name made safe for the web and other file systems: accents are dropped ("é" becomes "e"),
	 * and, if asked, every character but letters, digits, '.', '-' and '_' becomes '_'.
	 */
	public static String normalize(String name, boolean asciiOnly) {
		String s = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
		if (asciiOnly)
			s = s.replaceAll("[^A-Za-z0-9._-]", "_");
		return s;
	}

	/** Reads a URL's text, as UTF-8. */
	public static StringBuffer readFile(URL url) throws IOException {
		URLConnection c = url.openConnection();
		InputStream in = open(c);
		try {
			return new StringBuffer(read(in, "UTF-8"));
		} finally {
			in.close();
		}
	}

	static String read(InputStream in, String charset) throws IOException {
		Reader r = new InputStreamReader(in, charset);
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[8192];
		for (int n = r.read(buf); n != -1; n = r.read(buf))
			sb.append(buf, 0, n);
		return sb.toString();
	}

	/**
	 * Writes a stream to a file, replacing it; a partial file is deleted on failure.
	 *
	 * @param length the number of bytes the stream must give, or -1 to read it to its end
	 * @param description what is read, for the message when the stream ends early
	 */
	public static void readFileFromInputStream(File file, InputStream in, int length, String description) throws IOException {
		save(file, in, length, null, description);
	}

	/**
	 * Writes a stream to a file, failing if it gives fewer bytes than <code>length</code> (when
	 * known); the file is deleted when this fails or is cancelled.
	 */
	private static void save(File file, InputStream in, long length, TaskDescription taskDescription, String description)
			throws IOException {
		boolean done = false;
		OutputStream out = new FileOutputStream(file);
		try {
			long written = copy(in, out, length, taskDescription);
			if (length >= 0 && written < length)
				throw new IOException("Incomplete " + description + ": " + written + " of " + length + " bytes");
			done = true;
		} finally {
			out.close();
			if (!done)
				file.delete();
		}
	}

	/**
	 * Copies until the stream ends, or until <code>length</code> bytes when that is known (not
	 * negative), showing progress on a scale of 0 to 100 and checking for cancellation.
	 */
	private static long copy(InputStream in, OutputStream out, long length, TaskDescription taskDescription) throws IOException {
		if (taskDescription != null) {
			taskDescription.setIndeterminate(length <= 0);
			taskDescription.setMaximum(100);
			taskDescription.setProgress(0);
		}
		byte[] buf = new byte[BUFFER_SIZE];
		long total = 0;
		while (length < 0 || total < length) {
			int n = in.read(buf, 0, (int) (length < 0 ? buf.length : Math.min(buf.length, length - total)));
			if (n == -1)
				break;
			out.write(buf, 0, n);
			total += n;
			if (taskDescription != null) {
				taskDescription.checkCancellation();
				if (length > 0)
					taskDescription.setProgress((int) (100 * total / length));
			}
		}
		return total;
	}

	/**
	 * Reads "key=value" lines (or "key: value") into a table, trimming both; lines without a
	 * separator are skipped.
	 */
	public static Hashtable<String, String> readTable(String text) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		for (String line : text.split("\r\n|\r|\n")) {
			int i = line.indexOf('=');
			if (i < 0)
				i = line.indexOf(':');
			if (i > 0)
				table.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
		}
		return table;
	}

	/**
	 * Replaces a literal text.
	 *
	 * @param all whether every occurrence is replaced, or only the first
	 */
	public static String replaceText(String text, String find, String replace, boolean all) {
		if (find.length() == 0)
			return text;
		int i = text.indexOf(find);
		if (i < 0)
			return text;
		StringBuilder sb = new StringBuilder(text.length());
		int from = 0;
		while (i >= 0) {
			sb.append(text, from, i).append(replace);
			from = i + find.length();
			i = all ? text.indexOf(find, from) : -1;
		}
		return sb.append(text, from, text.length()).toString();
	}

	/** Copies a stream to its end (for a zip entry, the entry's end); neither stream is closed. */
	public static void write(InputStream in, OutputStream out) throws IOException {
		copy(in, out, -1, null);
	}

	/**
	 * Writes a file's contents to a stream.
	 *
	 * @param closeStream whether the stream is closed afterwards
	 * @param taskDescription shows progress and can cancel; may be null
	 */
	public static void writeFileToOutputStream(File file, OutputStream out, boolean closeStream, TaskDescription taskDescription) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			copy(in, out, file.length(), taskDescription);
		} finally {
			in.close();
			if (closeStream)
				out.close();
		}
	}
}

package com.t4l.export;

import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Where an export writes a site: a folder of files named by relative paths ("index.html",
 * "images/photo.jpg"), or a zip archive of them. An archive is put together in a temporary folder
 * and written when the destination is closed, with its "mimetype" entry first and uncompressed
 * (as EPUB books need).
 */
public class FolderWriterDestination {
	private final File target;
	private final boolean zip;
	private File folder;
	private boolean initialized;
	private String indexResourceName;

	/**
	 * @param target the folder, or the archive file when zip is true
	 */
	public FolderWriterDestination(File target, boolean zip) {
		this.target = target;
		this.zip = zip;
	}

	/** Whether the folder or archive was there before this export. */
	public boolean destinationExists() {
		return target.exists();
	}

	/** Starts a writing session. */
	public void open() throws IOException {
		if (zip) {
			// The temporary file is deleted so that mkdirs below can make a folder under its name.
			folder = FileManager.createTempFile();
			folder.delete();
		} else {
			folder = target;
		}
		if (!folder.isDirectory() && !folder.mkdirs())
			throw new IOException("cannot create the folder " + folder);
		initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	/** Ends the session; an archive is written now. */
	public void close() throws IOException {
		if (!initialized)
			return;
		// Cleared before the archive is written, so a second close does nothing even if writing
		// failed.
		initialized = false;
		if (zip) {
			writeZip();
			deleteAll(folder);
		}
	}

	private File file(String path) throws IOException {
		if (folder == null)
			throw new IOException("the destination " + target + " is not open");
		// Paths use "/" and are turned into the platform separator; "" names the folder itself.
		return new File(folder, path.replace('/', File.separatorChar));
	}

	/** Makes the root folder. */
	public void mkdir() throws IOException {
		mkdir("");
	}

	public void mkdir(String path) throws IOException {
		File f = file(path);
		if (!f.isDirectory() && !f.mkdirs())
			throw new IOException("cannot create the folder " + f);
	}

	public OutputStream getOutputStream(String path) throws IOException {
		File f = file(path);
		// Makes the missing folders of a nested path such as "images/photo.jpg"; if this fails,
		// the stream below fails to open.
		f.getParentFile().mkdirs();
		return new FileOutputStream(f);
	}

	/**
	 * A reader of a file the destination holds from an earlier export, or null if there is none
	 * (an archive is always written anew, so it offers none).
	 */
	public Reader getReader(String path) throws IOException {
		if (zip)
			return null;
		File f = file(path);
		return f.isFile() ? new FileReader(f) : null;
	}

	/** Copies a file into the destination under a path. */
	public void putFile(String path, File file, TaskDescription.SubTaskDescription task) throws IOException {
		OutputStream out = getOutputStream(path);
		try {
			MiscIO.writeFileToOutputStream(file, out, false, task);
		} finally {
			out.close();
		}
	}

	/** Deletes a file of the destination; null deletes the whole folder or archive. */
	public void delete(String path) throws IOException {
		if (path == null) {
			// For an archive, folder is the temporary folder and target is the archive file, so
			// both are removed; for a folder they are the same.
			if (folder != null)
				deleteAll(folder);
			if (target.exists())
				deleteAll(target);
		} else {
			file(path).delete();
		}
	}

	/** Names the page the site opens with. */
	public void setIndexResourceName(String name) {
		indexResourceName = name;
	}

	/** The page the site opens with (in a folder), the archive, or null before an index is named. */
	public URL getIndexURL() {
		if (indexResourceName == null)
			return null;
		try {
			File f = zip ? target : new File(target, indexResourceName.replace('/', File.separatorChar));
			return f.toURI().toURL();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The address of the folder, which links in feeds start with; null for an archive. */
	public URL getBaseURL() throws IOException {
		return zip ? null : target.toURI().toURL();
	}

	/** What pages add to the links of a site's files (as a key for a protected site); none here. */
	public String getURLExtension() {
		return "";
	}

	private void writeZip() throws IOException {
		List<String> names = new ArrayList<String>();
		collect(folder, "", names);
		// Sorting keeps the entry order the same from one export to the next; "mimetype" is then
		// moved to the front.
		Collections.sort(names);
		if (names.remove("mimetype"))
			names.add(0, "mimetype");
		// The archive is written to a ".part" file beside it and renamed onto target, so an
		// earlier archive is replaced only once the new one is complete.
		File temp = new File(target.getPath() + ".part");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(temp));
		try {
			for (String name : names) {
				File f = file(name);
				ZipEntry e = new ZipEntry(name);
				// A STORED entry needs its size and CRC set before putNextEntry, or
				// ZipOutputStream throws.
				if (name.equals("mimetype")) {
					e.setMethod(ZipEntry.STORED);
					e.setSize(f.length());
					e.setCrc(crc(f));
				}
				out.putNextEntry(e);
				MiscIO.writeFileToOutputStream(f, out, false, null);
				out.closeEntry();
			}
		} finally {
			out.close();
		}
		if (target.exists() && !target.delete())
			throw new IOException("cannot replace " + target);
		if (!temp.renameTo(target))
			throw new IOException("cannot write " + target);
	}

	/**
	 * Children are deleted first, because File.delete fails on a folder that is not empty;
	 * listFiles gives null for a plain file.
	 */
	private static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children)
				deleteAll(c);
		}
		f.delete();
	}

	/**
	 * Names are joined with "/" on every platform, as zip entry names require.
	 */
	private static void collect(File dir, String prefix, List<String> names) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				collect(f, prefix + f.getName() + "/", names);
			else
				names.add(prefix + f.getName());
		}
	}

	private static long crc(File f) throws IOException {
		CRC32 crc = new CRC32();
		InputStream in = new FileInputStream(f);
		try {
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) != -1;)
				crc.update(b, 0, n);
		} finally {
			in.close();
		}
		return crc.getValue();
	}
}

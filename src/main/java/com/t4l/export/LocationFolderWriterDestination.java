package com.t4l.export;

import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectFileLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;

/**
 * A site written into a folder location ({@link IOLocation}): a folder on disk, a server folder or
 * a project on the online portal. Relative paths ("images/photo.jpg") name the folder's children.
 * A portal project is created when the destination opens, and its save session is committed when
 * it closes.
 */
public class LocationFolderWriterDestination extends FolderWriterDestination {
	/**
	 * The folder of a portal project that holds the project's document: its file (named by the
	 * program's document extension) and a copy of its meta.xml.
	 */
	public static final String DOCUMENT_FOLDER = "document/";
	/** The names and CRCs of the files in {@link #DOCUMENT_FOLDER}, one "name TAB crc" a line. */
	public static final String DOCUMENT_MAP = DOCUMENT_FOLDER + "site_files.map";

	private final IOLocation root;
	private boolean initialized;
	/**
	 * Kept here because the superclass is built with a null target; every public method below
	 * replaces the superclass's.
	 */
	private String indexResourceName;

	public LocationFolderWriterDestination(IOLocation root) {
		super(null, false);
		this.root = root;
	}

	/** The folder the site is written into. */
	public IOLocation getRoot() {
		return root;
	}

	/**
	 * What links to an account's files on the portal add so others may view them without signing
	 * in ("?authKey=KEY"), or "" when the account can't be read.
	 */
	public static String getPublicKeyExtension(K12ShareLocation loc) {
		try {
			String key = loc.getConnection().getUser().getPublicKey();
			// A null key gives "", so links are left unchanged.
			return key == null ? "" : "?authKey=" + key;
		} catch (IOException e) {
			ErrorManager.println(e);
			return "";
		}
	}

	/** The location of a relative path in the folder; it need not exist. */
	public IOLocation getChildLocation(String path) throws IOException {
		IOLocation loc = root;
		// Empty parts are skipped, so "a//b", a leading "/" and "" (the root itself) all resolve.
		for (String part : path.split("/")) {
			if (part.length() > 0)
				loc = loc.getChild(part);
		}
		return loc;
	}

	public boolean destinationExists() {
		return root.exists();
	}

	public void open() throws IOException {
		// For a portal project, this is where the project is created.
		if (!root.exists())
			root.mkdir();
		initialized = true;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void close() throws IOException {
		if (!initialized)
			return;
		initialized = false;
		// The portal save session is committed only when the project exists.
		if (root instanceof K12ShareProjectLocation) {
			K12ShareProjectLocation p = (K12ShareProjectLocation) root;
			if (p.exists())
				p.getConnection().closeProject(p.getProject());
		}
	}

	public void mkdir() throws IOException {
		root.mkdir();
	}

	public void mkdir(String path) throws IOException {
		getChildLocation(path).mkdir();
	}

	public OutputStream getOutputStream(String path) throws IOException {
		return getChildLocation(path).createOutputStream();
	}

	public Reader getReader(String path) throws IOException {
		IOLocation loc = getChildLocation(path);
		return loc.exists() ? new InputStreamReader(loc.createInputStream()) : null;
	}

	public void putFile(String path, File file, TaskDescription.SubTaskDescription task) throws IOException {
		IOLocation loc = getChildLocation(path);
		// Portal files are uploaded directly with the task's progress; other locations are copied
		// through a stream.
		if (loc instanceof K12ShareProjectFileLocation) {
			((K12ShareProjectFileLocation) loc).putFile(file, task);
			return;
		}
		OutputStream out = loc.createOutputStream();
		try {
			MiscIO.writeFileToOutputStream(file, out, false, task);
		} finally {
			out.close();
		}
	}

	/** Deletes a file of the site; null deletes the whole site (a portal project with it). */
	public void delete(String path) throws IOException {
		if (path != null) {
			IOLocation loc = getChildLocation(path);
			// A path that does not exist is ignored.
			if (loc.exists())
				loc.delete();
		} else if (root instanceof K12ShareProjectLocation) {
			K12ShareProjectLocation p = (K12ShareProjectLocation) root;
			if (p.exists())
				p.getConnection().deleteProject(p.getProject());
		} else if (root.exists()) {
			root.delete();
		}
	}

	public void setIndexResourceName(String name) {
		indexResourceName = name;
	}

	public URL getIndexURL() {
		if (indexResourceName == null)
			return null;
		try {
			return getChildLocation(indexResourceName).getURL();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** The folder's address (a portal project's without its key), or null when it has none. */
	public URL getBaseURL() throws IOException {
		if (root instanceof K12ShareProjectLocation)
			return ((K12ShareProjectLocation) root).getURL(false);
		return root.getURL();
	}

	public String getURLExtension() {
		// Only portal locations add a key to links.
		return root instanceof K12ShareLocation ? getPublicKeyExtension((K12ShareLocation) root) : "";
	}
}

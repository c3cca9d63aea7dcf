package com.t4l.doc.swing;

import com.t4l.doc.DocumentFileExtension;
import com.t4l.doc.collaboration.CollaborationService;
import com.t4l.export.AbstractExportWriter;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.location.CollaborationLocation;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.warning.WarningContainer;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.DocumentNodeFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads a document file into its node tree. This reads the program's own files (zips holding
 * main.xml), passing their nodes through the program's deprecation filters
 * ({@link DocumentNodeFactory}), whose warnings the window gathers to show once the open
 * completes; subclasses read older and other formats first.
 */
public class DocumentParser {

	/** Reads the file, leaving the task running for the caller. */
	public DocumentNode parse(ApplicationFrame host, File file, TaskDescription taskDescription, boolean revert) throws Exception {
		return parse(host, file, taskDescription, revert, false);
	}

	/**
	 * @param host the window the document is read for
	 * @param revert true when the file is read again to go back to its saved state
	 * @param shouldFinishMonitor true to finish the task once the file is read
	 */
	public DocumentNode parse(ApplicationFrame host, File file, TaskDescription taskDescription, boolean revert, boolean shouldFinishMonitor)
			throws Exception {
		if (taskDescription != null) {
			taskDescription.setTitle(Strings.Get("OpeningDocumentDialogTitle"));
			taskDescription.setNote(Strings.Get("OpeningDocument"));
			taskDescription.setIndeterminate(true);
		}
		try {
			// the program's own files record no creator or version of their own
			WarningContainer warnings = host == null ? new WarningContainer() : host.getWarningContainer();
			return DocumentNodeFactory.read(file, null, null, warnings);
		} finally {
			// This is in finally so the task is finished even when reading throws, but only when
			// the caller asked for that.
			if (taskDescription != null && shouldFinishMonitor)
				taskDescription.finish();
		}
	}

	/**
	 * Reads a document from a location: a file directly; a team's shared document from its host;
	 * a project on the online portal through the document file it holds (see
	 * {@link LocationFolderWriterDestination#DOCUMENT_FOLDER}); any other location through a temporary copy.
	 */
	public DocumentNode parse(ApplicationFrame host, IOLocation location, TaskDescription taskDescription, boolean revert,
			boolean shouldFinishMonitor) throws Exception {
		if (location instanceof FileLocation)
			return parse(host, ((FileLocation) location).getFile(), taskDescription, revert, shouldFinishMonitor);
		if (location instanceof CollaborationLocation) {
			try {
				return CollaborationService.requestDocument(((CollaborationLocation) location).getGroup());
			} finally {
				// The task is finished here too because this branch returns without reaching the
				// file parse.
				if (taskDescription != null && shouldFinishMonitor)
					taskDescription.finish();
			}
		}
		IOLocation source = location;
		String name = location.getName();
		if (location instanceof K12ShareProjectLocation) {
			DocumentFileExtension ext = host.getDocumentFileExtension();
			String path = findK12ShareDocument((K12ShareProjectLocation) location, ext == null ? null : ext.getSuffixes());
			if (path == null)
				throw new IOException(Strings.Get("DocumentParser.NoDocument", location.getName()));
			// Points the read at the document file inside the project; its path also names the
			// temporary copy.
			source = new LocationFolderWriterDestination(location).getChildLocation(path);
			name = path;
		}
		// The temporary copy keeps the source's base name and suffix.
		File temp = FileManager.createTempFile(-1, null, MiscIO.getFileNameWithoutSuffix(name), MiscIO.getSuffix(name), true);
		InputStream in = source.createInputStream();
		try {
			MiscIO.readFileFromInputStream(temp, in, -1, name);
		} finally {
			// Closed even when copying fails, so the location's stream is not left open.
			in.close();
		}
		return parse(host, temp, taskDescription, revert, shouldFinishMonitor);
	}

	/**
	 * The path, in a portal project, of the document file it holds with one of the suffixes (any
	 * suffix when null), or null if it holds none.
	 */
	public static String findK12ShareDocument(K12ShareProjectLocation project, String[] suffixes) {
		Hashtable<String, Long> files = new Hashtable<String, Long>();
		AbstractExportWriter.readOldFiles(new LocationFolderWriterDestination(project), LocationFolderWriterDestination.DOCUMENT_MAP, files);
		for (String path : files.keySet()) {
			// Only entries under the document folder count, and meta.xml there is not a document.
			if (!path.startsWith(LocationFolderWriterDestination.DOCUMENT_FOLDER) || path.endsWith("/meta.xml"))
				continue;
			String suffix = MiscIO.getSuffix(path);
			// With null suffixes the loop condition stays true, but the first path returns at
			// once; Hashtable order decides which path when several match.
			for (int i = 0; suffixes == null || i < suffixes.length; i++) {
				if (suffixes == null || suffixes[i].equalsIgnoreCase(suffix))
					return path;
			}
		}
		return null;
	}
}

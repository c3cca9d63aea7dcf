package com.t4l.export;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.doc.DocumentFileExtension;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.export.html.EPUBFixedLayoutWriter;
import com.t4l.export.html.HTMLWriter;
import com.t4l.export.pdf.PDFWriter;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.xml.XMLSaxSerializable;
import com.t4l.xml.XMLZipSaxWriter;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

/**
 * Publishes a project's pages: as an HTML site in a folder or a zip archive, as an EPUB book, as
 * a PDF, or as a site on the online portal that also holds the document (so it opens again from
 * there). Any location serves: a folder on disk, a server folder or a portal project. Called on
 * the event thread, the writing runs in the background; the window shows its progress.
 */
public class SitePublisher {
	/** Makes the writer of one publication, and finishes the publication when it is written. */
	public static abstract class ExportWriterGenerator {
		/**
		 * Called on the writing thread, once for each publication.
		 */
		public abstract AbstractExportWriter createWriter() throws IOException;

		/** Ends the publication after writing (when success is false, after a failure). */
		protected void finish(boolean success, TaskDescription taskDescription) throws IOException {
		}
	}

	/**
	 * Makes writers that write to a location. A single-file publication bound for a place other
	 * than a disk file is written to a temporary file first, then copied there.
	 */
	public static abstract class LocationExportWriterGenerator extends ExportWriterGenerator {
		public final IOLocation location;
		/**
		 * Set only when getFile made a temporary file. finish copies only when it is set.
		 */
		private File temp;

		protected LocationExportWriterGenerator(IOLocation location) {
			this.location = location;
		}

		/** The file a single-file publication is written to. */
		protected File getFile() throws IOException {
			// A disk file is written in place, so finish has nothing to copy.
			if (location instanceof FileLocation)
				return ((FileLocation) location).getFile();
			temp = FileManager.createTempFile();
			return temp;
		}

		protected void finish(boolean success, TaskDescription taskDescription) throws IOException {
			if (temp == null)
				return;
			try {
				if (success) {
					OutputStream out = location.createOutputStream();
					// The copy happens only on success, but the temporary file is deleted either
					// way. Resetting temp makes a second finish do nothing.
					MiscIO.writeFileToOutputStream(temp, out, true, taskDescription);
				}
			} finally {
				temp.delete();
				temp = null;
			}
		}
	}

	private final ApplicationFrame<?> frame;
	private final String name;

	/**
	 * @param name the kind of project, which names the type of the projects made on the portal
	 *            (name + ".html" for a site)
	 */
	public SitePublisher(ApplicationFrame<?> frame, String name) {
		this.frame = frame;
		this.name = name;
	}

	/**
	 * Called before each publication with the generator of its writer; a subclass checks the
	 * project here (and throws a {@link UserCancelledException} to stop).
	 */
	public void checkProjectValidity(ExportWriterGenerator generator) {
	}

	/**
	 * Publishes the pages as an HTML site in a folder.
	 * 
	 * @param filter passes or changes each exported object, or null
	 * @param showFeedback true to show the warnings and open the site once it is written
	 */
	public void publishHTML(VisualCanvas background, VisualCanvas foreground, VisualCanvas[] pages, IOLocation location,
			final ExportableFilter filter, boolean showFeedback) {
		// The type is named before publish, so a new portal project gets it before the check and
		// the writing run.
		prepare(location, "html");
		publish(new LocationExportWriterGenerator(location) {
			public AbstractExportWriter createWriter() throws IOException {
				HTMLWriter w = new HTMLWriter(createFolderDestination(location), null);
				w.setFilter(filter);
				return w;
			}
		}, background, foreground, pages, null, showFeedback);
	}

	/** Publishes the pages as an HTML site in a zip archive. */
	public void publishZIP(VisualCanvas background, VisualCanvas foreground, VisualCanvas[] pages, IOLocation location,
			final ExportableFilter filter) {
		prepare(location, "zip");
		publish(new LocationExportWriterGenerator(location) {
			public AbstractExportWriter createWriter() throws IOException {
				// Writes into getFile(), so a location that is not on disk gets a temporary file
				// that finish copies there.
				HTMLWriter w = new HTMLWriter(new FolderWriterDestination(getFile(), true), null);
				w.setFilter(filter);
				return w;
			}
		}, background, foreground, pages, null, true);
	}

	/**
	 * Publishes the pages as a fixed-layout EPUB book.
	 * 
	 * @param settings the page size, title and student name setting, or null
	 * @param flattenPages true to make each page one picture
	 * @param createCover true to make the first page the cover
	 */
	public void publishEPUB(VisualCanvas background, VisualCanvas foreground, Exportable[] pages, IOLocation location,
			ExportableFilter filter, VisualCanvasSlideShowSettings settings, final boolean flattenPages,
			final boolean createCover) {
		// A null settings becomes new 0 by 0 settings, so the filter and writer never see null.
		final VisualCanvasSlideShowSettings s = settings == null ? new VisualCanvasSlideShowSettings(0, 0)
				: settings.cloneSettings();
		final ExportableFilter f = getFilter(filter, s);
		prepare(location, "epub");
		publish(new LocationExportWriterGenerator(location) {
			public AbstractExportWriter createWriter() throws IOException {
				return new EPUBFixedLayoutWriter(new FolderWriterDestination(getFile(), true), f, s, flattenPages,
						createCover);
			}
		}, background, foreground, pages, null, true);
	}

	/** Publishes the pages as a PDF document, one page each. */
	public void publishPDF(VisualCanvas background, VisualCanvas foreground, VisualCanvas[] pages, IOLocation location,
			ExportableFilter filter, final VisualCanvasSlideShowSettings settings) {
		final ExportableFilter f = getFilter(filter, settings);
		prepare(location, "pdf");
		publish(new LocationExportWriterGenerator(location) {
			public AbstractExportWriter createWriter() throws IOException {
				return new PDFWriter(new FileWriterDestination(getFile()), f, settings);
			}
		}, background, foreground, pages, null, true);
	}

	/**
	 * Publishes the pages as a site in a portal project, with the document in the project's
	 * {@link LocationFolderWriterDestination#DOCUMENT_FOLDER}, so the project opens again for editing.
	 * 
	 * @param preview the picture the portal shows of an editable project, or null for one of the
	 *            first page
	 * @param showFeedback true to show the warnings and open the site; false to only log problems
	 * @param editable true to mark a new project as holding an editable document (its type gets
	 *            ".native")
	 * @param taskDescription the task the progress is shown in, or null for a new one
	 */
	public void publishHTMLAndXML(VisualCanvas background, VisualCanvas foreground, final VisualCanvas[] pages,
			final XMLSaxSerializable document, final MetaInfo.EmbeddedPreviews previews,
			final K12ShareProjectLocation project, final ExportableFilter filter,
			final VisualCanvasSlideShowSettings settings, final BufferedImage preview, boolean showFeedback,
			final boolean editable, TaskDescription taskDescription) {
		// Only a new project gets a type; an existing one keeps its own. For example, name "story"
		// with editable gives "story.html.native".
		if (!project.exists())
			project.setExtension(name + ".html" + (editable ? ".native" : ""));
		final LocationFolderWriterDestination destination = new LocationFolderWriterDestination(project);
		publish(new LocationExportWriterGenerator(project) {
			public AbstractExportWriter createWriter() throws IOException {
				HTMLWriter w = new HTMLWriter(destination, settings);
				w.setFilter(getFilter(filter, settings));
				// The writer leaves the session alone. It opens here and closes in finish, after
				// the document and preview are written, so they go in the same session as the
				// site.
				w.setOpenAndCloseSession(false);
				destination.open();
				return w;
			}

			protected void finish(boolean success, TaskDescription td) throws IOException {
				// On failure, an existing project's save session is cancelled and the destination
				// is not closed.
				if (!success) {
					if (project.exists())
						project.getConnection().cancelSaveSession(project.getProject());
					return;
				}
				writeDocument(destination, project.getName(), document, previews, td);
				if (editable) {
					BufferedImage image = preview;
					// With no preview given, the first page is drawn at 256 by 256. With no pages
					// either, no preview.png is written.
					if (image == null && pages.length > 0)
						image = pages[0].createPreviewImage(new Dimension(256, 256));
					if (image != null) {
						ByteArrayOutputStream png = new ByteArrayOutputStream();
						ImageIO.write(image, "png", png);
						write(destination, "preview.png", png.toByteArray());
					}
				}
				destination.close();
			}
		}, background, foreground, pages, taskDescription, showFeedback);
	}

	/**
	 * Writes the document (its zip file, named by the program's document extension) and its
	 * meta.xml into the document folder, with the folder's map; a document file of another name
	 * left from before is deleted.
	 */
	private void writeDocument(FolderWriterDestination destination, String title, XMLSaxSerializable document,
			MetaInfo.EmbeddedPreviews previews, TaskDescription td) throws IOException {
		DocumentFileExtension ext = frame.getDocumentFileExtension();
		// With title "Trip" and no document extension, the path is the document folder followed by
		// "Trip.zip".
		String docPath = LocationFolderWriterDestination.DOCUMENT_FOLDER + title + "." + (ext == null ? "zip" : ext.getExtension());
		File zip = FileManager.createTempFile();
		try {
			XMLZipSaxWriter zipWriter = new XMLZipSaxWriter(zip, document, previews);
			zipWriter.setTaskDescription(td);
			zipWriter.run();
			byte[] meta;
			ZipFile zipFile = new ZipFile(zip);
			try {
				ZipEntry e = zipFile.getEntry("meta.xml");
				// The meta.xml of the written zip is also stored beside it; a zip without one
				// stores none.
				meta = e == null ? null : readAll(zipFile.getInputStream(e));
			} finally {
				zipFile.close();
			}
			// Holds the paths the previous map listed. Paths written now are removed from it, and
			// the ones left are deleted.
			Hashtable<String, Long> old = new Hashtable<String, Long>();
			AbstractExportWriter.readOldFiles(destination, LocationFolderWriterDestination.DOCUMENT_MAP, old);
			OutputStream out = destination.getOutputStream(docPath);
			MiscIO.writeFileToOutputStream(zip, out, true, td);
			// Each map line holds a path, a tab, the file's CRC and CRLF.
			String map = docPath + "\t" + MiscIO.getCRC(zip) + "\r\n";
			old.remove(docPath);
			if (meta != null) {
				String metaPath = LocationFolderWriterDestination.DOCUMENT_FOLDER + "meta.xml";
				write(destination, metaPath, meta);
				map += metaPath + "\t" + MiscIO.getCRC(new ByteArrayInputStream(meta)) + "\r\n";
				old.remove(metaPath);
			}
			for (String gone : old.keySet())
				destination.delete(gone);
			// Written last, so the map lists only the files just written.
			write(destination, LocationFolderWriterDestination.DOCUMENT_MAP, map.getBytes());
		} finally {
			zip.delete();
		}
	}

	private static void write(FolderWriterDestination destination, String path, byte[] data) throws IOException {
		OutputStream out = destination.getOutputStream(path);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n = in.read(b); n != -1; n = in.read(b))
				bytes.write(b, 0, n);
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}

	/** The filter given, else one that leaves out student names when the settings ask for it. */
	private static ExportableFilter getFilter(ExportableFilter filter, VisualCanvasSlideShowSettings settings) {
		// A filter given wins, even when the settings ask to hide student names.
		if (filter == null && settings != null && settings.isHideStudentName())
			return new HideStudentNameFilter();
		return filter;
	}

	/** Names the type of a portal project made for this publication. */
	private void prepare(IOLocation location, String format) {
		// Only a portal project not yet made gets a type. For example, name "story" with format
		// "pdf" gives "story.pdf".
		if (location instanceof K12ShareProjectLocation && !location.exists())
			((K12ShareProjectLocation) location).setExtension(name + "." + format);
	}

	/** A folder on disk is written directly; other folders through their location. */
	private static FolderWriterDestination createFolderDestination(IOLocation location) {
		if (location instanceof FileLocation)
			return new FolderWriterDestination(((FileLocation) location).getFile(), false);
		return new LocationFolderWriterDestination(location);
	}

	/**
	 * Checks the project, then writes the publication: in the background when called on the
	 * event thread, else at once.
	 */
	private void publish(final LocationExportWriterGenerator generator, final VisualCanvas background,
			final VisualCanvas foreground, final Exportable[] pages, final TaskDescription taskDescription,
			final boolean showFeedback) {
		try {
			// A cancel here ends the publication silently, before anything is written.
			checkProjectValidity(generator);
		} catch (UserCancelledException e) {
			return;
		}
		// Off the event thread the caller waits for the whole write.
		if (SwingUtilities.isEventDispatchThread()) {
			new Thread("Publish " + generator.location.getName()) {
				public void run() {
					write(generator, background, foreground, pages, taskDescription, showFeedback);
				}
			}.start();
		} else {
			write(generator, background, foreground, pages, taskDescription, showFeedback);
		}
	}

	private void write(LocationExportWriterGenerator generator, VisualCanvas background, VisualCanvas foreground,
			Exportable[] pages, TaskDescription taskDescription, boolean showFeedback) {
		// A task description made here is finished here. One passed in is left for the caller to
		// finish.
		TaskDescription td = taskDescription != null ? taskDescription
				: frame.createTaskDescription(Strings.Get("HTMLWriter.publishing"), frame.getTitle());
		boolean success = false;
		try {
			AbstractExportWriter writer = generator.createWriter();
			success = writer.write(background, foreground, pages, td);
			// An exception from finish(true) reaches the Throwable catch with success already
			// true, so finish(false) is not also called.
			if (success)
				generator.finish(true, td);
			else
				finishQuietly(generator, td);
			// Without feedback, warnings are only logged.
			if (success && showFeedback)
				showResult(writer, generator.location);
			else if (success)
				for (LocalizedString w : writer.getWarnings())
					ErrorManager.println(w.getLocalizedText());
		} catch (UserCancelledException e) {
			finishQuietly(generator, td);
		} catch (Throwable t) {
			// A failure in createWriter or write ends the publication quietly. The error dialog
			// shows only with feedback.
			if (!success)
				finishQuietly(generator, td);
			ErrorManager.println(t);
			String message = Strings.Get("SitePublisher.Failed", t.getLocalizedMessage() == null ? t.toString()
					: t.getLocalizedMessage());
			if (showFeedback)
				MessageDialog.showErrorDialog(frame, message);
		} finally {
			if (taskDescription == null)
				td.finish();
		}
	}

	/**
	 * Errors while ending a failed publication are only logged, so they never replace the first
	 * failure.
	 */
	private static void finishQuietly(ExportWriterGenerator generator, TaskDescription td) {
		try {
			generator.finish(false, td);
		} catch (Throwable t) {
			ErrorManager.println(t);
		}
	}

	/** Shows the writer's warnings and errors, then opens what was published. */
	private void showResult(final AbstractExportWriter writer, final IOLocation location) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				StringBuilder sb = new StringBuilder();
				for (LocalizedString w : writer.getWarnings())
					sb.append(w.getLocalizedText()).append("\n\n");
				if (sb.length() > 0)
					MessageDialog.showWarningDialog(frame, sb.toString().trim());
				writer.reportNonFatalErrors();
				URL index = writer.getIndexURL();
				// A disk folder with an index page opens that page. Anything else opens the
				// location itself.
				if (location instanceof FileLocation && location.isDirectory() && index != null)
					OSTricks.openURL(index);
				else
					OSTricks.open(location);
			}
		});
	}
}

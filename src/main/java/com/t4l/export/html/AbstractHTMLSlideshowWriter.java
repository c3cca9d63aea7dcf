package com.t4l.export.html;

import com.t4l.export.AbstractExporter;
import com.t4l.export.Exportable;
import com.t4l.export.ExportableFilter;
import com.t4l.export.FolderWriterDestination;
import com.t4l.io.URLResourceWriter;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;

import java.io.IOException;
import java.net.URL;

/**
 * Writes a document's pages as one publication (a book) into a destination, with files the
 * publication needs from a folder of templates ({@link #getDefaultResourceSourceFolder()}).
 */
public abstract class AbstractHTMLSlideshowWriter extends AbstractHTMLWriter {
	protected FolderWriterDestination destination;
	/** When false, write() neither opens nor closes the destination (several writes share it). */
	protected boolean openAndCloseSession = true;
	/** Whether the destination was there before writing started. */
	protected boolean preexisting = false;

	/** Passes the exported pages' objects through the writer's filter, if it has one. */
	protected ExportableFilter htmlFilter = new ExportableFilter() {
		public Exportable filterExportable(Exportable exportable, AbstractExporter exporter) {
			ExportableFilter filter = getFilter();
			return filter == null ? exportable : filter.filterExportable(exportable, exporter);
		}
	};

	public AbstractHTMLSlideshowWriter(FolderWriterDestination destination, VisualCanvasSlideShowSettings settings) {
		super(settings);
		this.destination = destination;
	}

	/** The folder, beside this package's classes, of the files {@link #addResource(String)} adds. */
	protected String getDefaultResourceSourceFolder() {
		return "resources/";
	}

	/** Adds a file of the template folder to the publication under its own name. */
	protected void addResource(String name) {
		// Looked up beside AbstractHTMLWriter, not the subclass, so subclasses in other packages
		// use these templates. A missing template throws at once.
		URL url = AbstractHTMLWriter.class.getResource(getDefaultResourceSourceFolder() + name);
		if (url == null)
			throw new IllegalArgumentException("Missing template: " + name);
		// The resource manager places it by suffix, for example "a.js" under "scripts/".
		rm.addResource(name, new URLResourceWriter(url));
	}

	public boolean isWriting() {
		return destination.isInitialized();
	}

	public URL getIndexURL() {
		return destination.getIndexURL();
	}

	protected void flushResources() throws IOException {
		// rm must be the HTMLResourceManager that createResourceManager makes.
		flushResourcesToFiles(((HTMLResourceManager) rm).getResourceTable(), taskDescription, destination,
				previousFiles, writtenFiles);
	}
}

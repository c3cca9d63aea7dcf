package com.t4l.swing;

import com.t4l.net.ExtendedURL;

import java.io.File;

/**
 * A {@link ResourceLabel} for a file on disk or at a URL, named after the file.
 */
public abstract class FileLabel extends ResourceLabel {
	private static final long serialVersionUID = 1L;

	/** The name of the picture a folder keeps to show itself by; it is no resource of its own. */
	public static final String INDEX_ICON = "index.png";

	private File file;
	private ExtendedURL url;

	/** Sets the file (or, for none, the URL) this label shows, and takes its name as the text. */
	public void initialize(File file, ExtendedURL url) {
		this.file = file;
		this.url = url;
		// The file wins when both are given; with neither, the text is empty.
		setText(file != null ? file.getName() : url != null ? url.getFileName() : "");
	}

	/** The file, or null for a resource at a URL. */
	public File getFile() {
		return file;
	}

	/** The URL, or null for a file. */
	public ExtendedURL getExtendedURL() {
		return url;
	}

	public Object getObject() {
		// Like the text, this prefers the file; it is null when neither is set.
		return file != null ? file : url;
	}

	/** Gives back what the label holds while listed (its icon, cached or not), as it leaves the list. */
	public void checkIn() {
		setPlaying(false);
		setIcon(null);
	}
}

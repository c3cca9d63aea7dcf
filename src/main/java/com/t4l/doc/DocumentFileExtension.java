package com.t4l.doc;

import java.io.File;

/**
 * The file names of a program's documents: the extension it saves documents with, the one it
 * saves templates with (null if it has none), and all the suffixes it opens.
 */
public class DocumentFileExtension {
	private final String extension;
	private final String templateExtension;
	private final String[] suffixes;

	public DocumentFileExtension(String extension, String templateExtension, String[] suffixes) {
		this.extension = extension;
		this.templateExtension = templateExtension;
		// With no suffixes given, only the program's own extension is opened. The array is copied
		// so later changes to the caller's array do not reach it.
		this.suffixes = suffixes == null ? new String[] { extension } : suffixes.clone();
	}

	public String getExtension() {
		return extension;
	}

	public String getTemplateExtension() {
		return templateExtension;
	}

	public String[] getSuffixes() {
		return suffixes.clone();
	}

	/**
	 * Whether the file is a document of the program's own format, which it may save over.
	 * Files of the other suffixes it opens (older formats, templates) are saved under a new name.
	 */
	public boolean isNative(File file) {
		return hasSuffix(file, extension);
	}

	/**
	 * @return the file with the extension added, unless it has it already.
	 */
	public File withExtension(File file, String ext) {
		// A null extension leaves the file as it is. For example, "a" with "txt" gives "a.txt",
		// while "a.TXT" stays "a.TXT".
		return ext == null || hasSuffix(file, ext) ? file : new File(file.getParentFile(), file.getName() + "." + ext);
	}

	private static boolean hasSuffix(File file, String ext) {
		// The check ignores case and needs the dot, so "a.TXT" has "txt" but "atxt" does not.
		return file.getName().toLowerCase().endsWith("." + ext.toLowerCase());
	}
}

package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts a name when any of its filters does, under one description. Null filters are skipped.
 */
public class CombinedFilenameFilter extends FileFilter implements FilenameFilter {
	private final String description;
	private final FilenameFilter[] filters;

	public CombinedFilenameFilter(String description, FilenameFilter... filters) {
		this.description = description;
		// The array is kept as given, not copied.
		this.filters = filters;
	}

	public boolean accept(File dir, String name) {
		for (int i = 0; i < filters.length; i++) {
			if (filters[i] != null && filters[i].accept(dir, name))
				return true;
		}
		return false;
	}

	@Override
	public boolean accept(File f) {
		// For a root, getParentFile is null, and each filter receives null as the folder.
		return accept(f.getParentFile(), f.getName());
	}

	@Override
	public String getDescription() {
		return description;
	}

	/** The suffixes of all the filters, each once. */
	String[] getSuffixes() {
		SuffixFileFilter all = new SuffixFileFilter();
		for (int i = 0; i < filters.length; i++)
			all.addSuffixes(SuffixFileFilter.getSuffixes(filters[i]));
		return all.getSuffixes();
	}
}

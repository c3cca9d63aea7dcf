package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts files by their suffix, ignoring case: a filter for "jpg" accepts "Photo.JPG". The suffix
 * "*" accepts every file. Serves both as a <code>FilenameFilter</code> and as a file chooser
 * filter.
 */
public class SuffixFileFilter extends FileFilter implements FilenameFilter {
	/**
	 * Suffixes are kept lowercase and without a dot. Insertion order is kept, so the description
	 * lists them as they were added.
	 */
	private final Set<String> suffixes = new LinkedHashSet<String>();
	private String description;

	public SuffixFileFilter(String... suffixes) {
		this(suffixes, null);
	}

	/**
	 * @param description the text a file chooser shows; null lists the suffixes instead
	 */
	public SuffixFileFilter(String[] suffixes, String description) {
		addSuffixes(suffixes);
		this.description = description;
	}

	/**
	 * The suffixes a filter accepts: those of a <code>SuffixFileFilter</code> or
	 * <code>CombinedFilenameFilter</code> (also as the file dialogs show them), none for any other
	 * filter.
	 */
	public static String[] getSuffixes(Object filter) {
		// A filter wrapped by the file dialogs is unwrapped first.
		if (filter instanceof MiscFileDialog.DescribedFilter)
			filter = ((MiscFileDialog.DescribedFilter) filter).filter;
		if (filter instanceof SuffixFileFilter)
			return ((SuffixFileFilter) filter).getSuffixes();
		if (filter instanceof CombinedFilenameFilter)
			return ((CombinedFilenameFilter) filter).getSuffixes();
		// An empty array, so merging with such a filter adds nothing.
		return new String[0];
	}

	public String[] getSuffixes() {
		return suffixes.toArray(new String[suffixes.size()]);
	}

	/** Adds suffixes, given with or without a leading dot; duplicates are ignored. */
	public void addSuffixes(String... s) {
		if (s == null)
			return;
		for (int i = 0; i < s.length; i++) {
			if (s[i] == null)
				continue;
			// Only one leading dot is dropped: ".JPG" is stored as "jpg".
			String suffix = s[i].startsWith(".") ? s[i].substring(1) : s[i];
			suffixes.add(suffix.toLowerCase());
		}
	}

	/** Whether a suffix (without dot, any case) is accepted. */
	public boolean acceptsExtension(String suffix) {
		if (suffix == null)
			return false;
		return suffixes.contains("*") || suffixes.contains(suffix.toLowerCase());
	}

	/** Accepts a file by its suffix, like {@link #accept(File, String)}. */
	@Override
	public boolean accept(File f) {
		// The parent may be null; only the name matters.
		return accept(f.getParentFile(), f.getName());
	}

	/**
	 * Accepts a name by its suffix alone; the folder may be null.
	 */
	public boolean accept(File dir, String name) {
		if (name == null)
			return false;
		if (suffixes.contains("*"))
			return true;
		// Only the last suffix counts: "photos.tar.gz" is checked as "gz". A name without a dot is
		// refused unless "*" is present.
		int i = name.lastIndexOf('.');
		return i >= 0 && acceptsExtension(name.substring(i + 1));
	}

	/**
	 * A new filter accepting the suffixes of this one and of the other (see
	 * {@link #getSuffixes(Object)}); neither filter changes.
	 */
	public SuffixFileFilter merge(Object other) {
		// This filter's description is kept. When it is null, the merged suffixes are listed
		// instead.
		SuffixFileFilter merged = new SuffixFileFilter(getSuffixes(), description);
		merged.addSuffixes(getSuffixes(other));
		return merged;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		if (description != null)
			return description;
		StringBuilder sb = new StringBuilder();
		for (String s : suffixes) {
			if (sb.length() > 0)
				sb.append(", ");
			// For example, {"jpg", "png"} gives "*.jpg, *.png".
			sb.append("*.").append(s);
		}
		return sb.toString();
	}
}

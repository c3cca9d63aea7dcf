package com.t4l.awt;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A list of font family names offered together, such as the recently used or the web-safe fonts. */
public class FontList {
	/** The fonts browsers can be expected to have. */
	public static final FontList websafeFontList = new FontList(new String[] { "Arial", "Arial Black", "Comic Sans MS",
			"Courier New", "Georgia", "Impact", "Lucida Console", "Palatino Linotype", "Tahoma", "Times New Roman",
			"Trebuchet MS", "Verdana" }, false);
	/** Every font installed on this computer. */
	public static final FontList basicFontList = new FontList(null, false);
	/** The installed fonts that are not web-safe. */
	public static final FontList nonWebsafeFontList = new FontList(null, true);
	/** The fonts chosen most recently, newest first. */
	public static final FontList recentFontList = new FontList(new String[0], false);

	/**
	 * The most entries the recent list keeps.
	 */
	static final int RECENT_LIMIT = 8;

	/**
	 * Null for the lists read from the installed fonts; they are read afresh on each call.
	 */
	final List<String> fonts;
	final boolean excludeWebsafe;

	private FontList(String[] fonts, boolean excludeWebsafe) {
		// Copied into an ArrayList because the list from Arrays.asList has a fixed size and cannot
		// be added to or removed from.
		this.fonts = fonts == null ? null : new ArrayList<String>(Arrays.asList(fonts));
		this.excludeWebsafe = excludeWebsafe;
	}

	/** Puts the family at the top of the list, dropping the oldest entries past the limit. */
	public synchronized void add(String family) {
		// Lists read from the installed fonts have nothing to add to, and a null family is
		// ignored.
		if (fonts == null || family == null)
			return;
		// Removing first keeps each family once. Adding one already present moves it to the front.
		fonts.remove(family);
		fonts.add(0, family);
		while (fonts.size() > RECENT_LIMIT)
			fonts.remove(fonts.size() - 1);
	}

	/** The family names, in order. */
	public synchronized String[] getFonts() {
		if (fonts != null)
			return fonts.toArray(new String[fonts.size()]);
		// Asking the graphics environment on each call means fonts installed while the program
		// runs are listed too.
		List<String> list = new ArrayList<String>(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
		if (excludeWebsafe)
			list.removeAll(websafeFontList.fonts);
		return list.toArray(new String[list.size()]);
	}
}

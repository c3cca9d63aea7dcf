package com.t4l.swf;

import com.t4l.io.SuffixFileFilter;
import com.t4l.util.Strings;

/** Flash movies: they are placed on pages and published, not played here. */
public class SWFUtilities {
	/** A filter of Flash movie files. */
	public static SuffixFileFilter getFilenameFilter() {
		// Accepts files with the suffix swf. The description is the localized text for this key.
		return new SuffixFileFilter(new String[] { "swf" }, Strings.Get("SWFUtilities.FlashFiles"));
	}
}

package com.t4l.io.location;

/**
 * Keeps files whose names end in one of some suffixes (in any case), and folders if asked.
 */
public class SuffixIOLocationFilter extends IOLocationFilter
{
	private final String[] suffixes;
	private final boolean acceptDirectories;
	private final boolean acceptHidden;

	/**
	 * @param suffixes such as "s4s", without the period
	 * @param acceptDirectories whether folders are kept
	 * @param acceptHidden whether hidden files and folders are kept
	 */
	public SuffixIOLocationFilter(String[] suffixes, boolean acceptDirectories, boolean acceptHidden)
	{
		// The suffixes are copied, so later changes to the caller's array do not change the
		// filter.
		this.suffixes = suffixes.clone();
		this.acceptDirectories = acceptDirectories;
		this.acceptHidden = acceptHidden;
	}

	public IOLocation filter(IOLocation loc)
	{
		// Hidden entries are checked before folders, so a hidden folder is left out even when
		// folders are kept.
		if (loc.isHidden() && !acceptHidden)
			return null;
		if (loc.isDirectory())
			return acceptDirectories ? loc : null;
		String suffix = IOLocation.suffix(loc.getName());
		for (String s : suffixes)
		{
			// "S4S" matches "s4s".
			if (s.equalsIgnoreCase(suffix))
				return loc;
		}
		return null;
	}
}

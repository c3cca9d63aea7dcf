package com.t4l.io.location;

/**
 * Chooses which locations a list shows.
 */
public abstract class IOLocationFilter
{
	/**
	 * @return the location to show in loc's place (usually loc itself), or null to leave it out
	 */
	public abstract IOLocation filter(IOLocation loc);
}

package com.t4l.io.location;

import com.t4l.util.Strings;

import java.net.URL;

/**
 * The Pics4Learning picture library: a catalogue like the media server's, at the address of the
 * setting {@link #PICS4LEARNING_KEY} (system property, else roaming preference).
 */
public class Pics4LearningLocation extends MediaServerLocation
{
	public static final String PICS4LEARNING_KEY = "pics4learning.url";

	/** The library's top folder. */
	public Pics4LearningLocation()
	{
		this(getServerURL(PICS4LEARNING_KEY), "", true);
	}

	private Pics4LearningLocation(URL server, String path, boolean directory)
	{
		super(server, path, directory);
	}

	protected MediaServerLocation makeLocation(URL catalogue, String childPath, boolean isDirectory)
	{
		// Children stay of this class, so the class check in equals and the top folder's name hold
		// throughout the library.
		return new Pics4LearningLocation(catalogue, childPath, isDirectory);
	}

	public String getName()
	{
		// The top folder shows the library's name instead of the server's host.
		return getPath().length() == 0 ? Strings.Get("Pics4LearningLocation.Name") : super.getName();
	}
}

package com.t4l.io.location;

import com.t4l.Cancellable;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.ObservableList;
import com.t4l.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * A folder or file of the media server's catalogue (templates, activities, media). A folder's
 * address answers with its entries, one a line, folders ending in "/"; a file's address gives
 * the file. The server's address is the setting {@link #MEDIA_SERVER_KEY}: the system property of
 * that name, else the roaming preference.
 */
public class MediaServerLocation extends IOLocation
{
	public static final String MEDIA_SERVER_KEY = "mediaserver.url";

	private static final int TIMEOUT = 20000;

	private final URL server;
	private final String path;
	private final boolean directory;

	/**
	 * A folder of the media server.
	 * 
	 * @param path such as "Templates" or "Activities/es"
	 */
	public MediaServerLocation(String path)
	{
		this(getServerURL(MEDIA_SERVER_KEY), path, true);
	}

	/**
	 * @param server the catalogue's address, or null when none is set
	 */
	protected MediaServerLocation(URL server, String path, boolean directory)
	{
		this.server = server;
		// The path is kept without leading or trailing slashes: "/Templates/" becomes "Templates",
		// and "" is the top folder.
		this.path = trim(path);
		this.directory = directory;
	}

	private static String trim(String path)
	{
		while (path.startsWith("/"))
			path = path.substring(1);
		while (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return path;
	}

	/** An address from a setting (system property, else roaming preference), or null. */
	protected static URL getServerURL(String key)
	{
		String s = System.getProperty(key);
		// The system property wins. An empty property falls back to the preference.
		if ((s == null || s.length() == 0) && PreferenceManager.roaming != null)
			s = PreferenceManager.roaming.getString(key, null);
		if (s == null || s.trim().length() == 0)
			return null;
		s = s.trim();
		try
		{
			return new URL(s.endsWith("/") ? s : s + "/");
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	/**
	 * The activities of the media server in a language: the folder "Activities/<language>" where
	 * the server has one, else "Activities".
	 * 
	 * @throws IOException when no media server is set or it cannot be reached
	 */
	public static MediaServerLocation getActivities(Locale locale) throws IOException
	{
		MediaServerLocation localized = new MediaServerLocation("Activities/" + locale.getLanguage());
		// The server is checked first because exists() turns a missing server into false, which
		// would fall back to "Activities" without an error.
		if (localized.server == null)
			throw new IOException(Strings.Get("MediaServerLocation.NotSet"));
		if (localized.exists())
			return localized;
		return new MediaServerLocation("Activities");
	}

	/** A location of this catalogue; subclasses make their own kind. */
	protected MediaServerLocation makeLocation(URL catalogue, String childPath, boolean isDirectory)
	{
		return new MediaServerLocation(catalogue, childPath, isDirectory);
	}

	public String getName()
	{
		if (path.length() == 0)
			return server == null ? "" : server.getHost();
		// "Activities/es" is named "es".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public String getPath()
	{
		return path;
	}

	public IOLocation getParent()
	{
		if (path.length() == 0)
			return null;
		int i = path.lastIndexOf('/');
		// The parent of "Activities" is the top folder "", and the top folder has none.
		return makeLocation(server, i < 0 ? "" : path.substring(0, i), true);
	}

	public IOLocation getChild(String name)
	{
		// A listing line ending in "/" is a folder. The constructor drops the slash from the path.
		return makeLocation(server, path.length() == 0 ? name : path + "/" + name, name.endsWith("/"));
	}

	public boolean isDirectory()
	{
		return directory;
	}

	public URL getURL()
	{
		if (server == null)
			return null;
		try
		{
			StringBuilder sb = new StringBuilder();
			// Each part is encoded on its own, so the "/" between parts stay separators.
			for (String part : path.split("/"))
			{
				if (part.length() > 0)
					sb.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20")).append('/');
			}
			// A folder's address ends in "/" and a file's does not: "Templates/" versus
			// "Templates/a.s4s".
			if (!directory && sb.length() > 0)
				sb.setLength(sb.length() - 1);
			return new URL(server, sb.toString());
		}
		catch (MalformedURLException e)
		{
			return null;
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private URLConnection open(String method) throws IOException
	{
		URL url = getURL();
		if (url == null)
			throw new IOException(Strings.Get("MediaServerLocation.NotSet"));
		URLConnection c = url.openConnection();
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		if (c instanceof HttpURLConnection)
		{
			((HttpURLConnection) c).setRequestMethod(method);
			// getResponseCode sends the request, so an HTTP connection is already connected when
			// it is returned; other kinds are returned unconnected.
			int code = ((HttpURLConnection) c).getResponseCode();
			if (code >= 400)
				throw new IOException(Strings.Get("MediaServerLocation.Refused", url, code));
		}
		return c;
	}

	public boolean exists()
	{
		try
		{
			open("HEAD");
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public InputStream createInputStream() throws IOException
	{
		return open("GET").getInputStream();
	}

	protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable) throws IOException
	{
		if (!directory)
			return;
		BufferedReader r = new BufferedReader(new InputStreamReader(createInputStream(), "UTF-8"));
		try
		{
			for (String line = r.readLine(); line != null; line = r.readLine())
			{
				// On cancel the listing stops, and the entries added so far stay.
				if (cancellable != null && cancellable.isCancelled())
					return;
				if (line.trim().length() > 0)
					destination.add(getChild(line.trim()));
			}
		}
		finally
		{
			r.close();
		}
	}

	public boolean equals(Object o)
	{
		// Locations are equal by class and address. Two locations of the same class without a
		// server both compare as "null" and are equal.
		return o != null && o.getClass() == getClass() && String.valueOf(((MediaServerLocation) o).getURL()).equals(String.valueOf(getURL()));
	}

	public int hashCode()
	{
		return String.valueOf(getURL()).hashCode();
	}
}

package com.t4l.net;

import com.t4l.io.MiscIO;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A URL with a display name and further properties (such as the library folder it was listed in),
 * as the media libraries list their items.
 */
public class ExtendedURL {
	private final URL url;
	private String name;
	private final Map<String, Object> properties = new HashMap<String, Object>();

	/**
	 * Reads a URL as a user may type it: surrounding space is dropped, an address without a scheme
	 * is taken as "http://", and spaces are encoded.
	 * 
	 * @throws IllegalArgumentException if the text is no URL
	 */
	public ExtendedURL(String s) {
		s = s.trim().replace(" ", "%20");
		// "host:8080/page" has a port, not a scheme
		if (!s.matches("[A-Za-z][A-Za-z0-9+.-]*:.*") || s.matches("[^:/]+:\\d.*"))
			s = "http://" + s;
		try {
			url = new URL(s);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public ExtendedURL(URL url) {
		if (url == null)
			throw new NullPointerException();
		this.url = url;
	}

	public URL getURL() {
		return url;
	}

	/** The URL with any credentials it holds, for downloading. */
	public AuthenticatingURL getAuthenticatingURL() throws URISyntaxException {
		return new AuthenticatingURL(url);
	}

	/** The path and query of the URL, as it is given ("/media/a%20b.jpg?x=1"). */
	public String getFile() {
		return url.getFile();
	}

	/** The last name in the URL's path, decoded. */
	public String getFileName() {
		return MiscIO.getFileName(url);
	}

	/** The display name: the one set, else the file name. */
	public String getName() {
		return name != null ? name : getFileName();
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Whether the URL asks a question of its server (it has a query) rather than naming a file. */
	public boolean isQuery() {
		return url.getQuery() != null;
	}

	/** A property, or null. */
	public Object get(String key) {
		return properties.get(key);
	}

	public void put(String key, Object value) {
		properties.put(key, value);
	}

	@Override
	public String toString() {
		return url.toString();
	}
}

package com.t4l.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import org.apache.commons.codec.binary.Base64;

/**
 * A URL that may carry the user's credentials ("http://user:password@host/path"). Opening it sends
 * them to the server (HTTP basic authentication) instead of putting them in the request, and its
 * text never shows the password.
 */
public class AuthenticatingURL {
	private final URI uri;

	public AuthenticatingURL(String s) throws URISyntaxException {
		this(new URI(s.trim()));
	}

	public AuthenticatingURL(URL url) throws URISyntaxException {
		this(url.toURI());
	}

	private AuthenticatingURL(URI uri) {
		this.uri = uri;
	}

	/** The address, with the credentials. */
	public URI getURI() {
		return uri;
	}

	public boolean isHTTP() {
		return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
	}

	public boolean isFile() {
		return "file".equalsIgnoreCase(uri.getScheme());
	}

	/** A connection to the address without its credentials, sending them for authentication. */
	public URLConnection openConnection() throws IOException {
		String userInfo = uri.getRawUserInfo();
		URI plain;
		try {
			plain = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(),
					uri.getFragment());
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
		URLConnection c = (userInfo == null ? uri : plain).toURL().openConnection();
		if (userInfo != null && isHTTP()) {
			String credentials = URLDecoder.decode(userInfo.replace("+", "%2B"), "UTF-8");
			c.setRequestProperty("Authorization",
					"Basic " + Base64.encodeBase64String(credentials.getBytes("UTF-8")));
		}
		return c;
	}

	public InputStream openStream() throws IOException {
		return openConnection().getInputStream();
	}

	/** The address with the password left out. */
	@Override
	public String toString() {
		String userInfo = uri.getUserInfo();
		if (userInfo == null || userInfo.indexOf(':') < 0)
			return uri.toString();
		String user = userInfo.substring(0, userInfo.indexOf(':'));
		try {
			return new URI(uri.getScheme(), user, uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(),
					uri.getFragment()).toString();
		} catch (URISyntaxException e) {
			return uri.getScheme() + "://" + user + "@" + uri.getHost() + uri.getPath();
		}
	}
}

package com.t4l.visual;

import java.awt.image.BufferedImage;

/**
 * A web page shown in a frame. A page from the online library may be a movie page: then its
 * movie's own address (the alternative address) and type let an exported page play the movie
 * directly. Library pages are not edited by address (they are not editable).
 */
public class VisualIFrameMember extends VisualWebBrowserMember {
	static final String URL_KEY = "url";
	static final String EDITABLE_KEY = "editable";
	static final String ALTERNATIVE_URL_KEY = "alternative-url";
	static final String EXTENSION_KEY = "k12share-extension";
	static final String MIME_TYPE_KEY = "mime-type";

	public VisualIFrameMember() {
	}

	public VisualIFrameMember(String url, BufferedImage preview) {
		setURL(url);
		setPreview(preview);
	}

	public String getURL() {
		return (String) getValue(URL_KEY);
	}

	public void setURL(String url) {
		setValue(URL_KEY, url);
	}

	/** Whether the user may change the address (true unless set otherwise). */
	public boolean isEditable() {
		// No stored value means editable; only false is ever stored.
		return !Boolean.FALSE.equals(getValue(EDITABLE_KEY));
	}

	public void setEditable(boolean b) {
		// True is kept as no value, so saved pages carry the key only when they are locked.
		setValue(EDITABLE_KEY, b ? null : Boolean.FALSE);
	}

	/** The address of the page's movie itself, or null. */
	public void setAlternativeURL(String url) {
		setValue(ALTERNATIVE_URL_KEY, url);
	}

	/** The file type of the library item the page shows ("mp4"...). */
	public void setK12ShareExtension(String extension) {
		setValue(EXTENSION_KEY, extension);
	}

	public void setMimeType(String mimeType) {
		setValue(MIME_TYPE_KEY, mimeType);
	}

	protected String getEmbedURL() {
		return getURL();
	}

	/** A movie page with a known movie address plays the movie itself; any other page shows in a frame. */
	public String generateObjectEmbed(String width, String height, boolean forExport) {
		String movie = (String) getValue(ALTERNATIVE_URL_KEY), type = (String) getValue(MIME_TYPE_KEY);
		// The movie plays directly only with both an address and a "video/" type; anything else
		// falls back to the frame.
		if (movie == null || type == null || !type.startsWith("video/"))
			return super.generateObjectEmbed(width, height, forExport);
		// Width and height are decoded and then escaped as attribute values, like the address and
		// the type.
		return "<video src=\"" + attribute(movie) + "\" type=\"" + attribute(type) + "\" width=\"" + attribute(decode(width))
				+ "\" height=\"" + attribute(decode(height)) + "\" controls></video>";
	}

	protected String getPlaceholderText() {
		String url = getURL();
		// With no address the placeholder is empty rather than null.
		return url == null ? "" : url;
	}
}

package com.t4l.html;

/**
 * Keys of the link settings a site (the root canvas group of a document) keeps.
 */
public class Links {
	/**
	 * Whether published text links change colour on hover and press (a Boolean on the canvas
	 * group; see {@link HTMLUtils#autoColorLink}).
	 */
	public static final String HYPERLINK_COLOR_STATES = "html.hyperlinkColorStates";
}

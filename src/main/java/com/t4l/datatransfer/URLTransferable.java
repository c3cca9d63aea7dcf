package com.t4l.datatransfer;

import com.t4l.net.ExtendedURL;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Transfers URLs: within this program with their names and properties, and to other programs as
 * a URI list or as text.
 */
public class URLTransferable implements Transferable {
	/** The URLs as an <code>ExtendedURL[]</code>, within this program. */
	static final DataFlavor URLS_FLAVOR = JavaObjectTransferable.flavor(
			DataFlavor.javaJVMLocalObjectMimeType + ";class=\"[Lcom.t4l.net.ExtendedURL;\"", "URLs");

	/**
	 * In order of preference: the full ExtendedURL array, then a URI list, then plain text.
	 */
	private static final DataFlavor[] FLAVORS = { URLS_FLAVOR, FileTransferable.URI_LIST_FLAVOR, DataFlavor.stringFlavor };

	private final ExtendedURL[] urls;
	private final String text;

	/**
	 * @param text what a program that takes text receives, or null for the URLs, one a line
	 */
	public URLTransferable(ExtendedURL[] urls, String text) {
		// The array is copied, but its URLs are not, so the caller can still change the array
		// afterwards without affecting this transfer.
		this.urls = urls.clone();
		this.text = text;
	}

	public DataFlavor[] getTransferDataFlavors() {
		return FLAVORS.clone();
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (int i = 0; i < FLAVORS.length; i++) {
			if (FLAVORS[i].equals(flavor))
				return true;
		}
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (URLS_FLAVOR.equals(flavor))
			return urls.clone();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < urls.length; i++)
			sb.append(urls[i].getURL()).append("\r\n");
		if (FileTransferable.URI_LIST_FLAVOR.equals(flavor))
			return sb.toString();
		if (DataFlavor.stringFlavor.equals(flavor))
			return text != null ? text : sb.toString().trim();
		throw new UnsupportedFlavorException(flavor);
	}
}

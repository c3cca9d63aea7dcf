package com.t4l.datatransfer;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.util.Arrays;
import java.util.List;

/**
 * The clipboard, and the data the program reads from clipboards and drops. Readers name the kinds
 * of data they take, in order of preference:
 * <ul>
 * <li>"java object": an object copied within this program;
 * <li>"animation": an object copied as its serialized form, possibly by another program;
 * <li>"files": a <code>List</code> of files;
 * <li>"urls": an <code>ExtendedURL[]</code>;
 * <li>"image": an <code>Image</code>;
 * <li>"text": a <code>String</code>;
 * <li>"all": any of these, in this order.
 * </ul>
 * Without a system clipboard (a headless run), a clipboard of this program is used.
 */
public class ClipboardManager {
	/**
	 * This is the order "all" tries the kinds in. A copy made within this program therefore wins
	 * over its serialized, file or text forms.
	 */
	private static final List<String> ALL = Arrays.asList("java object", "animation", "files", "urls", "image", "text");

	/**
	 * This clipboard is used only when headless. It lives inside this program, so nothing copied
	 * there reaches other programs.
	 */
	private static final Clipboard localClipboard = new Clipboard("ClipboardManager");

	private static Clipboard getClipboard(Component c) {
		try {
			// A null component falls back to the default toolkit.
			return (c != null ? c.getToolkit() : Toolkit.getDefaultToolkit()).getSystemClipboard();
		} catch (HeadlessException e) {
			return localClipboard;
		}
	}

	/**
	 * Puts an object on the clipboard.
	 *
	 * @param owner the component copying, whose toolkit gives the clipboard; may be null
	 * @param serialized whether the object is also put in serialized form, so that other programs
	 *            can paste a copy; only serializable objects can be
	 */
	public static void postClipboardContents(Object contents, Component owner, boolean serialized) {
		getClipboard(owner).setContents(new JavaObjectTransferable(contents, serialized), null);
	}

	/**
	 * The clipboard's data of the first kind named that it holds, or null.
	 */
	public static Object getClipboardContents(String[] types) {
		Clipboard c = getClipboard(null);
		Transferable t;
		try {
			// Another program may hold the system clipboard at this moment. That counts as an
			// empty clipboard, not an error.
			t = c.getContents(null);
		} catch (IllegalStateException busy) {
			return null;
		}
		return t == null ? null : decodeTransferable(t, types);
	}

	/**
	 * The data of the first kind named that a transfer holds, or null.
	 */
	public static Object decodeTransferable(Transferable t, String[] types) {
		// Kinds are tried in the order named. "all" expands in place, so a kind named after it is
		// tried only when none of ALL matched.
		for (int i = 0; i < types.length; i++) {
			List<String> kinds = "all".equals(types[i]) ? ALL : Arrays.asList(types[i]);
			for (String kind : kinds) {
				Object o = decode(t, kind);
				if (o != null)
					return o;
			}
		}
		return null;
	}

	private static Object decode(Transferable t, String kind) {
		DataFlavor flavor = null;
		// An unknown kind name gets no flavor and gives null instead of an error.
		if (kind.equals("java object"))
			flavor = JavaObjectTransferable.LOCAL_FLAVOR;
		else if (kind.equals("animation"))
			flavor = JavaObjectTransferable.SERIALIZED_FLAVOR;
		else if (kind.equals("files"))
			flavor = DataFlavor.javaFileListFlavor;
		else if (kind.equals("urls"))
			flavor = URLTransferable.URLS_FLAVOR;
		else if (kind.equals("image"))
			flavor = DataFlavor.imageFlavor;
		else if (kind.equals("text"))
			flavor = DataFlavor.stringFlavor;
		if (flavor == null || !t.isDataFlavorSupported(flavor))
			return null;
		try {
			return t.getTransferData(flavor);
		} catch (Exception e) {
			System.err.println("ClipboardManager: could not read " + kind + ": " + e);
			return null;
		}
	}
}

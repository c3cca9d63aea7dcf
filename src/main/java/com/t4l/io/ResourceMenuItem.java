package com.t4l.io;

import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.util.Strings;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import javax.swing.JOptionPane;

/**
 * A menu item that opens a help file or a web page named in the strings table: a URL opens in the
 * browser; a path (such as "frames/resources/help/index.html") is a file of the program's
 * resources, relative to the <code>com/t4l</code> package, or a file relative to the working
 * folder.
 */
public class ResourceMenuItem extends LocalizedMenuItem {
	private static final long serialVersionUID = 1L;

	private final Strings strings;
	private final String resourceKey;

	public ResourceMenuItem(Strings strings, String textKey, String resourceKey) {
		this(strings, textKey, resourceKey, true);
	}

	/**
	 * @param textKey the key of the item's text
	 * @param resourceKey the key of the URL or path to open; it is read when the item is chosen,
	 *            so it follows the locale
	 * @param followsLocale whether the text changes with the locale; if false it is read once, as
	 *            for a name that is never translated
	 */
	public ResourceMenuItem(Strings strings, String textKey, String resourceKey, boolean followsLocale) {
		super(textKey);
		this.strings = strings;
		this.resourceKey = resourceKey;
		if (!followsLocale) {
			String text = strings.get(textKey);
			// With no entry in the table, the key itself is shown rather than an empty item.
			setText(text == null ? textKey : text);
		}
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				open();
			}
		});
	}

	private void open() {
		String value = strings.get(resourceKey);
		try {
			if (value == null)
				throw new IOException("no resource is named by " + resourceKey);
			URI uri;
			File local = new File(value);
			URL resource = ResourceMenuItem.class.getResource("/com/t4l/" + value);
			if (value.matches("[A-Za-z][A-Za-z0-9+.-]+:.*")) {
				uri = new URI(value);
			} else if (local.exists()) {
				uri = local.getAbsoluteFile().toURI();
			} else if (resource != null && "file".equals(resource.getProtocol())) {
				uri = resource.toURI();
			} else if (resource != null) {
				// inside the program's archive: the browser needs a copy on disk
				File copy = FileManager.createTempFile(-1, null, MiscIO.getFileNameWithoutSuffix(value),
						MiscIO.getSuffix(value), true);
				InputStream in = resource.openStream();
				try {
					MiscIO.readFileFromInputStream(copy, in, -1, value);
				} finally {
					in.close();
				}
				uri = copy.toURI();
			} else {
				throw new IOException("missing resource " + value);
			}
			Desktop.getDesktop().browse(uri);
		} catch (Exception e) {
			ErrorManager.println(e);
			// The value is null here when the key names nothing.
			JOptionPane.showMessageDialog(this, Strings.Get("IO.ResourceNotOpened", value), getText(),
					JOptionPane.ERROR_MESSAGE);
		}
	}
}

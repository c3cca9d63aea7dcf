package com.t4l.io.location.sidebar;

import com.t4l.Cancellable;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.MediaServerLocation;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A sidebar entry for a folder of the media server's catalogue.
 */
public class MediaServerSidebarLocation extends SidebarLocation {
	private final String path;

	/**
	 * @param path the folder on the media server, such as "Templates"
	 */
	public MediaServerSidebarLocation(String path) {
		super("mediaserver");
		this.path = path;
		setNickname(path);
	}

	protected MediaServerSidebarLocation(MediaServerSidebarLocation loc) {
		super(loc);
		path = loc.path;
	}

	/** Whether a location is a media server location at an address, or inside it. */
	public static boolean matches(IOLocation loc, String url) {
		// This is a plain prefix test on the URL text, with no separator added as
		// FileSidebarLocation adds one. A null on either side gives false.
		return loc instanceof MediaServerLocation && loc.getURL() != null && url != null
				&& loc.getURL().toString().startsWith(url);
	}

	public SidebarLocation cloneLocation() {
		return new MediaServerSidebarLocation(this);
	}

	public IOLocation createIOLocation(Cancellable cancellable) {
		return new MediaServerLocation(path);
	}

	public Icon getIcon() {
		return UIManager.getIcon("FileView.directoryIcon");
	}

	public boolean matches(IOLocation loc) {
		// A location is built only to learn the folder's address, because entries are compared by
		// address.
		return matches(loc, String.valueOf(new MediaServerLocation(path).getURL()));
	}
}

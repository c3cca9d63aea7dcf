package com.t4l.io.location.sidebar;

import com.t4l.Cancellable;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;

import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * A sidebar entry for a folder on this machine.
 */
public class FileSidebarLocation extends SidebarLocation {
	private String filePath;

	public FileSidebarLocation() {
		super("file");
	}

	protected FileSidebarLocation(FileSidebarLocation loc) {
		super(loc);
		filePath = loc.filePath;
	}

	/** Sets the folder; the entry shows its name until given another. */
	public void setFilePath(String path) {
		filePath = path;
		// A null path clears the folder but keeps the old nickname.
		if (path != null)
			setNickname(new File(path).getName());
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * Whether a location is the folder of a path, or inside it.
	 */
	public static boolean matches(IOLocation loc, String path) {
		if (!(loc instanceof FileLocation) || path == null)
			return false;
		String p = ((FileLocation) loc).getFile().getAbsolutePath();
		String folder = new File(path).getAbsolutePath();
		// The separator keeps a sibling from matching: for "/home/ann", "/home/ann2" fails and
		// "/home/ann/x" matches. A folder already ending in one, such as the root "/", is used as
		// it is.
		return p.equals(folder) || p.startsWith(folder.endsWith(File.separator) ? folder : folder + File.separator);
	}

	public SidebarLocation cloneLocation() {
		return new FileSidebarLocation(this);
	}

	public IOLocation createIOLocation(Cancellable cancellable) throws IOException {
		// The default constructor leaves the path null until setFilePath is called.
		if (filePath == null)
			throw new IOException("no folder is set for " + getNickname());
		return new FileLocation(new File(filePath));
	}

	public Icon getIcon() {
		return UIManager.getIcon("FileView.directoryIcon");
	}

	public boolean matches(IOLocation loc) {
		return matches(loc, filePath);
	}
}

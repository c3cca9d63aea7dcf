/*
 * Sidebar entry for the folder at the configured Google Drive path, never saved with the sidebar.
 */
package com.t4l.io.location.sidebar;

import com.t4l.SystemConfiguration;

public class GoogleSidebarLocation extends FileSidebarLocation {
	public GoogleSidebarLocation() {
		setFilePath(SystemConfiguration.googledrive);
	}

	/**
	 * The Google folder is never serialized.
	 */
	@Override
	public boolean isSerializable() {
		return false;
	}
}

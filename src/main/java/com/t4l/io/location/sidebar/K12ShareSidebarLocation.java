package com.t4l.io.location.sidebar;

import com.t4l.Cancellable;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.online.K12ShareConnection;
import com.t4l.swing.ScaledIcon;
import com.t4l.util.Strings;

import java.io.IOException;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The sidebar entry of the online portal: it leads to the projects of the account the user
 * signed in to (see {@link IOLocationFactory}).
 */
public class K12ShareSidebarLocation extends SidebarLocation {
	/**
	 * Loaded once and shared by every portal entry.
	 */
	private static final Icon icon = new ScaledIcon(new ImageIcon(
			SidebarLocation.class.getResource("/com/t4l/resources/k12Share.png")), 16);

	public K12ShareSidebarLocation() {
		super("k12share");
		setNickname(Strings.Get("K12ShareSidebarLocation.Name"));
		setEditable(false);
		setDeletable(false);
		setSerializable(false);
	}

	protected K12ShareSidebarLocation(K12ShareSidebarLocation loc) {
		super(loc);
	}

	public SidebarLocation cloneLocation() {
		return new K12ShareSidebarLocation(this);
	}

	/**
	 * The signed-in account's projects.
	 * 
	 * @throws com.t4l.online.CredentialsException when the user has not signed in (or the portal
	 *             refuses the password)
	 */
	public IOLocation createIOLocation(Cancellable cancellable) throws IOException {
		K12ShareConnection connection = IOLocationFactory.getK12ShareConnection();
		// No connection means the portal was never set up, which differs from not being signed in.
		if (connection == null)
			throw new IOException(Strings.Get("K12ShareSidebarLocation.NotSet"));
		// The result is unused. The call is here so the sign-in is checked before a location is
		// returned, not later when the location is first read.
		connection.getUser();
		return new K12ShareLocation(connection);
	}

	public Icon getIcon() {
		return icon;
	}

	public boolean matches(IOLocation loc) {
		return loc instanceof K12ShareLocation;
	}
}

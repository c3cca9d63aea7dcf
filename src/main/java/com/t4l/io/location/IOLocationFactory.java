package com.t4l.io.location;

import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.novel.NovelSidebar;
import com.t4l.online.CredentialsException;
import com.t4l.online.K12ShareConnection;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.awt.GridLayout;
import java.io.IOException;
import java.net.URL;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The program's account on the online portal: one user signs in per run, the password is kept
 * for the run only and the user's name is remembered (preference "k12share.user").
 */
public class IOLocationFactory
{
	/**
	 * Only the user's name is kept under this key; the password is never written to preferences.
	 */
	private static final String USER_KEY = "k12share.user";

	private static K12ShareConnection connection;
	private static K12ShareSidebarLocation sidebarLocation;

	/**
	 * The portal session: the signed-in user's, else one without a password for the remembered
	 * user (its requests ask for sign-in); null where no portal address is set.
	 */
	public static synchronized K12ShareConnection getK12ShareConnection()
	{
		URL portal = K12ShareConnection.getPortalURL();
		if (portal == null)
			return null;
		// A new session replaces the old one when the portal address setting has changed, so the
		// session never points at an earlier portal. A replaced session has no password until the
		// user signs in again.
		if (connection == null || !portal.equals(connection.getPortal()))
			connection = new K12ShareConnection(portal, getRememberedUser(), null);
		return connection;
	}

	private static String getRememberedUser()
	{
		// Without roaming preferences, no user is remembered and the name is empty.
		return PreferenceManager.roaming == null ? "" : PreferenceManager.roaming.getString(USER_KEY, "");
	}

	/**
	 * The sidebar entry of the portal, where the portal is supported.
	 * 
	 * @param authenticate true to ask the user to sign in (over parent) when not signed in yet
	 * @return null where the portal is not supported, or when no user ever signed in and
	 *         authenticate is false
	 */
	public static K12ShareSidebarLocation getK12ShareSidebarLocation(boolean authenticate, Frame parent)
	{
		if (!K12SharePreference.isSupported())
			return null;
		synchronized (IOLocationFactory.class)
		{
			if (sidebarLocation == null)
			{
				// Without a remembered user, no entry is made unless asked to sign in, so an
				// account that was never used is not shown.
				if (!authenticate && getRememberedUser().length() == 0)
					return null;
				sidebarLocation = new K12ShareSidebarLocation();
			}
		}
		// The sign-in dialog is shown outside the lock, so other threads can still get the session
		// while it is open.
		if (authenticate && (getK12ShareConnection() == null || !getK12ShareConnection().hasCredentials()))
			doK12ShareAuthentication(parent, sidebarLocation);
		return sidebarLocation;
	}

	/** Asks the user to sign in, unless signed in already. */
	public static void authenticateIfNecessary(Frame parent)
	{
		K12ShareConnection c = getK12ShareConnection();
		if (c != null && !c.hasCredentials())
			getK12ShareSidebarLocation(true, parent);
	}

	/**
	 * Asks for the user's name and password until the portal accepts them or the user cancels.
	 * Once signed in, the sidebar's save listeners hear of it, with the entry as the source.
	 * 
	 * @return whether the user signed in
	 */
	public static boolean doK12ShareAuthentication(Frame parent, K12ShareSidebarLocation loc)
	{
		URL address = K12ShareConnection.getPortalURL();
		if (address == null)
		{
			MessageDialog.showErrorDialog(parent, Strings.Get("K12ShareSidebarLocation.NotSet"));
			return false;
		}
		JTextField user = new JTextField(getRememberedUser(), 18);
		JPasswordField password = new JPasswordField(18);
		JPanel panel = new JPanel(new GridLayout(2, 2, 6, 6));
		panel.add(new JLabel(Strings.Get("K12ShareSignIn.User")));
		panel.add(user);
		panel.add(new JLabel(Strings.Get("K12ShareSignIn.Password")));
		panel.add(password);
		while (true)
		{
			int answer = JOptionPane.showConfirmDialog(parent, panel, Strings.Get("K12ShareSignIn.Title"),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			// Cancel and closing the dialog both end without signing in.
			if (answer != JOptionPane.OK_OPTION)
				return false;
			K12ShareConnection c = new K12ShareConnection(address, user.getText().trim(),
					new String(password.getPassword()));
			try
			{
				// Asking the portal for the user checks the name and password. A rejected pair
				// asks again with the typed fields kept; any other failure ends the loop.
				c.getUser();
			}
			catch (CredentialsException e)
			{
				MessageDialog.showErrorDialog(parent, e.getMessage());
				continue;
			}
			catch (IOException e)
			{
				MessageDialog.showErrorDialog(parent, e.getMessage());
				return false;
			}
			signIn(c);
			// Without an entry given, a new one is the event's source.
			NovelSidebar.fireSaved(loc == null ? new K12ShareSidebarLocation() : loc);
			return true;
		}
	}

	/** Makes a session whose user the portal accepted the program's account. */
	private static void signIn(K12ShareConnection c)
	{
		synchronized (IOLocationFactory.class)
		{
			// Only the field is set under the lock; the preference is written outside it.
			connection = c;
		}
		if (PreferenceManager.roaming != null)
			PreferenceManager.roaming.setString(USER_KEY, c.getUserName());
	}
}

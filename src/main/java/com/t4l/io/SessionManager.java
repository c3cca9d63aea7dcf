package com.t4l.io;

import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Tracks the program's session in the session log (see {@link ErrorManager#getSessionLog()}):
 * what ran, on which system, and for how long. The log can be sent for support when the setting
 * {@value #UPLOAD_URL_KEY} (a preference, or else a system property) names the server to send it
 * to.
 */
public class SessionManager {
	/** The setting that names the server session logs are sent to. */
	private static final String UPLOAD_URL_KEY = "sessionLog.uploadURL";

	private static boolean uploadAllowed;

	/**
	 * Starts the session: its start is logged now and its end when the program exits.
	 *
	 * @param allowUpload whether this program may offer to send its session log
	 */
	public static synchronized void initialize(final String applicationName, final float version, boolean allowUpload) {
		uploadAllowed = allowUpload;
		final long start = System.currentTimeMillis();
		ErrorManager.println("Session started: " + applicationName + " " + version + ", Java "
				+ System.getProperty("java.version") + ", " + System.getProperty("os.name") + " "
				+ System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");
		// The hook runs on a normal exit. A process that is halted or killed outright logs no end.
		Runtime.getRuntime().addShutdownHook(new Thread("SessionManager end of session") {
			@Override
			public void run() {
				// Whole minutes, rounded down: 119 seconds logs 1.
				long minutes = (System.currentTimeMillis() - start) / 60000;
				ErrorManager.println("Session ended: " + applicationName + " after " + minutes + " minutes");
			}
		});
	}

	/** Whether the session log can be sent: the program allows it and a server is named. */
	public static synchronized boolean canUploadSessionLog() {
		return uploadAllowed && getUploadURL() != null;
	}

	/** The server session logs are sent to, or null when none is set or the setting is not a URL. */
	public static URL getUploadURL() {
		// Roaming preferences may not be set up yet, and then only the system property is read. A
		// preference, when present, wins over the property.
		String s = PreferenceManager.roaming == null ? null : PreferenceManager.roaming.getString(UPLOAD_URL_KEY, null);
		if (s == null)
			s = System.getProperty(UPLOAD_URL_KEY);
		try {
			// Surrounding spaces are trimmed, and a blank setting counts as none.
			return s == null || s.trim().length() == 0 ? null : new URL(s.trim());
		} catch (MalformedURLException e) {
			// Logged once, so a bad setting does not fill the log on every check.
			ErrorManager.printOnce(e);
			return null;
		}
	}
}

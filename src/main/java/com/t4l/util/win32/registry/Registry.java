package com.t4l.util.win32.registry;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Reads values from the Windows registry with the system's <code>reg query</code> tool. Off
 * Windows there is no registry: every lookup answers null, as for a missing value.
 */
public class Registry {
	public static final String VALUE_APPDATA = "AppData";
	public static final String VALUE_DESKTOP = "Desktop";
	public static final String VALUE_INSTALL_LOC = "InstallLocation";
	public static final String VALUE_MYMUSIC = "My Music";
	public static final String VALUE_MYPICTURES = "My Pictures";
	public static final String VALUE_MYVIDEOS = "My Video";
	public static final String VALUE_PERSONAL = "Personal";
	public static final String VALUE_RECENT = "Recent";

	private static final String VENDOR_KEY = "HKLM\\SOFTWARE\\Tech4Learning";

	/** A value of an installed application, kept under its name and major version. */
	public static String getAppValue(String application, int version, String valueName) {
		return query(VENDOR_KEY + "\\" + application + "\\" + version, valueName);
	}

	/** The processor's name, as the system describes it. */
	public static String getCPU() {
		return query("HKLM\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "ProcessorNameString");
	}

	/** A folder of the current user (one of the <code>VALUE_</code> names), with variables expanded. */
	public static String getShellFolder(String folderName) {
		return query("HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\User Shell Folders",
				folderName);
	}

	/** The folder of the shared media installed with the applications. */
	public static String getT4LMediaFolder() {
		return query(VENDOR_KEY + "\\Media", VALUE_INSTALL_LOC);
	}

	/**
	 * @return the value's data, or null off Windows, or if the key or value does not exist
	 */
	static String query(String key, String valueName) {
		if (!System.getProperty("os.name", "").toUpperCase().contains("WINDOWS"))
			return null;
		try {
			// Error output is merged into the stream that is read. That leaves one pipe to drain,
			// so the tool cannot stall on a full error pipe while waitFor waits.
			Process p = new ProcessBuilder("reg", "query", key, "/v", valueName).redirectErrorStream(true).start();
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String result = null;
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String s = line.trim();
				// The trailing space keeps "Desktop" from matching a longer name that starts with
				// it. Only the first match is kept, but every line is still read so the tool can
				// finish writing and exit.
				if (result == null && s.startsWith(valueName + " ")) {
					// "name    REG_SZ    data": the data follows the type
					String rest = s.substring(valueName.length()).trim();
					// Columns are split by four spaces. With "Desktop    REG_EXPAND_SZ
					// %USERPROFILE%\Desktop", rest is "REG_EXPAND_SZ    %USERPROFILE%\Desktop" and
					// the data is "%USERPROFILE%\Desktop" before expansion. A line with no gap
					// after the type gives "".
					int gap = rest.indexOf("    ");
					result = gap < 0 ? "" : expand(rest.substring(gap).trim());
				}
			}
			in.close();
			// A nonzero exit, as for a missing key or value, answers null even if a line matched.
			return p.waitFor() == 0 ? result : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Expands %VARIABLE% references (REG_EXPAND_SZ values) from the environment. */
	private static String expand(String s) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			// An unpaired % is copied as text. A name with no environment variable keeps its
			// %NAME% form, so "%NOPE%\x" comes back unchanged when NOPE is unset.
			int start = s.indexOf('%', i), end = start < 0 ? -1 : s.indexOf('%', start + 1);
			if (end < 0) {
				sb.append(s.substring(i));
				break;
			}
			String value = System.getenv(s.substring(start + 1, end));
			sb.append(s, i, start).append(value != null ? value : s.substring(start, end + 1));
			i = end + 1;
		}
		return sb.toString();
	}
}

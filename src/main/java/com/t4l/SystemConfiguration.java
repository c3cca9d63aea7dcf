/*
 * Works out machine and user folder paths and Java runtime details once, when the class loads, and
 * keeps them in public static fields. The static initializer loads key/value overrides from an INI
 * file into defaultProperties first, because every later lookup reads that set before trying its
 * own defaults. Most user folders come from getPath, which tries an INI key, then a Windows
 * registry shell folder, then subfolders of the home directory. getPath writes each result back
 * into defaultProperties, so a repeated call returns the stored value at once. Each step is timed
 * and reported in initInfo.
 */
package com.t4l;

import com.t4l.io.BetterFile;
import com.t4l.io.MiscFile;
import com.t4l.io.Sandbox;
import com.t4l.util.win32.registry.Registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public class SystemConfiguration {

	/**
	 * Cached result of getJavaVersion; any value not above zero means it has not been parsed yet.
	 */
	static private float javaVersion = -1; 
	
	/**
	 * Cached result of getJavaBuild; it is stored as 0 when the version string has no underscore,
	 * and the cache check only accepts values above 0.
	 */
	static private int javaBuild = -1;

	/**
	 * Machine-wide preferences folder, from the INI key application.preferences or an OS default;
	 * null on an unrecognised OS.
	 */
	public static String nonRoamingPreferencesFolder;
	
	/**
	 * Per-user preferences folder; see makeRoamingPreferencesPath for the order in which
	 * candidates are tried.
	 */
	public static String roamingPreferencesFolder;
	
	public static String mediaDirectory;

	public static String home;
	
	public static String desktop;
	
	public static String mydocuments;
	
	public static String mymusic;
	
	public static String mypictures;
	
	public static String myrecentdocuments;
	
	public static String myvideos;
	
	public static String myactivities;
	
	/**
	 * Set to "" rather than null when no sandbox is active.
	 */
	public static String mysandbox;
	
	public static String googledrive;
	
	/**
	 * Human-readable timing report built at the end of the static initializer, one entry per field
	 * with the milliseconds it took.
	 */
	public static String initInfo = "";
	
	/**
	 * Never null once the initializer has run, since makeDefaultProperties returns an empty set on
	 * failure; getPath adds resolved paths to it.
	 */
	private static Properties defaultProperties;

	static {
		long s = System.currentTimeMillis();
		// Must run before every other step, because getDefaultProperty returns null while this set
		// is null and getPath writes into it.
		defaultProperties = makeDefaultProperties(null);
		long t1 = System.currentTimeMillis()-s;
		
		s = System.currentTimeMillis();
		nonRoamingPreferencesFolder = makeNonRoamingPreferencesPath();
		long t2 = System.currentTimeMillis()-s;

		s = System.currentTimeMillis();
		roamingPreferencesFolder = makeRoamingPreferencesPath();
		long t3 = System.currentTimeMillis()-s;
		
		s = System.currentTimeMillis();
		mediaDirectory = getT4LMediaFolder();
		long t4 = System.currentTimeMillis()-s;
		
		s = System.currentTimeMillis();
		home = getUserHomePath();
		long t5 = System.currentTimeMillis()-s;
		
		s = System.currentTimeMillis();
		desktop = getDesktopPath();
		long t6 = System.currentTimeMillis()-s;
				
		s = System.currentTimeMillis();
		mydocuments = getMyDocumentsPath();
		long t7 = System.currentTimeMillis()-s;
				
		s = System.currentTimeMillis();
		mymusic = getMyMusicPath();
		long t8 = System.currentTimeMillis()-s;
				
		s = System.currentTimeMillis();
		mypictures = getMyPicturesPath();
		long t9 = System.currentTimeMillis()-s;
				
		s = System.currentTimeMillis();
		myrecentdocuments = getMyRecentDocumentsPath();
		long t10 = System.currentTimeMillis()-s;
				
		s = System.currentTimeMillis();
		myvideos = getMyVideosPath();
		long t11 = System.currentTimeMillis()-s;
		
		s = System.currentTimeMillis();
		myactivities = getMyActivitiesPath();
		long t12 = System.currentTimeMillis()-s;
		
		s = System.currentTimeMillis();
		mysandbox = getMySandboxPath();
		long t13 = System.currentTimeMillis()-s;
		
		s = System.currentTimeMillis();
		googledrive = getGoogleDrivePath();
		long t14 = System.currentTimeMillis()-s;
				
		// Values that resolved to null appear as the text "null" inside the quotes.
		initInfo = "System Configuration:\n  defaultProperties: " + t1 + "ms\n" +
				"  nonRoamingPreferencesFolder=\"" + nonRoamingPreferencesFolder + "\": " + t2 + "ms\n" +
				"  roamingPreferencesFolder=\"" + roamingPreferencesFolder + "\": " + t3 + "ms\n" +
				"  mediaDirectory=\"" + mediaDirectory + "\": " + t4 + "ms\n" +
				"  home=\"" + home + "\": " + t5 + "ms\n" +
				"  desktop=\"" + desktop + "\": " + t6 + "ms\n" +
				"  mydocuments=\"" + mydocuments + "\": " + t7 + "ms\n" +
				"  mymusic=\"" + mymusic + "\": " + t8 + "ms\n" +
				"  mypictures=\"" + mypictures + "\": " + t9 + "ms\n" +
				"  myrecentdocuments=\"" + myrecentdocuments + "\": " + t10 + "ms\n" +
				"  myvideos=\"" + myvideos + "\": " + t11 + "ms\n" +
				"  myactivities=\"" + myactivities + "\": " + t12 + "ms" +
				"  mysandbox=\"" + mysandbox + "\": " + t13 + "ms" +
				"  googledrive=\"" + googledrive + "\": " + t14 + "ms";
	}

	/**
	 * Returns the path only if it exists and is readable, otherwise null. An INI key "<name>.home"
	 * wins, else an OS default: for "Foo" on macOS that is "/Applications/Foo/Foo.app". Throws
	 * RuntimeException on an OS that is none of macOS, Windows or Linux.
	 */
	public static String getApplicationPath(String applicationName, int version) {
		String ret = getDefaultProperty(applicationName + ".home");
		
		String appname = applicationName;
		if (ret == null) {
			if (OSTricks.usingMac) {
				appname = applicationName + ".app";
				ret = "/Applications/" + applicationName + "/" + appname;
			} else if (OSTricks.usingWindows) {
				appname = applicationName + ".exe";
				ret = Registry.getAppValue(
						applicationName,
						version,
						Registry.VALUE_INSTALL_LOC
				);
				// The registry gives the install folder, so "C:\Apps\Foo" becomes
				// "C:\Apps\Foo\Foo.exe"; a value that already names the executable is kept as is.
				if (ret != null && !ret.endsWith(appname)) {
					ret += File.separator + appname;
				}
			} else if (OSTricks.usingLinux) {
				ret = "/usr/lib/tech4learning/" + applicationName.toLowerCase() + "/" + applicationName;
			} else {
				throw new RuntimeException ("getApplicationPath: Unsupported operating system.");
			}
		}
		
		if (ret != null) {
			File f = new BetterFile(ret);
			if (f.exists() && f.canRead()) return ret; 
		}
		
		return null;
	}
	
	/**
	 * Finds the folder this class was loaded from, using the URL path of its own .class resource.
	 */
	public static String getRuntimeApplicationPath(String applicationName)
	{
		if (OSTricks.usingMac) {
			applicationName += ".app";
		} else if (OSTricks.usingWindows) {
			applicationName += ".exe";
		}

		ClassLoader loader=SystemConfiguration.class.getClassLoader();     
       	String cp = "com/t4l/SystemConfiguration.class"; 
		URL p = loader.getResource(cp);
		String cd = p.getPath();

		// When the path passes through the application bundle, keep from the first separator up to
		// the folder holding it. For "/Apps/Foo.app/Contents/x.jar" and "Foo.app": ji is 6, fs is
		// 0, and substring(0, 5) gives "/Apps".
		int ji = cd.indexOf(applicationName + File.separator);
		int fs = cd.indexOf(File.separator);
		if (ji > -1) {
			cd = cd.substring(fs, ji-1);
		} else {
			// Otherwise strip the class's resource path off the end, leaving the classpath root,
			// such as "/build/classes/".
			cd = cd.substring(0, cd.length() - cp.length());
		}
		if (!cd.endsWith(File.separator)) cd += File.separator;
		
		if (cd != null) {
			File f = new BetterFile(cd);
			// File.getAbsolutePath normalises the path, which drops the trailing separator added
			// above when the folder exists.
			if (f.exists()) {
				cd = f.getAbsolutePath();
			}
		}
		
		// URL paths encode spaces as %20; only that escape is turned back into a space.
		cd = cd.replaceAll("%20", " ");
		
		
		return cd;
	}
	
	/**
	 * Returns null if the INI set is not loaded yet or lacks the key.
	 */
	public static String getDefaultProperty(String key) {
		if (defaultProperties == null) {
			return null;
		}
		
		return defaultProperties.getProperty(key);
	}
	
		/**
		 * Copies every entry whose key starts with keyPrefix into a new set. For example, "user."
		 * also picks up folders that getPath stored; an empty prefix copies everything.
		 */
		public static Properties getDefaultFamily(String keyPrefix) {
			if (defaultProperties == null) {
				return null;
			}
			Enumeration e = defaultProperties.keys();
			
			Properties p = new Properties();
			while (e.hasMoreElements()) {
				String s = (String)e.nextElement();
				if (s.startsWith(keyPrefix)) {
					p.put(s, defaultProperties.getProperty(s));
				}
			}
			
			return p;
		}
		
	/**
	 * Has no Windows-only fallback: registry Desktop, then "<home>/Desktop" if it exists.
	 */
	public static String getDesktopPath() {
		String[] parentPaths = {getUserHomePath(), System.getProperty("user.home")};
		return getPath(
				"user.desktop",
				Registry.VALUE_DESKTOP,
				parentPaths,
				"Desktop",
				null,
				null,
				true
				); 
	}

	public static String getFileSeparator() {
		return System.getProperty("file.separator");
	}
	
	public static String getJavaClassPath() {
		return System.getProperty("java.class.path");
	}
	
	/**
	 * Keeps the major.minor part of java.version: "1.8.0_292" becomes "1.8", then 1.8f, and
	 * "17.0.2" becomes 17.0. A string with no dot, such as "21", is parsed whole. A parse failure
	 * such as "17-ea" returns -1 without caching it.
	 */
	public static float getJavaVersion() {
		if (javaVersion>0) {
			return javaVersion;
		}
		String s = getJavaVersionString();
		int i = s.indexOf(".");
		if (s.indexOf(".", i+1) != -1) s = s.substring(0, s.indexOf(".", i+1));
		try {
			javaVersion = Float.parseFloat(s);
		return javaVersion;
		}
		catch (NumberFormatException e) {
			return -1f;
		}
	}
	
	/**
	 * Parses the number after the first underscore: "1.8.0_292" gives 292, no underscore gives 0,
	 * and "1.6.0_45-b06" fails to parse and returns -1.
	 */
	public static int getJavaBuild() {
		if (javaBuild>0) {
			return javaBuild;
		}
		String s = getJavaVersionString();
		String[] parts = s.split("_");
		if (parts.length > 1) {
			try {
				javaBuild = Integer.parseInt(parts[1]);
			} catch (NumberFormatException e) {
				return -1;
			}
		} else {
			javaBuild = 0;
		}
		
		return javaBuild;
	}
	
	public static String getJavaVersionString() {
		return System.getProperty("java.version");
	}
	
	public static String getLineSeparator() {
		return System.getProperty("line.separator");
	}

	/**
	 * On Windows an existing "My Documents" under home beats "<home>/Documents"; the registry
	 * Personal folder comes before both.
	 */
	public static String getMyDocumentsPath() {
		String[] parentPaths = {getUserHomePath(), System.getProperty("user.home")};
		return getPath(
				"user.documents",
				Registry.VALUE_PERSONAL,
				parentPaths,
				"Documents",
				parentPaths,
				"My Documents",
				true
				); 
	}
	
	
	public static String getMyMusicPath() {
		String[] parentPaths = {getUserHomePath(), System.getProperty("user.home")};
		return getPath(
				"user.music",
				Registry.VALUE_MYMUSIC,
				parentPaths,
				"Music",
				parentPaths,
				"My Music",
				true
				); 
	}
	
	public static String getMyPicturesPath() {
		String[] parentPaths = {getUserHomePath(), System.getProperty("user.home")};
		return getPath(
				"user.pictures",
				Registry.VALUE_MYPICTURES,
				parentPaths,
				"Pictures",
				parentPaths,
				"My Pictures",
				true
				); 
	}
	
	/**
	 * No non-Windows default is given, so outside Windows this is null unless the INI sets
	 * user.recentdocuments.
	 */
	private static String getMyRecentDocumentsPath() {
		String[] parentPaths = {getUserHomePath(), System.getProperty("user.home")};
		return getPath(
				"user.recentdocuments",
				Registry.VALUE_RECENT,
				null,
				null,
				parentPaths,
				"Recent",
				true
				); 
	}
	
	private static String getMyVideosPath() {
		String[] parentPaths = {getUserHomePath(), System.getProperty("user.home")};
		return getPath(
				"user.videos",
				Registry.VALUE_MYVIDEOS,
				parentPaths,
				"Movies",
				parentPaths,
				"My Videos",
				true
				); 
	}
	
	/**
	 * The documents folder is tried first as the parent. Existence is not checked, so the first
	 * non-null parent gives the result, e.g. "<Documents>/My Activities/". Calling
	 * getMyDocumentsPath here hits the value getPath already stored.
	 */
	private static String getMyActivitiesPath() {
		String[] parentPaths = {getMyDocumentsPath(), getUserHomePath(),
				System.getProperty("user.home")};
		return getPath(
				"user.activities",
				null,
				parentPaths,
				"My Activities",
				null,
				null,
				false
				); 
	}
	
	/**
	 * An empty subfolder makes getPath return the working directory with a trailing separator,
	 * e.g. "/work" becomes "/work/".
	 */
	private static String getMySandboxPath() {
		if (Sandbox.isActive()) {
			String[] parentPaths = {System.getProperty("user.dir")};
			return getPath(
				"user.sandbox",
				null,
				parentPaths,
				"",
				null,
				null,
				false
				); 
		}
		return "";
	}
	
	/**
	 * No registry key, so only home-based candidates are tried; on Windows the Windows loop checks
	 * the same folder and overrides the default when it exists.
	 */
	private static String getGoogleDrivePath() {
		String[] parentPaths = {getUserHomePath(), System.getProperty("user.home")};
		return getPath(
			"google.drive",
			null,
			parentPaths,
			"Google Drive",
			parentPaths,
			"Google Drive",
			true
			); 
	}
	
	public static String getOSVersion() {
		return System.getProperty("os.version");
	}

	/**
	 * Picks a folder in this order: the INI or stored property preferencesKey, then on Windows the
	 * registry shell folder, then the first working default candidate. An existing Windows
	 * candidate takes precedence over the default. Returns null when nothing qualifies.
	 */
	private static String getPath(
			String preferencesKey, 
			String registryKey, 
			String[] defaultParentFolders,
			String defaultSubfolder,
			String[] windowsParentFolders,
			String windowsSubfolder,
			boolean verifyExists) {
		String value = getDefaultProperty(preferencesKey);
		if (value == null && OSTricks.usingWindows && registryKey != null) {
			value = Registry.getShellFolder(registryKey);
			// An empty registry value, or one that fails the BetterFile existence check while
			// verifyExists is set, falls through to the defaults.
			if (value != null && value.length() == 0) {
				value = null;
			} else if (verifyExists && value != null && !BetterFile.exists(new File(value), true, 100L)) {
				value = null;
			}
		}
		
		if (value == null) {
			String defaultValue = null;
			// Stops at the first parent that gives a candidate. With home "/home/u/" and "Music"
			// the candidate is "/home/u/Music/", which is dropped only if verifyExists is set and
			// the folder is missing.
			for (int i=0; defaultParentFolders!=null&&i<defaultParentFolders.length&&defaultValue==null; i++) {
				if (defaultParentFolders[i]!=null&&defaultSubfolder!=null) {
					defaultValue = defaultParentFolders[i] + 
							(defaultParentFolders[i].endsWith(File.separator)?"":File.separator) +
							defaultSubfolder;
					defaultValue = guaranteeDirectoryPath(defaultValue);
					
					File file = new File(defaultValue);
					if (verifyExists && !file.exists()) { 
						defaultValue = null;
					} 
				}					
			}
			String windowsValue = null;
			for (int i=0; windowsParentFolders!=null&&i<windowsParentFolders.length&&windowsValue==null; i++) {
				// Windows candidates must always exist, whatever verifyExists says.
				if (OSTricks.usingWindows && windowsParentFolders[i]!=null&&windowsSubfolder!=null) {
					windowsValue = windowsParentFolders[i] + 
							(windowsParentFolders[i].endsWith(File.separator)?"":File.separator) +
							windowsSubfolder;
					windowsValue = guaranteeDirectoryPath(windowsValue);
					
					File file = new File(windowsValue);
					if (!file.exists()) { 
						windowsValue = null;
					} 
				}					
			}
			if (windowsValue != null) {
				value = windowsValue;					
			} else {
				value = defaultValue;
			}
		}
		
		if (value != null) {
			// Caching the result here makes later calls return it from the property step; values
			// taken from the INI or registry are stored without a trailing separator being added.
			defaultProperties.setProperty(preferencesKey, value);
		}
		return value;
	}

	public static String getPathSeparator() {
		return System.getProperty("path.separator");
	}

	
	/**
	 * An INI entry overrides the JVM property, so an INI user.home moves every folder derived from
	 * getUserHomePath.
	 */
	private static String getSystemProperty(String key) {
		String defaultProperty = getDefaultProperty(key);
		if (defaultProperty != null) {
			return defaultProperty;
		}
		return System.getProperty(key);
	}
	
	/**
	 * An INI media.home is used unchecked. Otherwise an OS default is passed through sift, and a
	 * null or exactly "/Users/Shared" result is replaced with the macOS Library folder. This
	 * fallback also applies on an unrecognised OS, where the default is null.
	 */
	public static String getT4LMediaFolder() {
		String mediaLocation = getDefaultProperty("media.home");
		if (mediaLocation==null) {
			if (OSTricks.usingWindows) {
				mediaLocation = Registry.getT4LMediaFolder();		

			} else if (OSTricks.usingMac) {
				mediaLocation = "Shared/";
			} else if (OSTricks.usingLinux) {
				mediaLocation = "/usr/lib/tech4learning/shared/";
			}
			
			mediaLocation = sift(mediaLocation,"Shared");
			if (mediaLocation == null || mediaLocation.equals("/Users/Shared")) {
				mediaLocation = "/Library/Application Support/Tech4Learning/Shared/";
			}
		}

		String s = guaranteeDirectoryPath(mediaLocation);
		return s;
	}
	
	
	// If the given path is not an existing directory, searches for a file named
	// after name (or its lower-case form) and returns that instead.
	private static String sift(String originalValue, String name) {
		if (originalValue == null) return originalValue;
		
		File file = new BetterFile(originalValue);
		if (!file.exists() || !file.isDirectory()) {
			file = MiscFile.findFile(name,null,true,false,false);
			if (file != null) {
				return file.getAbsolutePath();
			} else {
				file = MiscFile.findFile(name.toLowerCase(),null,true,false,false);
				if (file != null) {
					return file.getAbsolutePath();
				}
			}
		}
			
		// The original value comes back even when it does not exist and neither name was found.
		return originalValue;
	}
	
	
	public static String getTempDirectoryPath() {
		return guaranteeDirectoryPath(getSystemProperty("java.io.tmpdir"));
	}

	public static String getUserHomePath() {
		return guaranteeDirectoryPath(getSystemProperty("user.home"));
	}
	
	public static String getUserName() {
		return getSystemProperty("user.name");
	}
	
	public static String getUserWorkingDirectory() {
		return  guaranteeDirectoryPath(getSystemProperty("user.dir"));
	}
	
	/**
	 * Null passes through unchanged; "/tmp" becomes "/tmp/".
	 */
	private static String guaranteeDirectoryPath(String incoming) {
		if (incoming != null && !incoming.endsWith(File.separator)) {
			return incoming + File.separator;
		}
		return incoming;
	}
	

	/**
	 * Looks for "<application name>.ini", accepting a candidate only if it loads as properties
	 * with at least one entry. On macOS it then tries /usr/share/misc without that check. Any
	 * exception is printed to System.err and an empty set is returned, so the result is never
	 * null.
	 */
	public static Properties makeDefaultProperties(PrintStream output) {
		try {
			MiscFile.CriteriaChecker iniCriteria = new MiscFile.CriteriaChecker() {
				public boolean accepts(File file) {
					try { 
						FileInputStream stream = new FileInputStream(file);
						Properties p = new Properties();
						p.load(stream);
						stream.close();
						return p.size() > 0;
					} catch (IOException ioe) {
						return false;
					}
				}
			};
			
			File initializationFile = MiscFile.findFile(Application.getApplicationName()+ ".ini", null, true, false, false, iniCriteria);
			if (initializationFile == null && OSTricks.usingMac) {
				initializationFile = MiscFile.findFile(Application.getApplicationName() + ".ini", "/usr/share/misc", false);
			}
			if (initializationFile != null && initializationFile.canRead()) {
				FileInputStream stream = new FileInputStream(initializationFile);
				Properties p = new Properties();
				p.load(stream);
				stream.close();
				// When output is given, it echoes the file's location and contents in
				// Properties.store format.
				if (output != null) {
					output.println ("Initializing from: " + initializationFile.getAbsolutePath());
					if (p.size() > 0) {
						p.store (output, "These settings were loaded from the INI file:");
					}
				}
				return p;
			}
		} catch (Exception e) {
			System.err.println("Error reading initialization file: ");
			System.err.println(e);
		}
		return new Properties();		
	}
	
	/**
	 * For an application "Foo" this reads FOO_HOME, else uses "/usr/lib/tech4learning/foo/"; the
	 * result always ends with a separator.
	 */
	private static String makeLinuxNonRoamingPreferencesPath() {
		String ret = null;
		String appName = Application.getApplicationName();
		
        String env = System.getenv(appName.toUpperCase() + "_HOME");
        if (env != null) {
        	ret = env;
        }
        
        if (ret == null) {
        	ret = "/usr/lib/tech4learning/" + appName.toLowerCase();
        }
        
        if (!ret.endsWith(File.separator)) ret += File.separator;
        
        return ret;
	}

	private static String makeNonRoamingPreferencesPath() {
		// An INI value is returned as given, with no separator added and no existence check.
		String path = getDefaultProperty("application.preferences");
		if (path==null) {
			if (OSTricks.usingMac) {
				path = "/Library/Preferences/";
			} else if (OSTricks.usingWindows) {
				path = makeWindowsNonRoamingPreferencesPath();
			} else if (OSTricks.usingLinux) {
				path = makeLinuxNonRoamingPreferencesPath();
			}
		} 
		
		return path;
	}

	public static String makeRoamingPreferencesPath() {
		// The INI value is used only if it exists and is writable. On an unrecognised OS the
		// method returns that value anyway, or null if there is none.
		String path = getDefaultProperty("user.preferences");
		if (path != null) {
			File p = new BetterFile(path);
			if (p.exists()) {
				if (p.canWrite()) {
					return path;			
				}
			}
		} 
		
		if (OSTricks.usingMac) {
			// On macOS from Lion onward the base is the working directory rather than home.
			if (OSTricks.usingLionOrLater) {
				path = getUserWorkingDirectory();				
			} else {
				path = getUserHomePath();
			}
			path += "/Library/Preferences/";			
		} else if (OSTricks.usingWindows) {
			path = makeWindowsRoamingPreferencePath();
		} else if (OSTricks.usingLinux) {
			path = getUserHomePath() + "/.tech4learning/";
		}
		return path;
	}

	/**
	 * Uses the registry install location recorded for the application's major version, truncated
	 * to int.
	 */
	private static String makeWindowsNonRoamingPreferencesPath() {
		String returnValue = Registry.getAppValue(
				Application.getApplicationName(),
				(int)Application.getApplicationMajorVersion(),
				Registry.VALUE_INSTALL_LOC);
		if (returnValue != null && !returnValue.endsWith(File.separator)) {
			returnValue += File.separator;
		}
		return returnValue;
	}

	private static String makeWindowsRoamingPreferencePath() {
		if (!OSTricks.usingWindows) return null;
		
		// Falls back to "Application Data" under home when the registry has no APPDATA shell
		// folder.
		String p = Registry.getShellFolder(Registry.VALUE_APPDATA);
		if (p == null) {
			p = getUserHomePath() +	File.separator + "Application Data";
		}
		p += File.separator + "Tech4Learning";
		try {
			// mkdirs creates any missing parents; its boolean result is not checked, so the path
			// is returned even if creation failed.
			new File(p).mkdirs();
		} catch (RuntimeException e) {
		}
		p += File.separator;
		return p;
	}
}

/*
 * Detects the host operating system, its release and the Java version from system properties, and
 * opens files, URLs and mail links with the launchers the platform offers. Static flags are
 * computed once, when the class initializes, in declaration order. The family flags come first
 * because getOS reads them, and the release flags then compare getOS results against the shared
 * OperatingSystem constants. openURL and openFile use java.awt.Desktop through reflection on Java
 * 1.6 or later. Otherwise, and for files also after a Desktop failure, they run Mac, Windows or
 * Linux launchers and judge success by the process exit code. Disk and hardware queries dispatch
 * on the same flags, using native helpers where available and the df command otherwise.
 */
package com.t4l;

import com.t4l.error.ErrorManager;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.html.HTMLUtils;
import com.t4l.io.BetterFile;
import com.t4l.io.Sandbox;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.mac.jni.MacIO;
import com.t4l.mac.jni.RuntimeExecutor;
import com.t4l.net.ExtendedURL;
import com.t4l.reflect.Reflection;
import com.t4l.util.Strings;
import com.t4l.util.jni.WinJNI;
import com.t4l.util.win32.registry.Registry;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.AccessControlException;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.codec.binary.Hex;

/**
 * OS specific data and functionality.
 */
public class OSTricks {

	/**
	 * Operating-system family; toString gives the display name passed to each constant.
	 */
	public enum OperatingSystemType {
		MAC ("Mac OS"), 
		WINDOWS ("Windows"), 
		LINUX ("Linux"), 
		UNRECOGNIZED("Unrecognized");
		final String string;
		OperatingSystemType(String displayName){
			string = displayName;
		}
		public String toString(){
			return this.string;
		}
	}
	
	/**
	 * A family plus a numeric release that matchesOrExceeds compares within one family. equals is
	 * not overridden, so equality is identity: a flag such as usingXP is true only when getOS
	 * hands back the very constant.
	 */
	public static class OperatingSystem{
		public final OperatingSystemType type;
		/**
		 * Mac constants store only the minor number as their release, so MAC_10_4 ranks as 4 and
		 * MAC_10_10 as 10.
		 */
		public static final OperatingSystem MAC_10_1 = new OperatingSystem(OperatingSystemType.MAC, "Mac 10.1", 1);
		public static final OperatingSystem MAC_10_2 = new OperatingSystem(OperatingSystemType.MAC, "Mac 10.2", 2);
		public static final OperatingSystem MAC_10_3 = new OperatingSystem(OperatingSystemType.MAC, "Mac 10.3", 3);
		public static final OperatingSystem MAC_10_4 = new OperatingSystem(OperatingSystemType.MAC, "Mac 10.4", 4);
		public static final OperatingSystem MAC_10_5 = new OperatingSystem(OperatingSystemType.MAC, "Mac 10.5", 5);
		public static final OperatingSystem MAC_10_6 = new OperatingSystem(OperatingSystemType.MAC, "Mac 10.6", 6);
		public static final OperatingSystem MAC_10_7 = new OperatingSystem(OperatingSystemType.MAC, "Mac 10.7", 7);
		public static final OperatingSystem MAC_10_8 = new OperatingSystem(OperatingSystemType.MAC, "Mac 10.8", 8);
		public static final OperatingSystem MAC_10_9 = new OperatingSystem(OperatingSystemType.MAC, "Mac 10.9", 9);
		public static final OperatingSystem MAC_10_10 = new OperatingSystem(OperatingSystemType.MAC, "Mac 10.10", 10);

		
		/**
		 * Windows constants carry their own release numbers, so WIN_7 at 6.1 ranks above WIN_VISTA
		 * at 6 and below nothing in this list.
		 */
		public static final OperatingSystem WIN_2000 = new OperatingSystem(OperatingSystemType.WINDOWS, "Windows 2000", 5);
		public static final OperatingSystem WIN_XP = new OperatingSystem(OperatingSystemType.WINDOWS, "Windows XP", 5.1);
		public static final OperatingSystem WIN_VISTA = new OperatingSystem(OperatingSystemType.WINDOWS, "Windows Vista", 6);
		public static final OperatingSystem WIN_7 = new OperatingSystem(OperatingSystemType.WINDOWS, "Windows 7", 6.1);
		private final String versionString;
		private final double release;
		/**
		 * type and versionString must be non-null, while release is taken as given; the
		 * constructor is package-private, so callers elsewhere obtain instances through getOS or
		 * the constants.
		 */
		OperatingSystem(OperatingSystemType type, String versionString, double release){
			if (type == null){
				throw new NullPointerException();
			}
			if (versionString == null){
				throw new NullPointerException();				
			}
			this.type = type;
			this.versionString = versionString;
			this.release = release;
		}
		public boolean matchesOrExceeds(OperatingSystem os){
			if (os == null){
				throw new NullPointerException();
			}
			// UNRECOGNIZED never matches anything, not even another UNRECOGNIZED instance.
			if (type.equals(OperatingSystemType.UNRECOGNIZED) || os.type.equals(OperatingSystemType.UNRECOGNIZED)){
				return false;
			}
			// Different families never compare, so a Mac release of 10 does not exceed WIN_7 even
			// though 10 is greater than 6.1.
			if (!os.type.equals(type)){
				return false;
			}
			// For example, WIN_7 (6.1) matchesOrExceeds WIN_VISTA (6) is true, and MAC_10_4
			// matchesOrExceeds MAC_10_5 is false because 4 is less than 5.
			return (this.release >= os.release);
		}
		public String toString(){
			return this.versionString;
		}
	}
	
	/**
	 * Returns the raw version info from System.getProperty("os.version");
	 */
	public static String getOSVersionString(){
		return System.getProperty("os.version");
	}

	/**
	 * Returns the raw OS name from System.getProperty("os.name") for instance, "Windows 7"
	 */
	public static String getOSNameString(){
		return System.getProperty("os.name");
	}	
	
	/**
	 * Returns the OS name up to the first space. For instances, "Windows 7", would
	 * return only "Windows"
	 */
	public static String getOSNameKernel(){
		// With no space in the name, the whole name is returned, so "Linux" stays "Linux".
		String os = System.getProperty("os.name");
		if (os.indexOf(" ") != -1){
			os = os.substring(0, os.indexOf(" "));
		}
		return os;
	}
	
	/**
	 * Returns the OperatingSystem for the machine. 
	 */
	public static OperatingSystem getOS(){
		
		// defaultName labels every OperatingSystem built here rather than taken from the
		// constants.
		String defaultName = System.getProperty("os.name") + " " + System.getProperty("os.version");
		// Used as the release only on Windows, Linux and unrecognized systems; the Mac path parses
		// os.version separately into integer parts.
		float systemVersion = getSystemVersion();
		
		if (usingMac){
			int[] systemVersionParts = getMacSystemVersion();
			if (systemVersionParts[0] < 10){
				//This is an impossible state;
				
			}else if (systemVersionParts[0] > 10){
				// A major version above 10 ranks above every 10.x release and orders by major, then minor.
				int minor = systemVersionParts.length > 1 ? systemVersionParts[1] : 0;
				// For os.version "11.2.1" the parts are [11, 2], giving release 1102, which is
				// above MAC_10_10's 10. A missing minor counts as 0, so "12" gives 1200.
				return new OperatingSystem(OperatingSystemType.MAC, defaultName, systemVersionParts[0] * 100 + minor);
			}else{
				// A known 10.x minor returns the shared constant, which keeps the identity-based
				// equals checks in the static flags working.
				if (systemVersionParts[1] == 1) return OperatingSystem.MAC_10_1; 
				if (systemVersionParts[1] == 2) return OperatingSystem.MAC_10_2; 
				if (systemVersionParts[1] == 3) return OperatingSystem.MAC_10_3; 
				if (systemVersionParts[1] == 4) return OperatingSystem.MAC_10_4; 
				if (systemVersionParts[1] == 5) return OperatingSystem.MAC_10_5;
				if (systemVersionParts[1] == 6) return OperatingSystem.MAC_10_6;
				if (systemVersionParts[1] == 7) return OperatingSystem.MAC_10_7;
				if (systemVersionParts[1] == 8) return OperatingSystem.MAC_10_8;
				if (systemVersionParts[1] == 9) return OperatingSystem.MAC_10_9;
				if (systemVersionParts[1] == 10) return OperatingSystem.MAC_10_10;

				// A 10.x minor beyond the table, such as "10.13.6", becomes a new instance with
				// release 13. It still ranks above MAC_10_10 but equals no constant.
				return new OperatingSystem(OperatingSystemType.MAC, defaultName, systemVersionParts[1]);
			}	
		}else if (usingWindows){
			// Checks run in order on the upper-cased name, so any name containing "XP" maps to
			// WIN_XP before the Vista and Windows 7 checks are tried.
			String upperName = System.getProperty("os.name").toUpperCase();
			if (upperName.contains("2000")) return OperatingSystem.WIN_2000;
			if (upperName.contains("XP")) return OperatingSystem.WIN_XP;
			if (upperName.contains("VISTA")) return OperatingSystem.WIN_VISTA;
			if (upperName.contains("WINDOWS 7")) return OperatingSystem.WIN_7;
			// An unlisted Windows name takes the parsed os.version as its release; "6.2" gives
			// 6.2, which matchesOrExceeds WIN_7.
			return new OperatingSystem(OperatingSystemType.WINDOWS, defaultName, systemVersion);
			
		}else if (usingLinux){
			return new OperatingSystem(OperatingSystemType.LINUX, defaultName, systemVersion);
		}
		
		// Also reached on a Mac whose parsed major is below 10; an unparseable os.version yields
		// [0] here and a release of 0 from getSystemVersion.
		return new OperatingSystem(OperatingSystemType.UNRECOGNIZED, defaultName, systemVersion);		
	}
	
	/**
	 * These family flags must stay declared above the release flags below, because static fields
	 * initialize in textual order and getOS reads these values.
	 */
	public static boolean usingMac = System.getProperty("os.name").toUpperCase().indexOf("MAC") != -1;
	public static boolean usingWindows = System.getProperty("os.name").toUpperCase().indexOf("WINDOWS") != -1;
 	public static boolean usingLinux = System.getProperty("os.name").toUpperCase().indexOf("LINUX") != -1;
 	public static boolean usingLinuxGnome = false;
 	public static boolean usingLinuxKDE = false;
 	
 	/**
 	 * The Major Java Version.
 	 * 1.6 for instance. 
 	 */
 	public static final float javaVersion = getMajorJavaVersion();
 	static{
 		if (usingLinux){
 			try{
	 			// Each flag is true when its desktop's session variable is set. Reading the
	 			// environment can throw under a security manager, and the catch below then leaves
	 			// both flags false.
	 			usingLinuxGnome = System.getenv("GNOME_DESKTOP_SESSION_ID") != null;
	 			usingLinuxKDE = System.getenv("KDE_FULL_SESSION") != null;
 			}catch(Exception e){
 				System.out.println("Can't determine Linux flavor: " + e);
 				usingLinuxGnome = false;
 				usingLinuxKDE = false;
 			}
 		}
 	}
 	
 	
 	/**
 	 * Each flag calls getOS afresh, which re-reads the system properties; the flags are public and
 	 * non-final, so any code may overwrite them later.
 	 */
 	public static boolean usingXP = getOS().equals(OperatingSystem.WIN_XP); 
 	public static boolean usingXPOrLater = getOS().matchesOrExceeds(OperatingSystem.WIN_XP);  
 	public static boolean usingVista = getOS().equals(OperatingSystem.WIN_VISTA); 
 	public static boolean usingVistaOrLater = getOS().matchesOrExceeds(OperatingSystem.WIN_VISTA); 
 	public static boolean usingWindows7 = getOS().equals(OperatingSystem.WIN_7); 
 	public static boolean usingWindows7OrLater = getOS().matchesOrExceeds(OperatingSystem.WIN_7); 
 	
 	
 	/**
 	 * True on a Mac whose os.arch starts with "i", such as "i386".
 	 */
 	public static boolean usingIntelMac = usingMac && System.getProperty("os.arch").startsWith("i");
 	
 	public static boolean usingTiger = getOS().equals(OperatingSystem.MAC_10_4);
 	
 	public static boolean usingTigerOrLater = getOS().matchesOrExceeds(OperatingSystem.MAC_10_4);
 	
 	public static boolean usingLeopard = getOS().equals(OperatingSystem.MAC_10_5);
 	
 	public static boolean usingLeopardOrLater = getOS().matchesOrExceeds(OperatingSystem.MAC_10_5);
 	
 	public static boolean usingLion = getOS().equals(OperatingSystem.MAC_10_7);
 	
 	public static boolean usingLionOrLater = getOS().matchesOrExceeds(OperatingSystem.MAC_10_7);
 	

 	public static boolean usingMountainLion = getOS().equals(OperatingSystem.MAC_10_8);
 	
 	public static boolean usingMountainLionOrLater = getOS().matchesOrExceeds(OperatingSystem.MAC_10_8);
 	
 	public static boolean usingOSX103 = getOS().equals(OperatingSystem.MAC_10_3);
 	
 	public static boolean usingOSX102 = getOS().equals(OperatingSystem.MAC_10_2);
 	
 	/**
 	 * Keeps digits and the first dot and skips other characters; a second dot ends the scan.
 	 * "10.6.8" becomes "10.6", giving 10.6f. An empty string fails to parse and yields 0.
 	 */
 	private static float getSystemVersion(){
		String s = System.getProperty("os.version");
		StringBuffer sb = new StringBuffer();
		boolean foundDecimalYet = false;
		for (int index = 0; index < s.length(); index++) {
			char c = s.charAt(index);
			if (Character.isDigit(c)) {
				sb.append(c);
				continue;
			}
			if (c == '.') {
				if (!foundDecimalYet) {
					foundDecimalYet = true;
					sb.append('.');
					continue;
				}
				index = s.length();
			}
		}
		try{
			return Float.parseFloat(sb.toString());
		}catch(Exception e){
			return 0;
		}
 	}
 	
 	/**
 	 * Same filtering as getSystemVersion, then splits on the kept dot. "10.6.8" gives [10, 6] and
 	 * "11" gives [11]; an empty version gives [0], since each unparseable part becomes 0.
 	 */
 	private static int[] getMacSystemVersion(){
		String s = System.getProperty("os.version");
		StringBuffer sb = new StringBuffer();
		boolean foundDecimalYet = false;
		for (int index = 0; index < s.length(); index++) {
			char c = s.charAt(index);
			if (Character.isDigit(c)) {
				sb.append(c);
				continue;
			}
			if (c == '.') {
				if (!foundDecimalYet) {
					foundDecimalYet = true;
					sb.append('.');
					continue;
				}
				index = s.length();
			}
		}
		String[] parts = sb.toString().split("\\.");
		int[] intParts = new int[parts.length];
		for (int i = 0; i < parts.length; i++){
			try{
				intParts[i] = Integer.parseInt(parts[i]);
			}catch(Exception e){
				intParts[i] = 0;
			}
		}
		return intParts;
	}
 	
 	
	/**
	 * Insets, such as menu bars or docks, for the first screen device only, not for the screen a
	 * window is on.
	 */
	public static Insets getScreenInsets() {
		GraphicsConfiguration config = GraphicsEnvironment
				.getLocalGraphicsEnvironment().getScreenDevices()[0]
				.getDefaultConfiguration();
		return Toolkit.getDefaultToolkit().getScreenInsets(config);
	}

	/**
	 * @param u
	 * @return True if the URL was successfully invoked.
	 */
	public static boolean openURL(URL u){
		boolean encode = false;
		// Decodes HTML escapes so that openURL(String, true), which percent-encodes on the older
		// Mac path, works on plain text; encodeURL would turn an existing '%' into "%25".
		String s = u.toString();
		s = HTMLUtils.decode(s, false);
		if (u.toString().equals(s)){
			encode = true;
		}
		return openURL(s, true);
	}
	
	/**
	 * @param urlvalue
	 * @return True if the URL was successfully invoked.
	 */
	public static boolean openURL(String urlvalue){
		return openURL(urlvalue, true);
	}
	
	
	/**
	 * Returns -1 when reading system properties is denied. Otherwise it parses the longest prefix
	 * of java.version that is a valid float: "1.6.0_20" tries ever-shorter prefixes until "1.6"
	 * parses as 1.6, and "17" gives 17.0. If no prefix parses, f stays -1.
	 */
	public static float getMajorJavaVersion() throws AccessControlException{
		String majorVersion = null; 
		try{
			System.getProperty("java.major.version");
		}catch(AccessControlException ace){
			return -1;
		}
		
		if (majorVersion == null){
			String s = System.getProperty("java.version");
			float f = -1;
			for (int i = s.length(); (f < 0 && i > 0); i--){
				try{
					f = Float.parseFloat(s.substring(0, i));
				}catch(Exception e){}				
			}			
			// The parsed value is written back as java.major.version, so the property holds the
			// float text, for example "1.6".
			majorVersion = Float.toString(f);
			System.setProperty("java.major.version", majorVersion);
		}		
		return Float.parseFloat(majorVersion);
		
	}
	
	
	private static boolean openURL(String urlvalue, boolean encode){
		Process process = null;
		// On Java 1.6 or later only the Desktop route is tried: it returns true once browse is
		// invoked and false on the caught exceptions, never reaching the platform launchers below.
		if (getMajorJavaVersion() >= 1.6) {
	        try {
				// ExtendedURL rebuilds the text into a URL so that the URI constructor receives
				// its normalized form.
				ExtendedURL eu = new ExtendedURL(urlvalue);
				String correctedText =  eu.getURL().toString(); 
				
				URI uri = new URI(correctedText);
				invokeDesktopMethod("browse", new Class[]{URI.class}, new Object[]{uri});
		        return true;
		    } catch(URISyntaxException e) {
		    	ErrorManager.println(e);
			} catch (IllegalArgumentException e) {
				ErrorManager.println(e);
			}catch (IllegalAccessException e) {
				ErrorManager.println(e);
			}catch (InvocationTargetException e) {
				ErrorManager.println(e);
			}
			return false;
		}
	
		
		
		// Both Mac routes call a static openURL by reflection and return true without starting a
		// process. If neither class is found, process stays null and the method returns false
		// below.
		if (usingMac) {
			try {
				Class c = Class.forName("com.apple.eio.FileManager");
				java.lang.reflect.Method m = c.getMethod("openURL",
						new Class[] { String.class });
				if (encode) {
					urlvalue = encodeURL(urlvalue);
				}
				Object[] parameters = new Object[1];
				parameters[0] = urlvalue;
				m.invoke(null, parameters);
				return true;
			} catch (Throwable ex) {
				try {
					Class c = Class.forName("com.apple.mrj.MRJFileUtils");
					java.lang.reflect.Method m = c.getMethod("openURL",
							new Class[] { String.class });
					if (encode) {
						urlvalue = encodeURL(urlvalue);
					}
					Object[] parameters = new Object[1];
					parameters[0] = urlvalue;
					m.invoke(null, parameters);
					return true;
				} catch (Throwable psv) {
					// nothing
				}
			}
		} else if (usingWindows) {
			try {
				// On Windows 2000, a trailing "?" is added to URLs ending in .htm or .html before
				// they go to rundll32.
				if (OperatingSystem.WIN_2000.equals(getOS()) && (urlvalue.toLowerCase().endsWith(".htm") || urlvalue.toLowerCase().endsWith(".html"))) {
					urlvalue += "?";
				}
				// A file: URL is converted to a local absolute path, with spaces escaped first so
				// new URL(...).toURI() accepts it. If conversion fails, the error is logged and
				// the original text is launched.
				if (urlvalue.startsWith("file:")) {
					try {
						urlvalue = urlvalue.replaceAll(" ", "%20");
						URI uri = new URL(urlvalue).toURI();
    					File f = new File(uri);
    					urlvalue = f.getAbsolutePath();
					} catch (Exception e) {
				    	ErrorManager.println(e);
					}
				}
				
				System.out.println("launching URL with rundll:" + urlvalue);
				// Passes the URL as a separate argument to rundll32's FileProtocolHandler, so the
				// default handler opens it.
				process = Runtime.getRuntime().exec(new String[] {"rundll32.exe", "url.dll", "FileProtocolHandler", urlvalue});
			} catch (Throwable t) {
		    	ErrorManager.println(t);
			}
		}else if (usingLinux){
			process = openLinuxResource(urlvalue);
		} 
		int result;
		if (process == null){
			System.err.println("The process was null");
			return false;
		}
		try {
			// Success means the launcher exited with status 0; an interrupt while waiting counts
			// as failure.
			result = process.waitFor();
			if (result == 0)
				return true;
			return false;
		} catch (InterruptedException e) {
	    	ErrorManager.println(e);
			return false;
		}
	}

	/**
	 * Attempts to open a standard mail client pointing to an address.
	 * @param email
	 * @param subject
	 * @param body
	 */
	public static boolean openMailURL(String email, String subject, String body) {
		try {
			// URLEncoder writes spaces as '+' and literal '+' as "%2B", so the replace below turns
			// only former spaces into "%20": "a+b c" becomes "a%2Bb+c" and then "a%2Bb%20c".
			body = URLEncoder.encode(body, "ISO-8859-1");
			subject = URLEncoder.encode(subject, "ISO-8859-1");
			subject = subject.replace("+", "%20");
			body = body.replace("+", "%20");

			// The address is inserted without encoding, and encode is false, so the text reaches
			// the launcher exactly as built here.
			String url = "mailto:" + email + "?subject=" + subject + "&body="
					+ body;
			return openURL(url, false);
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A basic configuration profile for the OS.
	 */
	public static String getProfile() {
		// Multi-line summary: OS name, version and architecture, the Java version, and the Quartz
		// flag on Macs.
		StringBuffer sb = new StringBuffer();
		sb.append("OS = " + getOSNameString() + " (" + getOSVersionString() + "), "
				+ System.getProperty("os.arch") + "\n");
		sb.append("Java Version = " + System.getProperty("java.version") + "\n");
		if (usingMac) {
			sb.append("apple.awt.graphics.UseQuartz = " + usingQuartzRenderer);
		}
		return sb.toString();
	}

	/**
	 * True on a Mac before 10.4, or when the apple.awt.graphics.UseQuartz property is "true" in
	 * any case; it relies on usingTigerOrLater, declared earlier.
	 */
	public static boolean usingQuartzRenderer = (usingMac && !usingTigerOrLater)
			|| ("true".equalsIgnoreCase(System
					.getProperty("apple.awt.graphics.UseQuartz")));

	/**
	 * Converts a string to a fully encoded URL.
	 * 
	 * @param s
	 */
	public static String encodeURL(String s) {
		// Letters, digits and / : . ? & _ = - pass through, carriage returns are dropped, and
		// every other character becomes one %xx per UTF-8 byte in lowercase hex. A space gives
		// "%20" and 'é' gives "%c3%a9". Already-encoded text is encoded again.
		StringBuffer sb = new StringBuffer();
		for (int index = 0; index < s.length(); index++) {
			char c = s.charAt(index);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9') || c == '/' || c == ':' || c == '.' || c == '?'
					|| c == '&' || c == '_' || c == '=' || c == '-') {
				sb.append(c);
			} else if (c == '\r') {
				// ignore
			} else {
				byte utf8[];
				try {
					// percent-encode each UTF-8 byte of the character
					utf8 = Character.toString(c).getBytes("UTF-8");
					for (int i = 0; i < utf8.length; i++) {
						sb.append('%');
						sb.append(Hex.encodeHex(new byte[] { utf8[i] }));
					}
				} catch (UnsupportedEncodingException e) {
					continue;
				}
			}
		}
		return sb.toString();
	}

	public static boolean canOpenFiles(){
		// True only on the three recognized families, the ones with a launcher branch in openFile
		// and openURL.
		return (usingMac || usingWindows || usingLinux);
	}
	
	public static boolean canOpenURLs(){
		return (usingMac || usingWindows || usingLinux); 
	}
	
	/**
	 * Attempts to open the resource in the context of other installed software.
	 * 
	 * @param loc
	 * @return the value from <code>openFile(loc.getFile())</code> if loc is to a
	 *         FileLocation or <code>openURL(loc.getURL())</code>
	 */
	public static boolean open(IOLocation loc) {
		if (loc == null) 
			throw new NullPointerException();
		// A FileLocation opens as a local file, so its existence checks and native launchers
		// apply.
		if (loc instanceof FileLocation) {
			File f = ((FileLocation) loc).getFile();
			return openFile(f);
		} else {
			// For K12ShareLocation, a project location supplies its own URL through getURL(true);
			// others get the extension from LocationFolderWriterDestination appended. If building
			// either fails, the stack trace prints and the plain getURL route below is tried.
			if (loc instanceof K12ShareLocation){
				try {
					String u;
					if (loc instanceof K12ShareProjectLocation) {
						u = ((K12ShareProjectLocation)loc).getURL(true).toURI().toString(); 
					}else{						
						u = loc.getURL().toURI().toString() + LocationFolderWriterDestination.getPublicKeyExtension((K12ShareLocation)loc);
					}					
					return openURL(new URL(u));					
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
			URL url = loc.getURL();
			if (url != null) {
				return openURL(url);
			}
		}
		// Reached only when the location yields no URL.
		System.err.println("Unsupported location type: "
				+ loc.getClass().getName());
		return false;
	}

	/**
	 * Attempts to open the resource in the context of other installed software.
	 * If it cannot find the resource, a {@link UserFriendlyException} is thrown.
	 * 
	 * @param file
	 */
	public static boolean openFile(File file) {
		// Wraps the file first so the null check and existence test below run on the BetterFile
		// result.
		file = BetterFile.getBetterFile(file);
		if (file == null) {
			throw new NullPointerException("There was no file provided to open.");
		}
		if (!file.exists()) {
			throw new UserFriendlyException(Strings.Get(
					"Tech4Learning.filenotfound", file.getName()));
		}

		Process process = null;
		// A Desktop.open failure is logged and execution continues to the platform launchers,
		// unlike openURL, which stops after the Desktop attempt.
		if (getMajorJavaVersion() >= 1.6) {
	        try {
            	invokeDesktopMethod("open", new Class[]{File.class}, new Object[]{file});
		        return true;
		    } catch (Throwable e2) {
		    	ErrorManager.println(e2);
		    }
		}
		
		
		// The Mac open command is skipped when Sandbox.isActive() is true, leaving process null so
		// the method returns false.
		if (usingMac && !Sandbox.isActive()) {
			try {
				String[] cmd = { "open", file.getAbsolutePath() };
				process = Runtime.getRuntime().exec(cmd);
			} catch (Throwable t) {
			}
		} else if (usingWindows) {
			try {
				// On Vista or later, WinJNI.launchProcess is tried first, and only a false result
				// falls back to rundll32. The rundll32 command is one string that exec splits on
				// whitespace.
				if (usingVistaOrLater) {
					boolean launched = WinJNI.launchProcess(file, "");
					if (launched) {
						return true;
					}
				}

				String cmd = "rundll32 url.dll,FileProtocolHandler "
						+ file.getAbsolutePath();
				process = Runtime.getRuntime().exec(cmd);
			} catch (Throwable t) {
			}
		} else if (usingLinux){
			process = openLinuxResource(file.getAbsolutePath());
		}

		if (process == null) {
			return false;
		}

		// Interrupts do not abort the wait: the loop sleeps 20 ms and waits again, so the method
		// returns only the process's own exit status, with 0 meaning success.
		while (true) {
			try {
				return process.waitFor() == 0;
			} catch (InterruptedException e) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e1) {
					Thread.yield();
				}
			}
		}
	}
	
	/**
	 * Reaches java.awt.Desktop by reflection so this class has no compile-time link to it.
	 * getDesktop is static, hence the null receiver; the named method then runs on the returned
	 * instance.
	 */
	private static void invokeDesktopMethod(String methodName, Class<?> [] argumentTypes, Object [] arguments) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		String className = "java.awt.Desktop";
		Method getDesktopMethod = Reflection.getMethod(className, "getDesktop", new Class[0]);
		Object desktopObject = getDesktopMethod.invoke(null);
		Method method = Reflection.getMethod(className, methodName, argumentTypes);
		method.invoke(desktopObject, arguments);
	}
	
	/**
	 * Same checks and launch order as openFile, but with no Desktop attempt and no sandbox check,
	 * and with existence tested through BetterFile.exists(true).
	 */
	public static boolean openFileForHyperlink(File inFile) {
		BetterFile file = BetterFile.getBetterFile(inFile);
		if (file == null) {
			throw new NullPointerException("There was no file provided to open.");
		}
		if (!file.exists(true)) {
			throw new UserFriendlyException(Strings.Get(
					"Tech4Learning.filenotfound", file.getName()));
		}

		Process process = null;

		if (usingMac) {
			try {
				String[] cmd = { "open", file.getAbsolutePath() };
				process = Runtime.getRuntime().exec(cmd);
			} catch (Throwable t) {
			}
		} else if (usingWindows) {
			if (usingVistaOrLater) {
				boolean launched = WinJNI.launchProcess(file, "");
				if (launched) {
					return true;
				}
			}

			try {
				String cmd = "rundll32 url.dll,FileProtocolHandler "
						+ file.getAbsolutePath();
				process = Runtime.getRuntime().exec(cmd);
			} catch (Throwable t) {
			}
		} else if (usingLinux)
			process = openLinuxResource(file.getAbsolutePath());

		if (process == null) {
			return false;
		}

		// Same wait loop as openFile: an interrupt leads to a 20 ms pause and another wait.
		while (true) {
			try {
				return process.waitFor() == 0;
			} catch (InterruptedException e) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e1) {
					Thread.yield();
				}
			}
		}
	}
	
	/**
	 * GNOME takes precedence over KDE when both session variables were set; with neither,
	 * sensible-browser is used. A failure to start is logged and yields null, which callers report
	 * as false.
	 */
	private static Process openLinuxResource(String resource){
		String[] cmdargs;
		if (usingLinuxGnome){
			cmdargs = new String[]{ "gnome-open", resource };
		}else if (usingLinuxKDE){
			cmdargs = new String[]{ "kfmclient", "exec", resource };
		}else{
			cmdargs = new String[]{ "sensible-browser", resource };
		}
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(cmdargs);
		} catch (Exception e) {
			process = null;
			ErrorManager.println(e);
		}
		return process;		
	}
	
	/**
	 * Cached result of getMacHardware; once set, every later call returns the same Properties
	 * object.
	 */
	private static Properties macHardWare;

	private static Properties getMacHardware() throws Exception {
		if (macHardWare != null) {
			return macHardWare;
		}
		
		Properties hw = new Properties();
		boolean performCheck = false;
		if (performCheck){
			// sysctl lines are split at the first '=' or, failing that, at ':', with key and value
			// trimmed; lines with no separator or an empty key are skipped.
			String output = RuntimeExecutor.executeSynchronously("/usr/sbin/sysctl", new String[] { "hw" });
			BufferedReader br = new BufferedReader(new StringReader(output));
			String line;
	
			while ((line = br.readLine()) != null) {
				int idx = line.indexOf('=');
				if (idx == -1) {
					idx = line.indexOf(':');
				}
				if (idx > 0) {
					String key = line.substring(0, idx);
					String value = line.substring(idx + 1);
					hw.put(key.trim(), value.trim());
				}
			}
		}else{
			System.out.println("Skipping HW check.");
		}
		macHardWare = hw;
		return hw;
	}

	/**
	 * Returns megabytes from the byte count in hw.memsize, so 8589934592 gives 8192. A missing key
	 * or a parse error is caught and gives -1, as does any non-Mac system.
	 */
	public static int getRAM() {
		try {
			if (usingWindows) {
				return -1;
			}
			if (!usingMac){
				return -1;
			}
			Properties hw = getMacHardware();
			String ret = ((String) hw.get("hw.memsize")).trim();
			return (int) (Long.parseLong(ret.trim()) / 1024 / 1024);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Returns MHz from the Hz value in hw.cpufrequency, so 2400000000 gives 2400, or -1 when
	 * unavailable or not on a Mac.
	 */
	public static int getCPU() {
		try {
			if (usingWindows) {
				return -1;
			}
			if (!usingMac){
				return -1;
			}
			Properties hw = getMacHardware();
			String ret = ((String) hw.get("hw.cpufrequency")).trim();
			return (int) (Long.parseLong(ret) / 1000000);
		} catch (Exception e) {
			return -1;
		}
	}

	public static String hwInfo() {
		if (usingWindows) {
			return Registry.getCPU();	
		}
		
		if (usingMac) {
			try {
				Properties hw = getMacHardware();
	
				// Starts with a space and appends each piece with a trailing space, then trims,
				// giving for example "MacBookPro CPU: 2400mhz Memory: 8192mb". If no key is
				// present, the result is an empty string.
				String ret = " ";
				if (hw.get("hw.machine") != null) {
					ret += hw.get("hw.machine") + " ";
				}
				if (hw.get("hw.model") != null) {
					ret += hw.get("hw.model") + " ";
				}
	
				String info = null;
	
				try {
					info = (String) hw.get("hw.cpufrequency");
					if (info != null) {
						info = info.trim();
						ret += "CPU: " + Long.parseLong(info) / 1000000
								+ "mhz ";
					}
				} catch (Exception e) {
					// A value that will not parse as a number is appended raw after "CPU: ".
					if (info != null)
						ret += "CPU: " + info.trim();
				}
				try {
					info = (String) hw.get("hw.memsize");
					if (info != null) {
						info = info.trim();
						ret += "Memory: " + Long.parseLong(info) / (1024 * 1024)
								+ "mb ";
					}
				} catch (Exception e) {
					if (info != null)
						ret += "Memory: " + info.trim();
				}
				return ret.trim();
			} catch (Exception e) {
				// Ignore
			}
			
		}
		// Reached on Linux and unrecognized systems, and on a Mac when reading the hardware
		// properties throws.
		return null;
	}

	public static long getDiskFreeSpace(String path) {
		if (usingWindows) {
			 return WinJNI.getDiskFreeSpace(path);
		}
		if (usingMac) {
			try {
				// Catches Throwable rather than Exception so that a native-library linkage error
				// also falls back to df.
				return MacIO.getDiskFreeSpace(path);
			} catch (Throwable t) {
			    return getDiskFreeSpaceFromUnix(path);
			}
		}
		return getDiskFreeSpaceFromUnix(path);
	}

	public static long getDiskFreeSpaceFromUnix(String path) {
		Process process = null;
		long available = -1;

		try {
			// df -k reports 1024-byte blocks, so the available figure is multiplied by 1024 below
			// to give bytes. A nonzero exit turns the first stderr line into an IOException, which
			// is logged, and -1 is returned.
			process = Runtime.getRuntime().exec(new String[] { "df", "-k", path });
			int status = process.waitFor();

			if (status != 0)
				throw new IOException(new BufferedReader(new InputStreamReader(process.getErrorStream())).readLine());

			BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream()));

			// Skips the header row.
			lines.readLine();

			StringTokenizer tokens = new StringTokenizer(lines.readLine(), " \t\n\r\f%");

			// Consumes the filesystem name. When a long name sits alone on its line, the figures
			// continue on the next line, which is read instead.
			tokens.nextToken();
			if (!tokens.hasMoreTokens())
				tokens = new StringTokenizer(lines.readLine(), " \t\n\r\f%");

			// Total and used are parsed only to step past them. '%' is a delimiter, so "42%" reads
			// as 42; for "/dev/disk1 487350400 200000000 287094400 42% /" the result is 287094400
			// * 1024.
			Long.parseLong(tokens.nextToken()); // total space
			Long.parseLong(tokens.nextToken()); // used space
			available = Long.parseLong(tokens.nextToken()) * 1024; // free space
			Integer.parseInt(tokens.nextToken()); // percentage used
		} catch (Exception e) {
	    	ErrorManager.println(e);
		} finally {
			// The df process is destroyed whether parsing succeeded or not.
			if (process != null)
				process.destroy();
		}

		return available;
	}

}

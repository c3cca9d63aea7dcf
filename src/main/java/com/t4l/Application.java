package com.t4l;

import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.SuffixFileFilter;
import com.t4l.plaf.FontInitialization;
import com.t4l.registrar.TrialPeriodRegistrar;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.UIManager;

import org.apache.commons.collections.Predicate;

/**
 * The start of a program: its name, id and version, its look, the checks of the system it runs on
 * and of its registration, and its one instance with the main window ({@link #frame}). Subclasses
 * set the application in a static block and create the window in {@link #makeFrame()}.
 */
public abstract class Application {
	public static final Color LIGHT_BLUE = new Color(0xdce8f6);

	// Colours and layouts the program's panels, About dialog and splash screen share.
	public static Color lightPanel = new Color(0xeeeeee);
	public static Color lightPanelBorder = new Color(0xb4b4b4);
	public static Color inspectorBackground = null;
	public static Color inspectorLabelBackground = new Color(0xd6d6d6);
	public static Color workspaceBackground = new Color(0x9a9a9a);
	public static float ABOUT_DIALOG_BODY_TEXT_ALIGNMENT = 0f;
	public static GridBagConstraints ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS = new GridBagConstraints(0, 0, 1, 1, 1, 1,
			GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0);
	public static GridBagConstraints ABOUT_DIALOG_LINK_CONSTRAINTS = new GridBagConstraints(0, 0, 1, 1, 1, 1,
			GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0);
	public static boolean SPLASH_SCREEN_CENTER_TEXT = false;
	public static Color SPLASH_SCREEN_TEXT_COLOR = Color.darkGray;
	public static int SPLASH_SCREEN_TEXT_LEFT_INSET = 12;

	/** Whether the online Pics4Learning library is offered. */
	public static boolean isPics4LearningAllowed = true;
	/** Whether this copy came from the Mac App Store, which updates it (its bundle holds a receipt). */
	public static final boolean isMacAppStoreVersion = OSTricks.usingMac && findAppStoreReceipt();

	/** The instance running; later instances hand their files to its window. */
	public static Application runtimeInstance;

	private static String applicationName, applicationID, applicationFolder;
	private static float applicationVersion;
	/**
	 * Volatile because it is set on the thread that runs checkRegistration and read from others.
	 */
	private static volatile boolean registrationChecked;

	/** The main window. */
	public ApplicationFrame<?> frame;
	/** Set once the instance is built and its window shown. */
	public volatile boolean finishedConstruction;

	/**
	 * Names the running program, and lets {@link ErrorManager} handle the exceptions that end its
	 * threads and events.
	 * 
	 * @param id the short id ("FR", "SH") the program's files and update checks use
	 * @param folder the name of the program's folder for its content
	 */
	public static void setApplication(String name, String id, String folder, float version) {
		applicationName = name;
		applicationID = id;
		applicationFolder = folder;
		applicationVersion = version;
		// Installed each time a program is named; from then on it takes exceptions that end any
		// thread with no handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(ErrorManager.uncaughtExceptionHandler);
	}

	public static String getApplicationName() {
		return applicationName;
	}

	public static String getAbbreviatedApplicationID() {
		return applicationID;
	}

	public static String getApplicationFolder() {
		return applicationFolder;
	}

	public static float getApplicationVersion() {
		return applicationVersion;
	}

	/** The version without its minor part: 4 for 4.5. */
	public static double getApplicationMajorVersion() {
		// A version of 4.5f widens to 4.5 and floors to 4.0; the predicate below casts that to 4.
		return Math.floor(applicationVersion);
	}

	/**
	 * Accepts what belongs to this program's version: a file of the program's own kinds, or a
	 * description naming the program and its major version ("Share 4").
	 */
	public static Predicate getCurrentVersionPredicate() {
		return new Predicate() {
			public boolean evaluate(Object obj) {
				if (obj instanceof File) {
					SuffixFileFilter filter = Tech4Learning.getCurrentApplicationFileFilter();
					// With no file filter for the current program, no file is accepted.
					return filter != null && filter.accept((File) obj);
				}
				// Case and outer spaces are ignored. With the name Share and version 4.5, " share
				// 4 " matches but "Share 4.5" does not.
				return obj != null
						&& obj.toString().trim().equalsIgnoreCase(applicationName + " " + (int) getApplicationMajorVersion());
			}
		};
	}

	public static void initializeDebugger(String[] args) {
		Debugger.initialize(args);
	}

	/** Uses the system's look, and the Mac menu bar at the top of the screen. */
	public static void setLookAndFeel() {
		if (OSTricks.usingMac) {
			// These must be in place before Swing makes its first menu bar or window, so they come
			// before the look and feel.
			System.setProperty("apple.laf.useScreenMenuBar", "true");
			// String.valueOf keeps a null name from making setProperty throw; it gives the text
			// "null" instead.
			System.setProperty("com.apple.mrj.application.apple.menu.about.name", String.valueOf(applicationName));
		}
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			// Start-up goes on with Swing's default look.
			System.err.println("Application: the system look and feel is not available: " + e);
		}
		FontInitialization.start();
	}

	/** Notes in the log when a profiler or agent is attached, since it slows everything down. */
	public static void checkProfiler() {
		for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
			if (arg.startsWith("-agentlib") || arg.startsWith("-agentpath") || arg.startsWith("-javaagent"))
				System.out.println("Application: running with " + arg);
		}
	}

	/** Writes the system, Java, memory, screens and properties to the log. */
	public static void profileEnvironment() {
		StringBuilder sb = new StringBuilder("Environment of " + applicationName + " " + applicationVersion + ":\n");
		Runtime rt = Runtime.getRuntime();
		// Bytes shifted right by 20 are megabytes: 8589934592 >> 20 = 8192.
		sb.append("  processors: ").append(rt.availableProcessors()).append(", max memory: ")
				.append(rt.maxMemory() >> 20).append(" MB, physical: ").append(getPhysicalMemoryMB()).append(" MB\n");
		sb.append("  locale: ").append(Locale.getDefault()).append(", strings: ").append(Strings.GetLocale()).append('\n');
		if (!GraphicsEnvironment.isHeadless()) {
			for (GraphicsDevice d : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices())
				sb.append("  screen ").append(d.getIDstring()).append(": ").append(d.getDefaultConfiguration().getBounds()).append('\n');
		}
		// Copied into a TreeMap so the properties are logged sorted by key.
		for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(System.getProperties()).entrySet())
			sb.append("  ").append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
		System.out.print(sb);
	}

	/**
	 * Warns when Java or the system is older than the program needs. Linux has no minimum release.
	 */
	public static void checkOSRequirements(float minimumJava, OSTricks.OperatingSystem minimumMac,
			OSTricks.OperatingSystem minimumWindows, String appName) {
		List<String> problems = new ArrayList<String>();
		// getJavaVersion gives Float.MAX_VALUE when it cannot read the version, so an unknown
		// version never warns.
		if (getJavaVersion() < minimumJava)
			problems.add(Strings.Get("Application.JavaRequirement", appName, Float.toString(minimumJava),
					System.getProperty("java.version")));
		OSTricks.OperatingSystem os = OSTricks.getOS();
		// On any system but Mac and Windows the minimum is null, and only Java is checked.
		OSTricks.OperatingSystem minimum = OSTricks.usingMac ? minimumMac : OSTricks.usingWindows ? minimumWindows : null;
		if (minimum != null && !os.matchesOrExceeds(minimum))
			problems.add(Strings.Get("Application.OSRequirement", appName, minimum.toString(), os.toString()));
		warn(problems, "Application.osRequirementWarning");
	}

	/**
	 * Warns when the computer has less memory or a slower processor than the program needs.
	 * 
	 * @param mac the megabytes of memory and the processor MHz needed on a Mac
	 * @param other the same for other systems
	 * @param quitIfNotMet whether the program ends after the warning
	 */
	public static void checkCPURequirements(int[] mac, int[] other, String appName, boolean quitIfNotMet) {
		// Each array holds megabytes at index 0 and MHz at index 1; both entries must be there.
		int[] needed = OSTricks.usingMac ? mac : other;
		List<String> problems = new ArrayList<String>();
		long memory = getPhysicalMemoryMB();
		// A value of -1 means unknown and never counts as too little; the same holds for the MHz
		// below.
		if (memory > 0 && memory < needed[0])
			problems.add(Strings.Get("Application.MemoryRequirement", appName, Integer.toString(needed[0]), Long.toString(memory)));
		int mhz = getProcessorMHz();
		if (mhz > 0 && mhz < needed[1])
			problems.add(Strings.Get("Application.CPURequirement", appName, Integer.toString(needed[1]), Integer.toString(mhz)));
		// When the program is to quit, the warning gets no don't-show-again key, so the user
		// cannot turn it off before the exit.
		if (warn(problems, quitIfNotMet ? null : "Application.cpuRequirementWarning") && quitIfNotMet)
			System.exit(1);
	}

	/**
	 * Checks that a screen is at least the size given.
	 * 
	 * @param window the window whose screen is checked, or null for the main screen
	 * @param quitIfNotMet whether the program ends after the warning
	 * @param quiet true to warn nobody (the caller shows the result its own way)
	 * @param anyScreen true to be content when any of the screens is large enough
	 * @return true when the screen is too small
	 */
	public static boolean checkScreenRequirements(Window window, Dimension minimum, String appName, boolean quitIfNotMet,
			boolean quiet, boolean anyScreen) {
		// Without a display there is no screen to measure, so it is reported as large enough.
		if (GraphicsEnvironment.isHeadless())
			return false;
		Rectangle largest = null;
		if (anyScreen) {
			for (GraphicsDevice d : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
				Rectangle r = d.getDefaultConfiguration().getBounds();
				// Areas are compared as long so large screens cannot overflow int; the screen of
				// largest area is the one checked.
				if (largest == null || (long) r.width * r.height > (long) largest.width * largest.height)
					largest = r;
			}
		} else {
			largest = (window != null ? window.getGraphicsConfiguration()
					: GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()).getBounds();
		}
		boolean tooSmall = largest.width < minimum.width || largest.height < minimum.height;
		if (tooSmall && !quiet) {
			MessageDialog.showWarningDialog(window, Strings.Get("Application.ScreenRequirement", appName,
					minimum.width + "x" + minimum.height, largest.width + "x" + largest.height));
		}
		// The exit happens even when quiet hides the warning.
		if (tooSmall && quitIfNotMet)
			System.exit(1);
		return tooSmall;
	}

	/** Warns with the message given when QuickTime for Java is missing. */
	public static void checkQTJava(String message) {
		try {
			// Throwable is caught because a missing class or native library fails with an Error,
			// not only with ClassNotFoundException.
			Class.forName("quicktime.QTSession");
		} catch (Throwable t) {
			MessageDialog.showWarningDialog(null, message, "Application.qtWarning");
		}
	}

	/**
	 * Shows the registration dialog when the program is not registered; it returns once the user
	 * goes on with the trial or registers, and ends the program when the user quits.
	 */
	public static void checkRegistration(TrialPeriodRegistrar registrar) {
		if (!registrar.isRegistered())
			registrar.showDialog();
		// Set only after the dialog returns, so checkedRegistration stays false while the dialog
		// is open.
		registrationChecked = true;
	}

	/** Whether {@link #checkRegistration} has finished. */
	public static boolean checkedRegistration() {
		return registrationChecked;
	}

	public static String[] createStringArguments(File[] files) {
		String[] s = new String[files.length];
		for (int i = 0; i < files.length; i++)
			s[i] = files[i].getAbsolutePath();
		return s;
	}

	/** Creates the main window; subclasses that use {@link #initialize} make it here. */
	protected void makeFrame() {
	}

	/**
	 * Makes this the running instance with its window (made by {@link #makeFrame()}) and opens the
	 * files named in the arguments; when an instance runs already, its window opens them instead.
	 */
	protected void initialize(String[] arguments, boolean show) {
		final List<File> files = new ArrayList<File>();
		for (String s : arguments) {
			// Arguments starting with - are options. Paths that do not exist are dropped without a
			// word.
			if (s != null && !s.startsWith("-") && new File(s).exists())
				files.add(new File(s));
		}
		final Application instance;
		// The first instance to get here becomes the running one; later ones, even on other
		// threads, use it.
		synchronized (Application.class) {
			instance = runtimeInstance == null ? this : runtimeInstance;
			runtimeInstance = instance;
		}
		// A later instance always brings the running window forward, so the user sees the files it
		// opened.
		final boolean showFrame = show || instance != this;
		// The window is made and changed on the event dispatch thread, as Swing needs.
		MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				// makeFrame runs on the running instance, and only while that instance has no
				// window yet.
				if (instance.frame == null)
					instance.makeFrame();
				if (instance.frame == null)
					throw new IllegalStateException(Application.this.getClass().getName() + " made no window.");
				for (File f : files)
					instance.frame.open(f);
				if (showFrame) {
					instance.frame.setVisible(true);
					instance.frame.toFront();
				}
			}
		});
		// Set on this object even when its files went to an earlier instance's window.
		finishedConstruction = true;
	}

	private static float getJavaVersion() {
		String v = System.getProperty("java.specification.version");
		try {
			// "1.8" parses as 1.8. From Java 9 the text is cut at its first dot, so "9.0" gives 9
			// and "17" stays 17.
			return Float.parseFloat(v.startsWith("1.") ? v : v.replaceAll("\\..*", ""));
		} catch (NumberFormatException e) {
			return Float.MAX_VALUE;
		}
	}

	/** Megabytes of memory in the computer, or -1 if unknown. */
	private static long getPhysicalMemoryMB() {
		java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		// Only JVMs whose bean is the com.sun extension report the physical memory.
		if (os instanceof com.sun.management.OperatingSystemMXBean)
			return ((com.sun.management.OperatingSystemMXBean) os).getTotalPhysicalMemorySize() >> 20;
		return -1;
	}

	/** The processor's speed where the system tells it (Linux), else -1. */
	private static int getProcessorMHz() {
		File info = new File("/proc/cpuinfo");
		if (!info.canRead())
			return -1;
		try {
			BufferedReader r = new BufferedReader(new FileReader(info));
			try {
				for (String line = r.readLine(); line != null; line = r.readLine()) {
					// Only the first matching line is read: "cpu MHz : 2400.000" gives 2400.
					if (line.startsWith("cpu MHz"))
						return (int) Float.parseFloat(line.substring(line.indexOf(':') + 1).trim());
				}
			} finally {
				// Closed on every way out, the early return included.
				r.close();
			}
		} catch (Exception e) {
			System.err.println("Application: " + e);
		}
		return -1;
	}

	/**
	 * Shows the problems, if any, in one warning (with a "don't show again" box when a key is
	 * given).
	 * 
	 * @return whether there were problems
	 */
	private static boolean warn(List<String> problems, String dontShowKey) {
		if (problems.isEmpty())
			return false;
		StringBuilder sb = new StringBuilder();
		// Newlines go only between problems, never at the start.
		for (String p : problems)
			sb.append(sb.length() == 0 ? "" : "\n").append(p);
		if (dontShowKey == null)
			MessageDialog.showWarningDialog(null, sb.toString());
		else
			MessageDialog.showWarningDialog(null, sb.toString(), dontShowKey);
		return true;
	}

	private static boolean findAppStoreReceipt() {
		try {
			File f = new File(Application.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			// Walks up from the code's location to the bundle's Contents folder. Outside a bundle
			// the walk reaches the root and the answer is false.
			for (; f != null; f = f.getParentFile()) {
				if (f.getName().equals("Contents"))
					return new File(f, "_MASReceipt/receipt").exists();
			}
		} catch (Exception e) {
			// A code source that is not a file, or none at all, ends here and counts as no
			// receipt.
			System.err.println("Application: " + e);
		}
		return false;
	}
}

/*
 * Starts the application and keeps it to a single running instance. main sets up services in a
 * fixed order behind a splash screen, checks registration, then constructs a WebBlender. The
 * constructor waits for the registration flag and removes duplicate arguments. The first instance
 * builds its frame on the event thread, opens the argument files and shows the window; any later
 * instance only hands its files, or a bring-to-front request, to that first instance through
 * background runnables. runtimeInstance, finishedConstruction, frameMade and REGISTRATION_CHECKED
 * are shared state that other threads poll.
 */
package com.t4l.wb;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Utilities;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.debug.ThreadSafetyMonitor;
import com.t4l.doc.JVMConsolidator;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.Sandbox;
import com.t4l.io.SessionManager;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UIPreference;
import com.t4l.prefs.options.SoundRecordingOption;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.library.ITunesLibraryObject;
import com.t4l.swing.warning.Warning;
import com.t4l.swing.warning.WarningContainer;
import com.t4l.tree.DocumentNode;
import com.t4l.util.GroupPolicy;
import com.t4l.util.MemoryMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.DocumentNodeFactory;
import com.t4l.visual.VisualMember;
import com.t4l.visual.deprecated.DeprecationFilter;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.io.File;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class WebBlender extends Application {
	// always change the version tags when you update a version
	public static final String APPLICATION_NAME = "Share";
	public static final float APPLICATION_VERSION = 4.5f;//change this
	/**
	 * APPLICATION_VERSION is a compile-time constant, so this initializer can read it. The rounded
	 * text gets ".0" appended when it has no dot, so a whole-number version never shows as a bare
	 * integer.
	 */
	public static final String versionString = getVersionString();

	/**
	 * The constructor polls this every 50 ms and cannot continue until checkRegistration sets it.
	 */
	public static boolean REGISTRATION_CHECKED = false;
	static {//ordeal with instantiating statics (note that this is before Strings.Get())
		// Runs once, when the class is initialized, before instance initializers such as OVERFLOW
		// call Strings.Get. The preference file name uses the version cast to int, so 4.5 gives
		// "Share 4 Prefs.pref", and every 4.x release shares one file.
		setApplication(APPLICATION_NAME, "SH", "Share", APPLICATION_VERSION);
		PreferenceManager.initialize(APPLICATION_NAME + " " + (int)APPLICATION_VERSION + " Prefs.pref", "sysclock.cfg");
	}
	/**
	 * Shown in place of a new window once WebBlenderFrame.count() reaches OPEN_FRAME_LIMIT.
	 */
	protected String OVERFLOW = Strings.Get("WebBlender.overflow");

	public static SuffixFileFilter SUPPORTED_AUDIO_FILES =
		new SuffixFileFilter("wav", "mp3", "mid");

	public static final String LINK_LOCK_KEY = "share.linkable";

	public static final String PAGE_DEFAULT_WIDTH = "share.page.width";
	public static final String PAGE_DEFAULT_HEIGHT = "share.page.height";
	public static final String ONLINE_PORTAL_SUBDOMAIN = "share.online.subdomain";
	public static final String ONLINE_PORTAL_DOMAIN = "share.online.domain";
	public static final String ONLINE_PORTAL_XML_ROOT = "share.online.xml.root";
	public static final String ONLINE_PORTAL_ENABLED = "share.online.enabled";

	private static String getVersionString(){
		String s = MeasuredDimension2D.roundString(APPLICATION_VERSION, 2);
		if (s.indexOf(".") == -1) s += ".0";
		return s;
	}

	// other instantiation stuff
	private static SplashScreen splash = null;

	/**
	 * Turns the files into argument strings with createStringArguments, then constructs as if
	 * launched with those arguments.
	 */
	public WebBlender(File[] fs){
		this(createStringArguments(fs));
	}
	public WebBlender(String[] s){
		this(s, true);
	}

	/**
	 * Used by a later instance to open its files in the first instance's window once that instance
	 * has finished construction.
	 */
	class OpenFileRunnable implements Runnable{
		File[] file;

		public OpenFileRunnable(File[] fs){
			file = fs;
		}

		public void run(){
			// Polls every 250 ms. An interrupted sleep falls back to yield and the loop keeps
			// polling.
			while (!runtimeInstance.finishedConstruction){
				try{
					Thread.sleep(250);
				}catch (Exception e){
					Thread.yield();
				}
			}
			MiscAWT.runInEventDispatchThread(
				true, new Runnable(){
					public void run(){
						ApplicationFrame frame = getValidFrame();

						// Raising the window and restoring it from the iconified state comes
						// before the files are opened into it.
						frame.toFront();
						frame.setState(Frame.NORMAL);
						for (int i = 0; i < file.length; i++){
							frame.open(file[i]);
						}
					}
				});
		}

		/**
		 * Prefers the foremost ApplicationFrame over the main frame. If the choice is hidden, it
		 * falls back to the first visible frame. When no frame is visible, the hidden frame is
		 * returned.
		 */
		private ApplicationFrame getValidFrame(){
			ApplicationFrame frame = runtimeInstance.frame;
			if (WindowManager.getForemostFrame() instanceof ApplicationFrame)
				frame = (ApplicationFrame)WindowManager.getForemostFrame();
			if (!frame.isVisible()){
				Frame[] visibleFrames = WindowManager.getVisibleFrames();
				if (visibleFrames.length > 0)
					frame = (ApplicationFrame)visibleFrames[0];
			}
			return frame;
		}
	}

	Runnable showRunnable = new Runnable(){
		public void run(){
			// Spins on yield with no sleep until the first instance sets finishedConstruction.
			while (!runtimeInstance.finishedConstruction){
				try{
					Thread.yield();
				}catch (Exception e){
				}
			}

			MiscAWT.runInEventDispatchThread(
				false, new Runnable(){
					public void run(){
						runtimeInstance.frame.toFront();
						runtimeInstance.frame.setState(Frame.NORMAL);
					}
				});
		}
	};

	public WebBlender(String[] s, boolean showImmediately){
		int startCtr = 0;
		// A leading "-debug" argument turns debugging on.
		if ((s.length > 0) && (s[0] != null) && s[0].equals("-debug")){
			Debugger.setDebugging(true);
			startCtr++;
		}

		try{
			while (!REGISTRATION_CHECKED) Thread.sleep(50);
		}catch (Exception ex){
			ex.printStackTrace();
		}

		// This early return leaves finishedConstruction unset.
		if (WebBlenderFrame.count() >= WebBlenderFrame.OPEN_FRAME_LIMIT){
			MessageDialog.showErrorDialog(WindowManager.getForemostFrame(), OVERFLOW);
			return;
		}

		// On Mac, a readable launch file list replaces every argument with that list's path.
		if (OSTricks.usingMac){
			File launchFile = new File(ApplicationFrame.OSX_LAUNCH_FILELIST);
			if (launchFile.exists() && launchFile.canRead())
				s = new String[] { ApplicationFrame.OSX_LAUNCH_FILELIST };
		}

		// scrub the args for duplicates
		Vector v = new Vector();
		for (int i = 0; i < s.length; i++){
			String next = s[i];
			if (!v.contains(next)) v.add(next);
		}
		s = (String[])v.toArray(new String[v.size()]);
		for(int i = 0;i < s.length;i++) {
            System.out.println("s[" + i + "] = " + s[i]);
		}
		// Only the first construction in the JVM takes this branch and becomes runtimeInstance.
		if (runtimeInstance == null){
			runtimeInstance = this;

			// The frame is built on the event thread while this thread polls every 25 ms.
			// frameMade is set in a finally block, so the wait ends even when construction throws,
			// in which case frame may still be null.
			MiscAWT.invokeLater(makeFrame);
			while (!frameMade){
				try{
					Thread.sleep(25);
				}catch (Exception e){
					Thread.yield();
				}
			}

			try{
				// Only paths that exist as files are opened. One exception stops the whole loop:
				// it is logged and any remaining files are skipped.
				if ((s != null) && (s.length >= 1)){
					for (int i = 0; i < s.length; i++){
						if (s[i] != null){
							File f = new File(s[i]);
							if (f.exists()){
								frame.open(f);
							}
						}
					}
				}
			}catch (Exception e){
				ErrorManager.println(e);
			}

			if (showImmediately){
				// Off the event thread, showing is queued and this thread polls until the frame is
				// visible. On the event thread it calls show directly, because polling there would
				// block the very show it waits for.
				if (!SwingUtilities.isEventDispatchThread()){
					MiscAWT.invokeLater(new Runnable(){
						public void run(){
							frame.show();
						}
					});

					// Warns once after 1 second. Thread dumps start after 10 seconds and each gap
					// grows by 5 seconds, so dumps come at about 10 s, then 15 s and 20 s after
					// the previous one.
					long start = System.currentTimeMillis(), current,
						lastDump = start, dumpDelay = 1000 * 10; // 10 seconds
					boolean scary = false;
					while (!frame.isVisible()){
						try{
							Thread.sleep(100);
							current = System.currentTimeMillis();
							if ((!scary) && ((current - start) > 1000)){
								scary = true;
								System.err.println("It took over a second to "
									+ "show the window...");
							}
							if ((current - lastDump) > dumpDelay){
								System.out.println((dumpDelay / 1000)
									+ " seconds have passed and the window "
									+ "still isn't visible.  Here's the "
									+ "current dump of threads:");
								ThreadSafetyMonitor.dumpAllThreads();
								lastDump = current;
								dumpDelay += 1000 * 5; // 5 seconds extra
							}
						}catch (Exception b){
							Thread.yield();
						}
					}
					if (scary){
						System.err.println("AWT thread recovered: "
							+ (System.currentTimeMillis() - start) + " ms");
					}
				} else{
					frame.show();
				}
			}

			// Releases the polling runnables, including showWindow, which waits for this flag.
			finishedConstruction = true;
			return;
		}
		// otherwise, we have a runtimeInstance already
		if ((s != null) && (s.length >= 1)){
			Vector v2 = new Vector();
			for (int i = 0; i < s.length; i++){
				if (s[i] != null){
					File f = new File(s[i]);
					if (f.exists()) v2.add(f);
				}
			}
			if (v2.size() > 0){
				File[] arr = (File[])v2.toArray(new File[v2.size()]);
				MiscAWT.runOffEventDispatchThread(
					false, new OpenFileRunnable(arr));
			}
		} else{
			MiscAWT.runOffEventDispatchThread(false, showRunnable);
		}
		finishedConstruction = true;
	}

	private boolean frameMade = false;
	private final Runnable makeFrame = new Runnable(){
		public void run(){
			try{
				frame = new WebBlenderFrame();
			}catch (Throwable t){
				t.printStackTrace();
			}finally{
				frameMade = true;
			}
		}
	};

    /**
     * Counts down the given number of seconds, printing each one; an interrupt ends the countdown
     * silently.
     */
    private static void pause(int seconds) {
        try {
            for (int i = seconds; i > 0; i--) {
                System.out.println("Paused: " + i);
                Thread.sleep(1000);
            }
        }
        catch (InterruptedException e) {}
    }

	public static void main(String s[]){
        Sandbox.continuouslyCheckViolationsIfRequested();
		initializeDebugger(s);

		ThreadSafetyMonitor.setStaticEDTPingInterval(20000);

		SessionManager.initialize(APPLICATION_NAME, APPLICATION_VERSION,
			true);

		// A false result means another JVM already took the arguments, so this process exits
		// before any UI is built.
		if (!JVMConsolidator.initialize(Share.class, s)){
			System.out.println("Deferred to an existing JVM.  Shutting "
				+ "down...");
			System.exit(0);
			return;
		}

		setLookAndFeel();
		checkProfiler();

		// Runs before the splash screen, and must finish before the constructor below, which waits
		// on REGISTRATION_CHECKED.
		checkRegistration();

		inspectorBackground = null;
		// Color(int) takes the low 24 bits as RGB.
		inspectorLabelBackground = new Color(11585510);
		workspaceBackground = new Color(10139870);

		GridBagConstraints constraints;

		// About-dialog body text fills the width, anchored at the top below a 127-pixel top inset.
		constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.insets = new Insets(127, 6, 6, 6);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS = constraints;

		// The about-dialog link is anchored to the bottom-right corner, with a 236-pixel left
		// inset.
		constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.anchor = GridBagConstraints.SOUTHEAST;
		constraints.insets = new Insets(6, 236, 6, 6);
		ABOUT_DIALOG_LINK_CONSTRAINTS = constraints;

		ABOUT_DIALOG_BODY_TEXT_ALIGNMENT = 0.5f;
		SPLASH_SCREEN_CENTER_TEXT = true;
		SPLASH_SCREEN_TEXT_LEFT_INSET = 10;
		SPLASH_SCREEN_TEXT_COLOR = new Color(0x072A00);
		Image image;
		// The splash image file name comes from the localized strings and is resolved under
		// resources/ next to this class.
		image = Utilities.loadImage(
			WebBlender.class.getResource(
				"resources/"
					+ Strings.Get("splashScreenImage")));
		splash = SplashScreen.createAndShowSplashScreen(
			Utilities.makeBufferedImage(image));

		SplashScreen.setDisplayText(
			Strings.Get("splashMessageInitToolkits"));

		ImageUtilities.initialize();

		checkOSRequirements(1.4f, OSTricks.OperatingSystem.MAC_10_7, OSTricks.OperatingSystem.WIN_XP, APPLICATION_NAME);

		checkCPURequirements(new int[] { 256, 800 }, new int[] { 256, 700 },
			APPLICATION_NAME, false);

		checkScreenRequirements(null, new Dimension(1024, 768),
			APPLICATION_NAME, false, true, true);

		UIPreference.setDefaultMode(UIPreference.Mode.touchScreen);

		VisualMember.SUPPORT_ANIMATIONS = true;

		ITunesLibraryObject.ALLOW_STREAMING_FILES = true;

		// When documents load, a node whose audio is a TTSEntry has that audio set to null. A
		// warning is added with a single-item message naming the node and a message for many
		// items; other audio is left alone.
		DocumentNodeFactory.addDeprecationFilter(
			new DeprecationFilter(){
				public void filter(DocumentNode node, String creator,
					String creatorVersion, WarningContainer warningContainer){
					//remove all TTS objects, local sound objects are OK
					if (node.getValue(AudioUtilities.KEY_AUDIO) instanceof
						TTSEntry){
						warningContainer.addWarning(
							new Warning(
								new LocalizedString.Basic(
									"TTS.singleRemoveWarning", node.getName()),
								new LocalizedString.Basic(
								"TTS.multipleRemoveWarning"), false));
						node.setValue(AudioUtilities.KEY_AUDIO, null);
					}
				}
			});

		FileManager.initialize(APPLICATION_NAME);

		// Mac only. Registers an opener built from the global registrar and this class.
		if (OSTricks.usingMac){
			try{
				OpenDocumentManager.addDocumentOpener(
					new WBClassDocumentOpener(
						WebBlenderRegistrar.global, WebBlender.class));
			}catch (NoSuchMethodException ne){//this should not happen
				ne.printStackTrace();
			}
		}

		// Each splash text update announces the setup stage that follows it.
		SplashScreen.setDisplayText(Strings.Get("splashMessageInitIO"));

		MovieUtilities.initialize();
		MiscIO.initialize();

		SplashScreen.setDisplayText(Strings.Get("splashMessageInitAudio"));

		AudioUtilities.initialize();

		SplashScreen.setDisplayText(Strings.Get("splashMessageInitTTS"));

		MemoryMonitor.initialize();

		SplashScreen.setDisplayText(Strings.Get("splashMessageSpellCheck"));

		// initializing spell check now
		SpellCheck.initialize();

		SplashScreen.setDisplayText("");

		// set default recording quality
		SoundRecordingOption.DEFAULT_QUALITY = AudioUtilities.VALUE_QUALITY_HIGH;

		GroupPolicy.profile();
		// Environment profiling runs only when the roaming preference is set; it defaults to
		// false.
		if (PreferenceManager.roaming
			.getBoolean("profileEnvironment", false)){
			Application.profileEnvironment();
		}

		SplashScreen.setDisplayText(Strings.Get("splashMessageInitMain"));

		// create the new WebBlender instance
		new WebBlender(s);

		// show the window now
		MiscAWT.invokeLater(showWindow);

		SplashScreen.setDisplayText("");
		MiscFileDialog.showMissingFilesDialog(APPLICATION_NAME,
			new String[] { "Photos", "Clip Art", "Buttons", "Animations" });
		SplashScreen.setDisplayText(Strings.Get("splashMessageInitFinish"));
		// Ping interval drops from the startup value of 20000 to 2000 once startup is done.
		ThreadSafetyMonitor.setStaticEDTPingInterval(2000);
	}

	/**
	 * Any Throwable from the check, including linkage errors, is reported as false.
	 */
	public static boolean isQTExportEnabled(){
		try{
			return MovieUtilities.isAvailable("mov");
		}catch (Throwable t){
			return false;
		}
	}

	static Runnable showWindow = new Runnable(){
		public void run(){
			if (!runtimeInstance.finishedConstruction){
				// Goes back to the end of the event queue, so other queued work runs before the
				// check repeats.
				MiscAWT.invokeLater(this); // push forward to the end of the
				// queue
			} else{
				runtimeInstance.frame.setVisible(true);
				splash.dispose();
			}
		}
	};

	/**
	 * REGISTRATION_CHECKED is set on both paths; when unregistered, this happens only after
	 * showDialog returns.
	 */
	public static void checkRegistration(){
		if (WebBlenderRegistrar.global.isRegistered() == false){
			WebBlenderRegistrar.global.showDialog();
			REGISTRATION_CHECKED = true;
		}
		REGISTRATION_CHECKED = true;
	}

	/**
	 * The class handed to JVMConsolidator in main; it only passes its arguments to WebBlender.
	 */
	public static class Share extends WebBlender{
		public Share(String[] s){
			super(s);
		}
	}
}

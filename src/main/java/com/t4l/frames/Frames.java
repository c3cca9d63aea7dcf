package com.t4l.frames;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.Utilities;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TalkingInterface;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.ThreadSafetyMonitor;
import com.t4l.doc.JVMConsolidator;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.image.ImageUtilities;
import com.t4l.image.SVGImageToolkit;
import com.t4l.io.FileManager;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.options.SoundRecordingOption;
import com.t4l.prefs.options.TalkingTooltipsOption;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.GroupPolicy;
import com.t4l.util.MemoryMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.AbstractVisualGroup;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.text.PixieTextRules;
import com.t4l.visual.text.TextRules;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

public class Frames extends Application
{
	private static final String APPLICATION_NAME = "Frames";
	private static final float APPLICATION_VERSION = 5.0f;

	static
	{
		// Query the desktop font hints before any other setup in this class runs, so the toolkit
		// has loaded them before the application and preferences are set.
		Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
		setApplication(APPLICATION_NAME, "FR", APPLICATION_NAME, APPLICATION_VERSION);
		// Preferences are initialized in the static block, so they are ready before main runs.
		// main and setTalkInterface read PreferenceManager.roaming.
		PreferenceManager.initialize("Frames 5 Prefs.pref", "sysclock.cfg");
	}

	public static String CUSTOM_FRAME_SIZE = "CUSTOM_FRAME_SIZE";
	public static String LARGEST_IMAGE_SIZE = "LARGEST_IMAGE_SIZE";
	public static String FIRST_IMAGE_SIZE = "FIRST_IMAGE_SIZE";

	public static final String TRANSITION_PROPERTY = "transition";

	// Protected Methods
    protected static Dimension getPlaybackImageSize()
    {
        Toolkit t = Toolkit.getDefaultToolkit();
        Dimension d = t.getScreenSize();
        // Reserve room beside and below the playback image for the rest of the window layout. On a
        // small screen these subtractions can leave the result zero or negative.
        d.width -= 550;
        d.height -= 300;

        Insets insets = OSTricks.getScreenInsets();
        d.width -= (insets.left + insets.right);
        d.height -= (insets.top + insets.bottom);

        // Reduce off a bit of padding for layout spacing
        d.width -= 20;
        d.height -= 20;

        // Preserve the 4x3 ratio
        float widthRatio = d.width / (float) 4.0;
        float heightRatio = d.height / (float) 3.0;
        float ratio = widthRatio;
        if (heightRatio < widthRatio) ratio = heightRatio;

        // Round to the nearest pixel. For example, a 1280x1024 screen with no insets gives
        // 710x704, so width ratio 177.5 and height ratio 234.67; the smaller wins, giving 710x533.
        d = new Dimension((int) ((ratio * 4.0f) + 0.5f), (int) ((ratio * 3.0f) + 0.5f));

        return d;
    }

	public Frames(String[] arguments)
	{
		// Block until the registration check has finished, polling every 50 ms. An interrupt or
		// any other exception is swallowed and construction carries on.
		try
		{
			while (!Frames.checkedRegistration()) Thread.sleep(50);
		}
		catch (Exception e)
		{
		}

		initialize(arguments, true);
	}

        public Frames(File[] files)
        {
            // Convert the files to string arguments so that both constructors go through the same
            // initialization path.
            this(createStringArguments(files));
        }

	protected void makeFrame()
	{
		frame = new FRWindow(null, null);
	}

	public static Application getInstance()
	{
        return runtimeInstance;
    }

	public static void main(String[] args)
	{
		// Set up the debugger...
		initializeDebugger(args);

        // Initialize our global thread safety monitor
        ThreadSafetyMonitor.setStaticEDTPingInterval(20000);

        // Set up session manager tracking
        SessionManager.initialize(APPLICATION_NAME, APPLICATION_VERSION, true);

		// Attempt to consolidate our process with another app that may be running...
		if (!JVMConsolidator.initialize(Frames.class, args))
		{
			System.out.println("Deferred to an existing JVM.  Shutting down...");
			// we deferred our documents to an existing JVM...
			System.exit(0);
			return;
		}

		// Do this as early as possible...
		FileManager.initialize(APPLICATION_NAME);

        // Let the superclass perform some decoration and set up application-specific
        // look and feels and handlers...
        setLookAndFeel();
        setTalkInterface();

        // Application-specific preferences...
        lightPanel = LIGHT_BLUE;
        inspectorBackground = null;
		// Color for the background of a label in the inspector...
		inspectorLabelBackground = new Color(0xb0c7e6);

        workspaceBackground = new Color(0x9ab8de);

		// Set the application icon (but don't do it on the mac)...
		if (!OSTricks.usingMac)
			{
				java.awt.Image appIcon = Tech4Learning.getImage("frames/resources/appicon.png");
				Tech4Learning.frameIconImage = appIcon;
			}

		Application.checkProfiler();

		// Check serial numbers...
		checkRegistration(FRRegistrar.global);

		Application.SPLASH_SCREEN_TEXT_COLOR = Color.white;

		// Show a nice splash while things are loading...
		final Image splashImage = Utilities.loadImage(Frames.class.getResource("resources/" + Strings.Get("APPLICATION_SPLASH_IMAGE")));
        splash = SplashScreen.createAndShowSplashScreen(Utilities.makeBufferedImage(splashImage));

        // Set this before any animation is created, because it sizes playback to the current
        // screen.
        VisualTreeAnimation.playbackImageSize = getPlaybackImageSize();

        SVGImageToolkit.RASTERIZE_OK = true;

        // Checking for Java version and OS version.
        checkOSRequirements(1.4f,
                            OSTricks.OperatingSystem.MAC_10_3,
							     OSTricks.OperatingSystem.WIN_2000,
							     APPLICATION_NAME);

		// Check that the requirements for RAM are met...
		checkCPURequirements(new int[] { 256, 800 }, new int[] { 256, 700}, APPLICATION_NAME, false);

        // System requirements -
        screenSizeWrong = checkScreenRequirements(null, new Dimension(1024, 768), APPLICATION_NAME, false, true, true);

		AbstractVisualGroup.HIDE_CHILDREN_OF_GROUPS = true;

		VisualMember.ALWAYS_ACCEPT_CHILDREN = false;

        // Don't save the preview image on VisualCanvas.
        VisualCanvas.ALWAYS_INCLUDE_PREVIEW = false;

		// Frames shows a warning dialog if the disk space gets too low
		FileManager.WARN_FOR_LOW_DISK_SPACE = true;

		// Sets the base message displayed in the splash screen...
		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_IMAGE"));
		ImageUtilities.initialize();

        // We don't want the Frames marquee functionality
        VisualCanvasPanel.ADD_MARQUEE_LISTENER = false;

		OpenDocumentManager.addDocumentOpener(FRRegistrar.global, Frames.class);

		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_IO"));

		MovieUtilities.initialize();

		MiscIO.initialize();

		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_AUDIO"));


        AudioUtilities.initialize();
        AudioUtilities.SUPPORT_STREAMS_ONLY = true;

		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_TTS"));

		// Initialize the memory monitor...
		MemoryMonitor.initialize();

		// Load up fun shapes
		CoolShapes.initialize();

		// Frames has a higher default quality
		SoundRecordingOption.DEFAULT_QUALITY = AudioUtilities.VALUE_QUALITY_HIGH;

		// Increase the maximum size to be >= the default project size
	    	Dimension maxProjectSize = MoviePreference.getDefaultDimension(MoviePreference.DocumentSize.WIDESCREEN);
		int maxImageWidth = Math.max(PreferenceManager.roaming.getInt("frames.maxImageWidth", -1),
									 maxProjectSize.width);
	    	int maxImageHeight = Math.max(PreferenceManager.roaming.getInt("frames.maxImageHeight", -1),
										  maxProjectSize.height);

		// Use the larger side for both dimensions, so the limit is a square that accepts either
		// orientation.
		int max = Math.max(maxImageWidth, maxImageHeight);
		ImageUtilities.maximumSize = new Dimension(max, max);

		// Check to see if we should load photos from iPhoto
		if (LibraryPanel.Directory.IPHOTO.isActive(null) && IPhotoUtilities.isIPhotoAvailable())
			{
				SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_IPHOTO"));

				IPhotoUtilities.initialize();
			}

		// Check to see if we should load photos from iTunes
		if (LibraryPanel.Directory.ITUNES.isActive(null) && ITunesUtilities.isITunesAvailable())
			{
				SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_ITUNES"));

				ITunesUtilities.initialize();
			}

		TextRules.setDefault(new PixieTextRules());

		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_SPELLCHECK"));
		SpellCheck.initialize();

		// Profile the Operating System based on available APIs...
		GroupPolicy.profile();

		if (PreferenceManager.roaming.getBoolean("profileEnvironment", false))
			Application.profileEnvironment();

		// Clear the text first, then set the new message.
		SplashScreen.setDisplayText("");
		// Distribute args to a local file FRWindow...
		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_MAIN"));

		// Creating the instance builds the main window and opens any documents passed as
		// arguments.
		new Frames(args);

		SplashScreen.setDisplayText("");
		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_FINSIHED"));

        // Now set time on EDT ping
        ThreadSafetyMonitor.setStaticEDTPingInterval(2000);

        // Dispose of the splash on the event thread, after events already queued by window
        // creation have run.
        MiscAWT.invokeLater(new Runnable()
                            {
                                public void run()
                                {
                                    // dispose of the splash screen...
                                    splash.dispose();
                                }
                            });

		// Make sure we find all the content for the app
                MiscFileDialog.showMissingFilesDialog(APPLICATION_NAME, new String[] { "Photos", "Clip Art" });

                // The QuickTime check is skipped on Linux.
                if (!OSTricks.usingLinux)
                {
                    String msg = Strings.Get("Frames.NO_QUICKTIME");
                    Application.checkQTJava(msg);
                }
	}

	private static void setTalkInterface()
	{
	    // Apply the saved talking-tooltips setting now; the listener below keeps it in step with
	    // later changes.
	    boolean talk = PreferenceManager.roaming.getBoolean(TalkingTooltipsOption.TI_PREFERENCE_KEY, false);

		if (talk)
		{
		    // do not set it to AWTEvent.MOUSE_EVENT_MASK, which would cause
		    // some trouble.
		    TalkingInterface.getDefaultInterface().setSpeakTooltipsOnly(true);
			TalkingInterface.getDefaultInterface().setRunning(true);

			// Only mouse-motion events are forwarded to the talking interface, which is enough to
			// speak tooltips.
			java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(TalkingInterface.getDefaultInterface(), AWTEvent.MOUSE_MOTION_EVENT_MASK);
		}

		// This listener is registered even when talking is off, so turning the option on later
		// starts it without a restart.
		PreferenceManager.roaming.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent evt)
			{
				if (TalkingTooltipsOption.TI_PREFERENCE_KEY.equals(evt.getPropertyName()))
				{
					boolean talk = PreferenceManager.roaming.getBoolean(TalkingTooltipsOption.TI_PREFERENCE_KEY, false);
					if (talk)
					{
						TalkingInterface.getDefaultInterface().setSpeakTooltipsOnly(true);
						TalkingInterface.getDefaultInterface().setRunning(true);
						// Each change to "on" adds the listener again; the "off" branch removes
						// it.
						Toolkit.getDefaultToolkit().addAWTEventListener(TalkingInterface.getDefaultInterface(), AWTEvent.MOUSE_MOTION_EVENT_MASK);
					}
					else
					{
						TalkingInterface.getDefaultInterface().setRunning(false);
						Toolkit.getDefaultToolkit().removeAWTEventListener(TalkingInterface.getDefaultInterface());
					}
				}
			}
		});
	}

	// The splash screen shown while loading
	static SplashScreen splash;
    public static boolean screenSizeWrong = false;
}

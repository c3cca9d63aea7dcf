package com.t4l.frames;

import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.animation.FrameImporter;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.exit.ExitHandler;
import com.t4l.exit.ExitManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.FramePreference;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The main Frame Reel window.
 */
public class FRWindow extends ApplicationFrame<VisualTreeAnimation> implements PreferenceHandler {
	/** A Controller for this Window */
	public FRController controller;
	/** An Inspector for this Window */
	FRInspector inspector;
	/** A StatusBar for this Window */
	FRStatusBar statusBar;
	
	/**
	 * Assigns recorded attributes to newly added objects and refreshes the
	 * inspector and canvas.
	 */
	class AddActionListener implements ActionManagerListener {
		ApplicationFrame frame;
		public AddActionListener(ApplicationFrame frame) {
			this.frame = frame;
		}
		public void actionPerformed(ActionManagerEvent e) {
			Object src = e.getSourceAction();
			if (src instanceof AddAction) {
				AddAction action = (AddAction) src;
				if (action.getType() == AddAction.AddType.NORMAL) {
					Object[] obj = action.getChangedObjects(e.getContext());
					for (int index = 0; index < obj.length; index ++) {
						assignRecordedAttributes(obj[index]);
					} 
					// The inspector is not refreshed while drawing freehand.
					if (getVisualCanvasPanel().getMode() != VisualCanvasPanel.FREEHAND_MODE) inspector.updateSheet();
				}
				
				// Repaints after an undone add so removed objects vanish from the canvas.
				if (action.getState() == com.t4l.action.Action.ActionState.STATE_UNDONE) {
					VisualCanvasPanel vcp = getVisualCanvasPanel();
					if (vcp != null) vcp.getContentPanel().repaint();
				}
			}
		}
	}
	
	/**
	 * assign some attributes to some objects that are being added
	 */
	public Object assignRecordedAttributes(Object obj) {
		if (obj == null) return null;
		// If it's some library member then don't do anything -
		// presumably it has some attributes already
		if (obj instanceof VisualMember) {
			VisualMember mem = (VisualMember) obj;
			// Library members keep the attributes they already carry.
			if (mem.getValue("library member") != null) return obj;
		}
		
		if ((obj instanceof VisualCanvas) || (obj instanceof VisualCanvasGroup)) {
			return obj;
		} else {
			boolean shouldIgnore = false;
			
			if (obj instanceof VisualTextBox) {
				VisualTextBox vtb = (VisualTextBox)obj;
				shouldIgnore = vtb.getTransientValue("pasted from attributed string") != null;
			}
			// Nodes flagged "should not reassign" are treated like pasted text boxes.
			shouldIgnore |= obj instanceof DocumentNode && ((DocumentNode) obj).getTransientValue("should not reassign") != null;
			
			//ignore freehand sketches
			boolean isFreeHandSketch = obj instanceof VisualShape && ((VisualShape)obj).getVectorizer() instanceof SimpleVectorizer;
			if(isFreeHandSketch) return obj;
			
			//ignore objects loaded from graphic files
			Object src = null;
			if (obj instanceof DocumentNode){src = ((DocumentNode) obj).getTransientValue("source");}
			// Objects loaded from graphic files are returned unchanged.
			if (src instanceof File) {
			    File file = (File)src;
			    if (Tech4Learning.getGraphicFileFilter().accept(file.getParentFile(), file.getName())){
			        return obj;
			    }
			}
			
			//mark the object as adjusted
			if (((DocumentNode) obj).getTransientValue("adjusted yet") == null)
					((DocumentNode) obj).setTransientValue("adjusted yet",Boolean.TRUE);
			
			if (obj instanceof HasStroke && (! shouldIgnore)) {
			}
			if (obj instanceof HasOptionalFill && (! shouldIgnore)) {
			}
		}
		return obj;
	}
	
	/**
	 * Some VisualMembers aren't supported in the Frame Reel such as VisualTables and VisualNetcasts,
	 * and clip art groups that are too complex are rejected as well.
	 * Will return true if the animation supports the member and false otherwise.
	 */
	public boolean isMemberSupported(VisualMember m) {
		if(m instanceof VisualNetcast || m instanceof VisualTable) {
			return false;
		}
		
		if(m instanceof VisualGroup && ((VisualGroup)m).isClipArt()) {
			// Each descendant counts 1, an active default-look effect 2 more and a text box 1
			// more; a clip art group scoring over 40 is rejected, e.g. 30 descendants with 6
			// active effects score 42.
			int score = evaluateComplexity(m);
			if(score > 40) {
				if(Debugger.isDebugging()) System.out.println("Evaluated a complex group: " + m + " score: " + score);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Scores the complexity of a node: one point per descendant, two more for
	 * each member with an active effect and one more for each text box.
	 */
	private int evaluateComplexity(DocumentNode n) {
		// Counts direct children here; the recursion adds their descendants, so every node below n
		// is counted once.
		int total = n.getChildCount();
		for(int i = 0; i < n.getChildCount(); i++) {
			DocumentNode child = n.getChildAt(i);
			total += evaluateComplexity(child);
			
			if(child instanceof VisualMember) {
				if(((VisualMember)child).getLook(VisualMember.MouseState.DEFAULT).getEffect().isActive()) {
					total += 2;
				}
				
				if(child instanceof VisualTextBox)
					total++;
			}
		}
		return total;
	}
	
	/**
	 * Switch the mode to audio recording. If it's already in capture mode, change the mode to the default mode
	 * first, then set the mode to record audio.
	 */
	private void recordAudio() {
		// doing this will stop anything playing back if already in audiomode
		if (isCaptureMode())
			setMode ("DEFAULT_APPLICATION_FRAME_MODE");
		
		setMode ("RECORD_AUDIO_MODE");
	}
	
	/**
	 * Called entering capture mode to ensure there is not a playback currently taking place.
	 * @return true if the playback was stopped.  
	 */
	protected boolean stopPlayback() {
		if (controller.isRunning()) {
			controller.stop();
			return true;
		}
		return false;
	}
	
	/**
	 * This method finds the timing for the FrameReel corresponding to the
	 * time when time-based media will be at the current time.
	 */
	public void syncPlaybackToTime(double time) {
		FRPreview vcp = (FRPreview) getVisualCanvasPanel();
		if (vcp == null) return;
		
		VisualCanvasGroup visualRoot = getVisualRoot();
		VisualCanvas vc = visualRoot.getCanvasAtTime(time);
		// A time outside the show snaps to the last canvas when positive, otherwise to the first
		// canvas at time 0.
		if (vc == null) {
			if (time > 0) {
				vc = visualRoot.getLastCanvas();
			} else {
				vc = visualRoot.getFirstCanvas();
				time = 0;
			}
		}
		// Stays 0 when the show has no canvas, so a null canvas is passed on with 0 percent.
		float percent = 0;
		if (vc != null) {
			// Converts show time to time within the canvas before asking for its percent.
			double canvasTime = time - visualRoot.getStartTimeOfCanvas(vc);
			percent = vc.getPercentForTime(canvasTime);
		}
		vcp.setPlaybackCanvas(vc,percent);
	}
	
	
	/**
	 * Used by ApplicationFrame to determine how many documents the window can handle at once.
	 * 
	 * @return 1, which means this window can hold only 1 document at any time.
	 */
	protected int getOpenDocumentLimit() {
		return 1;
	}
	
	/**
	 * Use the status bar to get feedback for something.
	 * 
	 * @return true if the user can see the status bar and
	 *         consequently is allowed to cancel tasks from it.
	 */
	public boolean supportsStatusBarTasks() {
		// Tasks can be cancelled from the status bar only while it is on screen.
		return statusBar.isShowing();
	}
	
	/**
	 * Listeners notified when a time lapse recording starts or stops.
	 */
	private ArrayList<ChangeListener> timeLapseListeners = new ArrayList<ChangeListener>();
	
	/**
	 * Register a listener that is notified when a time lapse recording
	 * starts or stops.
	 * 
	 * @param l
	 *            the listener to be notified.
	 */
	public void addTimeLapseListener(ChangeListener l) {
		timeLapseListeners.add(l);
	}
	
	/**
	 * Indicate whether a time lapse is recording, so that anyone
	 * trying to close the FrameReel while the recording is going on can be caught.
	 * 
	 * @param doingTimeLapse
	 *            true if a time lapse is starting and false if its ending
	 */
	public void setDoingTimeLapse(boolean doingTimeLapse) {
		// The flag is set before listeners run, so they see the new state.
		this.doingTimeLapse = doingTimeLapse;
		
		// Notify all listeners
		ChangeEvent event = new ChangeEvent(this);
		for (ChangeListener l : timeLapseListeners) {
			l.stateChanged(event);
		}
	}
	
	/** Boolean indicating whether a time lapse is currently recording */
	private boolean doingTimeLapse = false;
	
	/**
	 * Check to see if a new time lapse is recording indicating that the user
	 * should not be allowed to close this FrameReel.
	 * 
	 * @return true if a time lapse is currently recording and should not be
	 *         closed.
	 */
	public boolean isDoingTimeLapse() {
		return doingTimeLapse;
	}
	
	/**
	 * Listener that checks for a running time lapse when this window is closing.
	 */
	private WindowListener interceptingExitWindowListener = null;
	
	/**
	 * Builds an exit action that runs the given actions before exiting.
	 */
	private Action getInterceptingExitAction(Action... priorActions) {
		ExitHandler compoundExitHandler = ExitManager.getExitHandler(priorActions);
		Action exitAction = ExitManager.addExitHandler(compoundExitHandler);
		// When ExitManager returns no action, a local one runs the compound handler directly, so
		// the time lapse check still runs first.
		if(exitAction == null) {
			exitAction = new AbstractAction(Strings.Get("exit")) {
				@Override
				public void actionPerformed(ActionEvent e) {
					compoundExitHandler.exit();
				}
			};
		}
		return exitAction;
	}
	
	/**
	 * Returns the exit action, which asks the user before exiting or closing
	 * this window while a time lapse is recording.
	 */
	public Action getExitAction() {
		
		// Checks
		AbstractAction checkForTimeLapseAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Make sure no time lapses are recording
				if (isDoingTimeLapse()) {
					String title = Strings.Get("TimeLapseExitDialog.Title");
					String text = Strings.Get("TimeLapseExitDialog.Text");
					
					String[] options = { Strings.Get("MessageDialog.Yes"),
							Strings.Get("MessageDialog.No") };
					int choice = MessageDialog.showDialog(FRWindow.this, title,
							MessageDialog.WARNING_ICON, text, null, options,
							null,null, "timeLapseExitCheck", true);
					// Cancel the closing
					if (choice == 1) {
						WindowManager.cancelClosing();
					}
				}
			}
		};
		
		// The closing listener is created and registered only once, however often the exit action
		// is requested.
		if(interceptingExitWindowListener == null) {
			interceptingExitWindowListener = new WindowListener() {
				public void windowOpened(WindowEvent e) {}
				
				public void windowClosing(WindowEvent e) {
					// The listener is shared through WindowManager, so it reacts only when this
					// window closes.
					if(e.getWindow() == FRWindow.this) {
						checkForTimeLapseAction.actionPerformed(new ActionEvent(e.getSource(), ActionEvent.ACTION_PERFORMED, "window closing"));
					}
				}
				
				public void windowClosed(WindowEvent e) {}
				
				public void windowIconified(WindowEvent e) {}
				
				public void windowDeiconified(WindowEvent e) {}
				
				public void windowActivated(WindowEvent e) {}
				
				public void windowDeactivated(WindowEvent e) {}
				
			};
			WindowManager.addWindowClosingListener(interceptingExitWindowListener);
		}
		return getInterceptingExitAction(checkForTimeLapseAction);
	}
	
	/**
	 * A thread that imports all the frames from a particular
	 * FrameImporter, away from the EDT.
	 */
	private static class ImporterThread extends Thread {
		/** The importer */
		FrameImporter i;
		/** The window */
		FRWindow w;
		/** The name to assign the frames */
		String name;
		/** The task description used to report progress */
		TaskDescription td;
		
		public ImporterThread(FRWindow w, FrameImporter i, String name, TaskDescription taskDescription) {
			this.i = i;
			this.w = w;
			// With no name given, frames are named after the importer's file.
			if (name == null) {
				this.name = MiscIO.getHumanReadableFileName(i.getFile());
			} else {
				this.name = name;
			}
			this.td = taskDescription;
		}
		
		/**
		 *  Reads all the BufferedImage objects from the FrameImporter and 
		 *  creates a VisualCanvas for each image.
		 */
		public void run() {
			VisualCanvasGroup visualRoot = w.getVisualRoot();
			
			// Setup the task description
			if(td == null) {
				td = w.createTaskDescription(Strings.Get("ReadingFile"), Strings.Get("ImportingAnimation"));
			} else {
				td.setTitle(Strings.Get("ImportingAnimation"));
				td.setNote(Strings.Get("ReadingFile"));
			}
			int est = i.getEstimatedFrameCount();
			if(est <= 0) {
				td.setIndeterminate(true);
			} else {
				td.setIndeterminate(false);
				td.setMaximum(est);
			}
			
			// Execute
			boolean running = true;
			int ctr = 0;
			BufferedImage bi = null;
			Vector<VisualCanvas> frames = new Vector<VisualCanvas>();
			int errorCounter = 0;
			int previousErrorCount;
			try {
				while (running) {
					//remember the error count to know if this pass failed
					previousErrorCount = errorCounter;
					
					td.checkCancellation();
					try {
						if (bi == null) {
							bi = i.getFrame(ctr);
							if (bi == null) running = false;
						} else {
							running = i.getFrame(ctr,bi);
						}
						
						// A null first frame ends the loop; after that the same image buffer is
						// reused and the importer reports through its return value whether a frame
						// was read.
						if (running) {
							// Make sure the image is at the right size and resolution;
							// don't check to see if the image goes beyond the bounds of the frame.
							VisualImage vi = new VisualImage(w.resizeImage(bi,false),!i.supportsTransparency());
							Dimension d = w.getDefaultDimension();
						
							// Make sure the frame background matches the default for the whole show.
							VisualCanvas vc = new VisualCanvas(PreferenceManager.roaming.getColor("Frames.frameBackgroundColor",FramePreference.BACKGROUND_COLOR_DEFAULT),d.width,d.height);
							
							vc.setTimeScale(i.getTimeScale());
							vc.setCadence(i.getFrameLength(ctr));
							
							vc.add(vi,true);
							
							// The document's global filter setting is put on the canvas only while
							// its thumbnail and cache are built, then cleared so the canvas keeps
							// no copy of it.
							Object filterSetting = visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
							vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY,filterSetting);
							// cache the canvases imported in here
							vc.guaranteeThumbnail(null,(float) Integer.MAX_VALUE);
							vc.cache();
							vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY,null);
							frames.add(vc);
							// Names are 1-based: with name "Walk" the third frame (ctr 2) becomes
							// "Walk 3".
							vi.setName(name + " " + (ctr + 1));
							vc.setName(name + " " + (ctr + 1));
						}
					} catch (Throwable e) {
						// Trap any error reading this frame, count it and go on
						ErrorManager.println(e);
						errorCounter++;
					}
					
					// Progress advances only while within the estimate; past it the bar first
					// turns indeterminate, and a later pass that failed ends the loop, so an
					// importer that keeps failing beyond the estimate cannot loop forever.
					if (ctr <= est) {
						td.setProgress(ctr);
						ctr++;
						td.setNote(Strings.Get("ReadingFrame",Math.min(ctr,est)));
					} else {
						if (!td.isIndeterminate()) {
							td.setIndeterminate(true);
						} else if ((previousErrorCount != errorCounter)) {
							//past the estimate and this pass failed:
							//assume the end has been reached
							running = false;
						}
					}
					
					// The estimate is re-read each pass because the importer may refine it while
					// reading; a count of zero or less switches the bar to indeterminate.
					est = i.getEstimatedFrameCount();
					if(est <= 0) {
						td.setIndeterminate(true);
					} else {
						td.setIndeterminate(false);
						td.setMaximum(est);
					}
				}
				
				// Time scale and cadence are applied again after the loop so every frame uses the
				// importer's values as they stand at the end of reading.
				for (int frameIndex = 0; frameIndex < frames.size(); frameIndex ++) {
					VisualCanvas vc = frames.get(frameIndex);

					vc.setTimeScale(i.getTimeScale());
					vc.setCadence(i.getFrameLength(frameIndex));
				}
				
				
				i.dispose();
				// Frames are added in one call after the importer is disposed, so a cancellation
				// or failure during reading adds none of them.
				w.addFramesOrGroups(frames.toArray(new DocumentNode[frames.size()]),false);
				
				td.checkCancellation();
				VisualCanvas[] canvases = visualRoot.getAllCanvases();
				td.setIndeterminate(false);
				td.setMaximum(canvases.length);
				for (int i = 0; i < canvases.length; i++) {
					td.checkCancellation();
					td.setProgress(i+1);
					td.setNote(Strings.Get("ReadingFrame",i+1));
					VisualCanvas canvas = canvases[i];
					// Rebuilds the cache of every canvas in the show that is flagged as needing
					// it, not only the imported ones.
					if (canvas.needsToCache) {
						canvas.uncache();
						canvas.cache();
					}
				}
				
				// Report how many frames could not be read
				if (errorCounter > 0) {
					MessageDialog.showErrorDialog(w, Strings.Get("ReadError4",errorCounter, i.getFile().getName()));
				}
			} finally {
				// Finishing the task in finally keeps the progress display from staying open after
				// a cancellation or an error.
				td.finish();
			}
		}
	}
	
	/**
	 * Toggles the onion skin while its key combination is held down.
	 */
	private class OnionSkinToggler {
		/**
		 * Localized strings for the modifier keys and the actual key; the key
		 * is uppercased. <BR>
		 * The MODIFIER is a space separated list of modifiers.
		 */
		private String MODIFIER = Strings.Get("OnionSkin.Toggle.Modifier");
		private final String KEY = Strings.Get("OnionSkin.Toggle.Key")
				.toUpperCase();
		// True if key is pressed down
		private boolean isPressed = false;
		// (MODIFER KEY) combination of input keys needed to perform action
		private KeyStroke pressedKeyStroke = KeyStroke
				.getKeyStroke(MODIFIER + " " + KEY);
		// unique key id
		private final String PRESSED_IDENTIFIER = "pressedOnionToggle";
		
		/**
		 * Key codes of the modifiers and the key of the toggle combination.
		 */
		private ArrayList<Integer> keyCodes = new ArrayList<Integer>();
		HashSet<Integer> releasedKeys = new HashSet<Integer>();
		
		/**
		 * Constructor. Collects the key codes of the key binding
		 */
		private OnionSkinToggler() {
			boolean rebuildModifier = false;
			String[] modifiers = MODIFIER.split(" ");
			if (modifiers != null) {
				for (int i = 0; i < modifiers.length; i++) {
					String modifier = modifiers[i];
					// On Mac a control modifier is replaced by meta and the same entry is read
					// again, so it is recorded as VK_META.
					if (modifier.equals("control") || modifier.equals("ctrl")) {
						if (OSTricks.usingMac) {
							// use the command key on Mac and process this entry again
							modifiers[i] = "meta";
							rebuildModifier = true;
							i--;
						} else
							keyCodes.add(Integer
									.valueOf(KeyEvent.VK_CONTROL));
					} else if (modifier.equals("alt"))
						keyCodes.add(Integer.valueOf(KeyEvent.VK_ALT));
					else if (modifier.equals("shift")) {
						
						keyCodes.add(Integer.valueOf(KeyEvent.VK_SHIFT));
					} else if (modifier.equals("meta")) {
						
						keyCodes.add(Integer.valueOf(KeyEvent.VK_META));
					}
				}
			}
			// Add the nondefining key
			keyCodes.add(Integer.valueOf(KeyStroke.getKeyStroke(
					KEY).getKeyCode()));
			// The key stroke is rebuilt only if a modifier was replaced, so it matches the keys
			// actually collected.
			if (rebuildModifier) {
				MODIFIER = "";
				for(String part : modifiers)
					MODIFIER += part + " ";
				MODIFIER = MODIFIER.trim();
				pressedKeyStroke = KeyStroke.getKeyStroke(MODIFIER + " " + KEY);
			}
		}
		
		/**
		 * Performed on KEY-PRESSED; acts only once while the key is held
		 */
		private Action pressedAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Key repeat fires pressed repeatedly; the flag makes only the first one repaint.
				if (!isPressed) {
					isPressed = true;
					getVisualCanvasPanel().repaint();
				}
			}
		};
		
		/**
		 * Performed on KEY-RELEASED; acts only once after the key was pressed
		 */
		private Action releasedAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				// Only a release following a press repaints and clears the released keys.
				if (isPressed) {
					isPressed = false;
					getVisualCanvasPanel().repaint();
					releasedKeys.clear();
				}
			}
		};
		
	}
	
}

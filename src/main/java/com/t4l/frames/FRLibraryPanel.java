/*
 * The media palette for the frames window reacts to time-lapse capture and limits which special
 * folders and file types appear. It also turns a picked library item into an addition to the open
 * document. The camera button's glowing icon pulses, and its tooltip changes, while the window
 * reports a capture; pressing the button during a capture backs out to camera mode. fileSelected
 * passes each pick to a background thread, which routes it by type to a transition, a sound
 * import, a file matched by the FRVBD filter, a background fill or new visual members. The
 * contextual menu is built lazily and shared by setBackgroundFill and showContextualMenu.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.action.AddAction;
import com.t4l.audio.AudioUtilities;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.GlowingIcon;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryPanelContextualMenu;
import com.t4l.swing.library.LibraryQuery;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionLibraryObject;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Media Palette
 */
public class FRLibraryPanel extends LibraryPanel {
	
	/**
	 * Owning window; adding media, transitions and audio and switching modes all go through it.
	 */
	FRWindow frame;
	/**
	 * Built on the first call to getSupportedFilenameFilter and reused after that.
	 */
	private FilenameFilter combinedFilter;
	/**
	 * Null until first needed; whichever of setBackgroundFill or showContextualMenu runs first
	 * creates it, and it is kept from then on.
	 */
	LibraryPanelContextualMenu contextualMenu;
	
	public FRLibraryPanel(FRWindow frame) {
		super(frame);
		this.frame = frame;
	
		// Keeps the camera icon pulsing for as long as the window reports a time-lapse capture in
		// progress.
		frame.addTimeLapseListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				setCameraPulsing(frame.isDoingTimeLapse());
			}
		});
		
		// Pressing the button during a capture does not open the camera panel: the branch below
		// clears the selection and puts the window back in camera mode with the default inspector.
		cameraButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (cameraButton.isSelected() && frame.isDoingTimeLapse()) {
					// cancel it for now
					cameraButton.setSelected(false);
					
					frame.inspector.setMode(FRInspector.Mode.DEFAULT);
					frame.setCameraMode();
				}
			}
		});
	}
	
	ToolbarButton getCameraButton() {
		return cameraButton;
	}
	
	/**
	 * Lets the base panel refuse the camera panel during a capture, which matches the button
	 * handler above.
	 */
	protected boolean okToShowCameraPanel() {
		return !frame.isDoingTimeLapse();
	}
	
	private void setCameraPulsing(boolean pulsing) {
		// The cast requires the camera button's icon to be a GlowingIcon; any other icon throws
		// ClassCastException here.
		GlowingIcon icon = (GlowingIcon) cameraButton.getIcon();
		icon.setPulsing(pulsing);									
		LocalizedString toolTip = pulsing ? 
										new LocalizedString.Basic("Frames.timeCaptureTip") :
										new LocalizedString.Basic("LibraryPanel.CameraButtonTip");
		cameraButton.setToolTipText(toolTip);
	}
	
	protected Color getBorderColor() {
		return null;
	}
	
	protected Border createBorder() {
		return null;
	}

	public LibraryQuery makeLibraryQuery(String query, Object parent) {
		LibraryQuery lq = super.makeLibraryQuery(query, parent);
		// Every query built by this panel is switched to exact matching, whatever the base query
		// had set.
		lq.setExactMatchesOnly(true);
		return lq;
	}
	
	// these formats can be searched for on the server, but are not currently
	// supported in Frames
	public boolean isFileSuffixSupported(String suffix) {
		// Case is ignored, so "M4P" and "M4B" are refused too, and all other suffixes are
		// accepted; a null suffix throws.
		if (suffix.equalsIgnoreCase("m4p") ||
			suffix.equalsIgnoreCase("m4b")) {
			return false;
		}
		else {
			return true;
		}
	}
	
	public void buildSpecialFolders() throws Exception {
		super.buildSpecialFolders();
		
		// The transitions folder is added only when that directory is active for this window.
		if (Directory.TRANSITIONS.isActive(frame)) {
			addSpecialFolder(new TransitionLibraryObject.Folder(), false);
		}
	}
	
	/**
	 * TRANSITIONS is not in this list because buildSpecialFolders handles it separately.
	 */
	protected Directory[] getSpecialKeys() {
		return new Directory[] {
			Directory.MYDOCUMENTS,
			Directory.MYPICTURES,
			Directory.MYVIDEOS,
			Directory.MYMUSIC,
			Directory.ANIMATIONS,
			Directory.BUTTONS, 
			Directory.CLIPART,
			Directory.PHOTOS, 
			Directory.SOUNDS,
			Directory.TUTORIALS,
		};
	}
	
	public int getSpecialFolderWeight(Directory dir) {
		// Clip art always gets weight 1; every other directory keeps the weight the base panel
		// gives it.
		if (Directory.CLIPART.equals(dir)) {
			return 1;
		}
		
		return super.getSpecialFolderWeight(dir);
	}	
	
	protected boolean addMediaServerToRoot() {
		return false;
	}

	/**
	 * Sets the background fill of the currently selected objects
	 * in the visual root to the definition in the passed
	 * <code>ExtendedURL</code>.
	 */
	public void setBackgroundFill(ExtendedURL url) {		
		// Reuses the right-click menu so the fill goes through its doSetFill, with the URL and its
		// display name.
		if (contextualMenu == null) {
			contextualMenu = createContextualMenu();
		}
		contextualMenu.doSetFill(url.getURL(), url.getName());	
	}
		
	public void fileSelected(final String name, final Object obj, final Point2D p) {
		// Loading and downloading run on a new thread started for each pick, so the caller is not
		// blocked.
		Thread t = new Thread() {
			public void run() {
				// Stays null for transitions, frames files, background fills and URL sounds, so
				// the finally block only finishes a task that was actually created.
				TaskDescription td = null;
				try {
					// On a transition canvas only transitions, sounds and frames files are
					// handled; other media returns without adding anything.
					boolean isTransitionCanvas = false;
					if (frame.getCanvas() instanceof TransitionCanvas) {
						isTransitionCanvas = true;
					}
					
					VisualMember m[] = null;
					
					if (obj instanceof Transition) {
						Transition transition = (Transition) obj;
						frame.addTransition(transition, transition.getDefaultOption());
						return;
					}
					else if (obj instanceof File) {
						File f = (File) obj;

						// Sound is tested before the FRVBD filter, so a file matching both filters
						// is imported as audio.
						if (AudioUtilities.getFilenameFilter().accept(f)) {
							td = frame.createTaskDescription(Strings.Get("Frames.importingSoundFile", f.getName()), Strings.Get("Frames.importingSoundFileTitle"));
							td.setIndeterminate(true);
							frame.addAudioFile(f, name, 0, true);
							return;
						}
						else if (Tech4Learning.getFRVBDFileFilter().accept(f)) {
							frame.addFRFile(f);
							return;
						}
						else if (!isTransitionCanvas) {
							td = frame.createTaskDescription(Strings.Get("importingFilesMessage2", MiscIO.getFileNameWithoutSuffix(f)), Strings.Get("LoadingFileDialogTitle"));
							m = VisualMember.createVisualMember(f, td);
							td.setProgress(0);
						}
						else {
							return;
						}
					}
					else if (obj instanceof ExtendedURL) {
						ExtendedURL url = (ExtendedURL) obj;
						
						// Look for a background parent directory
						Object parent = url.get("parent");
						// A URL whose "parent" entry is a background directory sets the fill of
						// the current selection instead of adding a member.
						if (parent != null) {
							if (isBackgroundDirectory(parent)) {
								setBackgroundFill(url);
								return;
							}
						}
						
						// Only the suffix of the URL's file name decides whether it is treated as
						// audio.
						if (AudioUtilities.getFilenameFilter().acceptsExtension(MiscIO.getSuffix(url.getFileName(), true))) {
							frame.addAudioFile(url, name);
							return;
						}
						else if (!isTransitionCanvas) {
							td = frame.createTaskDescription(name, Strings.Get("LibraryDownloadingFileDialogTitle"));
							td.setIndeterminate(true);
							td.setProgress(0);
							m = VisualMember.createVisualMember(url, td);
							td.setProgress(0);
						}
						else {
							return;
						}
					}

					// Nothing is added when creation gives null or an empty array.
					if (m != null && m.length > 0) {
						// When a name is given, each member is remastered from obj's string form,
						// renamed and tagged "library member" = "true"; with a null name they are
						// added as created.
						if (name != null) {
							for (int i = 0; i < m.length; i++) {
								m[i].remaster(obj.toString());
								m[i].setName(name);
								m[i].setValue("library member", "true");
							}
						}
						if (td != null) {
							// Checks for cancellation after loading finishes and before anything
							// enters the document.
							td.checkCancellation();
							td.setIndeterminate(true);
						}
						frame.add(m, p, AddAction.AddType.NORMAL, false, true, false, td);
					}
				}
				catch (Exception e) {
					// Failures are only printed; the caller is not told.
					e.printStackTrace();
				}
				finally {
					if (td != null) {
						// Finishes the progress task on every exit path, including the early
						// return after a sound file import.
						td.finish();
					}
				}
			}
		};
		t.start();
	}

	protected FilenameFilter getSupportedFilenameFilter() {
		// Built once; the label comes from the localized supported-types string.
		if (combinedFilter == null) {
			
			combinedFilter = new CombinedFilenameFilter(
					Strings.Get("LibraryPanel.SupportedTypesFilter"), 
					ImageUtilities.getFilenameFilter(),
					Tech4Learning.getTwistFileFilter(),
					new SuffixFileFilter("snippet"),
					Tech4Learning.getPixie2FileFilter(),
					Tech4Learning.getIBFileFilter(),
					Tech4Learning.getTextFileFilter(),
					new SuffixFileFilter("m4p"),	
					AudioUtilities.getFilenameFilter(),
					Tech4Learning.getFRVBDFileFilter());
		}
		return combinedFilter;
	}
	
	protected LibraryPanelContextualMenu createContextualMenu() {
		LibraryPanelContextualMenu result = 
			new LibraryPanelContextualMenu(frame, this, "LibraryPanel.SetFrameFill", true) {

			private static final long serialVersionUID = 1L;

			// A fill goes to the selected canvases when the current canvas is among them,
			// otherwise only to the current canvas. For example, with A and B selected and B
			// current, both are filled; with C current, only C is.
			protected DocumentNode[] getFillables() {
				DocumentNode[] sel = 
					frame.getSelectionModel().getSelection();
				DocumentNode[] filteredSel = DocumentNodeUtils.isolateInstancesOf(sel, 
						VisualCanvas.class);

				VisualCanvas curCanvas = frame.getCanvas();
				boolean curCanvasInSelection = false;
				for (int ctr = 0; ctr < filteredSel.length; ctr++) {

					if (filteredSel[ctr] == curCanvas) {
						curCanvasInSelection = true;
					}
				}

				DocumentNode [] fillables;
				if (curCanvasInSelection) {
					fillables = filteredSel;
				}
				else {
					fillables = new DocumentNode[] {curCanvas}; 
				}
				return fillables;

			}
		};

		return result;
	}	
	
	protected void showContextualMenu(Object currentDirectory,
			ResourceLabel selectedLabel, Point loc) {
		
		// Created before the background check, so a later setBackgroundFill finds the menu ready.
		if (contextualMenu == null) {
			contextualMenu = createContextualMenu();
		}

		// No contextual menu appears while browsing a background directory.
		if (isBackgroundDirectory(currentDirectory)) {
			return;
		}

		contextualMenu.show(currentDirectory, selectedLabel, loc);
	}
}

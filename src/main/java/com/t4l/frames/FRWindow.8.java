package com.t4l.frames;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.action.ReplaceAction;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.frames.preferences.ViewPreference;
import com.t4l.geom.RectangularTransform;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.FramePreference;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.DomDocument;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.vb.VBAnimation;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.AnimationRules;
import com.t4l.visual.animation.FramesAnimationRules;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import javax.swing.SwingUtilities;

public class FRWindow extends ApplicationFrame
  <VisualTreeAnimation>
                        implements PreferenceHandler {

    public static enum View {
        PAGE, STORYBOARD, TIMELINE;
    }
    View view = ViewPreference.getDefaultView();

    private void resizeMember(VisualMember m, AddAction.AddType type) {
        if (type == AddAction.AddType.PASTED) return;
    	VisualCanvasGroup visualRoot = getVisualRoot();
    	if (visualRoot == null) return;
        int w = visualRoot.getWidth();
        int h = visualRoot.getHeight();
        // The target size is half of the shorter side of the root. For example, a 800x600 root
        // gives 300.
        double max = (w >= h ? h * .5 : w * .5);
        // Scroll panes and text boxes are never resized here, and neither are pasted members.
        if (m instanceof VisualScrollPane ||
        	m instanceof VisualTextBox)
            return;
        double ratio = 1d;
        boolean locked = m.isLocked();
        if (!locked) {
            Rectangle2D mbounds = m.getBounds();
            // The ratio scales the longer side of the member to max, and the other side keeps its
            // aspect ratio. This runs for unlocked members only. A member of zero size would give
            // an infinite ratio.
            ratio = max / Math.max(mbounds.getWidth(), mbounds.getHeight());
           mbounds.setFrame(mbounds.getX(), mbounds.getY(), mbounds.getWidth() * ratio,
                mbounds.getHeight() * ratio);
            m.setBounds(mbounds);
        }
    }

    public View getView() {
        return view;
    }
    
    public void setView(View view) {
        if (view == null) throw new NullPointerException();
        // Choosing the view that is already set is a no-op, so the preference is not rewritten and
        // the layout is not rebuilt.
        if (this.view.equals(view)) return;
        this.view = view;
        PreferenceManager.roaming.setString(ViewPreference.LAST_USED_VIEW_PREF_KEY, view.toString());
        layoutGUI();
        updateControls();
    }
    
      private void resizeImage(VisualImage vi, AddAction.AddType type, boolean checkPrefs) {
        VisualCanvasGroup visualRoot = getVisualRoot();
    	if (visualRoot == null) return;
        int w = visualRoot.getWidth();
        int h = visualRoot.getHeight();

       if (w == 0 || h == 0) return;
        
        if (checkPrefs) {
            boolean scale =
                PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true);
            boolean proportional =
                PreferenceManager.roaming.getBoolean("Frames.scaleProportionally", true);
            vi.scaleToFitInside(w, h, proportional, scale);
        } else {
            vi.scaleToFitInside(w, h);
        }
    }


    protected BufferedImage resizeImage(BufferedImage bi, boolean checkInImage) {
        VisualCanvasGroup visualRoot = getVisualRoot();
        Dimension d = MoviePreference.getDefaultDimension(getSizeMode());
        int w = d.width;
        int h = d.height;
        if (visualRoot != null) {
        int vw = visualRoot.getWidth();
        int vh = visualRoot.getHeight();
        // A root that has no positive size yet falls back to the default movie dimension for each
        // axis separately.
        if (vw > 0) w = vw;
        if (vh > 0) h = vh;
        }
        // An image is scaled when it is larger than the target, or whenever scale-to-fit is
        // enabled. If it is neither, the same instance is returned, and createCanvas relies on
        // that identity to detect resizing.
        if (bi.getWidth() > w || bi.getHeight() > h ||
            PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true)) {
		    boolean proportional =
				PreferenceManager.roaming.getBoolean("Frames.scaleProportionally", true);
			return ImageUtilities.createScaledImage(bi, w, h,
				proportional, checkInImage);
        }
        return bi;
    }

    public void resizeCanvas(VisualCanvas vc) {
        
        VisualCanvasGroup visualRoot = getVisualRoot();
        if (visualRoot == null)
            return;

        Dimension d = MoviePreference.getDefaultDimension(getSizeMode());
        int w = visualRoot.getWidth();
        int h = visualRoot.getHeight();
        if (w <= 0) w = d.width;
        if (h <= 0) h = d.height;

        if (vc.getWidth() == w && vc.getHeight() == h)
        	return;

        boolean scale =
                PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true);
        boolean proportional =
                PreferenceManager.roaming.getBoolean("Frames.scaleProportionally", true);
        
        // Contents larger than the new canvas are always scaled down, whatever the scale-to-fit
        // preference says.
        if (vc.getWidth() > w || vc.getHeight() > h)
        	scale = true;

        if (scale) {
        // scale the visuals if necessary
        RectangularTransform t = null;
        if (proportional) {
            // scale proportionally and center
            Rectangle2D oldRect = new Rectangle2D.Double(0,0,
                vc.getWidth(), vc.getHeight());
            Dimension targetSize = MiscAWT.scaleInto(
                new Dimension(vc.getWidth(), vc.getHeight()),
                new Dimension(w, h));
            double targetWidth = targetSize.getWidth();
            double targetHeight = targetSize.getHeight();
            // This centers the proportionally scaled rectangle. The integer division w / 2 can be
            // off by half a pixel for odd widths.
            Rectangle2D targetRect = new Rectangle2D.Double(
                w / 2 - targetWidth / 2,
                h / 2 - targetHeight / 2,
                targetWidth, targetHeight);


            t = new RectangularTransform(oldRect, targetRect);
        } else {
            Rectangle2D oldRect = new Rectangle2D.Double(0,0,
                vc.getWidth(), vc.getHeight());
            Rectangle2D newRect = new Rectangle2D.Double(0,0,w,h);
            t = new RectangularTransform(oldRect, newRect);
        }
        vc.transformContents(t);
        } else {
            float wRatio = ((float) w) / vc.getWidth();
            float hRatio = ((float) h) / vc.getHeight();
            float ratio = 1.0f;
            // Without scale-to-fit, contents are only ever shrunk, never enlarged, and they are
            // centered. For example, a 1000x500 canvas into 800x600 gives a ratio of 0.8, a
            // 800x400 result and a 100 offset on y.
            if (wRatio < 1 || hRatio < 1) {
                ratio = Math.min(wRatio, hRatio);
            }
            float newW = (float) (vc.getWidth() * ratio);
            float newH = (float) (vc.getHeight() * ratio);
            RectangularTransform t = new RectangularTransform(
                    ratio, ratio, (w - newW) / 2f, (h - newH) / 2f);
            vc.transformContents(t);
        }


        // The size is set after transforming, because the transforms above read the old size from
        // vc.
        vc.setWidth(w);
        vc.setHeight(h);
        vc.cache();
    }


    // creates a canvas holding the image or the imported page read from the file
    protected VisualCanvas createCanvas(File file, boolean cache, String defaultName, TaskDescription taskDescription) {

        String name = null;
        if (defaultName != null) name = defaultName;
        else name = MiscIO.getHumanReadableFileName(file);
        if (ImageUtilities.getFilenameFilter().accept(file.getParentFile(), file.getName())) {

            BufferedImage bi = ImageUtilities.createBufferedImage(file);
            if (bi == null) throw new NullPointerException();
            
            BufferedImage bi2 = resizeImage(bi, true);
            // This is a reference comparison. A new instance means the pixels no longer match the
            // file, so the original file is not linked.
            boolean resized = bi != bi2;
            bi = bi2;
            
            if (taskDescription != null)
                taskDescription.checkCancellation();

            String type = MiscIO.getFileType(file, true);
            boolean isJPEG = type.equals("jpeg") || type.equals("jpg");


            // MAKE THE MEMBER
            VisualImage vi = new VisualImage(bi, isJPEG);
            vi.setTransientValue("source", file);
            if (!resized) vi.setOriginalFile(file);
            
            
            {
                if (defaultName != null) vi.setName(defaultName);
                else {
                 vi.setName(Strings.Get("Image", name));
                   
                }
            }


            VisualCanvas vc = new VisualCanvas(
                    PreferenceManager.roaming.getColor("Frames.frameBackgroundColor",
                                                       FramePreference.BACKGROUND_COLOR_DEFAULT),
                    bi.getWidth(), bi.getHeight());

            vc.setName(name);

            Object pf = getDocumentNodeRoot() == null ? null : getDocumentNodeRoot().
                    getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
            // The document's global image filter is attached only while the thumbnail and cache
            // are built, and is cleared again before the canvas is returned.
            vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, pf);
            resizeCanvas(vc);
            vc.add(vi, true);
            if (taskDescription != null && taskDescription.isCancelled()) throw new UserCancelledException();

            if (cache) {
                // This is a very large limit passed to the thumbnail builder.
                vc.guaranteeThumbnail(null, 2.1474836E09F);
                vc.cache();
                // The image is checked back in only after the cache has been built from it.
                ImageUtilities.checkinImage(bi);
            }
            vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, null);
            if (taskDescription != null && taskDescription.isCancelled()) throw new UserCancelledException();
            return vc;
        } else {
            try {
                DocumentNode v = getDocumentParser().parse(
                    this, file, null, false);
                v.setTransientValue("source", file);
                // create a canvas with the imported file
                VisualCanvas vc = getPageImporter().createCanvasFromImport(file, cache, taskDescription, name, v);
                if (taskDescription != null && taskDescription.isCancelled()) throw new UserCancelledException();
                return vc;
            } catch (Exception e) {
                // UserFriendlyException is rethrown unchanged. A cancellation returns null. Every
                // other error is logged and replaced with a localized read error.
                if (e instanceof UserFriendlyException) {
                 throw (UserFriendlyException) e;
                } else if (!(e instanceof UserCancelledException)) {
                    ErrorManager.println(e);
                    throw new IllegalArgumentException(
                            Strings.Get("ReadError1", file.getName()));
                } else return null;
            }
        }
    }
    
    public void addFRFile(File file) {
        Runnable runnable = new Runnable() {
          
            public void run() {
                    TaskDescription td = createTaskDescription(
                            Strings.Get("AddingFRFile"),
                            Strings.Get("ReadingFileDialogTitle"));
                    VisualTreeAnimation incomingAnimation = getAnimation(file, td);
                    if (incomingAnimation != null) {
                        if (getDocumentNodeRoot() == null) {
                            loadDocument(incomingAnimation, null);
                        } else {
                            addFRFile(incomingAnimation);
                        }
                    }
            }
            private VisualTreeAnimation getAnimation(File file, TaskDescription td) {
            	if (isVB2Doc(file)) {
                    FileInputStream fileIn = null;
                    VisualTreeAnimation a = null;
                    try {
                        fileIn = new FileInputStream(file);
                        VBAnimation vba = new VBAnimation(fileIn, td);
                        td.setIndeterminate(true);
                        td.setNote(Strings.Get("Converting20File"));
                        a = vba.convertToVisualAnimation();
                        if (a.getChildAt(0) instanceof VisualCanvasGroup) {
                            a.getChildAt(0).setName(
                                MiscIO.getHumanReadableFileName(file));
                        }
                        return a;
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // fileIn is still null when opening the stream failed, so close() throws
                        // here and that exception is swallowed along with any other close failure.
                        try {
                            fileIn.close();
                        } catch (Exception e) {
                        }
                        td.finish();
                    }
                }                    
                try {
                    DocumentNode n = getDocumentParser().parse(FRWindow.this, file, td, false);
                    VisualTreeAnimation a = (VisualTreeAnimation) n;
                    if (a.getChildAt(0) instanceof VisualCanvasGroup) {
                        a.getChildAt(0).setName(
                            MiscIO.getHumanReadableFileName(file));
                    }
                    return a;
                } catch (Exception e) {
                    ErrorManager.println(e);
                    // A failure caused by cancellation returns null, and the caller then adds
                    // nothing.
                    if (!td.isCancelled()) {
                        RuntimeException e2 =
                            new RuntimeException(
                                Strings.Get("ReadError2", file.getName()));
                        e2.initCause(e);
                        throw e2;
                    } else {
                        return null;
                    }
                } finally {
                    td.finish();
                }
            }
        };
       // Parsing and conversion can take a long time, so they run on a new thread when called from
       // the event dispatch thread. On any other thread the work runs inline and the caller waits
       // for it.
       if (SwingUtilities.isEventDispatchThread()) {
       	   Thread t = new Thread(runnable);
	   t.start();
       } else runnable.run();
    }
    
    /**
     * Given an animation that will be added, extend the final animation clip
     * so that the last member extends beyond the length of the sound. This assumes
     * that the final canvas is the culprit, and always extends it (even if it would
     * be possible to shorten a non-final canvas). We also assume that the sound
     * is not extended to fit the scene.
     */
    private void extendLastFrameToLastAudio(VisualTreeAnimation anim) {
        double maxAudio = 0d;
        for (int a = 0; a < anim.getAudioTrackCount(); a++) {
            AudioTrack audioTrack 	= anim.getAudioTrack(a);
            for (int b = 0; b< audioTrack.getAudioEntryCount(); b++) {
                AudioEntry e	= audioTrack.getAudioEntry(b);
                maxAudio = Math.max(maxAudio,
                            e.getStartTime() + e.getDuration());
            }
        }
        VisualCanvasGroup visualRoot	= anim.getVisualCanvasGroup();
        double duration 		= visualRoot.getDuration();
        if (duration < maxAudio) {
            double extension = maxAudio - duration;
            VisualCanvas lastFrame = visualRoot.getLastCanvas();
            
            // The new cadence covers the old duration plus the gap in timescale units, plus one
            // unit. For example, a 4.0 s frame, a 1.5 s gap and a timescale of 10 give 56 units,
            // which is 5.6 s.
            lastFrame.setCadence((int)((lastFrame.getDuration() + extension) * lastFrame.getTimeScale() + 1));
        }
    }

	/**
	 * Allocate new IDs for a new document NODE if required so that there
	 * aren't any IDs in the new document node that are already taken in
	 * the overall DOM.
	 */
	private void guaranteeUniqueIDs(DocumentNode newElement,
		DomDocument existingDocument, Set<Long> extraInvalidIDs) {

		// One set is shared across the whole recursive walk, so IDs assigned to earlier nodes stay
		// reserved for later siblings and children.
		if (extraInvalidIDs == null)
			extraInvalidIDs = new HashSet<Long>();
		
		long currentID = newElement.getID();
		// The node's current ID is recorded even when it is kept, so later nodes in the same
		// recursion cannot be given it.
		extraInvalidIDs.add(currentID);
		DomDocument[] docs = {newElement.getDocument(), existingDocument};
		if (existingDocument.
				getObjectByID(currentID) != null) {
			long newID = currentID;
			newID = DocumentNodeUtils.
					generateUniqueID(newID, docs, extraInvalidIDs);
			// requestID can refuse a generated ID, so candidates are generated until one is
			// accepted. The loop ends only when the element takes an ID.
			while(!newElement.requestID(newID)) {
				newID = DocumentNodeUtils.
					generateUniqueID(newID, docs, extraInvalidIDs);
			}
			extraInvalidIDs.add(newID);
		}
		for (int a = 0; a < newElement.getChildCount(); a++)
			guaranteeUniqueIDs(newElement.getChildAt(a),
				existingDocument, extraInvalidIDs);
	}

    
    public void addFRFile(VisualTreeAnimation a) {
        addFRFile(a, false);
    }
    /**
     * Given a Freeroller chunk of data, intelligently add each of the members
     * and intelligently add the audio entries
     * @param a
     * @param preserveVisualTrack Is the imported document a replacement for a document
     * that already exists (this will keep the visual track if specified)
     */
    public void addFRFile(VisualTreeAnimation a, boolean preserveVisualTrack) {
        // The last frame must be extended before IDs are checked and the import plan is built,
        // because the plan reads the final scene length.
        extendLastFrameToLastAudio(a);
        
		// Guarantee that IDs in the new document don't conflict
		// with existing IDs.
		guaranteeUniqueIDs(a, getDocumentNodeRoot().getDocument(), null);
		AnimationRules.get().importAnimation(a);
		
		// This canvas and its optional wrapping group only give getInsertionPosition a sample of
		// the right shape. They are never inserted. A group wrapper is used when the incoming
		// animation contains groups, so the position is chosen at group level.
		VisualCanvas proxyInsertionCanvas = new VisualCanvas(Color.white, 800, 600);
		DocumentNode[] proxyInsertionSample;
		if (a.getVisualCanvasGroup().containsGroups()) {
			VisualCanvasGroup dummyVCG = new VisualCanvasGroup(false);
			dummyVCG.add(proxyInsertionCanvas);
			proxyInsertionSample = new DocumentNode[] {dummyVCG};
		} else proxyInsertionSample = new DocumentNode[] {proxyInsertionCanvas};
		
		// the insert-position is really a placeholder, which should be ignored.
		TreePosition pos = getInsertionPosition(proxyInsertionSample,
			AddAction.AddType.NORMAL, false);
		
		String name = a.getName();
		name = MiscIO.getFileNameWithoutSuffix(name);
        
		Plan plan =
            AnimationRules.get().createImportAnimationPlan(a, pos, name, preserveVisualTrack);
		
		
		// Just plan the insertion; the insert position doesn't really matter since
		// the planner does the real work here.
		

		List<AnimationRules.PlanException> ex =
			plan.getValidationExceptions(a.getDocument());
		// Each collision that is handled is clipped and then removed with i-- so that the next
		// element is not skipped. Anything left over after the loop aborts the import.
		for (int i = 0; i < ex.size(); i++) {
			if (ex.get(i) instanceof FramesAnimationRules.AudioSceneCollisionException) {
				FramesAnimationRules.AudioSceneCollisionException aec = (FramesAnimationRules.AudioSceneCollisionException) ex.get(i);
				try {
					aec.clipAudio();
				} catch (AnimationRules.PlanException ex2) {
					ErrorManager.println(ex.get(i));
					throw new RuntimeException();
				}
				ex.remove(i--);
			} else if (ex.get(i) instanceof AnimationRules.AudioCollisionException) {
				AnimationRules.AudioCollisionException ac = (AnimationRules.AudioCollisionException) ex.get(i);
				long[] ids = ac.getAudioIDs();
				try {
    				// Each ID is looked up in both documents to decide which entry to clip. When
    				// one entry comes from the incoming animation and the other from the existing
    				// document, the existing entry (the one whose ID is found in the existing
    				// document) is the one clipped.
    				if (a.getDocument().getObjectByID(ids[0]) != null && getDocumentNodeRoot().getDocument().getObjectByID(ids[1]) != null) {
    					ac.clipAudio(ids[1]);
    				} else if (a.getDocument().getObjectByID(ids[1]) != null && getDocumentNodeRoot().getDocument().getObjectByID(ids[0]) != null) {
    					ac.clipAudio(ids[0]);
    				} else if (a.getDocument().getObjectByID(ids[0]) != null &&
    					  a.getDocument().getObjectByID(ids[1]) != null) {
    					 ErrorManager.println(ac);
    					 // throw an unchecked exception
    					 throw new TechnicalException("the incoming animation had conflicting audio entries");
    				} else if (getDocumentNodeRoot().getDocument().getObjectByID(ids[0]) != null &&
  					  getDocumentNodeRoot().getDocument().getObjectByID(ids[1]) != null) {
  					 ErrorManager.println(ac);
    					 // throw an unchecked exception
    					 throw new TechnicalException("the existing document had conflicting audio entries");
  				} else {
    					throw new TechnicalException("unexpected condition");
  				}
    			} catch (AnimationRules.PlanException e) {
    				ac.printStackTrace();
    				// If clipping fails, the import is abandoned silently and nothing is executed.
    				return;
    			}
				ex.remove(i--);
			}				
		}			
		if (ex.size() > 0)
			throw new TechnicalException("Errors persisted in importing this document.");
		try {
            plan.execute(getDocumentEditor(), null);
        } catch (AnimationRules.PlanException e) {
            e.printStackTrace();
        } catch (LockedException e) {
            e.printStackTrace();
        }
        return;
    }

    
     private String addFrame(File file, boolean cache, TaskDescription taskDescription, 
                    boolean returnAction) {
        VisualCanvas vc = createCanvas(file, cache, null, taskDescription);
        return addFrame(vc, returnAction);
    }
     

    public void addFrame(BufferedImage bi, String name, boolean encodeAsJPEG, boolean fromCamera, boolean appendToEnd) {
        VisualImage vi = new VisualImage(bi, encodeAsJPEG);
        VisualCanvasGroup visualRoot = getVisualRoot();
        Dimension d = MoviePreference.getDefaultDimension(getSizeMode());
        int w = visualRoot.getWidth();
        int h = visualRoot.getHeight();
        if (w <= 0) w = d.width;
        if (h <= 0) h = d.height;
        VisualCanvas vc = new VisualCanvas(
                    PreferenceManager.roaming.getColor("Frames.frameBackgroundColor",
                                                       FramePreference.BACKGROUND_COLOR_DEFAULT), w, h);

        if (fromCamera) {
            vi.setBounds(vc.getBounds());
        }
        Object pf = visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
        vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, pf);
        vc.add(vi, true);
        vc.guaranteeThumbnail(null);
        vc.cache();
        if (name != null) vc.setName(name);
        vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, null);

        if (fromCamera) {
            addFrame(vc, AddAction.AddType.CAPTURE, false, appendToEnd);
        } else {
            addFrame(vc, false);
        }
    }
    
     
    public String addFrame(VisualCanvas c, boolean returnAction) {
        return addFrame(c, AddAction.AddType.NORMAL, returnAction, false);
    }
    
    /**
     * Override to check if this is a transition case.
     */
    @Override
    public void addCanvas(VisualCanvas[] canvas,
        ApplicationFrame.CanvasAdditionMode mode, boolean selectAfterAdd) {
        // A single transition canvas replaces an existing transition after the last selected
        // canvas, or the last selected canvas itself when that is a transition. Otherwise the
        // normal add path is used. Selected members count as their canvases.
        if (canvas.length == 1 && canvas[0] instanceof TransitionCanvas) {
            DocumentNode[] selection = getSelectionModel().getSelection();
            for (int a = 0; a < selection.length; a++) {
                if (selection[a] instanceof VisualMember) {
                    selection[a] = ((VisualMember) selection[a]).getCanvas();
                }
            }
            TreeSet<DocumentNode> canvases = new TreeSet<DocumentNode>(new VisualTreeAnimation.VisualComparator());
            for (int a = 0; a < selection.length; a++) {
                if (selection[a] instanceof VisualCanvas || selection[a] instanceof VisualCanvasGroup) {
                   canvases.add(selection[a]);
                }
            }
            // last() throws when nothing selected is a canvas or group.
            DocumentNode lastNode = canvases.last();
            VisualCanvas lastCanvas = lastNode instanceof VisualCanvas ? (VisualCanvas) lastNode :
                ((VisualCanvasGroup) lastNode).getLastCanvas(); 
            DocumentNode nodeToReplace = null;
            if (lastCanvas instanceof TransitionCanvas) {
                nodeToReplace = lastCanvas;
            } else {
                int i = getVisualRoot().getIndexOfCanvas(lastCanvas);
                if (i + 1 < getVisualRoot().getCanvasCount()) {
                    VisualCanvas nextCanvas = getVisualRoot().getCanvas(i + 1);
                    if (nextCanvas instanceof TransitionCanvas) {
                        nodeToReplace = nextCanvas;
                    }
                }
            }
            if (nodeToReplace != null) {
                DocumentEditor docEditor = getDocumentEditor();
                ActionManager actionManager 	= docEditor.getActionManager();
                try {
                	com.t4l.action.Action
                		action 		=
                			new ReplaceAction(
                				actionManager.newActionContext(),
                				nodeToReplace,
                				canvas[0]);
                	actionManager.perform(action);
                	// Returning here prevents the transition from being inserted again by super. A
                	// LockedException falls through to a normal add.
                	return;
                } catch (LockedException e) {
                	e.printStackTrace();
                }
            }
        }
        super.addCanvas(canvas, mode, selectAfterAdd);
    }

     
     public String addFrame(VisualCanvas c, AddAction.AddType typeCapture,
                    boolean returnAction, boolean appendToEnd) {
        if (c == null) {
            // A null canvas is replaced by a default one.
            c = createDefaultCanvas();
        }
        return addFramesOrGroups(new DocumentNode[] {c}, typeCapture, returnAction, appendToEnd);
    }
}

/*
 * Shows the frame window's preview in one of three modes: a live camera capture image, the current
 * canvas painted by the base panel, or a canvas set by the playback controller. During playback,
 * setPlaybackCanvas uncaches the current canvas and the one after it, and re-caches canvases left
 * behind. It records those canvases in playbackUncached until doSetCanvas restores them. Dropped
 * objects are sorted: audio, background URLs and transitions are applied at once, unsupported
 * files are reported, and folders, canvases, project files and multi-URL drops go to a background
 * DropThread. The window's component events keep a zoom-to-fit view fitted.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.animation.DVCapturePanel;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.PreviewMouseWheelListener;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.MiscIO;
import com.t4l.math.UnitConversion;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.Transition;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRPreview extends DroppableVisualCanvasPanel {
    /**
     * Owning window, read by painting, drop handling and menu code; those paths call into it
     * without a null check.
     */
    FRWindow w;
    /**
     * Kept so tearDownFullscreen can remove this same listener instance from the window.
     */
    private ComponentAdapter resizeListener;

    public FRPreview(FRWindow frw, DocumentEditor editor) {
        super(editor);
        contents = getContentPanel();
        this.w = frw;
        setZoom("ZOOM TO FIT");
        setRulersVisible(false);
        setIncludeLineBorders(true);
        setIncludeRulerLineBorders(true);
        setScrollbarVisible(true);
        setClippingCanvas(true);
        setRulerUnits(UnitConversion.Unit.PERCENTAGE);

        // Both showing and resizing the window re-fit the zoom, but updateZoom does so only while
        // zoom-to-fit is the stored magnification.
        frw.addComponentListener(resizeListener = new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                updateZoom();
            }

            public void componentResized(ComponentEvent e) {
                updateZoom();
            }
        });
    }

    protected void tearDownFullscreen() {
        super.tearDownFullscreen();
        w.removeComponentListener(resizeListener);
    }

    /**
     * The full-screen panel is a new FRPreview built on the application frame, which this cast
     * requires to be an FRWindow.
     */
    protected VisualCanvasPanel createFullScreenPanel(FullScreenWindow window) {
        ApplicationFrame appFrame = getApplicationFrame();
        FRPreview preview = new FRPreview((FRWindow)appFrame, appFrame.getDocumentEditor());
        return preview;
    }

    /**
     * Acts only when the last zoom set through this class was exactly "ZOOM TO FIT"; after
     * setZoom(1.5) the stored value is "1.5", so resizes leave the zoom alone. The re-fit is
     * queued through MiscAWT.invokeLater rather than run inside the listener.
     */
    public void updateZoom() {
        if (magnification.equals("ZOOM TO FIT")) {
            MiscAWT.invokeLater(new Runnable() {
                public void run() {
                    setZoom("ZOOM TO FIT");
                }
            });
        }
    }

    /**
     * Updated on every paintCanvas call and when setPlaybackCanvas is called again with the same
     * canvas and tick.
     */
    public long lastRepaint = 0;
    /**
     * Canvas and tick painted by the playback branch of paintCanvas; comparing against them lets
     * repeated calls skip the repaint.
     */
    private VisualCanvas playbackCanvas = null;
    private float playbackCanvasTick = 0;

    /**
     * Prepares caches around vc and then repaints only the canvas area. First it re-caches stale
     * entries in playbackUncached, then it uncaches the next and current canvases, then it
     * re-caches the previous one.
     */
    public void setPlaybackCanvas(VisualCanvas vc, float tick) {
        // canvasRectangle is set only by a normal-mode paint, so before the first such paint this
        // falls back to a full doSetCanvas through the base panel.
        if(canvasRectangle == null) {
            System.err.println("The canvas repaint area was null.");
            doSetCanvas(vc, true, tick);
            return;
        }

        // Static canvases are normalized to DEFAULT_TICK, so repeated calls with different ticks
        // for a still canvas reach the early return below.
        if (vc == null || !vc.isAnimated()) tick = VisualComponent.DEFAULT_TICK;

        if (playbackCanvas == vc && playbackCanvasTick == tick) {
            lastRepaint = System.currentTimeMillis();
            return;
        }

        // An entry stays uncached when it shares vc's root group and comes after vc, or sits
        // directly before a TransitionCanvas vc. For example, with vc at index 5, an entry at 7 is
        // kept. An entry at 4 is kept only if vc is a transition. An entry at 3, or one in another
        // group, is cached and removed.
        synchronized (playbackUncached) {
            if (playbackUncached.size() > 0) {
                VisualCanvasGroup vcg1 = vc.getVisualRoot();
                Iterator<VisualCanvas> iter = playbackUncached.iterator();
                while (iter.hasNext()) {
                    VisualCanvas uncachedCanvas = iter.next();

                    // vc itself and entries already cached are skipped and stay in the set.
                    if (uncachedCanvas != vc && !uncachedCanvas.isCached()) {
                        VisualCanvasGroup vcg2 = uncachedCanvas.getVisualRoot();
                        boolean cacheExtraCanvas = true;

                        if (vcg1 == vcg2) {
                            int currentIndex = vcg1.getIndex(vc);
                            int uncachedIndex = vcg1.getIndex(uncachedCanvas);

                            if (currentIndex < uncachedIndex) //current is before the uncached canvas - no sense caching it in
                                cacheExtraCanvas = false;
                            else if (uncachedIndex == (currentIndex - 1) && vc instanceof TransitionCanvas)
                                cacheExtraCanvas = false;
                        }

                        if (cacheExtraCanvas) {
                            uncachedCanvas.cache();
                            // Removal goes through the iterator because the set is being iterated.
                            iter.remove();
                        }
                    }
                }
            }
        }

        // The next canvas is uncached ahead of time if it was cached. For a transition, the canvas
        // after it is only recorded in playbackUncached here, not uncached.
        if (vc.getNextCanvas() != null) {
            VisualCanvas next = vc.getNextCanvas();

            if (next.isCached()) {
                if (next instanceof TransitionCanvas) {
                    ((TransitionCanvas) next).uncache(false);

                    if (next.getNextCanvas() != null && !(next.getNextCanvas() instanceof TransitionCanvas))
                        playbackUncached.add(next.getNextCanvas());
                } else
                    next.uncache();

                playbackUncached.add(next);
            }
        }

        // The current canvas must be uncached for painting. It is tracked so a later pass or
        // doSetCanvas can cache it again.
        if (vc.isCached()) {
            if (vc instanceof TransitionCanvas)
                ((TransitionCanvas) vc).uncache(false);
            else
                vc.uncache();

            playbackUncached.add(vc);
        }

        //if the previous canvas is uncached and the current one isn't a TransitionCanvas
        if (vc.getPreviousCanvas() != null && !vc.getPreviousCanvas().isCached() && !(vc instanceof TransitionCanvas)) {
            // When vc is a TransitionCanvas, the previous canvas is left uncached, matching the
            // index rule in the loop above.
            vc.getPreviousCanvas().cache();
            playbackUncached.remove(vc.getPreviousCanvas());
        }

        playbackCanvas = vc;
        playbackCanvasTick = tick;
        // Only the canvas's screen bounds are repainted, not the whole content panel.
        getContentPanel().repaint(canvasRectangle);
    }

    /**
     * Any nonzero tick passed to doSetCanvas, such as 0.5, turns off caching in the base painter;
     * tick 0 defers to the base rule.
     */
    protected boolean shouldUseCachingInPaintCanvas() {
        if(canvasTick != 0) return false;
        else return super.shouldUseCachingInPaintCanvas();
    }

    /**
     * Compared with lastPlaybackStart in paintCanvas. A doSetCanvas at or after the start of
     * playback painting sends painting back to the normal branch once the controller stops
     * running.
     */
    long setCanvasLastCalledAt = 0;
    /**
     * -1 means no playback paint has happened since the last normal paint.
     */
    long lastPlaybackStart = -1;
    float canvasTick = 0;

    /**
     * Routes the base panel's canvas changes through the tick overload with tick 0. The force
     * argument is not passed on.
     */
    protected void doSetCanvas(VisualCanvas canvas, boolean appendToHistory, boolean force) {
        doSetCanvas(canvas, appendToHistory, (float) 0);
    }

    /**
     * Canvases whose cache this panel dropped for playback and may need to cache again.
     */
    private final HashSet<VisualCanvas> playbackUncached = new HashSet<VisualCanvas>();
    Rectangle canvasRectangle;

    /**
     * Records the time and tick, then sets the canvas through the base panel without forcing it.
     * Every tracked canvas other than vc that is still uncached is re-cached. The set is then
     * cleared, which also drops tracking of vc.
     */
    public void doSetCanvas(VisualCanvas vc, boolean appendToHistory, float tick) {
        setCanvasLastCalledAt = System.currentTimeMillis();
        canvasTick = tick;
        super.doSetCanvas(vc, appendToHistory, false);
        if(playbackUncached.size() > 0) {
            Iterator<VisualCanvas> iter = playbackUncached.iterator();
            while(iter.hasNext()) {
                VisualCanvas v = iter.next();
                if(v != vc && !v.isCached()) {
                    v.cache();
                }
            }
            playbackUncached.clear();
        }
    }

    /**
     * While the window's controller runs, automatic caching is reported off, leaving cache changes
     * during playback to setPlaybackCanvas.
     */
    public boolean isAutomaticCaching() {
        if(w != null && w.controller != null && w.controller.isRunning())
            return false;
        else
            return super.isAutomaticCaching();
    }

    /**
     * -1 from the base panel means no height is known. The window's default dimension is then
     * used, and -1 is returned only when there is no window.
     */
    public int getContentsHeight() {
        int r = super.getContentsHeight();
        if (r == -1 && w != null) r = w.getDefaultDimension().height;
        return r;
    }

    /**
     * Same -1 fallback as getContentsHeight, applied to the width.
     */
    public int getContentsWidth() {
        int r = super.getContentsWidth();
        if (r == -1 && w != null) r = w.getDefaultDimension().width;
        return r;
    }

    /**
     * Shared by every onion-skin layer: source-over at 30% opacity, so older layers show through
     * newer ones.
     */
    public static AlphaComposite onionSkinComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);

    /**
     * Start of the current one-second window for the debug frame-rate counter.
     */
    long frameTime = 0;
    int frameCount = 0;
    String fps = "Uncalculated";

    /**
     * Added to the capture panel on each capture-mode paint. It repaints only while the window is
     * still in capture mode.
     */
    ChangeListener captureRepaintListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            if(w.isCaptureMode()) repaint();
        }
    };

    /**
     * Reports PLAYBACK_MODE while the controller is playing. Without a window or controller it
     * defers to the base panel.
     */
    public ScrollablePreview.WorkspaceMode getMode() {
        if(w == null || w.controller == null) return super.getMode();

        boolean playbackMode = w.controller.isPlaying();
        if(playbackMode) return VisualCanvasPanel.PLAYBACK_MODE;
        else return super.getMode();
    }

    /**
     * Picks one of three branches: capture mode, normal painting by the base panel, or playback
     * painting of playbackCanvas.
     */
    protected void paintCanvas(VisualCanvas paintedCanvas, Graphics2D g, AffineTransform screenTransform, AffineTransform abstractTransform, Rectangle2D bounds) {
        lastRepaint = System.currentTimeMillis();
        if (w.isCaptureMode()) {
            w.getCapturePanel().addCaptureChangeListener(captureRepaintListener);
                // The captured image is passed to the document's global image filter only when
                // that filter is a Chromakey.
                BufferedImage i = w.getCapturePanel().getCaptureImage(true);
                if(paintedCanvas != null) {
                    Object pf = paintedCanvas.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
                    if(pf != null && pf instanceof Chromakey) {
                        Chromakey filter = (Chromakey) pf;
                        filter.filter(i); //apply it
                    }
                }

                // Drawing happens in canvas coordinates, so the image is stretched to the canvas's
                // own width and height, or to the window default when no canvas is painted.
                g.setTransform(abstractTransform);

                int width = -1;
                if(paintedCanvas != null) width = paintedCanvas.getWidth(); else width = w.getDefaultDimension().width;
                int height = -1;
                if(paintedCanvas != null) height = paintedCanvas.getHeight(); else height = w.getDefaultDimension().height;
                paintFast(g, i, width, height);
                // In capture mode the onion skin starts at the painted canvas itself, so the
                // current frame is ghosted over the live image. With depth 2 it paints the
                // previous canvas, then the current one.
                if(w.isOnionSkinActive() && w.getOnionSkinDepth() > 0 && paintedCanvas != null) {
                    paintOnionSkin(g, paintedCanvas, abstractTransform, w.getOnionSkinDepth());
                }
                if(paintedCanvas != null) paintGuides(g, screenTransform, abstractTransform);
        }
        else if(!w.controller.isRunning() && this.setCanvasLastCalledAt >= this.lastPlaybackStart || playbackCanvas == null) {
            // Resetting to -1 makes the next playback paint restart the timing and frame count.
            lastPlaybackStart = -1;
            super.paintCanvas(paintedCanvas, canvasTick, g, screenTransform, abstractTransform, bounds);
            if (paintedCanvas != null)
                canvasRectangle = calculateTransform().createTransformedShape(paintedCanvas.getBounds()).getBounds();
            if (w.isOnionSkinActive() && w.getOnionSkinDepth() > 0 && paintedCanvas != null) {
                // Outside capture mode the onion skin starts at the previous canvas, so the
                // current canvas is drawn only once, at full opacity.
                paintOnionSkin(g, paintedCanvas.getPreviousCanvas(), abstractTransform, w.getOnionSkinDepth());
            }
            // Any text held in s is printed once when debugging and then cleared.
            if (s.length() != 0) {
                if (Debugger.isDebugging()) System.out.println(s);
                s = "";
            }
        } else {
            // First playback paint after a normal one: records the start time that the condition
            // above compares against and starts frame counting.
            if(lastPlaybackStart == -1) {
                lastPlaybackStart = System.currentTimeMillis();
                frameCount = 0;
                frameTime = lastPlaybackStart;
            }

            g.setTransform(abstractTransform);
            g.setRenderingHints(VisualComponent.previewHints);
            g.setRenderingHint(VisualComponent.KEY_PLAYBACK_MODE, VisualComponent.VALUE_PLAYBACK_MODE_TRUE);

            // Paints the canvas and tick chosen by setPlaybackCanvas, not the paintedCanvas
            // argument.
            playbackCanvas.paint(playbackCanvasTick, g, true);
            paintCanvasBorder(g, playbackCanvas, getScreenTransform(), getRendererTransform());
            paintGuides(g, screenTransform, abstractTransform);

            // Counts playback paints and prints the count once at least 1000 ms have passed; 24
            // paints in 1.02 s print "24 fps". The count is reset before the increment, so the
            // reporting frame counts toward the next window.
            if(Debugger.isDebugging()) {
                long curTime = System.currentTimeMillis();
                if(curTime - frameTime >= 1000) {
                    fps = frameCount + " fps" ;
                    System.out.println(fps);
                    frameTime = curTime;
                    frameCount = 0;
                }
                frameCount++;
            }
        }
    }

    /**
     * Recurses to the older canvases first, so newer layers are drawn over them. From canvas C
     * with depth 3 the order is C-2, C-1, C, each at 30% opacity. Recursion stops at a null canvas
     * or depth 0.
     */
    protected void paintOnionSkin(Graphics2D g, VisualCanvas canvas, AffineTransform abstractTransform, int depth) {
        if(canvas == null || depth <= 0) return;
        paintOnionSkin(g, canvas.getPreviousCanvas(), abstractTransform, depth-1);
        // Cache state is read before painting so it can be restored afterwards.
        boolean wasCached = canvas.isCached();

        Composite oldComposite = g.getComposite();
        g.setComposite(onionSkinComposite);
        g.setTransform(abstractTransform);

        ArrayList<VisualCanvas> canvasesToPaint = new ArrayList<VisualCanvas>();
        canvasesToPaint.add(canvas);

        // When the window places cloned animations at their final position, a clone is painted
        // with its animations stilled, and the original canvas is not modified.
        if(w.getClonedAnimationPosition(canvasesToPaint, false) == FRWindow.ClonedAnimationPosition.FINAL) {
            canvasesToPaint.set(0, (VisualCanvas) canvas.cloneNode());
            w.stillAnimations(canvasesToPaint, FRWindow.ClonedAnimationPosition.FINAL);
        }

        canvas = canvasesToPaint.get(0);
        g.setRenderingHints(VisualComponent.previewHints);
        canvas.paint(VisualComponent.DEFAULT_TICK, g, true);
        // The previous composite is restored so later painting is not translucent.
        g.setComposite(oldComposite);
        if(wasCached) canvas.cache();
    }

    long lastCalled = -1;
    String s = "";
    Transferable cachcetf;

    /**
     * Draws the whole image scaled to width by height at the origin, using the quality rendering
     * hints.
     */
    protected void paintFast(Graphics2D g, BufferedImage bi, int width, int height) {
        g.setRenderingHints(VisualComponent.qualityHints);
        g.drawImage(bi, 0, 0, width, height, null);
    }

    /**
     * Drops onto the preview are refused while the frame tree is dragging its own items.
     */
    public boolean isDropEnabled() {
        if (w.frameTree.getDraggingObjects().length > 0)
            return false; //when one pane is being dragged onto another, do nothing

        return super.isDropEnabled();
    }

    /**
     * First pass converts and handles each entry in place. Entries consumed here are set to null,
     * and the separate flag decides whether the remaining work goes to a DropThread or to the base
     * drop.
     */
    public void dropAtPoint(Object[] obj, Point p, int dropAction, TaskDescription td) throws Exception {
        boolean separate = false;
        List<File> unsupportedFiles = new Vector<File>();

        for (int i = 0; i < obj.length; i++) {
            //if it's an AuthenticatingURL, we want to convert it to an appropriate generic type (HTTP -> ExtendedURL, File -> File)
            if (obj[i] instanceof AuthenticatingURL) {
                AuthenticatingURL aurl = (AuthenticatingURL) obj[i];

                if (aurl.isHTTP()) {
                    // HTTP URLs become ExtendedURL, file URLs become a File built from the URI
                    // path, and other kinds stay as they are.
                    obj[i] = new ExtendedURL(aurl.getURI().toURL());
                } else if (aurl.isFile()) {
                    URI uri = aurl.getURI();
                    obj[i] = new java.io.File(uri.getPath());
                }
            }

            if (obj[i] instanceof File) {
                java.io.File f = (java.io.File) obj[i];
                // The drag table's name is read and the table cleared for each File. A supplied
                // name therefore applies only to the first file, and later files use their file
                // name without suffix.
                String name = VisualMember.DRAG_HASHTABLE.get("name");
                VisualMember.DRAG_HASHTABLE.clear();

                if (name == null || name.length() == 0) name = MiscIO.getFileNameWithoutSuffix(f);

                // Directories always go through the DropThread.
                if (f.isDirectory()) separate = true;
                else //See if it's a known type
                {
                	// Audio files are added straight to the window and consumed.
                	if (AudioUtilities.getFilenameFilter().accept(f)) {
                    	w.addAudioFile(f, name, 0, true);
                		obj[i] = null;
                	} else if (Tech4Learning.getFRVBDFileFilter().accept(f.getParentFile(), f.getName()))
                        separate = true;
                	else {
                		// Files the library cannot load are consumed and listed for the warning;
                		// supported ones stay for the base drop.
                		if (!w.inspector.library.getSupportedFilenameFilter().accept(f, f.getName())) {
                			obj[i] = null;
                			unsupportedFiles.add(f);
                		}
                	}
                }
            } else if (obj[i] instanceof ExtendedURL) {
            	ExtendedURL eu = (ExtendedURL) obj[i];

                // A background-directory URL sets the background fill and is consumed.
                if(w.inspector.library.isBackgroundDirectory(eu)) {
                    w.inspector.library.setBackgroundFill(eu);
                    obj[i] = null;
                } else {
                	// This is an assignment, so each non-query URL replaces any separate value set
                	// by earlier entries: true when more than one object was dropped, false for a
                	// single one.
                	if(!eu.isQuery()) separate = obj.length > 1;

                	// A single non-query URL with an audio extension is added as audio directly.
                	if (!eu.isQuery() && !separate) {
                		String ext = MiscIO.getSuffix(eu.getFileName(), true);

                		if (AudioUtilities.getFilenameFilter().acceptsExtension(ext)) {
                			w.checkSpaceForNewAudio(false);
                			VisualMember.DRAG_HASHTABLE.clear();
                			w.addAudioFile(eu, eu.getName());
                    		obj[i] = null;
                		}
                	}
                }
            } else if (obj[i] instanceof TransitionCanvas) {
            	// Transitions are applied only when the window has a canvas, but are consumed
            	// either way.
            	if(w.getCanvas() != null) {
	            	Transition t = ((TransitionCanvas) obj[i]).getTransition();
	                w.addTransition(t, t.getDefaultOption());
            	}
                obj[i] = null;
            } else if (obj[i] instanceof VisualCanvas) {
                // Canvases stay in the array and force the DropThread path.
                separate = true;
            } else if (obj[i] instanceof Transition) {
            	if(w.getCanvas() != null) {
            		Transition t = (Transition) obj[i];
            		w.addTransition(t, t.getDefaultOption());
            	}

                obj[i] = null;
            }
        }

        // The same warning runnable runs either as a DropThread hook or later on the event thread,
        // so the warning appears after the drop work.
        Runnable displayUnsupportedWarningRunnable = new DisplayUnsupportedWarnings(unsupportedFiles);
        
        // The whole array, including consumed null entries, goes to the thread, and this method
        // returns without calling the base drop.
        if (separate) {
            DropThread thread = new DropThread(obj, p, dropAction);
            thread.addHook(displayUnsupportedWarningRunnable);
            thread.start();
            return;
        }

        // Entries that were fully handled here (audio, backgrounds, transitions) were nulled, so
        // the base drop skips them.
        for (int i = 0; i < obj.length; i++) {
            // The base drop gets the whole array, and it is called once if any entry remains.
            if (obj[i] != null) {
                // The base drop receives the array with nulls in place of consumed entries.
                super.dropAtPoint(obj, p, dropAction, td);
                break;
            }
        }
        
        SwingUtilities.invokeLater(displayUnsupportedWarningRunnable); 
    }
    
    /**
     * Shows one warning listing the rejected file names, one per line. The message key is singular
     * for one file and plural for several, and nothing is shown for none.
     */
    private class DisplayUnsupportedWarnings implements Runnable { 
    	List<File> unsupportedFiles;
    	
    	DisplayUnsupportedWarnings(List<File> unsupportedFiles) {
    		this.unsupportedFiles = unsupportedFiles;
    	}
    	
		public void run() {
			StringBuffer nameList = new StringBuffer();
			
			for (File f : unsupportedFiles) {
				nameList.append(f.getName() + "\n");
			}
			
			String s = nameList.toString().trim();
			
			if (unsupportedFiles.size() == 1)
				MessageDialog.showWarningDialog(w, Strings.Get(
						"FramesWorkspace.UnsupportedDroppedFile",
						s));
			else if (unsupportedFiles.size() > 1)
				MessageDialog.showWarningDialog(w, Strings.Get(
						"FramesWorkspace.UnsupportedDroppedFiles",
						s));
		}
    }

    boolean cacheAccept = false;

    /**
     * The preview never accepts drops as a fill for a component.
     */
    public boolean isDropFillable(VisualComponent c, Transferable tf, DataFlavor[] df, int dropAction) {
        return false;
    }

    LocalizedMenuItem mirrorItem;
    LocalizedMenuItem copyItem;

    /**
     * Runs drop work off the calling thread. Hooks run in the finally block, so they still run if
     * executeDrop throws.
     */
    class DropThread extends Thread {
        Object[] obj;
        Point p;
        int dropAction;
        List<Runnable> hooks = new Vector<Runnable>();

        public DropThread(Object[] obj, Point p, int dropAction) {
            this.obj = obj;
            this.p = p;
            this.dropAction = dropAction;
        }

        public void addHook(Runnable r) {
            hooks.add(r);
        }

        public void run() {
            try {
                executeDrop();
            } finally {
                for (Runnable r : hooks) {
                    try {
                        r.run();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        private void executeDrop() {
            for (int i = 0; i < obj.length; i++) {
                try {
                    // Each entry has its own try, so one failing file does not stop the rest.
                    // Null, canvas and non-File entries are skipped in this loop.
                    if (!(obj[i] instanceof VisualCanvas)) {
                        if (obj[i] instanceof java.io.File) {
                            java.io.File file = (java.io.File) obj[i];
                            // Project files, supported animations and directories are added by the
                            // window. Other files go back through dropAtPoint as a one-element
                            // array on this thread, where they are not routed to another thread
                            // unless they are directories or project files.
                            if (Tech4Learning.getFRVBDFileFilter().accept(file, file.getName()) || VisualAnimation.isSupportedAnimation(file) || MiscIO.isDirectory(file, true)) {
                                w.addFileOrFolder(file);
                            } else
                                dropAtPoint(new Object[] { obj[i] }, p, dropAction, null);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only the first entry decides URL handling, and the whole array is then turned into
            // visual members.
            if (obj[0] instanceof ExtendedURL) {
            	ExtendedURL eu = (ExtendedURL) obj[0];
            	String ext = MiscIO.getSuffix(eu.getFileName(), true);

            	if (AudioUtilities.getFilenameFilter().acceptsExtension(ext)) {
            		w.checkSpaceForNewAudio(false);
            		w.addAudioFile(eu, eu.getName());

            		// The exception leaves executeDrop, so the download below is skipped; run()
            		// still runs the hooks and then lets the exception propagate.
            		throw new UnsupportedOperationException("Audio downloading supports a single file only.");
            	}

                TaskDescription taskDescription = w.createTaskDescription(0, 100, Strings.getDefaultStrings().get("IO.DownloadingFileMessage"), Strings.Get("LibraryDownloadingFileDialogTitle"));
                taskDescription.setIndeterminate(false);
                // The maximum counts every array slot, including entries consumed earlier.
                taskDescription.setMaximum(obj.length);

                try { //some sort of URL
                    VisualMember[] m = VisualMember.createVisualMember(obj, taskDescription, w);
                    taskDescription.setIndeterminate(true);
                    taskDescription.setNote(Strings.Get("Adding"));
                    w.addAsCanvases(m, taskDescription);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Polls every 50 ms until the action manager has no pending actions before
                    // finishing the task. An interrupt leads to a yield, and polling continues.
                    while (w.getActionManager().getPendingActionCount() > 0) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            yield();
                        }
                    }

                    taskDescription.finish();
                }
            }
        }
    }

    public boolean isDrawingBorderOnTop() {
        return true;
    }

    /**
     * Shared by both capture menu items. Mirror writes the opposite of the panel's current
     * mirroring to the roaming preference, and copy asks the panel to copy the camera image.
     */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            DVCapturePanel cp = w.getCapturePanel();
            if (cp == null) return;
            Object src = e.getSource();
            if (src == mirrorItem) {
                boolean b = cp.isMirroring();
                PreferenceManager.roaming.setBoolean("dvcamera.mirror", !b);
            } else if (src == copyItem) {
                cp.doCopyCamera();
            }
        }
    };

    /**
     * Reused for every popup and emptied each time it is rebuilt.
     */
    JPopupMenu contextualMenu = new JPopupMenu();
    JPanel contents;
    /**
     * Fetched once from the inspector on first use and kept for later menus.
     */
    Editor[] editors;

    public boolean isPopupVisible() {
        return contextualMenu.isShowing();
    }

    /**
     * Returns true when a menu is, or already was, showing, and false when no items were added, so
     * other handlers can take the event.
     */
    public boolean showContextualMenu(ScrollablePreview.WorkspaceMode mode, VisualComponent c, MouseEvent e) {
        if (isPopupVisible()) return true;

        contextualMenu.removeAll();
        if (w.isCaptureMode()) {
            // The capture items are created once and reused.
            if (mirrorItem == null) {
                mirrorItem = new LocalizedMenuItem("DVCameraLibraryObject.MirrorCapture");
                mirrorItem.addActionListener(actionListener);
                copyItem = new LocalizedMenuItem("DVCameraLibraryObject.CopyCapture");
                copyItem.addActionListener(actionListener);
            }

            contextualMenu.add(copyItem);
            contextualMenu.add(mirrorItem);
        } else {
            // A click on no component targets the current canvas.
            if (c == null) c = getCanvas();

            if (c != null) {
                SelectionModel selectionModel = getSelectionModel();
                if (!selectionModel.contains(c)) {
                    selectionModel.setSingleSelection(c);
                }

                if (editors == null) editors = w.inspector.getEditorInspectorSheet().getEditors();

                SelectionModel s = getSelectionModel();
                if (!s.contains(c))
                    s.setSingleSelection(c);

                if (contextualMenu.getComponentCount() == 0) {
                    for (int a = 0; a < editors.length; a++) {
                        // Spelling suggestions are offered only for unlocked components. Every
                        // editor that accepts the component then adds its own items.
                        if (editors[a] instanceof SpellCheckEditor) {
                            if(!c.isLocked()) ((SpellCheckEditor) editors[a]).updateContextualMenuSuggestions(contextualMenu, c, transformToAbstract(e.getPoint()), e);
                        }

                        if (editors[a].acceptsObject(c))
                            editors[a].updateContextualMenu(contextualMenu, c, transformToAbstract(e.getPoint()));
                    }
                }
            }
        }

        // For a locked component, every item is disabled except the unlock item and any item whose
        // text matches the localized copy action.
        if (c != null && c.isLocked()) { //if it's locked we should only allow certain options
            for (Component component : contextualMenu.getComponents()) {
                boolean enable = false;
                enable = enable || component == w.inspector.lockEditor.getUnlockContextualMenuItem();

                if (component instanceof JMenuItem) {
                    JMenuItem menuItem = (JMenuItem) component;
                    String text = menuItem.getText();
                    if (text != null && text.equals(Strings.Get((String) w.actions.copy.getValue("localizationKey")))) {
                        enable = true;
                    }
                }

                if (!enable) component.setEnabled(false);
            }
        }

        if(contextualMenu.getComponentCount() > 0) { // allows other stuff to handle it as well
            contextualMenu.setSize(contextualMenu.getPreferredSize());
            contextualMenu.show(contents, e.getX(), e.getY());
            return true;
        } else {
            return false;
        }
    }

    /**
     * The last zoom as a string, either a named zoom or the decimal text of a numeric one.
     * updateZoom checks it.
     */
    private String magnification = "ZOOM TO FIT";

    public boolean setZoom(String s) {
        boolean returnValue = super.setZoom(s);
        this.magnification = s;
        return returnValue;
    }

    public boolean setZoom(double d) {
        boolean returnValue = super.setZoom(d);
        // A numeric zoom such as 0.75 is stored as "0.75", which never matches "ZOOM TO FIT".
        this.magnification = d +"";
        return returnValue;
    }

    public PreviewMouseWheelListener.Behavior getDefaultMouseWheelBehavior() {
        return PreviewMouseWheelListener.Behavior.SCROLL;
    }

    /**
     * Delegates to the window's controller, which must exist.
     */
    public boolean isPlaying() {
        return w.controller.isPlaying();
    }
}

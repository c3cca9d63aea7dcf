package com.t4l.frames;
import com.t4l.Tech4Learning;
import com.t4l.action.ActionHandler;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.animation.DVCapturePanel;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.frames.importFiles.FramesPageImporter;
import com.t4l.importFiles.PageImporter;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.FramePreference;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DomDocument;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.CropCanvasAction;
import com.t4l.visual.animation.AddNodesPlan;
import com.t4l.visual.animation.AnimationRules;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualTreeAnimationComponent;
import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class FRWindow extends ApplicationFrame<VisualTreeAnimation> implements PreferenceHandler
{
    DVCapturePanel capturePanel;
    public FRController controller;
    FRFrameTree frameTree;
    public VisualTreeAnimationComponent timeline;
    public VisualTreeAnimationComponent storyboard;

    @Override
    public VisualCanvas createDefaultCanvas()
    {
        // The blank-frame counter is kept on the animation so frame names keep counting up. With
        // no animation the counter starts from 0, so the first name is numbered 1. When the stored
        // value is missing it is treated as 1, so the first name is numbered 2.
        VisualTreeAnimation animation = getDocumentNodeRoot();
        Dimension d = getDefaultDimension();
        VisualCanvas c = new VisualCanvas(PreferenceManager.roaming.getColor("Frames.frameBackgroundColor", FramePreference.BACKGROUND_COLOR_DEFAULT), d.width, d.height);
        Number t = animation == null ? new Integer(0) : (Number) animation.getValue("blank_frame_counter");
        if (t == null) t = new Integer(1);
        t = new Integer(t.intValue() + 1);
        c.setName(Strings.Get("UNTITLED_NTH_FRAME", t.toString()));
        if (animation != null) animation.setValue("blank_frame_counter", t);
        setDefaultDuration(new DocumentNode[] { c });
        return c;
    }
    
    public void addGroup(VisualCanvasGroup vcg)
    {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        VisualTreeAnimation animation = getDocumentNodeRoot();
        // A new, named group replaces the argument only when there is no canvas panel. The first
        // group gets the "first group" name and the counter is set to 1; later groups are numbered
        // from 2 on.
        if (vcp == null)
        {
            vcg = new VisualCanvasGroup(true);
            Number t = (Number) animation.getValue("new_group_counter");
            if (t == null)
            {
                vcg.setName(Strings.Get("UNTITLED_FIRST_GROUP"));
                t = new Integer(1); // This is the first child.
            }
            else
            {
                t = new Integer(t.intValue() + 1);
                vcg.setName(Strings.Get("UNTITLED_NTH_GROUP", t.toString()));
            }
            animation.setValue("new_group_counter", t);
        }
        addFrameOrGroup(vcg, false);
    }

    /**
     * Adds the given document node as the last or new first child of the
     * selected node, or if no group is selected, as a sibling after the
     * selected node.
     *
     * @param c A VisualCanvas or a VisualCanvasGroup.
     */
    protected String addFrameOrGroup(DocumentNode c, boolean returnAction)
    {
        return addFrameOrGroup(c, AddAction.AddType.NORMAL, returnAction);
    }
    
    public String addFrameOrGroup(DocumentNode c, AddAction.AddType addType, boolean returnAction)
    {
        return addFramesOrGroups(new DocumentNode[]{c}, addType, returnAction);
    }

    protected String addFramesOrGroups(DocumentNode[] c, boolean returnAction)
    {
        return addFramesOrGroups(c, AddAction.AddType.NORMAL, returnAction);
    }

    public String addFramesOrGroups(DocumentNode[] c, AddAction.AddType addType, boolean returnAction)
    {
        return addFramesOrGroups(c, addType, returnAction, false);
    }
    
    /**
     * The insertion position depends on which view is showing and whether the chosen group is
     * expanded or collapsed there. Adding any group forces the position out of a nested frame's
     * group and up to that group's level.
     */
    private TreePosition getInsertionPosition(DocumentNode[] framesOrGroups, AddAction.AddType addType, boolean appendToEnd)
    {
        SelectionModel selectionModel = getSelectionModel();
        VisualCanvasGroup visualRoot = getVisualRoot();
        boolean containsScenes = false;
        for (DocumentNode t : framesOrGroups)
            if (t instanceof VisualCanvasGroup) containsScenes = true;
        if (appendToEnd) return TreePosition.forNewChild(visualRoot);
        // Several selected frames or groups are sorted so that the last one in visual order sets
        // the insertion point.
        DocumentNode[] selectedVisual = selectionModel.getSelection(VisualCanvas.class, VisualCanvasGroup.class);
        if (selectedVisual.length == 0)
        {
            // With no frame or group selected, the canvas holding the first selected member is
            // used instead.
            VisualMember[] selectedMembers = selectionModel.getSelection(VisualMember.class);
            if (selectedMembers.length > 0)
            {
                VisualCanvas canvas = selectedMembers[0].getCanvas();
                if (canvas != null)
                    selectedVisual = new DocumentNode[] { canvas };
            }
        }
        else
            Arrays.sort(selectedVisual, new VisualTreeAnimation.VisualComparator());
        if (selectedVisual.length == 0)
            return TreePosition.forNewChild(visualRoot);
        VisualTreeAnimationComponent comp = timeline.isShowing() ? timeline :
            (storyboard.isShowing() ? storyboard : null);
        DocumentNode lastVisual = selectedVisual[selectedVisual.length - 1];
        // Groups cannot be placed inside a nested group, so a nested frame's parent group becomes
        // the anchor.
        if (lastVisual instanceof VisualCanvas && lastVisual.getParent() != visualRoot && containsScenes)
            lastVisual = lastVisual.getParent();
        if (lastVisual instanceof VisualCanvas)
        {
            VisualCanvas canvas = (VisualCanvas) lastVisual;
            // If neither the storyboard nor the timeline is showing, or the
            // frame itself is visible there, or its group is not, the
            // insertion point is a sibling of the frame within its group.
            // Otherwise the group decides the insertion point.
            if (comp == null || comp.isShowing(canvas) || !comp.isShowing(canvas.getParent()))
                return TreePosition.forSibling(canvas);
            lastVisual = canvas.getParent();
        }
        VisualCanvasGroup selectedVCG = (VisualCanvasGroup) lastVisual;
        if (comp != null)
        {
            // Add to group's insertion point if the group is currently
            // expanded in the storyboard and the frames being added are not groups.
            if (comp.isExpanded(selectedVCG) && !containsScenes)
                return TreePosition.forNewChild(selectedVCG);
            // Otherwise the insertion point is after the selected group
            // in the group's parent.
            return TreePosition.forSibling(selectedVCG);
        }
        if (frameTree.isShowing())
        {
            // Frame Tree view.
            TreePath path = TreePosition.getTreeNodePath(selectedVCG, visualRoot);
            if (frameTree.isCollapsed(path))
                return TreePosition.forSibling(selectedVCG);
            else
                return TreePosition.forNewChild(selectedVCG);
        }
        // No view is currently showing, so the insertion point is
        // after the selected group in the group's parent.
        return TreePosition.forSibling(selectedVCG);
    }

    /**
     * Adds frames or groups at the insertion point derived from the selection, or at the end of
     * the root when appendToEnd is set. Returns the action ID only when returnAction is true;
     * otherwise the work runs off the event dispatch thread and null is returned at once.
     */
    public String addFramesOrGroups(final DocumentNode[] c, final AddAction.AddType addType, boolean returnAction, final boolean appendToEnd)
    {
        // With no document open a new one is loaded first; for NEW_FRAME nothing more is added
        // after that, so the call returns null.
        if (getDocumentEditor() == null)
        {
            loadDocument(null, null);
            if (addType == AddAction.AddType.NEW_FRAME) return null;
        }
        // The insertion point is computed here, on the calling thread, before the selection can
        // change while the background task runs.
        final TreePosition insertionPoint = getInsertionPosition(c, addType, appendToEnd);
        // Cloned and pasted nodes keep the timing they arrived with; every other kind gets the
        // preference duration where none is set.
        if (addType != AddAction.AddType.CLONED && addType != AddAction.AddType.PASTED)
            setDefaultDuration(c);
        resizeCanvases(c);

        TaskDescription taskDescription = null;
        // Time-lapse captures skip the progress dialog so that frequent captures do not open a
        // dialog each time.
        if (!(addType == AddAction.AddType.CAPTURE && isDoingTimeLapse()))
        {
            taskDescription = createTaskDescription(Strings.Get("Frames.loadingDataDialogText"), Strings.Get("Frames.loadingDataDialogTitle"));
        }
        final TaskDescription taskDescriptionFinal = taskDescription;

        final DocumentEditor docEditor = getDocumentEditor();
        Callable<String> future = new Callable<String>() {
            public String call() throws Exception {
                String actionID;
                try {
                    // When appending to the end the current selection is handed to the plan;
                    // otherwise null is passed.
                    DocumentNode[] selection = appendToEnd ? getSelectionModel().getSelection() : null;
                    AddNodesPlan plan = AnimationRules.get().createAddVisualElementsPlan(c, insertionPoint, addType, selection);
                    double startTime = getStartTime(insertionPoint);
                    addAudioEntriesForCanvases(plan, c, startTime);
                    actionID = plan.execute(docEditor, null);
                } finally {
                    if (taskDescriptionFinal != null) taskDescriptionFinal.finish();
                }

                // On the event dispatch thread, wait for the action to complete.
                if (SwingUtilities.isEventDispatchThread()) {
                    try {
                        // The wait allows 1500 ms per added node, so adding 4 nodes waits at most
                        // 6000 ms.
                        docEditor.getActionManager().waitForAction(actionID, c.length * 1500);
                    } catch (ActionHandler.ActionErrorException e) {
                        e.printStackTrace();
                    }
                }

                return actionID;
            }
        };
        
        if (returnAction)
        {
            try
            {
                return future.call();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
        else
        {
            // The FutureTask result is discarded, so exceptions thrown by the callable on this
            // path are not reported to the caller.
            MiscAWT.runOffEventDispatchThread(false, new FutureTask(future));
            return null;
        }
    }

    /**
     * Returns the time at which content inserted at the position begins: the start of the parent
     * group when the position has no sibling, otherwise the end of the sibling canvas or group.
     */
    private double getStartTime(TreePosition treePosition)
    {
        if (treePosition.sibling == null)
            return getVisualRoot().getStartTimeOfGroup((VisualCanvasGroup) treePosition.parent);
        if (treePosition.sibling instanceof VisualCanvas)
        {
            VisualCanvas canvas = (VisualCanvas) treePosition.sibling;
            return getVisualRoot().getStartTimeOfCanvas(canvas) + canvas.getDuration();
        }
        if (treePosition.sibling instanceof VisualCanvasGroup)
        {
            VisualCanvasGroup group = (VisualCanvasGroup) treePosition.sibling;
            return getVisualRoot().getStartTimeOfGroup(group) + group.getDuration();
        }
        // A sibling that is neither a canvas nor a group ends up here.
        throw new RuntimeException("unexpected condition");
    }

    /**
     * Moves each canvas's attached audio entry onto the first audio track that is free over its
     * span, recursing into groups. startTime advances by each node's duration, so a 2 s frame
     * placed at 10 s puts the next frame's audio at 12 s.
     */
    private void addAudioEntriesForCanvases(AddNodesPlan plan, DocumentNode[] framesOrGroups, double startTime)
    {
        VisualTreeAnimation anim = getDocumentNodeRoot();
        Document doc = anim.getDocument();
        for (DocumentNode n : framesOrGroups)
        {
            double duration;
            if (n instanceof VisualCanvas)
            {
                VisualCanvas canvas = (VisualCanvas) n;
                AudioEntry audio = canvas.getAudioEntry();
                if (audio != null)
                {
                    audio.setStartTime(startTime);
                    // The entry is detached from the canvas before the plan inserts it into a
                    // track.
                    canvas.setValue(AudioUtilities.KEY_AUDIO, null);
                    // If no track has room for the span, the audio is dropped: it has already been
                    // removed from the canvas and is not added anywhere.
                    for (int trackIndex = 0; trackIndex < anim.getAudioTrackCount(); trackIndex++)
                    {
                        if (plan.isAudioTimeSpanAvailable(doc, trackIndex, startTime, startTime + audio.getDuration()))
                        {
                            AudioTrack audioTrack = anim.getAudioTrack(trackIndex);
                            plan.addNodes(plan.getInsertionPosition(TreePosition.forNewChild(audioTrack)), new DocumentNode[]{audio}, AddAction.AddType.AUDIO);
                            break;
                        }
                    }
                }
                duration = canvas.getDuration();
            }
            else if (n instanceof VisualCanvasGroup)
            {
                VisualCanvasGroup vcg = (VisualCanvasGroup) n;
                addAudioEntriesForCanvases(plan, vcg.getChildArray(), startTime);
                duration = vcg.getDuration();
            }
            else
                throw new RuntimeException("unexpected condition");
            startTime += duration;
        }
    }

    private void resizeCanvases(DocumentNode[] c)
    {
        for (int i = 0; i < c.length; i++)
        {
            DocumentNode n = c[i];
            if (n instanceof VisualCanvas)
                resizeCanvas((VisualCanvas) n);
            else if (n instanceof VisualCanvasGroup)
                resizeCanvases(((VisualCanvasGroup) n).getChildArray());
        }
    }

    /**
     * Sets the timing of canvases that lack a cadence or timescale, using a timescale of 600 ticks
     * per second. With the default 0.5 s preference the cadence is 0.5 * 600 + 0.5, truncated to
     * 300. A canvas with audio always gets its cadence from the audio length, so 1.25 s of audio
     * at timescale 600 gives 750.
     */
    private void setDefaultDuration(DocumentNode[] c)
    {
        int newTimeScale = 600;
        int newCadence = (int) (PreferenceManager.roaming.getFloat("Frames.frameTicks", 0.5f) * newTimeScale + 0.5);
        for (int i = 0; i < c.length; i++)
        {
            DocumentNode n = c[i];
            if (n instanceof VisualCanvas)
            {
                Number cadence = (Number) ((VisualCanvas) n).getValue("cadence");
                Number timescale = (Number) ((VisualCanvas) n).getValue("timescale");
                if (cadence == null || timescale == null)
                {
                    ((VisualCanvas) n).setCadence(newCadence);
                    ((VisualCanvas) n).setTimeScale(newTimeScale);
                }
                AudioEntry ae = ((VisualCanvas) n).getAudioEntry();
                if (ae != null)
                    ((VisualCanvas) n).setCadence((int)(ae.getDuration() * ((VisualCanvas)n).getTimeScale() + 0.5));
            }
            else if (n instanceof VisualCanvasGroup)
                setDefaultDuration(((VisualCanvasGroup) n).getChildArray());
        }
    }

    /**
     * A .vbd extension is accepted at once. Files that match the graphic, image or movie filter
     * are rejected. For any other file, only the first byte is checked, and it must be 'P'. Any
     * read error counts as not a document.
     */
    public static boolean isVB2Doc(File file)
    {
        if (file.getAbsolutePath().endsWith(".vbd"))
            return true;
        else if (Tech4Learning.getGraphicImageMovieFileFilter().accept(file.getParentFile(), file.getName()))
            return false;
        else
        {
            FileInputStream in = null;
            try
            {
                in = new FileInputStream(file);
                int i = in.read();
                if (i == 'P') return true;
                else return false;
            }
            catch (Exception e)
            {
                return false;
            }
            finally
            {
                // in is still null here if opening the file failed; the resulting exception is
                // swallowed.
                try { in.close(); } catch (Exception e) {}
            }
        }
    }

    @Override
    public FramesDocumentParser getDocumentParser()
    {
        return new FramesDocumentParser();
    }

    @Override
    public DocumentNode parseNewDocument(File file, TaskDescription taskDescription, boolean revert, boolean shouldFinishMonitor)
            throws Exception
    {
        // A single image file opens as a new animation with one canvas in its first child.
        if (Tech4Learning.getGraphicImageFileFilter().accept(file, file.getName()))
        {
            VisualTreeAnimation a = new VisualTreeAnimation(3);
            VisualCanvas c = createCanvas(file, true, MiscIO.getHumanReadableFileName(file), taskDescription);
            a.getChildAt(0).add(c);
            return a;
        }
        else
            return super.parseNewDocument(file, taskDescription, revert, shouldFinishMonitor);
    }

    @Override
    public PageImporter getPageImporter()
    {
        return new FramesPageImporter(this);
    }

    @Override
    public void pasteObjects(Object[] obj)
    {
        // A lone animation is pasted by pasteAnimation; everything else first gets IDs that are
        // unique in this document.
        if (obj.length == 1 && obj[0] instanceof VisualTreeAnimation)
        {
            VisualTreeAnimation anim = (VisualTreeAnimation) obj[0];
            pasteAnimation(anim);
            return;
        }
        Set<Long> extraInvalidIDs = new HashSet<>();
        DomDocument doc = getDocumentNodeRoot().getDocument();
        for (int a = 0; a < obj.length; a++)
        {
            if (obj[a] instanceof DocumentNode)
            {
                DocumentNode node = (DocumentNode) obj[a];
                guaranteeUniqueIDs(node, doc, extraInvalidIDs);
            }
        }
        int groupCtr = 0;
        int canvasCtr = 0;
        for (int a = 0; a < obj.length; a++)
        {
            if (obj[a] instanceof VisualCanvasGroup) groupCtr++;
            else if (obj[a] instanceof VisualCanvas) canvasCtr++;
        }
        // When both groups and frames are pasted, only the groups are added and the loose frames
        // are dropped.
        if (groupCtr > 0)
        {
            VisualCanvasGroup[] group = new VisualCanvasGroup[groupCtr];
            groupCtr = 0;
            for (int a = 0; a < obj.length; a++)
                if (obj[a] instanceof VisualCanvasGroup) group[groupCtr++] = (VisualCanvasGroup) obj[a];
            addFramesOrGroups(group, AddAction.AddType.PASTED, false);
        }
        else if (canvasCtr > 0)
        {
            VisualCanvas[] c = new VisualCanvas[canvasCtr];
            canvasCtr = 0;
            for (int a = 0; a < obj.length; a++)
                if (obj[a] instanceof VisualCanvas) c[canvasCtr++] = (VisualCanvas) obj[a];
            addFramesOrGroups(c, AddAction.AddType.PASTED, false);
        }
        else
        {
            super.pasteObjects(obj);
        }
    }
    
    private void pasteAnimation(VisualTreeAnimation anim)
    {
        // An animation with no frames pastes only its audio. The audio is shifted so that its
        // earliest entry starts at the insertion time. That time is the end of the latest selected
        // audio, lowered to the earliest selected frame or group, or 0 if nothing is selected.
        if (anim.getVisualCanvasGroup().getChildCount() == 0)
        {
            double insertionTime = Double.MAX_VALUE;
            VisualCanvas[] canvasSelection = getSelectionModel().getSelection(VisualCanvas.class);
            VisualCanvasGroup[] vcgSelection = getSelectionModel().getSelection(VisualCanvasGroup.class);
            AudioEntry[] audioSelection = getSelectionModel().getSelection(AudioEntry.class);
            if (audioSelection.length > 0)
            {
                insertionTime = 0;
                for (int a=0; a<audioSelection.length; a++)
                {
                    insertionTime = Math.max(insertionTime, audioSelection[a].getStartTime() + audioSelection[a].getDuration());
                }
            }
            for (int a=0; a<canvasSelection.length; a++)
            {
                insertionTime = Math.min(insertionTime, getVisualRoot().getStartTimeOfCanvas(canvasSelection[a]));
            }
            for (int a=0; a<vcgSelection.length; a++)
            {
                insertionTime = Math.min(insertionTime, getVisualRoot().getStartTimeOfGroup(vcgSelection[a]));
            }
            if (insertionTime != Double.MAX_VALUE) timeline.setSelectedTime(insertionTime);
            else insertionTime = 0;
            
            double earliestStartTime = Double.MAX_VALUE;
            for (int a=0; a<anim.getAudioTrackCount(); a++)
            {
                AudioTrack track = anim.getAudioTrack(a);
                for (int b=0; b<track.getChildCount(); b++)
                {
                    AudioEntry audio = track.getAudioEntry(b);
                    earliestStartTime = Math.min(earliestStartTime, audio.getStartTime());
                }
            }
            for (int a=0; a<anim.getAudioTrackCount(); a++)
            {
                AudioTrack track = anim.getAudioTrack(a);
                AudioEntry[] entries = track.getAudioEntries();
                for (int b=0; b<entries.length; b++)
                {
                    // Each entry is cloned and added one at a time, waiting for each add to finish
                    // before placing the next.
                    AudioEntry audio = (AudioEntry) entries[b].cloneNode();
                    audio.setStartTime((audio.getStartTime() - earliestStartTime) + insertionTime);
                    String actionID = createAddAudioAction(audio, false, false, 0, true);
                    if (actionID != null)
                    {
                        try
                        {
                            getActionManager().waitForAction(actionID);
                        }
                        catch (ActionHandler.ActionErrorException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        else addFRFile(anim, true);
    }
    
    /**
     * Starting a preview first leaves capture mode and stops a running controller, so playback
     * always restarts from a fresh start.
     */
    private void setPreviewing(boolean previewing)
    {
        if (previewing)
        {
            if (!controller.isPlaying())
            {
                if (capturePanel.isCapturing()) setEditMode();
                if (controller.isRunning()) controller.stop();
                controller.start();
            }
        }
        else // preview is not active.
        {
            if (controller.isPlaying()) controller.stop();
        }
    }
    
    public void cropToGuides()
    {
        VisualCanvasGroup visualRoot = getVisualRoot();
        VisualCanvas vc = getCanvas();
        SelectionModel selectionModel = getSelectionModel();
        DocumentEditor docEditor = getDocumentEditor();
        Guides guides = vc.getGuides();
        // Cropping needs guides; when there are none this throws instead of cropping.
        if (guides == null) throw new NullPointerException("There are no guides.");
        Rectangle2D r = vc.getBounds();
        // An axis is cropped only if it has at least two guides, spanning from the smallest to the
        // largest guide. An axis with fewer guides keeps the canvas bounds.
        if (guides.getHorizontalGuideCount() >= 2)
        {
            double y1 = guides.getMinHorizontalGuide();
            double y2 = guides.getMaxHorizontalGuide();
            r.setFrame(r.getX(), y1, r.getWidth(), y2 - y1);
        }
        if (guides.getVerticalGuideCount() >= 2)
        {
            double x1 = guides.getMinVerticalGuide();
            double x2 = guides.getMaxVerticalGuide();
            r.setFrame(x1, r.getY(), x2 - x1, r.getHeight());
        }
        try
        {
            // Every canvas in the root is cropped to the same rectangle, and the current selection
            // is restored after the action.
            CropCanvasAction action = new CropCanvasAction(docEditor.getActionManager().newActionContext(), visualRoot.getCanvases(), r);
            action.setSelectionAfterAction(selectionModel.getSelection());
            docEditor.getActionManager().perform(action);
        }
        catch (LockedException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isFileAddedToRecentDocuments(Object obj, File file)
    {
        if (file != null && Tech4Learning.getFRVBDFileFilter().accept(file, file.getName()))
            return true;
        else
            return false;
    }
    
    public void preferencesRequested()
    {
        showPreferences();
    }
    
    @Override
    public boolean usesMagnificationSlider()
    {
        return false;
    }
    
    private int insideAdjustControls = 0;
}

package com.t4l.frames;
import com.t4l.action.AddAction;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ObjectAnimationSequenceEditor;
import com.t4l.error.ErrorManager;
import com.t4l.geom.RectangularTransform;
import com.t4l.math.NumberRange;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.text.effects.BasicCanvasEffects;
import com.t4l.text.effects.CanvasAnimationManager;
import com.t4l.text.effects.CanvasAnimationRenderer;
import com.t4l.text.effects.NewTextEffects;
import com.t4l.text.effects.NewTextObjectEffects;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.DomDocument;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.animation.AddNodesPlan;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.effects.ManagedCanvasAnimation;
import com.t4l.visual.effects.ManagedTextAnimation;
import com.t4l.visual.swing.VisualTreeAnimationComponent;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class FRWindow extends ApplicationFrame<VisualTreeAnimation> implements PreferenceHandler {

    /**
     * Enum to describe different animation modes for cloned canvases
     */
    public enum ClonedAnimationPosition {
        /**
         * Cloned canvases will still be animated.
         */
        ANIMATED,
        /**
         * Cloned canvases will show animations from start position.
         */
        START,
        /**
         * Cloned canvases will show animation from final position.
         */
        FINAL;
    }

    FRFrameTree frameTree;
    public VisualTreeAnimationComponent timeline;
    public VisualTreeAnimationComponent storyboard;

    Object lastMainComponentWithFocus;

    /**
     * Deletion is refused with no editor or when the selection is just the last canvas left at the
     * root, so the root never ends empty.
     */
    protected boolean isDeleteAllowed() {
        DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();

        if (docEditor == null) {
            return false;
        }


        VisualCanvasGroup visualRoot = getVisualRoot();
        DocumentNode[] selection = docEditor == null ? new DocumentNode[0] : docEditor.getSelectionModel().getSelection();

        // the only canvas left in the root may not be deleted
        if (selection.length == 1 &&
                visualRoot != null &&
                visualRoot.getChildCount() == 1 &&
                selection[0] == visualRoot.getChildAt(0) && selection[0] instanceof VisualCanvas) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Extends the selection with every sound on the first two audio tracks whose whole span lies
     * within a selected scene, so deleting a scene removes its audio.
     */
    private void selectAudioAccompanyingScene() {
        DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
        SelectionModel selectionModel = getSelectionModel();
        DocumentNode[] selection = docEditor.getSelectionModel().getSelection();
        List<DocumentNode> newSelection = new Vector<DocumentNode>();

        for (int i = 0; i < selection.length; i++) {
            newSelection.add(selection[i]);

            if (selection[i] instanceof VisualCanvasGroup) {
                VisualCanvasGroup scene = (VisualCanvasGroup) selection[i];

                VisualTreeAnimation anim = (VisualTreeAnimation) scene.getDocument().getRoot();
                double startTime = anim.getVisualCanvasGroup().getStartTimeOfGroup(scene);
                double endTime = startTime + scene.getDuration();
                NumberRange visualRange = new NumberRange(startTime, endTime);

                for (int trackIndex = 0; trackIndex < 2; trackIndex++) {
                    AudioTrack track = anim.getAudioTrack(trackIndex);
                    for (int entryIndex = 0; entryIndex < track.getAudioEntryCount(); entryIndex++) {
                        AudioEntry sound = track.getAudioEntry(entryIndex);
                        double soundStartTime = sound.getStartTime();
                        double soundEndTime = soundStartTime + sound.getDuration();
                        if (visualRange.contains(soundStartTime, soundEndTime)) {
                            newSelection.add(sound);
                        }
                    }
                }
            }
        }

        selectionModel.setSelection(newSelection.toArray(new DocumentNode[newSelection.size()]));
    }

    @Override
    public String deleteSelection(boolean fromKey, boolean canDeleteFrame, DocumentNode[] selectionAfterAction) {
        // The timeline or storyboard selection is committed first so both the audio extension and
        // the checks below see it.
        grabSelectionFromTimelineOrStoryboard(true);
        selectAudioAccompanyingScene();

        DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
        SelectionModel selectionModel = getSelectionModel();
        DocumentNode[] selection = docEditor.getSelectionModel().getSelection();
        if (!isDeleteAllowed()) {
            return null;
        }

        // if the delete key was used on a selection starting with a frame, warn the user when the preference asks for it
        boolean checkFrameDelete =
                selection.length > 0 &&
                        selection[0] instanceof VisualCanvas &&
                        PreferenceManager.roaming.getBoolean("Frames.warnUserBeforeDeletingPage", false);


        if (fromKey && checkFrameDelete) {
            int choice =
                    MessageDialog.showDialog(
                            this,
                            MessageDialog.getWarningTitleText(),
                            MessageDialog.WARNING_ICON,
                            Strings.DEFAULT.get("Frames.warnUserBeforeDeletingPage"),
                            null,
                            new String[]{MessageDialog.getYesText(), MessageDialog.getNoText()},
                            null,
                            null,
                            null,
                            true);
            if (choice != 0) { // 0 == index of yes text
                return null;
            }
        }
        // Deletes unless the selection is only the current canvas and the key was used without
        // permission to delete frames.
        if (selection.length != 0 && (selection.length != 1 || selection[0] != getCanvas() || (fromKey == false || canDeleteFrame))) {
            int row = -1;
            for (int i = 0; i < selection.length; i++) {
                if (selection[i] instanceof VisualCanvas) {
                    // Remembers the row above the lead selection so a neighbouring frame can be
                    // selected after the delete.
                    row = frameTree.getLeadSelectionRow() - 1;
                }
            }
            String actionID = super.deleteSelection(false, canDeleteFrame, selectionAfterAction);

            // When the deleted frame was at the end of the tree, walk upward and select the first
            // row not already selected.
            if (row >= frameTree.getRowCount() - 1 && frameTree.getRowCount() > 1) {
                TreePath path = null;
                for (; row >= 0; row--) {
                    path = frameTree.getPathForRow(row);

                    if (path != null) {
                        DocumentNode obj = ((DocumentNode.TreeNodeView) path.getLastPathComponent()).getDocumentNode();

                        DocumentNode[] array = new DocumentNode[]{obj};
                        // if there isn't a selection containing obj, then select obj.
                        if (!selectionModel.contains(obj)) {
                            selectionModel.setSelection(array);
                            return actionID;
                        }
                    }
                }
            }
            return actionID;
        }
        return null;
    }

    @Override
    public void dropOverEmptyWorkspace(Object obj) {
    }

    /**
     * Uses the focused animation editor, or the one that last had focus; returns null when neither
     * applies so callers fall back to the main selection.
     */
    private DocumentNode[] grabSelectionFromTimelineOrStoryboard(boolean commitSelection) {
        VisualTreeAnimationComponent comp = null;

        // determine which animation editor is focused or last had focus
        if (timeline.hasFocus() || lastMainComponentWithFocus == timeline) {
            comp = timeline;
        } else if (storyboard.hasFocus() || lastMainComponentWithFocus == storyboard) {
            comp = storyboard;
        }
        if (comp != null) {
            DocumentNode[] nodes = comp.getSelectionModel().getSelection();
            if (commitSelection) {
                getSelectionModel().setSelection(nodes);
            }
            return nodes;
        } else {
            return null;
        }
    }

    @Override
    protected boolean duplicateSelection(boolean offset) {
        final Plan duplicatePlan = createDuplicateSelectionPlan(offset, false);

        // With no plan, duplication is handled by the superclass; otherwise the plan runs on a
        // separate thread and true is returned at once, before the nodes exist.
        if (duplicatePlan == null) {
            return super.duplicateSelection(offset);
        }

        Thread thread = new Thread("duplicate") {
            public void run() {

                TaskDescription taskDescription = createTaskDescription(Strings.Get("ApplicationFrame.Duplicating"), Strings.Get("ApplicationFrame.DuplicatingTitle"));

                // a duplicate action can't be cancelled
                taskDescription.setCancellable(false);

                try {
                    // Waiting for the action keeps the progress task open until the duplicate is
                    // actually applied; finish runs even if execution fails.
                    String actionID = duplicatePlan.execute(getDocumentEditor(), null);
                    getDocumentEditor().getActionManager().waitForAction(actionID);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    taskDescription.finish();
                }
            }
        };
        thread.start();

        return true;
    }

    /**
     * Merges two arrays in order, keeping the first occurrence of each node; cost grows with the
     * square of the size because of list.contains.
     */
    private DocumentNode[] combine(DocumentNode[] a, DocumentNode[] b) {
        List<DocumentNode> list = new Vector<DocumentNode>();

        for (int i = 0; i < a.length; i++) {
            if (!list.contains(a[i])) {
                list.add(a[i]);
            }
        }
        for (int i = 0; i < b.length; i++) {
            if (!list.contains(b[i])) {
                list.add(b[i]);
            }
        }

        return list.toArray(new DocumentNode[list.size()]);
    }

    /**
     * Builds a plan that clones selected canvases, groups and sounds; approximate clones keep only
     * size and timing. Returns null when there is no document, the selection holds members,
     * nothing would be added, or a parent is missing.
     */
    protected Plan createDuplicateSelectionPlan(boolean offset, boolean approximate) {
        VisualTreeAnimation anim = getDocumentNodeRoot();
        Document doc = anim == null ? null : anim.getDocument();

        if (doc == null) {
            return null;
        }

        DocumentNode[] selection = grabSelectionFromTimelineOrStoryboard(false);

        // no animation editor selection, so use the main selection
        if (selection == null) {
            selection = getSelectionModel().getSelection();
        }

        try {
            // return null if selection contains a VisualMember
            for (int i = 0; i < selection.length; i++) {
                if (selection[i] instanceof VisualMember) {
                    return null;
                }
            }

            // Include the entire audio for scene--even if the sound node itself is not selected
            for (int i = 0; i < selection.length; i++) {
                if (selection[i] instanceof VisualCanvasGroup) {
                    VisualCanvasGroup vcg = (VisualCanvasGroup) selection[i];
                    AudioEntry[] sounds = vcg.getSoundsInsideScene();
                    selection = combine(selection, sounds);
                }
            }

            // Sorting puts the selection in selectionComparator order, so clones and their audio
            // are collected in that order.
            Arrays.sort(selection, selectionComparator);
            AddNodesPlan plan = new AddNodesPlan();

            Vector<DocumentNode> nodesToAddVisual1 = new Vector<DocumentNode>();
            Vector<DocumentNode> nodesToAddVisual2 = new Vector<DocumentNode>();
            Vector<AudioEntry> nodesToAddAudio = new Vector<AudioEntry>();

            for (int i = 0; i < selection.length; i++) {
                if (selection[i] instanceof VisualCanvas) {
                    // keep the source canvas and add an exact or approximate clone of it
                    VisualCanvas src = (VisualCanvas) selection[i];

                    nodesToAddVisual1.add(src);

                    if (approximate) {
                        nodesToAddVisual2.add(cloneApproximate(src));
                    } else {
                        nodesToAddVisual2.add(((VisualCanvas) selection[i]).cloneNode());
                    }
                } else if (selection[i] instanceof VisualCanvasGroup) {
                    // keep the source group and add an exact or approximate clone of it
                    VisualCanvasGroup vcg = (VisualCanvasGroup) selection[i];
                    nodesToAddVisual1.add(vcg);

                    if (approximate) {
                        nodesToAddVisual2.add(cloneApproximate(vcg));
                    } else {
                        nodesToAddVisual2.add(((VisualCanvasGroup) selection[i]).cloneNode());
                    }

                } else if (selection[i] instanceof AudioEntry) {
                    nodesToAddAudio.add((AudioEntry) ((AudioEntry) selection[i]).cloneNode());
                }
            }

            // relativeAudioStart ends as the latest end time of the selection and
            // originalAudioStart as the earliest start; with visual nodes present only their times
            // count, and audio times are used only when no canvas or group is selected.
            double relativeAudioStart = 0;
            // Starts at MAX_VALUE so the first Math.min takes the first real start time.
            double originalAudioStart = Double.MAX_VALUE;

            if (nodesToAddVisual1.size() > 0) {
                for (int i = 0; i < nodesToAddVisual1.size(); i++) {
                    double startTime;
                    double duration;

                    if (nodesToAddVisual1.get(i) instanceof VisualCanvas) {
                        VisualCanvas vc = (VisualCanvas) nodesToAddVisual1.get(i);
                        startTime = anim.getVisualCanvasGroup().getStartTimeOfCanvas(vc);
                        duration = vc.getDuration();
                    } else if (nodesToAddVisual1.get(i) instanceof VisualCanvasGroup) {
                        VisualCanvasGroup vcg = (VisualCanvasGroup) nodesToAddVisual1.get(i);
                        startTime = anim.getVisualCanvasGroup().getStartTimeOfGroup(vcg);
                        duration = vcg.getDuration();
                    } else {
                        throw new RuntimeException("unexpected condition");
                    }

                    originalAudioStart = Math.min(originalAudioStart, startTime);
                    relativeAudioStart = Math.max(relativeAudioStart, startTime + duration);
                }
            } else if (nodesToAddAudio.size() > 0) {
                for (int i = 0; i < nodesToAddAudio.size(); i++) {
                    AudioEntry e = nodesToAddAudio.get(i);
                    originalAudioStart = Math.min(originalAudioStart, e.getStartTime());
                    relativeAudioStart = Math.max(relativeAudioStart, e.getStartTime() + e.getDuration());
                }
            }

            if (nodesToAddVisual2.size() > 0) {
                DocumentNode[] nodesToAddArray2 = nodesToAddVisual2.toArray(new DocumentNode[nodesToAddVisual2.size()]);

                // Check that ids are unique
                Set<Long> usedIDs = new HashSet<Long>();

                // Each clone gets an ID unique in the document and among the IDs handed out in
                // this loop, so two clones never share one before they are added.
                for (int i = 0; i < nodesToAddArray2.length; i++) {
                    long id = DocumentNodeUtils.generateUniqueID(-1, anim.getDocument(), usedIDs);
                    usedIDs.add(id);
                    nodesToAddArray2[i].requestID(id);
                }

                // cloned audio starts where the cloned visual nodes are inserted
                TreePosition pos = getInsertionPosition(nodesToAddArray2, AddAction.AddType.CLONED, false);

                // The clone insertion time becomes the base for shifted audio: each cloned sound
                // keeps its offset from the earliest selected start, e.g. originals at 4s and 6s
                // with insertion at 10s become 10s and 12s. pos is dereferenced here before the
                // null check below, so a null position throws here.
                relativeAudioStart = pos.getTime();

                if (pos != null) {
                    plan.addNodes(pos, nodesToAddArray2, AddAction.AddType.CLONED);
                }
            }


            for (int i = 0; i < nodesToAddAudio.size(); i++) {
                AudioEntry e = nodesToAddAudio.get(i);
                e.setStartTime(relativeAudioStart + (e.getStartTime() - originalAudioStart));
                // The track is found by looking up the clone's ID in the document, which works
                // only because cloneNode keeps the source ID until requestID below; selection[i]
                // is used just to reach the document.
                AudioTrack track = (AudioTrack) selection[i].getDocument().getObjectByID(e.getID()).getParent();

                if (track != null) {
                    // The clone receives a fresh ID only after its track was looked up through the
                    // old one, so this order must be kept.
                    e.requestID(DocumentNodeUtils.generateUniqueID(e.getID(), track.getDocument(), null));
                    plan.addNodes(
                            TreePosition.forNewChild(track),
                            new AudioEntry[]{e},
                            AddAction.AddType.CLONED);
                }
            }

            // No added nodes means nothing to duplicate, so the caller falls back to the
            // superclass.
            if (plan.getNewObjectIDs().length == 0) {
                return null;
            }

            plan.displaceAudioAfterLastCanvasModification(doc);

            return plan;
        } catch (MissingParentException mpe) {
            return null;
        }
    }

    /**
     * Produces a blank white canvas with the source size, time scale and cadence, without any
     * contents.
     */
    private VisualCanvas cloneApproximate(VisualCanvas src) {
        VisualCanvas newCanvas = new VisualCanvas(Color.white, src.getWidth(), src.getHeight());

        newCanvas.setTimeScale(src.getTimeScale());
        newCanvas.setCadence(src.getCadence());
        return newCanvas;
    }

    /**
     * Rebuilds the group tree with blank canvases; any child that is not a canvas is assumed to be
     * a group and cast as one.
     */
    private VisualCanvasGroup cloneApproximate(VisualCanvasGroup src) {
        VisualCanvasGroup copy = new VisualCanvasGroup(src.acceptsCanvasGroups());
        DocumentNode n;

        for (int i = 0; i < src.getChildCount(); i++) {
            n = src.getChildAt(i);
            if (n instanceof VisualCanvas) {
                VisualCanvas vc = (VisualCanvas) n;
                copy.add(cloneApproximate(vc));
            } else {
                VisualCanvasGroup vcg = (VisualCanvasGroup) n;
                copy.add(cloneApproximate(vcg));
            }
        }

        return copy;
    }

    /**
     * Clone the selected frames.
     */
    public void cloneFrames() {
        // Clones selected canvases only; with none selected, the current canvas is cloned.
        DocumentNode[] selection = getSortedSelection();
        ArrayList<VisualCanvas> canvasesToClone = new ArrayList<VisualCanvas>();
        for (DocumentNode node : selection) {
            if (node instanceof VisualCanvas) {
                canvasesToClone.add((VisualCanvas) node.cloneNode());
            }
        }
        if (canvasesToClone.isEmpty()) {
            canvasesToClone.add((VisualCanvas) getCanvas().cloneNode());
        }

        // A null position means the user cancelled, so nothing is added.
        ClonedAnimationPosition position = getClonedAnimationPosition(canvasesToClone, true);
        if (position != null) {
            if (position == ClonedAnimationPosition.FINAL || position == ClonedAnimationPosition.START) {
                // Still animation(s) from cloned canvases
                stillAnimations(canvasesToClone, position);
            }
            DocumentNode[] canvasArray = DocumentNodeUtils.toDocumentNodeArray(canvasesToClone);

            // Check that ids are unique
            DomDocument doc = getDocumentNodeRoot().getDocument();
            Set<Long> usedIDs = new HashSet<Long>();

            for (int i = 0; i < canvasArray.length; i++) {
                long id = DocumentNodeUtils.generateUniqueID(-1, doc, usedIDs);
                usedIDs.add(id);
                canvasArray[i].requestID(id);
            }

            addFramesOrGroups(canvasArray, AddAction.AddType.CLONED, false);
        }
    }

    /**
     * Without animated canvases the answer is always ANIMATED; without asking, animated canvases
     * default to FINAL. Option index 0 is cancel and yields null.
     */
    public ClonedAnimationPosition getClonedAnimationPosition(List<VisualCanvas> canvasesToClone, boolean askUser) {
        boolean containsAnimations = false;
        for (VisualCanvas canvas : canvasesToClone) {
            if (canvas.isAnimated()) {
                containsAnimations = true;
                break;
            }
        }
        if (containsAnimations) {
            if (askUser) {
                String text = Strings.Get("Frames.cloneAnimation.Message");
                String title = Strings.Get("Frames.cloneAnimation.Title");
                String[] options = new String[]{
                    Strings.Get("Frames.cloneAnimation.CancelButton"),
                    Strings.Get("Frames.cloneAnimation.CloneButton"),
                    Strings.Get("Frames.cloneAnimation.MoveStartButton"),
                    Strings.Get("Frames.cloneAnimation.MoveFinalButton")
                };
                int choice = MessageDialog.showQuestionDialog(this, text, options, title);
                switch (choice) {
                    case 1:
                        return ClonedAnimationPosition.ANIMATED;
                    case 2:
                        return ClonedAnimationPosition.START;
                    case 3:
                        return ClonedAnimationPosition.FINAL;
                    default:
                        return null;
                }
            } else {
                return ClonedAnimationPosition.FINAL;
            }
        } else {
            return ClonedAnimationPosition.ANIMATED;
        }
    }

    /**
     * Freezes each animated canvas at its start or final state: members with no visible frame
     * there are removed, others have their animation turned off.
     */
    public void stillAnimations(List<VisualCanvas> canvasesToStill, ClonedAnimationPosition position) {
        for (VisualCanvas canvas : canvasesToStill) {
            if (canvas.isAnimated()) {
                ArrayList<VisualMember> childrenToRemove = new ArrayList<VisualMember>();
                for (int i = 0; i < canvas.getChildCount(); i++) {
                    VisualMember child = (VisualMember) canvas.getChildAt(i);
                    if (VisualMemberUtils.isTextOrTextBubble(child)) {
                        if (child.isTextEffectAnimationActive()) {
                            // Check for visibility of text
                            ManagedTextAnimation textAnimation = child.getTextEffectAnimation();
                            if (position == ClonedAnimationPosition.FINAL && !(NewTextObjectEffects.isEffectVisibleFromEnd(textAnimation.getName(), textAnimation.getOption())
                                    || NewTextEffects.isEffectVisibleFromEnd(textAnimation.getName()))) {
                                // Text has no visible final frame so kill it
                                childrenToRemove.add(child);
                            } else if (position == ClonedAnimationPosition.START && !(NewTextObjectEffects.isEffectVisibleFromStart(textAnimation.getName(), textAnimation.getOption())
                                    || NewTextEffects.isEffectVisibleFromStart(textAnimation.getName()))) {
                                // Text has no visible start frame so kill it
                                childrenToRemove.add(child);
                            } else {
                                // Turn off text animation
                                child.setTextEffectAnimationActive(false);
                            }
                        }
                    } else if (ObjectAnimationSequenceEditor.isAnimationActive(child)) {
                        ObjectAnimationSequence animation = child.getObjectAnimationSequence();
                        // Members fully transparent at the end are removed, whichever position is
                        // chosen.
                        if (animation.getFinalOpacity() > 0) {
                            if (position == ClonedAnimationPosition.FINAL) {
                                // Move to final frame
                                AffineTransform endTransform = child.getObjectAnimationSequence().getTransformForFraction(child, 1f);
                                try {
                                    child.transform(new RectangularTransform(endTransform));
                                } catch (RectangularTransform.NonRectangularTransformException e) {
                                    ErrorManager.println(e);
                                }
                                // Check to see if the new frame is still visible
                                Point2D childPoint = new Point2D.Double(child.getBounds().getX(), child.getBounds().getY());
                                if (!canvas.getBounds().contains(childPoint)) {
                                    // Kill object
                                    childrenToRemove.add(child);
                                } else {
                                    // Turn off transform animation
                                    child.getObjectAnimationSequence().setEnabled(false);
                                    // Also clear the text effect animation
                                    child.setTextEffectAnimation(null);
                                }
                            } else {
                                // Turn off transform animation
                                child.getObjectAnimationSequence().setEnabled(false);
                                // Also clear the text effect animation
                                child.setTextEffectAnimation(null);
                            }
                        } else {
                            // Kill object that is invisible at end of animation (ie fade out)
                            childrenToRemove.add(child);
                        }
                    }
                }
                // Removal happens after the scan so child indices stay valid while iterating.
                for (VisualMember child : childrenToRemove) {
                    canvas.remove(child);
                }
                if (canvas.isCanvasAnimationActive() && canvas.getCanvasAnimation() != null) {
                    if (position == ClonedAnimationPosition.FINAL) {
                        // Apply the final transform of the canvas animation to the canvas contents
                        ManagedCanvasAnimation animation = canvas.getCanvasAnimation();
                        CanvasAnimationRenderer renderer = CanvasAnimationManager.getCanvasAnimationRenderer(animation.getName());
                        try {
                            // Only BasicCanvasEffects renderers can supply the final transform;
                            // others are logged and the contents are left untransformed.
                            BasicCanvasEffects effectsRenderer = (BasicCanvasEffects) renderer;
                            AffineTransform transform = effectsRenderer.createTransform(canvas, animation, 1f);
                            canvas.transformContents(new RectangularTransform(transform));
                        } catch (ClassCastException cce) {
                            ErrorManager.println(cce);
                        } catch (RectangularTransform.NonRectangularTransformException nte) {
                            ErrorManager.println(nte);
                        }
                    }
                    canvas.setCanvasAnimationActive(false);
                }
            }
        }
    }

    @Override
    public void selectAll() {
        // Select-all goes to whichever main component has or last had focus.
        if (frameTree.hasFocus() || lastMainComponentWithFocus == frameTree) {
            frameTree.selectAll();
        } else if (timeline.hasFocus() || lastMainComponentWithFocus == timeline) {
            timeline.getUI().selectAll();
        } else if (storyboard.hasFocus() || lastMainComponentWithFocus == storyboard) {
            storyboard.getUI().selectAll();
        } else {
            super.selectAll();
        }
    }

    @Override
    public DefaultTreeModel getTreeModel() {
        return (DefaultTreeModel) frameTree.getModel();
    }

    ViewMenuListener viewMenuListener = new ViewMenuListener();

    private static final String HAS_BEEN_ADJUSTED_YET_KEY = "adjusted yet";
}

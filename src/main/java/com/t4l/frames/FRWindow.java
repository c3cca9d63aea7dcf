package com.t4l.frames;
import com.t4l.action.ActionManager;
import com.t4l.animation.DVCapturePanel;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.HasStroke;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.StrokeEditor;
import com.t4l.frames.editor.FRCanvasDimensionEditor;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.frames.preferences.ViewPreference;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualTreeAnimationComponent;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

public class FRWindow extends ApplicationFrame<VisualTreeAnimation>
        implements PreferenceHandler {

    FRInspector inspector;

    public enum View { PAGE, STORYBOARD, TIMELINE };

    public VisualTreeAnimationComponent timeline;
    public LocalizedCheckBoxMenuItem fillHandlesItem;

    private static final long serialVersionUID = 1L;

    public static final String CAPTURE_MODE ="CAPTURE_MODE";
    public static final String RECORD_AUDIO_MODE = "RECORD_AUDIO_MODE";
    public static final String ORIGINAL_TEXT_BOX_TEXT = Strings.Get("WINDOW_DEFAULT_TEXT");

    private MoviePreference.DocumentSize documentSize = MoviePreference.getDefaultDocumentSize();

    JMenuBar mb = new JMenuBar();
    JMenu debugMenu = null;
    JPanel frameTreePanel = new JPanel(new GridBagLayout());
    public static final String FRAME_TREE_VISIBILITY_KEY = "Frames.frameTreeVisible";
    FramesProjectMenu projectMenu;

    class FRSelectionModel extends SimpleSelectionModel{
        DocumentNode previousSelection;

        public FRSelectionModel() {
            // Runs before the selection changes, so getLeadingSelection still returns the outgoing
            // lead; its stroke and paint are recorded only while a drawing mode is active.
            addPreChangeListener(new SelectionListener() {
                public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
                    previousSelection = getLeadingSelection();
                    VisualCanvasPanel vcp = getVisualCanvasPanel();
                    if(vcp != null && (vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE ||
                                           vcp.getMode() == VisualCanvasPanel.POLYGON_MODE ||
                                           vcp.getMode() == VisualCanvasPanel.SHAPE_MODE)) {
                        if(previousSelection instanceof VisualShape) {
                            StrokeEditor.recordStroke((HasStroke)previousSelection, vcp);
                        }
                        if(previousSelection instanceof VisualShape) {
                            FillableEditor.recordPaint((VisualShape)previousSelection, vcp);
                        }
                    }
                }
            });
        }

        public DocumentNode getPreviousSelection() {
            return previousSelection;
        }

        /**
         * Extends the current selection only when both the old and the added nodes are all visual
         * components or all audio tracks; any other mix replaces the selection.
         */
        public void addObjects(DocumentNode[] obj) {
            // An empty or null array, or a null first element, adds nothing.
            if(obj == null || obj.length == 0 || obj[0] == null) return;
            DocumentNode[] sel = getSelection();
            if(sel != null && sel.length > 0 && sel[0] != null &&
                       (assignableArray(sel, obj, VisualComponent.class) ||
                        assignableArray(sel, obj, AudioTrack.class))) { //Segregate AudioEntries from VisualComponents
                super.addObjects(obj);
            }
            else {
                setSelection(obj);
            }
        }

        /**
         * Every element of both arrays must be an instance of c; a null element throws
         * NullPointerException.
         */
        private boolean assignableArray(Object[] a, Object[] b, Class<?> c) {
            for(int i=0; i<a.length; i++) {
                if(!(c.isAssignableFrom(a[i].getClass()))) return false;
            }
            for(int i=0; i<b.length; i++) {
                if(!(c.isAssignableFrom(b[i].getClass()))) return false;
            }
            return true;
        }

        public boolean setSelection(DocumentNode[] obj) {
            FRPreview vcp = (FRPreview)getVisualCanvasPanel();
            // Selecting the visual root alone is refused and leaves the selection unchanged.
            if(obj != null && obj.length == 1 && obj[0] == getVisualRoot()) {
                return false;
            }
            // Multi-selections are narrowed to one family, chosen by the first element: audio
            // tracks stay with audio tracks, and visual components or canvas groups keep only
            // visual components, canvas groups and audio entries.
            if(obj != null && obj.length > 1 && obj[0] != null) {
                if(!(obj[0] instanceof VisualComponent) && !(obj[0] instanceof VisualCanvasGroup)) {
                    if(obj[0] instanceof AudioTrack) {
                        obj = DocumentNodeUtils.isolateInstancesOf(obj, AudioTrack.class);
                    }
                }
                else {
                    //Keep only visual components, canvas groups and audio entries
                    ArrayList<DocumentNode> filteredSelection = new ArrayList<DocumentNode>();
                    // The filtered list is grouped by type, so the original order is lost; for
                    // example [shape, group, shape] becomes [shape, shape, group].
                    filteredSelection.addAll(Arrays.asList(DocumentNodeUtils.isolateInstancesOf(obj, VisualComponent.class)));
                    filteredSelection.addAll(Arrays.asList(DocumentNodeUtils.isolateInstancesOf(obj, VisualCanvasGroup.class)));
                    filteredSelection.addAll(Arrays.asList(DocumentNodeUtils.isolateInstancesOf(obj, AudioEntry.class)));
                    obj = DocumentNodeUtils.toDocumentNodeArray(filteredSelection);
                }
            }
            if(obj != null && obj.length >= 1) {
                //Make sure first object in selection is in document
                DocumentNode t = obj[0];
                // Walks up until t is a direct child of the document root; a node from another
                // document or a detached node ends at null and is dropped from the lead position.
                while(t != null && t.getParent() != FRWindow.this.getDocumentNodeRoot())
                    t = t.getParent();
                if(t == null) {
                    // Blanking the lead entry sends the selection down the empty-selection path
                    // below, which falls back to selecting a canvas.
                    obj[0] = null;
                }
            }

            if(obj == null || obj.length == 0 || obj[0] == null) {
                VisualCanvas vc = getCanvas();
                if(vc == null && getVisualRoot().getCanvasCount() > 0) {
                    vc = getVisualRoot().getCanvas(0);
                }
                // When the current canvas belongs to a different document, the canvas is re-chosen
                // from the timeline's selected time instead.
                if(vc != null && vc.getDocument().getRoot() != getDocumentNodeRoot()) {
                    double time = timeline.getSelectedTime();
                    vc = getVisualRoot().getCanvasAtTime(time);
                    //Select the preceding canvas unless it's not yet started
                    if(vc == null) {
                        vc = getVisualRoot().getCanvas(0);
                    }
                    else {
                        VisualCanvas vc2 = vc.getPreviousCanvas();
                        if(vc2 != null) vc = vc2;
                    }
                }
                if(vc != null) {
                    obj = new DocumentNode[] {vc};
                }
            }
            boolean returnValue = super.setSelection(obj);
            // A lone canvas group with no current canvas shows the group's first canvas in the
            // preview.
            if(obj != null && obj.length == 1 && obj[0] instanceof VisualCanvasGroup) {
                VisualCanvas vc = getCanvas();
                if(vc == null) {
                    vcp.setCanvas(((VisualCanvasGroup)obj[0]).getCanvas(0));
                }
            }

            // obj is non-null here only when a canvas was found above; a null or empty selection
            // with no canvas available reaches this line unchanged.
            if(obj.length == 1 && obj[0] instanceof VisualMember) {
                VisualMember m = (VisualMember) obj[0];
                //Text, text bubbles, vectorized shapes and cool shapes switch the inspector to its default mode
                boolean switchToEditingPanel = false;
                if(VisualMemberUtils.isTextOrTextBubble(m)) {
                    switchToEditingPanel = true;
                }
                if(m instanceof VisualShape) {
                    VisualShape s = (VisualShape) m;
                    if(s.getVectorizer() != null) {
                        switchToEditingPanel = true;
                    }
                    if(s.getTransientValue("CoolShapes.IsCoolShape") == Boolean.TRUE) {
                        switchToEditingPanel = true;
                    }
                }
                if(switchToEditingPanel) {
                    inspector.setMode(FRInspector.Mode.DEFAULT);
                }
            }


            // Freehand defaults to keeping the tool, while polygon and shape default to switching
            // back.
            boolean freehandChange =
                vcp!=null
                        && vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE
                        && PreferenceManager.roaming.getBoolean("changeToolsAfterFreehandCompletion", false);

            boolean polygonChange =
                vcp!=null
                        && vcp.getMode() == VisualCanvasPanel.POLYGON_MODE
                        && PreferenceManager.roaming.getBoolean("changeToolsAfterPolygonCompletion", true);

            boolean shapeChange =
                vcp!=null
                        && vcp.getMode() == VisualCanvasPanel.SHAPE_MODE
                        && PreferenceManager.roaming.getBoolean("changeToolsAfterShapeCompletion", true);

            // In a drawing mode with the matching preference on, a new selection switches back to
            // the arrow tool. The tool is kept when nothing is being drawn and a plain,
            // non-transition canvas is selected, or when the same canvas is selected again without
            // any change.
            if(freehandChange || polygonChange || shapeChange) {
                    boolean switchToArrow = true;
                    VisualMember currentShape = getVisualCanvasPanel().getModeShape();
                    if(obj.length == 1) {
                        if(currentShape == null) {
                            if(obj[0] instanceof VisualCanvas && !(obj[0] instanceof TransitionCanvas)) {
                                switchToArrow = false;
                            }
                        }
                        else if(returnValue == false && obj[0] == vcp.getCanvas()) {
                            //Keep the drawing tool when the same canvas is selected again
                            switchToArrow = false;
                        }
                    }
                    if(switchToArrow)
                        getVisualCanvasPanel().setMode(VisualCanvasPanel.DEFAULT_MODE);
                }

            // previousSelection was captured by the pre-change listener, so this checks the member
            // that was selected before this change.
            if(returnValue &&
                previousSelection instanceof VisualMember) {
                //Switch to scaling mode as long as returnValue is true, which
                //indicates that a change has been made.
                setTransformControlsMode(VisualTransformControls.MODE_SCALING);
            }

            // Paint handles are hidden for a canvas whose active fill is a texture paint; a canvas
            // with no active fill keeps its current handle state.
            if(fillHandlesItem!=null && fillHandlesItem.isSelected()) {
                if(getLeadingSelection() instanceof VisualCanvas) {
                    VisualCanvas vc = (VisualCanvas)getLeadingSelection();
                    if(vc.isFillActive()) {
                        vcp.setShowPaintHandles(!(vc.getFill() instanceof IsTexturePaint));
                    }
                }
                else {
                    vcp.setShowPaintHandles(true);
                }
            }

            return returnValue;
        }
    }

    class FRDocumentEditor extends DocumentEditor {
        public FRDocumentEditor(Document document, DocumentManager documentManager,
                                SelectionModel selectionModel,
                                ActionManager actionManager,
                                PreferenceManager preferences, Repaintable repaintable,
                                File file,
                                VisualCanvasPanel viewPanel) {
            super(document, documentManager, selectionModel,
                  actionManager, preferences, repaintable, file, viewPanel);
        }


        /**
         * Clears the blank-frame counter and the selection after the base reset, then refreshes
         * the timeline, controls and title before re-binding to the animation's document.
         */
        public void reset() {
            super.reset();

            VisualTreeAnimation animation = getDocumentNodeRoot();
            animation.setValue("blank_frame_counter", null);
            this.getSelectionModel().setSelection(new DocumentNode[0]);

            timeline.repaint();
            updateControls();
            updateFrameTitle();
            this.setDocument(animation.getDocument());
        }

        /**
         * The project is trimmed after the base formatting, under a cleaning-project note in the
         * task description.
         */
        protected void formatForSave(DocumentNode node, TaskDescription taskDescription)  {
            super.formatForSave(node, taskDescription);
            taskDescription.setNote(Strings.Get("CleaningProject"));
            trimProject(taskDescription);
        }
    }


    View view = ViewPreference.getDefaultView();
    DVCapturePanel capturePanel;


    public enum ClonedAnimationPosition { ANIMATED, START, FINAL }

    /**
     * Ends editing in every text box on the current canvas, including boxes nested inside scroll
     * panes, by following each pane's first child.
     */
    public Runnable deselectText = new Runnable() {
            public void run() {
                VisualCanvas vc = getCanvas();
                if(vc == null) return;
                for(int a=0; a<vc.getChildCount(); a++) {
                    VisualMember m = (VisualMember)vc.getChildAt(a);
                    while(m instanceof VisualScrollPane) {
                        m = (VisualMember)m.getChildAt(0);
                    }
                    if(m instanceof VisualTextBox) {
                        if(((VisualTextBox)m).isEditing()) {
                            setTextBoxEditing((VisualTextBox)m, false);
                            getVisualCanvasPanel().getRepaintable().repaint(m);
                        }
                    }
                }
            }
        };

    static long lastNewAnimationTime = 0;


    FRCanvasDimensionEditor canvasDimensionEditor;
    JDialog bcDialog;
    JPanel durationEditorPanel;
    public FRController controller;
}

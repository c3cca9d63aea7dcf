/*
 * Main editing window for one frame-based animation document. The constructor builds the toolbar,
 * inspector, frame tree, timeline, storyboard, camera capture panel and menus, then loadDocument
 * installs a document editor, an FRSelectionModel, an action manager and a preview panel for the
 * loaded animation. Most menu and toolbar commands arrive at one ActionListener that compares the
 * event source with the FRActions entries by identity and calls the matching method. Frames,
 * scenes (canvas groups) and audio are added through AnimationRules plans, which validate timing
 * and audio collisions before an action runs. The timeline and storyboard share one selected time
 * through listeners guarded by the adjustingTimeline counter, and updateControls recomputes every
 * enabled state after changes.
 */
package com.t4l.frames;
import com.google.common.collect.Lists;
import com.t4l.Application;
import com.t4l.NonReportableException;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.about.AboutDialogManager;
import com.t4l.action.ActionHandler;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.AddToMultipleAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.action.ReplaceAction;
import com.t4l.animation.Animation;
import com.t4l.animation.DVCapturePanel;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.export.AnimationExportHandler;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.Fillable;
import com.t4l.awt.Guides;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.border.PartialLineBorder;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.DebugMenu;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentFileExtension;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.collaboration.CollaborationClient;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.MagnificationPanel;
import com.t4l.doc.swing.OpenDocumentJob;
import com.t4l.editor.Editor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.ObjectAnimationSequenceEditor;
import com.t4l.editor.StrokeEditor;
import com.t4l.error.ErrorManager;
import com.t4l.exit.ExitHandler;
import com.t4l.exit.ExitManager;
import com.t4l.frames.editor.FRCanvasDimensionEditor;
import com.t4l.frames.editor.FRCanvasDurationEditor;
import com.t4l.frames.editor.FRCanvasGridEditor;
import com.t4l.frames.editor.FRChromakeyDialog;
import com.t4l.frames.editor.FRFontEditor;
import com.t4l.frames.editor.FRTextStyleEditor;
import com.t4l.frames.importFiles.FramesPageImporter;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.frames.preferences.ViewPreference;
import com.t4l.geom.RectangularTransform;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.image.SimpleBatchConverter;
import com.t4l.importFiles.PageImporter;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.io.ResourceMenuItem;
import com.t4l.io.UnsupportedFileException;
import com.t4l.math.NumberRange;
import com.t4l.math.UnitConversion;
import com.t4l.net.ExtendedURL;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.prefs.general.DrawingShapePreference;
import com.t4l.prefs.general.FramePreference;
import com.t4l.prefs.general.PrintHandlingPreference;
import com.t4l.prefs.general.SoundAndVideoPreference;
import com.t4l.prefs.general.TooltipsPreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.prefs.general.WarningPreference;
import com.t4l.print.PrintLayout;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FileLabel;
import com.t4l.swing.ImageButton;
import com.t4l.swing.JTimeline;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ReflectionAction;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.ShiftFocusAction;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.IPhotoAlbumFile;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.text.effects.BasicCanvasEffects;
import com.t4l.text.effects.CanvasAnimationManager;
import com.t4l.text.effects.CanvasAnimationRenderer;
import com.t4l.text.effects.NewTextEffects;
import com.t4l.text.effects.NewTextObjectEffects;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeInterface;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.DomDocument;
import com.t4l.tree.TreePosition;
import com.t4l.util.PaintableVector;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedChangeListener;
import com.t4l.vb.VBAnimation;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeTransitionAction;
import com.t4l.visual.action.CropCanvasAction;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.action.ResizeCanvasAction;
import com.t4l.visual.action.SetDurationAction;
import com.t4l.visual.action.SetImageFilterAction;
import com.t4l.visual.action.SetNameAction;
import com.t4l.visual.action.SetUnitsAction;
import com.t4l.visual.animation.AddNodesPlan;
import com.t4l.visual.animation.AnimationRules;
import com.t4l.visual.animation.FramesAnimationRules;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.effects.ManagedCanvasAnimation;
import com.t4l.visual.effects.ManagedTextAnimation;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualMemberThumbnails;
import com.t4l.visual.swing.VisualTreeAnimationComponent;
import com.t4l.window.WindowManager;
import com.t4l.window.WindowMenu;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.collections.functors.NotPredicate;
import org.apache.commons.lang.ArrayUtils;

/**
 * Holds exactly one document at a time: getOpenDocumentLimit returns 1, supportsTabbedDocuments
 * returns false and loadDocument removes all existing document editors before adding the new one.
 * Because of this, getDocumentEditor, getSelectionModel and getActionManager always refer to the
 * single loaded animation, and the main panel switches between named cards ("empty",
 * "CAPTURE_MODE", "RECORD_AUDIO_MODE", "DEFAULT_APPLICATION_FRAME_MODE") instead of showing tabs.
 */
public class FRWindow extends ApplicationFrame<VisualTreeAnimation>
        implements PreferenceHandler {

	/** An Inspector for this Window */
	FRInspector inspector;

    /**
     * Workspace layouts. setView stores the choice in the roaming preference
     * ViewPreference.LAST_USED_VIEW_PREF_KEY and lays the window out again; updateControls shows
     * the status bar and magnification panel only for PAGE, and the footer panel only for
     * STORYBOARD or TIMELINE.
     */
    public enum View { PAGE, STORYBOARD, TIMELINE };

    /**
     * Bound to the same selection model and document manager as the storyboard. Its selected time
     * is the reference point for audio insertion, pasting audio and the selection fallback in
     * FRSelectionModel, and timelineListener copies every user change of it to the storyboard.
     */
    public VisualTreeAnimationComponent timeline;
    /**
     * View menu check item created in initializeMenuBar from the roaming preference
     * PREF_KEY_FILL_HANDLES (default true). loadDocument passes its state to the new preview
     * panel, and FRSelectionModel.setSelection reads it to decide whether paint handles are shown
     * for the new selection.
     */
    public LocalizedCheckBoxMenuItem fillHandlesItem;

    private static final long serialVersionUID = 1L;

    /**
     * Card name of the camera capture panel. isCaptureMode compares getMode() with this exact
     * string, and the constructor, setCameraMode and other callers pass the same literal directly,
     * so a rename must change the literals as well.
     */
    public static final String CAPTURE_MODE ="CAPTURE_MODE";
    /**
     * Card name for audio recording; layoutGUI maps it to the same workspaceContainer as the
     * normal editing card, so the workspace stays visible while recording.
     */
    public static final String RECORD_AUDIO_MODE = "RECORD_AUDIO_MODE";
    /**
     * Default text of new text boxes made by addTextBox. Being a static final field, the localized
     * string is looked up once when the class is initialised, so a later locale change does not
     * alter it.
     */
    public static final String ORIGINAL_TEXT_BOX_TEXT = Strings.Get("WINDOW_DEFAULT_TEXT");

    /**
     * Size preset chosen when this window was opened. getSizeMode returns it, and
     * MoviePreference.getDefaultDimension(getSizeMode()) supplies the width and height used
     * wherever the visual root reports a non-positive size.
     */
    private MoviePreference.DocumentSize documentSize = MoviePreference.getDefaultDocumentSize();

    /**
     * Filled by initializeMenuBar and installed with setJMenuBar; open() disables it while its
     * file dialog is up and the debug-menu preference listener adds or removes the debug menu on
     * it.
     */
    JMenuBar mb = new JMenuBar();
	//the debug menu is created lazily, only when it is shown.
	JMenu debugMenu = null;
    /**
     * Wraps frameScrollPane. layoutGUI places it in column 0 spanning two rows, and
     * setFrameTreeVisible only toggles its visibility, so hiding the tree keeps the frame tree
     * component alive.
     */
    JPanel frameTreePanel = new JPanel(new GridBagLayout());
    /**
     * Roaming preference key for frame tree visibility; the constructor and setFrameTreeVisible
     * use the same literal string rather than this constant.
     */
    public static final String FRAME_TREE_VISIBILITY_KEY = "Frames.frameTreeVisible";
    /**
     * Created near the end of the constructor, after loadDocument, so updateControls checks it for
     * null during the earlier calls.
     */
    FramesProjectMenu projectMenu;  // project menu for Frames

    /**
     * Selection model given to every document editor created by loadDocument. It limits which node
     * kinds may be selected together, substitutes a canvas when a selection would be empty or
     * stale, and adjusts the drawing tool, inspector mode and paint handles after each change.
     */
    class FRSelectionModel extends SimpleSelectionModel{
        /**
         * Leading selection captured by the pre-change listener just before each change;
         * setSelection reads it afterwards to decide whether to switch the transform controls to
         * scaling.
         */
        DocumentNode previousSelection;

        public FRSelectionModel() {
            // Pre-change listeners run before the selection is replaced, so getLeadingSelection
            // still returns the outgoing node here. When a freehand, polygon or shape tool is
            // active and that node is a VisualShape, its stroke and paint are recorded on the
            // panel so the next shape drawn picks them up.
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
         * Extends the selection only when the current selection and the new nodes are all
         * VisualComponents, or all AudioTracks; any other mix replaces the selection through
         * setSelection. A null or empty array, or one whose first entry is null, is ignored, and a
         * null first entry in the current selection also forces replacement.
         */
        public void addObjects(DocumentNode[] obj) {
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
         * Returns true only if every element of both arrays is an instance of c, using each
         * element's runtime class; empty arrays count as matching. Elements must be non-null
         * because getClass is called on each.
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

        /**
         * Normalises the requested selection before delegating: selecting only the visual root is
         * refused with false; multi-selections are reduced to one family of node kinds; a first
         * node that is not under this document's root, or an empty request, is replaced by a
         * canvas. The returned value is the base model's result, which the code below treats as
         * "the selection changed".
         */
        public boolean setSelection(DocumentNode[] obj) {
            FRPreview vcp = (FRPreview)getVisualCanvasPanel();
            if(obj != null && obj.length == 1 && obj[0] == getVisualRoot()) {
                return false;
            }
            // For a multi-selection whose first node is neither a VisualComponent nor a
            // VisualCanvasGroup, only AudioTracks are kept when that first node is an AudioTrack;
            // otherwise the array passes unchanged. When the first node is visual, the rebuilt
            // array lists components first, then canvas groups, then audio entries, so the
            // original order is not kept.
            if(obj != null && obj.length > 1 && obj[0] != null) {
                if(!(obj[0] instanceof VisualComponent) && !(obj[0] instanceof VisualCanvasGroup)) {
                    if(obj[0] instanceof AudioTrack) {
                        obj = DocumentNodeUtils.isolateInstancesOf(obj, AudioTrack.class);
                    }
                }
                else {
                    //Keep only visual components, canvas groups and audio entries
                    ArrayList<DocumentNode> filteredSelection = new ArrayList<DocumentNode>();
                    filteredSelection.addAll(Arrays.asList(DocumentNodeUtils.isolateInstancesOf(obj, VisualComponent.class)));
                    filteredSelection.addAll(Arrays.asList(DocumentNodeUtils.isolateInstancesOf(obj, VisualCanvasGroup.class)));
                    filteredSelection.addAll(Arrays.asList(DocumentNodeUtils.isolateInstancesOf(obj, AudioEntry.class)));
                    obj = DocumentNodeUtils.toDocumentNodeArray(filteredSelection);
                }
            }
            // Walks up from the first node until reaching a direct child of the document root. If
            // the walk reaches null, the node is not attached beneath this document, so the first
            // entry is cleared and the empty-selection fallback below takes over.
            if(obj != null && obj.length >= 1) {
                //Make sure first object in selection is in document
                DocumentNode t = obj[0];
                while(t != null && t.getParent() != FRWindow.this.getDocumentNodeRoot())
                    t = t.getParent();
                if(t == null) {
                    obj[0] = null;
                }
            }

            // Fallback for an empty result: use the canvas on display, or the first canvas. If
            // that canvas belongs to another document (as after a new document is loaded), the
            // canvas at the timeline's selected time is used instead, or the first canvas when no
            // canvas covers that time. If the root has no canvases, obj stays empty.
            if(obj == null || obj.length == 0 || obj[0] == null) {
                VisualCanvas vc = getCanvas();
                if(vc == null && getVisualRoot().getCanvasCount() > 0) {
                    vc = getVisualRoot().getCanvas(0);
                }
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
            // After the base model accepts the selection, a single selected scene with no canvas
            // on display puts that scene's first canvas into the preview so the workspace is not
            // blank.
            boolean returnValue = super.setSelection(obj);
            if(obj != null && obj.length == 1 && obj[0] instanceof VisualCanvasGroup) {
                VisualCanvas vc = getCanvas();
                if(vc == null) {
                    vcp.setCanvas(((VisualCanvasGroup)obj[0]).getCanvas(0));
                }
            }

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
                    // Compared by reference with Boolean.TRUE, so only that canonical Boolean
                    // instance marks a cool shape.
                    if(s.getTransientValue("CoolShapes.IsCoolShape") == Boolean.TRUE) {
                        switchToEditingPanel = true;
                    }
                }
                if(switchToEditingPanel) {
                    inspector.setMode(FRInspector.Mode.DEFAULT);
                }
            }


            // Each drawing tool has its own roaming preference for returning to the arrow after a
            // shape is completed; freehand defaults to keeping the tool (false), polygon and shape
            // default to switching (true).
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

            // The arrow tool is restored unless exactly one node is selected and either no shape
            // is in progress and the node is an ordinary (non-transition) canvas, or a shape
            // exists and the same canvas was reselected without a change. Selecting a newly drawn
            // shape therefore drops back to the arrow when the preference allows it.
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

            if(returnValue &&
                previousSelection instanceof VisualMember) {
                //Switch to scaling mode as long as returnValue is true, which
                //indicates that a change has been made.
                setTransformControlsMode(VisualTransformControls.MODE_SCALING);
            }

            // Only acts while the fill handles menu item is checked: a canvas lead with an active
            // fill hides the handles when its fill is a texture paint and shows them otherwise; a
            // canvas without an active fill leaves the setting as it was; any other lead shows
            // them.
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

    /**
     * Document editor used by loadDocument; adds window-specific behaviour on reset and extra
     * cleanup when saving.
     */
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
         * After the base reset, clears "blank_frame_counter" so blank frame numbering restarts
         * (see createDefaultCanvas), and passes an empty selection, which FRSelectionModel turns
         * into a canvas fallback. The views are refreshed before the animation's document is
         * attached again.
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
         * Runs after the base formatting for each save: trimProject removes canvas members lying
         * completely outside their canvas and audio entries lying outside the animation's
         * duration, with the task note telling the user the project is being cleaned.
         */
        protected void formatForSave(DocumentNode node, TaskDescription taskDescription)  {
            super.formatForSave(node, taskDescription);
            taskDescription.setNote(Strings.Get("CleaningProject"));
            trimProject(taskDescription);
        }
    }


    /**
     * Current layout, initialised from the view preference. setView returns early when the same
     * view is requested, so this field decides whether layoutGUI runs.
     */
    View view = ViewPreference.getDefaultView();
    /**
     * Camera preview registered as the "CAPTURE_MODE" card in the constructor; setCameraMode
     * starts its preview and setEditMode stops it unless a time lapse is recording.
     */
    DVCapturePanel capturePanel;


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

    /**
     * Ends text editing in every text box placed directly on the current canvas. Scroll panes are
     * unwrapped through their first child until a non-scroll-pane member is reached. It runs when
     * the window is deactivated and when the frame tree gains focus, so editing ends before focus
     * moves on; each box changed is repainted through the panel's repaintable.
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

    /**
     * Shared by all windows because it is static. actions.newAnimation ignores a request less than
     * 500 ms after this value; since it is set to the opening time plus 500 ms, a second request
     * is ignored for about one second after a new window opens (opened at T, blocked until T +
     * 1000).
     */
    static long lastNewAnimationTime = 0;


    /**
     * Created on the first resize command and reused for later ones.
     */
    FRCanvasDimensionEditor canvasDimensionEditor;
    /**
     * Batch converter dialog, created on first use; later requests only make the existing dialog
     * visible again.
     */
    JDialog bcDialog;
    /**
     * Built by buildDurationEditorPanel in the constructor, before layoutGUI places it under the
     * inspector; the focus6 shortcut moves focus into it.
     */
    JPanel durationEditorPanel;
	/** A Controller for this Window */
	public FRController controller;

    /**
     * Plain menu item with actionListener attached directly, so the dispatcher recognises it by
     * identity instead of through an FRActions entry.
     */
    LocalizedMenuItem clearGuidesItem;

    /**
     * Central dispatcher for FRActions and a few menu items. Each branch compares the event source
     * with one action by identity, so a new action needs its own branch here. Sources are
     * converted to their Action first, so toolbar buttons and menu items sharing an Action reach
     * the same branch.
     */
    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            String command = e.getActionCommand();
            FRPreview vcp = (FRPreview) FRWindow.this.getVisualCanvasPanel();
            ActionManager actionManager = FRWindow.this.getActionManager();

            // Just a quick check to convert to an Action, in case the source is a Button
            if (!(src instanceof ImageButton) && (src instanceof AbstractButton)) {
                Action action = ((AbstractButton) src).getAction();
                if (action != null) {
                    src = action;
                }
            }

            // Any command except rewind first stops a running playback, and when something was
            // stopped the window returns to edit mode, so commands operate on a still document.
            if (src != actions.rewind && stopPlayback()) {
                setEditMode();
            }

            if (src == actions.openBatchConverter) {
                WindowManager.preparingDialog();
                if (bcDialog == null) {
                    bcDialog = SimpleBatchConverter.makeDialog(FRWindow.this, Strings.Get("BatchConverterDialogTitle"),
                            new LocalizedString.Basic("BatchConverterWelcomeText"));
                }
                else {
                    bcDialog.setVisible(true);
                }
            }
            else if (src == actions.pageView) {
                setView(View.PAGE);
            }
            else if (src == actions.timelineView) {
                setView(View.TIMELINE);
            }
            else if (src == actions.storyboardView) {
                setView(View.STORYBOARD);
            }
            else if (src == actions.myK12ShareItem) {
                showMyK12ShareDialog();
            }
            else if (src == actions.doChromakeying) {
                WindowManager.preparingDialog();
                setProjectChromakey();
            }
            else if (src == clearGuidesItem) {
                if (vcp != null && !vcp.getGuides().areLocked()) {
                    vcp.clearGuides();
                }
            }
            else if (src == actions.resize) {

                // The zoom is refreshed after showDialog returns so the workspace fits the
                // possibly changed canvas size.
                WindowManager.preparingDialog();
                if (canvasDimensionEditor == null) {
                    canvasDimensionEditor = new FRCanvasDimensionEditor(FRWindow.this);
                }
                canvasDimensionEditor.showDialog();
                vcp.updateZoom();
            }

            else if (src == actions.newAnimation) {
                WindowManager.preparingDialog();
                long t = System.currentTimeMillis();
                if (t - lastNewAnimationTime < 500L) {
                    return;
                }
                if (getDocumentNodeRoot() == null) {
                    FRWindow.this.loadDocument(null, null);
                }
                else {
                    int openDocs = WindowManager.getOpenWindowCount();
                    if (openDocs >= 5) {
                        MessageDialog.showErrorDialog(FRWindow.this, Strings.Get("OpeningExceedingMaxError"));
                    }
                    else {
                        MoviePreference.DocumentSize documentSize = null;
                        try {
                            documentSize = MoviePreference.DocumentSize.valueOf(command);
                        }
                        catch (Throwable enumFail) {
                            documentSize = MoviePreference.getDefaultDocumentSize();
                        }
                        FRWindow newWindow = new FRWindow(null, null, documentSize);
                        newWindow.setVisible(true);
                        lastNewAnimationTime = System.currentTimeMillis() + 500L;
                    }
                }
            }
            else if (src == actions.openAnimation) {
                WindowManager.preparingDialog();

                // open() runs on a plain worker thread; it shows its file dialog through
                // runInEventDispatchThread and waits for it there.
                Thread thread = new Thread() {
                    public void run() {
                        open();
                    }
                };
                thread.start();
            }
            else if (src == actions.makeAnimation) {
                // The make action is disabled before the export thread starts; exportAnimation
                // re-enables it in a finally block once the export dialog returns, so repeated
                // clicks during preparation are not acted on.
                WindowManager.preparingDialog();
                actions.makeAnimation.setEnabled(false);
                Thread thread = new Thread() {
                    public void run() {
                        exportAnimation();
                    }
                };
                thread.start();
            }
            else if (src == actions.libraryInspectorView) {
                inspector.setMode(FRInspector.Mode.LIBRARY);
            }
            else if (src == actions.defaultInspectorView) {
                inspector.setMode(FRInspector.Mode.DEFAULT);
            }
            else if (src == actions.stepNext) {
                goToNextFrame();
            }
            else if (src == actions.collapse) {
                // Collapsing or expanding changes the counts that drive the collapse and expand
                // items, hence the updateControls call.
                frameTree.collapseNodes();
                updateControls();
            }
            else if (src == actions.expand) {
                frameTree.expandNodes();
                updateControls();
            }
            else if (src == actions.addAudio || src == actions.addFrame) {
                // nothing to do for these actions
            }
            else if (src == actions.stepPrev) {
                goToPrevFrame();
            }
            else if (src == actions.rename) {
                // start editing the selected node
                TreePath path = frameTree.getLeadSelectionPath();
                if (path == null) {
                    return;
                }
                frameTree.startEditingAtPath(path);
            }
            else if (src == actions.play) {
                setPreviewing(true);

            }
            else if (src == actions.stop) {
                setPreviewing(false);
            }
            else if (src == actions.rewind) {
                controller.goToStart();
            }
            else if (src == actions.cut) {
                cut();
            }
            else if (src == actions.copy) {
                copy();
            }
            else if (src == actions.paste || src == actions.pasteMultiple) {
                paste();
            }
            else if (src == actions.selectAll) {
                selectAll();
            }
            else if (src == actions.selectSimilar) {
                selectSimilar();
            }
            else if (src == actions.cropToGuides) {
                cropToGuides();
            }

            else if (src == actions.unselect) {
                unselect();
            }
            else if (src == actions.duplicate) {
                duplicate();
            }
            else if (src == actions.clone) {
                cloneFrames();
            }
            else if (src == actions.delete) {
                delete(false);
            }
            else if (src == actions.cameraMode) {
                // Entering camera mode twice would restart the preview, so the command only acts
                // outside capture mode.
                if (!isCaptureMode()) {
                    setCameraMode();
                }
            }
            else if (src == actions.undo) {
                // The preview panel keeps its own undo history, which is tried first; only when it
                // reports nothing to undo is the document action manager asked. Redo below follows
                // the same order.
                if (getVisualCanvasPanel().undo()) {
                    updateControls();
                }
                else {
                    actionManager.undo();
                }
            }
            else if (src == actions.redo) {
                if (getVisualCanvasPanel().redo()) {
                    updateControls();
                }
                else {
                    actionManager.redo();
                }
            }

            else if (src == actions.addFrameBlank) {
                addBlankFrame();
            }
            else if (src == actions.addFrameFile) {

                WindowManager.preparingDialog();
                // Offers still images, project files and movies in one dialog; addFileOrFolder
                // then decides how each kind is added.
                FilenameFilter c = new CombinedFilenameFilter(Strings.getDefaultStrings().get("SupportedFiles"),
                        Tech4Learning.getGraphicImageFileFilter(), Tech4Learning.getFRVBDFileFilter(), com.t4l.animation.MovieUtilities.getFilenameFilter());
                File file = MiscFileDialog.openFileDialog(null, FRWindow.this, c,
                        Strings.Get("SupportedImageTypes"));
                if (file != null) {
                    addFileOrFolder(file);
                }
            }
            else if (src == actions.addFrameFolder) {

                WindowManager.preparingDialog();
                File file = MiscFileDialog.openFolderDialog(null, FRWindow.this,
                        Strings.Get("ChooseFolderDialogTitle"));
                if (file != null) {
                    addFileOrFolder(file);
                }
            }
            else if (src == actions.arrowTool || src == actions.pencilTool || src == actions.penTool
                    || src == actions.addShape) {
                // Tool changes leave capture or record-audio mode first so the tool applies to the
                // editing workspace.
                if (isCaptureMode() || isRecordAudioMode()) {
                    setEditMode();
                }
                setMode((AbstractAction) src);
            }
            else if (src == actions.addText) {
                addTextBox();
            }
            else if (src == actions.addImage) {
                WindowManager.preparingDialog();

                File file = MiscFileDialog.openFileDialog(null, FRWindow.this,
                        Tech4Learning.getGraphicImageFileFilter(),
                        Strings.getDefaultStrings().get("SupportedImageFiles"));

                if (file != null) {
                    // Loading runs on its own thread with an indeterminate task. Files
                    // ImageUtilities accepts become one VisualImage scaled to the frame size and
                    // marked JPEG when the file type is jpeg or jpg; other files go through
                    // VisualMember.createVisualMember, several resulting members are grouped into
                    // one, and an empty result adds nothing. The member is then added centred and
                    // resized.
                    Thread thread = new Thread() {
                        public void run() {
                            TaskDescription taskDescription = createTaskDescription(0, 100, Strings.Get("LoadingFile"),
                                    Strings.Get("LoadingFileDialogTitle"));

                            try {
                                taskDescription.setIndeterminate(true);
                                if (ImageUtilities.accepts(file)) {
                                    BufferedImage bi = ImageUtilities.createBufferedImage(file);
                                    taskDescription.setNote(Strings.Get("Resizing"));
                                    bi = resizeImage(bi, true);
                                    taskDescription.setNote(Strings.Get("Adding"));
                                    String type = MiscIO.getFileType(file, true);
                                    boolean isJPEG = (type.equals("jpeg") || type.equals("jpg"));
                                    VisualImage vi = new VisualImage(bi, isJPEG);
                                    vi.setOriginalFile(file);
                                    vi.setName(MiscIO.getHumanReadableFileName(file));
                                    add(vi, AddAction.AddType.NORMAL, true, true);
                                }
                                else {
                                    VisualMember[] m = VisualMember.createVisualMember(file, taskDescription);
                                    taskDescription.setNote(Strings.Get("Adding"));
                                    if (m.length == 0) {
                                        return;
                                    }
                                    VisualMember m2;
                                    if (m.length == 1) {
                                        m2 = m[0];
                                    }
                                    else {
                                        m2 = VisualGroup.factory.group(m);
                                    }
                                    add(m2, AddAction.AddType.NORMAL, true, true);
                                }
                                taskDescription.finish();
                            }
                            catch (Exception e) {
                                taskDescription.finish();
                                e.printStackTrace();
                            }
                        }
                    };
                    thread.start();
                }
            }

            else if (src == actions.addAudioFile) {
                WindowManager.preparingDialog();
                // checkSpaceForNewAudio shows an error and throws UserCancelledException when no
                // track has room at the insertion time, which ends this branch before the file
                // dialog opens.
                checkSpaceForNewAudio(false);
                addAudioFile((File) null, null, 0, true);
            }
            else if (src == actions.addAudioRecord) {
                WindowManager.preparingDialog();
                recordAudio();
            }
            else if (src == actions.saveAnimation) {
                // Save failures are only printed here; any dialogs come from the document editor
                // itself.
                try {
                    getDocumentEditor().requestSave(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if (src == actions.revertAnimation) {
                getDocumentEditor().requestRevert(false);
            }
            else if (src == actions.saveAnimationAs) {
                try {
                    getDocumentEditor().requestSaveAs(false, DocumentEditor.SaveDestination.File);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if (src == actions.saveCopyAs) {
                try {
                    getDocumentEditor().requestSaveAs(false, DocumentEditor.SaveDestination.File);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            else if (src == actions.closeAnimation) {
                doClose(true);
            }

            else if (src == actions.group || src == actions.scene) {
                // Both the group and scene commands use the frame tree's group editor; ungroup and
                // unscene below share its ungroup.
                frameTree.groupEditor.group();
            }
            else if (src == actions.ungroup || src == actions.unscene) {
                frameTree.groupEditor.ungroup();
            }
            else if (src == actions.printCurrentFrameMenu) {
                doPrint();
            }
            else if (src == actions.printStoryboardMenu) {
                doPrintStoryboard();
            }
            else if (src == actions.publishCollaborationGroup) {
                doPublishToCollaborationGroup();
            }
            else if (src == actions.chooseCollaborationGroup) {
                doChooseCollaborationGroup();
            }
            else if (src == actions.unpublishCollaborationGroup) {
                doUnpublishCollaborationGroup();
            }
            else if (src == actions.disconnectCollaborationGroup) {
                doDisconnectCollaborationGroup();
            }
            else if (src == actions.showTeam) {
                doCollaborationBlock();
            }
            else if (src == actions.importFrames) {
                importPages(ApplicationFrame.ImportDocumentSource.UNKNOWN, null);
            }
            else if(src == actions.resyncCollaborationGroup){
                doResyncCollaborationGroup();
            }
            else if (src == actions.zoomIn) {
                magnificationPanel.zoomIn();
            }
            else if (src == actions.zoomOut) {
                magnificationPanel.zoomOut();
            }
            else if (src == actions.zoomToFit) {
                // These strings are the zoom presets understood by the preview panel's setZoom.
                vcp.setZoom("ZOOM TO FIT");
            }
            else if (src == actions.zoomToActual) {
                vcp.setZoom("ZOOM TO 100");
            }
        }
    };

    /**
     * Adds a default-formatted text box centred at getCenterForNewTextBox and returns to the arrow
     * mode. A null centre means there is nowhere to place it and nothing is added. Focus moves to
     * the content panel afterwards so keystrokes reach the canvas.
     */
    protected void addTextBox() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (getCanvas() != null && vcp != null) {
            Point2D desiredCenter = getCenterForNewTextBox();
            if (desiredCenter == null) {
                return;
            }
            VisualTextBox m = new VisualTextBox(ORIGINAL_TEXT_BOX_TEXT, true);
            formatDefaultTextbox(m);
            add(m, desiredCenter, AddAction.AddType.NORMAL);
            getVisualCanvasPanel().setMode(ScrollablePreview.DEFAULT_MODE);
            vcp.getContentPanel().requestFocus();
        }
    }

    /**
     * Holds the temporary onion-skin toggle state read by isOnionSkinActive and updated by the
     * keystrokes set up in registerAccessibleKeystrokes.
     */
    private OnionSkinToggler onionSkinToggler = new OnionSkinToggler();

    /**
     * Chooses one of four routes: a directory goes to addFolder; a project file is merged by
     * addFRFile off the event dispatch thread; a file that is not a still image but has a
     * FrameImporter is imported frame by frame on an ImporterThread; anything else becomes one
     * frame off the event dispatch thread, with an UnsupportedFileException shown as a warning on
     * the event dispatch thread.
     */
    public void addFileOrFolder(File file) {

        if (MiscIO.isDirectory(file, true)) {
            addFolder(file, false);
        }
        else if (Tech4Learning.getFRVBDFileFilter().accept(file.getParentFile(), file.getName())) {
            MiscAWT.runOffEventDispatchThread(false, new Runnable() {
                public void run() {
                    addFRFile(file);
                }
            });

        }
        else {
            // a movie's frames are each made a frame
            FrameImporter movie = Tech4Learning.getGraphicImageFileFilter().accept(file.getParentFile(), file.getName()) ? null
                    : com.t4l.animation.MovieUtilities.getFrameImporter(file);
            if (movie != null) {
                new ImporterThread(this, movie, null, null).start();
                return;
            }
            MiscAWT.runOffEventDispatchThread(false, new Runnable() {
                public void run() {
                    TaskDescription td = createTaskDescription(
                            Strings.Get("importingFilesMessage2", MiscIO.getFileNameWithoutSuffix(file)),
                            Strings.Get("LoadingFileDialogTitle"));
                    td.setIndeterminate(true);

                    try {
                        addFrame(file, true, td, true);
                    } catch (UnsupportedFileException e) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                MessageDialog.showWarningDialog(FRWindow.this, e.getLocalizedMessage());
                            }
                        });
                    } finally {
                        td.finish();
                    }
                }
            });
        }
    }

    /**
     * Field initialisers run in textual order, so actionListener above is already assigned when
     * FRActions receives it; moving this line above it would pass null.
     */
    public FRActions actions = new FRActions(actionListener);
    /**
     * Shown as the "empty" card when the document has no canvases and the window is not capturing.
     */
    final EmptyAnimationPanel emptyPanel = new EmptyAnimationPanel();
    FRFrameTree frameTree;
    FRToolbar toolbar;
    JScrollPane frameScrollPane;
    FRInspectorTabs inspectorTabs;
	/** A StatusBar for this Window */
	FRStatusBar statusBar;
    FRFooterPanel footerPanel;

    MagnificationPanel magnificationPanel;
    /**
     * Re-entrancy counter, not a flag, so nested increments balance through their finally blocks.
     * While it is above zero, timelineListener ignores time changes, so moving the timeline or
     * storyboard from code does not feed back into selection and playback.
     */
    int adjustingTimeline = 0;

    /**
     * After each selection change, shows the selected component's canvas and moves the timeline
     * only when its current time lies outside the selected item's span. Example: a canvas starting
     * at 2.0 s lasting 1.0 s gives the span 2.0001 to 2.9999; a timeline at 2.5 stays put, while
     * one at 4.0 jumps to 2.0001 and the canvas there is shown.
     */
    SelectionListener selectionModelListener = new SelectionListener() {
        public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection,
                                     DocumentNode[] newSelection) {

            VisualCanvasPanel vcp = getVisualCanvasPanel();
            VisualCanvasGroup visualRoot = getVisualRoot();
            Object obj = selectionModel.getLeadingSelection();
            VisualCanvas vc = null;

            double timelineTime = timeline.getSelectedTime();
            double startTime;
            double endTime;

            // Without a document the span is fixed at 0 to 1 and no canvas is set.
            if (visualRoot == null) {
                startTime = 0.0;
                endTime = 1.0;
            }
            else if (obj instanceof VisualComponent) {
                vc = ((VisualComponent) obj).getCanvas();
                vcp.setCanvas(vc);
                if (visualRoot.isAncestorOf(vc)) {
                    startTime = visualRoot.getStartTimeOfCanvas(vc);
                    endTime = startTime + vc.getDuration();
                }
                else {
                    startTime = 0.0;
                    endTime = visualRoot.getDuration();
                }
            }
            else if (obj instanceof VisualCanvasGroup) {
                VisualCanvasGroup g = (VisualCanvasGroup) obj;
                if (visualRoot.isAncestorOf(g)) {
                    startTime = visualRoot.getStartTimeOfGroup(g);
                    endTime = startTime + g.getDuration();
                }
                else {
                    startTime = 0.0;
                    endTime = visualRoot.getDuration();
                }
            }
            else if (obj instanceof AudioEntry) {
                AudioEntry a = (AudioEntry) obj;
                startTime = a.getStartTime();
                endTime = startTime + a.getDuration();
            }
            else {
                if (visualRoot.getCanvasCount() == 0) {
                    vcp.setCanvas(null);
                }
                return;
            }

            boolean containsAudio = selectionModel.getSelection(AudioEntry.class).length > 0;
            boolean containsScenes = selectionModel.getSelection(VisualCanvasGroup.class).length > 0;
            boolean containsMultipleFrames = selectionModel.getSelection(VisualCanvas.class).length > 1;


            // Audio, scenes or several frames in the selection make the arrow tool active, clicked
            // later on the event dispatch thread so it runs after the selection change finishes
            // and no drawing tool acts on such a selection.
            if (containsAudio || containsScenes || containsMultipleFrames) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        inspector.inspectorToolbar.arrowButton.doClick();
                    }
                });
            }

            //avoid spurious rounding errors
            startTime += 1.0e-4;
            endTime -= 1.0e-4;

            // The time is compared against the shrunken span so a time exactly on a boundary
            // between two canvases still counts as inside.
            if (startTime <= timelineTime && timelineTime <= endTime) {
                // no change
            }
            else {
                // The counter is raised so the property change fired by setSelectedTime is ignored
                // by timelineListener instead of being turned back into a selection change.
                adjustingTimeline++;
                try {
                    // actually move timeline to selected object

                    timeline.setSelectedTime(startTime);
                    if (visualRoot != null) {
                        vc = visualRoot.getCanvasAtTime(startTime);
                        // No canvas covers the new time: a start at or before zero shows the first
                        // canvas, any later start (past the end) shows the last.
                        if (vc == null) {
                            // no frame found
                            if (startTime <= 0.0) {
                                vc = visualRoot.getFirstCanvas();
                            }
                            else {
                                vc = visualRoot.getLastCanvas();
                            }
                        }
                        vcp.setCanvas(vc);
                    }
                } finally {
                    adjustingTimeline--;
                }

            }

        }
    };


    VisualMemberThumbnails extraShapesThumbs = new VisualMemberThumbnails(7, 35, 35);

    /**
     * Set together with lastMainComponentWithFocus by focusListener, holding the time of the
     * latest focus change on a main component.
     */
    long lastMainComponentFocusTime = 0;
    /**
     * Bound to actions.showTree; the constructor sets its state from the frame tree preference
     * after pack, and viewMenuListener calls setFrameTreeVisible when it changes.
     */
    LocalizedCheckBoxMenuItem showTreeItem;
    JPopupMenu extraShapesPopup;

    /**
     * Added to this window in the constructor; deactivating the window ends any text editing on
     * the current canvas.
     */
    WindowListener soundWindowListener = new WindowAdapter() {
      public void windowDeactivated( WindowEvent e )
      {
        deselectText.run();
      }
    };
    /**
     * Keeps the timeline and storyboard at the same time. When either reports a new
     * "treeAnimation.selectedTime", the time moves the playback canvas while the controller runs,
     * or the selection otherwise, and is then copied to the other component; the counter stops
     * that copy from coming back here.
     */
    PropertyChangeListener timelineListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            if(adjustingTimeline > 0) return;
            if(evt.getPropertyName().equals( "treeAnimation.selectedTime" ))
            {
                adjustingTimeline++;
                try
                {
                    double time;
                    if(evt.getSource() == timeline)
                        time = timeline.getSelectedTime();
                    else
                        time = storyboard.getSelectedTime();
                    if(controller.isRunning())
                        syncPlaybackToTime(time);
                    else
                        syncSelectionToTime(time);
                    if(evt.getSource() == timeline)
                        storyboard.setSelectedTime(time);
                    else
                        timeline.setSelectedTime(time);
                }
                finally
                {
                    adjustingTimeline--;
                }
            }
        }
    };
    public VisualTreeAnimationComponent storyboard;
        

    /**
     * Is the onion skin active?  We'll consult
     * the inspector to see.
     *
     * @return true if onion skin is active.
     */
    public boolean isOnionSkinActive() {
      // Holding the toggle keys inverts the inspector's setting rather than forcing onion skin on:
      // with onion skin enabled in the inspector, holding the keys hides it.
      boolean isNaturallyActive = inspector.getOnionSkinEditor().isOnionSkinActive();
      
      if (onionSkinToggler.isPressed)
        return !isNaturallyActive;
      else
        return isNaturallyActive;
      
    } // isOnionSkinActive()
    
    /**
     * Get the depth of the onion skin.  
     *
     * @return an int depth.
     */
    public int getOnionSkinDepth() {
      return inspector.getOnionSkinEditor().getSkinDepth();
    } // getOnionSkinDepth()
    
    /**
     * Records the most recent main component (frame tree, timeline, storyboard or preview content
     * panel) on both focus gain and loss. selectAll and grabSelectionFromTimelineOrStoryboard use
     * it to decide which view a command targets even after focus moved to a menu.
     */
    FocusListener focusListener = new FocusListener()
    {
        public void focusLost( FocusEvent e )
        {
          Object src = e.getSource();
          lastMainComponentWithFocus = src;
          lastMainComponentFocusTime = System.currentTimeMillis();
        }

        public void focusGained( FocusEvent e )
        {
          focusLost(e);
        }
    };
    /**
     * Attached to the timeline, storyboard and preview content panel; a double click opens the
     * default inspector view.
     */
    MouseListener doubleClickListener = new MouseAdapter()
    {
      public void mouseClicked( MouseEvent e )
      {
        if(e.getClickCount() == 2)
          inspectorTabs.defaultInspectorViewButton.doClick();
      }
    };
    /**
     * Clicking an audio entry in the timeline or storyboard opens the default inspector view and
     * then, in a second queued pass, clicks the arrow tool, so the arrow click runs after the
     * effects of the view switch.
     */
    MouseListener singleClickListener = new MouseAdapter()
    {
      public void mouseClicked( MouseEvent e )
      {
        VisualTreeAnimationComponent comp = (VisualTreeAnimationComponent)e.getComponent();
        DocumentNode n = comp.getUI().getDocumentNode(e.getPoint());
        if(n instanceof AudioEntry)
        {
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              inspectorTabs.defaultInspectorViewButton.doClick();
              SwingUtilities.invokeLater(new Runnable()
              {
                public void run()
                {
                  inspector.inspectorToolbar.arrowButton.doClick();
                }
              });
            }
          });
        }
      }
    };
    /**
     * Written on both focus gain and loss, so it keeps the component that last had focus even
     * after focus moved away from it.
     */
    Object lastMainComponentWithFocus; // Keep track of the previously focused main component
        
    /** Creates a new instance of FRWindow */
    public FRWindow(VisualTreeAnimation doc, OpenDocumentJob job)
    {
      // New windows without an explicit preset use MoviePreference's default document size.
      this(doc, job, MoviePreference.getDefaultDocumentSize());
    }
    /**
     * Builds the window in dependency order: the inspector exists before buildDurationEditorPanel
     * reads its duration editor, and both before layoutGUI; initializeMenuBar runs before
     * loadDocument, which reads nodeHandlesItem and fillHandlesItem; registerAccessibleKeystrokes
     * runs last because it needs the inspector's editors and helpMenuItem.
     */
    public FRWindow(VisualTreeAnimation doc, OpenDocumentJob job, MoviePreference.DocumentSize documentSize)
    {
        super("Frames");
        this.documentSize = documentSize;
        UIPreference.setIgnoreTouch(true);
        LibraryUtils.initialize(this, FRRegistrar.global.getCode());
        toolbar = new FRToolbar(this);

        // Swing does not dispose the window on close; closing goes through the application's own
        // handling, such as the time-lapse check in getExitAction.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // Set the window icon image.
        setIconImage();

        frameTree = new FRFrameTree(this);
        timeline = new VisualTreeAnimationComponent();
        storyboard = new VisualTreeAnimationComponent();
        FRTimelineUI timelineUI = new FRTimelineUI(this);
        FRStoryboardUI storyboardUI = new FRStoryboardUI(this);
        timeline.setUI(timelineUI);
        storyboard.setUI(storyboardUI);
        // Both views share the selection model delegate and document manager, so selecting in one
        // is seen by the other and by the rest of the window.
        timeline.bind( getSelectionModelDelegate(), getDocumentManager() );
        storyboard.bind( getSelectionModelDelegate(), getDocumentManager() );
        // Writes an explicit false for the camera mirror preference only when the key is missing,
        // before the capture panel is created.
        if(!PreferenceManager.roaming.containsKey("dvcamera.mirror"))
            PreferenceManager.roaming.setBoolean( "dvcamera.mirror", false );
        // Snapshots are disabled in this panel, and the onion skin is painted over the camera
        // image only when the window reports it active.
        capturePanel = new DVCapturePanel(this, new Dimension(640, 480), false, false, false, true)
        {
          private static final long serialVersionUID = 1L;

          public void doSnapshot() {} // does nothing

          protected boolean shouldPaintOnionSkin() {
             return FRWindow.this.isOnionSkinActive();
          }
        };
        // The snapshot button is enabled only when the new mode value is "capture_panel"; the
        // comparison uses ==, which matches only the same String instance, such as an identical
        // interned literal.
        capturePanel.addPropertyChangeListener( new PropertyChangeListener()
        {
          public void propertyChange( PropertyChangeEvent evt )
          {
            if(evt.getPropertyName() != null && evt.getPropertyName().equals( "mode change" ))
            {
                if(evt.getNewValue() == "capture_panel")
                    inspector.cameraInspectorSheet.snapshotButton.setEnabled(true);
                else
                    inspector.cameraInspectorSheet.snapshotButton.setEnabled(false);
            }
          }
        });
        addMainPanelComponent( capturePanel, "CAPTURE_MODE" );

        // Registered before the first document is loaded so the initial selection also positions
        // the timeline.
        getSelectionModelDelegate().addChangeListener( selectionModelListener );
        inspector = new FRInspector(this);
        inspectorTabs = new FRInspectorTabs(this);
        statusBar = new FRStatusBar(this);
        footerPanel = new FRFooterPanel(this);
        magnificationPanel = new MagnificationPanel(this, 
          actions.makeToolbarButton(actions.zoomIn,false,false),
          actions.makeToolbarButton(actions.zoomOut,false,false),
          new Action[] {actions.zoomToActual, actions.zoomToFit}, false );

        // Horizontal scrolling is turned off; layoutGUI fixes the scroll pane's width.
        frameScrollPane = new JScrollPane(frameTree);
        frameScrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        controller = new FRController(this);

        durationEditorPanel = buildDurationEditorPanel();
        
        layoutGUI();

        // The timeline and storyboard get the same time, double-click and single-click listeners.
        timeline.addPropertyChangeListener( timelineListener );
        timeline.addMouseListener( doubleClickListener );
        timeline.addMouseListener( singleClickListener );
        
        storyboard.addPropertyChangeListener( timelineListener );
        storyboard.addMouseListener( doubleClickListener );
        storyboard.addMouseListener( singleClickListener );

        addWindowListener(soundWindowListener);
        // Switching the inspector to the library while a creation mode is active (anything except
        // the default and playback modes) puts the canvas panel back into the default mode.
        inspector.addChangeListener( new ChangeListener()
        {
            public void stateChanged( ChangeEvent event )
            {
                VisualCanvasPanel vcp = getVisualCanvasPanel();
                if(vcp == null)
                    return;

                if( vcp.getMode() != VisualCanvasPanel.DEFAULT_MODE &&
                    vcp.getMode() != VisualCanvasPanel.PLAYBACK_MODE &&
                    FRInspector.Mode.LIBRARY.equals(inspector.getMode()) )
                {
                    vcp.setMode( VisualCanvasPanel.DEFAULT_MODE );
                }
            }
        });
        initializeMenuBar();
        getDocumentManager().addActionListener(actionManagerListener);
        updateControls();
        
        // Gaining focus in the frame tree ends text editing on the canvas; losing focus does
        // nothing.
        FocusListener textFocusListener = new FocusListener() {
          public void focusGained( FocusEvent e ) {
            deselectText.run();
          }
          
          public void focusLost( FocusEvent e ) {
          }
        };
        frameTree.addFocusListener( textFocusListener );
        frameTree.addFocusListener( focusListener );
        timeline.addFocusListener( focusListener );
        storyboard.addFocusListener( focusListener );

        // Each playback step refreshes the inspector sheet so it follows the canvas being played.
        controller.addPlaybackActionListener( new ActionListener()
        {
          public void actionPerformed( ActionEvent e )
          {
            inspector.updateSheet();
          }
        });

        // A null document creates a blank animation with one frame.
        loadDocument(doc, job);
        
        // Now, let's get the project menu set up.
        projectMenu = new FramesProjectMenu( this, toolbar.projectButton );

        // The window is packed before the frame tree's visibility is restored from the preference
        // (hidden by default) and the check item is synchronised with it.
        pack();
        boolean frameTreeVisible = PreferenceManager.roaming.getBoolean( "Frames.frameTreeVisible", false ); 
        setFrameTreeVisible( frameTreeVisible );
        showTreeItem.setSelected( frameTreeVisible );

        registerAccessibleKeystrokes();

        // A collaboration group from the job is applied last, after the document and menus exist.
        if ( job != null ) { setCollaborationGroup(job.getCollaborationGroup()); }

    }


    /**
     * Used by the framework to open another window of this kind; the new window gets the default
     * size preset.
     */
    public ApplicationFrame<VisualTreeAnimation> createNewInstance(VisualTreeAnimation documentRoot, OpenDocumentJob job ) {
        return new FRWindow(documentRoot, job);
    }

      /**
       * Moves the preview to the canvas covering time and to the fraction into it given by
       * getPercentForTime. Example: a canvas starting at 1.0 s and time 1.5 passes 0.5 to
       * getPercentForTime. When no canvas covers the time, exactly 0 uses the first canvas and
       * anything else the last. It runs at once on the event dispatch thread and is queued
       * otherwise.
       */
      public void syncSelectionToTime(final double time)
      {
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                FRPreview vcp = (FRPreview)getVisualCanvasPanel();
                if(vcp == null)
                  return;

                VisualCanvasGroup visualRoot = getVisualRoot();
                VisualCanvas vc = visualRoot.getCanvasAtTime(time);
                float percent = 0.0f;
                if(vc == null)
                {
                  if(time == 0)
                    vc = visualRoot.getFirstCanvas();
                  else
                    vc = visualRoot.getLastCanvas();
                } else
                {
                  percent = vc.getPercentForTime(time - visualRoot.getStartTimeOfCanvas(vc));
                }

                // Nothing happens while the preview has no canvas, or when it already shows this
                // canvas at this fraction. The canvas becomes the single selection only if it is
                // not already selected, so a multi-selection containing it survives scrubbing.
                if(vcp.getCanvas() != null && (vcp.getCanvas() != vc || percent != vcp.canvasTick))
                {
                  SelectionModel selectionModel = getSelectionModel();
                  DocumentNode topmost = vc;
                  if(!selectionModel.contains(topmost))
                    selectionModel.setSingleSelection(topmost);
                  timeline.setSelectedTime(time);
                  vcp.doSetCanvas(vc, true, percent);
                }
            }
        };
        if(SwingUtilities.isEventDispatchThread())
          runnable.run();
        else
          MiscAWT.invokeLater(runnable);
      }

      /**
       * Entry point used by formatForSave; walks the whole document from the root.
       */
      public void trimProject( TaskDescription td )
      {
        trimNode(getDocumentNodeRoot(), td);
      }
      /**
       * Recursive cleanup. On a canvas, members whose bounds do not intersect the canvas bounds
       * are removed; on an audio track, entries starting after the animation's duration or ending
       * before zero are removed. Example: in a 10 s animation an entry starting at 12 s goes, one
       * running from 8 s to 14 s stays. Other nodes are searched through their children; canvases
       * and tracks are not searched further.
       */
      protected void trimNode(DocumentNode n, TaskDescription td)
      {
        DocumentEditor docEditor = getDocumentEditor();
        ActionManager actionManager = getActionManager();
        // Checked at every node so a cancelled save stops the walk.
        td.checkCancellation();
        if(n instanceof VisualCanvas)
        {
          VisualCanvas vc = (VisualCanvas)n;
          for(int i = 0; i < vc.getChildCount(); i++)
          {
            VisualMember member = (VisualMember)vc.getChildAt(i);
            if(!vc.getBounds().intersects(member.getBounds()))
            {
              try
              {
                RemoveAction rm = new RemoveAction(docEditor.getActionManager().newActionContext(), new DocumentNode[]{member});
                rm.setTransparent(true);
                actionManager.perform(rm);
                // Each removal is waited for, up to 10000 ms, before the next member is examined;
                // the audio branch instead polls isActionDone every 40 ms.
                actionManager.waitForAction(rm.getActionID(), 10000L);
              } catch(LockedException e)
              {
                System.err.println("The following error occurred while trying to remove a member from a frame:");
                ErrorManager.println(e);
              } catch(ActionHandler.ActionErrorException e)
              {
                e.printStackTrace();
              }
            }
          }
        } else if(n instanceof AudioTrack)
        {
          AudioTrack track = (AudioTrack)n;
          double duration = getVisualRoot().getDuration();
          for(int i = 0; i < track.getChildCount(); i++)
          {
            AudioEntry entry = (AudioEntry)track.getChildAt(i);
            if(entry.getStartTime() > duration || entry.getStartTime() + entry.getDuration() < 0)
            {
              try
              {
                RemoveAction rm = new RemoveAction(docEditor.getActionManager().newActionContext(), new DocumentNode[]{entry});
                rm.setTransparent(true);
                actionManager.perform(rm);
                while(!actionManager.isActionDone(rm.getActionID()))
                  try{Thread.sleep(40);}catch(Exception e){Thread.yield();}
              } catch(LockedException e)
              {
                System.err.println("The following error occurred while trying to remove an audio entry from an audio track:");
                ErrorManager.println(e);
              } catch(ActionHandler.ActionErrorException e)
              {
                e.printStackTrace();
              }
            }
          }
        } else
        {
          for(int i = 0; i < n.getChildCount(); i++)
          {
            DocumentNode child = n.getChildAt(i);
            trimNode(child, td);
          }
        }
      }

    LocalizedMenuItem helpMenuItem;

    /**
     * Binds window-wide shortcuts on the root pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so
     * they fire wherever focus is inside the window unless the focused component consumes the key.
     * Most bindings name a method for ReflectionAction; a NoSuchMethodException from any step
     * jumps to the catch at the end and skips every binding after it, so target methods must keep
     * their names.
     */
    private void registerAccessibleKeystrokes() {
        try {
            InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            ActionMap actionMap = getRootPane().getActionMap();

            KeyStroke keyStroke;
            // The menu shortcut mask is Command on Mac and Control on the other platforms.
            int modifierMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
            int shiftModifierMask = modifierMask | InputEvent.SHIFT_MASK;

            int altShiftModifierMask = modifierMask | InputEvent.ALT_MASK | InputEvent.SHIFT_MASK;

            // Only the press of the onion-skin combination goes through the InputMap; the release
            // is detected by the KeyEventDispatcher below because the keys can be released in any
            // order.
            inputMap.put(onionSkinToggler.pressedKeyStroke, "pressedOnionToggle");
            actionMap.put("pressedOnionToggle", onionSkinToggler.pressedAction);

            // Fires the onion skin release action once every key of the shortcut has been released
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
                public boolean dispatchKeyEvent(KeyEvent e) {
                    if (onionSkinToggler.isPressed && e.getID() == KeyEvent.KEY_RELEASED) {
                        if (onionSkinToggler.keyCodes.contains(e.getKeyCode())) {
                            onionSkinToggler.releasedKeys.add(e.getKeyCode());
                            if (onionSkinToggler.releasedKeys.containsAll(onionSkinToggler.keyCodes)) {
                                onionSkinToggler.releasedAction.actionPerformed(new ActionEvent(FRWindow.this, ActionEvent.ACTION_PERFORMED, ""));
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });

            //toggle transform handles
            String transformHandleShortcut = "Frames.transformHandleShortcut";
            // The shortcut letter is the first character of a localized string. getKeyStroke(char)
            // creates a typed-character stroke, so both the lower- and upper-case letter are bound
            // to work with Shift or Caps Lock; with no modifier, typing that letter in a component
            // that doesn't consume it toggles the handles.
            char transformHandleShortcutChar = Strings.Get(transformHandleShortcut).charAt(0);
            inputMap.put(KeyStroke.getKeyStroke(Character.toLowerCase(transformHandleShortcutChar)), transformHandleShortcut);
            inputMap.put(KeyStroke.getKeyStroke(Character.toUpperCase(transformHandleShortcutChar)), transformHandleShortcut);
            actionMap.put(transformHandleShortcut, new ReflectionAction(this, "toggleTransformHandles"));

            //toggle node handles
            String nodeHandleShortcut = "Frames.nodeHandleShortcut";
            char nodeHandleShortcutChar = Strings.Get(nodeHandleShortcut).charAt(0);
            inputMap.put(KeyStroke.getKeyStroke(Character.toLowerCase(nodeHandleShortcutChar)), nodeHandleShortcut);
            inputMap.put(KeyStroke.getKeyStroke(Character.toUpperCase(nodeHandleShortcutChar)), nodeHandleShortcut);
            actionMap.put(nodeHandleShortcut, new ReflectionAction(this, "toggleNodeHandles"));

            //toggle fill handles
            String fillHandleShortcut = "Frames.fillHandleShortcut";
            char fillHandleShortcutChar = Strings.Get(fillHandleShortcut).charAt(0);
            inputMap.put(KeyStroke.getKeyStroke(Character.toLowerCase(fillHandleShortcutChar)), fillHandleShortcut);
            inputMap.put(KeyStroke.getKeyStroke(Character.toUpperCase(fillHandleShortcutChar)), fillHandleShortcut);
            actionMap.put(fillHandleShortcut, new ReflectionAction(this, "toggleFillHandles"));

            // The first FRFontEditor on the inspector's editor sheet; its toggleBold, toggleItalic
            // and toggleUnderline methods are called by the bindings below.
            Editor fontEditor = inspector.getEditorInspectorSheet().getEditors(FRFontEditor.class)[0];


            //Modifier+Alt+Shift+ . and , increase or decrease the size of the selection
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, altShiftModifierMask);
            inputMap.put(keyStroke, "increaseSelectionSize");
            actionMap.put("increaseSelectionSize", new ReflectionAction(this, "increaseSelectionSize"));

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, altShiftModifierMask);
            inputMap.put(keyStroke, "decreaseSelectionSize");
            actionMap.put("decreaseSelectionSize", new ReflectionAction(this, "decreaseSelectionSize"));

            //Modifier+localized keys toggle bold, italic, & underline styles
            String shortcut = Strings.Get("Frames.toggleBoldShortcut");
            char letter = shortcut.charAt(0);
            // The modifier mask is combined with any extra mask that getAcceleratorMask derives
            // from the same localized shortcut string.
            inputMap.put(KeyStroke.getKeyStroke(letter, modifierMask + getAcceleratorMask(shortcut)), "toggleBold");
            actionMap.put("toggleBold", new ReflectionAction(fontEditor, "toggleBold"));

            shortcut = Strings.Get("Frames.toggleItalicShortcut");
            letter = shortcut.charAt(0);
            inputMap.put(KeyStroke.getKeyStroke(letter, modifierMask + getAcceleratorMask(shortcut)), "toggleItalic");
            actionMap.put("toggleItalic", new ReflectionAction(fontEditor, "toggleItalic"));

            shortcut = Strings.Get("Frames.toggleUnderlineShortcut");
            letter = shortcut.charAt(0);
            inputMap.put(KeyStroke.getKeyStroke(letter, modifierMask + getAcceleratorMask(shortcut)), "toggleUnderline");
            actionMap.put("toggleUnderline", new ReflectionAction(fontEditor, "toggleUnderline"));

            //Modifier+localized keys set left, right and centered alignments
            Editor alignmentEditor = inspector.getEditorInspectorSheet().getEditors(FRTextStyleEditor.class)[0];
            shortcut = Strings.Get("Frames.setLeftAlignmentShortcut");
            letter = shortcut.charAt(0);
            keyStroke = KeyStroke.getKeyStroke(letter, modifierMask + getAcceleratorMask(shortcut));

            inputMap.put(keyStroke, "setLeftAlignment");
            actionMap.put("setLeftAlignment", new ReflectionAction(alignmentEditor, "setLeftAlignment"));

            shortcut = Strings.Get("Frames.setRightAlignmentShortcut");
            letter = shortcut.charAt(0);
            keyStroke = KeyStroke.getKeyStroke(letter, modifierMask + getAcceleratorMask(shortcut));
            inputMap.put(keyStroke, "setRightAlignment");
            actionMap.put("setRightAlignment", new ReflectionAction(alignmentEditor, "setRightAlignment"));

            shortcut = Strings.Get("Frames.setCenterAlignmentShortcut");
            letter = shortcut.charAt(0);
            keyStroke = KeyStroke.getKeyStroke(letter, modifierMask + getAcceleratorMask(shortcut));
            inputMap.put(keyStroke, "setCenterAlignment");
            actionMap.put("setCenterAlignment", new ReflectionAction(alignmentEditor, "setCenterAlignment"));

            //************************************************************************************************//
            //**** Frame navigation
            //************************************************************************************************//

            //Modifier + localized key inserts a new blank frame
            shortcut = Strings.Get("Frames.addFrameBlankShortcut");
            letter = shortcut.charAt(0);
            keyStroke = KeyStroke.getKeyStroke(letter, modifierMask + getAcceleratorMask(shortcut));
            inputMap.put(keyStroke, "newBlankFrame");
            // Runs addBlankFrame, the same path as the toolbar's blank frame command.
            actionMap.put("newBlankFrame", new ReflectionAction(this, "addBlankFrame"));

            //Modifier + localized key clones the frames
            shortcut = Strings.Get("Frames.cloneShortcut");
            letter = shortcut.charAt(0);
            keyStroke = KeyStroke.getKeyStroke(letter, modifierMask + getAcceleratorMask(shortcut));
            inputMap.put(keyStroke, "cloneFrames");
            actionMap.put("cloneFrames", new ReflectionAction(this, "cloneFrames"));

            //Modifier + localized key adds a new text box
            shortcut = Strings.Get("Frames.addTextShortcut");
            letter = shortcut.charAt(0);
            keyStroke = KeyStroke.getKeyStroke(letter, modifierMask + getAcceleratorMask(shortcut));
            inputMap.put(keyStroke, "addText");
            actionMap.put("addText", new ReflectionAction(this, "addTextBox"));

            //Modifier + up & down arrows jump to the previous or next frame
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_UP, modifierMask);
            inputMap.put(keyStroke, "prevPage");
            // Reached by name through ReflectionAction, like the other navigation bindings here.
            actionMap.put("prevPage", new ReflectionAction(this, "goToPrevFrame"));

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, modifierMask);
            inputMap.put(keyStroke, "nextPage");
            actionMap.put("nextPage", new ReflectionAction(this, "goToNextFrame"));

            //Modifier + left and right arrows step the selection between nodes
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, modifierMask);
            inputMap.put(keyStroke, "decrementSelection");
            actionMap.put("decrementSelection", new ReflectionAction(this, "decrementSelection"));

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, modifierMask);
            inputMap.put(keyStroke, "incrementSelection");
            actionMap.put("incrementSelection", new ReflectionAction(this, "incrementSelection"));

            //Modifier+Alt+Shift+# applies one of several standard colours
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_1, altShiftModifierMask);
            inputMap.put(keyStroke, "red");
            actionMap.put("red", new SetColorAction(new Color(255, 0, 0)));
            // The keypad digit shares the action name with the main digit, so both keys run the
            // same SetColorAction instance.
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, altShiftModifierMask), "red");

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_2, altShiftModifierMask);
            inputMap.put(keyStroke, "orange");
            actionMap.put("orange", new SetColorAction(new Color(255, 122, 0)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, altShiftModifierMask), "orange");

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_3, altShiftModifierMask);
            inputMap.put(keyStroke, "yellow");
            actionMap.put("yellow", new SetColorAction(new Color(255, 245, 0)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, altShiftModifierMask), "yellow");

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_4, altShiftModifierMask);
            inputMap.put(keyStroke, "green");
            actionMap.put("green", new SetColorAction(new Color(0, 255, 0)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, altShiftModifierMask), "green");

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_5, altShiftModifierMask);
            inputMap.put(keyStroke, "cyan");
            actionMap.put("cyan", new SetColorAction(new Color(0, 255, 255)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, altShiftModifierMask), "cyan");

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_6, altShiftModifierMask);
            inputMap.put(keyStroke, "blue");
            actionMap.put("blue", new SetColorAction(new Color(0, 1, 255)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, altShiftModifierMask), "blue");

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_7, altShiftModifierMask);
            inputMap.put(keyStroke, "purple");
            actionMap.put("purple", new SetColorAction(new Color(250, 0, 255)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7, altShiftModifierMask), "purple");

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_8, altShiftModifierMask);
            inputMap.put(keyStroke, "brown");
            actionMap.put("brown", new SetColorAction(new Color(219,175,89)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD8, altShiftModifierMask), "brown");

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_9, altShiftModifierMask);
            inputMap.put(keyStroke, "white");
            actionMap.put("white", new SetColorAction(new Color(255, 255, 255)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD9, altShiftModifierMask), "white");

            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_0, altShiftModifierMask);
            inputMap.put(keyStroke, "black");
            actionMap.put("black", new SetColorAction(new Color(0, 0, 0)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, altShiftModifierMask), "black");

            // F1 key opens the help document menuItem
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0);
            inputMap.put(keyStroke, "openHelp");
            actionMap.put("openHelp", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    // helpMenuItem is created in initializeMenuBar, which the constructor runs
                    // before this method, so the click reaches the help item.
                    helpMenuItem.doClick();
                }
            });

            // Keyboard access to the contextual menu: a synthetic MOUSE_PRESSED event is built at
            // the centre of the leading component after vcp.transformToScreen, with the
            // coordinates rounded by adding 0.5 and truncating (10.4 becomes 10, 10.6 becomes 11),
            // and marked as a popup trigger. Nothing happens without a panel or when the lead is
            // not a VisualComponent.
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_CONTEXT_MENU, 0);
            inputMap.put(keyStroke, "showContextualMenu");
            actionMap.put("showContextualMenu", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    VisualCanvasPanel vcp = getVisualCanvasPanel();
                    if (vcp == null) {
                        return;
                    }
                    DocumentNode leading = vcp.getSelectionModel().getLeadingSelection();
                    if (!(leading instanceof VisualComponent)) {
                        return;
                    }
                    VisualComponent component = (VisualComponent) leading;

                    Rectangle2D r = component.getBounds();
                    Point2D center = new Point2D.Double(r.getCenterX(), r.getCenterY());
                    center = vcp.transformToScreen(center);

                    int x = (int) (center.getX() + 0.5);
                    int y = (int) (center.getY() + 0.5);

                    MouseEvent mouseEvent = new MouseEvent(vcp, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, true);
                    vcp.showContextualMenu(vcp.getMode(), (VisualComponent) leading, mouseEvent);
                }
            });


            //Actions for moving focus around window components
            //Modifier+Shift+# moves the focus to the toolbar, inspector tabs, workspace and other areas

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_1, shiftModifierMask), "focus1");
            // Modifier+Shift+digit moves focus between window areas; both the main and keypad
            // digits are bound.
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, shiftModifierMask), "focus1");
            actionMap.put("focus1", new ShiftFocusAction(toolbar));

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_2, shiftModifierMask), "focus2");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, shiftModifierMask), "focus2");
            actionMap.put("focus2", new ShiftFocusAction(inspectorTabs));

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_3, shiftModifierMask), "focus3");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, shiftModifierMask), "focus3");
            actionMap.put("focus3", new ShiftFocusAction(this.workspaceContainer));

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_4, shiftModifierMask), "focus4");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, shiftModifierMask), "focus4");
            actionMap.put("focus4", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    inspector.setMode(FRInspector.Mode.DEFAULT);
                    inspector.inspectorToolbar.toolRow.requestFocus();
                }
            });

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_5, shiftModifierMask), "focus5");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, shiftModifierMask), "focus5");
            actionMap.put("focus5", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                // Focus goes to the first of the status bar, timeline or storyboard that is
                // showing, which depends on the current view.
                public void actionPerformed(ActionEvent e) {
                    if (statusBar.isShowing()) {
                        statusBar.requestFocus();
                    }
                    else if (timeline.isShowing()) {
                        timeline.requestFocus();
                    }
                    else if(storyboard.isShowing()) {
                        storyboard.requestFocus();
                    }
                }
            });

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_6, shiftModifierMask), "focus6");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, shiftModifierMask), "focus6");
            actionMap.put("focus6", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    // The default inspector view is shown before focusing, and focus then moves on
                    // into the duration editor panel.
                    inspector.setMode(FRInspector.Mode.DEFAULT);
                    inspector.inspectorToolbar.toolRow.requestFocus();
                    ShiftFocusAction focusAction = new ShiftFocusAction(durationEditorPanel);
                    focusAction.actionPerformed(e);
                }
            });

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_7, shiftModifierMask), "focus7");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7, shiftModifierMask), "focus7");
            actionMap.put("focus7", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    inspector.setMode(FRInspector.Mode.LIBRARY);
                    inspector.inspectorToolbar.toolRow.requestFocus();
                }
            });


            //Modifier+#, Tool Keys.
            //Selects the common tools, switches between page views
            Runnable showInspector = new Runnable() {public void run() {inspector.setMode(FRInspector.Mode.DEFAULT);}};

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_1, modifierMask), "tool1");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, modifierMask), "tool1");
            actionMap.put("tool1", new ToolAction(showInspector, inspector.inspectorToolbar.arrowButton));

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_2, modifierMask), "tool2");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, modifierMask), "tool2");
            actionMap.put("tool2", new ToolAction(showInspector, inspector.inspectorToolbar.pencilButton));

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_3, modifierMask), "tool3");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, modifierMask), "tool3");
            actionMap.put("tool3", new ToolAction(showInspector, inspector.inspectorToolbar.penButton));

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_4, modifierMask), "tool4");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, modifierMask), "tool4");
            actionMap.put("tool4", new ToolAction(showInspector, inspector.inspectorToolbar.shapeButton));

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_5, modifierMask), "tool5");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, modifierMask), "tool5");
            actionMap.put("tool5", new ToolAction(showInspector, inspector.inspectorToolbar.recordButton));

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_6, modifierMask), "tool6");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, modifierMask), "tool6");
            actionMap.put("tool6", new ToolAction(showInspector, inspector.inspectorToolbar.cameraButton));

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_7, modifierMask), "frameView");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7, modifierMask), "frameView");
            actionMap.put("frameView", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    setView(View.PAGE);
                }
            });

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_8, modifierMask), "storyboardView");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD8, modifierMask), "storyboardView");
            actionMap.put("storyboardView", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    setView(View.STORYBOARD);
                }
            });

            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_9, modifierMask), "timelineView");
            inputMap .put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD9, modifierMask), "timelineView");
            actionMap.put("timelineView", new AbstractAction() {
                private static final long serialVersionUID = 1L;

                public void actionPerformed(ActionEvent e) {
                    setView(View.TIMELINE);
                }
            });
        }
        catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached by name from a ReflectionAction binding; without a panel the keystroke does nothing.
     */
    protected void incrementSelection() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if(vcp == null) {
            return;
        }

        vcp.incrementSelection();
    }

    protected void decrementSelection() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if(vcp == null) {
            return;
        }

        vcp.decrementSelection();
    }

    /**
     * Selecting the next canvas is enough: selectionModelListener then shows it and moves the
     * timeline. On the last canvas nothing changes.
     */
    protected void goToNextFrame() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        VisualCanvas vc = vcp == null? null : vcp.getCanvas();
        if (vc != null) {
            vc = vc.getNextCanvas();
            if (vc != null) {
                getSelectionModel().setSelection(new DocumentNode[]{vc});
            }
        }
    }

    protected void goToPrevFrame() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        VisualCanvas vc = vcp == null? null : vcp.getCanvas();
        if (vc != null) {
            vc = vc.getPreviousCanvas();
            if (vc != null) {
                getSelectionModel().setSelection(new DocumentNode[]{vc});
            }
        }
    }

    /**
     * A null canvas makes addFrame create a default canvas; the frame is inserted at the normal
     * insertion position (not appended), without returning an action ID.
     */
    protected void addBlankFrame() {
        addFrame((VisualCanvas)null, AddAction.AddType.NEW_FRAME, false, false);
    }

    public MoviePreference.DocumentSize getSizeMode() {
        return this.documentSize;
    }
	
	ViewMenuListener viewMenuListener = new ViewMenuListener();
	
	/**
	 * Relays any change event to layoutGUI on the window held by WeaklyReferencedChangeListener.
	 */
	static class LayoutGUIListener extends WeaklyReferencedChangeListener<FRWindow> {
		public LayoutGUIListener(FRWindow w) { super(w); }
		
		@Override
		public void stateChanged(FRWindow window, ChangeEvent e) {
			window.layoutGUI();
		}
	}
	
	/**
	 * The choice is stored in the roaming preference and validate relays the content pane
	 * immediately.
	 */
	void setFrameTreeVisible(boolean visible) {
		frameTreePanel.setVisible(visible);
		PreferenceManager.roaming.setBoolean("Frames.frameTreeVisible", visible);
		validate();
	}
	
	/**
	 * Rebuilds the content pane from scratch on every call, including each setView. Grid: row 0
	 * toolbar across columns 0 and 1 with inspector tabs in column 2; rows 1 and 2 frame tree in
	 * column 0 and main panel in column 1; inspector in column 2 of row 1 with the duration editor
	 * under it; row 3 status bar across columns 0 and 1 with the magnification panel in column 2;
	 * row 4 the footer.
	 */
	protected void layoutGUI() {
		getContentPane().removeAll();
		getContentPane().setLayout(new GridBagLayout());
		getContentPane().setBackground(Application.LIGHT_BLUE);
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 0.0;
		c.insets = new Insets(0,0,0,0);
		c.gridwidth = 2;
		getContentPane().add(toolbar, c);
		
		c.gridx += 2;
		c.gridwidth = 1;
		c.weightx = 0.0;
		getContentPane().add(inspectorTabs, c);
		
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.gridheight = 2;
		getContentPane().add(frameTreePanel, c);
		
		c.gridx++;
		c.weightx = 1.0;
		getContentPane().add(getMainPanel(), c);
		
		c.gridx++;
		c.gridheight = 1;
		c.weightx = 0.0;
		getContentPane().add(inspector, c);
		
		c.gridy++;
		c.weighty = 0.0;
		getContentPane().add(durationEditorPanel, c);
		
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 2;
		c.weighty = 0.0;
		getContentPane().add(statusBar, c);
		c.gridx += 2;
		c.gridwidth = 1;
		getContentPane().add(magnificationPanel, c);
		
		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 0; // spans the width of the frame (i.e., is the last thing on the last line)
		getContentPane().add(footerPanel, c);
		
		// Minimum, preferred and maximum size of the frame tree scroll pane are all 250 by 200.
		int lwidth = 250; // layout width
		int lheight = 200;
		frameScrollPane.setMinimumSize(new Dimension(lwidth,lheight));
		frameScrollPane.setPreferredSize(new Dimension(lwidth,lheight));
		frameScrollPane.setMaximumSize(new Dimension(lwidth,lheight));
		
		// The main panel cards are registered again on each layout; both the record-audio and the
		// default card show workspaceContainer, and the names match the strings later passed to
		// setMode.
		addMainPanelComponent(emptyPanel, "empty");
		addMainPanelComponent(workspaceContainer, "RECORD_AUDIO_MODE");
		addMainPanelComponent(workspaceContainer, "DEFAULT_APPLICATION_FRAME_MODE");
		
		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.insets = new Insets(0,0,0,0);
		frameTreePanel.removeAll();
		frameTreePanel.add(frameScrollPane, c);
		
		getContentPane().invalidate();
	}
	
	/**
	 * Puts the inspector's canvas duration editor into its own panel under the inspector, so the
	 * inspector must exist before this is called. The panel's border and background are set here
	 * rather than by the inspector.
	 */
	private JPanel buildDurationEditorPanel() {
		FRCanvasDurationEditor durationEditor = inspector.getCanvasDurationEditor();
		JPanel durationEditorPanel = new JPanel();
		InspectorGridBagLayout layout = new InspectorGridBagLayout(durationEditorPanel);
		layout.setBorderInsets(5, 5, 5, 5);
		durationEditor.addToInspector(layout);

		Inspector.standardize(durationEditorPanel);

		durationEditorPanel
				.setBorder(new PartialLineBorder(new Color(0x577DAE),
						true, false, false, false));
		durationEditorPanel.setOpaque(true);
		durationEditorPanel.setBackground(new Color(0xCADDEE));

		return durationEditorPanel;
	}
	
	/**
	 * Prints the canvas on display as a full page; exceptions are printed and the dialog is not
	 * shown.
	 */
	private void doPrint() {
		try {
			FramesPrintDialog printDialog = new FramesPrintDialog(this, getDocumentEditor(), new PrintLayout(), true, new VisualCanvas[]{getCanvas()});
			printDialog.setForFullPage();
			printDialog.setVisible(true);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Prints every canvas of the visual root in storyboard layout.
	 */
	private void doPrintStoryboard() {
		try {
			FramesPrintDialog printDialog = new FramesPrintDialog(this, getDocumentEditor(), new PrintLayout(), true, getVisualRoot().getAllCanvases());
			printDialog.setForStoryboard();
			printDialog.setVisible(true);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returned by getObjectMenu and added to the menu bar between the View and Window menus.
	 */
	LocalizedMenu optionsMenu = new LocalizedMenu("OptionsMenuName");
	LocalizedMenuItem newItem;
	LocalizedMenuItem openItem;
	LocalizedMenuItem closeItem;
	LocalizedMenuItem revertItem;
	LocalizedMenuItem saveItem;
	LocalizedMenuItem saveAsItem;
	LocalizedMenuItem saveCopyAsItem;
	LocalizedMenuItem printItem;
	LocalizedMenuItem printStoryboardItem;
	LocalizedMenuItem makeItem;
	LocalizedMenuItem batchItem;
	LocalizedMenuItem chromaItem;
	LocalizedMenuItem collapseItem;
	LocalizedMenuItem expandItem;

	LocalizedMenu recentDocMenu;
	public LocalizedCheckBoxMenuItem showRulersItem;
	LocalizedMenu unitsMenu;
	LocalizedCheckBoxMenuItem percentsMenuItem;
	LocalizedCheckBoxMenuItem inchesMenuItem;
	LocalizedCheckBoxMenuItem pixelsMenuItem;
	LocalizedCheckBoxMenuItem centimetersMenuItem;
	LocalizedCheckBoxMenuItem onionSkinItem;
	public LocalizedCheckBoxMenuItem showGridItem;
	public LocalizedCheckBoxMenuItem showGuidesItem ;
	LocalizedCheckBoxMenuItem snapGuidesAndGridItem;
	LocalizedCheckBoxMenuItem lockGuidesItem;
	LocalizedMenuItem cropToGuidesItem;
	LocalizedMenuItem undoItem;
	LocalizedMenuItem redoItem;
	public LocalizedMenuItem cutItem;
	public LocalizedMenuItem copyItem;
	public LocalizedMenuItem pasteItem;
	public LocalizedMenuItem selectAllItem;
	public LocalizedMenuItem selectSimilarItem;
	public LocalizedMenuItem deleteItem;
	public LocalizedMenuItem duplicateItem;
	LocalizedMenuItem unselectItem;
	public LocalizedCheckBoxMenuItem nodeHandlesItem;
	LocalizedMenu editMenu;
	LocalizedMenu zoomMenu = new LocalizedMenu("Frames.zoomMenu");
	LocalizedMenuItem zoomInMenuItem;
	LocalizedMenuItem zoomOutMenuItem;
	LocalizedMenu fileMenu = new LocalizedMenu("FileMenuName");
	LocalizedMenu viewMenu = new LocalizedMenu("ViewMenuName");
	LocalizedMenu helpMenu = new LocalizedMenu("HelpMenuName");
	
	/**
	 * Creates the menu items, mostly from FRActions, and attaches the view check items to
	 * viewMenuListener; clearGuidesItem goes to actionListener instead. The menu bar receives
	 * File, Edit, View, Options, Window and Help, plus a debug menu when the debug mask is active.
	 */
	protected void initializeMenuBar() {
		editMenu = new LocalizedMenu("EditMenuName");
		newItem = actions.makeMenuItem(actions.newAnimation, false);
		openItem = actions.makeMenuItem(actions.openAnimation, true);
		revertItem = actions.makeMenuItem(actions.revertAnimation, true);
		saveItem = actions.makeMenuItem(actions.saveAnimation, false);
		closeItem = actions.makeMenuItem(actions.closeAnimation, false);
		saveAsItem = actions.makeMenuItem(actions.saveAnimationAs, true);
		saveCopyAsItem = actions.makeMenuItem(actions.saveCopyAs, true);
		makeItem = actions.makeMenuItem(actions.makeAnimation, true);
		batchItem = actions.makeMenuItem(actions.openBatchConverter, true);
		chromaItem = actions.makeMenuItem(actions.doChromakeying, true);
		cropToGuidesItem = actions.makeMenuItem(actions.cropToGuides, false);
		
		// Remembers up to 10 recent documents.
		recentDocMenu = new RecentDocumentMenu(this, this, 10);
		recentDocMenu.setIcon(closeItem.getIcon());
		
		printItem = actions.makeMenuItem(actions.printCurrentFrameMenu, true);
		printStoryboardItem = actions.makeMenuItem(actions.printStoryboardMenu, true);
		
		collapseItem = actions.makeMenuItem(actions.collapse, false);
		expandItem = actions.makeMenuItem(actions.expand, false);
		showTreeItem = new LocalizedCheckBoxMenuItem(actions.showTree, "Frames.showTree");
		
		showRulersItem = new LocalizedCheckBoxMenuItem("Frames.showRulers");
		unitsMenu = new LocalizedMenu("PixieFrame.RulerUnitsMenu");
		percentsMenuItem = new LocalizedCheckBoxMenuItem("percentMenuItem");
		pixelsMenuItem = new LocalizedCheckBoxMenuItem("pixelsMenuItem");
		inchesMenuItem = new LocalizedCheckBoxMenuItem("inchesMenuItem");
		centimetersMenuItem = new LocalizedCheckBoxMenuItem("centimetersMenuItem");
		unitsMenu.add(percentsMenuItem);
		unitsMenu.add(pixelsMenuItem);
		unitsMenu.add(inchesMenuItem);
		unitsMenu.add(centimetersMenuItem);
		
		onionSkinItem = new LocalizedCheckBoxMenuItem("OnionSkin");
		onionSkinItem.setAction(inspector.getOnionSkinEditor().getOnionSkinAction(onionSkinItem));
		
		showGridItem = new LocalizedCheckBoxMenuItem(actions.showGrid, "Frames.showGrid");
		
		showGuidesItem = new LocalizedCheckBoxMenuItem("Frames.showGuides");
		
		snapGuidesAndGridItem = new LocalizedCheckBoxMenuItem("Frames.snapGuides");
		
		lockGuidesItem = new LocalizedCheckBoxMenuItem("Frames.lockGuides");
		
		clearGuidesItem = new LocalizedMenuItem("Frames.clearGuides");
		
		nodeHandlesItem = new LocalizedCheckBoxMenuItem("Frames.nodeHandles");
		fillHandlesItem = new LocalizedCheckBoxMenuItem("Frames.fillHandles");
		cropToGuidesItem.setIcon(clearGuidesItem.getIcon());
		// Node and fill handle items start from roaming preferences, defaulting to checked.
		nodeHandlesItem.setSelected(PreferenceManager.roaming.getBoolean(PREF_KEY_NODE_HANDLES, true));
		fillHandlesItem.setSelected(PreferenceManager.roaming.getBoolean(PREF_KEY_FILL_HANDLES, true));
		
		zoomInMenuItem = actions.makeMenuItem(actions.zoomIn, false);
		zoomOutMenuItem = actions.makeMenuItem(actions.zoomOut, false);
		zoomMenu.add(zoomInMenuItem);
		zoomMenu.add(zoomOutMenuItem);
		zoomMenu.addSeparator();
		zoomMenu.add(actions.makeMenuItem(actions.zoomToActual, false));
		zoomMenu.add(actions.makeMenuItem(actions.zoomToFit, false));
		
		showRulersItem.addItemListener(viewMenuListener);
		centimetersMenuItem.addItemListener(viewMenuListener);
		pixelsMenuItem.addItemListener(viewMenuListener);
		inchesMenuItem.addItemListener(viewMenuListener);
		percentsMenuItem.addItemListener(viewMenuListener);
		showGridItem.addItemListener(viewMenuListener);
		showGuidesItem.addItemListener(viewMenuListener);
		snapGuidesAndGridItem.addItemListener(viewMenuListener);
		lockGuidesItem.addItemListener(viewMenuListener);
		clearGuidesItem.addActionListener(actionListener);
		nodeHandlesItem.addItemListener(viewMenuListener);
		fillHandlesItem.addItemListener(viewMenuListener);
		showTreeItem.addItemListener(viewMenuListener);
		
		fileMenu.add(newItem);
		fileMenu.add(openItem);
		fileMenu.add(recentDocMenu);
		
		fileMenu.add(revertItem);
		fileMenu.add(closeItem);
		// The separator depends on collaboration support, but the collaboration items are always
		// added; updateControls later shows or hides them with MiscAWT.setVisible.
		if(CollaborationPreference.isSupported()) fileMenu.addSeparator();
			
		fileMenu.add(actions.makeMenuItem(actions.publishCollaborationGroup, true));
		fileMenu.add(actions.makeMenuItem(actions.unpublishCollaborationGroup, true));
		fileMenu.add(actions.makeMenuItem(actions.chooseCollaborationGroup, true));
		fileMenu.add(actions.makeMenuItem(actions.disconnectCollaborationGroup, true));
		fileMenu.add(actions.makeMenuItem(actions.resyncCollaborationGroup, false));
		fileMenu.add(actions.makeMenuItem(actions.importFrames, true));
		fileMenu.add(actions.makeMenuItem(actions.showTeam, true));
		
		fileMenu.addSeparator();
		fileMenu.add(saveItem);
		fileMenu.add(saveAsItem);
		fileMenu.add(saveCopyAsItem);
		
		fileMenu.addSeparator();
		fileMenu.add(printItem);
		fileMenu.add(printStoryboardItem);
		fileMenu.addSeparator();
		fileMenu.add(makeItem);
		fileMenu.add(actions.makeMenuItem(actions.myK12ShareItem, true));
		//the batch converter is only offered when the preference
		//includeBatchConverter is set
		if(PreferenceManager.roaming.getBoolean("includeBatchConverter", false)) {
			fileMenu.add(batchItem);
		}
		
		Action exitAction = getExitAction();
		// Only non-Mac platforms get an Exit item here, built from getExitAction so a running time
		// lapse is checked before exiting.
		if(!OSTricks.usingMac) {
			fileMenu.addSeparator();
			LocalizedMenuItem exitItem = new LocalizedMenuItem(exitAction, "exit");
			exitItem.setIcon(closeItem.getIcon());
			fileMenu.add(exitItem);
		}
		viewMenu.add(zoomMenu);
		viewMenu.addSeparator();
		viewMenu.add(showRulersItem);
		viewMenu.add(unitsMenu);
		viewMenu.addSeparator();
		viewMenu.add(showGridItem);
		viewMenu.add(showGuidesItem);
		viewMenu.add(snapGuidesAndGridItem);
		viewMenu.add(lockGuidesItem);
		viewMenu.add(clearGuidesItem);
		viewMenu.addSeparator();
		
		//moves the UI preference items into the view menu; each add
		//removes the item from the popup menu
		JMenu popupUIMenu = UIPreference.createMenu();
		while(popupUIMenu.getItemCount() > 0) {
			viewMenu.add(popupUIMenu.getItem(0));
		}
		viewMenu.addSeparator();
		viewMenu.add(nodeHandlesItem);
		viewMenu.add(fillHandlesItem);
		viewMenu.addSeparator();
		viewMenu.add(showTreeItem);
		viewMenu.add(collapseItem);
		viewMenu.add(expandItem);
		
		collapseItem.setIcon(fillHandlesItem.getIcon());
		expandItem.setIcon(fillHandlesItem.getIcon());
		viewMenu.addSeparator();
		viewMenu.add(onionSkinItem);
		
		viewMenu.addSeparator();
		viewMenu.add(actions.makeMenuItem(actions.stepNext, false));
		viewMenu.add(actions.makeMenuItem(actions.stepPrev, false));
		
		undoItem = actions.makeMenuItem(actions.undo, false);
		redoItem = actions.makeMenuItem(actions.redo, false);
		
		copyItem = actions.makeMenuItem(actions.copy, false);
		cutItem = actions.makeMenuItem(actions.cut, false);
		pasteItem = actions.makeMenuItem(actions.paste, false);
		deleteItem = actions.makeMenuItem(actions.delete, false);
		duplicateItem = actions.makeMenuItem(actions.duplicate, false);
		selectAllItem = actions.makeMenuItem(actions.selectAll, false);
		selectSimilarItem = actions.makeMenuItem(actions.selectSimilar, false);
		unselectItem = actions.makeMenuItem(actions.unselect, false);
		
		editMenu.add(undoItem);
		editMenu.add(redoItem);
		editMenu.addSeparator();
		editMenu.add(cutItem);
		editMenu.add(copyItem);
		editMenu.add(pasteItem);
		editMenu.addSeparator();
		
		editMenu.add(deleteItem);
		editMenu.add(duplicateItem);
		editMenu.add(selectAllItem);
		editMenu.add(selectSimilarItem);
		editMenu.add(unselectItem);
		editMenu.addSeparator();
		
		editMenu.add(actions.makeMenuItem(actions.resize, true));
		editMenu.add(cropToGuidesItem);
		editMenu.addSeparator();
		editMenu.add(chromaItem);
		
		// A preferences item is added only when addPreferenceHandler returns an action.
		Action prefAction = PreferenceManager.addPreferenceHandler();
		if(prefAction != null) {
			editMenu.addSeparator();
			JMenuItem prefItem = actions.makeMenuItem(prefAction, true);
			editMenu.add(prefItem);
		}
		
		// The help item opens a different localized path on Windows.
		if(OSTricks.usingWindows) {
			helpMenuItem = new ResourceMenuItem(Strings.getDefaultStrings(), "FRWindow.menuHelpItem", "FRWindow.menuHelpPathWindows");
		} else {
			helpMenuItem = new ResourceMenuItem(Strings.getDefaultStrings(), "FRWindow.menuHelpItem", "FRWindow.menuHelpPath");
		}
		helpMenu.add(helpMenuItem);
		
		ResourceMenuItem r = new ResourceMenuItem(Strings.getDefaultStrings(), "FRWindow.menuHomePage", "FRWindow.menuHomePageURL");
		helpMenu.add(r);
		
		// The update check receives the application's major version and full version.
		r = createCheckForUpdatesMenuItem("FR", (int) Frames.getApplicationMajorVersion(), Frames.getApplicationVersion());
		
		helpMenu.add(r);
		helpMenu.addSeparator();
		
		LocalizedString aboutText = new LocalizedString.Complex()
				.append(new LocalizedString.Basic("AboutLine1",
						new String[]{Float.toString(Frames.getApplicationVersion()), BuildInfo.buildNumber}))
				.append("\n")
				.append("AboutLine2");
		LocalizedMenuItem aboutItem = AboutDialogManager.createAboutMenuItem(this,
				Tech4Learning.class.getResource("frames/resources/fr_about.png"), FRRegistrar.global,
				"AboutFRMenuItem", "AboutFRDialogTitle", aboutText, Color.white, null);
		if(aboutItem != null) {
			helpMenu.add(aboutItem);
			helpMenu.addSeparator();
		}
		
		r = new ResourceMenuItem(Strings.getDefaultStrings(), "Recipes4Success", "Recipes4SuccessURL", false);
		helpMenu.add(r);
		
		// Icons are removed from every View menu entry, including those assigned above;
		// JMenu.getItem returns null for separators, hence the check.
		for(int index = 0; index < viewMenu.getItemCount(); index++) {
			if(viewMenu.getItem(index) != null) {
				JMenuItem item = viewMenu.getItem(index);
				item.setIcon(null);
			}
		}
		
		mb.add(fileMenu);
		// On Windows a 6-pixel strut separates each top-level menu.
		if(OSTricks.usingWindows) mb.add(Box.createHorizontalStrut(6));
		mb.add(editMenu);
		if(OSTricks.usingWindows) mb.add(Box.createHorizontalStrut(6));
		mb.add(viewMenu);
		if(OSTricks.usingWindows) mb.add(Box.createHorizontalStrut(6));
		mb.add(optionsMenu);
		if(OSTricks.usingWindows) mb.add(Box.createHorizontalStrut(6));
		mb.add(WindowMenu.createJMenu(this));
		if(OSTricks.usingWindows) mb.add(Box.createHorizontalStrut(6));
		mb.add(helpMenu);
		setJMenuBar(mb);
		
		if(Debugger.Mask.SHOW_DEBUG_MENU.isActive()) {
			debugMenu = new DebugMenu();
			mb.add(debugMenu);
		}
		// Adds or removes the debug menu when the debug-menu preference changes; the menu is
		// created once and reused.
		PreferenceManager.roaming.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if(evt.getPropertyName().equals(Debugger.Mask.SHOW_DEBUG_MENU.getPreferenceKey())) {
					if(Debugger.isDebugging()) {
						if(debugMenu == null) {
							debugMenu = new DebugMenu();
						}
						mb.add(debugMenu);
						System.out.println("Adding debug menu");
					} else {
						mb.remove(debugMenu);
						System.out.println("Removing debug menu");
					}
				}
			}
		});
	}

	/**
	 * New saves use the F5D_FILE suffix, while all suffixes of the project file filter are
	 * accepted.
	 */
	@Override
	public DocumentFileExtension getDocumentFileExtension() {
		DocumentFileExtension docExtension = new DocumentFileExtension(Tech4Learning.F5D_FILE, null,
				Tech4Learning.getFRVBDFileFilter().getSuffixes());
		return docExtension;
	}
	
	/**
	 * Builds a readable string of the class name and node name of each path component; every
	 * component must be a DocumentNode or the cast fails.
	 */
	public static String toString(TreePath path) {
		
		Vector<String> result = new Vector<String>();

		for (int i = 0; i < path.getPathCount(); ++i) {
			Object component = path.getPathComponent(i);
			
			result.add(component.getClass().getName() + " " +
					((DocumentNode)component).getName());
		}
		
		return result.toString();
	}

	/**
	 * Dissolves the last VisualCanvasGroup in the selection: its children are moved to the group's
	 * own tree position with one ReorderAction, then the emptied group is removed. The removal is
	 * marked transparent only when a reorder preceded it. With no group selected a
	 * NullPointerException with a localized message is thrown.
	 */
	public void ungroup() {
		DocumentEditor docEditor = getDocumentEditor();
		SelectionModel selectionModel = getSelectionModel();

		Object[] selectedItems = selectionModel.getSelection();

		VisualCanvasGroup vcg = null;
		for (int i = 0; i < selectedItems.length; ++i) {
			if (selectedItems[i] instanceof VisualCanvasGroup) {
				vcg = (VisualCanvasGroup) selectedItems[i];
			}
		}
		
		if (vcg == null) {
			// shouldn't get here.
			throw new NullPointerException(Strings.Get("UngroupError1"));
		}
		
		TreePosition tp = TreePosition.forNode(vcg);
		
		DocumentNode[] children = (DocumentNode[]) vcg.getChildArray();
		
		try {
			if (children.length > 0) {
				ReorderAction action = new ReorderAction(
						docEditor.getActionManager().newActionContext(),
						children,
						tp);
				docEditor.getActionManager().perform(action);
			}

			RemoveAction removeAction = new RemoveAction(
					docEditor.getActionManager().newActionContext(),
					new DocumentNode[] { vcg });
			removeAction.setTransparent(children.length > 0);
			docEditor.getActionManager().perform(removeAction);
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates a new scene and places it near the frame tree's lead selection. With fromSelection
	 * the scene takes the selected node's position and the selected canvases and groups are moved
	 * into it; otherwise it is inserted as a sibling after that node. Only root-most selected
	 * canvases and groups take part.
	 */
	public void createNewGroup(boolean fromSelection) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualCanvasGroup visualRoot = getVisualRoot();

		DocumentNode[] selected = getSortedSelection();
		
		selected = DocumentNodeUtils.filterRootObjects(selected);

		// first, keep only the canvases and groups
		int count = 0;
		for (int i = 0; i < selected.length; i++) {
			if (selected[i] instanceof VisualCanvas ||
					selected[i] instanceof VisualCanvasGroup) {
				count++;
			}
		}
		
		DocumentNode[] visualSelected = new DocumentNode[count];
		
		count = 0;
		for (int i = 0; i < selected.length; i++) {
			if (selected[i] instanceof VisualCanvas ||
					selected[i] instanceof VisualCanvasGroup) {
				visualSelected[count++] = selected[i];
			}
		}
		selected = visualSelected;
		
		VisualCanvasGroup g = new VisualCanvasGroup(true);				
		
		VisualTreeAnimation animation = (VisualTreeAnimation) getDocumentNodeRoot();

		// The counter is kept on the animation: the first scene is named with UNTITLED_FIRST_SCENE
		// and stores 1, the next increments to 2 and is named with UNTITLED_NTH_SCENE and "2".
		Number counter = (Number) animation.getValue("new_group_counter");

		if (counter == null) {
			g.setName(Strings.Get("UNTITLED_FIRST_SCENE"));
			counter = new Integer(1);
		} else {
			counter = new Integer(counter.intValue() + 1);
			g.setName(Strings.Get("UNTITLED_NTH_SCENE", counter.toString()));
		}
		
		animation.setValue("new_group_counter", counter);
		
		TreePosition tp;
		int index;
		
		// Without a lead path in the frame tree the scene goes first in the visual root. Otherwise
		// the lead's ancestors are climbed until one is selected, falling back to the first
		// selected node.
		if (frameTree.getLeadSelectionPath() == null) {
			tp = TreePosition.forChildIndex(visualRoot, 0);
			index = 0;
		} else {
			DocumentNode lead = ((DocumentNode.TreeNodeView) 
				frameTree.getLeadSelectionPath().getLastPathComponent()).
				getDocumentNode();
			
			while (lead != null && !ArrayUtils.contains(selected, lead)) {
				lead = lead.getParent();
			}
			if (lead == null) {
				lead = selected[0];
			}
			
			TreePath path = TreePosition.getPath(
					lead,
					((DocumentNode.TreeNodeView) frameTree.getRoot()).getDocumentNode()); 
			
			if (fromSelection) {
				tp = TreePosition.forNode((DocumentNode) path.getLastPathComponent());
			} else {
				tp = TreePosition.forSibling((DocumentNode) path.getLastPathComponent());
			}
			
			// Climbs outward until a parent accepts a canvas group, so the scene never nests where
			// groups are not allowed.
			while (!TreePosition.canAcceptChild(tp.parent, g, false)) {
				tp = TreePosition.forSibling(tp.parent);
			}
			
			index = tp.parent.getIndex(tp.sibling) + 1;
		}
		
		try {
			com.t4l.action.Action action = new AddAction(
					docEditor.getActionManager().newActionContext(),
					tp.parent,
					g,
					index,
					false,
					AddAction.AddType.NORMAL);
					
			docEditor.getActionManager().perform(action);
			
			// The selected nodes are moved to the end of the new scene in a transparent reorder,
			// which leaves the new scene selected.
			if (fromSelection) {
				Vector<DocumentNode> list = new Vector<DocumentNode>();
				
				for (int i = 0; i < selected.length; i++) {
					if (selected[i] instanceof VisualCanvas) {
						list.add(selected[i]);
					} else if (selected[i] instanceof VisualCanvasGroup) {
						list.add(selected[i]);
					} else if (selected[i] instanceof VisualComponent) {
						list.add(((VisualComponent) selected[i]).getCanvas());
					}
				}
				
				DocumentNode[] nodes = list.toArray(new DocumentNode[list.size()]);
				
				tp = TreePosition.forNewChild(g);
				
				action = new ReorderAction(
						docEditor.getActionManager().newActionContext(),
						nodes,
						tp);				
							
				action.setTransparent(true);
				action.setSelectionAfterAction(new DocumentNode[] { g });
				docEditor.getActionManager().perform(action);
			}
		} catch(LockedException e) {
			e.printStackTrace();
		}
	}	
	
	public FRFrameTree getFrameTree() {
		return frameTree;
	}

	/**
	 * Registered on the document manager in the constructor; a CombinedAction is unpacked so each
	 * sub-action is evaluated on its own.
	 */
	ActionManagerListener actionManagerListener = new ActionManagerListener() {

		public void actionPerformed(ActionManagerEvent e) {
			com.t4l.action.Action src = e.getSourceAction();
			
			if (src instanceof CombinedAction) {
				com.t4l.action.Action[] subActions = ((CombinedAction) src).getActions();
				
				for (int i = 0; i < subActions.length; i++) {
					evaluate(subActions[i], e.getContext());
				}				
			} else { 
				evaluate(src, e.getContext());
			}
		}

		// Ignores actions that are not visual. Timing changes repaint the timeline and unit
		// changes refresh the controls. In record-audio mode only audio adds continue; in capture
		// mode any add other than a capture or audio add leaves capture mode; outside capture mode
		// an add made without a drawing tool returns to edit mode later and focuses the canvas. An
		// added recording therefore ends record-audio mode through setEditMode.
		private void evaluate(com.t4l.action.Action src, com.t4l.action.Action.ActionContext context) {
			if (!src.isVisual(context)) {
				return;
			}

			if (src instanceof ReorderAction
					|| src instanceof SetDurationAction
					|| src instanceof AddAction
					|| src instanceof ChangeAudioEntryAction
					|| src instanceof RemoveAction) {
				timeline.repaint();
			}
			else if (src instanceof SetNameAction) {
				timeline.repaint();
			}
			else if (src instanceof SetUnitsAction) {
				updateControls();
			}

			frameTree.repaint(src.getChangedObjects(context, false));

			if (isRecordAudioMode() && src instanceof AddAction) {
				AddAction.AddType type = ((AddAction) src).getType();
				if (type != AddAction.AddType.AUDIO) {
					return;
				}
			}
		
			if (isCaptureMode() && src instanceof AddAction) {
				AddAction.AddType type = ((AddAction) src).getType();
				if (type != AddAction.AddType.CAPTURE && type != AddAction.AddType.AUDIO) {
					setEditMode();
				}
			}

			if (!isCaptureMode() && src instanceof AddAction
					&& getVisualCanvasPanel().getMode() != VisualCanvasPanel.FREEHAND_MODE
					&& getVisualCanvasPanel().getMode() != VisualCanvasPanel.POLYGON_MODE
					&& getVisualCanvasPanel().getMode() != VisualCanvasPanel.SHAPE_MODE) {
					MiscAWT.invokeLater(new Runnable() {
						public void run() {
							setEditMode();
							if (getVisualCanvasPanel() != null) {
								getVisualCanvasPanel().getContentPanel().requestFocus();
							}
						}
					});
			}
			
			// A canvas resize makes the camera capture at the current canvas's new size.
			if (src instanceof ResizeCanvasAction) {
				capturePanel.setCaptureDimension(new Dimension(getCanvas().getWidth(), getCanvas().getHeight()));
			}			
		} // end evaluate
	}; // end ActionManagerListener

	/**
	 * Stops playback, shows the capture card, starts the camera preview and resets the canvas
	 * tool; always returns true.
	 */
	public boolean setCameraMode() {
		stopPlayback();
		
		setMode("CAPTURE_MODE");
		
		capturePanel.startPreviewing();
		
		inspector.updateSheet();

		updateControls();

		getVisualCanvasPanel().setMode(VisualCanvasPanel.DEFAULT_MODE);
		
		return true;		
	}	

	/**
	 * The camera preview is stopped only when no time lapse is recording, so a time lapse keeps
	 * capturing while the user edits.
	 */
	public void setEditMode() {
		if (!isDoingTimeLapse()) {
			capturePanel.stopPreviewing(!isDoingTimeLapse());
		}
		setMode("DEFAULT_APPLICATION_FRAME_MODE");

		updateControls();

		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			vcp.setMode(VisualCanvasPanel.DEFAULT_MODE);
		}
		inspector.updateSheet();
	}

	/**
	 * Counts as busy while the controller is missing (before the constructor creates it) or while
	 * playback runs.
	 */
	@Override
	public boolean isReallyBusy() {
		if (controller == null || controller.isRunning())
			return true;

		return super.isReallyBusy();
	}
	
	/**
	 * Checks to see if there is room at the current time to add a recording
	 * If not, this throws an error dialog and throws a UserCancelledException.
	 * @param isRecording - true if you are adding a recording, false if you are adding a file
	 */
	public void checkSpaceForNewAudio(boolean isRecording) {
		VisualTreeAnimation animation = (VisualTreeAnimation) getDocumentNodeRoot();
		
		double currentTime = getAudioInsertionTime();
		
		double duration = isRecording ? 1 : 0;
		

		// find an existing track for us to add to
		for (int i = animation.getAudioTrackCount() - 1; i >= 0; i--) {
			AudioTrack track = animation.getAudioTrack(i);
			if (JTimeline.proofInsertion(track, null, currentTime, duration)) {
				return; // success!
			}

		}
		
		// if we get here, we have failed.
		if (isRecording) {
			MessageDialog.showErrorDialog(this, Strings
					.Get("AudioError.noRoomForRecording"));
		} else {
			MessageDialog.showErrorDialog(this, Strings
					.Get("AudioError.noRoomForFile"));
		}
		// always throw. We need to interrupt the flow.
		throw new UserCancelledException();
	}
	
	/**
	 * Checks for room on the calling thread, then downloads on a thread named after the file and
	 * adds the downloaded copy to track 0, allowing other tracks. Failures are printed and the
	 * task is always finished.
	 */
	public void addAudioFile(ExtendedURL url, final String name) {
		checkSpaceForNewAudio(false);
		
		// if we get here, there was space
		final ExtendedURL url2 = url;
		Thread t = new Thread("Downloading: " + name) {
			@Override
			public void run() {
				TaskDescription td = createTaskDescription(name, Strings
						.Get("LibraryDownloadingFileDialogTitle"));
				try {
					File f = MiscIO
							.downloadURLToTempFile(url2.getAuthenticatingURL(), td);
					addAudioFile(f, url2.getName(), 0, true);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				} finally {
					td.finish();
				}
			}
		};
		t.start();
	}

	/**
	 * Requires at least one canvas, otherwise a NonReportableException is thrown. A null file
	 * opens an audio file dialog; cancelling it adds nothing. An AudioEntry that cannot be built
	 * is logged and reported with the file name; failures while adding are only logged.
	 */
	public void addAudioFile(File file, String name, int requestedTrackIndex, boolean tryOtherTracks) {
		VisualCanvasGroup visualRoot = getVisualRoot();

		if (visualRoot.getAllCanvases() == null || visualRoot.getAllCanvases().length == 0) {
			throw new NonReportableException(Strings.Get("AudioErrorNoFrames"));
		}
		
		if (file == null) {
			file = MiscFileDialog.openFileDialog(null,
					this, AudioUtilities.getFilenameFilter(),
					Strings.Get("AudioFileDialogTitle"));

			if (file == null) {
				return;
			}
		}

		AudioEntry e;
		
		try {
			e = new AudioEntry(file);
			if (name != null) {
				e.setName(name);
			}
		} catch (Exception ex) {
			ErrorManager.println(ex);
			throw new NonReportableException(Strings.Get("AudioError1", file
					.getName()));
		}

		try {
			addAudioEntry(e, file, false, true, requestedTrackIndex, tryOtherTracks);
		} catch(RuntimeException ex) {
			ErrorManager.println(ex);
		}
	}

	public void addAudioEntry(AudioEntry e, File file, boolean matchDuration, boolean selectNewAudio, int requestedTrackIndex, boolean tryOtherTracks) {
		addAudioEntry(getAudioInsertionTime(), e, file, matchDuration, selectNewAudio, requestedTrackIndex, tryOtherTracks);
	}

	/**
	 * Sets the start time and runs the add plan; a null action ID means the plan failed, and a
	 * RuntimeException with a localized message (naming the file when there is one) is thrown.
	 */
	public void addAudioEntry(double insertionTime,
			AudioEntry e, File file, boolean matchDuration, boolean selectNewAudio, int requestedTrackIndex, boolean tryOtherTracks) {
		e.setStartTime(insertionTime);
		
		String actionID = createAddAudioAction(e, matchDuration, selectNewAudio, requestedTrackIndex, tryOtherTracks);
		
		if (actionID == null) {
			if (file == null) {
				throw new RuntimeException(Strings.Get("AudioError2"));
			} else {
				throw new RuntimeException(Strings.Get("AudioError3", file
						.getName()));
			}
		}
	}

	/**
	 * The earliest selected canvas or scene gives the start time. Without one, the timeline time
	 * is used, moved to the start of the last canvas when it is at or past the end. Example: a 10
	 * s animation whose last canvas starts at 8 s, with the timeline at 10 s, gives 8.
	 */
	public double getAudioInsertionTime() {		
		DocumentNode[] selectedVisual = getSelectionModel().getSelection(
				VisualCanvas.class, VisualCanvasGroup.class);
		
		Arrays.sort(selectedVisual, new VisualTreeAnimation.VisualComparator());
		
		VisualCanvasGroup visualRoot = getVisualRoot();
		
		if (selectedVisual.length > 0) {
			if (selectedVisual[0] instanceof VisualCanvas) {
				return visualRoot.getStartTimeOfCanvas((VisualCanvas) selectedVisual[0]);
			} else if (selectedVisual[0] instanceof VisualCanvasGroup) {
				return visualRoot.getStartTimeOfGroup((VisualCanvasGroup) selectedVisual[0]);
			}
		}

		double selectedTime = timeline.getSelectedTime();
		
		if (selectedTime >= timeline.getDuration()) {
			VisualCanvas last = visualRoot.getLastCanvas();
			
			if (last != null) {
				selectedTime = visualRoot.getStartTimeOfCanvas(last);
			}
		}
		return selectedTime;
	}

	@Override
	protected void pasteAudioEntry(AudioEntry e) {
		// The pasted clone starts at the timeline time, is selected and keeps its duration.
		createAddAudioAction(timeline.getSelectedTime(), (AudioEntry) e.cloneNode(), false);
	}

	/**
	 * Plans and validates the audio addition. When validation finds exactly one collision, with a
	 * track or with a scene boundary, the entry is set to loop and clipped, and the user must
	 * confirm; refusing throws UserCancelledException. A PlanException is relayed to the user and
	 * null is returned, as it is for a LockedException.
	 */
	private String createAddAudioAction(AudioEntry e, boolean matchDuration, boolean selectNewAudio, int requestedTrackIndex, boolean tryOtherTracks) {
		DocumentEditor docEditor = getDocumentEditor();
		Plan plan = null;
		try {
			plan = AnimationRules.get().createAddAudioPlan(getDocumentNodeRoot().getDocument(), e, matchDuration, selectNewAudio, requestedTrackIndex, tryOtherTracks);
			
			List<AnimationRules.PlanException> problems = AnimationRules.get()
				.validate(plan, getDocumentNodeRoot().getDocument());
			

			if (problems.size() == 1 && problems.get(0) instanceof AnimationRules.AudioCollisionException) {
				// a single collision: loop and clip the audio, then ask the user to confirm
				e.setLooping(true);
				AnimationRules.AudioCollisionException ace = (AnimationRules.AudioCollisionException) problems.get(0);
				ace.clipAudio(e.getID());
				boolean goAhead = MessageDialog.showWarningDialog(docEditor
						.getRootFrame(), Strings
						.Get("AudioError.clippedAudio"), true);
				if (!goAhead) {
					throw new UserCancelledException();
				}
			} else if (problems.size() == 1 && problems.get(0) instanceof FramesAnimationRules.AudioSceneCollisionException) {
				e.setLooping(true);
				FramesAnimationRules.AudioSceneCollisionException ace = (FramesAnimationRules.AudioSceneCollisionException) problems
						.get(0);
				ace.clipAudio();
				boolean goAhead = MessageDialog.showWarningDialog(docEditor
						.getRootFrame(), Strings
						.Get("AudioError.clippedAudio"), true);
				if (!goAhead) {
					throw new UserCancelledException();
				}
			}
			return plan.execute(getDocumentEditor(), null);
		} catch (AnimationRules.PlanException planEx) {
			Vector<AnimationRules.PlanException> list = new Vector<AnimationRules.PlanException>();
			list.add(planEx);
			AnimationRules.get().relayExceptions(this, list);
		} catch (LockedException lockedEx) {
			lockedEx.printStackTrace();
		}
		return null;
	}

	/**
	 * Places the entry at startTime, selects it and starts with track 0 while allowing other
	 * tracks.
	 */
	private String createAddAudioAction(double startTime, AudioEntry e, boolean matchDuration) {
		e.setStartTime(startTime);
		return createAddAudioAction(e, matchDuration, true, 0, true);
	}

	/**
	 * Uses the visual root's size, replacing each non-positive dimension with the size preset's.
	 * Example: a root reporting 0 by 0 gives the preset's full size.
	 */
	public Dimension getDefaultDimension() {
		VisualCanvasGroup visualRoot = getVisualRoot();

		Dimension pd = MoviePreference.getDefaultDimension(getSizeMode());
		int w = -1;
		int h = -1;

		if (visualRoot != null) {
			w = visualRoot.getWidth();
			h = visualRoot.getHeight();
		}

		if (w <= 0) {
			w = pd.width;
		}
		if (h <= 0) {
			h = pd.height;
		}

		return new Dimension(w, h);
	}

	@Override
	public boolean isCaptureMode() {
		// Written with the literal first so a null mode gives false; isRecordAudioMode below calls
		// equals on getMode() and needs a non-null mode.
		return "CAPTURE_MODE".equals(getMode());
	}

	@Override
	public boolean isRecordAudioMode() {
		return getMode().equals("RECORD_AUDIO_MODE");
	}

	public DVCapturePanel getCapturePanel() {
		return capturePanel;
	}
	
	/**
	 * Registered on each preview panel by loadDocument; a change of the canvas property refreshes
	 * the controls.
	 */
	PropertyChangeListener vcpListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals("VisualCanvas Property")) {
				updateControls();
			}
		}

	};
	
	@Override
	public boolean supportsTabbedDocuments() {
		return false;
	}
	
	/**
	 * Called on a worker thread from actionListener. The export dialog is shown on the event
	 * dispatch thread and the make action is re-enabled in finally, whether the dialog completes
	 * or throws.
	 */
	public void exportAnimation() {
		VisualTreeAnimation animation = (VisualTreeAnimation) getDocumentNodeRoot();
		
		Animation toExport = animation.new ExportableAnimation();

		final AnimationExportHandler exportHandler = new AnimationExportHandler(this, toExport, getDocumentNodeRoot()
				.getDocument().getDocumentLock(), 10);
		Runnable exportRunnable = new Runnable(){
			public void run(){
				try {
					exportHandler.showDialog();
				} finally {
					actions.makeAnimation.setEnabled(true);
				}
			}
		};
		SwingUtilities.invokeLater(exportRunnable);
	}
	
	/**
	 * Mac skips the window icon; elsewhere the loaded image is also stored in a shared static
	 * field for use by other frames.
	 */
	protected void setIconImage() {
		if (!OSTricks.usingMac) {
			Image appIcon = Tech4Learning.getImage("frames/resources/appicon.png");
			Tech4Learning.frameIconImage = appIcon;
			setIconImage(Tech4Learning.frameIconImage);
		}
	}

	@Override
	public Inspector getInspector() {
		return inspector;
	}

	@Override
	public LocalizedMenu getObjectMenu() {
		return optionsMenu;
	}
	
	/**
	 * Stops a time lapse, returns to edit mode, clears the preview canvas and selection controls,
	 * and removes the document editors.
	 */
	@Override
	protected void closeProject() {
		if (isDoingTimeLapse()) {
			inspector.cameraInspectorSheet.stopCapture();
		}
		
		setEditMode();

		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			vcp.setCanvas(null);
		}

		unselectControls();

		documentManager.removeAllDocumentEditors();

		repaint();
	}
	
	/**
	 * Repaint router installed on each document editor by loadDocument: audio entries and tracks
	 * repaint the timeline, everything else goes to the preview panel's repaintable. All methods
	 * expect a preview panel to exist.
	 */
	private Repaintable repaintable = new Repaintable() {
		public Rectangle getBounds(Object[] items) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			
			return vcp.getRepaintable().getBounds(items);
		}
		
		public void repaint(Object item) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();

			if (item instanceof AudioEntry || item instanceof AudioTrack) {
				timeline.repaint();
			} else {
				vcp.getRepaintable().repaint(item);
			}
		}
		
		// The whole array is still passed to the panel after any timeline repaints caused by audio
		// items in it.
		public void repaint(Object[] items) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			
			for (int i = 0; i < items.length; i++) {
				if (items[i] instanceof AudioEntry || items[i] instanceof AudioTrack) {
					timeline.repaint();
				} 
			}

			vcp.getRepaintable().repaint(items);
		}
		
		public void repaint(Rectangle rect) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			vcp.getRepaintable().repaint(rect);
		}
		
		public void repaintAll() {

			VisualCanvasPanel vcp = getVisualCanvasPanel();
			vcp.getRepaintable().repaintAll();
			timeline.repaint();				
		}
	
	};




	/**
	 * Only animations are supported: other node types are logged and then fail the cast with
	 * ClassCastException.
	 */
	@Override
	public VisualTreeAnimation convertNodeToApplicationFormat(DocumentNode node, String name, OpenDocumentJob openDocJob) {
		if (!(node instanceof VisualTreeAnimation)) {
			System.err.println("Unsupported class type: " + node.getClass().getName());
		}
		return (VisualTreeAnimation)node;
	}

	/**
	 * Replaces this window's document. A null document becomes a blank animation with one default
	 * canvas, marked with DEFAULT_EMPTY_DOC. A new action manager, FRSelectionModel, document
	 * editor and preview panel are created and wired with listeners, the editor replaces any
	 * existing one, the first frame is selected and shown, dirty canvases are cached, and the
	 * window is shown later. Returns false when the document manager refuses the editor.
	 */
	@Override
	public boolean loadDocument(VisualTreeAnimation doc, OpenDocumentJob job) {
		if (!getDocumentManager().canAddDocumentEditor()) {
			return false;
		}

		String name = null;

		if (doc == null) {
			// Create new document
			VisualTreeAnimation blankAnimation = new VisualTreeAnimation(3);
			VisualCanvas blankFrame = createDefaultCanvas();
			blankAnimation.getVisualCanvasGroup().add(blankFrame);
			blankAnimation.setTransientValue(DEFAULT_EMPTY_DOC, Boolean.TRUE);
			doc = blankAnimation;
		} else {
			// Loaded documents lose scroll bars and button behaviour before AnimationRules imports
			// them.
			filterUnsupportedFeatures(doc);
			
			AnimationRules.get().importAnimation(doc);
		}

		if (name == null && doc != null) {
			name = doc.getName();
		}
		
		
		CollaborationGroup collaborationGroup = null;
		if (job != null) {
			collaborationGroup = job.getCollaborationGroup();
		}
		if (collaborationGroup == null) {
			// Create a collaboration group for this document
			collaborationGroup = new LocalCollaborationGroup();
		}

		// Install an action manager for the new document
		
		ActionManager actionManager = new ActionManager(collaborationGroup);
		// Runs before each action on this document, so playback always stops before the document
		// changes.
		actionManager.addPreActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent a) {
				stopPlayback();
			}
		});
		actionManager.addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent event) {
				com.t4l.action.Action a = event.getSourceAction();
				if (a instanceof AddToMultipleAction) {
					refreshTreeForAddToMultiple();
				}
			}
			// Reloads the frame tree model, keeping the rows that were expanded
			private void refreshTreeForAddToMultiple() {
				int c = frameTree.getRowCount();
				int ctr = 0;
				for (int i = 0; i < c; i++) {
					if (frameTree.isExpanded(i)) {
						ctr++;
					}
				}
				TreePath[] expanded = new TreePath[ctr];
				ctr = 0;
				for (int i = 0; i < c; i++) {
					if (frameTree.isExpanded(i)) {
						expanded[ctr++] = frameTree.getPathForRow(i);
					}
				}
				MiscAWT.runInEventDispatchThread(true, new Runnable() {
					public void run() {
						DefaultTreeModel treeModel = (DefaultTreeModel)frameTree.getModel();
						treeModel.reload();
					}
				});
				for (int i = 0; i < expanded.length; i++) {
					int r = frameTree.getRowForPath(expanded[i]);
					if (r != -1) {
						frameTree.expandRow(r);
					}
				}
			}
		});
		actionManager.addActionListener(new AddActionListener(this));

		collaborationService = new CollaborationClient(this, collaborationGroup);

		// Create a document editor for the animation
		PreferenceManager docPrefs = new PreferenceManager("FR Doc Properties", new Properties());
		FRDocumentEditor docEditor = new FRDocumentEditor(null, getDocumentManager(),
				new FRSelectionModel(),
				actionManager,
				docPrefs, null, null, null);

		// Create a preview panel for the editor
		FRPreview vcp = new FRPreview(this, docEditor);

		vcp.getContentPanel().addFocusListener(focusListener);
		vcp.getContentPanel().addMouseListener(doubleClickListener);

		vcp.addPropertyChangeListener(vcpListener);
		vcp.setShowNodeHandles(nodeHandlesItem.isSelected());
		vcp.setShowPaintHandles(fillHandlesItem.isSelected());

		// The document value "rulers visible" must be the string "true" for rulers to show;
		// anything else, including null, hides them.
		String s = (String)doc.getValue("rulers visible");
		vcp.setRulersVisible("true".equals(s));

		docEditor.setRepaintable(repaintable);

		docEditor.setVisualCanvasPanel(vcp);

		// Switching the panel into a freehand, polygon or shape mode brings back the default
		// inspector view.
		vcp.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				VisualCanvasPanel vcp = getVisualCanvasPanel();
				if (evt.getPropertyName().equals("mode") &&
					(
						vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE ||
						vcp.getMode() == VisualCanvasPanel.POLYGON_MODE ||
						vcp.getMode() == VisualCanvasPanel.SHAPE_MODE)) {
					inspector.setMode(FRInspector.Mode.DEFAULT);
				}
			}
		});

		// If the job was provided and contains a valid file,
		// set up saving
		if (job != null) {
			// A save model is set only for a writable job file. Documents whose suffix is not
			// F5D_FILE, or that isVB2Doc recognises, are forced dirty so they count as unsaved
			// from the start.
			if(job.getFile() != null) {
				if(job.getFile().canWrite()) {
					docEditor.setSaveModel(new DocumentEditor.FileSaveModel(docEditor, job.getFile()));

					String suffix = MiscIO.getSuffix(job.getFile());
					if (isVB2Doc(job.getFile()) || !suffix.equals(Tech4Learning.F5D_FILE)) {
						actionManager.setForcedDirty(true);
					}
				}
			}
		}
		if (name != null) {
			docEditor.setName(doc.getName());
		}

		actionManager.setDocumentEditor(docEditor);

		// After each action, if the canvas on display is not from the current document, the first
		// canvas is selected; otherwise selected nodes whose document differs from the current one
		// are dropped.
		actionManager.addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				validateSelectionAfterAction();
			}
			private void validateSelectionAfterAction() {
				if (getDocumentNodeRoot() == null ||
					getCanvas() == null) {
					return;
				}

				Document currentDocument = getDocumentNodeRoot().getDocument();

				if (getCanvas().getDocument() != currentDocument) {
					VisualCanvas firstCanvas = getDocumentNodeRoot().getVisualCanvasGroup().getFirstCanvas();
					getSelectionModel().setSelection(new DocumentNode[] {firstCanvas});
					return;
				}

				DocumentNode[] oldSelection = getSelectionModel().getSelection();
				List<DocumentNode> newSelection = Lists.newArrayList();
				boolean needToReset = false;
				for (DocumentNode node : oldSelection) {
					if (node.getDocument() != currentDocument) {
						needToReset = true;
					} else {
						newSelection.add(node);
					}
				}
				if (needToReset) {
					getSelectionModel().setSelection(newSelection.toArray(new DocumentNode[0]));
				}

			}
		});


		// Add document to document manager
		getDocumentManager().removeAllDocumentEditors();

		if (!getDocumentManager().addDocumentEditor(docEditor)) {
			return false;
		}
		getDocumentManager().setSelectedDocumentEditor(docEditor);
		getDocumentManager().getRootFrame().requestFocus();

		// The first frame is selected before the timeline and storyboard receive the animation,
		// and selected again as the single selection after the canvas is shown.
		VisualCanvas firstFrame = doc.getVisualCanvasGroup().getCanvas(0);
		docEditor.getSelectionModel().setSelection(new DocumentNode[] {firstFrame});

		// The collaboration group is resumed only after the editor is installed.
		collaborationGroup.resume();


		docEditor.setDocument(doc.getDocument());
		timeline.setVisualTreeAnimation(doc);
		storyboard.setVisualTreeAnimation(doc);

		frameTree.reloadAnimation();
		timeline.revalidate();

		vcp.setCanvas(firstFrame);

		vcp.updateZoom();

		if (firstFrame != null) {
			docEditor.getSelectionModel().setSingleSelection(firstFrame);
		}


		// Cache frames
		VisualCanvas[] c = doc.getVisualCanvasGroup().getCanvases();
		TaskDescription taskDescription = createTaskDescription( Strings.Get("Frames.loading.cachingMessage"),  "Frames.loading.cachingTitle");
		taskDescription.setIndeterminate(false);
		taskDescription.setMaximum(c.length);
		taskDescription.setCancellable(false);
		try {
			for (int i = 0; i < c.length; i++) {
				taskDescription.setProgress(i);
				if (c[i].isDirty()) {
					c[i].uncache();
					c[i].cache();
				}
			}
		} finally {
			taskDescription.finish();
		}


		// Packing and showing are queued so they run after the current event.
		MiscAWT.invokeLater(new VisibilityRunnable(this, true));


		updateControls();
		return true;

	}

	static class VisibilityRunnable implements Runnable {
		Window w;
		boolean pack;
		VisibilityRunnable(Window w, boolean pack) {
			this.w = w;
			this.pack = pack;
		}
		public void run() {
			if (pack) {
				w.pack();
			}
			w.setVisible(true);
		}
	}

	/**
	 * Null when no document is loaded, so callers check before use.
	 */
	public VisualCanvasGroup getVisualRoot() {
		VisualTreeAnimation anim = getDocumentNodeRoot();
		if (anim == null) {
			return null;
		}
		return anim.getVisualCanvasGroup();
	}

	/**
	 * Takes the selection from the timeline or storyboard when one of them had focus and adds the
	 * audio lying inside selected scenes. Mixed canvases and scenes, or any audio, are copied as a
	 * new animation whose items are shifted so the earliest starts at 0, each audio clip on the
	 * same track index. Example: a canvas at 4 s and audio at 5 s give an audio copy at 1 s. Other
	 * selections use the base copy.
	 */
	@Override
	public void copySelection(boolean deleteAfterCopy) {
		// Get selected frames, etc. from timeline or storyboard
		grabSelectionFromTimelineOrStoryboard(true);
		selectAudioAccompanyingScene();

		DocumentEditor docEditor = getDocumentEditor();
		DocumentNode[] selection = DocumentNodeUtils.sort(docEditor.getSelectionModel().getSelection());
		DocumentNode[] copyableSelection = DocumentNodeUtils.filterRootObjects(selection);
		
		int canvasCount = 0;
		int audioCount = 0;
		int canvasGroupCount = 0;
		VisualCanvasGroup visualRoot = getVisualRoot();
		double startTime = Double.MAX_VALUE;
		double endTime = 0;
		// A TreeSet ordered by VisualComparator, so visual nodes are copied in timeline order and
		// nodes the comparator treats as equal appear once.
		SortedSet<DocumentNode> visualNodes = new TreeSet<DocumentNode>(new VisualTreeAnimation.VisualComparator());
		Vector<AudioEntry> audioNodes = new Vector<AudioEntry>();
		for (int a = 0; a < copyableSelection.length; a++) {
			double start;
			if (copyableSelection[a] instanceof VisualCanvas) {
				canvasCount++;
				VisualCanvas canvas = (VisualCanvas) copyableSelection[a];
				start = visualRoot.getStartTimeOfCanvas(canvas);
				startTime = Math.min(startTime, start);
				endTime = Math.max(endTime, canvas.getDuration() + start);
				visualNodes.add(canvas);
			}
			else if (copyableSelection[a] instanceof VisualCanvasGroup) {
				canvasGroupCount++;
				VisualCanvasGroup group = (VisualCanvasGroup) copyableSelection[a];
				start = visualRoot.getStartTimeOfGroup(group);
				startTime = Math.min(startTime, start);
				endTime = Math.max(endTime, group.getDuration() + start);
				visualNodes.add(group);
			}
			else if (copyableSelection[a] instanceof AudioEntry) {
				audioCount++;
				AudioEntry e = (AudioEntry) copyableSelection[a];
				startTime = Math.min(startTime, e.getStartTime());
				endTime = Math.max(endTime, e.getDuration() + e.getStartTime());
				audioNodes.add(e);
			}
		}
		
		// If canvas and groups are selected together, or if audio is selected, 
		// copy as a whole animation
		if ((canvasCount > 0 && canvasGroupCount > 0) || audioCount > 0) {
			VisualTreeAnimation anim = new VisualTreeAnimation( getDocumentNodeRoot().getAudioTrackCount());
			for (AudioEntry orig : audioNodes) {
				AudioEntry copy = (AudioEntry)orig.cloneNode();
				copy.setStartTime(copy.getStartTime() - startTime);
				AudioTrack audioTrack =(AudioTrack)orig.getParent();
				int index = audioTrack.getParent().getIndex(audioTrack);
				((AudioTrack)anim.getChildAt(index)).add(copy);
			}
			for (DocumentNode orig : visualNodes) {
				DocumentNode copy = orig.cloneNode();
				anim.getVisualCanvasGroup().add(copy);
			}
			ClipboardManager.postClipboardContents(anim, this, false);
			if (deleteAfterCopy) {
				delete(false);
			}
		} else {
			super.copySelection(deleteAfterCopy);
		}
		
	}

	@Override
	public VisualTreeAnimation getDocumentNodeRoot() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor != null && docEditor.getDocument() != null) {
			return (VisualTreeAnimation)docEditor.getDocument().getRoot();
		} else {
			return null;
		}
	}


	/**
	 * At most five windows may be open. The file dialog runs on the event dispatch thread while a
	 * worker waits with the menu bar disabled; cancelling throws UserCancelledException on that
	 * worker, ending it.
	 */
	protected void open() {
		int openDocs = WindowManager.getOpenWindowCount();
		if (openDocs >= 5) {
			MessageDialog.showErrorDialog(this, Strings.Get("OpeningExceedingMaxError"));
			return;
		}

		Thread t = new Thread() {
			@Override
			public void run() {
				mb.setEnabled(false);
				final File[] good = new File[] {null};
				MiscAWT.runInEventDispatchThread(true, new Runnable() {
					public void run() {
						good[0] = MiscFileDialog.openFileDialog(null, FRWindow.this, Tech4Learning.getFRVBDFileFilter(), Strings.Get("FRFiles"));
					}
				});
				mb.setEnabled(true);
				if (good[0] == null) {
					throw new UserCancelledException();
				}

				open(good[0]);
			}

		};
		t.start();
	}
	/**
	 * Adds each direct file of a folder that the image or graphic filters accept as a new frame;
	 * hidden files, subfolders and the index icon file are skipped, and files that fail to load
	 * are printed and skipped. Names are sorted with NaturalFileComparator, except for folders
	 * that supply their own per-file names, which keep their listed order. A non-directory throws
	 * IllegalArgumentException.
	 */
	private String addFolder(File folder, boolean returnAction) {
		if (!folder.isDirectory()) {
			throw new IllegalArgumentException("This method requires a directory.  The file \"" + folder.getName() + "\" is not a directory.");
		}
		Vector<VisualCanvas> v = new Vector<VisualCanvas>();
		File [] files = folder.listFiles();
		TaskDescription taskDescription = createTaskDescription(0, 100, Strings.getDefaultStrings().get("LoadingFiles"), Strings.Get("OpeningFolderDialogTitle"));
		taskDescription.setMaximum(files.length - 1);
		try {
			boolean sort = !(folder instanceof IPhotoAlbumFile);
			if (sort) {
				Arrays.sort(files, new NaturalFileComparator(true));
			}
			
			for (int a = 0; a < files.length; a++) {
				taskDescription.setProgress(a);
				taskDescription.checkCancellation();
				if (files[a].isHidden() ||
					files[a].isDirectory() ||
					FileLabel.INDEX_ICON.equals(files[a].getName())) {
					continue;
				}

				if (ImageUtilities.getFilenameFilter().accept(files[a].getParentFile(), files[a].getName()) ||
					Tech4Learning.getGraphicFileFilter().accept(files[a].getParentFile(), files[a].getName()))
				{
					try {
						String name = null;
						if (folder instanceof IPhotoAlbumFile) {
							name = ((IPhotoAlbumFile)folder).getName(files[a]);
						}
						VisualCanvas vc = createCanvas(files[a], true, name, taskDescription);
						v.add(vc);
					} catch (Exception e) {
						// Files that cannot be loaded are skipped
						e.printStackTrace();
					}
				}

			}
			taskDescription.setIndeterminate(true);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.yield();
			}
	
			return addFramesOrGroups(v.toArray(new VisualCanvas[v.size()]), returnAction);
		} finally {
			taskDescription.finish();
		}

	}

	/**
	 * Hides both scroll bars on every scroll pane in the subtree (the visitor returns true to keep
	 * walking); a non-text-bubble group that is a button becomes clip art, checked only on the
	 * node passed in.
	 */
	protected void filterUnsupportedFeatures(DocumentNode m) {
		m.accept(new DocumentNodeInterface.Visitor() {
			public boolean visit(DocumentNode node) {
				if (node instanceof VisualScrollPane) {
					((VisualScrollPane)node).setHorizontalScrollBarVisible(false);
					((VisualScrollPane)node).setVerticalScrollBarVisible(false);
				}
				return true;
			}
		});
		if (m instanceof VisualGroup && !VisualMemberUtils.isTextBubble(m)) {
			if (((VisualGroup)m).isButton()) {
				((VisualGroup)m).setButton(false);
				((VisualGroup)m).setClipArt(true);
			}
		}

	}

	/**
	 * Without a canvas on display each member becomes its own frame. Otherwise members are
	 * resized, unsupported ones rasterised, and each is unlocked, unprotected and made
	 * non-cloneable. Clip art is rasterised large enough to cover the canvas, keeping its aspect
	 * ratio: on an 800 by 600 canvas, a 200 by 100 group becomes 1200 by 600. A single shape is
	 * never resized by the base add.
	 */
	@Override
	public void add(VisualMember[] member, Point2D loc, AddAction.AddType type, boolean center, boolean resize, boolean transparent, TaskDescription taskDescription) {
		if( getCanvas() == null ) {
			addAsCanvases(member, taskDescription);
			return;
		} else {
			resizeComponents( member, type, false );
			for( int a = 0; a < member.length; a++ ) {
				if( !isMemberSupported( member[a] ) ) {
					final boolean wasClipart = (member[a] instanceof VisualGroup) && ((VisualGroup)member[a]).isClipArt();

					if (wasClipart) {
						// Rasterize clip art at a size that covers the canvas, keeping its aspect ratio
						Rectangle2D newBounds = getCanvas().getBounds();
						if( member[a].getWidth() >= member[a].getHeight() ) {
							newBounds = new Rectangle2D.Double(0,0,
								newBounds.getHeight() * member[a].getWidth() / member[a].getHeight(),
								newBounds.getHeight());
						} else {
							newBounds = new Rectangle2D.Double(0,0,
								newBounds.getWidth(),
								newBounds.getWidth() * member[a].getHeight() / member[a].getWidth());
						}
						member[a] = rasterizeVisualMember(member[a], newBounds);
						((VisualImage)(member[a])).setWasClipart(true);
					} else {
						member[a] = rasterizeVisualMember(member[a], null);
					}
				}
				filterUnsupportedFeatures(member[a]);
	
				member[a].setLocked(false);
				member[a].setProtected(false);
				member[a].setCloneable(false);
			}
	
			if (taskDescription != null) {
				taskDescription.checkCancellation();
			}
			if (member.length == 1 && (member[0] instanceof VisualShape)) {
				resize = false;
			}
			super.add(member, loc, type, center, resize, transparent, taskDescription);
		}

	}

	/**
	 * Builds one cached canvas per member through the page importer; progress has one step per
	 * member plus one, and cancellation throws before anything is added.
	 */
	public void addAsCanvases(VisualMember[] member, TaskDescription taskDescription) {
		if (taskDescription != null) {
			taskDescription.setIndeterminate(false);
			taskDescription.setMaximum(member.length + 1);
		}
		VisualCanvas[] vc = new VisualCanvas[member.length];

		for (int i = 0; i < member.length; i++) {
			if (taskDescription != null) {
				taskDescription.checkCancellation();
				taskDescription.setProgress(i + 1);
			}

			// Make a single page.
			VisualMember m = member[i];
			vc[i] = getPageImporter().getNewCanvasForMember(m, m.getName(), true);
			vc[i].cache();
		}

		if (taskDescription != null && taskDescription.isCancelled()) {
			throw new UserCancelledException();
		}

		if (taskDescription != null) {
			taskDescription.setIndeterminate(true);
		}

		addFramesOrGroups(vc, false);
	}

	/**
	 * Does nothing without a root or when its width or height is zero; images and other members
	 * have separate rules.
	 */
	protected void resizeComponents( VisualComponent[] c, AddAction.AddType type, boolean checkPrefs ) {
		VisualCanvasGroup visualRoot = getVisualRoot(); 
		if (visualRoot == null) {
			return;
		}
		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();
		if( w == 0 || h == 0 ) {
			return;
		}

		for( int a = 0; a < c.length; a++ ) {
			if( c[a] instanceof VisualImage ) {
				resizeImage( (VisualImage)c[a], type, checkPrefs );
			} else if( c[a] instanceof VisualMember ) {
				resizeMember( (VisualMember)c[a], type );
			}
		}
	}

    /**
     * Pasted members keep their size; scroll panes and text boxes are untouched. Unlocked members
     * are scaled, up or down, so their longer side is half the canvas's shorter side, keeping the
     * top-left corner. Example: an 800 by 600 canvas gives 300, so a 100 by 50 member becomes 300
     * by 150.
     */
    private void resizeMember(VisualMember m, AddAction.AddType type) {
        if (type == AddAction.AddType.PASTED) return;
    	VisualCanvasGroup visualRoot = getVisualRoot();
    	if (visualRoot == null) return;
        int w = visualRoot.getWidth();
        int h = visualRoot.getHeight();
        double max = (w >= h ? h * .5 : w * .5);
        if (m instanceof VisualScrollPane ||
        	m instanceof VisualTextBox)
            return;
        double ratio = 1d;
        boolean locked = m.isLocked();
        if (!locked) {
            Rectangle2D mbounds = m.getBounds();
            ratio = max / Math.max(mbounds.getWidth(), mbounds.getHeight());
           mbounds.setFrame(mbounds.getX(), mbounds.getY(), mbounds.getWidth() * ratio,
                mbounds.getHeight() * ratio);
            m.setBounds(mbounds);
        }
    }

    public View getView() {
        return view;
    }
    
    /**
     * A null view throws, an unchanged view returns at once, and a new one is stored in the
     * roaming preference before layout and controls are refreshed.
     */
    public void setView(View view) {
        if (view == null) throw new NullPointerException();
        if (this.view.equals(view)) return;
        this.view = view;
        PreferenceManager.roaming.setString(ViewPreference.LAST_USED_VIEW_PREF_KEY, view.toString());
        layoutGUI();
        updateControls();
    }
    
      /**
       * With checkPrefs, the scale-to-fit and proportional roaming preferences (both default true)
       * control scaleToFitInside; otherwise its default form is used.
       */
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


    /**
     * The target is the root's size, with the preset filling non-positive dimensions. An image is
     * scaled when it exceeds the target in either direction or when scale-to-fit is on, so with
     * the default preferences every image goes through createScaledImage. The same instance comes
     * back when not scaled, which createCanvas uses to tell whether resizing happened.
     */
    protected BufferedImage resizeImage(BufferedImage bi, boolean checkInImage) {
        VisualCanvasGroup visualRoot = getVisualRoot();
        Dimension d = MoviePreference.getDefaultDimension(getSizeMode());
        int w = d.width;
        int h = d.height;
        if (visualRoot != null) {
        int vw = visualRoot.getWidth();
        int vh = visualRoot.getHeight();
        if (vw > 0) w = vw;
        if (vh > 0) h = vh;
        }
        if (bi.getWidth() > w || bi.getHeight() > h ||
            PreferenceManager.roaming.getBoolean("Frames.scaleToFit", true)) {
		    boolean proportional =
				PreferenceManager.roaming.getBoolean("Frames.scaleProportionally", true);
			return ImageUtilities.createScaledImage(bi, w, h,
				proportional, checkInImage);
        }
        return bi;
    }

    /**
     * Resizes a canvas to the root's size (preset for non-positive values) and returns if it
     * already matches. Contents are scaled when scale-to-fit is on or the canvas is larger than
     * the target: proportionally fitted and centred, or stretched. Otherwise the ratio stays 1 and
     * contents are only centred: 640 by 480 into 800 by 600 shifts by 80 and 60. The new size is
     * then set and the canvas recached.
     */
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
            // w / 2 and h / 2 are integer divisions, so an odd target width such as 801 gives 400.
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
            if (wRatio < 1 || hRatio < 1) {
                ratio = Math.min(wRatio, hRatio);
            }
            float newW = (float) (vc.getWidth() * ratio);
            float newH = (float) (vc.getHeight() * ratio);
            RectangularTransform t = new RectangularTransform(
                    ratio, ratio, (w - newW) / 2f, (h - newH) / 2f);
            vc.transformContents(t);
        }


        vc.setWidth(w);
        vc.setHeight(h);
        vc.cache();
    }


    // creates a canvas holding the image or the imported page read from the file
    protected VisualCanvas createCanvas(File file, boolean cache, String defaultName, TaskDescription taskDescription) {

        // Image files become a canvas holding one VisualImage, sized to the resized image and then
        // to the frame size; other files are parsed and converted by the page importer. The
        // transient "source" value set on both kinds lets assignRecordedAttributes skip objects
        // that came from graphic files.
        String name = null;
        if (defaultName != null) name = defaultName;
        else name = MiscIO.getHumanReadableFileName(file);
        if (ImageUtilities.getFilenameFilter().accept(file.getParentFile(), file.getName())) {

            BufferedImage bi = ImageUtilities.createBufferedImage(file);
            if (bi == null) throw new NullPointerException();
            
            BufferedImage bi2 = resizeImage(bi, true);
            boolean resized = bi != bi2;
            bi = bi2;
            
            if (taskDescription != null)
                taskDescription.checkCancellation();

            String type = MiscIO.getFileType(file, true);
            boolean isJPEG = type.equals("jpeg") || type.equals("jpg");


            // MAKE THE MEMBER
            VisualImage vi = new VisualImage(bi, isJPEG);
            vi.setTransientValue("source", file);
            // The original file is recorded only when the image was not resized, so the stored
            // file matches the pixels.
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

            // The document's global image filter is set on the canvas only while it is cached,
            // then cleared, so the thumbnail shows the filtered look without the canvas keeping
            // the value.
            Object pf = getDocumentNodeRoot() == null ? null : getDocumentNodeRoot().
                    getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
            vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, pf);
            resizeCanvas(vc);
            vc.add(vi, true);
            if (taskDescription != null && taskDescription.isCancelled()) throw new UserCancelledException();

            if (cache) {
                vc.guaranteeThumbnail(null, 2.1474836E09F);
                vc.cache();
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
                // UserFriendlyException passes through, cancellation returns null, and any other
                // failure is logged and replaced by an IllegalArgumentException naming the file.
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
    
    /**
     * Reads a project file and either loads it (no document yet) or merges it into the current
     * one. Files isVB2Doc recognises are converted through VBAnimation first; a failed conversion
     * is printed and falls through to the regular parser. The first child group is renamed after
     * the file. Called on the event dispatch thread, the work runs on a new thread; otherwise it
     * runs inline.
     */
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
                    // A cancelled read returns null, which adds nothing; any other failure becomes
                    // a RuntimeException naming the file, with the original as cause.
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
        // Example: visuals lasting 10 s with audio ending at 12 s give an extension of 2 s; a last
        // frame of 2 s at timescale 600 gets cadence (4 × 600 + 1) = 2401.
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

		// extraInvalidIDs collects every visited ID and every new one, so nodes within one
		// imported tree never receive the same replacement. Only nodes whose ID already exists in
		// the existing document get a new one, and requestID may refuse an ID, so generation
		// repeats until one is accepted.
		if (extraInvalidIDs == null)
			extraInvalidIDs = new HashSet<Long>();
		
		long currentID = newElement.getID();
		extraInvalidIDs.add(currentID);
		DomDocument[] docs = {newElement.getDocument(), existingDocument};
		if (existingDocument.
				getObjectByID(currentID) != null) {
			long newID = currentID;
			newID = DocumentNodeUtils.
					generateUniqueID(newID, docs, extraInvalidIDs);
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
        // The visual track of the current document is not preserved.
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
        // Merges an animation: the last frame is extended to cover its audio, IDs are made unique,
        // AnimationRules imports it, and an import plan is built. A proxy canvas, wrapped in a
        // scene when the incoming animation has scenes, gives getInsertionPosition a sample of the
        // right kind. Scene collisions are clipped; for track collisions the entry from the
        // existing document is clipped, while two entries from the same document throw
        // TechnicalException. Resolved problems are removed and any left over throw.
        extendLastFrameToLastAudio(a);
        
		// Guarantee that IDs in the new document don't conflict
		// with existing IDs.
		guaranteeUniqueIDs(a, getDocumentNodeRoot().getDocument(), null);
		AnimationRules.get().importAnimation(a);
		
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
		for (int i = 0; i < ex.size(); i++) {
			if (ex.get(i) instanceof FramesAnimationRules.AudioSceneCollisionException) {
				FramesAnimationRules.AudioSceneCollisionException aec = (FramesAnimationRules.AudioSceneCollisionException) ex.get(i);
				try {
					aec.clipAudio();
				} catch (AnimationRules.PlanException ex2) {
					ErrorManager.println(ex.get(i));
					throw new RuntimeException();
				}
				// i-- keeps the loop index on the element that moved into the removed slot.
				ex.remove(i--);
			} else if (ex.get(i) instanceof AnimationRules.AudioCollisionException) {
				AnimationRules.AudioCollisionException ac = (AnimationRules.AudioCollisionException) ex.get(i);
				long[] ids = ac.getAudioIDs();
				try {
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
     

    /**
     * Wraps an image in a frame at the root's size, or the preset where the root reports none.
     * Camera frames are stretched to the canvas bounds and added as CAPTURE, optionally at the
     * end; other images go through the normal add.
     */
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
        // Adding a single transition next to an existing one replaces that transition. Members in
        // the selection are mapped to their canvases, and the last canvas or scene in timeline
        // order is checked: if it, or the canvas right after it, is a transition, a ReplaceAction
        // swaps in the new one.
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
        // A null canvas is replaced by createDefaultCanvas, which names and times it.
        if (c == null) {
            c = createDefaultCanvas();
        }
        return addFramesOrGroups(new DocumentNode[] {c}, typeCapture, returnAction, appendToEnd);
    }

    /**
     * Names blank frames from "blank_frame_counter": without an animation the number is 1; with
     * one, a missing counter becomes 1 and then 2. A new window's first frame is therefore named 1
     * and the next blank frame 2, continuing from there. The default duration is applied before
     * returning.
     */
    @Override
    public VisualCanvas createDefaultCanvas()
    {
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
    
    /**
     * Without a preview panel, the group passed in is replaced by a new named group using the
     * shared "new_group_counter".
     */
    public void addGroup(VisualCanvasGroup vcg)
    {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        VisualTreeAnimation animation = getDocumentNodeRoot();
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

    /**
     * Every overload of addFrameOrGroup and addFramesOrGroups ends in the four-argument version
     * below.
     */
    public String addFramesOrGroups(DocumentNode[] c, AddAction.AddType addType, boolean returnAction)
    {
        return addFramesOrGroups(c, addType, returnAction, false);
    }
    
    /**
     * Decides where new frames or scenes go. appendToEnd, or no selection at all, means the end of
     * the visual root; a selected member stands for its canvas. The last selected node in timeline
     * order is the anchor. When scenes are being added, a nested canvas anchor is replaced by its
     * group. The visible timeline or storyboard, else the frame tree's expansion state, decides
     * between inside and after a group.
     */
    private TreePosition getInsertionPosition(DocumentNode[] framesOrGroups, AddAction.AddType addType, boolean appendToEnd)
    {
        SelectionModel selectionModel = getSelectionModel();
        VisualCanvasGroup visualRoot = getVisualRoot();
        boolean containsScenes = false;
        for (DocumentNode t : framesOrGroups)
            if (t instanceof VisualCanvasGroup) containsScenes = true;
        if (appendToEnd) return TreePosition.forNewChild(visualRoot);
        DocumentNode[] selectedVisual = selectionModel.getSelection(VisualCanvas.class, VisualCanvasGroup.class);
        if (selectedVisual.length == 0)
        {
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
     * Loads a blank document first if none exists; a NEW_FRAME request stops there, since the
     * blank document already holds a frame. The position is computed on the calling thread. Cloned
     * and pasted nodes keep their durations, and every canvas is resized. With returnAction the
     * plan runs synchronously and its action ID (null on error) is returned; otherwise it runs off
     * the event dispatch thread and null is returned.
     */
    public String addFramesOrGroups(final DocumentNode[] c, final AddAction.AddType addType, boolean returnAction, final boolean appendToEnd)
    {
        if (getDocumentEditor() == null)
        {
            loadDocument(null, null);
            if (addType == AddAction.AddType.NEW_FRAME) return null;
        }
        final TreePosition insertionPoint = getInsertionPosition(c, addType, appendToEnd);
        if (addType != AddAction.AddType.CLONED && addType != AddAction.AddType.PASTED)
            setDefaultDuration(c);
        resizeCanvases(c);

        TaskDescription taskDescription = null;
        // No progress dialog is created for frames captured during a time lapse.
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
            MiscAWT.runOffEventDispatchThread(false, new FutureTask(future));
            return null;
        }
    }

    /**
     * Start time of nodes inserted at a position: a null sibling gives the parent group's start, a
     * canvas or scene sibling gives its end. Example: a sibling canvas starting at 3.0 s lasting
     * 0.5 s gives 3.5.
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
        throw new RuntimeException("unexpected condition");
    }

    /**
     * Moves audio carried by incoming canvases onto the first audio track with a free span
     * starting at the canvas's time, and clears the canvas's own audio value; when no track has
     * room the audio is not added. Times advance by each node's duration and scenes recurse.
     * Example: two 1.0 s canvases starting at 5.0 s place the second one's audio at 6.0 s.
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
                    canvas.setValue(AudioUtilities.KEY_AUDIO, null);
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
     * Canvases without both cadence and timescale get timescale 600 and a cadence from the
     * "Frames.frameTicks" preference: the default 0.5 gives (int)(0.5 × 600 + 0.5) = 300. A canvas
     * carrying audio then gets a cadence matching the audio: 2.3 long at timescale 600 gives
     * (int)(1380 + 0.5) = 1380.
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
     * A path ending in ".vbd" (case-sensitive) counts; image and movie files never do. Any other
     * file counts when its first byte is 'P' and its second is not 'K'; files that cannot be read
     * count as not matching.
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
                if (i == 'P') return in.read() != 'K';
                else return false;
            }
            catch (Exception e)
            {
                return false;
            }
            finally
            {
                try { in.close(); } catch (Exception e) {}
            }
        }
    }

    @Override
    public FramesDocumentParser getDocumentParser()
    {
        // A new parser is created on each call.
        return new FramesDocumentParser();
    }

    @Override
    public DocumentNode parseNewDocument(File file, TaskDescription taskDescription, boolean revert, boolean shouldFinishMonitor)
            throws Exception
    {
        // A single graphic image opens as a new animation with one frame holding the image.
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
        // A new page importer is created on each call.
        return new FramesPageImporter(this);
    }

    @Override
    public void pasteObjects(Object[] obj)
    {
        // A whole copied animation is pasted through pasteAnimation. Otherwise IDs are made unique
        // against the document and against each other through the shared set. Scenes take
        // priority: if any scene is present only the scenes are added; otherwise canvases;
        // anything else goes to the base paste. Pasted nodes keep their durations.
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
    
    /**
     * An animation without visual children is pasted as audio: the insertion time is the end of
     * the latest selected audio, pulled back to the earliest selected canvas or scene start.
     * Example: selected audio from 2 to 5 s and a selected canvas at 3 s give 3. With nothing
     * selected it is 0 and the timeline stays. Entries keep their offsets from the earliest pasted
     * entry and each add is awaited before the next. Animations with visuals are merged by
     * addFRFile, preserving the visual track.
     */
    private void pasteAnimation(VisualTreeAnimation anim)
    {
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
     * Starting leaves capture mode if the camera is capturing and stops a controller that is
     * running but not playing before starting again; stopping only acts while playing.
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
    
    /**
     * The crop rectangle is the current canvas's bounds narrowed to the outermost horizontal
     * guides when there are at least two, and to the outermost vertical ones likewise. Example: an
     * 800 by 600 canvas with horizontal guides at 100, 250 and 500 gives y 100, height 400, full
     * width. One CropCanvasAction applies it to visualRoot.getCanvases(), restoring the selection.
     */
    public void cropToGuides()
    {
        VisualCanvasGroup visualRoot = getVisualRoot();
        VisualCanvas vc = getCanvas();
        SelectionModel selectionModel = getSelectionModel();
        DocumentEditor docEditor = getDocumentEditor();
        Guides guides = vc.getGuides();
        if (guides == null) throw new NullPointerException("There are no guides.");
        Rectangle2D r = vc.getBounds();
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
        // Only files accepted by the project file filter are added to the recent documents menu.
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
    
    // Depth of updateControls() calls currently in progress.
    private int insideAdjustControls = 0;


    /**
     * Recomputes the whole window state from the document, selection, view and collaboration
     * status: the main panel card, enabled and selected menu items, guide items, collaboration
     * items, the select-similar label and the scene commands, and then asks each child panel to
     * update. It runs after nearly every change.
     */
    @Override
    public void updateControls() {
        insideAdjustControls++;
        try {
        ActionManager actionManager = getActionManager();
        FRDocumentEditor docEditor = (FRDocumentEditor)getDocumentEditor();

        VisualCanvasGroup visualRoot = getVisualRoot();
        // Before initializeMenuBar has run there are no menu items to update.
        if( editMenu == null ) {
            return;
        }

        // With canvases, or while capturing, the editing card is shown unless capturing or
        // recording audio; without canvases the empty card is shown and the timeline and
        // storyboard detach from the animation.
        if( visualRoot != null && visualRoot.getCanvasCount() != 0 || isCaptureMode() ) {
            if( !isCaptureMode() && !isRecordAudioMode() ) {
                setMode( "DEFAULT_APPLICATION_FRAME_MODE" );
                timeline.setVisualTreeAnimation( getDocumentNodeRoot() );
                storyboard.setVisualTreeAnimation( getDocumentNodeRoot() );
            }
        } else {
            setMode( "empty" );
            timeline.setVisualTreeAnimation( null );
            storyboard.setVisualTreeAnimation( null );
        }

        frameTree.validateRoot();
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        SelectionModel selectionModel = getSelectionModel();
        DocumentNode[] selection = selectionModel == null ? new DocumentNode[ 0 ] : selectionModel.getSelection();
        DocumentNode lead = selectionModel == null ? null : selectionModel.getLeadingSelection();
        VisualCanvas[] canvasSelection = selectionModel == null ? new VisualCanvas[ 0 ] : selectionModel.getSelection( VisualCanvas.class );
        VisualCanvasGroup[] vcgSelection = selectionModel == null ? new VisualCanvasGroup[ 0 ] : selectionModel.getSelection( VisualCanvasGroup.class );
        AudioEntry[] audioSelection = selectionModel == null ? new AudioEntry[ 0 ] : selectionModel.getSelection( AudioEntry.class );
        VisualMember[] memberSelection = selectionModel == null ? new VisualMember[ 0 ] : selectionModel.getSelection( VisualMember.class );
        boolean isAnythingLocked = false;
        boolean containsAnyShapes = false;
        boolean containComplicatedFills = false;
        boolean canvasPresent = false;

        statusBar.setVisible( View.PAGE.equals( getView() ) );
        footerPanel.setVisible( View.STORYBOARD.equals( getView() ) || View.TIMELINE.equals( getView() ) );
        magnificationPanel.setVisible( View.PAGE.equals( getView() ) );

        // Three collaboration states: local, networked and owned by this user, or networked and
        // owned by someone else.
        CollaborationGroup collabGroup = getCollaborationGroup();
        boolean isLocal = docEditor != null && (collabGroup instanceof LocalCollaborationGroup);
        boolean isNetworkedAndMine = docEditor != null && collabGroup != null && !isLocal && getCollaborationGroup().getOwner().equals( getCollaborationGroup().getSelf() );
        boolean isNetworkedAndShared = docEditor != null && collabGroup != null && !isLocal && !isNetworkedAndMine;
        for (int a = 0; a < selection.length; a++) {
            if( selection[ a ].isLocked() ) {
                isAnythingLocked = true;
            }
            if( selection[ a ] instanceof VisualCanvas ) {
                if( !canvasPresent ) {
                    canvasPresent = true;
                }
            } else if( selection[ a ] instanceof VisualCanvasGroup ) {
                int i = ( ( VisualCanvasGroup )selection[ a ] ).getCanvasCount();
                if( i == 1 && !canvasPresent ) {
                    canvasPresent = true;
                }
            }
            if( selection[ a ] instanceof VisualShape ) {
                containsAnyShapes = true;
            }
            if( selection[ a ] instanceof Fillable ) {
                Paint p = ( ( Fillable )selection[ a ] ).getFill();
                if( !( p instanceof Color ) ) {
                    containComplicatedFills = true;
                }
            }
        }
        fillHandlesItem.setEnabled( containComplicatedFills );
        nodeHandlesItem.setEnabled( containsAnyShapes );

        // Dirtiness also sets the root pane's "windowModified" client property.
        boolean saveable = actionManager == null ? false : actionManager.isDirty();
        getRootPane().putClientProperty( "windowModified", new Boolean( saveable ) );

        boolean isDocumentEmpty = visualRoot == null ? true : visualRoot.getChildCount() == 0;
        boolean isDocumentWithoutCanvases = visualRoot == null ? true : visualRoot.getCanvasCount() == 0;
        // Save is enabled for a dirty non-empty document, and always when the document is not
        // local.
        actions.saveAnimation.setEnabled( saveable && !isDocumentEmpty || !isLocal );
        actions.saveAnimationAs.setEnabled( !isDocumentEmpty );
        actions.closeAnimation.setEnabled( visualRoot != null );

        actions.saveCopyAs.setEnabled( !isDocumentEmpty );
        actions.printCurrentFrameMenu.setEnabled( !isDocumentWithoutCanvases );
        actions.printStoryboardMenu.setEnabled( !isDocumentWithoutCanvases );
        actions.saveAnimationAs.setEnabled( !isDocumentEmpty );
        actions.importFrames.setEnabled( !isDocumentEmpty );
        boolean cloneEnabled = !isDocumentEmpty;
        // Cloning is disabled whenever a scene is selected.
        if(vcgSelection.length > 0 ) cloneEnabled = false;
        actions.clone.setEnabled( cloneEnabled );

        actions.makeAnimation.setEnabled( !isDocumentWithoutCanvases );

        boolean canUndo = false;
        boolean canRedo = false;
        if( actionManager != null ) {
            canUndo = actionManager.canUndo();
            canRedo = actionManager.canRedo();
        }
        if( getVisualCanvasPanel() != null ) {
            canUndo = canUndo || getVisualCanvasPanel().canUndo();
            canRedo = canRedo || getVisualCanvasPanel().canRedo();
        }

        actions.undo.setEnabled( canUndo );
        actions.redo.setEnabled( canRedo );

        frameTree.updateCollapsibleCounts();
        expandItem.setEnabled( frameTree.isShowing() && frameTree.getExpandableNodeCount() > 0 );
        collapseItem.setEnabled( frameTree.isShowing() && frameTree.getCollapsibleNodeCount() > 0 );
        boolean canvasVisible = vcp != null && vcp.getCanvas() != null;
        boolean canvasEditable = vcp != null && vcp.getCanvas() != null && !( vcp.getCanvas() instanceof TransitionCanvas );
        actions.addShape.setEnabled( canvasEditable );
        actions.arrowTool.setEnabled( canvasEditable );
        actions.pencilTool.setEnabled( canvasEditable );
        actions.penTool.setEnabled( canvasEditable );
        actions.addText.setEnabled( canvasEditable );
        actions.addAudioRecord.setEnabled( canvasVisible );
        actions.addImage.setEnabled( canvasEditable );
        boolean pasteEnabled;
        // With a canvas on display paste is always enabled; otherwise only when the clipboard
        // holds a PaintableVector.
        if( canvasVisible ) {
            pasteEnabled = true;
        } else {
            Object contents = ClipboardManager.getClipboardContents( new String[] {
                        "java object", "animation", "files" } );
            if( ( contents instanceof PaintableVector ) ) {
                pasteEnabled = true;
            } else {
                pasteEnabled = false;
            }
        }
        actions.paste.setEnabled( pasteEnabled );
        // Revert needs a dirty document with a defined save model, and a local one.
        actions.revertAnimation.setEnabled( ( actionManager != null && actionManager.isDirty() ) && docEditor.getSaveModel().isDefined() && isLocal );
        actions.resize.setEnabled( canvasVisible );
        actions.newGroup.setEnabled( canvasVisible );
        showRulersItem.setEnabled( canvasVisible );

        unitsMenu.setEnabled( canvasVisible && areRulersVisible() );
        UnitConversion.Unit units = getCanvas() == null ? UnitConversion.Unit.PIXELS : getCanvas().getUnits();
        pixelsMenuItem.setSelected( units == UnitConversion.Unit.PIXELS );
        percentsMenuItem.setSelected( units == UnitConversion.Unit.PERCENTAGE );
        inchesMenuItem.setSelected( units == UnitConversion.Unit.INCHES );
        centimetersMenuItem.setSelected( units == UnitConversion.Unit.CENTIMETERS );

        actions.selectAll.setEnabled( ( actionManager != null && visualRoot != null && visualRoot.getChildCount() > 0 ) );
        actions.unselect.setEnabled( selection.length > 0 );
        actions.copy.setEnabled( selection.length > 0 );

        // An approximate plan of cheap clones is built only to validate timing, so enabling
        // duplicate does not copy canvas contents. A null plan, as for selections containing
        // members, enables duplicate whenever something is selected.
        Plan duplicatePlan = selection.length == 0 ? null : createDuplicateSelectionPlan( false, true );
        boolean canDuplicate = true;
        if( duplicatePlan == null ) {
            canDuplicate = selection.length > 0;
        } else canDuplicate = duplicatePlan != null && duplicatePlan.getValidationExceptions( docEditor.getDocument() ).isEmpty();
        actions.duplicate.setEnabled( canDuplicate );
        actions.cut.setEnabled( !isAnythingLocked && isDeleteAllowed() );
        actions.delete.setEnabled( !isAnythingLocked && isDeleteAllowed() );
        Guides guides = null;
        if( vcp != null && vcp.getCanvas() != null ) {
            guides = vcp.getCanvas().getGuides();
            actions.showGrid.setEnabled( true );
            actions.showGrid.putValue( FRCanvasGridEditor.FAKE_SELECTED_KEY, vcp.getCanvas().isGridVisible() ? Boolean.TRUE : Boolean.FALSE );
        } else {
            actions.showGrid.setEnabled( false );
        }

        // Guide items: without guides all are disabled; visible guides with none placed and rulers
        // hidden also disable them all; cropping needs at least two guides in one direction.
        if( guides == null ) {
            showGuidesItem.setEnabled( false );
            clearGuidesItem.setEnabled( false );
            lockGuidesItem.setEnabled( false );
            cropToGuidesItem.setEnabled( false );
        } else {
            if( guides.areVisible() ) {
                if( guides.getGuidesCount() == 0 && !vcp.areRulersVisible() ) {
                    showGuidesItem.setEnabled( false );
                    clearGuidesItem.setEnabled( false );
                    lockGuidesItem.setEnabled( false );
                    cropToGuidesItem.setEnabled( false );
                } else {
                    showGuidesItem.setSelected( true );
                    showGuidesItem.setEnabled( true );
                    clearGuidesItem.setEnabled( guides.getGuidesCount() > 0 );
                    lockGuidesItem.setEnabled( guides.getGuidesCount() > 0 );
                    cropToGuidesItem.setEnabled( guides.getHorizontalGuideCount() >= 2 || guides.getVerticalGuideCount() >= 2 );
                }
            } else {
                showGuidesItem.setSelected( false );
                lockGuidesItem.setEnabled( false );
                showGuidesItem.setEnabled( true );
                clearGuidesItem.setEnabled( false );
                cropToGuidesItem.setEnabled( false );
            }
            // Snapping is enabled when the grid command is enabled and either visible guides exist
            // or the grid is showing.
            snapGuidesAndGridItem.setEnabled( actions.showGrid.isEnabled() && ( guides.areVisible() && guides.getGuidesCount() > 0 || vcp.getCanvas().isGridVisible() ) );
            snapGuidesAndGridItem.setSelected( guides.isGuideSnapOn() || guides.isGridSnapOn() );
        }

        zoomMenu.setEnabled( vcp != null && vcp.getCanvas() != null );
        inspectorTabs.updateControls();
        inspector.updateControls();
        toolbar.updateControls();
        statusBar.updateControls();
        footerPanel.updateControls();
        VisualCanvas vc = vcp == null ? null : vcp.getCanvas();

        actions.stepNext.setEnabled( vc != null && vc.getNextCanvas() != null );
        actions.stepPrev.setEnabled( vc != null && vc.getPreviousCanvas() != null );

        // The chroma key item needs an image or group somewhere in the project.
        chromaItem.setEnabled( getFirstChromaKeyableMember( false ) != null );
        boolean show = false;
        if( selection.length == 1 ) {
            // Text and text bubbles are tested before images and groups, and transitions before
            // plain canvases, since a TransitionCanvas is also a VisualCanvas.
            if( VisualMemberUtils.isTextOrTextBubble( lead ) || ( lead instanceof VisualTextBox ) ) {
                show = true;
                selectSimilarItem.setText( actions.getShortDescription( "Frames.selectSimilar" ) + " " + Strings.Get( "SELECT_ALL_TEXT" ) );
            } else if( lead instanceof VisualImage || lead instanceof VisualGroup ) {
                show = true;
                selectSimilarItem.setText( actions.getShortDescription( "Frames.selectSimilar" ) + " " + Strings.Get( "SELECT_ALL_GRAPHICS" ) );
            } else if( lead instanceof VisualShape ) {
                show = true;
                selectSimilarItem.setText( actions.getShortDescription( "Frames.selectSimilar" ) + " " + Strings.Get( "SELECT_ALL_SHAPES" ) );
            } else if( lead instanceof TransitionCanvas ) {
                show = true;
                selectSimilarItem.setText( actions.getShortDescription( "Frames.selectSimilar" ) + " " + Strings.Get( "SELECT_ALL_TRANSITIONS" ) );
            } else if( lead instanceof VisualCanvas ) {
                show = true;
                selectSimilarItem.setText( actions.getShortDescription( "Frames.selectSimilar" ) + " " + Strings.Get( "SELECT_ALL_FRAMES" ) );
            }
        }
        selectSimilarItem.setVisible( show );

        // Collaboration actions are enabled by state and shown or hidden by the preference; Save
        // Copy As replaces Save As for non-local documents when collaboration is allowed.
        if( fileMenu != null ) {
            boolean collabAllowed = CollaborationPreference.isEnabled();
            boolean collabInitialized = isCollaborationInitialized();
            actions.publishCollaborationGroup.setEnabled( collabInitialized && isLocal );
            actions.unpublishCollaborationGroup.setEnabled( collabInitialized && isNetworkedAndMine );
            actions.disconnectCollaborationGroup.setEnabled( collabInitialized && isNetworkedAndShared );
            actions.chooseCollaborationGroup.setEnabled( collabInitialized );
            actions.resyncCollaborationGroup.setEnabled( collabInitialized && isNetworkedAndShared );
            MiscAWT.setVisible( fileMenu, actions.publishCollaborationGroup, collabAllowed && isLocal );
            MiscAWT.setVisible( fileMenu, actions.unpublishCollaborationGroup, collabAllowed && isNetworkedAndMine );
            MiscAWT.setVisible( fileMenu, actions.disconnectCollaborationGroup, collabAllowed && isNetworkedAndShared );
            MiscAWT.setVisible( fileMenu, actions.chooseCollaborationGroup, collabAllowed );
            MiscAWT.setVisible( fileMenu, actions.showTeam, collabAllowed && isNetworkedAndMine );
            MiscAWT.setVisible( fileMenu, actions.resyncCollaborationGroup, collabAllowed && isNetworkedAndShared );
            boolean showSaveCopyAs = collabAllowed && !isLocal;
            MiscAWT.setVisible( fileMenu, actions.saveAnimationAs, !showSaveCopyAs );
            MiscAWT.setVisible( fileMenu, actions.saveCopyAs, showSaveCopyAs );
        }
        actions.showTeam.setEnabled( isNetworkedAndMine );
        if( projectMenu != null ) {
            projectMenu.updateMenuItems();
        }

        // Making a scene needs at least one canvas, no members or scenes, and more than one item
        // counting canvases and audio. Every canvas must sit in a group directly under the
        // animation, no audio may straddle the frames' span, and the frames must be consecutive:
        // frames 2, 3 and 4 qualify, frames 2 and 4 do not.
        boolean sceneEnabled = canvasSelection.length >= 1
                             && memberSelection.length == 0
                             && canvasSelection.length + audioSelection.length > 1
                             && vcgSelection.length == 0;
        for (int a = 0; a < canvasSelection.length; a++) {
            if( !( canvasSelection[ a ].getParent() instanceof VisualCanvasGroup ) || !( canvasSelection[ a ].getParent().getParent() instanceof VisualTreeAnimation ) ) {
                sceneEnabled = false;
            }
        }
        sceneEnabled = sceneEnabled && !isAudioCollectionPreventingGrouping( canvasSelection ) && isContinuous( canvasSelection );

        actions.scene.setEnabled( sceneEnabled );
        vcgSelection = selectionModel == null ? new VisualCanvasGroup[ 0 ] : ( VisualCanvasGroup[] )selectionModel.getSelection( VisualCanvasGroup.class );
        boolean unsceneEnabled = vcgSelection.length > 0;
        actions.unscene.setEnabled( unsceneEnabled );

        // The duration editor is disabled while playback is running.
        inspector.getCanvasDurationEditor().setEnabled( !controller.isPlaying() );
        updateFrameTitle();
        } finally {
            insideAdjustControls--;
        }
    }

    /**
     * Sorts the array in place, so the caller's array is reordered, then checks that the canvases
     * have consecutive indexes in the visual root; an empty array or missing root counts as
     * continuous.
     */
    private boolean isContinuous(VisualCanvas[] canvases ) {
        Arrays.sort( canvases, new VisualTreeAnimation.VisualComparator() );
        VisualCanvasGroup group = getDocumentNodeRoot() == null ? null : getDocumentNodeRoot().getVisualCanvasGroup();
        if( canvases.length == 0 || group == null ) {
            return true;
        }
        int lastIndex = group.getIndexOfCanvas( canvases[ 0 ] );
        for (int a = 1; a < canvases.length; a++) {
            int index = group.getIndexOfCanvas( canvases[ a ] );
            if( index != lastIndex + 1 ) {
                return false;
            }
            lastIndex = index;
        }
        return true;

    }

    /**
     * Computes the span covered by the canvases and checks the audio entries on every track except
     * the last. An entry not fully inside the span blocks grouping when it overlaps the span or is
     * selected. Example: frames spanning 2 to 6 s with audio from 5 to 8 s block it; unselected
     * audio from 7 to 9 s does not.
     */
    private boolean isAudioCollectionPreventingGrouping( VisualCanvas[] canvases ) {
        VisualCanvasGroup visualRoot = getVisualRoot();
        if( visualRoot == null ) {
            return false;
        }
        double visualStartTime = Double.MAX_VALUE;
        double visualEndTime = 0.0;
        for (int a = 0; a < canvases.length; a++) {
            double canvasStartTime = visualRoot.getStartTimeOfCanvas( canvases[ a ] );
            visualStartTime = Math.min( visualStartTime, canvasStartTime );
            visualEndTime = Math.max( visualEndTime, canvasStartTime + canvases[ a ].getDuration() );
        }
        NumberRange visualRange = new NumberRange( visualStartTime, visualEndTime );
        SelectionModel selectionModel = getSelectionModel();
        for (int a = 0; a < getDocumentNodeRoot().getAudioTrackCount() - 1; a++) {
            AudioTrack track = getDocumentNodeRoot().getAudioTrack( a );
            for (int b = 0; b < track.getChildCount(); b++) {
                AudioEntry e = ( AudioEntry )track.getChildAt( b );
                double t1 = e.getStartTime();
                double t2 = t1 + e.getDuration();
                if( !visualRange.contains( t1, t2 ) ) {
                    if( visualRange.collidesWith( t1, t2 ) ) {
                        return true;
                    }
                    if( selectionModel.contains( e ) ) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Drawing tools select the current canvas so the new shape is added there; the shape tool
     * picks the first shape from CoolShapes.global when none is chosen.
     */
    private void setMode( AbstractAction src ) {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        SelectionModel selectionModel = getSelectionModel();
        vcp.setAction( src );

        if( src == actions.arrowTool ) {
            vcp.setMode( VisualCanvasPanel.DEFAULT_MODE );
        } else if( src == actions.pencilTool ) {
            vcp.setMode( VisualCanvasPanel.FREEHAND_MODE );
            selectionModel.setSelection( new DocumentNode[] { vcp.getCanvas() } );
        } else if( src == actions.penTool ) {
            vcp.setMode( VisualCanvasPanel.POLYGON_MODE );
            selectionModel.setSelection( new DocumentNode[] { vcp.getCanvas() } );
        } else if( src == actions.addShape ) {
            vcp.setMode( VisualCanvasPanel.SHAPE_MODE );
            selectionModel.setSelection( new DocumentNode[] { vcp.getCanvas() } );
            if( vcp.getShape() == null ) {
                vcp.setShapeMode( CoolShapes.global.getVisualShapes()[ 0 ] );
            }
        }
    }

    /**
     * Deleting is refused only when the single selected node is the root's only child and it is a
     * canvas; a lone scene may still be deleted.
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
     * Adds to the selection the audio entries on tracks 0 and 1 that lie wholly inside each
     * selected scene, so copying or deleting a scene takes its audio along.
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

    /**
     * Syncs the selection from the timeline or storyboard and adds scene audio before checking
     * whether deletion is allowed. From the keyboard, a selection starting with a frame asks for
     * confirmation when the warning preference is on; choice 0 is Yes.
     */
    @Override
    public String deleteSelection(boolean fromKey, boolean canDeleteFrame, DocumentNode[] selectionAfterAction) {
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
        // Deletes unless exactly one node is selected, it is the canvas on display, the request
        // came from a key and frame deletion is not allowed. Afterwards, when the lead row was
        // near the end of the frame tree, the nearest row above that is not selected becomes the
        // selection.
        if (selection.length != 0 && (selection.length != 1 || selection[0] != getCanvas() || (fromKey == false || canDeleteFrame))) {
            int row = -1;
            for (int i = 0; i < selection.length; i++) {
                if (selection[i] instanceof VisualCanvas) {
                    row = frameTree.getLeadSelectionRow() - 1;
                }
            }
            String actionID = super.deleteSelection(false, canDeleteFrame, selectionAfterAction);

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

    /**
     * Drops onto the empty workspace are handled by EmptyAnimationPanel's own drop target instead.
     */
    @Override
    public void dropOverEmptyWorkspace(Object obj) {
    }

    /**
     * The timeline is preferred over the storyboard, each judged by current focus or by being the
     * last focused main component. With commitSelection the view's selection is copied into the
     * main model; null means neither view applies.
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

    /**
     * Member selections (null plan) use the base duplicate. Otherwise the plan runs on a thread
     * named "duplicate" with a task that cannot be cancelled, and true is returned immediately.
     */
    @Override
    protected boolean duplicateSelection(boolean offset) {
        final Plan duplicatePlan = createDuplicateSelectionPlan(offset, false);

        if (duplicatePlan == null) {
            return super.duplicateSelection(offset);
        }

        Thread thread = new Thread("duplicate") {
            public void run() {

                TaskDescription taskDescription = createTaskDescription(Strings.Get("ApplicationFrame.Duplicating"), Strings.Get("ApplicationFrame.DuplicatingTitle"));

                // a duplicate action can't be cancelled
                taskDescription.setCancellable(false);

                try {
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
     * Order-preserving union of both arrays without duplicates.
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
     * Builds a plan duplicating frames, scenes and audio, or returns null when there is no
     * document, a member is selected, nothing would be added or a MissingParentException occurs.
     * Scenes bring their inside sounds. Clones get fresh IDs and are inserted as CLONED, and the
     * audio copies keep their offsets relative to the start of the duplicated span. Example: a
     * scene from 4 to 8 s with a sound at 5 s, cloned at 8 s, gives a sound copy at 9 s.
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

            double relativeAudioStart = 0;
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

                for (int i = 0; i < nodesToAddArray2.length; i++) {
                    // The shared usedIDs set keeps the batch's new IDs distinct from each other as
                    // well as from the document.
                    long id = DocumentNodeUtils.generateUniqueID(-1, anim.getDocument(), usedIDs);
                    usedIDs.add(id);
                    nodesToAddArray2[i].requestID(id);
                }

                // cloned audio starts where the cloned visual nodes are inserted
                TreePosition pos = getInsertionPosition(nodesToAddArray2, AddAction.AddType.CLONED, false);

                relativeAudioStart = pos.getTime();

                if (pos != null) {
                    plan.addNodes(pos, nodesToAddArray2, AddAction.AddType.CLONED);
                }
            }


            for (int i = 0; i < nodesToAddAudio.size(); i++) {
                AudioEntry e = nodesToAddAudio.get(i);
                e.setStartTime(relativeAudioStart + (e.getStartTime() - originalAudioStart));
                AudioTrack track = (AudioTrack) selection[i].getDocument().getObjectByID(e.getID()).getParent();

                if (track != null) {
                    e.requestID(DocumentNodeUtils.generateUniqueID(e.getID(), track.getDocument(), null));
                    plan.addNodes(
                            TreePosition.forNewChild(track),
                            new AudioEntry[]{e},
                            AddAction.AddType.CLONED);
                }
            }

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
     * A blank white canvas with the source's size and timing, enough for validating timing without
     * copying contents.
     */
    private VisualCanvas cloneApproximate(VisualCanvas src) {
        VisualCanvas newCanvas = new VisualCanvas(Color.white, src.getWidth(), src.getHeight());

        newCanvas.setTimeScale(src.getTimeScale());
        newCanvas.setCadence(src.getCadence());
        return newCanvas;
    }

    /**
     * Children are assumed to be canvases or groups; groups are copied recursively with the same
     * acceptance of nested groups.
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
        // The selected canvases are cloned in sorted order, or the canvas on display when none is
        // selected. A cancelled prompt (null position) adds nothing; START or FINAL freezes the
        // animations first. Clones get fresh IDs and are added as CLONED, keeping their durations.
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
     * Without animated canvases the result is ANIMATED and no question is asked. Otherwise choices
     * 1 to 3 map to ANIMATED, START and FINAL, and cancel or closing the dialog gives null;
     * without askUser the result is FINAL.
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
     * Freezes the animations of each animated canvas at its start or end. Text with an active
     * effect is removed when the effect shows nothing at that end, otherwise the effect is
     * switched off. Objects whose animation ends at zero opacity are removed for START as well as
     * FINAL. For FINAL, moving objects are placed at their end transform and the canvas
     * animation's end transform is applied to the contents. Removals happen after the loop so
     * child indexes stay valid.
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
                                // Only the top-left corner is tested: an object that ends partly
                                // on the canvas but with that corner outside is removed.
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
                for (VisualMember child : childrenToRemove) {
                    canvas.remove(child);
                }
                if (canvas.isCanvasAnimationActive() && canvas.getCanvasAnimation() != null) {
                    if (position == ClonedAnimationPosition.FINAL) {
                        // Apply the final transform of the canvas animation to the canvas contents
                        ManagedCanvasAnimation animation = canvas.getCanvasAnimation();
                        CanvasAnimationRenderer renderer = CanvasAnimationManager.getCanvasAnimationRenderer(animation.getName());
                        try {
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

    /**
     * The focused or last-focused view decides: frame tree, timeline, storyboard, else the canvas
     * through the base class.
     */
    @Override
    public void selectAll() {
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

    /**
     * The same string appears as a literal in assignRecordedAttributes.
     */
    private static final String HAS_BEEN_ADJUSTED_YET_KEY = "adjusted yet";

	/**
	 * Acts on the View menu check items. Events fired while updateControls runs are ignored;
	 * otherwise playback stops, the matching setting changes and the controls are refreshed. Unit
	 * items act only when selected: unchecking the current unit does nothing, and updateControls
	 * checks it again.
	 */
	class ViewMenuListener implements ItemListener {

		public void itemStateChanged( ItemEvent e ) {

			if ( insideAdjustControls > 0 )
				return;

			FRPreview vcp = (FRPreview) getVisualCanvasPanel();

			stopPlayback();

			Object src = e.getSource();

			Guides guides = null;
			if ( vcp != null && vcp.getCanvas() != null ) {
				guides = vcp.getCanvas().getGuides();
			}

			if ( src == showRulersItem ) {
				vcp.setRulersVisible( showRulersItem.isSelected() );
			} else if ( src == nodeHandlesItem ) {
				toggleNodeHandles();
			} else if ( src == fillHandlesItem ) {
				toggleFillHandles();
			} else if ( src == showGuidesItem && guides != null ) {
				guides.setVisible( showGuidesItem.isSelected() );
				vcp.repaint();
			} else if ( src == showGridItem ) {
				vcp.getCanvas().setGridVisible( showGridItem.isSelected() );
			} else if ( src == lockGuidesItem && guides != null ) {
				// Locking only applies while the guides are visible.
				if ( guides.areVisible() ) {
					guides.setLocked( lockGuidesItem.isSelected() );
				}
			} else if ( src == snapGuidesAndGridItem && guides != null ) {
				setGuideAndGridSnap( snapGuidesAndGridItem.isSelected() );
			} else if ( src == showTreeItem ) {
				setFrameTreeVisible( showTreeItem.isSelected() );
			} else if ( e.getSource() == pixelsMenuItem ) {
				if ( pixelsMenuItem.getState() ) {
					setCanvasUnits( UnitConversion.Unit.PIXELS );
				}

			} else if ( e.getSource() == inchesMenuItem ) {
				if ( inchesMenuItem.getState() ) {
					setCanvasUnits( UnitConversion.Unit.INCHES );
				}

			} else if ( e.getSource() == percentsMenuItem ) {
				if ( percentsMenuItem.getState() ) {
					setCanvasUnits( UnitConversion.Unit.PERCENTAGE );
				}

			} else if ( e.getSource() == centimetersMenuItem ) {
				if ( centimetersMenuItem.getState() ) {
					setCanvasUnits( UnitConversion.Unit.CENTIMETERS );
				}
			}

			updateControls();
		}

	}

	/**************************************************************************
	 * Returns the ruler and guide items shown in the rulers' contextual menu.
	 **************************************************************************/

	@Override
	public JMenuItem[][] getRulerContextualMenuItems() {

		// The ruler menu has two sections: ruler visibility, then the guide items.
		return new JMenuItem[][] { { showRulersItem }, { showGuidesItem, snapGuidesAndGridItem, lockGuidesItem,
			clearGuidesItem } };
	}

	// ---------------------------------------------------------------------
	// Chroma Key on FRWindow
	// ---------------------------------------------------------------------

	/**************************************************************************
	 * Shows the chroma key dialog for the first keyable member and applies
	 * the chosen filter either to the whole project or to that member.
	 **************************************************************************/

	public void setProjectChromakey() {
		// The dialog starts from the roaming preferences, or from the document's global Chromakey
		// filter when there is one, which is then edited directly. A copy taken before the dialog
		// detects a change. When the dialog returns 1 and the filter changed, the preferences are
		// saved and a SetImageFilterAction applies it to the whole project (global key) or to the
		// chosen member.
		VisualCanvasGroup visualRoot = getVisualRoot();

		Chromakey chromakeyFilter = new Chromakey();
		chromakeyFilter.setChromaKeying( PreferenceManager.roaming.getBoolean( "filter.chromakey.active", false ) );
		chromakeyFilter.setGlobalKey( PreferenceManager.roaming.getBoolean( "filter.chromakey.global", true ) );
		chromakeyFilter.setChromaKeyColor( PreferenceManager.roaming.getColor( "filter.chromakey.color", Color.green ) );
		chromakeyFilter.setChromaRange( PreferenceManager.roaming.getFloat( "filter.chromakey.tolerance", -0.5f ) );

		Object pf = visualRoot.getDocument().getValue( ImageFilter.IMAGEFILTER_GLOBAL_KEY );
		if ( pf != null && pf instanceof Chromakey ) {
			chromakeyFilter = (Chromakey) pf;
		}

		// Get image from current member
		VisualMember chromaMember = getFirstChromaKeyableMember( true );
		if ( chromaMember == null ) {
			throw new NullPointerException(
				"Sorry, Chroma Key filter requires at least one valid image to complete." );
		}

		BufferedImage image = null;

		boolean cached = false;
		if ( chromaMember instanceof VisualImage ) {

			cached = chromaMember.isCached();

			image = ( (VisualImage) chromaMember ).getBufferedImage();
		} else if ( chromaMember instanceof VisualGroup ) {
			VisualGroup vg = (VisualGroup) chromaMember;

			cached = chromaMember.isCached();

			// We need to paint the image without filters.
			ImageFilter[] filters = vg.getImageFilter();
			// Filters are removed only while the group is painted, so the dialog sees the
			// unfiltered image, and restored right after.
			vg.setImageFilter( null );
			vg.setDirty( true );
			image = MiscAWT.paint( new Object[] { vg }, null, false, false, true );
			vg.setImageFilter( filters );
		}

		if ( image == null ) {
			throw new NullPointerException(
				"Sorry, Chroma Key filter requires at least one valid image to complete." );
		}

		Chromakey originalFilter = null;

		originalFilter = (Chromakey) chromakeyFilter.clone();
		int value = FRChromakeyDialog.showDialog( this, image, chromakeyFilter );
		// A member that was cached before the dialog is cached again.
		if ( cached ) {
			chromaMember.cache();
		}
		if ( value == 1 && !chromakeyFilter.equals( originalFilter ) ) {

			PreferenceManager.roaming.setBoolean( "filter.chromakey.active", chromakeyFilter.isChromaKeying() );
			PreferenceManager.roaming.setBoolean( "filter.chromakey.global", chromakeyFilter.isGlobalKey() );
			PreferenceManager.roaming.setColor( "filter.chromakey.color", chromakeyFilter.getChromaKeyColor() );
			PreferenceManager.roaming.setFloat( "filter.chromakey.tolerance", chromakeyFilter.getChromaRange() );

			try {
				com.t4l.action.Action action = null;

				if ( chromakeyFilter.isGlobalKey() ) {
					action = new SetImageFilterAction( getDocumentEditor().getActionManager().newActionContext(),
						new DocumentNode[] { visualRoot }, chromakeyFilter.createAsMultiFilter(), true, false );
				} else {
					action = new SetImageFilterAction( getDocumentEditor().getActionManager().newActionContext(),
						new DocumentNode[] { chromaMember }, chromakeyFilter.createAsMultiFilter(), false, false );
				}

				getActionManager().perform( action );
			} catch ( Exception fex ) {}
		}

	}

	/**
	 * Search order: the leading selection, the rest of the selection, the current canvas's direct
	 * children, then every canvas of the root; the first VisualImage or VisualGroup wins. Without
	 * checkSelection only the whole-project scan runs, which updateControls uses to enable the
	 * chroma key item.
	 */
	private VisualMember getFirstChromaKeyableMember( boolean checkSelection ) {

		VisualCanvasPanel vcp = getVisualCanvasPanel();
		SelectionModel selectionModel = getSelectionModel();
		VisualCanvasGroup visualRoot = getVisualRoot();

		if ( checkSelection ) {

			Object sel = selectionModel.getLeadingSelection();
			if ( sel != null ) {

				if ( sel instanceof VisualImage ) {
					return (VisualImage) sel;
				} else if ( sel instanceof VisualGroup ) {
					return (VisualGroup) sel;
				}
			}

			Object[] selection = selectionModel.getSelection();

			// Use the current selection
			for ( int i = 0; i < selection.length; i++ ) {
				sel = selection[i];
				if ( sel != null ) {
					if ( sel instanceof VisualImage ) {
						return (VisualImage) sel;
					} else if ( sel instanceof VisualGroup ) {
						return (VisualGroup) sel;
					}
				}
			}

			// Use current canvas children
			VisualCanvas vc = vcp.getCanvas();
			for ( int c = vc.getChildCount(), i = 0; i < c; i++ ) {
				DocumentNode node = vc.getChildAt( i );

				if ( node instanceof VisualImage ) {
					return (VisualImage) node;
				} else if ( node instanceof VisualGroup ) {
					return (VisualGroup) node;
				}
			}
		}

		// Use visual root
		Iterator<VisualCanvas> iter = ( visualRoot == null ) ? null : visualRoot.getCanvasIterator();
		while ( ( iter != null ) && ( iter.hasNext() ) ) {
			VisualCanvas vc = iter.next();

			for ( int c = vc.getChildCount(), i = 0; i < c; i++ ) {
				DocumentNode node = vc.getChildAt( i );

				if ( node instanceof VisualImage ) {
					return (VisualImage) node;
				} else if ( node instanceof VisualGroup ) {
					return (VisualGroup) node;
				}
			}
		}

		return null;
	}

	/**
	 * Card shown when the document has no canvases: two messages, three add-frame buttons, and a
	 * drop target that forwards drops to the preview panel.
	 */
	class EmptyAnimationPanel extends LocalizedPanel {

		private static final long serialVersionUID = 1L;

		SimpleTextBoxComponent text1 = new SimpleTextBoxComponent( Strings.getDefaultStrings()
			.get( "emptyAnimationText1" ), 18f );
		SimpleTextBoxComponent text2 = new SimpleTextBoxComponent( Strings.getDefaultStrings()
			.get( "emptyAnimationText2" ), 14f );

		/**
		 * Updates both messages when the locale changes.
		 */
		public void updateLocale( Locale locale ) {
			text1.setText( Strings.Get( "emptyAnimationText1" ) );
			text2.setText( Strings.Get( "emptyAnimationText2" ) );
		}

		Toolbar myToolbar = new Toolbar();

		// ---------------------------------------------------------
		// Listeners
		// ---------------------------------------------------------

		DropTargetListener dropTargetListener = new DropTargetListener() {

			public void dragEnter( DropTargetDragEvent e ) {
				dragOver( e );
			}

			public void dragExit( DropTargetEvent e ) {
				setDraggingOver( false );
			}

			// Accepts a move when the drag asks for one, otherwise a copy; the thicker border
			// marks the panel as the current drop target.
			public void dragOver( DropTargetDragEvent e ) {
				setDraggingOver( true );

				int preferredAction = e.getDropAction();
				if ( preferredAction == DnDConstants.ACTION_MOVE ) {
					e.acceptDrag( DnDConstants.ACTION_MOVE );
				} else {
					e.acceptDrag( DnDConstants.ACTION_COPY );
				}

			}

			public void dropActionChanged( DropTargetDragEvent e ) {

			}

			// The border is reset in finally even when the preview's drop handling throws.
			public void drop( DropTargetDropEvent e ) {
				try {
					FRPreview vcp = (FRPreview) getVisualCanvasPanel();
					if ( vcp != null ) {
						vcp.drop( e );
					}

				} catch ( Exception e2 ) {
					e2.printStackTrace();
				} finally {
					setDraggingOver( false );
				}

			}

		};

		public void setDraggingOver( boolean dragging ) {
			if ( dragging ) {
				setBorder( draggingBorder );
			} else {
				setBorder( normalBorder );
			}
		}

		Border normalBorder = new LineBorder( Color.gray, 1 );
		Border draggingBorder = new LineBorder( Color.darkGray, 2 );

		/**
		 * A single column: a stretching spacer, the first message, the toolbar, the second message
		 * and another stretching spacer, so the content sits vertically centred.
		 */
		public EmptyAnimationPanel() {
			super( new GridBagLayout() );

			JPanel fluff1 = new JPanel(); // For layout expansion
			fluff1.setOpaque( false );
			JPanel fluff2 = new JPanel(); // For layout expansion
			fluff2.setOpaque( false );

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;

			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.weighty = 1;
			add( fluff1, c );

			c.gridy++;

			c.weighty = 0;
			c.insets = new Insets( 5, 5, 5, 5 );
			add( text1, c );

			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			ToolbarButton addBlankFrameButton = new ToolbarButton( actions.addFrameBlank,
				3, false, false, false, false );
			ToolbarButton addFrameFromFileButton = new ToolbarButton( actions.addFrameFile,
				3, false, false, false, false );
			ToolbarButton addFrameFromFolderButton = new ToolbarButton( actions.addFrameFolder,
				3, false, false, false, false );

			addBlankFrameButton.setIcon( new ImageIcon( Tech4Learning.class
				.getResource( "resources/toolbarNewPage.png" ) ) );
			addFrameFromFileButton.setIcon( new ImageIcon( FRWindow.class
				.getResource( "resources/toolbarMenuFrameFile.png" ) ) );
			addFrameFromFolderButton.setIcon( new ImageIcon( FRWindow.class
				.getResource( "resources/toolbarMenuFrameFolder.png" ) ) );

			myToolbar.add( addBlankFrameButton );
			myToolbar.add( addFrameFromFileButton );
			myToolbar.add( addFrameFromFolderButton );
			myToolbar.setTextVisible( false );
			add( myToolbar, c );

			c.gridy++;
			c.fill = GridBagConstraints.HORIZONTAL;
			add( text2, c );

			c.gridy++;
			c.weighty = 1;
			add( fluff2, c );

			// Provide an indicator that this panel is a drop target
			setBorder( normalBorder );
			myToolbar.setOpaque( false );

			setOpaque( true );

			setBackground( Application.workspaceBackground );

			// Constructing the DropTarget with this panel makes it the panel's drop target.
			new DropTarget( this, dropTargetListener );
		}
	}

	/**************************************************************************
	 * Returns whether the given media library directory is shown by default.
	 **************************************************************************/

	@Override
	public boolean getMediaLibraryDefaultState( LibraryPanel.Directory key ) {
		// These library directories are hidden until the user shows them; the pictures folder is
		// hidden only on Mac.
		if ( key.equals( LibraryPanel.Directory.MYDOCUMENTS ) ) {
			return false;
		}
		if ( OSTricks.usingMac && key.equals( LibraryPanel.Directory.MYPICTURES ) ) {
			return false;
		}
		if ( key.equals( LibraryPanel.Directory.PHOTOS ) ) {
			return false;
		}

		return true;
	}

	/************************************************************************
	 * Provide an array with the different library panel types for this frame.
	 ***********************************************************************/

	@Override
	public LibraryPanel.Directory[] getMediaLibraryKeys() {
		// Some directories are added only on particular platforms.
		ArrayList<LibraryPanel.Directory> keys = new ArrayList<LibraryPanel.Directory>();
		keys.add( LibraryPanel.Directory.MYDOCUMENTS );
		keys.add( LibraryPanel.Directory.MYPICTURES );
		keys.add( LibraryPanel.Directory.MYMUSIC );

		keys.add( LibraryPanel.Directory.CAMERA );
		keys.add( LibraryPanel.Directory.CLIPART );
		keys.add( LibraryPanel.Directory.PHOTOS );
		keys.add( LibraryPanel.Directory.SOUNDS );
		keys.add( LibraryPanel.Directory.BACKGROUNDS );
		keys.add( LibraryPanel.Directory.CHARACTERS );

		if ( !OSTricks.usingLinux ) {
			keys.add( LibraryPanel.Directory.ITUNES );
		}

		keys.add( LibraryPanel.Directory.TUTORIALS );
		keys.add( LibraryPanel.Directory.PICS4LEARNING );

		keys.add( LibraryPanel.Directory.DVCAMERA );
		keys.add( LibraryPanel.Directory.MEDIASERVER );

		if ( OSTricks.usingMac ) {
			keys.add( LibraryPanel.Directory.IPHOTO );
		}

		return keys.toArray( new LibraryPanel.Directory[keys.size()] );
	}

	// ---------------------------------------------------------------------
	// Actions that the frame supports
	// ---------------------------------------------------------------------

	protected void selectSimilar() {
		// Collects every node like the leading one across all canvases of the root. A transition
		// selects all transitions and an ordinary canvas all ordinary canvases. A member selects
		// the members directly on each canvas that are text when it is text, of exactly the same
		// class, or images and groups other than text bubbles when it is an image or group. Focus
		// then returns to the canvas.
		DocumentNode cur = getSelectionModel().getLeadingSelection();
		VisualCanvasGroup visualRoot = getVisualRoot();

		boolean isText = VisualMemberUtils.isTextOrTextBubble( cur );
		boolean isImageOrGroup = !isText && ( cur instanceof VisualImage || cur instanceof VisualGroup );
		boolean isTransition = ( cur instanceof TransitionCanvas );
		boolean isCanvas = !isTransition && cur instanceof VisualCanvas;

		VisualCanvasPanel vcp = getVisualCanvasPanel();
		Vector<DocumentNode> list = new Vector<DocumentNode>();

		VisualCanvas canvii[] = visualRoot.getCanvases();
		for ( int i = 0; i < canvii.length; i++ ) {
			VisualCanvas canvas = canvii[i];
			if ( isTransition && canvas instanceof TransitionCanvas ) {
				list.add( canvas );
			} else if ( isCanvas && !( canvas instanceof TransitionCanvas ) ) {
				list.add( canvas );
			} else {
				for ( int index = 0; index < canvas.getChildCount(); index++ ) {
					DocumentNode p = canvas.getChildAt( index );
					DocumentNode c2 = p;
					if ( isText && VisualMemberUtils.isTextOrTextBubble( c2 ) ) {
						list.add( c2 );
					} else if ( c2.getClass().equals( cur.getClass() ) ) {
						list.add( c2 );
					} else if ( ( isImageOrGroup ) && ( c2 instanceof VisualImage || c2 instanceof VisualGroup )
						&& !VisualMemberUtils.isTextBubble( c2 ) ) {
						list.add( c2 );
					}
				}
			}
		}

		getSelectionModel().setSelection( DocumentNodeUtils.toDocumentNodeArray( list ) );
		vcp.getContentPanel().requestFocus();

	}

	/**************************************************************************
	 * Returns the general preferences, adjusted for this application.
	 **************************************************************************/

	@Override
	protected Collection<Preference> getDefinedPreferences() {
		// Starts from the general preferences, removes the printer chooser, replaces the tooltips
		// selector, and adds the movie, frame, drawing, sound and page-deletion warning
		// preferences; deleteSelection reads that warning's key.
		Vector<Preference> prefs = ApplicationFrame.makeGeneralPrefs( this );

		// Remove the printer chooser
		CollectionUtils.filter( prefs, new NotPredicate( new InstanceofPredicate( PrintHandlingPreference.class ) ) );

		// Replace the tooltips selector
		CollectionUtils.filter( prefs, new NotPredicate( new InstanceofPredicate( TooltipsPreference.class ) ) );
		prefs.add( new TooltipsPreference( true ) );

		// Add movie specific preference
		prefs.add( new MoviePreference() );
		prefs.add( new FramePreference() );
		prefs.add( new DrawingShapePreference() );
		prefs.add( new SoundAndVideoPreference( false, false ) );

		// Warning Preferences
		prefs.add( new WarningPreference( "Frames.warnUserBeforeDeletingPage", //$NON-NLS-1$
			"Frames.warnUserBeforeDeletingPageLabel", "Frames.warnUserBeforeDeletingPageTip" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		return prefs;
	}

	/**************************************************************************
	 * Refreshes the inspector's library on the event dispatch thread after
	 * the preferences change.
	 **************************************************************************/

	@Override
	protected void handlePreferencesUpdate() {
		// The library is refreshed on the event dispatch thread without waiting.
		Runnable update = new Runnable() {
			public void run() {
				inspector.getLibrary().update();
			}
		};
		MiscAWT.runInEventDispatchThread( false, update );
	}

	/************************************************************************
	 * Add a transition after the current frame. If a transition already
	 * exists there, then update the existing transition instead.
	 ***********************************************************************/

	public void addTransition( Transition transition, TransitionOption option ) {

		// Adds a transition after the canvas on display, or updates the existing one when that
		// canvas is a transition or is followed by one. A new transition takes the current
		// canvas's size and is inserted through a plan; an existing one is changed with
		// ChangeTransitionAction, keeping its fill state and colour. Failures are logged.
		VisualCanvas oldCanvas = getCanvas();
		if ( oldCanvas == null ) {
			return;
		}
		VisualCanvas newCanvas = new TransitionCanvas( transition, option, oldCanvas.getWidth(),
			oldCanvas.getHeight() );

		TransitionCanvas existingTransition = null;
		if ( oldCanvas instanceof TransitionCanvas ) {
			existingTransition = (TransitionCanvas) oldCanvas;
		} else if ( oldCanvas.getNextCanvas() instanceof TransitionCanvas ) {
			existingTransition = (TransitionCanvas) oldCanvas.getNextCanvas();
		}

		try {
			DocumentEditor docEditor = getDocumentEditor();

			if ( existingTransition == null ) {

				TreePosition pos = getInsertionPosition( new DocumentNode[] { newCanvas },
					AddAction.AddType.NORMAL, false );
				Plan plan = AnimationRules.get().createAddVisualElementsPlan( new DocumentNode[] { newCanvas },
					pos, AddAction.AddType.NORMAL );
				plan.execute( docEditor, null );

			} else {

				com.t4l.action.Action action = new ChangeTransitionAction( docEditor.getActionManager().newActionContext(),
					new TransitionCanvas[] { existingTransition }, transition, option,
					existingTransition.isFillActive(), (Color) existingTransition.getFill() );
				getActionManager().perform( action );
			}

			inspector.setMode( FRInspector.Mode.DEFAULT );
		} catch ( Exception e ) {
			ErrorManager.println( e );
		}
	}
	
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
					if (getVisualCanvasPanel().getMode() != VisualCanvasPanel.FREEHAND_MODE) inspector.updateSheet();
				}
				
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
		// Returns obj itself on every path. Library members, canvases, scenes, freehand sketches
		// and objects loaded from graphic files are returned untouched; other document nodes are
		// marked with the transient "adjusted yet" value.
		if (obj == null) return null;
		// If it's some library member then don't do anything -
		// presumably it has some attributes already
		if (obj instanceof VisualMember) {
			VisualMember mem = (VisualMember) obj;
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
			shouldIgnore |= obj instanceof DocumentNode && ((DocumentNode) obj).getTransientValue("should not reassign") != null;
			
			//ignore freehand sketches
			boolean isFreeHandSketch = obj instanceof VisualShape && ((VisualShape)obj).getVectorizer() instanceof SimpleVectorizer;
			if(isFreeHandSketch) return obj;
			
			//ignore objects loaded from graphic files
			Object src = null;
			if (obj instanceof DocumentNode){src = ((DocumentNode) obj).getTransientValue("source");}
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
		// Netcasts and tables are not supported, nor clip art groups whose evaluateComplexity
		// score is above 40; add rasterises unsupported members. Example: a group of 15 text boxes
		// each with an active effect scores 15 + 15 × 3 = 60.
		if(m instanceof VisualNetcast || m instanceof VisualTable) {
			return false;
		}
		
		if(m instanceof VisualGroup && ((VisualGroup)m).isClipArt()) {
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
		
		// Leaving capture mode first stops the camera before audio recording starts.
		setMode ("RECORD_AUDIO_MODE");
	}
	
	/**
	 * Called entering capture mode to ensure there is not a playback currently taking place.
	 * @return true if the playback was stopped.  
	 */
	protected boolean stopPlayback() {
		// Called before most commands and before every document action; the result tells
		// actionListener whether to return to edit mode.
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
		// Unlike syncSelectionToTime, this runs on the calling thread and changes only the
		// playback canvas. Negative times are clamped to 0 with the first canvas; times past the
		// end use the last canvas.
		FRPreview vcp = (FRPreview) getVisualCanvasPanel();
		if (vcp == null) return;
		
		VisualCanvasGroup visualRoot = getVisualRoot();
		VisualCanvas vc = visualRoot.getCanvasAtTime(time);
		if (vc == null) {
			if (time > 0) {
				vc = visualRoot.getLastCanvas();
			} else {
				vc = visualRoot.getFirstCanvas();
				time = 0;
			}
		}
		float percent = 0;
		if (vc != null) {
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
		// The status bar is visible only in PAGE view, so status bar tasks are supported only
		// there.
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
		// Listeners are kept in registration order and never removed.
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
		// Listeners are notified on every call, even when the value does not change, on the
		// caller's thread.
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
		// The prior actions are combined into one exit handler. When ExitManager returns no
		// action, a local action calls that handler's exit directly.
		ExitHandler compoundExitHandler = ExitManager.getExitHandler(priorActions);
		Action exitAction = ExitManager.addExitHandler(compoundExitHandler);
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
		
		// The window-closing listener is created once per window and keeps the check action from
		// that first call; later calls create new check actions that only feed the exit handler.
		// In the dialog, choice 1 (No) cancels the closing.
		if(interceptingExitWindowListener == null) {
			interceptingExitWindowListener = new WindowListener() {
				public void windowOpened(WindowEvent e) {}
				
				public void windowClosing(WindowEvent e) {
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
		
		/**
		 * Without a name, frames are named after the importer file's human-readable name.
		 */
		public ImporterThread(FRWindow w, FrameImporter i, String name, TaskDescription taskDescription) {
			this.i = i;
			this.w = w;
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
			// Reads frames until the importer reports the end: the first with getFrame(ctr), later
			// ones reusing the same image through getFrame(ctr, bi). Each frame becomes a
			// default-sized canvas with the importer's timing, cached with the global filter and
			// named "name n". Errors are counted rather than stopping the import. The estimate is
			// read again on every pass to adjust the progress bar.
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
							
							Object filterSetting = visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
							vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY,filterSetting);
							// cache the canvases imported in here
							vc.guaranteeThumbnail(null,(float) Integer.MAX_VALUE);
							vc.cache();
							vc.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY,null);
							frames.add(vc);
							vi.setName(name + " " + (ctr + 1));
							vc.setName(name + " " + (ctr + 1));
						}
					} catch (Throwable e) {
						// Trap any error reading this frame, count it and go on
						ErrorManager.println(e);
						errorCounter++;
					}
					
					// Progress advances while ctr is within the estimate. Past it, the task first
					// becomes indeterminate; after that, a pass that raised an error ends the
					// loop.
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
					
					est = i.getEstimatedFrameCount();
					if(est <= 0) {
						td.setIndeterminate(true);
					} else {
						td.setIndeterminate(false);
						td.setMaximum(est);
					}
				}
				
				// Timing is set again from the importer after all frames are read, using its
				// values at that point.
				for (int frameIndex = 0; frameIndex < frames.size(); frameIndex ++) {
					VisualCanvas vc = frames.get(frameIndex);

					vc.setTimeScale(i.getTimeScale());
					vc.setCadence(i.getFrameLength(frameIndex));
				}
				
				
				// The importer is released before the frames are added; afterwards every canvas in
				// the project that needs caching is recached, and a count of unreadable frames is
				// reported.
				i.dispose();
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
		/**
		 * The toggle key from the localized string, upper-cased for KeyStroke parsing.
		 */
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
		/**
		 * Key codes of the combination released since it was pressed; the release action clears it
		 * for the next press.
		 */
		HashSet<Integer> releasedKeys = new HashSet<Integer>();
		
		/**
		 * Constructor. Collects the key codes of the key binding
		 */
		private OnionSkinToggler() {
			// Converts each modifier word to a key code. On Mac, "control" or "ctrl" is rewritten
			// to "meta" and the same index processed again, so it is recorded as VK_META, and the
			// keystroke is rebuilt from the rewritten words. Example: "ctrl shift" on Mac becomes
			// "meta shift" with codes META, SHIFT and the key. Other words add no key code.
			boolean rebuildModifier = false;
			String[] modifiers = MODIFIER.split(" ");
			if (modifiers != null) {
				for (int i = 0; i < modifiers.length; i++) {
					String modifier = modifiers[i];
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
			// Key repeat fires the press repeatedly; isPressed makes it act once per hold, and the
			// repaint shows the change immediately.
			public void actionPerformed(ActionEvent e) {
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
			// Acts only after a press, clearing the released keys so the next press starts fresh.
			public void actionPerformed(ActionEvent e) {
				if (isPressed) {
					isPressed = false;
					getVisualCanvasPanel().repaint();
					releasedKeys.clear();
				}
			}
		};
		
	}
}

/*
 * Main editing window for a page-based site project. It owns the WBDocument (pages, master group
 * and master pages), the storyboard, inspector, toolbar, footer and menu bar, and wires one
 * document editor per loaded project. Commands from menus, toolbar buttons and keystrokes all
 * reach the single actionListener, which compares the event source by identity with the fields of
 * actions and routes it to the add, paste, import, save, navigation and tool-mode methods.
 * loadDocument builds the selection model, action manager, preview panel and their listeners in a
 * fixed order and registers the editor with the document manager. updateControls then recomputes
 * the enabled and visible state of every action and menu from the current canvas, selection, save
 * model and collaboration group, while file and URL imports run on worker threads and hand
 * finished canvases or members back through addCanvas and add.
 */
package com.t4l.wb;

import com.t4l.Application;
import com.t4l.NonReportableException;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.UserFriendlyException;
import com.t4l.about.AboutDialogManager;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.action.ReplaceAction;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.Guides;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.DebugMenu;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentFileExtension;
import com.t4l.doc.MetaInfo;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.collaboration.CollaborationClient;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.JoinCollaborationGroupJob;
import com.t4l.doc.swing.MagnificationPanel;
import com.t4l.doc.swing.OpenDocumentJob;
import com.t4l.doc.swing.OpenLocationJob;
import com.t4l.ds.DSMiddleMan;
import com.t4l.editor.Editor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.GroupingEditor;
import com.t4l.editor.StrokeEditor;
import com.t4l.editor.gui.BasicFontEditor;
import com.t4l.editor.gui.BasicTextStyleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.exit.ExitManager;
import com.t4l.export.SitePublisher;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Hyperlink;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.SimpleBatchConverter;
import com.t4l.importFiles.PageImporter;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.io.ResourceMenuItem;
import com.t4l.io.Sandbox;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.mac.jni.SecurityScopedBookmark;
import com.t4l.net.AuthenticatingURL;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.prefs.general.DrawingShapePreference;
import com.t4l.prefs.general.GoogleDrivePreference;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.prefs.general.PrintHandlingPreference;
import com.t4l.prefs.general.SoundAndVideoPreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.prefs.general.WarningPreference;
import com.t4l.print.PrintLayout;
import com.t4l.qt.QTMiddleMan;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Negative;
import com.t4l.swing.FileLabel;
import com.t4l.swing.ImageButton;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.PrintDialog;
import com.t4l.swing.ReflectionAction;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.ShiftFocusAction;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.DVCameraLibraryObject;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.ActionList;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualIFrameMember;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.action.SetAudio;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.controls.ShapeListener;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.wb.editor.WBExternalWebContentDialog;
import com.t4l.wb.editor.WBHandleEditor;
import com.t4l.wb.importFiles.WBPageImporter;
import com.t4l.window.WindowManager;
import com.t4l.xml.XMLSaxDocumentWrapper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * Frame whose document root is a VisualCanvasGroup. The pages sit in doc.getGroup() and the master
 * pages in doc.getMasterGroup(), and most methods below tell the two apart by comparing a canvas's
 * parent with the master group.
 */
public class WebBlenderFrame extends ApplicationFrame<VisualCanvasGroup> implements Localizable {
    //region <Definitions>
    private static final long serialVersionUID = 1L;

    /**
     * Read once when the class loads, from the roaming preference "share.document.limit" with a
     * default of 5. newProject and the open actions compare ApplicationFrame.count() with it, so
     * at 5 open frames a sixth is refused with an error message.
     */
    public static final int OPEN_FRAME_LIMIT = PreferenceManager.roaming.getInt("share.document.limit", 5);

    /**
     * Created on the first batchConverterItem action and kept for the life of the frame; later
     * uses of that action only call setVisible(true) on the kept dialog.
     */
    JDialog batchConverterDialog;

    @Override
    public boolean supportsTabbedDocuments() {
        return(false); //disable the re-dock & mini windows for WebBlender's workspace
    }

    @Override
    public DocumentFileExtension getDocumentFileExtension(){
        // Built anew on each call from the project and template suffix constants plus every suffix
        // accepted by the WB file filter.
        DocumentFileExtension f = new DocumentFileExtension(Tech4Learning.SHARE_4_FILE, Tech4Learning.SHARE_4_TEMPLATE,
                Tech4Learning.getWBFileFilter().getSuffixes());
        return(f);
    }

    @Override
    public DefaultTreeModel getTreeModel(){
        // No tree model is offered, so this frame has no node-tree view of the document.
        return(null);
    }

    @Override
    public Inspector getInspector(){
        // Returns the field the constructor assigns; before that assignment it is null.
        return(inspector);
    }

    public void showInspector(){
        // The default inspector and the library are two modes of the same WebBlenderInspector, so
        // showing one hides the other.
        inspector.setMode(WebBlenderInspector.Mode.DEFAULT);
    }

    public void showLibraryPanel() {
        // Same panel as showInspector, switched to LIBRARY mode instead.
        inspector.setMode(WebBlenderInspector.Mode.LIBRARY);
    }

    @Override
    public boolean useDefaultObjectMenu(){
        // Returning false makes the frame build its own object menu through getObjectMenu.
        return(false);
    }

    @Override
    public LocalizedMenu getObjectMenu(){
        // Created lazily. initializeMenuBar calls this before updateControls reads the objectMenu
        // field directly, so the field is set by the time it is used.
        if(objectMenu==null){
            objectMenu = makeMenu("objectMenuName");
        }
        return(objectMenu);
    }

    public boolean canCopyCanvases(){
        return(true);
    }

    protected WebBlenderPreview createWebBlenderPreview(WebBlenderFileDocumentEditor fileDocumentEditor){
        // Factory hook: loadDocument calls it once for each loaded document, so a subclass can
        // return a different preview type.
        return(new WebBlenderPreview(this, fileDocumentEditor));
    }

    /**
     * Resolved from the string table once, when the class loads; a later locale change does not
     * alter this constant.
     */
    public static final String ORIGINAL_TEXT_BOX_TEXT = Strings.Get("newTextBoxText");

    /**
     * Created in the constructor with actionListener as its listener. Every branch of
     * actionListener compares the event source by identity with one of these action fields.
     */
    WebBlenderActions actions;
    //endregion

    //region <ENGINE> (selection model in local class, etc.)
    class ShareSelectionModel extends SimpleSelectionModel {
        /**
         * Leading selection saved by the pre-change listener just before each change; setSelection
         * reads it afterwards to decide whether to reset the transform controls.
         */
        DocumentNode previousSelection;

        /**
         * Registers two listeners: a post-change one that may return the panel to the arrow tool
         * once a drawing is finished, and a pre-change one that records the outgoing shape's
         * stroke and paint.
         */
        public ShareSelectionModel() {
            addChangeListener(new SelectionListener() {
                public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
                    Object obj[] = selectionModel.getSelection();
                    VisualCanvasPanel vcp = getVisualCanvasPanel();

                    // Each flag is true only when the panel is in that drawing mode and the
                    // matching roaming preference asks for a tool switch after completion. The
                    // defaults differ: freehand false, polygon true, shape true.
                    boolean freehandChange = vcp != null && vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE &&
                            PreferenceManager.roaming.getBoolean("changeToolsAfterFreehandCompletion", false);
                    boolean polygonChange  = vcp != null && vcp.getMode() == VisualCanvasPanel.POLYGON_MODE &&
                            PreferenceManager.roaming.getBoolean("changeToolsAfterPolygonCompletion", true);
                    boolean shapeChange    = vcp != null && vcp.getMode() == VisualCanvasPanel.SHAPE_MODE &&
                            PreferenceManager.roaming.getBoolean("changeToolsAfterShapeCompletion", true);

                    if(freehandChange || polygonChange || shapeChange){
                        // The tool switches to the arrow unless the new selection is exactly one
                        // node that fits continued drawing. Example: in polygon mode with no shape
                        // in progress, selecting one plain canvas keeps the polygon tool, while
                        // selecting a finished shape switches to the arrow.
                        boolean switchToArrow = true;

                        VisualMember currentShape = vcp.getModeShape();

                        // With no shape in progress, only a single canvas that is not a
                        // TransitionCanvas keeps the drawing tool.
                        if(obj.length==1){
                            if(currentShape==null){
                                if(obj[0] instanceof VisualCanvas && !(obj[0] instanceof TransitionCanvas)) switchToArrow = false;
                            }else{
                                // While a shape is in progress, drawing continues only if the sole
                                // selected node is the panel's own current canvas.
                                if(obj[0]==vcp.getCanvas()) switchToArrow = false;
                            }
                        }

                        // DEFAULT_MODE is the arrow-tool mode that setMode(actions.arrowTool) also
                        // sets.
                        if(switchToArrow) vcp.setMode(VisualCanvasPanel.DEFAULT_MODE);
                    }
                }
            });

            addPreChangeListener(new SelectionListener(){
                public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
                    // Saved before the selection changes, because once the change is done
                    // getLeadingSelection no longer returns the old node.
                    previousSelection = getLeadingSelection();

                    VisualCanvasPanel vcp = getVisualCanvasPanel();
                    // Only in the freehand, polygon and shape modes is the outgoing shape handed
                    // to StrokeEditor.recordStroke and FillableEditor.recordPaint together with
                    // the panel.
                    if(vcp!=null && (vcp.getMode()==VisualCanvasPanel.FREEHAND_MODE ||
                            vcp.getMode()==VisualCanvasPanel.POLYGON_MODE ||
                            vcp.getMode()==VisualCanvasPanel.SHAPE_MODE)){

                        if(previousSelection instanceof VisualShape){
                            StrokeEditor.recordStroke((HasStroke)previousSelection, vcp);
                        }
                        if(previousSelection instanceof VisualShape){
                            FillableEditor.recordPaint((VisualShape)previousSelection, vcp);
                        }
                    }
                }
            });
        }

        /**
         * If no node would stay selected after the removal, the whole selection is replaced by the
         * current canvas and super is not called; that replacement already drops the removed
         * nodes.
         */
        public void removeObjects(DocumentNode[]obj){
            //before actually removing the nodes, check "selection"
            //if no node remains selected after the action, select the canvas instead
            DocumentNode[] selection = getSelection();
            // Entries that match a removed node by identity are nulled and the survivors are
            // counted. Example: selection {A, B} with {A} removed gives ctr 1 and super runs; with
            // {A, B} removed, ctr is 0 and the canvas gets selected.
            int ctr=0;
            for(int a=0;a<selection.length;a++){
                for(int b=0;b<obj.length;b++){
                    if(selection[a]==obj[b]) selection[a]=null;
                }
                if(selection[a]!=null){
                    ctr++; //this node will still be selected after the action
                }
            }
            // When there is no current canvas, the code falls through to super even if nothing
            // survives.
            if(ctr==0) {
                VisualCanvas canvas = getCanvas();
                if(canvas!=null){
                    setSelection(new DocumentNode[]{canvas});
                    return;
                }
            }
            // Reached only when some selected node survives the removal or when there is no canvas
            // to fall back on.
            super.removeObjects(obj);
        }

        /**
         * A null or empty selection is replaced by a default, and any canvas group in the request
         * is swapped for the current canvas, so a canvas group never ends up selected.
         */
        public boolean setSelection(DocumentNode[] obj) {
            if (obj == null || obj.length == 0) {
                VisualCanvas canvas = getCanvas();
                if (canvas != null) {
                    // If the current canvas belongs to this frame's document root, the default is
                    // that canvas. Otherwise the storyboard's default selection is used, and an
                    // empty default throws TechnicalException.
                    if(WebBlenderFrame.this.getDocument().getRoot()==canvas.getDocument().getRoot()){
                        obj = new DocumentNode[] { canvas };
                    }else{
                        // getSelectionDefault is also the fallback in validateSelection inside
                        // loadDocument, so both paths agree on what an empty selection becomes.
                        DocumentNode[] defaultSelection = WebBlenderFrame.this.storyboard.getSelectionDefault();
                        if(defaultSelection.length==0){
                            throw(new TechnicalException());
                        }
                        obj = defaultSelection;
                    }
                }
            }
            boolean warning = false;
            for (int a = 0; a < obj.length; a++) {
                // The request array is changed in place: each canvas group entry becomes the
                // current canvas. Under the debugger the first such swap prints a warning and a
                // stack dump, and later swaps in the same call stay silent.
                if (obj[a] instanceof VisualCanvasGroup) {
                    VisualCanvas canvas = getCanvas();
                    obj[a] = canvas;
                    if (!warning) {
                        if (Debugger.isDebugging()) {
                            warning = true;
                            System.err.println("Warning: the canvas group is being selected.");
                            Thread.dumpStack();
                        }
                    }
                }
            }

            // The subclass rules are applied before delegating, so super only ever sees the
            // adjusted array.
            boolean returnValue = super.setSelection(obj);

            // If the node selected before this change was a VisualMember, the transform controls
            // go back to scaling mode after a successful change, the same mode the arrow tool
            // uses.
            if(returnValue && previousSelection instanceof VisualMember){
                setTransformControlsMode(VisualTransformControls.MODE_SCALING);
            }
            return (returnValue);
        }
    }

    /**
     * Holds the root, the page group, the master group and the background, contents and foreground
     * master pages. loadDocument redefines it rather than replacing the object, so references kept
     * by inner classes stay valid.
     */
    WBDocument doc = new WBDocument();
    WBToolbar toolbar;
    WBProjectMenu projectMenu;
    /**
     * Shared with the selection model's default logic, the paste checks and updateControls, which
     * all consult isMasterListVisible.
     */
    protected WBStoryboard storyboard;
    WebBlenderInspector inspector;
    WBInspectorTabs inspectorTabs;
    MagnificationPanel magnificationPanel;
    WBFooterPanel footerPanel;
    JDialog pics4learningBrowser;
    ScrollablePreview.WorkspaceMode previewMode = ScrollablePreview.DEFAULT_MODE;
    protected File[] openFileList = null;
    /**
     * Built on the first add-image-or-movie action and reused afterwards, so whether animations
     * are included depends on the DirectShow check made at that first use.
     */
    FilenameFilter addImageOrMovieFilter;

    /**
     * Document editor that maps page indexes onto the canvases of doc's page group and splices in
     * master-page components for pages that use master pages.
     */
    class WebBlenderFileDocumentEditor extends DocumentEditor {
        public WebBlenderFileDocumentEditor(Document document, SelectionModel selectionModel, ActionManager actionManager, File file){
            // Uses the frame's documentManager and the roaming preferences. The file given here is
            // the one loadDocument decided may be saved to, or null.
            super(document, WebBlenderFrame.this.documentManager, selectionModel, actionManager, PreferenceManager.roaming, null, file, null);
        }

        public int[] getPageIndexForComponent(VisualComponent vc){
            // Components inside the master group belong to no single page, so they get an empty
            // index path instead of super's lookup.
            if(vc.isDescendantOf(doc.getMasterGroup())) return(new int[0]);
            return(super.getPageIndexForComponent(vc));
        }

        public String getPageName(int index){
            // Indexes count only the pages in doc's page group; master pages are never numbered.
            return(doc.getGroup().getCanvas(index).getName());
        }

        public void reset(){
            super.reset();
            // After super's reset, the editor is pointed back at the document of the frame's
            // current page group.
            setDocument(WebBlenderFrame.this.getGroup().getDocument());
        }

        /**
         * When the page uses master pages, the result is background components, then the page's
         * own, then foreground components, so the background comes first. Example: 2 background, 3
         * page and 1 foreground components give 6 entries in that order. An exception is rethrown
         * after printing the index.
         */
        public VisualComponent[] getPage(int index){
            try{
                VisualCanvas page = doc.getGroup().getCanvas(index);
                if(page.isMasterPageActive()){
                    // These overloads take a canvas rather than an index and are inherited.
                    VisualComponent[] bkgndComponents = getPage(doc.getBackgroundPage());
                    VisualComponent[] components = getPage(page);
                    VisualComponent[] frgndComponents = getPage(doc.getForegroundPage());

                    return(merge(bkgndComponents, merge(components, frgndComponents)));
                }else{
                    return(getPage(page));
                }
            }catch(RuntimeException e){
                // The bad index is printed before the same exception is rethrown unchanged.
                System.err.println("index = "+index);
                throw(e);
            }
        }

        /**
         * Plain concatenation: array1's elements first, then array2's, into a new array of the
         * combined length.
         */
        private VisualComponent[] merge(VisualComponent[] array1, VisualComponent[] array2){
            VisualComponent[] newArray = new VisualComponent[array1.length+array2.length];
            System.arraycopy(array1, 0, newArray, 0, array1.length);
            System.arraycopy(array2, 0, newArray, array1.length, array2.length);
            return(newArray);
        }

        /**
         * Counts only the page group, so master pages are never included.
         */
        public int getPageCount(){
            return(doc.getGroup().getCanvasCount());
        }

        @Override
        public void saveToK12Share(XMLSaxDocumentWrapper xmlSerializable,
                                   K12ShareProjectLocation htmlLocation, boolean showFeedback, TaskDescription taskDescription) {
            // Publishes the background and foreground master pages, the pages chosen by
            // getPublishingCanvases, and the XML with previews embedded for all canvases to the
            // given project location. The publisher is built with netcast-link checking on,
            // although its validity check skips that check for this location type.
            SitePublisher sitePublisher = WebBlenderFrame.this.createSitePublisher(true);

            sitePublisher.publishHTMLAndXML(
                    doc.getBackgroundPage(),
                    doc.getForegroundPage(),
                    WebBlenderFrame.this.getPublishingCanvases(),
                    xmlSerializable,
                    MetaInfo.EmbeddedPreviews.ALL_CANVASES,
                    htmlLocation,
                    null,
                    null,
                    null,
                    showFeedback,
                    true, taskDescription );
        }
    }

    /**
     * One dispatcher for every action: each branch compares the normalised event source by
     * identity, and only one branch runs per event.
     */
    protected ActionListener actionListener = new ActionListener(){
        // Remembers the last handled source, held weakly, and the time it was handled, so that a
        // second delivery of the same source within 250 ms is dropped.
        class ActionRecord {
            long TIME_THRESHOLD = 250;
            /**
             * A weak reference, so that remembering the last source does not keep a discarded
             * button or action alive.
             */
            WeakReference<Object> actionSource;
            long actionTimeStamp;
            public ActionRecord(Object src){
                actionSource = new WeakReference<Object>(src);
                actionTimeStamp = System.currentTimeMillis();
            }
            /**
             * Redundant only when the source is the identical object and under 250 ms have passed.
             * Example: recorded at t=1000, the same source at 1200 is dropped, at 1300 it runs,
             * and a different source at 1100 runs.
             */
            public boolean isRedundant(Object src){
                Object oldSource = actionSource.get();
                if(oldSource!=src) return false;
                return((System.currentTimeMillis()-actionTimeStamp) < TIME_THRESHOLD);
            }
        }

        ActionRecord actionRecord = new ActionRecord(null); //this is used to coalesce multiple events which are delivered in the form of action performed events.

        public void actionPerformed(ActionEvent e){
            // Buttons other than ImageButton are replaced by their Action, so a menu item and a
            // toolbar button bound to the same Action both match that action field. An ImageButton
            // keeps the button itself as the source.
            Object source = e.getSource();

            if(!(source instanceof ImageButton) && source instanceof AbstractButton){
                Action action = ((AbstractButton)source).getAction();
                if(action!=null) source = action;
            }

            // With the "verbose" preference on, the public fields of actions are scanned by
            // reflection and the name of any field holding this source is printed. Reflection
            // errors are ignored.
            if(PreferenceManager.roaming.getBoolean("verbose", false)){
                Field[] fields = actions.getClass().getFields();
                for(int a=0;a<fields.length;a++){
                    try{
                        if(source==fields[a].get(actions)){
                            System.out.println("selected actions."+fields[a].getName());
                        }
                    }catch(Throwable t){
                        //report no errors here
                    }
                }
            }

            // De-duplication runs after the source is normalised, so a menu item and a button for
            // the same Action fired within 250 ms count as one. This early return comes before the
            // try, so a dropped event does not trigger updateControls.
            if(actionRecord.isRedundant(source)) return;
            actionRecord = new ActionRecord(source);

            VisualCanvasPanel preview = getVisualCanvasPanel();
            // Computed once before dispatch. The branches before playbackMode run in any mode;
            // editing commands further down run only when the panel is not in playback.
            boolean playbackMode = preview!=null && preview.getMode() == VisualCanvasPanel.PLAYBACK_MODE;

            try {
                // Hides the master list and clears the selection, which ShareSelectionModel turns
                // into the canvas, before switching the panel to playback.
                if(source == actions.modePlayback || source == actions.whiteboardModePlayback){
                    storyboard.setMasterListVisible(false);
                    getSelectionModel().setSelection(null);
                    preview.setMode(VisualCanvasPanel.PLAYBACK_MODE);
                }else if(source == actions.modeEdit || source == actions.whiteboardModeEdit){
                    getSelectionModel().setSelection(null);
                    // Clears the selection first, then setMode returns to the arrow tool, which
                    // also resets the transform controls to scaling.
                    setMode(actions.arrowTool);
                }else if(source == actions.createBug){
                    Debugger.createNewBug(WebBlenderFrame.this);
                }else if(source == actions.modeFullscreen){
                    WindowManager.preparingDialog();
                    VisualCanvas startCanvas = preview.getCanvas();
                    // Full screen starts from the shown canvas unless it is a master page (its
                    // parent is the master group); in that case it starts from the first normal
                    // page.
                    if(startCanvas.getParent()==getMasterGroup()) startCanvas = getGroup().getFirstCanvas();
                    preview.showFullScreen(startCanvas, VisualCanvasPanel.PLAYBACK_MODE);
                }else if(source == actions.zoomIn){
                    magnificationPanel.zoomIn();
                }else if(source == actions.zoomOut){
                    magnificationPanel.zoomOut();
                }else if(source == actions.zoomToWidth){
                    // The zoom mode is passed as a client property. The preview listener added in
                    // loadDocument reacts to "zoomMode" by calling updateControls.
                    getVisualCanvasPanel().putClientProperty("zoomMode", "ZOOM TO WIDTH");
                }else if(source == actions.zoomToFit){
                    getVisualCanvasPanel().putClientProperty("zoomMode", "ZOOM TO FIT");
                }else if(source == actions.unselect){
                    getSelectionModel().setSelection(null);
                }else if(source == actions.group){
                    // The first GroupingEditor on the inspector sheet performs the grouping, the
                    // same editor updateControls asks whether grouping is possible.
                    Inspector i = getInspector();
                    if(i!=null){
                        GroupingEditor[] e2 = i.getEditorInspectorSheet().getEditors(GroupingEditor.class);
                        e2[0].group(false);
                    }
                }else if(source == actions.ungroup){
                    Inspector i = getInspector();
                    if(i!=null){
                        GroupingEditor[] e2 = i.getEditorInspectorSheet().getEditors(GroupingEditor.class);
                        e2[0].ungroup();
                    }
                }else if(source == actions.prevPage){
                    // Moves by selecting the neighbouring canvas of the current one in doc's page
                    // group; the page buttons are enabled only when there is more than one page.
                    getSelectionModel().setSingleSelection(doc.getGroup().getPreviousCanvas(WebBlenderFrame.this.getCanvas(), true));
                }else if(source == actions.nextPage){
                    getSelectionModel().setSingleSelection(doc.getGroup().getNextCanvas(WebBlenderFrame.this.getCanvas(), true));
                }else if(source == actions.firstPage){
                    getSelectionModel().setSingleSelection(doc.getGroup().getFirstCanvas());
                }else if(source == actions.lastPage){
                    getSelectionModel().setSingleSelection(doc.getGroup().getLastCanvas());
                }else if(source == actions.project){
                    projectMenu.setVisible(true);
                }else if(source == actions.saveProject){
                    // When the toolbar offers a save popup, the plain save action does nothing
                    // here and the choice is made through saveLocal or saveK12Share. The finally
                    // block still refreshes the controls.
                    if(toolbar.isSavePopupAvailable()) return;
                    try {
                        // Save failures are only printed here and do not reach the user through
                        // this listener.
                        getDocumentEditor().requestSave(false, null);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }else if(source == actions.saveLocal){
                    try{
                        getDocumentEditor().requestSave(false, DocumentEditor.SaveDestination.File);
                    }catch(Exception ex){
                        ex.printStackTrace();
                    }
                }else if(source == actions.saveK12Share){
                    try {
                        getDocumentEditor().requestSave(false, DocumentEditor.SaveDestination.K12Share);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }else if(source == actions.saveProjectAs && !K12SharePreference.isEnabled()){
                    try {
                        getDocumentEditor().requestSaveAs(false, DocumentEditor.SaveDestination.File);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }else if(source == actions.saveAsLocal){
                    try {
                        // The save-as variants name a fixed destination; saveCopyAs below passes
                        // null and leaves the destination choice to the editor.
                        getDocumentEditor().requestSave(false, null, DocumentEditor.SaveDestination.File, null, true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }else if(source == actions.saveAsK12Share){
                    try {
                        getDocumentEditor().requestSave(false, null, DocumentEditor.SaveDestination.K12Share, null, true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }else if(source == actions.saveCopyAs){
                    try {
                        getDocumentEditor().requestSave(false, null, null, null, true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if (source == actions.saveProjectAsTemplate) {
                    WindowManager.preparingDialog();
                    try {
                        getDocumentEditor().requestSaveAsTemplate(false);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else if(source == actions.openProject && !K12SharePreference.isEnabled()) {
                    WindowManager.preparingDialog();
                    // Refused once the open-frame count reaches OPEN_FRAME_LIMIT. Example with the
                    // default limit of 5: five frames open means an error message and no file
                    // dialog.
                    if (ApplicationFrame.count() >= OPEN_FRAME_LIMIT) {
                        MessageDialog.showErrorDialog(WebBlenderFrame.this, Strings.Get("WebBlender.overflow"));
                    } else {
                        try{
                            // openLocal throws UserCancelledException when the dialog is
                            // dismissed; it is logged through ErrorManager here rather than by the
                            // outer catch.
                            openLocal();
                        }catch(Exception e2){
                            ErrorManager.println(e2);
                        }
                    }
                }else if (source == actions.openLocal) {
                    WindowManager.preparingDialog();
                    if(ApplicationFrame.count() >= OPEN_FRAME_LIMIT)
                        MessageDialog.showErrorDialog(WebBlenderFrame.this, Strings.Get("WebBlender.overflow"));
                    else {
                        try{
                            openLocal();
                        }catch(Exception e2){
                            ErrorManager.println(e2);
                        }
                    }
                } else if (source == actions.openK12Share) {
                    WindowManager.preparingDialog();
                    if(ApplicationFrame.count() >= OPEN_FRAME_LIMIT)
                        MessageDialog.showErrorDialog(WebBlenderFrame.this, Strings.Get("WebBlender.overflow"));
                    else {
                        try{
                            // The accepted suffixes and the failure-message key are handed to the
                            // inherited openK12Share.
                            openK12Share(Tech4Learning.getWBFileFilter().getSuffixes(), "WebBlender.OpenFromK12Share.FailureMessage");
                        }catch(Exception e2){
                            ErrorManager.println(e2);
                        }
                    }
                }else if(source == actions.closeProject){
                    doClose(true);
                }else if(source == actions.revertProject){
                    // Reverts the selected editor; the revert action is enabled only when the
                    // project is dirty and the save model can revert.
                    documentManager.getSelectedDocumentEditor().requestRevert(false);
                }else if(source == actions.print){
                    WindowManager.preparingDialog();
                    PrintLayout printLayout = new PrintLayout();
                    PrintDialog dialog = new PrintDialog(WebBlenderFrame.this, getDocumentEditor(), printLayout);
                    dialog.setVisible(true);
                }else if(source == actions.newProject){
                    newProject(null);
                }else if(source == actions.batchConverterItem){
                    // The dialog is created once and kept; every later use only makes the kept
                    // dialog visible again.
                    if(batchConverterDialog==null){
                        batchConverterDialog = SimpleBatchConverter.makeDialog(
                                WebBlenderFrame.this,
                                Strings.Get("batchConverterTitle"),
                                new LocalizedString.Basic("batchConverterMessage"));
                    }else{
                        batchConverterDialog.setVisible(true);
                    }
                }else if(source == actions.myK12ShareItem){
                    showMyK12ShareDialog();
                }else if(source == actions.preferences){
                    showPreferences ();
                }else if(source == actions.publishCollaborationGroup){
                    doPublishToCollaborationGroup();
                }else if(source == actions.chooseCollaborationGroup){
                    doChooseCollaborationGroup();
                }else if(source == actions.unpublishCollaborationGroup){
                    doUnpublishCollaborationGroup();
                }else if(source == actions.disconnectCollaborationGroup){
                    doDisconnectCollaborationGroup();
                }else if(source == actions.resyncCollaborationGroup){
                    doResyncCollaborationGroup();
                }else if(source == actions.showTeam){
                    doCollaborationBlock();
                }else if(source == actions.importPages){
                    // The generic import is ignored inside the sandbox, where updateControls may
                    // show the import submenu instead.
                    if(!Sandbox.isActive()){
                        importPages(ApplicationFrame.ImportDocumentSource.UNKNOWN, null);
                    }
                }else if(source == actions.importK12Share){
                    importPages(ApplicationFrame.ImportDocumentSource.K12SHARE, null);
                }else if(source == actions.importCollaboration){
                    importPages(ApplicationFrame.ImportDocumentSource.COLLABORATION, null);
                }else if(source == actions.importPics4Learning){
                    importPages(ApplicationFrame.ImportDocumentSource.PICS4LEARNING, null);
                }else if(source == actions.importLocal){
                    importPages(ApplicationFrame.ImportDocumentSource.FILE, null);
                }else if(source == actions.importGoogleDrive){
                    // The Google Drive import reuses the FILE source and starts browsing in the
                    // directory given by SystemConfiguration.googledrive.
                    importPages(ApplicationFrame.ImportDocumentSource.FILE, null, new File(SystemConfiguration.googledrive));
                }else if(playbackMode){
                    //editing actions are ignored in playback mode
                    if(Debugger.isDebugging()){
                        System.out.println("unhandled action: "+source);
                    }
                }else{
                    // Editing commands, reached only when the panel is not in playback mode; in
                    // playback they fall into the previous branch and are ignored.
                    if(source == actions.undo){
                        getActionManager().undo();
                    }else if(source == actions.redo){
                        getActionManager().redo();
                    }else if(source == actions.paste){
                        paste();
                    }else if(source == actions.selectAll){
                        selectAll();
                    }else if(source == actions.duplicate){
                        duplicate();
                    }else if(source == actions.unselect){
                        unselect();
                    }else if(source == actions.delete){
                        delete(false);
                    }else if(source == actions.copy){
                        copy();
                    }else if(source == actions.cut){
                        cut();
                    }else if(source == guidesClearItem){
                        VisualCanvasPanel vcp = getVisualCanvasPanel();
                        if(vcp!=null && !vcp.getGuides().areLocked()){
                            vcp.clearGuides();
                        }
                    }else if(source == actions.arrowTool
                            || source == actions.pencilTool
                            || source == actions.polygonTool
                            || source == actions.addShape
                            || source == actions.handTool){
                        // All five tool actions go through setMode, which sets both the panel's
                        // action and its mode.
                        setMode((AbstractAction)source);

                    }else if(source == actions.addPageNew){
                        addBlankPage();
                    }else if(source == actions.addPageFile){
                        try {
                            // A null choice throws UserCancelledException, which the inner catch
                            // prints, so a cancelled browse ends quietly here.
                            File file = inspector.getLibrary().browseForFile(false);
                            if(file==null) throw(new UserCancelledException());
                            addCanvas(file);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }else if(source == actions.libraryInspectorView){
                        inspector.setMode(WebBlenderInspector.Mode.LIBRARY);
                    }else if(source == actions.defaultInspectorView){
                        inspector.setMode(WebBlenderInspector.Mode.DEFAULT);
                    }else if(source == actions.addPageFolder){
                        WindowManager.preparingDialog();
                        try {
                            // For a chosen folder, addCanvas(File) adds the folder's files, sorted
                            // in natural order, as pages.
                            File file = MiscFileDialog.openFolderDialog(null, WebBlenderFrame.this, null);
                            if(file==null) throw(new UserCancelledException());
                            addCanvas(file);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }else if(source == actions.addPageProjectFile){
                        WindowManager.preparingDialog();
                        try {
                            // Only project files accepted by the WB filter can be chosen; their
                            // pages are appended to this project.
                            File file = MiscFileDialog.openFileDialog(null, WebBlenderFrame.this,
                                    Tech4Learning.getWBFileFilter(), Strings.Get("fileFiltersFiles", Application.getApplicationName()));
                            if(file==null) throw(new UserCancelledException());
                            addCanvas(file);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }else if(source == actions.addText || source == actions.whiteboardAddText){
                        System.currentTimeMillis();
                        addText();
                    }else if(source == actions.addNetcast || source == actions.whiteboardAddNetcast){
                        System.currentTimeMillis();
                        addNetcast(null);
                    }else if(source == actions.addImageMovieFile || source == actions.whiteboardAddImageMovieFile){
                        WindowManager.preparingDialog();
                        // Built on first use. Animation files are offered only if DirectShow
                        // reported working at that moment.
                        if(addImageOrMovieFilter==null){
                            if(DSMiddleMan.isDSJavaWorking()){
                                addImageOrMovieFilter = new CombinedFilenameFilter(Strings.Get("Tech4Learning.SupportedFiles"),
                                        Tech4Learning.getGraphicImageMovieSWFFileFilter(),
                                        VisualAnimationMember.CURRENT_FILE_FILTER); //animations only when DirectShow works
                            }else{
                                addImageOrMovieFilter = new CombinedFilenameFilter(Strings.Get("Tech4Learning.SupportedFiles"),
                                        Tech4Learning.getGraphicImageMovieSWFFileFilter());
                            }
                        }
                        File file = MiscFileDialog.openFileDialog(null, WebBlenderFrame.this, addImageOrMovieFilter, Strings.Get("addImageOrMovie"));
                        // A dismissed dialog throws UserCancelledException, which the outer catch
                        // logs; the finally block still refreshes the controls.
                        if(file==null) throw(new UserCancelledException());
                        // The file is handed to the library as if it had been picked there, and
                        // the tool then returns to the arrow.
                        inspector.getLibrary().fileSelected(file.getName(), file, null);
                        setMode(actions.arrowTool);
                    }else if(source == actions.addYouTube){
                        // With displayDialog false, no dialog parent is passed and getMember(type)
                        // builds the member directly.
                        addExternalWebContent("YouTube", false, null);
                    }else if(source == actions.addWixie){
                        addExternalWebContent("Wixie", false, null);
                    }else if(source == actions.addIFrame){
                        // An inline-frame member is added with no location, so the inherited add
                        // places it.
                        add(new VisualIFrameMember(), null);
                    }
                }
            } catch (UserCancelledException e2) {
                // Only a user cancellation is caught here; any other runtime exception propagates
                // after the finally block runs.
                ErrorManager.println(e2);
            } finally {
                // Runs after every handled event, including the early return in the saveProject
                // branch, because a return inside the try still runs finally.
                updateControls();
            }
        }
    }; //actionListener

    /**
     * Also bound by name to the new-page shortcut through ReflectionAction in
     * registerAccessibleKeystrokes, so it must stay public with no parameters.
     */
    public void addBlankPage(){
        addCanvas(ApplicationFrame.CanvasAdditionMode.MODE_DEFAULT, true);
    }

    /**
     * Drops onto an empty workspace are ignored in this frame.
     */
    public void dropOverEmptyWorkspace(Object obj){
    }

    /**
     * Publisher whose checkProjectValidity runs before export. It warns about netcasts without
     * links and resolves links to missing files, and throws UserCancelledException to abort the
     * export.
     */
    protected SitePublisher createSitePublisher(boolean checkNetcastURLs){
        return(new SitePublisher(WebBlenderFrame.this, "share"){
            public void checkProjectValidity(ExportWriterGenerator generator){
                // Uses the parent of the current canvas, so when a master page is shown the check
                // covers the master group's pages instead of the normal pages.
                VisualCanvasGroup myGroup = (VisualCanvasGroup)WebBlenderFrame.this.getCanvas().getParent();
                VisualCanvas[] v = myGroup.getCanvases();

                boolean isK12Share = false;
                // Only a location-based generator can point at a K12ShareLocation; any other
                // generator keeps isK12Share false and gets the netcast check.
                if( generator instanceof LocationExportWriterGenerator ){
                    //export to k12 is a special case. We will depend on the exported method to do the right thing!
                    IOLocation location = ((LocationExportWriterGenerator)generator).location;
                    isK12Share = location instanceof K12ShareLocation;
                }

                if( !isK12Share ){
                    //If we are exporting to K12, we don't have to do the default behaviour!
                    int netcastMissingLink = 0;
                    for(int i=0;i<v.length;i++) {
                        VisualMember[] m = v[i].getMembers();
                        for(int j=0;j<m.length;j++){
                            if(checkNetcastURLs && m[j] instanceof VisualNetcast){
                                String link = ((VisualNetcast)m[j]).getChannel().getNetcastLink();
                                if(link==null || link.length()==0){
                                    netcastMissingLink++;
                                }
                            }
                        }
                    }
                    if(netcastMissingLink>0){
                        // Any result other than 1 cancels the export. When OSTricks.usingOSX103 is
                        // set, the thread sleeps 150 ms after the dialog before continuing.
                        int m = MessageDialog.showWarningDialog(
                                WebBlenderFrame.this,
                                Strings.Get("netcastPublishMissingText"),
                                Strings.Get("netcastPublishMissingTitle"),
                                570);
                        if(m!=1) throw(new UserCancelledException());
                        if(OSTricks.usingOSX103){
                            try{
                                Thread.sleep(150);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // The saved file, if the project has a file save model, is passed to the
                // missing-file dialog; for any other save model it stays null.
                DocumentEditor docEditor = WebBlenderFrame.this.getDocumentEditor();
                File savedFile = null;
                if(docEditor != null && docEditor.getSaveModel() instanceof DocumentEditor.FileSaveModel) {
                    DocumentEditor.FileSaveModel f = (DocumentEditor.FileSaveModel)docEditor.getSaveModel();
                    savedFile = f.getFile();
                }

                // Maps each missing file to every member linking to it. Example: two images on
                // different pages both linking to the same absent file give one key with a list of
                // two members.
                Hashtable<File, List<VisualMember>> missingFilesToMember = new Hashtable<File,List<VisualMember>>();
                boolean sandboxIssue = false;
                for(int i=0;i<v.length;i++) {
                    VisualMember[] m = v[i].getMembers();
                    for(int j=0;j<m.length;j++){
                        Hyperlink[] links = m[j].getLinks();
                        for( int k=0;k<links.length;k++ ){
                            if (links[k].getObject() instanceof File){
                                File mFile = (File)links[k].getObject();
                                // Inside the sandbox a file counts as missing even if it exists
                                // when no security-scoped bookmark was created for its path;
                                // sandboxIssue records whether any link hit that case.
                                boolean sandInUnderwear = Sandbox.isActive() && !SecurityScopedBookmark.getBookmark(mFile.getPath()).isCreated();
                                sandboxIssue = sandboxIssue || sandInUnderwear;
                                if( !mFile.exists() || sandInUnderwear ){
                                    List<VisualMember> memberList = missingFilesToMember.get(mFile);
                                    if( memberList == null ){
                                        memberList = new Vector<VisualMember>();
                                        missingFilesToMember.put(mFile, memberList);
                                    }
                                    memberList.add(m[j]);
                                }
                            }
                        }
                    }
                }
                // The missing-file dialog is built only when at least one linked file is missing
                // or unreachable.
                if (!missingFilesToMember.isEmpty()){
                    WBMissingFileDialog wbMFD = new WBMissingFileDialog(
                            WebBlenderFrame.this,
                            missingFilesToMember,
                            savedFile, sandboxIssue );

                    // If the dialog reports isEmpty, its links are assigned without showing it.
                    // Otherwise it is shown, and a cancellation aborts the export.
                    if(wbMFD.isEmpty()){
                        wbMFD.assignLinks();
                    } else {
                        wbMFD.setVisible(true);
                        if( wbMFD.isCancelled() ) {
                            throw new UserCancelledException();
                        }
                    }
                }
            }
        });
    }

    /**
     * Applies a Negative image filter to every selected VisualMember and marks it dirty. The
     * members are changed directly rather than through the action manager, and all of them share
     * the one filter array.
     */
    public void setFilter(){
        DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
        if(docEditor==null) return;
        Object[] selection = docEditor.getSelectionModel().getSelection();
        // One array instance is created and handed to every selected member.
        ImageFilter[] filter = { new Negative() };
        for(int i=0;i<selection.length;i++){
            if(selection[i] instanceof VisualMember){
                VisualMember vm = (VisualMember)selection[i];
                vm.setImageFilter(filter);
                vm.setDirty(true);
            }
        }
    }

    /**
     * Returns the same WBDocument object for the frame's whole life; loadDocument redefines its
     * contents.
     */
    public WBDocument getDocument(){
        return(doc);
    }

    /**
     * Refused at the open-frame limit. Otherwise a non-null canvas is wrapped in a new canvas
     * group, and a null canvas leaves the group null for an empty project.
     */
    public void newProject(VisualCanvas canvas){
        WindowManager.preparingDialog();
        if(ApplicationFrame.count() >= OPEN_FRAME_LIMIT){
            MessageDialog.showErrorDialog(this, Strings.Get("WebBlender.overflow"));
        }else{
            VisualCanvasGroup vcg = null;
            // A new VisualCanvasGroup is built only to carry the given canvas; with no canvas the
            // new project starts empty.
            if( canvas != null ) {
                vcg = new VisualCanvasGroup(false);
                vcg.add(canvas);
            }
            // If this frame already shows a canvas, the project opens in a new frame; an empty
            // frame loads it in place.
            if(getVisualCanvasPanel()!=null && getVisualCanvasPanel().getCanvas()!=null){
                // The constructor already loads the document and shows the frame; resetting the
                // panel and packing afterwards refresh its layout.
                WebBlenderFrame destinationWindow = new WebBlenderFrame(vcg, null);
                destinationWindow.getVisualCanvasPanel().reset();
                destinationWindow.pack() ;
                destinationWindow.setVisible(true);
            }else{
                // Reuses this empty frame; loadDocument creates a default page when the group has
                // none.
                loadDocument(vcg, null);
            }
        }
    }

    /**
     * Clears the root, the panel's canvas and mode, the storyboard and every document editor.
     * resetWorkspace then finds no pages and only refreshes the title, controls and inspector.
     */
    protected void closeProject(){ //default close, no prompt
        VisualCanvasPanel preview = getVisualCanvasPanel();
        doc.getRoot().removeAll(); //destroy the current project; this is not undoable
        preview.setCanvas(null);
        preview.setMode(VisualCanvasPanel.DEFAULT_MODE);
        // Null groups leave the storyboard with no pages and no master pages to show.
        storyboard.setGroups(null, null);
        documentManager.removeAllDocumentEditors();
        resetWorkspace();
    }

    /**
     * Passing -1 for either count asks the user through WBTableDialog. The dialog returning -1
     * means cancel and throws UserCancelledException. The parameters are columns then rows, while
     * VisualTable takes rows then columns.
     */
    public void addTable(int columnCount, int rowCount, Point2D point){
        if(rowCount==-1 || columnCount==-1){
            WBTableDialog d = new WBTableDialog(this);
            d.setLocationRelativeTo(this);
            d.setVisible(true);
            rowCount = d.getRowCount();
            columnCount = d.getColumnCount();
            // Either count still being -1 after the dialog is treated as a cancellation.
            if(rowCount==-1 || columnCount==-1){
                throw(new UserCancelledException());
            }
        }
        // Example: a dialog answer of 3 rows and 4 columns calls VisualTable(3, 4).
        VisualTable table = new VisualTable(rowCount, columnCount);
        add(table, point, AddAction.AddType.NORMAL);
    }

    /**
     * Does nothing when no canvas is shown or when no center point is available for the new box.
     */
    public void addText(){
        if(getCanvas()==null) return;
        Point2D desiredCenter = getCenterForNewTextBox();

        if(desiredCenter == null)
            return; //this user likely double clicked on the workspace in between documents

        // A new box starts with empty text and goes through the same formatting and scroll-pane
        // wrapping as pasted text.
        VisualTextBox tb = new VisualTextBox("", true);
        addTextBox (tb, desiredCenter);
    }

    /**
     * Applies the default text formatting, wraps the box in a VisualScrollPane and adds it, then
     * returns to the arrow tool. Text boxes are always placed inside scroll panes, as in add and
     * layoutPastedObjects.
     */
    public void addTextBox(VisualTextBox tb, Point2D desiredCenter){
        formatDefaultTextbox(tb); //so fonts, etc. are inherited from application settings

        // The two false flags here differ from layoutPastedObjects, which passes true as the third
        // argument.
        VisualScrollPane sp = VisualScrollPane.create (tb, false, false, null);

        add(sp, desiredCenter, AddAction.AddType.NORMAL);
        setMode(actions.arrowTool);
    }

    /**
     * A null point leaves the placement to the inherited add.
     */
    public void addNetcast(Point2D point){
        VisualNetcast netcast = new VisualNetcast();
        add(netcast, point, AddAction.AddType.NORMAL);
    }

    /**
     * With displayDialog true the dialog is parented to this frame; a null member, as when the
     * dialog is dismissed, adds nothing.
     */
    public void addExternalWebContent (final String type, boolean displayDialog, final Point2D point){
        //important! the actual dialog must be allowed to execute off the event dispatch thread (or the underlying NSView is 'cryo-ed');
        MiscAWT.runOffEventDispatchThread(false, new Runnable(){
            public void run(){
                VisualWebBrowserMember content;
                if( displayDialog )
                    content = WBExternalWebContentDialog.getMember (type, WebBlenderFrame.this);
                else
                    content = WBExternalWebContentDialog.getMember (type);

                if( content != null )
                    add(content, point, AddAction.AddType.NORMAL);
            }
        });
    }

    /**
     * Shared by all frames, so default project names keep counting across windows for the whole
     * session.
     */
    static int emptyCanvasCounter = 0;

    /**
     * Synchronized because the static counter is shared. The first call returns the plain default
     * name and later ones add a number. Example: the third unnamed project gets the default name
     * followed by " 3".
     */
    protected static synchronized String getDefaultGroupName(){
        String groupName= Strings.Get("defaultSiteName");
        emptyCanvasCounter++;
        // The first call adds no number; from the second call on, the count follows the name after
        // a space.
        if(emptyCanvasCounter>1) groupName+=" "+emptyCanvasCounter ;
        return(groupName);
    }

    /**
     * A directory is replaced by its files; anything else is wrapped in a one-element array. Both
     * paths end in the threaded addCanvas(File[]).
     */
    public void addCanvas(File file){
        if(file.isDirectory()){
            // listFiles returns null on an I/O error or for a path that is no longer a directory;
            // the empty array then leads to the "no supported files" message.
            File[] files = file.listFiles();
            if (files == null){
                files = new File[0];
            }
            // Sorted with NaturalFileComparator(true) here; the worker thread sorts the array
            // again with the no-argument comparator.
            Arrays.sort(files, new NaturalFileComparator (true));
            addCanvas (files);
        }else{
            addCanvas(new File[]{file});
        }
    }

    /**
     * A new parser for each call, so no parse state carries from one file to the next.
     */
    public WebBlenderDocumentParser getDocumentParser(){
        return (new WebBlenderDocumentParser());
    }

    /**
     * Imports the files on a new thread, turning each supported file into one or more pages, then
     * adds all of them in one addCanvas call. Progress and cancellation go through a
     * TaskDescription.
     */
    public void addCanvas(final File[] files){
        Thread addCanvasThread = new Thread(){
            public void run(){

        // This check runs on the worker thread, so the exception is raised there and never reaches
        // the method's caller.
        if(getCanvas()==null){
            throw(new NonReportableException(Strings.Get("WebBlender.addToAllEditorNoOpenDocsError")));
        }

        // Creates the progress task that the per-file steps and the final adding step report to;
        // the finally block finishes it.
        TaskDescription taskDescription = createTaskDescription(Strings.Get("importingFilesMessage1"), Strings.Get("importingFilesTitle"));

        try{
            // One step per file plus a final adding step. Example: 4 files give a maximum of 5.
            taskDescription.setMaximum(files.length+1);
            taskDescription.setIndeterminate(false);
            Vector newCanvases = new Vector();
            Vector newCanvasThumbnailStates = new Vector();

            // Arrays.sort works in place, so the caller's array is reordered too.
            Arrays.sort (files, new NaturalFileComparator());

            for(int a=0;a<files.length;a++){
                File file = files[a];
                // Directories, unreadable files and the file named FileLabel.INDEX_ICON are
                // skipped. For the others, cancellation is checked and the progress set to the
                // file's index.
                if(!file.isDirectory() && file.canRead() && !FileLabel.INDEX_ICON.equals(file.getName())){
                    taskDescription.checkCancellation ();
                    taskDescription.setNote(Strings.Get("importingFilesMessage2", file.getName()));
                    taskDescription.setProgress(a);
                    String fname = MiscIO.getHumanReadableFileName(file);

                    Object obj = null;
                    Object audioFromFile = null;

                    // Hidden files are also skipped here, after the progress note has been shown
                    // for them.
                    if(!file.isDirectory() && file.canRead() && !file.isHidden())
                    {
                        try
                        {
                            // Tried in order: an animation member, a skipped file type matched by
                            // the FRVBD filter, the generic member factory, and finally the
                            // document parser for anything still unconverted.
                            if( VisualAnimationMember.supportsFile (file) ){
                                VisualMember m = VisualAnimationMember.createMember (file, getRepaintable(), taskDescription, false);
                                obj = m;
                            }else if(Tech4Learning.getFRVBDFileFilter().accept(file.getParentFile(), file.getName())){
                                //skip this -- it's a dead file type
                            }else{
                                try{
                                    // The first created member is used, and its audio value is
                                    // kept so it can move to the new page. Errors are swallowed so
                                    // the parser still gets a try.
                                    VisualMember[] m = VisualMember.createVisualMember(file, taskDescription);
                                    obj = m[0];
                                    audioFromFile = ((VisualMember)obj).getValue(AudioUtilities.KEY_AUDIO);
                                }catch(Exception e){
                                    //don't throw unsupported-file exceptions here.
                                }
                            }

                            // Reached when no member was made, as with a project file or an
                            // unsupported type.
                            if(obj==null){ //not yet considered
                                obj = getDocumentParser().parse(WebBlenderFrame.this, file, taskDescription, false, false);
                            }

                            // A parsed single canvas becomes a member, and its audio is kept
                            // separately so it ends up on the new page.
                            if(obj instanceof VisualCanvas){
                                audioFromFile = ((VisualCanvas)obj).getValue(AudioUtilities.KEY_AUDIO);
                                obj = ((VisualCanvas)obj).convertToVisualMember(true);
                            }

                        }catch(Exception e){
                            // A UserFriendlyException ends the whole import (the finally block
                            // still runs); any other error is logged and only that file is
                            // skipped.
                            if(e instanceof UserFriendlyException) throw((UserFriendlyException)e); //don't bury these
                            ErrorManager.println(e);
                        }
                    }

                    // Text boxes are wrapped in a scroll pane that takes the box's own bounds and
                    // shows a vertical scroll bar when capable; groups are marked as clip art.
                    if(obj instanceof VisualTextBox){
                        Rectangle2D r = ((VisualTextBox)obj).getBounds(false, false);
                        VisualScrollPane vsp = VisualScrollPane.create((VisualTextBox)obj, false, false, null);
                        vsp.setBounds(r);
                        if(vsp.isVerticalScrollBarCapable()){
                            vsp.setVerticalScrollBarVisible(true);
                        }
                        obj = vsp;
                    }else if(obj instanceof VisualGroup){
                        ((VisualGroup)obj).setClipArt(true);
                    }

                    // Every page created by this import gets a 100 by 100 thumbnail.
                    Dimension thumbnailSize = new Dimension(100, 100);

                    if(obj instanceof VisualCanvas){
                        ((VisualCanvas)obj).setName(fname);
                        if (thumbnailSize != null)
                        {
                            VisualCanvas vc = (VisualCanvas) obj;
                            vc.guaranteeThumbnail (thumbnailSize);
                        }
                        // The thumbnail state is saved in newCanvasThumbnailStates at the same
                        // index the canvas gets in newCanvases, so the two lists must always grow
                        // together for the restore after adding to match.
                        Object state = ((VisualCanvas)obj).getThumbnailState(); //retain state: thumbnail status cannot change when added to a group
                        newCanvasThumbnailStates.add(state);
                        ((VisualCanvas)obj).setThumbnailState(state);
                        ((VisualCanvas)obj).cache();
                        newCanvases.add(obj);
                    }else if(obj instanceof VisualMember){
                        // A single member gets its own default page, named after the file, fitted
                        // onto it and given the file's audio.
                        VisualMember m = ((VisualMember)obj);
                        getDefaultPageBounds();
                        VisualCanvas c = createDefaultCanvas();
                        // The member is fitted to the new page's size before it is added.
                        fitMemberOnCanvas(c, m);
                        c.add(m, true);
                        if(audioFromFile!=null){
                            c.setValue(AudioUtilities.KEY_AUDIO, audioFromFile);
                        }
                        c.setName(fname);
                        if(thumbnailSize!=null) c.guaranteeThumbnail(thumbnailSize);
                        Object state = c.getThumbnailState(); //retain state: thumbnail status cannot change when added to a group
                        newCanvasThumbnailStates.add(state);
                        c.setThumbnailState(state);
                        c.cache();
                        newCanvases.add(c);
                    }else if(obj instanceof VisualCanvasGroup){
                        VisualCanvas[] c = ((VisualCanvasGroup)obj).getCanvases();
                        for(int b=0;b<c.length;b++){
                            // The marker is read from the page's parent group, which addCanvas
                            // below clears on the added pages themselves.
                            String parentType = (String)c[b].getParent().getValue("master.group.page.type");
                            boolean ignorePage = ("masterGroup").equals(parentType);
                            if(!ignorePage){
                                if(thumbnailSize!=null) c[b].guaranteeThumbnail(thumbnailSize);
                                Object state = c[b].getThumbnailState(); //retain state: thumbnail status cannot change when added to a group
                                newCanvasThumbnailStates.add(state);
                                c[b].setThumbnailState(state);
                                c[b].cache();
                                newCanvases.add(c[b]);
                            }
                        }
                    }
                }
            }
            // Collects, in file order, every page gathered from all files.
            VisualCanvas[] vc = (VisualCanvas[])newCanvases.toArray(new VisualCanvas[newCanvases.size()]);

            if(vc.length>0){
                taskDescription.setNote(Strings.Get("Adding"));
                taskDescription.setProgress(vc.length);

                // All pages are added in one call without selecting them. The thread then waits
                // for the action manager so the saved thumbnail states are restored only after the
                // addition has run.
                addCanvas(vc, CanvasAdditionMode.MODE_DEFAULT, false);
                // Waiting here keeps the restore loop below from running before the addition
                // finishes.
                getActionManager().waitForActionsToFinish();
                // Index i matches the order in which canvases and states were appended above.
                for(int i=0; i<vc.length; i++){
                    vc[i].setThumbnailState(newCanvasThumbnailStates.get(i)); //restore these states
                }
            }else{
                taskDescription.finish();
                MiscAWT.invokeLater(
                    new Runnable(){
                        public void run(){
                            MessageDialog.showMessageDialog(WebBlenderFrame.this, Strings.Get("NoSupportedFiles"));
                        }}
                    );
            }
        }finally{
            // The storyboard is repainted through the event dispatch thread whether the import
            // succeeded, found nothing or failed.
            MiscAWT.runInEventDispatchThread(true, new Runnable(){
                public void run(){
                    storyboard.paintImmediately(storyboard.getBounds());
                }
            });
            taskDescription.finish();
        }
            }
        };
        addCanvasThread.start();
    }

    /**
     * A new WBPageImporter is returned on each call.
     */
    public PageImporter getPageImporter(){
        return(new WBPageImporter(this));
    }

    /**
     * Requires a shown canvas. Each member is unlocked and marked neither cloneable nor protected;
     * text boxes are checked for web safety and wrapped in scroll panes, and groups added as
     * NORMAL become clip art. Then super adds them and the arrow tool is selected.
     */
    public void add(VisualMember[] m, Point2D loc, AddAction.AddType type, boolean center, boolean resize, boolean transparent, TaskDescription taskDescription){
        VisualCanvas canvas = getCanvas();
        if(canvas==null){
            throw(new NonReportableException(Strings.Get("WebBlender.addToAllEditorNoOpenDocsError")));
        }
        for(int a=0;a<m.length;a++){
            Object obj = m[a].getTransientValue("source");
            if(obj instanceof File){
            }
            // These three flags are cleared on every member, whatever its origin.
            m[a].setLocked(false); 
            m[a].setCloneable(false);
            m[a].setProtected(false);

            if(m[a] instanceof VisualTextBox){
                VisualTextBox vtb = (VisualTextBox)m[a];
                // Fancy fills or text that is not web safe prompt a choice: answer 0 makes the
                // text web safe, 1 turns it into a shape, and any other answer cancels the whole
                // add.
                if(vtb.hasFancyFills() || !vtb.isWebSafe()){
                    int msg = MessageDialog.showQuestionDialog(this,
                            Strings.Get("ConvertUnsupportedText"),
                            new String[]{ Strings.Get("ConvertToText"), Strings.Get("ConvertToClipart") }, null);
                    // A converted shape replaces the entry and skips the scroll-pane wrapping
                    // through continue.
                    if(msg==0){
                        vtb.makeWebSafe();
                    }else if(msg==1){
                        m[a] = vtb.toShape();
                        continue;
                    }else{
                        throw(new UserCancelledException());
                    }
                }
                // The bounds are read before wrapping so the scroll pane takes the text box's
                // size.
                Rectangle2D r = vtb.getBounds(false, false);
                VisualScrollPane vsp = VisualScrollPane.create(m[a], false, false, null);
                vsp.setBounds(r);
                if(vsp.isVerticalScrollBarCapable()){
                    vsp.setVerticalScrollBarVisible(true);
                }
                m[a] = vsp;
            }else if(m[a] instanceof VisualGroup && type==AddAction.AddType.NORMAL && !(m[a] instanceof VisualNetcast)){
                //When pasted, we don't want to de-group the object, so the type must be specified.
                ((VisualGroup)m[a]).setClipArt(true);
            }
        }
        // Super receives the array with the replaced entries: scroll panes for text and shapes for
        // converted text.
        super.add(m, loc, type, center, resize, transparent, taskDescription);

        // Clicking the arrow button is deferred so it runs after the events queued by the
        // addition.
        SwingUtilities.invokeLater(
            new Runnable(){
                public void run(){
                    inspector.inspectorToolbar.arrowButton.doClick();
                }
        });
    }

    long addCanvasTimer = 0l;
    long addCanvasDelay = 750l;

    /**
     * The new page's number is the current page count plus one, made unique. Example: with 3 pages
     * it tries the default page name followed by 4.
     */
    public VisualCanvas createDefaultCanvas(){
        return createDefaultCanvas (
                doc.getGroup().getCanvasCount()+1, true );
    }

    /**
     * The contents master page is cloned, so each new page starts from the master's setup, then
     * named and given no active background fill.
     */
    public VisualCanvas createDefaultCanvas(int newPageIndex, boolean createUniqueName){
        VisualCanvas contentsPage = doc.getContentsPage();
        // The clone copies the contents page; its name and background fill are changed only on the
        // copy.
        VisualCanvas c = (VisualCanvas)contentsPage.cloneNode();

        c.setName(newCanvasName(newPageIndex, createUniqueName));
        c.setBackgroundFillActive(false);
        return(c);
    }

    /**
     * Starts from the roaming preferences (768 by 1024 by default); when a canvas is shown, its
     * size is used instead.
     */
    public Rectangle2D getDefaultPageBounds(){
        int w = PreferenceManager.roaming.getInt("share.page.width", 768);
        int h = PreferenceManager.roaming.getInt("share.page.height", 1024);

        VisualCanvasPanel preview = getVisualCanvasPanel();
        // The shown canvas's size overrides both preference values.
        if(preview!=null && preview.getCanvas()!=null){
            w = preview.getCanvas().getWidth();
            h = preview.getCanvas().getHeight();
        }

        return(new Rectangle2D.Double(0,0,w,h));
    }

    /**
     * Clears the master-page marker on each added canvas, so pasted or imported master pages
     * arrive as ordinary pages.
     */
    public void addCanvas(VisualCanvas[] canvas, CanvasAdditionMode mode, boolean selectAfterAdd){
        for (int a = 0; a < canvas.length; a++){
            canvas[a].setValue("master.group.page.type", null); //all pages by default are nothing, except the master group pages
        }
        super.addCanvas(canvas, mode, selectAfterAdd);
    }

    /**
     * These three accessors return the master pages held by doc.
     */
    public VisualCanvas getBackgroundMasterPage(){
        return(doc.getBackgroundPage());
    }

    public VisualCanvas getContentsMasterPage(){
        return(doc.getContentsPage());
    }

    public VisualCanvas getForegroundMasterPage(){
        return(doc.getForegroundPage());
    }

    /**
     * A page number of 0 is treated as 1. With createUniqueName set, the number rises until no
     * page has that name. Example: with pages named 1 and 2, asking for 2 yields 3; without the
     * flag the first candidate is returned.
     */
    public String newCanvasName(int i, boolean createUniqueName){
        if(i==0) i++;
        String ret = null;
        
        // The loop always ends when createUniqueName is false, and otherwise as soon as a number
        // beyond the existing names is reached.
        while (ret == null){
            String test = Strings.Get("defaultPageName") + " " + i;
            if (!createUniqueName || uniquePageName(test)) {
                ret = test;
            }
            i++;
        }
        return(ret);
    }

    /**
     * A null name counts as unique. Only the pages in the current group are compared, not the
     * master pages.
     */
    private boolean uniquePageName(String name) {
        if (name == null) {
            return true;
        }

        // Every page is checked even after a match; the result is false if any name is equal.
        VisualCanvasGroup vcg = getGroup();
        boolean ret = true;
        for (int i = 0; i < vcg.getCanvasCount(); i++) {
            if (name.equals(vcg.getCanvas(i).getName())) {
                ret = false;
            }
        }
        return(ret);
    }

    /**
     * Same group whose children removeMasterPages and the publishing code exclude.
     */
    public VisualCanvasGroup getMasterGroup(){
        return(doc.getMasterGroup());
    }

    /**
     * Text boxes are spell-checked, left at alignment 0, made web safe and wrapped in a scroll
     * pane; text already inside a scroll pane is spell-checked and made web safe. Every entry is
     * then fitted to the current canvas and centered. The array is changed in place, so callers
     * see the wrapped entries.
     */
    public void layoutPastedObjects(VisualMember[] m){
        VisualCanvas c = getCanvas();

        for(int a=0;a<m.length;a++){
            if(m[a] instanceof VisualTextBox){
                VisualTextBox t = (VisualTextBox)m[a];
                t.checkSpelling();
                t.setAlignment(0);
                if(!t.isWebSafe()) t.makeWebSafe();
                // The third argument is true here, unlike in add and addTextBox; the vertical
                // scroll bar is hidden when the pane cannot scroll vertically.
                m[a] = VisualScrollPane.create(m[a], false, true, null);
                if(!((VisualScrollPane)m[a]).isVerticalScrollBarCapable()) ((VisualScrollPane)m[a]).setVerticalScrollBarVisible(false);
            }else if(m[a] instanceof VisualScrollPane && ((VisualScrollPane)m[a]).getChildAt(0) instanceof VisualTextBox){
                VisualTextBox t = (VisualTextBox)((VisualScrollPane)m[a]).getChildAt(0);
                t.checkSpelling();
                if(!t.isWebSafe()) t.makeWebSafe();
            }
            // Fitting comes before centering, so the centered member already has its final size.
            fitMemberOnCanvas(c, m[a]);
            c.center(m[a]);
        }
    }

    /**
     * A single URL pasted on the event dispatch thread is handed to a new thread that calls this
     * method again, where the download can run.
     */
    public void pasteObjects(final Object[] obj){
        // On the second call the thread is not the event dispatch thread, so this branch is
        // skipped and the paste runs.
        if(SwingUtilities.isEventDispatchThread() &&
                obj!=null &&
                obj.length==1 &&
                obj[0] instanceof URL){

            //a URL may need to be downloaded, so do this off the event dispatch thread
            Thread thread = new Thread(){
                public void run(){
                    pasteObjects(obj);
                }
            };
            thread.start();
        }else{
            // When the first object is a File, every object is cast to File. Folders are expanded
            // into their image and text files; if any folder was present, all collected files are
            // added as pages through addCanvas.
            if(obj[0] instanceof File){
                Vector folderFiles = new Vector();
                boolean folderMessage = false;
                boolean needToReturn = false;
                for( int i=0; i<obj.length; i++ ){
                    File file = (File)obj[i];
                    // A folder is expanded to the image and text files it holds; a plain file is
                    // collected as it is.
                    if(file.isDirectory()){
                        File[] list = file.listFiles();
                        Arrays.sort(list, new NaturalFileComparator (true));
                        // An empty folder aborts the whole paste with an error message.
                        if(list.length==0){
                            MessageDialog.showErrorDialog(this, Strings.Get("FolderEmpty"));
                            return;
                        }

                        Vector fileList = new Vector();
                        for (int j=0; j<list.length; j++) {
                            // Only plain files accepted by the image or text filter are kept;
                            // subfolders are ignored.
                            if (list[j].isFile()) {
                                if (Tech4Learning.getGraphicImageFileFilter().accept(list[j].getParentFile(), list[j].getName()) ||
                                        Tech4Learning.getTextFileFilter().accept(list[j].getParentFile(), list[j].getName()))
                                    fileList.add(list[j]);
                            }
                        }
                        if (fileList.size() == 0) {
                            MessageDialog.showErrorDialog(this, Strings.Get("NoSupportedFiles"));
                            return;
                        }

                        // The folder warning is shown at most once per paste, even for several
                        // folders; any answer other than 1 aborts.
                        if( !folderMessage ){
                            folderMessage = true;
                            StringBuffer message = new StringBuffer();
                            message.append(Strings.Get("WebBlenderPreview.DropFolderMessage"));
                            message.append("\n\n");
                            message.append(Strings.Get("WebBlenderPreview.DropFolderMessageOption"));
                            int m = MessageDialog.showDialog(this,
                                    Strings.Get("WebBlenderPreview.DropFolderMessageTitle"),
                                    MessageDialog.WARNING_ICON,
                                    message.toString(),
                                    null,
                                    MessageDialog.interpretOptions(569),
                                    null, null,
                                    null, true);
                            // Aborting here returns before any file, folder or plain, is added.
                            if(m!=1) return;
                        }

                        for(int a=0; a<fileList.size(); a++){
                            folderFiles.add(fileList.elementAt(a));
                        }
                        // Marks that a folder was expanded; plain files collected beside it then
                        // also go to addCanvas as pages.
                        needToReturn = true;
                    } else {
                        folderFiles.add(file);
                    }
                }
                // With no folder present, the files fall through to the standard paste below.
                if(needToReturn && folderFiles.size()>0){
                    addCanvas((File[])folderFiles.toArray(new File[folderFiles.size()]));
                    return;
                }
            }

            //below is standard paste handling
            int canvasCtr = 0;
            int memberCtr = 0;
            for (int a = 0; a < obj.length; a++) {
                if (Debugger.Mask.LOG_CLIPBOARD_ACTIVITY.isActive() && obj[a] != null)
                    System.out.println("Pasting Object " + obj[a].getClass());

                // Null entries are skipped and do not count toward either total.
                if (obj[a] != null) {
                    //processed data translations
                    if (obj[a] instanceof VisualCanvasGroup) {
                        MessageDialog.showErrorDialog(this, Strings.Get("pasteErrorMessage", WebBlender.getApplicationName()));
                        return;
                    }else if (obj[a] instanceof VisualCanvas) {
                        canvasCtr++;
                    }else if (obj[a] instanceof VisualMember) {
                        memberCtr++;
                    }else if (obj[a] instanceof VisualMember[]) {
                        memberCtr += ((VisualMember[]) obj[a]).length;
                    }else if (obj[a] instanceof AuthenticatingURL) {
                        AuthenticatingURL url = (AuthenticatingURL)obj[a];
                        // The text box shows host plus path, and the same string becomes its link;
                        // such entries are added right away and not counted.
                        String s = url.getURI().getHost() + url.getURI().getPath();
                        VisualTextBox tb = new VisualTextBox(s, false);
                        tb.setLink(new Hyperlink(s));
                        formatDefaultTextbox(tb);
                        addTextBox(tb, null);
                    } else { //the object needs to be pasted as something other than an explicit class (they've already been looked for)
                        // The entry is cleared first, so it stays null if the conversion throws.
                        Object oldObject = obj[a];
                        obj[a] = null; //default, unsupported object
                        TaskDescription td = null;
                        // Progress is shown only for URLs, which may need downloading. Cancelling
                        // it returns without pasting anything.
                        if (oldObject instanceof URL){
                            td = createTaskDescription(0, 100, Strings.Get("ApplicationFrame.LoadingFileProgressMessage"), toolbar.pasteButton.getText());
                            td.setIndeterminate(true);
                        }
                        try {
                            //createVisualMember operates transitively on lists.
                            VisualMember[] m = VisualMember.createVisualMember(oldObject, td); // handles converting URLs etc. to files
                            if (td != null) {
                                // A cancelled download ends the paste here, before any entry is
                                // added.
                                if (td.isCancelled()) return;
                                td.finish();
                                td = null;
                            }
                            // The entry becomes the member array, which layoutPastedObjects may
                            // change in place.
                            obj[a] = m;
                            layoutPastedObjects(m);
                            memberCtr += m.length;
                        }catch (Exception e) {
                            ErrorManager.println(e);
                        } finally {
                            if (td != null) td.finish();
                        }
                        // A failed conversion aborts the whole paste with a message, even if
                        // earlier entries converted.
                        if(obj[a]==null){ //the conversion failed
                            System.err.println("Unsupported object class: "+oldObject.getClass().getName());
                            MessageDialog.showErrorDialog(this, Strings.Get("clipboardReadErrorMessage", WebBlender.getApplicationName()));
                            return;
                        }
                    }
                }
            }
            // Nothing to paste.
            if(memberCtr==0 && canvasCtr==0) return;

            // Pages and members together are refused, since there is no single place to put both.
            if(memberCtr!=0 && canvasCtr!=0){
                System.err.println("Cannot paste both page objects and pages at the same time (what goes where?  I'm not sure.)\nmemberCtr = "+memberCtr+" canvasCtr = "+canvasCtr);
                MessageDialog.showErrorDialog(this, Strings.Get("clipboardPasteErrorMessage", WebBlender.getApplicationName()));
                return;
            }

            //place the objects in a group and paste objects
            if(memberCtr>0){
                Object[] selectedCanvases = getSelectionModel().getSelection(VisualCanvas.class);
                DocumentNode[] parents = (DocumentNode[])selectedCanvases.clone();
                // Member arrays are flattened into one array. Example: objects {member, [m1, m2]}
                // give memberCtr 3 and m = {member, m1, m2}. Animation members get this frame's
                // repaintable first.
                VisualMember[] m = new VisualMember[memberCtr];
                DocumentNode[] children = new DocumentNode[memberCtr];
                memberCtr = 0;
                // Reuses memberCtr as the fill index, counting up to the same total it had before.
                for(int a=0;a<obj.length;a++){
                    if(obj[a] instanceof VisualMember){
                        if(obj[a] instanceof VisualAnimationMember){
                            ((VisualAnimationMember)obj[a]).setRepaintable(getRepaintable());
                        }
                        m[memberCtr++] = (VisualMember)obj[a];
                    }else if(obj[a] instanceof VisualMember[]){
                        VisualMember[] array = (VisualMember[])obj[a];
                        for(int b=0;b<array.length;b++){
                            if(array[b] instanceof VisualAnimationMember){
                                ((VisualAnimationMember)array[b]).setRepaintable(getRepaintable());
                            }
                            m[memberCtr++] = array[b];
                        }
                    }
                }
                // AddType.PASTED keeps pasted groups from being marked as clip art in add, which
                // does that only for NORMAL.
                add(m, null, AddAction.AddType.PASTED, false, false, false);
            }
            // Reached only when no members were counted.
            if(canvasCtr>0){
                VisualCanvas[] c = new VisualCanvas[canvasCtr];
                canvasCtr=0;
                // Reached only when no members were counted; only the canvas entries are
                // collected here.
                for(int a=0;a<obj.length;a++){
                    if(obj[a] instanceof VisualCanvas) c[canvasCtr++] = (VisualCanvas)obj[a];
                }

                // Pages cannot be pasted while the master list is shown.
                if(storyboard.isMasterListVisible()){
                    MessageDialog.showErrorDialog(this, Strings.DEFAULT.get("WebBlenderFrame.pastePageIntoMasterList"));
                    return;
                }
                // Pasted pages are selected after they are added.
                addCanvas(c, CanvasAdditionMode.MODE_DEFAULT, true);
            }
        }
    }

      /**
       * Each frame holds a single document.
       */
      protected int getOpenDocumentLimit(){
        return 1;
    }

    public WBStoryboard getStoryboard(){
        return(storyboard);
    }

    /**
     * A dismissed dialog throws UserCancelledException; the callers in actionListener log it.
     */
    protected void openLocal(){
        File file = MiscFileDialog.openFileDialog(null, this, Tech4Learning.getWBFileFilter(), Strings.DEFAULT.get("IO.DefaultOpenFileDialogTitle"));
        if(file!=null){
            open(file);
        }else{
            // The cancellation is raised to the caller rather than handled here.
            throw(new UserCancelledException());
        }
    }

    public WBProjectMenu getProjectMenu(){
        return(projectMenu);
    }

    /**
     * Only files accepted by the WB file filter enter the recent-documents list.
     */
    public boolean isFileAddedToRecentDocuments(Object obj, File file){
        return(Tech4Learning.getWBFileFilter().accept(file));
    }

    /**
     * Shared by all frames; each new frame takes the current value and increases it.
     */
    static int frameCtr = 0;

    /**
     * The first frame built in the process gets 0, which sets thisIsFirstFrame.
     */
    int myFrameCtr = frameCtr++;
    boolean thisIsFirstFrame = myFrameCtr == 0;
    boolean neverOpenedFile = true;

    /**
     * Anything other than a VisualCanvasGroup gives null. A group containing no nested groups is
     * converted with WBDocument.convertWB2Document; other groups are returned as they are.
     */
    public VisualCanvasGroup convertNodeToApplicationFormat(DocumentNode node, String name, OpenDocumentJob openDocJob){
        if(!(node instanceof VisualCanvasGroup)) return(null);

        VisualCanvasGroup vcg = (VisualCanvasGroup)node;
        // The nested-groups check decides whether the group is converted or returned as it is.
        if(!vcg.containsGroups()) vcg = WBDocument.convertWB2Document(vcg);
        return(vcg);
    }

    /**
     * Steps run in order: define the document, make sure there is a page, create the selection
     * model, action manager and collaboration client, pick the save model, attach the listeners
     * and the preview, register the editor, then select the first page and refresh the workspace.
     * Returns false if the manager refuses another editor.
     */
    public boolean loadDocument(VisualCanvasGroup root, OpenDocumentJob job){
        // Refusal is checked before anything changes, so a refused load leaves the current project
        // untouched.
        if(!getDocumentManager().canAddDocumentEditor()) return(false);
        // The outgoing page group is cached before doc is redefined.
        if(doc.getGroup()!=null) doc.getGroup().cache();

        // Defined first without an editor so the root exists, then read back because a null root
        // is replaced by a new one. It is defined again below once the editor exists.
        doc.define(root, null);
        // The root read back here is the one the editor below is built on.
        root = (VisualCanvasGroup)doc.getRoot();
        String name = doc.getRoot().getName();
        if(name==null || name.length()==0) doc.getRoot().setName(getDefaultGroupName());

        // A project always has at least one page; an empty one gets a default page.
        if(doc.getGroup().getCanvasCount()==0){
            VisualCanvas vc = createDefaultCanvas();
            doc.getGroup().add(vc);
        }
        
        WebBlenderFileDocumentEditor documentEditor = null;
        // Each loaded document gets its own ShareSelectionModel.
        SelectionModel selectionModel = new ShareSelectionModel();

        CollaborationGroup collaborationGroup = null;
        if(job!=null) collaborationGroup = job.getCollaborationGroup();
        // Without a collaboration group from the job, a local group is used; the action manager
        // and collaboration client are bound to it.
        if(collaborationGroup==null) collaborationGroup = new LocalCollaborationGroup();
        ActionManager actionManager = new ActionManager(collaborationGroup);
        File file = job==null ? null : job.getFile();

        // Created for the same collaboration group the action manager uses.
        collaborationService = new CollaborationClient(this, collaborationGroup);
        // Templates are recognised by the template filter and are never used as the save target.
        boolean isTemplate = (job != null && job.getFile() != null && Tech4Learning
				.getWBTemplateFileFilter().accept(job.getFile().getParentFile(),
						job.getFile().getName()));
		// Clearing the file makes the first save of a template ask for a location.
		if (isTemplate)
			file = null;
        // Only paths ending in the project extension, case-insensitively, stay the save target;
        // any other file is dropped.
        if(file!=null && !file.getAbsolutePath().toLowerCase().endsWith(Tech4Learning.SHARE_4_FILE)){
            //can't save this as a WB file.
            name = doc.getRoot().getName();
            file = null;
        }
        // The editor receives the file kept by the checks above, or null.
        documentEditor = new WebBlenderFileDocumentEditor(doc.getRoot().getDocument(), selectionModel, actionManager, file);
        // The second define gives doc the editor it needs for master-page-aware page mapping.
        doc.define(root, documentEditor);
        if(file!=null){
            documentEditor.setSaveModel(new DocumentEditor.FileSaveModel(documentEditor, file));
        }else{
            // Without a file, a K12Share project location gets a K12Share save model and joining a
            // collaboration group gets a mirror save model. Any other job leaves the save model
            // unset.
            if(job instanceof OpenLocationJob){
                OpenLocationJob openLocJob = (OpenLocationJob)job;
                if(openLocJob.getLocation() instanceof K12ShareProjectLocation){
                    K12ShareProjectLocation loc = (K12ShareProjectLocation)((OpenLocationJob)job).getLocation();
                    documentEditor.setSaveModel(new DocumentEditor.K12ShareSaveModel(documentEditor, loc, false));
                }else if( openLocJob.getLocation().getURL().toString().endsWith(Tech4Learning.SHARE_3_TEMPLATE) ){
                    //this is actually a template
                }
            }else if(job instanceof JoinCollaborationGroupJob){
                // The mirror save model takes the project name read above.
                documentEditor.setSaveModel(new DocumentEditor.CollaborationMirrorSaveModel(documentEditor, name));
            }
        }
        // Camera captures and templates start dirty, so saving is offered at once.
        if((file!=null && DVCameraLibraryObject.isCameraCapture(file) || isTemplate)){
            documentEditor.getActionManager().setForcedDirty(true); //template files should be considered immediately dirty and saved!
        }

        // The action manager needs its editor before any action runs.
        actionManager.setDocumentEditor(documentEditor);

        // After every performed action, thumbnails of the canvases holding the changed components
        // are cleared (removals excepted), and selected nodes no longer under the document root
        // are dropped.
        actionManager.addActionListener(
            new ActionManagerListener(){
                public void actionPerformed(ActionManagerEvent e){
                    com.t4l.action.Action src = e.getSourceAction();
                    if(src==null) return;
                    if(src instanceof CombinedAction){
                        CombinedAction combinedAction = (CombinedAction)src;
                        com.t4l.action.Action[] actions = combinedAction.getActions();
                        for(int a=0;a<actions.length;a++){
                            evaluate(e.getContext(), actions[a]);
                        }
                    }else{
                        evaluate(e.getContext(), src);
                    }
                    validateSelection();
                }
                private void evaluate(com.t4l.action.Action.ActionContext context, com.t4l.action.Action action){
                    // Removal actions are skipped; for the others, each changed component's canvas
                    // has its thumbnails cleared.
                    if(!(action instanceof RemoveAction)){
                        Object[] obj = action.getChangedObjects(context, false);
                        for(int a=0;a<obj.length;a++){
                            if(obj[a] instanceof VisualComponent){
                                VisualCanvas vc = ((VisualComponent)obj[a]).getCanvas();
                                if(vc!=null) vc.clearThumbnails();
                            }
                        }
                    }
                }
                // Keeps only selected nodes whose document root is still this document's. Example:
                // {A, B, C} with B removed gives {A, C}; if none survive, the storyboard's default
                // selection is used.
                private void validateSelection(){
                    DocumentNode[] selection = getSelectionModel().getSelection();
                    int ctr=0;
                    DocumentNode docRoot = getDocumentNodeRoot();
                    for(int a=0;a<selection.length;a++){
                        if(selection[a].getDocument().getRoot()!=docRoot){
                            selection[a] = null;
                        }else ctr++;
                    }
                    // When every node survives, the selection is left untouched.
                    if(ctr==selection.length) return;
                    DocumentNode[] newSelection = new DocumentNode[ctr];
                    ctr=0;
                    for(int a=0;a<selection.length;a++){
                        if(selection[a]!=null) newSelection[ctr++] = selection[a];
                    }
                    // An emptied selection falls back to the storyboard default, as in
                    // setSelection.
                    if(newSelection.length==0){
                        newSelection = storyboard.getSelectionDefault();
                    }
                    getSelectionModel().setSelection(newSelection);
                }
            });

        // One preview per loaded document, built through the overridable factory.
        WebBlenderPreview preview = createWebBlenderPreview (documentEditor);
        
        //hack to prevent the opening of an empty paint bucket
        VisualPaintControls.get(preview).setActive(false);
        
        // Switching into freehand, polygon or shape mode brings up the default inspector.
        preview.addPropertyChangeListener(new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent evt){
                if(evt.getPropertyName().equals("mode")){
                    VisualCanvasPanel vcp = getVisualCanvasPanel();
                    if(vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE || vcp.getMode() == VisualCanvasPanel.POLYGON_MODE || vcp.getMode() == VisualCanvasPanel.SHAPE_MODE){
                        showInspector();
                    }
                }
            }
        });
        // Zoom and mode changes refresh the controls.
        preview.addPropertyChangeListener(new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent e){
                if(e.getPropertyName().equals("zoomMode")){
                    updateControls();
                }else if(e.getPropertyName() == "mode"){
                    updateControls();
                }
            }
        });

        // Runs on every property change of the preview: storyboard drag is off while there is no
        // panel or the panel is in playback, and on otherwise.
        preview.addPropertyChangeListener(new PropertyChangeListener(){
            public void propertyChange(PropertyChangeEvent e){
                VisualCanvasPanel vcp = getVisualCanvasPanel();
                if(vcp==null || vcp.getMode()==VisualCanvasPanel.PLAYBACK_MODE){
                    storyboard.normalList.setDragEnabled(false);
                }else{
                    storyboard.normalList.setDragEnabled(true);
                }
            }
        });

        // A double-click on the canvas area opens the default inspector, except in playback.
        preview.getContentPanel().addMouseListener(new MouseListener(){
            public void mouseReleased(MouseEvent e){}
            public void mousePressed(MouseEvent e){}
            public void mouseEntered(MouseEvent e){}
            public void mouseExited(MouseEvent e){}
            public void mouseClicked(MouseEvent e){
                if(e.getClickCount()==2){
                    VisualCanvasPanel vcp = getVisualCanvasPanel();
                    if(vcp==null || vcp.getMode()==VisualCanvasPanel.PLAYBACK_MODE){
                        //don't do anything
                    }else{
                        showInspector();
                    }
                }
            }
        });

        // The editor gets the preview's repaintable and panel before it is registered, because
        // selection and paging go through them.
        documentEditor.setRepaintable(preview.getRepaintable());
        documentEditor.setVisualCanvasPanel(preview);

        // Registration is the point where the editor joins the document manager; a refusal ends
        // the load here.
        if(!getDocumentManager().addDocumentEditor(documentEditor)) return(false);
        getDocumentManager().setSelectedDocumentEditor(documentEditor);
        getDocumentManager().getRootFrame().requestFocus();

        // The first page is selected and shown once the editor is registered.
        VisualCanvas firstPage = doc.getGroup().getCanvas(0);
        if(firstPage!=null){
            selectionModel.setSelection(new DocumentNode[]{firstPage});
            setSelectedCanvas(firstPage);
        }

        // The storyboard gets both the pages and the master pages; the zoom is set to the
        // preview's default.
        storyboard.setGroups(doc.getGroup(), doc.getMasterGroup());
        preview.putClientProperty("zoomMode", preview.getDefaultZoom());
        // The ruler state is read from the "rulersVisible" value stored on the root.
        Object ob = doc.getRoot().getValue("rulersVisible");
        if(ob!=null && ob.toString()=="true"){
            setRulersVisible(true);
        }
        // The title and controls reflect the new document before the collaboration group resumes.
        updateFrameTitle();
        resetWorkspace();
        // The collaboration group resumes only after the workspace is ready.
        collaborationGroup.resume();

        // The project menu is hidden later on the event dispatch thread, after the loading events.
        MiscAWT.invokeLater(
                new Runnable(){
                    public void run(){
                        projectMenu.setVisible(false);
                    }
                }
        );
        return(true);
    }

    /**
     * Does nothing when no panel exists yet.
     */
    public void setSelectedCanvas(VisualCanvas canvas){
        VisualCanvasPanel preview = getVisualCanvasPanel();
        if(preview!=null){
            preview.setCanvas(canvas);
        }
    }

    /**
     * If pages exist, the panel shows none and the root has children, the first page is selected
     * and shown. The title, controls and inspector sheet are refreshed in every case.
     */
    private void resetWorkspace(){
        VisualCanvasPanel preview = getVisualCanvasPanel();
        // All three conditions must hold before a page is selected.
        if(doc.getGroup().getCanvasCount()>0 &&
                (preview==null || preview.getCanvas()==null) && //page index doesn't necessarily get initialized on document load
                doc.getRoot().getChildCount()>0){ //missing page
            VisualCanvas canvas = doc.getGroup().getCanvas(0);
            getSelectionModel().setSingleSelection(canvas);
            if(preview!=null){
                preview.setCanvas(canvas);
            }
        }
    // These refreshes run whether or not a page was selected above.
    updateFrameTitle();
    updateControls();
    inspector.updateSheet();
    }

    /**
     * Marks the menu items for the action as selected in the file, edit and view menus.
     */
    private void setSelected(Action action, boolean b) {
        MiscAWT.setSelected(fileMenu, action, b);
        MiscAWT.setSelected(editMenu, action, b);
        MiscAWT.setSelected(viewMenu, action, b);
    }

    /**
     * True when any leaf in the selection lies inside a VisualTable; duplicating is then disabled.
     */
    protected boolean selectionContainsTableCell(){ //the selection contains a child of a table
        Object[] objs = getSelectionModel().getLeafObjects();
        for(int i = 0; i<objs.length; i++){
            DocumentNode v = (DocumentNode)objs[i];
            if(v.isDescendantOf(VisualTable.class)) return(true);
        }
        return(false);
    }

    /**
     * Raised while updateControls runs and lowered in its finally block.
     */
    int adjustingControls = 0;

    /**
     * Recomputes the state of every action, menu item and panel from the current canvas,
     * selection, save model and collaboration group. Does nothing until both actions and toolbar
     * exist, so the call from initializeMenuBar, which runs before the toolbar is built, returns
     * at once.
     */
    public void updateControls(){

        // actions exists before initializeMenuBar runs, but the toolbar does not, so that early
        // call is skipped.
        if(actions!=null && toolbar!=null){
            adjustingControls++;
            try{

    ActionManager actionManager = getActionManager();
    VisualCanvasPanel preview = getVisualCanvasPanel();
    VisualCanvas canvas = (preview!=null ? preview.getCanvas() : null);
    SelectionModel selectionModel = getSelectionModel();
    DocumentNode[] selection = (selectionModel!=null ? selectionModel.getSelection() : new DocumentNode[0]);
    VisualCanvas[] selectedCanvases = (selectionModel!=null ? (VisualCanvas[])selectionModel.getSelection(VisualCanvas.class) : new VisualCanvas[0]);
    DocumentEditor docEditor = getDocumentEditor();
    Guides guides = (canvas!=null ? canvas.getGuides() : null);
    DocumentEditor.AbstractSaveModel saveModel = (docEditor!=null ? docEditor.getSaveModel() : null);
    Inspector inspector = getInspector();
    // Only the foremost window gets enabled menus; the window-change listener added in the
    // constructor reruns this method when that changes.
    boolean windowActive = WindowManager.getForemostWindow()==this;
    // A local copy computed from the panel's mode; playback disables most editing commands below.
    boolean previewMode = preview!=null && preview.getMode()==VisualCanvasPanel.PLAYBACK_MODE;
    boolean isDirty = (actionManager!=null ? actionManager.isDirty() : false);
    boolean canUndo = actionManager!=null && actionManager.canUndo() && !previewMode;
    boolean canRedo = actionManager!=null && actionManager.canRedo() && !previewMode;
    boolean multiplePages = doc.getGroup()!=null && doc.getGroup().getCanvasCount()>1;
    // One locked selected node is enough to disable duplicate, delete and cut.
    boolean isLocked = false;
    for(int a=0;a<selection.length;a++) if(selection[a].isLocked()) isLocked = true;

    // Revert needs unsaved changes and a save model that can revert.
    boolean canRevert = isDirty && saveModel!=null && saveModel.canRevert();
    boolean selectionContainsTableCell = selectionContainsTableCell();

    CollaborationGroup collabGroup = getCollaborationGroup();
    // The three collaboration states are exclusive while an editor exists: local, networked and
    // owned by self, or networked and owned by someone else.
    boolean isLocal = docEditor!=null && collabGroup instanceof LocalCollaborationGroup;
    boolean isNetworkedAndMine = docEditor!=null && collabGroup!=null && !isLocal && collabGroup.getOwner().equals(collabGroup.getSelf());
    boolean isNetworkedAndShared = docEditor!=null && collabGroup!=null && !isLocal && !isNetworkedAndMine;
    // Duplicate, delete and cut also need the action manager to report locks available for the
    // selection.
    boolean isCollabLockAvailable = (actionManager!=null ? actionManager.areLocksAvailable(selection) : false);

    // The root-pane properties Window.documentModified and Window.documentFile are read by the
    // macOS look and feel to mark the window as edited and to show its file.
    getRootPane().putClientProperty("Window.documentModified", new Boolean(isDirty));

    // Only a file save model provides a file; every other model yields null.
    File file = (saveModel instanceof DocumentEditor.FileSaveModel ? ((DocumentEditor.FileSaveModel)saveModel).getFile() : null);
    getRootPane().putClientProperty( "Window.documentFile", file );

    // Open is always available; close and the save variants need a shown canvas, and save also
    // needs unsaved changes.
    actions.openProject.setEnabled(true);
    actions.closeProject.setEnabled(canvas!=null);
    actions.revertProject.setEnabled(canRevert);
    actions.saveProject.setEnabled(isDirty);
    actions.saveCopyAs.setEnabled(canvas!=null);
    actions.saveProjectAs.setEnabled(canvas!=null);
    actions.saveProjectAsTemplate.setEnabled(canvas!=null);
    actions.currentProject.setEnabled(docEditor!=null);
    // With K12Share on, open appears as a submenu; otherwise as a single item. Both are built in
    // initializeMenuBar.
    MiscAWT.setVisible(openSubmenu, K12SharePreference.isEnabled());
    MiscAWT.setVisible(openMenuItem, !K12SharePreference.isEnabled());
    // The import submenu appears only in the sandbox with collaboration or K12Share on; otherwise
    // the single import item is shown.
    if(Sandbox.isActive() && (CollaborationPreference.isEnabled() || K12SharePreference.isEnabled())){
        MiscAWT.setVisible(importSubmenu, true);
        MiscAWT.setVisible(importMenuItem, false);
        MiscAWT.setVisible(importCollaborationMenuItem, CollaborationPreference.isEnabled());
        MiscAWT.setVisible(importPics4LearningMenuItem, Application.isPics4LearningAllowed);
        MiscAWT.setVisible(importK12ShareMenuItem, K12SharePreference.isEnabled());
        MiscAWT.setVisible(importGoogleDriveMenuItem, GoogleDrivePreference.isEnabled());
    }else{
        MiscAWT.setVisible(importSubmenu, false);
        MiscAWT.setVisible(importMenuItem, true);
    }

    // The variants copy their parents' enabled state, so the parents must be set first.
    actions.saveAsK12Share.setEnabled(actions.saveCopyAs.isEnabled());
    actions.saveAsLocal.setEnabled(actions.saveCopyAs.isEnabled());
    actions.saveK12Share.setEnabled(actions.saveProject.isEnabled());
    actions.saveLocal.setEnabled(actions.saveProject.isEnabled());

    // Export needs a shown canvas; the batch converter is always enabled.
    actions.exportProject.setEnabled(canvas!=null);
    actions.batchConverterItem.setEnabled(true);

    //common
    actions.project.setEnabled(!previewMode);
    // Copy and paste need a canvas outside playback; copy also needs a selection.
    actions.copy.setEnabled(!previewMode && (canvas!=null) && selection.length>0);
    actions.paste.setEnabled(!previewMode && (canvas!=null)); //check disabled conditions
    // With the master list shown and a page selected, duplicate, delete and cut are off. Otherwise
    // deleting or cutting pages needs more than one page. Example: one page, selected, leaves
    // delete off; with two pages it is on.
    if(storyboard.isMasterListVisible() && selectedCanvases.length>0){
        actions.duplicate.setEnabled(false);
        actions.delete.setEnabled(false);
        actions.cut.setEnabled(false);
    }else{
        // Duplicate also requires that the selection holds nothing inside a table.
        actions.duplicate.setEnabled(!previewMode && (canvas!=null) && !isLocked && !selectionContainsTableCell && selection.length>0 && isCollabLockAvailable);
        actions.delete.setEnabled(!previewMode && (canvas!=null) && !isLocked && (selectedCanvases.length==0 || multiplePages) && selection.length>0 && isCollabLockAvailable);
        actions.cut.setEnabled(!previewMode && (canvas!=null) && !isLocked && (selectedCanvases.length==0 || multiplePages) && selection.length>0 && isCollabLockAvailable);
    }

    actions.selectAll.setEnabled(!previewMode && canvas!=null);
    // Enabled when something is selected and the selection is not just one canvas. Example: only
    // the canvas selected leaves it off; the canvas plus a member turns it on.
    actions.unselect.setEnabled(((selection.length!=selectedCanvases.length || selectedCanvases.length!=1) && selection.length>0));
    actions.undo.setEnabled(canUndo);
    actions.redo.setEnabled(canRedo);
    actions.modeFullscreen.setEnabled(canvas!=null);
    // Each tool and add command needs a shown canvas outside playback.
    actions.addShape.setEnabled(canvas!=null && !previewMode);
    actions.arrowTool.setEnabled(canvas!=null && !previewMode);
    actions.handTool.setEnabled(canvas!=null && !previewMode);
    actions.pencilTool.setEnabled(canvas!=null && !previewMode);
    actions.polygonTool.setEnabled(canvas!=null && !previewMode);
    actions.addText.setEnabled(canvas!=null && !previewMode);
    actions.addNetcast.setEnabled(canvas!=null && !previewMode);
    actions.addTable.setEnabled(canvas!=null && !previewMode);
    actions.addImageMovieFile.setEnabled(canvas!=null && !previewMode);
    actions.addWixie.setEnabled(canvas!=null && !previewMode);
    actions.addYouTube.setEnabled(canvas!=null && !previewMode);

    // Adding pages is also off while the master list is shown.
    actions.addPageSub.setEnabled(canvas!=null && !previewMode && !storyboard.isMasterListVisible());
    actions.addPageNew.setEnabled(canvas!=null && !previewMode && !storyboard.isMasterListVisible());
    actions.addPageFile.setEnabled(canvas!=null && !previewMode && !storyboard.isMasterListVisible());
    actions.addPageFolder.setEnabled(canvas!=null && !previewMode && !storyboard.isMasterListVisible());
    actions.addPageProjectFile.setEnabled(canvas!=null && !previewMode && !storyboard.isMasterListVisible());
    actions.addIFrame.setEnabled(canvas!=null && !previewMode && !storyboard.isMasterListVisible());
    actions.zoomToFit.setEnabled(canvas!=null);
    actions.zoomToWidth.setEnabled(canvas!=null);
    // Without a canvas, the storyboard, panel and inspector are all disabled.
    storyboard.setEnabled(canvas!=null);
    if(preview!=null) preview.setEnabled(canvas!=null);
    inspector.setEnabled(canvas!=null);

    // The view and object menus also need a canvas.
    fileMenu.setEnabled(windowActive);
    editMenu.setEnabled(windowActive);
    viewMenu.setEnabled(windowActive && canvas!=null);
    objectMenu.setEnabled(windowActive && canvas!=null);

    // Uses viewMenu's state set just above, so this must come after it.
    actions.nextPage.setEnabled( viewMenu.isEnabled() && multiplePages && !storyboard.isMasterListVisible());
    actions.prevPage.setEnabled( viewMenu.isEnabled() && multiplePages && !storyboard.isMasterListVisible());
    actions.print.setEnabled(canvas!=null);

    // Edit is offered only in playback and playback only outside it.
    actions.modeEdit.setEnabled(canvas!=null && previewMode);
    actions.modePlayback.setEnabled(canvas!=null && !previewMode);

    // Without a canvas, or in playback, the default inspector is shown.
    if(canvas==null || previewMode){
        showInspector();
    }

    //viewMenu
    boolean rulers = areRulersVisible();
    // Each guide item reflects the current canvas's guides; with no guides it shows unchecked.
    guidesItem.setSelected(guides!=null && guides.areVisible());
    guidesLockItem.setSelected(guides!=null && guides.areLocked());
    guidesSnapItem.setSelected(guides!=null && guides.isGuideSnapOn());

    // The guide items need guides to exist; showing guides is also allowed whenever rulers are
    // visible.
    guidesItem.setEnabled(rulers || (guides!=null && guides.getGuidesCount()>0));
    guidesLockItem.setEnabled(guides!=null && guides.getGuidesCount()>0);
    guidesSnapItem.setEnabled(guides!=null && guides.getGuidesCount()>0);
    // Clearing needs visible, unlocked guides with at least one guide.
    guidesClearItem.setEnabled(guides!=null && guides.areVisible() && !guides.areLocked() && guides.getGuidesCount()>0);

    // The rulers item stays unchecked while the view menu is disabled.
    rulersItem.setSelected(viewMenu.isEnabled() && (rulers));
    rulersItem.setEnabled(viewMenu.isEnabled());

    // The back-quote accelerator moves between the edit and preview items, so one keystroke
    // switches between modes.
    if(previewMode){
        editMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_QUOTE, ActionList.shortcutKeyMask));
        previewMenuItem.setAccelerator(null);
    }else{
        editMenuItem.setAccelerator(null);
        previewMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_QUOTE, ActionList.shortcutKeyMask));
    }

    // The add-shape items appear selected while the panel is in shape mode.
    setSelected(actions.addShape, (preview!=null && preview.getMode()==VisualCanvasPanel.SHAPE_MODE));

    // Pages can be deleted from the storyboard only outside playback and with the master list
    // hidden.
    storyboard.setDeletable(!previewMode && !storyboard.isMasterListVisible());

    storyboard.getMasterPagesButton().setEnabled(canvas!=null);
    storyboard.getPagesButton().setEnabled(canvas!=null);

    // The storyboard refreshes its own controls after its buttons are set.
    storyboard.updateControls();

	// The handle menu items follow the view menu and are off in playback.
	JMenuItem[] handleItems = WBHandleEditor.get(this).getMenuItems();
	for(int a=0; a<handleItems.length; a++)
		handleItems[a].setEnabled(viewMenu.isEnabled() && !previewMode);

    // The first GroupingEditor decides. Ungroup takes priority when both are possible, so at most
    // one of group and ungroup is enabled.
    GroupingEditor[] e2 = inspector.getEditorInspectorSheet().getEditors(GroupingEditor.class);
    if(e2[0].canUngroup(selection)) {
        actions.ungroup.setEnabled(true);
        actions.group.setEnabled(false);
    } else if(e2[0].canGroup(selection)) {
        actions.ungroup.setEnabled(false);
        actions.group.setEnabled(true);
    } else {
        actions.ungroup.setEnabled(false);
        actions.group.setEnabled(false);
    }

    // The library view menu follows the view menu's state.
    viewLibraryMenu.setEnabled(viewMenu.isEnabled());

    //fileMenu
    if(fileMenu!=null){
        // Each collaboration item is both enabled and made visible only in the state where it
        // applies.
        boolean allowsCollab = CollaborationPreference.isEnabled();
        actions.publishCollaborationGroup.setEnabled(allowsCollab && isLocal);
        actions.unpublishCollaborationGroup.setEnabled(allowsCollab && isNetworkedAndMine);
        actions.disconnectCollaborationGroup.setEnabled(allowsCollab && isNetworkedAndShared);
        actions.resyncCollaborationGroup.setEnabled(allowsCollab && isNetworkedAndShared);

        MiscAWT.setVisible(fileMenu, actions.publishCollaborationGroup, allowsCollab && isLocal);
        MiscAWT.setVisible(fileMenu, actions.unpublishCollaborationGroup, allowsCollab && isNetworkedAndMine);
        MiscAWT.setVisible(fileMenu, actions.disconnectCollaborationGroup, allowsCollab && isNetworkedAndShared);
        MiscAWT.setVisible(fileMenu, actions.chooseCollaborationGroup, allowsCollab);
        MiscAWT.setVisible(fileMenu, actions.showTeam, allowsCollab && isNetworkedAndMine);
        MiscAWT.setVisible(fileMenu, actions.resyncCollaborationGroup, allowsCollab && isNetworkedAndShared);

        // With collaboration on and a networked project, save-copy-as replaces save-as in the
        // menu.
        boolean showSaveCopyAs = allowsCollab && !isLocal;
        MiscAWT.setVisible(fileMenu, actions.saveCopyAs, showSaveCopyAs);
        MiscAWT.setVisible(fileMenu, actions.saveProjectAs, !showSaveCopyAs);
        MiscAWT.setVisible(saveProjectAsSubmenu, K12SharePreference.isEnabled() && !showSaveCopyAs);
        MiscAWT.setVisible(saveProjectAsMenuItem, !K12SharePreference.isEnabled() && !showSaveCopyAs);
        MiscAWT.setVisible(saveCopyAsMenuItem, !K12SharePreference.isEnabled() && showSaveCopyAs);

        // Import needs an open document, the master list hidden and no playback.
        actions.importPages.setEnabled(docEditor!=null && !storyboard.isMasterListVisible() && !previewMode); //there should be at least one file open

        // The single save item and the save choice menu are exclusive, depending on whether the
        // toolbar offers its save popup.
        MiscAWT.setVisible(saveMenuItem, !toolbar.isSavePopupAvailable());
        MiscAWT.setVisible(saveChoiceMenu, toolbar.isSavePopupAvailable());
    }
    actions.showTeam.setEnabled(isNetworkedAndMine);

    updateFrameTitle();
    
    // The child panels refresh after this frame's own state is set.
    toolbar.updateControls();
    footerPanel.updateControls();
    inspectorTabs.updateControls();
    projectMenu.updateControls();

    //Suppress "loading page" errors by waiting until docEditor flushes events
    if (docEditor != null && docEditor.getDocument().getRoot() != null && canvas == null) {
      // While the editor has a root but no canvas is shown yet, one runnable per editor is stored
      // under this key and queued. It re-queues itself until a canvas appears, for at most 30000
      // ms after it was created, and calls updateControls on each run.
      String key = "idleToLoadPage";
      // The stored runnable is found under the key, so a second one is not created for the same
      // editor.
      Runnable r = (Runnable)docEditor.get(key, null);
      if (r == null) {
	final DocumentEditor fDocEditor = docEditor;
        r = new Runnable() {
          long created = System.currentTimeMillis();
          public void run() {
            // More than 30 seconds after creation the runnable stops without refreshing.
            if (System.currentTimeMillis() - created > 30000) return;
            // Still no canvas: the runnable puts itself back on the queue.
            if (isNoCanvas()) {
              MiscAWT.invokeLater(this);
            }
            // The refresh runs again here; the stored key keeps it from scheduling another
            // runnable.
            updateControls(); //now canvas might be there!
	    Inspector i = getInspector();
	    if(i!=null) {
	      i.updateSheet();
	    }
          }
          
          // Checks the editor captured when the runnable was made, not whichever editor is
          // selected later.
          public boolean isNoCanvas() {
            VisualCanvasPanel vcp = fDocEditor.getVisualCanvasPanel();
            return(vcp.getCanvas() == null);
	  }            
        };
        // Stored before being queued, so the key check above sees it on the next refresh.
        docEditor.set(key, r);
        MiscAWT.invokeLater(r);
      }
    }

            }finally{
                // Lowered even when a step above throws.
                adjustingControls--;
            }
        }
    }

    public boolean usesMagnificationSlider(){
        return(true);
    }

    /**
     * Focuses the canvas area and lets the panel handle select-all first; if it reports nothing
     * handled, every child of the current canvas is selected.
     */
    public void selectAll(){
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if(vcp != null){
            vcp.getContentPanel().requestFocus();
            // A true result from the panel ends the method.
            if(vcp.selectAll()) return;
        }

        // Fallback: every direct child of the shown canvas becomes the selection.
        VisualCanvas vc = getCanvas();
        if(vc!=null){
            DocumentNode[] children = vc.getChildArray();
            DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
            docEditor.getSelectionModel().setSelection(children);
        }
    }

    /**
     * True when the number of selected pages equals the page count. Example: 3 pages, all
     * selected, gives true; with 0 pages and nothing selected it is also true.
     */
    public boolean deletedSelectionWouldEmptyGroup(){
        int gcount = doc.getGroup().getCanvasCount();
        int count = 0;
        Object[] sel = getSelectionModel().getSelection();
        for(int i=0;i<sel.length;i++){
            if(sel[i] instanceof VisualCanvas) count++;
        }
        // Compares with the page group's count only, so master pages are not included.
        return(count==gcount);
    }

    /**
     * Strips master pages from the selection, ignores page deletion by key while the canvas area
     * has focus, and asks first if that preference is on. When pages are removed it picks the page
     * to select afterwards. Deleting every page replaces them all with one fresh page through a
     * ReplaceAction.
     */
    @Override
    protected String deleteSelection(boolean fromKey, boolean canDeleteCanvas,
            DocumentNode[] selectionAfterAction) {
	DocumentNode[] selection = getSelectionModel().getSelection();
    // Master pages and the master group can never be deleted; the selection model is set to what
    // remains.
    selection = removeMasterPages(selection);
    if(selection.length==0) return(null);
    getSelectionModel().setSelection(selection);
	int canvasCount = 0;
	for(int a=0;a<selection.length;a++) {
	    if(selection[a] instanceof VisualCanvas) canvasCount++;
	}

    VisualCanvasPanel preview = getVisualCanvasPanel ();
    // A Delete key press aimed at the canvas area does not remove pages.
    if (fromKey && canvasCount > 0 && preview.getContentPanel().hasFocus())
        return(null);

    // Off by default. Only answer 0 (yes) continues.
    if (fromKey && canvasCount > 0 && PreferenceManager.roaming.getBoolean("Share.warnUserBeforeDeletingPage", false)) {
        int i = MessageDialog.showDialog(this,
                MessageDialog.getWarningTitleText(),
                MessageDialog.WARNING_ICON,
                Strings.DEFAULT.get("Share.warnUserBeforeDeletingPage"),
                null,
                new String[]{MessageDialog.getYesText(), MessageDialog.getNoText()},
                null, null, null, true );
        if (i != 0)
            return(null);
    }
	    
	// Chooses the page selected after deleting only pages, unless every page goes. Example: pages
	// P0 to P4 with P0 and P1 selected move the choice past 1 to P2; with P2 and P3 selected, P1
	// is chosen.
	if(canvasCount>0 && canvasCount==selection.length &&
		selectionAfterAction==null &&
		canvasCount!=getGroup().getAllCanvases().length) { //only set if not every page is being deleted
	    List<VisualCanvas> allCanvii = Arrays.asList(getGroup().getAllCanvases());
	    int indexOfCanvasToSelect = -1;
	    // When the first selected page is the first page, the choice moves past each selected page
	    // at the next index, in selection order.
	    if (allCanvii.indexOf(selection[0]) == 0) {
		indexOfCanvasToSelect = 1;
		for (int i=1; i< selection.length ; i++) {
		    if (allCanvii.indexOf(selection[i]) == indexOfCanvasToSelect)
			indexOfCanvasToSelect++;
		}
	    } else {
		// Otherwise the page just before the first selected one is chosen.
		indexOfCanvasToSelect = allCanvii.indexOf(selection[0]) - 1;
	    }
	    // The chosen page is handed to super as the selection after the action.
	    selectionAfterAction = new DocumentNode[]{allCanvii.get(indexOfCanvasToSelect)};
	}

	// Instead of an empty project, all pages are replaced by one default page numbered 1 without
	// the uniqueness check.
	if(deletedSelectionWouldEmptyGroup()){
	    DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
	    if(docEditor==null) return null;
	    try{
		// The replacement runs through the action manager; if the pages are locked, nothing
		// happens and null is returned.
		com.t4l.action.Action action = new ReplaceAction(
			docEditor.getActionManager().newActionContext(),
			doc.getGroup().getCanvases(),
			createDefaultCanvas(1, false));
		action.getActionID();
		docEditor.getActionManager().perform(action);
		return(action.getActionID());
	    }catch(LockedException e2){
		//the pages are locked
	    }
	    // Reached when the replacement hit locked pages.
	    return null;
	}
	// Every other deletion goes to super with the adjusted selection.
	return super.deleteSelection(fromKey, canDeleteCanvas, selectionAfterAction);
    }

    /**
     * Nulls the master group and its pages in the given array, changing it, then returns a
     * compacted new array. Example: [P1, background master, P2] gives [P1, P2].
     */
    protected DocumentNode[] removeMasterPages(DocumentNode[] array){
        int ctr=0;
        for(int a=0;a<array.length;a++){
            // A node counts as master when it is the master group itself or a direct child of it.
            if(array[a] == doc.getMasterGroup() || array[a].getParent() == doc.getMasterGroup())
                array[a]=null;
            else
                ctr++;
        }
        // Sized from the count of survivors, so it holds no nulls.
        DocumentNode[] newArray = new DocumentNode[ctr];
        ctr=0;
        for(int a=0;a<array.length;a++){
            if(array[a]!=null)
                newArray[ctr++] = array[a];
        }
        return(newArray);
    }

    /**
     * If the sorted selection has any page, only the pages are cloned and added, and the clones
     * selected; members in the same selection are ignored. Without pages, super duplicates the
     * members.
     */
    protected boolean duplicateSelection(boolean offset){
        Object[] obj = getSortedSelection();
        Vector clones = null;
        for(int a=0;a<obj.length;a++){
            // Pages are cloned in sorted order.
            if(obj[a] instanceof VisualCanvas){
                if(clones==null) clones = new Vector();
                clones.add(((VisualCanvas)obj[a]).cloneNode());
            }
        }

        // The clones are selected after adding.
        if(clones!=null){
            addCanvas((VisualCanvas[])clones.toArray(new VisualCanvas[clones.size()]), CanvasAdditionMode.MODE_DEFAULT, true);
            return(true);
        }

        // Only reached when the selection holds no page.
        return(super.duplicateSelection(offset));
    }

    /**
     * Returns every page, or, when the group's "PublishingPreference.publish" value is Boolean
     * true, only the first page and pages reachable from it by hyperlinks. The result is in
     * document order, and each page gets a freshly computed publish name.
     */
    public VisualCanvas[] getPublishingCanvases(){
        VisualCanvasGroup myGroup = getGroup();
            VisualCanvas[] v =  myGroup.getCanvases();
            boolean onlyPublishLinkedPages = false;
            // Any value other than a Boolean leaves all pages published.
            Object obj = myGroup.getValue("PublishingPreference.publish");

            if(obj!=null && obj instanceof Boolean) onlyPublishLinkedPages = ((Boolean)obj).booleanValue();

            VisualCanvas[] vc = null;
            // Depth-first walk from the first page: each page's members, plus the master pages'
            // members when it uses them, are searched for links to other pages.
            if(onlyPublishLinkedPages){

                Vector a = new Vector();
                a.add(v[0]);

                // Pages waiting to be searched; each is pushed at most once.
                Stack canvasesToCheck = new Stack();
                Vector checkedCanvases = new Vector();

                canvasesToCheck.push(v[0]);

                while( !canvasesToCheck.isEmpty() ) {

                // Example: P1 links to P3 and P3 links to P2, with P4 unlinked; the walk collects
                // P1, P3, P2, P4 is left out, and sorting gives P1, P2, P3.
                VisualCanvas cur = (VisualCanvas)canvasesToCheck.pop();
                checkedCanvases.add(cur);

                ArrayList members = new ArrayList();
                members.addAll(Arrays.asList(cur.getMembers()));

                // A page using master pages also publishes pages linked from the background and
                // foreground members.
                if(cur.isMasterPageActive()) {
                    members.addAll(Arrays.asList( doc.getBackgroundPage().getMembers() ));
                    members.addAll(Arrays.asList( doc.getForegroundPage().getMembers() ));
                }

                VisualMember[] m = (VisualMember[])members.toArray(new VisualMember[members.size()]);

                for(int j=0;j<m.length;j++){

                    // Collects the links of each member and all its nested members.
                    Vector ob = getAllMemberLinks(m[j],cur,null);

                    for(int k=0;k<ob.size();k++){
                        Hyperlink link = (Hyperlink) ob.get(k);
                        Object linkObject = link.getResolvedObject(cur);

                        // Only links resolving to a page count; links to files or URLs are ignored
                        // here.
                        if(linkObject instanceof VisualCanvas){
                            if(!a.contains(linkObject))
                                a.add((VisualCanvas)linkObject);

                            // The checked list stops cycles: P1 and P2 linking to each other are
                            // each searched once.
                            if(!checkedCanvases.contains(linkObject)) {
                                checkedCanvases.add(linkObject);
                                canvasesToCheck.push((VisualCanvas)linkObject);
                            }

                        }
                    }
                }

                } //while
                //now a holds the pages that should be published

                vc = (VisualCanvas[])a.toArray(new VisualCanvas[a.size()]);

            }else{
                vc = v;
            }

            // Sorting restores document order whatever order the walk found the pages in.
            DocumentNode[] sorted = DocumentNodeUtils.sort(vc);
            vc = (VisualCanvas[]) DocumentNodeUtils.convertArrayTo(sorted, VisualCanvas.class);

            // Each page's publish name is cleared and then set from getPreferredHTMLName, in order
            // from the first page.
            if(vc.length>0){
                vc[0].setValue(HTMLUtils.KEY_PUBLISHNAME, null);
                vc[0].setValue(HTMLUtils.KEY_PUBLISHNAME, HTMLUtils.getPreferredHTMLName(vc[0]));
                for(int i=1;i<vc.length;i++){
                    vc[i].setValue( HTMLUtils.KEY_PUBLISHNAME, null );
                    vc[i].setValue( HTMLUtils.KEY_PUBLISHNAME, HTMLUtils.getPreferredHTMLName(vc[i]) );
                }
            }

            return (vc);

   }

    /**
     * Recursively gathers the links of a member and its descendant members into one vector,
     * skipping links already present by equals.
     */
    private Vector getAllMemberLinks(VisualMember m, VisualCanvas relativeTo, Vector vector){

        // The top-level call passes null and gets a new vector; recursive calls reuse it.
        if(vector == null) vector = new Vector();

        Hyperlink[] links = m.getLinks();
        for(int i=0;i<links.length;i++){
            if(!vector.contains(links[i])) vector.add(links[i]);
        }

        // Only VisualMember children are followed.
        DocumentNode[] k = m.getChildArray();
        for(int i=0;i<k.length;i++){
            if(k[i] instanceof VisualMember){
                vector = getAllMemberLinks( (VisualMember) k[i],relativeTo, vector);
            }
        }

        return(vector);

    }

    public VisualCanvasGroup getGroup(){
        return(doc.getGroup());
    }

    /**
     * Gives the action to the panel, then sets the matching mode. The drawing tools select the
     * current canvas so new shapes go there, and the shape tool loads a shape from the editor when
     * the panel has none.
     */
    private void setMode(AbstractAction src){
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        // The panel takes the action first, then the mode below.
        vcp.setAction(src);

        if(src==actions.arrowTool){
            vcp.setMode(VisualCanvasPanel.DEFAULT_MODE);
            setTransformControlsMode(VisualTransformControls.MODE_SCALING);
        }else if(src==actions.handTool){
            vcp.setMode(VisualCanvasPanel.MOVE_MODE);
        }else if(src == actions.pencilTool){
            vcp.setMode(VisualCanvasPanel.FREEHAND_MODE);
            // The canvas is selected for each drawing tool, which keeps the tool active under
            // ShareSelectionModel's post-change rule.
            getSelectionModel().setSelection(new DocumentNode[]{vcp.getCanvas()});
        }else if(src == actions.polygonTool){
            vcp.setMode(VisualCanvasPanel.POLYGON_MODE);
            getSelectionModel().setSelection(new DocumentNode[]{vcp.getCanvas()});
        }else if(src == actions.addShape){
            vcp.setMode(VisualCanvasPanel.SHAPE_MODE);
            getSelectionModel().setSelection(new DocumentNode[]{vcp.getCanvas()});
            // With no shape set, ShapeListener takes one from the shape editor.
            if(vcp.getShape()==null) ShapeListener.get(vcp, ShapeListener.class).updateShapeFromEditor();
        }
    }

    /**
     * Sets the mode on every transform control of the selected editor and repaints the panel
     * whenever a control reports a change.
     */
    public void setTransformControlsMode(int mode){
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
        if(docEditor != null){
            // VisualComponentControls.get returns the controls attached to the selected editor.
            VisualTransformControls[] vtc = VisualComponentControls.get(docEditor, VisualTransformControls.class);

            for(VisualTransformControls v : vtc){
                // Repaints once for each control that reports a change.
                if(v.setMode(mode)) vcp.repaint();
            }
        }
    }

    //endregion

    //region <periphery> (menus, etc.)

    protected void setIconImage(){
        // On platforms other than Mac, the frame icon is loaded, stored in the shared
        // Tech4Learning.frameIconImage, and set on this frame.
        if(!OSTricks.usingMac){
            Image appIcon = Tech4Learning.getImage("wb/resources/wb_frame.png");
            Tech4Learning.frameIconImage = appIcon;
            setIconImage(Tech4Learning.frameIconImage);
        }
    }

    /**
     * Used by the base class to open a document in a new frame of this type.
     */
    public ApplicationFrame<VisualCanvasGroup> createNewInstance(VisualCanvasGroup documentRoot, OpenDocumentJob openJob){
        return (new WebBlenderFrame(documentRoot, openJob));
    }

    /**
     * Null document and job: loadDocument starts a new empty project.
     */
    public WebBlenderFrame() {
        this(null, null);
    }

    /**
     * Order matters: actions, then storyboard and inspector, then the menus (which read the
     * inspector's library), then the toolbar, then the project menu (which needs the toolbar's
     * button), then layout, keystrokes and finally the document.
     */
    public WebBlenderFrame(VisualCanvasGroup document, OpenDocumentJob openJob) {
        super("Share");

        // A static flag, so setting it here applies process-wide, to every canvas panel.
        VisualCanvasPanel.ADD_MARQUEE_LISTENER = false;
        
        setIconImage();

        // Closing is left to the frame's own close handling.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        // Created before anything that builds buttons or menu items from it, such as the
        // magnification panel and initializeMenuBar.
        actions = new WebBlenderActions(actionListener);

        // The storyboard is laid out vertically in the left column.
        storyboard = new WBStoryboard(this);
        storyboard.setHorizontal(false);

        // The inspector must exist before initializeMenuBar, which adds library view controls to
        // the view menu.
        inspector = new WebBlenderInspector(this);
        inspectorTabs = new WBInspectorTabs(this);

        // The zoom buttons and the zoom-to-width and zoom-to-fit choices come from the same
        // actions the dispatcher handles.
        magnificationPanel = new MagnificationPanel(this,
                actions.makeToolbarButton(actions.zoomIn, false, false),
                actions.makeToolbarButton(actions.zoomOut, false, false),
                new Action[]{actions.zoomToWidth, actions.zoomToFit}, true
        );

        // Needed by layoutFrame and by the keystrokes bound below.
        footerPanel = new WBFooterPanel(this);

        // Its internal updateControls returns early because the toolbar is still null.
        initializeMenuBar();
        toolbar = new WBToolbar(this);
        // Needs toolbar.projectButton, so it comes after the toolbar.
        projectMenu = new WBProjectMenu(this, toolbar.projectButton);
        // Needs every panel built above.
        layoutFrame();
        pack();

        // The first full refresh, now that actions and toolbar both exist.
        updateControls();

        // Needs the inspector editors, toolbar, footer and magnification panel built above.
        registerAccessibleKeystrokes();
        LibraryUtils.initialize(this, WebBlenderRegistrar.global.getCode());
        
        // Refreshes the controls whenever the foremost window changes, which updates windowActive
        // and the menu enabling.
        updateMenuListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                updateControls();
            }
        };
        WindowManager.addWindowChangeListener(updateMenuListener);
        
        // Loads the given document, or an empty one, before the mode is set and the controls
        // refreshed.
        loadDocument(document, openJob);
        setMode("DEFAULT_APPLICATION_FRAME_MODE");
        this.updateControls();

        // A job's collaboration group is set on the frame after the load.
        if(openJob!=null){
            setCollaborationGroup(openJob.getCollaborationGroup());
        }
        // The frame shows itself at the end of construction.
        setVisible(true);
    }

    /**
     * Assigned once in the constructor and registered with WindowManager.
     */
    private final ChangeListener updateMenuListener;
    
    /**
     * Three-column grid. Row 0: toolbar across columns 0 and 1, inspector tabs in 2. Row 1:
     * storyboard, workspace, inspector. Row 2: storyboard status controls, footer, magnification
     * panel. Only the workspace takes extra height; the workspace and footer take extra width.
     */
    private void layoutFrame() {
        Container contents = getContentPane();
        contents.removeAll();
        contents.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        gbc.gridx = 0;
        gbc.gridy = 0;
        // The toolbar spans the storyboard and workspace columns.
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(0,0,0,0);
        contents.add(toolbar, gbc);

        // The inspector tabs sit above the inspector in column 2.
        gbc.gridx = 2;
        gbc.gridwidth = 1;
        gbc.weightx = 0.0;
        contents.add(inspectorTabs, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0.0;
        contents.add(storyboard, gbc);

        // The only cell with vertical weight, so it takes all extra height.
        gbc.gridx = 1;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        contents.add(workspaceContainer, gbc);

        gbc.gridx = 2;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        contents.add(inspector, gbc);

        // The footer below gets the width weight, in line with the workspace above it.
        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 0.0;
        contents.add(storyboard.getStatusBarControls(), gbc);

        gbc.gridx = 1;
        gbc.weightx = 1.0;
        contents.add(footerPanel, gbc);

        gbc.gridx = 2;
        gbc.weightx = 0.0;
        contents.add(magnificationPanel, gbc);
        
        // needs the layered pane to be created first so it is appropriately fixed above the workspace
        getLayeredPane().add( projectMenu.getComponent(), JLayeredPane.POPUP_LAYER ); //required for popup projectMenu
    }

    /**
     * Binds shortcuts in the root pane's WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map. Many targets are
     * named methods called through ReflectionAction; one missing method throws
     * NoSuchMethodException and skips every binding after it, so renaming a target breaks the
     * remaining shortcuts.
     */
    private void registerAccessibleKeystrokes(){

        try{
            // Bindings on the root pane take effect whenever focus is anywhere inside this frame.
            InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            ActionMap actionMap = getRootPane().getActionMap();

            // The masks are sums of modifiers. Example on Windows: Ctrl, Ctrl+Shift and
            // Ctrl+Alt+Shift.
            int platformMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
            int platformShiftMask = platformMask+InputEvent.SHIFT_MASK;
            int platformAltShiftMask = platformShiftMask+InputEvent.ALT_MASK;

            String transformHandleShortcut = "Share.transformHandleShortcut";
            // The handle toggles use the first letter of a localized string with no modifier,
            // bound in both lower and upper case.
            char transformHandleShortcutChar = Strings.Get(transformHandleShortcut).charAt(0);
            inputMap.put(KeyStroke.getKeyStroke( Character.toLowerCase(transformHandleShortcutChar)), "transform handle toggle");
            inputMap.put(KeyStroke.getKeyStroke( Character.toUpperCase(transformHandleShortcutChar)), "transform handle toggle");
            actionMap.put("transform handle toggle", new ReflectionAction(this, "toggleTransformHandles"));

            String nodeHandleShortcut = "Share.nodeHandleShortcut";
            char nodeHandleShortcutChar = Strings.Get(nodeHandleShortcut).charAt(0);
            inputMap.put(KeyStroke.getKeyStroke( Character.toLowerCase(nodeHandleShortcutChar) ), "node handle toggle");
            inputMap.put(KeyStroke.getKeyStroke( Character.toUpperCase(nodeHandleShortcutChar) ), "node handle toggle");
            actionMap.put("node handle toggle", new ReflectionAction(this, "toggleNodeHandles") );

            String fillHandleShortcut = "Share.fillHandleShortcut";
            char fillHandleShortcutChar = Strings.Get(fillHandleShortcut).charAt(0);
            inputMap.put(KeyStroke.getKeyStroke( Character.toLowerCase(fillHandleShortcutChar) ), "fill handle toggle");
            inputMap.put(KeyStroke.getKeyStroke( Character.toUpperCase(fillHandleShortcutChar) ), "fill handle toggle" );
            actionMap.put("fill handle toggle", new ReflectionAction(this, "toggleFillHandles") );

            String animationHandleShortcut = "Share.animationHandleShortcut";
            char animationHandleShortcutChar = Strings.Get(animationHandleShortcut).charAt(0);
            inputMap.put(KeyStroke.getKeyStroke( Character.toLowerCase(animationHandleShortcutChar) ), "animation handle toggle");
            inputMap.put(KeyStroke.getKeyStroke( Character.toUpperCase(animationHandleShortcutChar) ), "animation handle toggle" );
            actionMap.put("animation handle toggle", new ReflectionAction(this, "toggleAnimationHandles") );

            // Text shortcuts act on the first BasicFontEditor of the inspector sheet.
            Editor fontEditor = inspector.getEditorInspectorSheet().getEditors(BasicFontEditor.class)[0];

            String string = Strings.Get("Share.toggleBoldShortcut");
            char letter = string.charAt(0);
            // The key is the string's first letter; getAcceleratorMask adds further modifiers from
            // the same string to the platform mask.
            inputMap.put(KeyStroke.getKeyStroke( letter, platformMask+getAcceleratorMask(string)), "toggleBold");
            actionMap.put("toggleBold", new ReflectionAction( fontEditor, "toggleBold"));

            string = Strings.Get("Share.toggleItalicShortcut");
            letter = string.charAt(0);
            inputMap.put(KeyStroke.getKeyStroke( letter, platformMask+getAcceleratorMask(string)), "toggleItalic");
            actionMap.put("toggleItalic", new ReflectionAction( fontEditor, "toggleItalic"));

            string = Strings.Get("Share.toggleUnderlineShortcut");
            letter = string.charAt(0);
            inputMap.put(KeyStroke.getKeyStroke( letter, platformMask+getAcceleratorMask(string)), "toggleUnderline");
            actionMap.put("toggleUnderline", new ReflectionAction( fontEditor, "toggleUnderline"));

            string = Strings.Get("Share.newPageShortcut");
            letter = string.charAt(0);
            inputMap.put(KeyStroke.getKeyStroke( letter, platformMask+getAcceleratorMask(string)), "newBlankPage");
            actionMap.put("newBlankPage", new ReflectionAction( this, "addBlankPage"));

            string = Strings.Get("Share.newTextShortcut");
            letter = string.charAt(0);
            inputMap.put(KeyStroke.getKeyStroke( letter, platformMask+getAcceleratorMask(string)), "newTextBox");
            actionMap.put("newTextBox", new ReflectionAction( this, "addText"));


            //storyboard
            string = Strings.Get("Share.toggleMasterPagesShortcut");
            letter = string.charAt(0);
            inputMap.put(KeyStroke.getKeyStroke( letter, platformMask+getAcceleratorMask(string)), "toggleMasterPages");
            // Toggles the storyboard's master list by method name.
            actionMap.put("toggleMasterPages", new ReflectionAction( storyboard, "toggleMasterListVisible"));

            //main workspace
            Editor alignmentEditor = inspector.getEditorInspectorSheet().getEditors(BasicTextStyleEditor.class)[0];
            string = Strings.Get("Share.setLeftAlignmentShortcut");
            letter = string.charAt(0);
            KeyStroke keyStroke = KeyStroke.getKeyStroke( letter, platformMask+getAcceleratorMask(string));
            inputMap.put(keyStroke, "setLeftAlignment");
            actionMap.put("setLeftAlignment", new ReflectionAction( alignmentEditor, "setLeftAlignment"));
            string = Strings.Get("Share.setRightAlignmentShortcut");
            letter = string.charAt(0);
            keyStroke = KeyStroke.getKeyStroke( letter, platformMask+getAcceleratorMask(string));
            inputMap.put(keyStroke, "setRightAlignment");
            actionMap.put("setRightAlignment", new ReflectionAction( alignmentEditor, "setRightAlignment"));
            string = Strings.Get("Share.setCenterAlignmentShortcut");
            letter = string.charAt(0);
            keyStroke = KeyStroke.getKeyStroke( letter, platformMask+getAcceleratorMask(string));
            inputMap.put(keyStroke, "setCenterAlignment");
            actionMap.put("setCenterAlignment", new ReflectionAction( alignmentEditor, "setCenterAlignment"));
            // Platform+Alt+Shift with period or comma calls increaseSelectionSize or
            // decreaseSelectionSize on this frame by name.
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, platformAltShiftMask);
            inputMap.put(keyStroke, "increaseSelectionSize");
            actionMap.put("increaseSelectionSize", new ReflectionAction( this, "increaseSelectionSize"));
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, platformAltShiftMask);
            inputMap.put(keyStroke, "decreaseSelectionSize");
            actionMap.put("decreaseSelectionSize", new ReflectionAction( this, "decreaseSelectionSize"));


            // Color shortcuts: platform+Alt+Shift with digit 1 to 9 and then 0, on the top row or
            // the keypad, map to red through black in that order.
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_1, platformAltShiftMask);
            inputMap.put(keyStroke, "red");
            actionMap.put("red", new ApplicationFrame.SetColorAction(new Color(255, 0, 0)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD1, platformAltShiftMask), "red");
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_2, platformAltShiftMask);
            inputMap.put(keyStroke, "orange");
            actionMap.put("orange", new ApplicationFrame.SetColorAction(new Color(255, 122, 0)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD2, platformAltShiftMask), "orange");
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_3, platformAltShiftMask);
            inputMap.put(keyStroke, "yellow");
            actionMap.put("yellow", new ApplicationFrame.SetColorAction(new Color(255, 245, 0)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD3, platformAltShiftMask), "yellow");
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_4, platformAltShiftMask);
            inputMap.put(keyStroke, "green");
            actionMap.put("green", new ApplicationFrame.SetColorAction(new Color(0, 255, 0)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, platformAltShiftMask), "green");
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_5, platformAltShiftMask);
            inputMap.put(keyStroke, "cyan");
            actionMap.put("cyan", new ApplicationFrame.SetColorAction(new Color(0, 255, 255)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, platformAltShiftMask), "cyan");
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_6, platformAltShiftMask);
            inputMap.put(keyStroke, "blue");
            actionMap.put("blue", new ApplicationFrame.SetColorAction(new Color(0, 1, 255)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, platformAltShiftMask), "blue");
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_7, platformAltShiftMask);
            inputMap.put(keyStroke, "purple");
            actionMap.put("purple", new ApplicationFrame.SetColorAction(new Color(250, 0, 255)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD7, platformAltShiftMask), "purple");
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_8, platformAltShiftMask);
            inputMap.put(keyStroke, "brown");
            actionMap.put("brown", new ApplicationFrame.SetColorAction(new Color(219, 175, 89)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD8, platformAltShiftMask), "brown");
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_9, platformAltShiftMask);
            inputMap.put(keyStroke, "white");
            actionMap.put("white", new ApplicationFrame.SetColorAction(new Color(255, 255, 255)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD9, platformAltShiftMask), "white");
            keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_0, platformAltShiftMask);
            inputMap.put(keyStroke, "black");
            actionMap.put("black", new ApplicationFrame.SetColorAction(new Color(0, 0, 0)));
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD0, platformAltShiftMask), "black");

            // F1 acts as a click on the help menu item.
            keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_F1, 0 );
            inputMap.put( keyStroke, "openHelp" );
            actionMap.put( "openHelp", new AbstractAction(){
                private static final long serialVersionUID = 1L;
                public void actionPerformed(ActionEvent e){
                    helpMenuItem.doClick();
                }
            });

            // The context-menu key opens the contextual menu at the screen center of the leading
            // selected component, through a synthesized mouse press marked as a popup trigger;
            // nothing happens without a panel or a selected component.
            keyStroke = KeyStroke.getKeyStroke( KeyEvent.VK_CONTEXT_MENU, 0 );
            inputMap.put( keyStroke, "showContextualMenu" );
            actionMap.put( "showContextualMenu", new AbstractAction(){
                private static final long serialVersionUID = 1L;
                public void actionPerformed(ActionEvent e){
                    VisualCanvasPanel vcp = getVisualCanvasPanel();
                    if( vcp == null ) return;
                    DocumentNode n = vcp.getSelectionModel().getLeadingSelection();
                    if( !(n instanceof VisualComponent ) ) return;
                    VisualComponent component = (VisualComponent)n;
                    Rectangle2D r = component.getBounds();
                    Point2D center = new Point2D.Double(r.getCenterX(), r.getCenterY());
                    center = vcp.transformToScreen( center );
                    // Adding 0.5 before truncating rounds a positive coordinate to the nearest
                    // pixel. Example: 10.4 becomes 10 and 10.6 becomes 11.
                    int x = (int)(center.getX()+.5);
                    int y = (int)(center.getY()+.5);

                    // The synthesized press carries the panel's current mode to
                    // showContextualMenu.
                    MouseEvent mouseEvent = new MouseEvent(vcp, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, x, y, 1, true );
                    vcp.showContextualMenu(vcp.getMode(), component, mouseEvent );
                }
            });

            // Platform+Shift with digits 1 to 9 move focus across the frame's regions: toolbar,
            // inspector tabs, storyboard, workspace, inspector, library, status controls, footer,
            // magnification.
            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_1, platformShiftMask), "focus1" );
            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_NUMPAD1, platformShiftMask), "focus1" );
            actionMap.put("focus1", new ShiftFocusAction( toolbar ) );

            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_2, platformShiftMask), "focus2" );
            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_NUMPAD2, platformShiftMask), "focus2" );
            actionMap.put( "focus2", new ShiftFocusAction(inspectorTabs) );

            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_3, platformShiftMask), "focus3" );
            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_NUMPAD3, platformShiftMask), "focus3" );
            actionMap.put( "focus3", new ShiftFocusAction(storyboard) );

            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_4, platformShiftMask), "focus4" );
            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_NUMPAD4, platformShiftMask), "focus4" );
            actionMap.put("focus4", new ShiftFocusAction(workspaceContainer));

            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_5, platformShiftMask), "focus5");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, platformShiftMask), "focus5");
            // The inspector and library regions are reached through their tab buttons, each paired
            // with its panel.
            actionMap.put("focus5", new ShiftFocusAction(inspectorTabs.defaultInspectorViewButton, getInspector()));

            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_6, platformShiftMask), "focus6");
            inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, platformShiftMask), "focus6");
            actionMap.put("focus6", new ShiftFocusAction(inspectorTabs.libraryInspectorViewButton, inspector.getLibrary()));

            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_7, platformShiftMask), "focus7" );
            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_NUMPAD7, platformShiftMask), "focus7" );
            actionMap.put("focus7", new ShiftFocusAction(storyboard.getStatusBarControls()));

            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_8, platformShiftMask), "focus8" );
            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_NUMPAD8, platformShiftMask), "focus8" );
            actionMap.put("focus8", new ShiftFocusAction(footerPanel));

            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_9, platformShiftMask), "focus9" );
            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_NUMPAD9, platformShiftMask), "focus9" );
            actionMap.put("focus9", new ShiftFocusAction(magnificationPanel));

            // Given to the tool shortcuts so choosing a tool also shows the default inspector.
            Runnable showInspector = new Runnable(){
                public void run(){
                    inspector.setMode(WebBlenderInspector.Mode.DEFAULT);
                }
            };

            //CMD+[1-6]		Selects the corresponding tool (CMD+1 = arrow tool);
            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_1, platformMask), "tool1" );
            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_NUMPAD1, platformMask), "tool1" );
            // Platform+1 to 5 press the inspector toolbar's arrow, hand, pencil, pen and shape
            // buttons.
            actionMap.put("tool1", new ApplicationFrame.ToolAction( showInspector, inspector.inspectorToolbar.arrowButton ) );

            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_2, platformMask), "tool2" );
            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_NUMPAD2, platformMask), "tool2" );
            actionMap.put("tool2", new ApplicationFrame.ToolAction( showInspector, inspector.inspectorToolbar.handButton ) );

            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_3, platformMask), "tool3" );
            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_NUMPAD3, platformMask), "tool3" );
            actionMap.put("tool3", new ApplicationFrame.ToolAction( showInspector, inspector.inspectorToolbar.pencilButton ) );

            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_4, platformMask), "tool4" );
            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_NUMPAD4, platformMask), "tool4" );
            actionMap.put("tool4", new ApplicationFrame.ToolAction( showInspector, inspector.inspectorToolbar.penButton ) );

            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_5, platformMask), "tool5" );
            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_NUMPAD5, platformMask), "tool5" );
            actionMap.put("tool5", new ApplicationFrame.ToolAction( showInspector, inspector.inspectorToolbar.shapeButton ) );

            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_6, platformMask), "tool6" );
            inputMap.put( KeyStroke.getKeyStroke( KeyEvent.VK_NUMPAD6, platformMask), "tool6" );
            // Platform+6 presses the footer's fullscreen button without switching the inspector.
            actionMap.put("tool6", new ApplicationFrame.ToolAction( null, footerPanel.fullscreenButton ) );

        }catch(NoSuchMethodException e){
            //this shouldn't happen
            e.printStackTrace();
        }

    }

    /**
     * The one menu bar that initializeMenuBar fills and sets on the frame.
     */
    JMenuBar menuBar = new JMenuBar();

    /**
     * debugMenu stays null until the debug mask or the preference listener creates it.
     */
    JMenu
        editMenu,
        viewMenu,
        debugMenu = null;

    LocalizedMenuItem
        helpMenuItem,
        nextPageItem,
        prevPageItem;
    LocalizedMenu
        viewLibraryMenu;

    JCheckBoxMenuItem
        rulersItem,
        guidesItem,
        guidesLockItem,
        guidesSnapItem;

    /**
     * Handles the ruler and guide check items: rulers are set on the frame, guides on the current
     * canvas. Nothing happens without a canvas or panel; otherwise the controls are refreshed and
     * the panel repainted.
     */
    ItemListener itemListener = new ItemListener(){
        public void itemStateChanged(ItemEvent e){
            WebBlenderPreview vcp = (WebBlenderPreview)getVisualCanvasPanel();
            VisualCanvas vc = getCanvas();
            // The panel is cast to WebBlenderPreview, the type loadDocument creates.
            if(vc==null || vcp==null) return;

            if(e.getSource() == rulersItem){
                setRulersVisible(rulersItem.isSelected());
            }else if(e.getSource() == guidesItem){
                vc.getGuides().setVisible(guidesItem.isSelected());
            }else if(e.getSource() == guidesLockItem){
                vc.getGuides().setLocked(guidesLockItem.isSelected());
            }else if(e.getSource() == guidesSnapItem){
                vc.getGuides().setGuideSnapOn(guidesSnapItem.isSelected());
            }
            // Refreshing afterwards updates which guide items are enabled.
            updateControls();
            vcp.repaint();
        }
    };

    /**
     * Routed through actionListener, unlike the check items beside it.
     */
    JMenuItem guidesClearItem;
    
    JMenu fileMenu;
    JMenuItem aboutItem;
    JMenuItem exitMenuItem;
    JMenuItem editMenuItem;
    JMenuItem previewMenuItem;

    /**
     * Shown instead of saveMenuItem when the toolbar offers a save popup.
     */
    JMenu saveChoiceMenu;
    JMenuItem saveMenuItem; //used when the toolbar popup switch is not used
    LocalizedMenu openSubmenu;
    LocalizedMenu saveProjectAsSubmenu;
    LocalizedMenu saveCopyAsSubmenu;
    LocalizedMenu importSubmenu;
    LocalizedMenuItem openMenuItem;
    LocalizedMenuItem saveProjectAsMenuItem;
    LocalizedMenuItem saveCopyAsMenuItem;
    LocalizedMenuItem importK12ShareMenuItem;
    LocalizedMenuItem importCollaborationMenuItem;
    LocalizedMenuItem importPics4LearningMenuItem;
    LocalizedMenuItem importGoogleDriveMenuItem;
    LocalizedMenuItem importMenuItem;
    LocalizedMenu objectMenu;

    ToolbarButton addTableButton;
    ToolbarButton addImageButton;
    ToolbarButton addNetcastButton;
    ToolbarButton showButton;

    /**
     * Builds the file, edit, view, object and help menus, plus the debug menu when enabled. Open,
     * import, save, save-as and save-copy-as are each added both as a submenu and as a single
     * item, and updateControls decides which is visible.
     */
    protected void initializeMenuBar(){
        fileMenu = makeMenu("menuFile");
            menuBar.add(fileMenu);
            // The close item is made here but added after the revert item.
            JMenuItem closeItem = actions.makeMenuItem(actions.closeProject, false);
            fileMenu.add(actions.makeMenuItem(actions.newProject, false));

            openSubmenu = new LocalizedMenu(actions.openProject, (String)actions.openProject.getValue("localizationKey"));
                openSubmenu.add(actions.makeMenuItem(actions.openLocal, true));
                openSubmenu.add(actions.makeMenuItem(actions.openK12Share, true));
            fileMenu.add(openSubmenu);
            openMenuItem = actions.makeMenuItem(actions.openProject, true);
            fileMenu.add(openMenuItem);
            fileMenu.add(actions.makeMenuItem(actions.revertProject, false));

            fileMenu.add(closeItem);

            // The separator depends on collaboration support, while the collaboration items are
            // always added and their visibility is left to updateControls.
            if(CollaborationPreference.isSupported()) fileMenu.addSeparator();
            fileMenu.add(actions.makeMenuItem(actions.publishCollaborationGroup, true));
            fileMenu.add(actions.makeMenuItem(actions.unpublishCollaborationGroup, true));
            fileMenu.add(actions.makeMenuItem(actions.chooseCollaborationGroup, true));
            fileMenu.add(actions.makeMenuItem(actions.disconnectCollaborationGroup, true));
            fileMenu.add(actions.makeMenuItem(actions.resyncCollaborationGroup, false));

            importK12ShareMenuItem = actions.makeMenuItem(actions.importK12Share, true);
            importCollaborationMenuItem = actions.makeMenuItem(actions.importCollaboration, true);
            importPics4LearningMenuItem = actions.makeMenuItem(actions.importPics4Learning, true);
            importGoogleDriveMenuItem = actions.makeMenuItem(actions.importGoogleDrive, true);

            // The import submenu holds the per-source items; importMenuItem below is the
            // single-item form.
            importSubmenu = new LocalizedMenu(actions.importPages, (String)actions.importPages.getValue("localizationKey"));
                importSubmenu.add(actions.makeMenuItem(actions.importLocal, true));
                importSubmenu.add(importGoogleDriveMenuItem);
                importSubmenu.add(importCollaborationMenuItem);
                importSubmenu.add(importPics4LearningMenuItem);
                importSubmenu.add(importK12ShareMenuItem);
            fileMenu.add(importSubmenu);
            importMenuItem = actions.makeMenuItem(actions.importPages, true);
            fileMenu.add(importMenuItem);

            fileMenu.add(actions.makeMenuItem(actions.showTeam, true));

            fileMenu.addSeparator();
            // Save choices for when the toolbar popup exists; saveMenuItem below is used
            // otherwise.
            saveChoiceMenu = new LocalizedMenu(actions.saveProject, (String)actions.saveProject.getValue("localizationKey"));
                saveChoiceMenu.add(actions.makeMenuItem(actions.saveLocal, false));
                saveChoiceMenu.add(actions.makeMenuItem(actions.saveK12Share, false));
            fileMenu.add(saveChoiceMenu);
            saveMenuItem = actions.makeMenuItem(actions.saveProject, false);
            fileMenu.add(saveMenuItem);

            // Both this submenu and the save-copy-as submenu hold items for the same saveAsLocal
            // and saveAsK12Share actions.
            saveProjectAsSubmenu = new LocalizedMenu(actions.saveProjectAs, (String)actions.saveProjectAs.getValue("localizationKey"));
                saveProjectAsSubmenu.add(actions.makeMenuItem(actions.saveAsLocal, true));
                saveProjectAsSubmenu.add(actions.makeMenuItem(actions.saveAsK12Share, true));
            fileMenu.add(saveProjectAsSubmenu);
            // Its items reuse the same two actions as the save-as submenu.
            saveCopyAsSubmenu = new LocalizedMenu(actions.saveCopyAs, (String)actions.saveCopyAs.getValue("localizationKey"));
                saveCopyAsSubmenu.add(actions.makeMenuItem(actions.saveAsLocal, true));
                saveCopyAsSubmenu.add(actions.makeMenuItem(actions.saveAsK12Share, true));
            fileMenu.add(saveCopyAsSubmenu);
            saveProjectAsMenuItem = actions.makeMenuItem(actions.saveProjectAs, true);
            saveCopyAsMenuItem = actions.makeMenuItem(actions.saveCopyAs, true);
            fileMenu.add(saveProjectAsMenuItem);
            fileMenu.add(saveCopyAsMenuItem);

            fileMenu.add(actions.makeMenuItem(actions.saveProjectAsTemplate, true));
            fileMenu.addSeparator();
            fileMenu.add(actions.makeMenuItem(actions.print, true));

            // The batch converter item is added only if the preference is on when the menu is
            // built.
            if(PreferenceManager.roaming.getBoolean("includeBatchConverter", false)){
                fileMenu.addSeparator();
                fileMenu.add(actions.makeMenuItem(actions.batchConverterItem, true));
            }

            // An exit item is added only when ExitManager supplies an action.
            Action exitAction = ExitManager.addExitHandler();
            if( exitAction != null ) {
                exitMenuItem = new LocalizedMenuItem(exitAction, "exit");
                fileMenu.addSeparator();
                fileMenu.add(exitMenuItem);
            }

        // The edit menu is built by WebBlenderActions.
        editMenu = actions.makeEditMenu(this);
            menuBar.add(editMenu);
        // The view menu holds the ruler and guide check items, the edit and preview mode items,
        // page navigation, handle items and library view controls.
        viewMenu = makeMenu("menuView");
        	rulersItem = new LocalizedCheckBoxMenuItem("menuShowRulers");
        	guidesItem = new LocalizedCheckBoxMenuItem("menuShowGuides");
        	guidesLockItem = new LocalizedCheckBoxMenuItem("menuLockGuides");
        	guidesSnapItem = new LocalizedCheckBoxMenuItem("menuSnapToGuides");
        	guidesClearItem = new LocalizedMenuItem("menuClearGuides");
        	nextPageItem = actions.makeMenuItem(actions.nextPage, false);
        	prevPageItem = actions.makeMenuItem(actions.prevPage, false);
            editMenuItem = actions.makeMenuItem(actions.modeEdit, false);
            previewMenuItem = actions.makeMenuItem(actions.modePlayback, false);
            
            // The check items are handled by itemListener rather than the action dispatcher.
            rulersItem.addItemListener(this.itemListener);
            guidesItem.addItemListener(this.itemListener);
            guidesSnapItem.addItemListener(this.itemListener);
            guidesLockItem.addItemListener(this.itemListener);
            
            viewMenu.add(rulersItem);
            viewMenu.addSeparator();
            viewMenu.add(guidesItem);
            viewMenu.add(guidesSnapItem);
            viewMenu.add(guidesLockItem);
            viewMenu.add(guidesClearItem);
            viewMenu.addSeparator();
            viewMenu.add(editMenuItem);
            viewMenu.add(previewMenuItem);
            viewMenu.addSeparator();
            viewMenu.add(nextPageItem);
            viewMenu.add(prevPageItem);
            viewMenu.addSeparator();

            // The handle items come from WBHandleEditor, the same items updateControls enables.
            JMenuItem[] handleItems = WBHandleEditor.get(this).getMenuItems();
            for(int a=0; a<handleItems.length; a++)
        		viewMenu.add(handleItems[a]);
            
            // Adds actionListener to the view menu's items as they stand now, so the library
            // controls added next are not included.
            MiscAWT.addActionListener(viewMenu, actionListener);

            // Added after the listener wiring, so these library items keep their own handling.
            this.viewLibraryMenu = this.inspector.getLibrary().addViewControls(viewMenu, true);
            // Detaches the dispatcher from the navigation and check items; guidesClearItem keeps
            // it and is matched by identity in actionListener.
            nextPageItem.removeActionListener(actionListener);
            prevPageItem.removeActionListener(actionListener);
            rulersItem.removeActionListener(actionListener);
            guidesItem.removeActionListener(actionListener);
            guidesSnapItem.removeActionListener(actionListener);
            guidesLockItem.removeActionListener(actionListener);
            menuBar.add(viewMenu);
            // The initial accelerator belongs to the preview item; updateControls swaps it in
            // playback.
            previewMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_QUOTE, ActionList.shortcutKeyMask));

        // getObjectMenu creates the menu here if it does not exist yet.
        objectMenu = this.getObjectMenu();
            this.menuBar.add(objectMenu);

        JMenu helpMenu = makeMenu("menuHelp");
        // The help resource path key differs on Windows.
        if(OSTricks.usingWindows){
            helpMenuItem = new ResourceMenuItem(Strings.getDefaultStrings(), "WebBlenderFrame.menuHelpItem", "WebBlenderFrame.menuHelpPathWindows");
        }else{
            helpMenuItem = new ResourceMenuItem(Strings.getDefaultStrings(), "WebBlenderFrame.menuHelpItem", "WebBlenderFrame.menuHelpPath");
        }
        helpMenu.add(helpMenuItem);

        ResourceMenuItem r = null;

        r = new ResourceMenuItem(Strings.getDefaultStrings(), "WebBlenderFrame.menuHomePage", "WebBlenderFrame.menuUpdatesAndNewsURL");
        helpMenu.add(r);
        
        // The update-check item is left out when Application.isMacAppStoreVersion is set.
        if( !Application.isMacAppStoreVersion ) {
                r = createCheckForUpdatesMenuItem("SH",
				    (int) WebBlender.getApplicationMajorVersion(),
				    WebBlender.getApplicationVersion());
                helpMenu.add(r);
        }
        
        helpMenu.addSeparator();
        
        // The about item is kept in a field so updateLocale can rebuild it in place.
        aboutItem = this.getAboutMenuItem();
        if( aboutItem != null ){
            helpMenu.add( aboutItem );
            helpMenu.addSeparator();
        }
        
        r = new ResourceMenuItem(Strings.getDefaultStrings(), "Recipes4Success", "Recipes4SuccessURL");
        helpMenu.add(r);

        menuBar.add(helpMenu);

        // The debug menu appears at start only when its mask is active.
        if(Debugger.Mask.SHOW_DEBUG_MENU.isActive()){
            debugMenu = new DebugMenu();
            menuBar.add(debugMenu);
        }

        updateControls();
        setJMenuBar(menuBar);

        // When the debug-menu preference changes, the menu is added if debugging is on, creating
        // it once, and removed otherwise.
        PreferenceManager.roaming.addPropertyChangeListener(
                new PropertyChangeListener(){
                    public void propertyChange(PropertyChangeEvent evt){
                        if (evt.getPropertyName().equals(Debugger.Mask.SHOW_DEBUG_MENU.getPreferenceKey())){
                            if(Debugger.isDebugging()){
                                if(debugMenu==null){
                                    debugMenu = new DebugMenu();
                                }
                                menuBar.add(debugMenu);
                                System.out.println("Adding debug menu");
                            }else{
                                // Removal takes whatever menu the field holds at that moment.
                                menuBar.remove(debugMenu);
                                System.out.println("Removing debug menu");
                            }
                        }
                    }
                }
        );
    }

    protected JMenuItem getAboutMenuItem(){
        LocalizedString aboutText = new LocalizedString.Complex()
                .append( new LocalizedString.Basic("infoVersion") )
                .append( " "+WebBlender.versionString+"."+BuildInfo.buildNumber )
                .append( "\n\n" )
                .append( new LocalizedString.Basic("infoCopyright1") );
    	
        // Creates the item through AboutDialogManager with the about image resource, the registrar
        // and the text built above.
        return AboutDialogManager.createAboutMenuItem(
                this,
                Tech4Learning.class.getResource("wb/resources/wbabout.png"),
                WebBlenderRegistrar.global,
                "menuAboutWebBlenderDots",
                "menuAboutWebBlender",
                aboutText,
                new Color(469504),
                Color.blue );
    }

    /**
     * Always false; this frame reports no dirty state of its own through this method.
     */
    public boolean isDirty(){
        return(false);
    }

    /**
     * Preference changes refresh the library and the project menu, each only if it already exists.
     */
    protected void handlePreferencesUpdate(){
        if(inspector!=null){
            inspector.getLibrary().update();
        }
        if(projectMenu!=null){
            projectMenu.updateControls();
        }
    }

    /**
     * General preferences without any PrintHandlingPreference, plus drawing-shape, page-deletion
     * warning, sound-and-video and UI preferences.
     */
    protected Collection<Preference> getDefinedPreferences(){
        Vector<Preference> prefs = ApplicationFrame.makeGeneralPrefs(this);
        // The index advances only when nothing is removed, so two adjacent removals are both
        // handled.
        for(int a=0;a<prefs.size();){
            Object obj = prefs.get(a);
            if(obj instanceof PrintHandlingPreference){
                prefs.remove(a);
            }else{
                a++;
            }
        }
        // The warning preference uses the same key deleteSelection reads.
        prefs.add(new DrawingShapePreference());
        prefs.add (new WarningPreference ("Share.warnUserBeforeDeletingPage", "Share.warnUserBeforeDeletingPageLabel", "Share.warnUserBeforeDeletingPageTip"));
        prefs.add(new SoundAndVideoPreference(false, false, false));
        prefs.add(new UIPreference());
        return(prefs);
    }

    /**
     * Created on first use and then returned for every later call.
     */
    public SimpleDocumentManager getSimpleDocumentManager(){
        if(documentManager==null){
            documentManager = new SimpleDocumentManager(this);
        }
        return((SimpleDocumentManager)documentManager);
    }

    /**
     * Returns the shape controls stored on the selected editor under "visual shape controls", or
     * null when no editor is selected.
     */
    public VisualShapeControls getVisualShapeControls(){
    	DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
    	if(docEditor != null) {
    	    // The lookup returns null when nothing is stored under that key.
    	    VisualShapeControls vsc = (VisualShapeControls)docEditor.get("visual shape controls", null);
    	    return vsc;
    	} else return null;
    }
    
    /**
     * Delegates to the storyboard's master-list flag.
     */
    public boolean isMasterListVisible(){
        return(storyboard.isMasterListVisible());
    }

    public WebBlenderActions getActions() {
        return actions;
    }

    /**
     * Two groups for the ruler contextual menu: the rulers item, then the four guide items.
     */
    public JMenuItem[][] getRulerContextualMenuItems(){
        JMenuItem[][] array = new JMenuItem[][]{
                {rulersItem},
                {guidesItem, guidesSnapItem, guidesLockItem, guidesClearItem}
        };
        return(array);
    }

    /**
     * The documents folder is off by default inside the sandbox; every other directory is on.
     */
    public boolean getMediaLibraryDefaultState(LibraryPanel.Directory key){
        if(key.equals(LibraryPanel.Directory.MYDOCUMENTS)){
            return(!Sandbox.isActive());
        }
        return(true);
    }

    /**
     * The list is built fresh on each call, in this order; IPHOTO is added only on Mac.
     */
    public LibraryPanel.Directory[] getMediaLibraryKeys(){
        Vector<LibraryPanel.Directory> v = new Vector<LibraryPanel.Directory>();
        v.add(LibraryPanel.Directory.MYDOCUMENTS);
        v.add(LibraryPanel.Directory.MYPICTURES);
        v.add(LibraryPanel.Directory.MYVIDEOS);
        v.add(LibraryPanel.Directory.GOOGLE_DRIVE);
        v.add(LibraryPanel.Directory.ANIMATIONS);
        v.add(LibraryPanel.Directory.BUTTONS);
        v.add(LibraryPanel.Directory.CAMERA);
        v.add(LibraryPanel.Directory.CLIPART);
        v.add(LibraryPanel.Directory.PHOTOS);
        v.add(LibraryPanel.Directory.SOUNDS);
        v.add(LibraryPanel.Directory.ITUNES);
        v.add(LibraryPanel.Directory.K12SHARE_PROJECTS);
        v.add(LibraryPanel.Directory.PICS4LEARNING);
        v.add(LibraryPanel.Directory.MEDIASERVER);
        v.add(LibraryPanel.Directory.DVCAMERA);
        // The only platform-dependent entry in the list.
        if(OSTricks.usingMac){
            v.add(LibraryPanel.Directory.IPHOTO);
        }
        return(v.toArray(new LibraryPanel.Directory[v.size()]));
    }

    //  AUTOMATIC LOCALIZATION

    public void updateLocale(Locale l){
        // Updates super, the shared string table, the document root, the about item and doc, in
        // that order.
        super.updateLocale(l);
        Strings.getDefaultStrings().setLocale(l);
        doc.getRoot().updateLocale(l);

        if(aboutItem!=null){
            Container aboutParent = aboutItem.getParent();
            Component[] components = aboutParent.getComponents();
            // The about item is rebuilt for the new locale and put back at the same index, keeping
            // the menu order.
            int aboutIndex = Arrays.asList(components).indexOf(aboutItem);
                aboutParent.remove(aboutIndex);
            aboutItem = getAboutMenuItem();
                aboutParent.add(aboutItem, aboutIndex);
        }
        doc.updateLocale(l);
    }

    //region <AUDIO>


    public AudioEntry createAudioEntry(File file, String name){
        // With QuickTime or DirectShow working, the three-argument constructor is used; otherwise
        // the four-argument one with 0. Looping is off, and an IOException yields null.
        try {
            AudioEntry r;

            // Checks both media frameworks; either one working selects the three-argument form.
            if( QTMiddleMan.isQTJavaWorking() || DSMiddleMan.isDSJavaWorking() ) {
                //a media framework is available to read the audio
                r = new AudioEntry(0, file, name);
            } else
                r = new AudioEntry(0, file, name, 0);

            // Looping is turned off for every entry created here.
            r.setLooping(false);

            return(r);
        } catch (IOException e) {
            e.printStackTrace();
            return(null);
        }
    }

    /**
     * Master pages never take audio, and true is returned. Existing audio prompts a replacement
     * question, and declining also returns true. A failed entry or any exception returns false;
     * otherwise SetAudio runs through the action manager.
     */
    public boolean addAudio(final File file, String name, boolean promptUserToReplaceAudio){
        try{
            VisualCanvas canvas = getCanvas();

            // The background, contents and foreground master pages are excluded.
            if(canvas==doc.getBackgroundPage() || canvas==doc.getContentsPage() || canvas==doc.getForegroundPage()) return(true);

            // The existing entry, if any, triggers the replacement prompt below.
            AudioEntry oldEntry = (AudioEntry)canvas.getAudioEntry();

            //if the canvas has an audio entry associated then ask user if they want to replace it with this one
            if(oldEntry!=null && file!=null){
                String text = Strings.Get("workspace.replaceAudio", oldEntry.getName(), name);
                // A declined replacement leaves the page as it was.
                boolean ok = MessageDialog.showWarningDialog(this, text, true);
                if(!ok) return(true);
            }

            // A null entry from createAudioEntry returns false.
            AudioEntry entry = createAudioEntry(file, name);
            if(entry==null) return(false);
            // The audio is set on the current canvas through the action manager, like other edits.
            SetAudio action = new SetAudio(getDocumentEditor().getActionManager().newActionContext(), new Object[] { getCanvas() }, entry, null);
            getDocumentEditor().getActionManager().perform(action);

            return(true);
        } catch(Exception e2){
            e2.printStackTrace();
            return(false);
        }
    }

    /**
     * Same master-page and replacement checks as the File version; then the URL is downloaded on a
     * new thread with progress, and the audio is set from that thread.
     */
    public void addAudio(final URL url, String name, boolean promptUserToReplaceAudio){
        VisualCanvas canvas = getCanvas();

        // Returns silently for master pages.
        if(canvas==doc.getBackgroundPage() || canvas==doc.getContentsPage() || canvas==doc.getForegroundPage()) return;

        AudioEntry oldEntry = (AudioEntry)canvas.getAudioEntry();

        //if the canvas has an audio entry associated then ask user if they want to replace it with this one
        if(oldEntry!=null && url!=null){
            String text = Strings.Get("workspace.replaceAudio", oldEntry.getName(), name);
            boolean ok = MessageDialog.showWarningDialog(this, text, true);
            if(!ok) return;
        }

        // Downloading blocks, so it runs on its own thread.
        Thread t = new Thread(){
            public void run(){

                //this is a blocking call...

                String s = url.toString();
                // The name is the text after the last slash. Example: ".../sounds/bell.wav" gives
                // "bell.wav", and a URL ending in a slash gives an empty name.
                String fileName = s.substring(s.lastIndexOf("/") + 1 );

                // The progress task is finished both after the audio entry is built and in
                // finally.
                TaskDescription td = createTaskDescription(0, 100, "Reading File: " + fileName, "Reading File");

                try{
                File file = MiscIO.downloadURL(url, null, td);

                td.checkCancellation ();

                // A name left in the shared DRAG_HASHTABLE takes priority, and the table is
                // cleared so the name is not reused by a later drop.
                String dragname = (String)VisualMember.DRAG_HASHTABLE.get("name");
                VisualMember.DRAG_HASHTABLE.clear();
                // A drag name overrides the name taken from the URL.
                if(dragname!=null) fileName = dragname;

                AudioEntry r;

                // Same media-framework choice as createAudioEntry.
                if( QTMiddleMan.isQTJavaWorking() || DSMiddleMan.isDSJavaWorking() ) {
                    r = new AudioEntry(0, file, fileName);

                } else
                    r = new AudioEntry(0, file, fileName, 0);

                r.setLooping(false);
                r.setName(fileName);

                td.finish();

                // SetAudio targets whichever canvas is current when the download finishes.
                SetAudio action = new SetAudio(getDocumentEditor().getActionManager().newActionContext(), new Object[] { getCanvas() }, r, null);
                getDocumentEditor().getActionManager().perform(action);
            } catch (Exception e2) {
                // Errors, including cancellation, are printed and the audio is left unchanged.
                e2.printStackTrace();
                return; //this scenario is unhandled
            } finally {
                // Finishing again in finally also closes the progress after an error.
                td.finish();
            }
            }
        };
        t.start();
    }
    //endregion
    //endregion
}

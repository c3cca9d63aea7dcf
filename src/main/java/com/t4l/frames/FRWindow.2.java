package com.t4l.frames;
import com.t4l.Tech4Learning;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.MagnificationPanel;
import com.t4l.frames.editor.FRCanvasDimensionEditor;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.image.SimpleBatchConverter;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.UnsupportedFileException;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.swing.ImageButton;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualMemberThumbnails;
import com.t4l.visual.swing.VisualTreeAnimationComponent;
import com.t4l.window.WindowManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

public class FRWindow extends ApplicationFrame<VisualTreeAnimation> implements PreferenceHandler {
    public static final String ORIGINAL_TEXT_BOX_TEXT = Strings.Get("WINDOW_DEFAULT_TEXT");

    private MoviePreference.DocumentSize documentSize = MoviePreference.getDefaultDocumentSize();

    public static enum View {
        PAGE, STORYBOARD, TIMELINE
    };

    static long lastNewAnimationTime = 0L;
    FRCanvasDimensionEditor canvasDimensionEditor;
    JDialog bcDialog;
    public FRController controller;
    public VisualTreeAnimationComponent timeline;

    LocalizedMenuItem clearGuidesItem;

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

            // The rewind button is exempt so it can move to the start without stopping playback;
            // any other action stops playback first and, if it was playing, returns to edit mode
            // before the command runs.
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
                // Locked guides are left in place.
                if (vcp != null && !vcp.getGuides().areLocked()) {
                    vcp.clearGuides();
                }
            }
            else if (src == actions.resize) {

                WindowManager.preparingDialog();
                if (canvasDimensionEditor == null) {
                    canvasDimensionEditor = new FRCanvasDimensionEditor(FRWindow.this);
                }
                canvasDimensionEditor.showDialog();
                // Resizing the canvas can change the fitting zoom, so zoom is recalculated after
                // the dialog closes.
                vcp.updateZoom();
            }

            else if (src == actions.newAnimation) {
                WindowManager.preparingDialog();
                long t = System.currentTimeMillis();
                // Clicks within 500 ms of the last new-window stamp are ignored, so a double click
                // or key repeat cannot open two windows at once.
                if (t - lastNewAnimationTime < 500L) {
                    return;
                }
                // An empty window (no document root) is reused for the new animation instead of
                // opening a second window.
                if (getDocumentNodeRoot() == null) {
                    FRWindow.this.loadDocument(null, null);
                }
                else {
                    int openDocs = WindowManager.getOpenWindowCount();
                    // At most five document windows may be open; the sixth request shows an error
                    // instead of creating a window.
                    if (openDocs >= 5) {
                        MessageDialog.showErrorDialog(FRWindow.this, Strings.Get("OpeningExceedingMaxError"));
                    }
                    else {
                        MoviePreference.DocumentSize documentSize = null;
                        try {
                            // The action command carries the document size name; a missing or
                            // unknown name makes valueOf throw, and the default size is used
                            // instead.
                            documentSize = MoviePreference.DocumentSize.valueOf(command);
                        }
                        catch (Throwable enumFail) {
                            documentSize = MoviePreference.getDefaultDocumentSize();
                        }
                        FRWindow newWindow = new FRWindow(null, null, documentSize);
                        newWindow.setVisible(true);
                        // The stamp is set 500 ms ahead of now, so the debounce window actually
                        // covers about one second after the new window appears, absorbing clicks
                        // queued while it was being built.
                        lastNewAnimationTime = System.currentTimeMillis() + 500L;
                    }
                }
            }
            else if (src == actions.openAnimation) {
                WindowManager.preparingDialog();

                // Opening runs on a separate thread so that file loading does not block the event
                // dispatch thread.
                Thread thread = new Thread() {
                    public void run() {
                        open();
                    }
                };
                thread.start();
            }
            else if (src == actions.makeAnimation) {
                WindowManager.preparingDialog();
                // The export action is disabled before the worker thread starts, so a second click
                // cannot begin a parallel export while the first one runs.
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
                // With no lead selection there is nothing to rename, so the command is ignored.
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
                if (!isCaptureMode()) {
                    setCameraMode();
                }
            }
            else if (src == actions.undo) {
                // The canvas panel's own undo stack, such as in-progress drawing edits, takes
                // priority; the document-level ActionManager only undoes when the panel has
                // nothing to undo.
                if (getVisualCanvasPanel().undo()) {
                    updateControls();
                }
                else {
                    actionManager.undo();
                }
            }
            else if (src == actions.redo) {
                // Redo follows the same order as undo: panel first, document ActionManager second.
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
                FilenameFilter c = new CombinedFilenameFilter(Strings.getDefaultStrings().get("SupportedFiles"),
                        Tech4Learning.getGraphicImageFileFilter(), Tech4Learning.getFRVBDFileFilter());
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
                // Picking a drawing tool while capturing or recording audio drops back to edit
                // mode first, so the tool applies to the canvas.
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
                    // Image loading and resizing run off the event dispatch thread; the task
                    // description shows progress meanwhile.
                    Thread thread = new Thread() {
                        public void run() {
                            TaskDescription taskDescription = createTaskDescription(0, 100, Strings.Get("LoadingFile"),
                                    Strings.Get("LoadingFileDialogTitle"));

                            try {
                                taskDescription.setIndeterminate(true);
                                // Plain raster images go through ImageUtilities; anything else is
                                // parsed by VisualMember.createVisualMember and may produce
                                // several members.
                                if (ImageUtilities.accepts(file)) {
                                    BufferedImage bi = ImageUtilities.createBufferedImage(file);
                                    taskDescription.setNote(Strings.Get("Resizing"));
                                    bi = resizeImage(bi, true);
                                    taskDescription.setNote(Strings.Get("Adding"));
                                    String type = MiscIO.getFileType(file, true);
                                    // Recording whether the source was JPEG lets the VisualImage
                                    // keep that format choice; the type check depends on the
                                    // lowercase suffix returned by getFileType.
                                    boolean isJPEG = (type.equals("jpeg") || type.equals("jpg"));
                                    VisualImage vi = new VisualImage(bi, isJPEG);
                                    vi.setOriginalFile(file);
                                    vi.setName(MiscIO.getHumanReadableFileName(file));
                                    add(vi, AddAction.AddType.NORMAL, true, true);
                                }
                                else {
                                    VisualMember[] m = VisualMember.createVisualMember(file, taskDescription);
                                    taskDescription.setNote(Strings.Get("Adding"));
                                    // If the file produced no members, the thread exits at once
                                    // without calling finish on the task description.
                                    if (m.length == 0) {
                                        return;
                                    }
                                    VisualMember m2;
                                    if (m.length == 1) {
                                        m2 = m[0];
                                    }
                                    else {
                                        // Several members from one file are wrapped in a single
                                        // group, so they are added as one undoable item.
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
                checkSpaceForNewAudio(false);
                addAudioFile((File) null, null, 0, true);
            }
            else if (src == actions.addAudioRecord) {
                WindowManager.preparingDialog();
                recordAudio();
            }
            else if (src == actions.saveAnimation) {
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
                // This uses the same save-as request as saveAnimationAs.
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
                vcp.setZoom("ZOOM TO FIT");
            }
            else if (src == actions.zoomToActual) {
                vcp.setZoom("ZOOM TO 100");
            }
        }
    };

    protected void addTextBox() {
        VisualCanvasPanel vcp = getVisualCanvasPanel();
        if (getCanvas() != null && vcp != null) {
            // A null center means no spot is available for the new box, so nothing is added.
            Point2D desiredCenter = getCenterForNewTextBox();
            if (desiredCenter == null) {
                return;
            }
            VisualTextBox m = new VisualTextBox(ORIGINAL_TEXT_BOX_TEXT, true);
            formatDefaultTextbox(m);
            add(m, desiredCenter, AddAction.AddType.NORMAL);
            // After the text box is added, the panel goes back to default mode and the content
            // panel gets focus, so typing goes to the canvas.
            getVisualCanvasPanel().setMode(ScrollablePreview.DEFAULT_MODE);
            vcp.getContentPanel().requestFocus();
        }
    }

    private OnionSkinToggler onionSkinToggler = new OnionSkinToggler();

    public void addFileOrFolder(File file) {

        // Folders, project files accepted by the FRVBD filter, and single media files each take a
        // separate path; the last two run off the event dispatch thread.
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
            MiscAWT.runOffEventDispatchThread(false, new Runnable() {
                public void run() {
                    TaskDescription td = createTaskDescription(
                            Strings.Get("importingFilesMessage2", MiscIO.getFileNameWithoutSuffix(file)),
                            Strings.Get("LoadingFileDialogTitle"));
                    td.setIndeterminate(true);

                    try {
                        addFrame(file, true, td, true);
                    } catch (UnsupportedFileException e) {
                        // Warnings are shown on the event dispatch thread because this code runs
                        // on a background thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                MessageDialog.showWarningDialog(FRWindow.this, e.getLocalizedMessage());
                            }
                        });
                    } finally {
                        // The progress indicator is closed whether or not the import succeeded.
                        td.finish();
                    }
                }
            });
        }
    }

    public FRActions actions = new FRActions(actionListener);
    final EmptyAnimationPanel emptyPanel = new EmptyAnimationPanel();
    FRFrameTree frameTree;
    FRToolbar toolbar;
    JScrollPane frameScrollPane;
    FRInspector inspector;
    FRInspectorTabs inspectorTabs;
    FRStatusBar statusBar;
    FRFooterPanel footerPanel;

    MagnificationPanel magnificationPanel;
    /**
     * This counter is above zero while the listener below is moving the timeline itself, so the
     * timeline's own change handlers can tell programmatic moves apart from user moves. It is a
     * counter, not a flag, so nested adjustments stay balanced.
     */
    int adjustingTimeline = 0;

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

            // With no document, a nominal 0 to 1 range is used, so the timeline moves to 0 if it
            // is outside that range.
            if (visualRoot == null) {
                startTime = 0.0;
                endTime = 1.0;
            }
            else if (obj instanceof VisualComponent) {
                vc = ((VisualComponent) obj).getCanvas();
                vcp.setCanvas(vc);
                // A canvas outside the document tree has no start time, so the whole document
                // duration is used as its range.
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
                // An unrecognized or empty lead selection leaves the timeline alone; the canvas is
                // cleared only when the document has no frames left.
                if (visualRoot.getCanvasCount() == 0) {
                    vcp.setCanvas(null);
                }
                return;
            }

            boolean containsAudio = selectionModel.getSelection(AudioEntry.class).length > 0;
            boolean containsScenes = selectionModel.getSelection(VisualCanvasGroup.class).length > 0;
            boolean containsMultipleFrames = selectionModel.getSelection(VisualCanvas.class).length > 1;


            // Audio, scenes, or several frames cannot be edited with drawing tools, so the arrow
            // tool is chosen; the click is deferred so it runs after this selection event has
            // finished.
            if (containsAudio || containsScenes || containsMultipleFrames) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        inspector.inspectorToolbar.arrowButton.doClick();
                    }
                });
            }

            //avoid spurious rounding errors
            startTime += 1.0e-4;
            // The range is shrunk by 0.0001 at each end, so a playhead sitting exactly on a
            // boundary, such as time 2.0 for a frame spanning 2.0 to 3.0, counts as outside and
            // moves to the start of the selection.
            endTime -= 1.0e-4;

            // If the playhead is already inside the selected item's time span, it is left where it
            // is.
            if (startTime <= timelineTime && timelineTime <= endTime) {
                // no change
            }
            else {
                adjustingTimeline++;
                try {
                    // actually move timeline to selected object

                    timeline.setSelectedTime(startTime);
                    if (visualRoot != null) {
                        vc = visualRoot.getCanvasAtTime(startTime);
                        // No canvas at the start time, for example past the end or in a gap, falls
                        // back to the first frame for times at or before zero and to the last
                        // frame otherwise.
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
                    // Decrementing in finally keeps the counter balanced even if moving the
                    // timeline throws.
                    adjustingTimeline--;
                }

            }

        }
    };


    VisualMemberThumbnails extraShapesThumbs = new VisualMemberThumbnails(7, 35, 35);
}

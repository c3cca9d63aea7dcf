package com.t4l.frames;
import com.t4l.action.ActionManager;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.Fillable;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.MagnificationPanel;
import com.t4l.frames.editor.FRCanvasGridEditor;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.math.NumberRange;
import com.t4l.math.UnitConversion;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.tree.DocumentNode;
import com.t4l.util.PaintableVector;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualTreeAnimationComponent;

import java.awt.Color;
import java.awt.Paint;
import java.util.Arrays;

import javax.swing.AbstractAction;

public class FRWindow
    extends ApplicationFrame<VisualTreeAnimation>
    implements PreferenceHandler
{
    public enum View {
        PAGE,
        STORYBOARD,
        TIMELINE
    }

    FramesProjectMenu projectMenu;
    public FRController controller;

    public FRActions actions = new FRActions( actionListener );
    FRFrameTree frameTree;
    FRToolbar toolbar;
    FRInspector inspector;
    FRInspectorTabs inspectorTabs;
    FRStatusBar statusBar;
    FRFooterPanel footerPanel;
    MagnificationPanel magnificationPanel;

    public VisualTreeAnimationComponent timeline;
    public VisualTreeAnimationComponent storyboard;

    LocalizedMenuItem chromaItem;
    LocalizedMenuItem collapseItem;
    LocalizedMenuItem expandItem;
    public LocalizedCheckBoxMenuItem showRulersItem;
    LocalizedMenu unitsMenu;
    LocalizedCheckBoxMenuItem percentsMenuItem;
    LocalizedCheckBoxMenuItem inchesMenuItem;
    LocalizedCheckBoxMenuItem pixelsMenuItem;
    LocalizedCheckBoxMenuItem centimetersMenuItem;
    public LocalizedCheckBoxMenuItem showGuidesItem;
    LocalizedCheckBoxMenuItem snapGuidesAndGridItem;
    LocalizedCheckBoxMenuItem lockGuidesItem;
    LocalizedMenuItem clearGuidesItem;
    LocalizedMenuItem cropToGuidesItem;
    public LocalizedMenuItem selectSimilarItem;
    public LocalizedCheckBoxMenuItem fillHandlesItem;
    public LocalizedCheckBoxMenuItem nodeHandlesItem;
    LocalizedMenu editMenu;
    LocalizedMenu zoomMenu = new LocalizedMenu( "Frames.zoomMenu" );
    LocalizedMenu fileMenu = new LocalizedMenu( "FileMenuName" );

    // Depth of updateControls() calls currently in progress.
    private int insideAdjustControls = 0;


    /**
     * Rebuilds the enabled, selected and visible state of menus, actions and panels from the
     * current document, selection, view and collaboration group. The depth counter is raised on
     * entry and lowered in finally, so it stays balanced even on an early return or an exception.
     */
    @Override
    public void updateControls() {
        insideAdjustControls++;
        try {
        ActionManager actionManager = getActionManager();
        FRDocumentEditor docEditor = (FRDocumentEditor)getDocumentEditor();

        VisualCanvasGroup visualRoot = getVisualRoot();
        // Returns early, before any menu item is touched, while the menus are not yet built. The
        // finally block still lowers the depth counter.
        if( editMenu == null ) {
            return;
        }

        // Capture mode keeps the frame out of the empty mode even when there are no canvases. The
        // timeline and storyboard are only re-bound when neither capture nor audio-record mode is
        // active.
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
        // A null selection model is treated as an empty selection, so every check below still sees
        // arrays rather than nulls.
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

        CollaborationGroup collabGroup = getCollaborationGroup();
        // Local, networked-and-mine and networked-and-shared are mutually exclusive, and all three
        // are false when there is no document editor. Networked-and-mine means the group's owner
        // equals its self.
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
                // A selected group counts as a canvas only when it holds exactly one canvas.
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
                // Any fill that is not a plain Color, for example a gradient, enables the fill
                // handles. A null fill also counts here.
                if( !( p instanceof Color ) ) {
                    containComplicatedFills = true;
                }
            }
        }
        fillHandlesItem.setEnabled( containComplicatedFills );
        nodeHandlesItem.setEnabled( containsAnyShapes );

        boolean saveable = actionManager == null ? false : actionManager.isDirty();
        getRootPane().putClientProperty( "windowModified", new Boolean( saveable ) );

        boolean isDocumentEmpty = visualRoot == null ? true : visualRoot.getChildCount() == 0;
        boolean isDocumentWithoutCanvases = visualRoot == null ? true : visualRoot.getCanvasCount() == 0;
        // Save stays enabled for any non-local document, whether or not it is dirty or empty.
        actions.saveAnimation.setEnabled( saveable && !isDocumentEmpty || !isLocal );
        actions.saveAnimationAs.setEnabled( !isDocumentEmpty );
        actions.closeAnimation.setEnabled( visualRoot != null );

        actions.saveCopyAs.setEnabled( !isDocumentEmpty );
        actions.printCurrentFrameMenu.setEnabled( !isDocumentWithoutCanvases );
        actions.printStoryboardMenu.setEnabled( !isDocumentWithoutCanvases );
        actions.saveAnimationAs.setEnabled( !isDocumentEmpty );
        actions.importFrames.setEnabled( !isDocumentEmpty );
        boolean cloneEnabled = !isDocumentEmpty;
        // Clone is disabled whenever any canvas group is selected.
        if(vcgSelection.length > 0 ) cloneEnabled = false;
        actions.clone.setEnabled( cloneEnabled );

        actions.makeAnimation.setEnabled( !isDocumentWithoutCanvases );

        boolean canUndo = false;
        boolean canRedo = false;
        if( actionManager != null ) {
            canUndo = actionManager.canUndo();
            canRedo = actionManager.canRedo();
        }
        // Undo and redo are enabled if either the action manager or the canvas panel can perform
        // them.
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
        // A transition canvas is visible but not editable, so the drawing and adding tools stay
        // off for it.
        boolean canvasEditable = vcp != null && vcp.getCanvas() != null && !( vcp.getCanvas() instanceof TransitionCanvas );
        actions.addShape.setEnabled( canvasEditable );
        actions.arrowTool.setEnabled( canvasEditable );
        actions.pencilTool.setEnabled( canvasEditable );
        actions.penTool.setEnabled( canvasEditable );
        actions.addText.setEnabled( canvasEditable );
        actions.addAudioRecord.setEnabled( canvasVisible );
        actions.addImage.setEnabled( canvasEditable );
        boolean pasteEnabled;
        // With a canvas showing, paste is always enabled. Without one, paste is only enabled when
        // the clipboard holds a PaintableVector.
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
        // This dereferences docEditor whenever the action manager is dirty.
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

        // A duplicate plan is built only for a non-empty selection. If no plan comes back,
        // duplicate is still allowed for any non-empty selection. If a plan exists, duplicate is
        // allowed only when it has no validation exceptions.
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

        if( guides == null ) {
            showGuidesItem.setEnabled( false );
            clearGuidesItem.setEnabled( false );
            lockGuidesItem.setEnabled( false );
            cropToGuidesItem.setEnabled( false );
        } else {
            if( guides.areVisible() ) {
                // With guides visible but none placed and the rulers hidden, there is no way to
                // add guides, so every guide item is disabled.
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
                    // Cropping needs at least two guides in the same direction to bound a region.
                    cropToGuidesItem.setEnabled( guides.getHorizontalGuideCount() >= 2 || guides.getVerticalGuideCount() >= 2 );
                }
            } else {
                showGuidesItem.setSelected( false );
                lockGuidesItem.setEnabled( false );
                showGuidesItem.setEnabled( true );
                clearGuidesItem.setEnabled( false );
                cropToGuidesItem.setEnabled( false );
            }
            // Snapping requires the grid action to be enabled, plus either visible placed guides
            // or a visible grid.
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

        chromaItem.setEnabled( getFirstChromaKeyableMember( false ) != null );
        boolean show = false;
        // The similar-selection entry appears only for a single selected item of a known kind. The
        // order matters: text checks come before shapes, and TransitionCanvas is checked before
        // VisualCanvas.
        if( selection.length == 1 ) {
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

        // The collaboration items are hidden when collaboration is turned off in preferences. They
        // are disabled until collaboration has been initialized.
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
            // When collaboration is on and the document is not local, "save copy as" replaces
            // "save as".
            boolean showSaveCopyAs = collabAllowed && !isLocal;
            MiscAWT.setVisible( fileMenu, actions.saveAnimationAs, !showSaveCopyAs );
            MiscAWT.setVisible( fileMenu, actions.saveCopyAs, showSaveCopyAs );
        }
        actions.showTeam.setEnabled( isNetworkedAndMine );
        if( projectMenu != null ) {
            projectMenu.updateMenuItems();
        }

        // Making a scene needs at least one canvas, no members and no canvas groups selected, and
        // at least two canvases and audio entries in total.
        boolean sceneEnabled = canvasSelection.length >= 1
                             && memberSelection.length == 0
                             && canvasSelection.length + audioSelection.length > 1
                             && vcgSelection.length == 0;
        for (int a = 0; a < canvasSelection.length; a++) {
            // Each canvas must sit in a group whose parent is the animation root, that is, at the
            // top level.
            if( !( canvasSelection[ a ].getParent() instanceof VisualCanvasGroup ) || !( canvasSelection[ a ].getParent().getParent() instanceof VisualTreeAnimation ) ) {
                sceneEnabled = false;
            }
        }
        // The audio check runs first because isContinuous sorts canvasSelection in place.
        sceneEnabled = sceneEnabled && !isAudioCollectionPreventingGrouping( canvasSelection ) && isContinuous( canvasSelection );

        actions.scene.setEnabled( sceneEnabled );
        vcgSelection = selectionModel == null ? new VisualCanvasGroup[ 0 ] : ( VisualCanvasGroup[] )selectionModel.getSelection( VisualCanvasGroup.class );
        boolean unsceneEnabled = vcgSelection.length > 0;
        actions.unscene.setEnabled( unsceneEnabled );

        inspector.getCanvasDurationEditor().setEnabled( !controller.isPlaying() );
        updateFrameTitle();
        } finally {
            insideAdjustControls--;
        }
    }

    /**
     * Sorts the array passed in, in place, so a caller's canvas selection comes back reordered.
     * Canvases count as continuous only when their indices in the root canvas group run one after
     * another with no gaps, e.g. 3,4,5 passes but 3,5 fails. An empty array or a missing group
     * counts as continuous.
     */
    private boolean isContinuous(VisualCanvas[] canvases ) {
        Arrays.sort( canvases, new VisualTreeAnimation.VisualComparator() );
        VisualCanvasGroup group = getDocumentNodeRoot() == null ? null : getDocumentNodeRoot().getVisualCanvasGroup();
        if( canvases.length == 0 || group == null ) {
            return true;
        }
        // A canvas that is not a direct child of the root group gets whatever index the group
        // reports for it, so the run check depends on that value.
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
     * Grouping is blocked when an audio entry partly overlaps the time span of the chosen
     * canvases, or when it lies partly outside that span and is itself selected. Entries lying
     * wholly inside the span never block it. With no visual root nothing blocks.
     */
    private boolean isAudioCollectionPreventingGrouping( VisualCanvas[] canvases ) {
        VisualCanvasGroup visualRoot = getVisualRoot();
        if( visualRoot == null ) {
            return false;
        }
        // Starts at MAX_VALUE and 0 so the first canvas sets both bounds. With no canvases the
        // range stays inverted, from MAX_VALUE down to 0.
        double visualStartTime = Double.MAX_VALUE;
        double visualEndTime = 0.0;
        for (int a = 0; a < canvases.length; a++) {
            double canvasStartTime = visualRoot.getStartTimeOfCanvas( canvases[ a ] );
            visualStartTime = Math.min( visualStartTime, canvasStartTime );
            // The span ends at the latest canvas start plus that canvas's duration. Canvases
            // starting at 2 and 5 with durations 3 and 1 give the span 2 to 6.
            visualEndTime = Math.max( visualEndTime, canvasStartTime + canvases[ a ].getDuration() );
        }
        NumberRange visualRange = new NumberRange( visualStartTime, visualEndTime );
        SelectionModel selectionModel = getSelectionModel();
        // The loop stops one short of the track count, so the last audio track is never checked.
        for (int a = 0; a < getDocumentNodeRoot().getAudioTrackCount() - 1; a++) {
            AudioTrack track = getDocumentNodeRoot().getAudioTrack( a );
            for (int b = 0; b < track.getChildCount(); b++) {
                AudioEntry e = ( AudioEntry )track.getChildAt( b );
                double t1 = e.getStartTime();
                double t2 = t1 + e.getDuration();
                // An entry fully inside the span is fine. Only entries that reach outside it are
                // tested for a collision or for being selected.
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
     * Switches the canvas tool. The drawing and shape tools select the current canvas itself. The
     * shape tool falls back to the first available shape when none is chosen yet. Sources that
     * match no tool still set the panel action.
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

}

/*
 * Builds a fixed set of AbstractAction objects as public final fields, each made by the inherited
 * makeAction from a dotted string key and an image path or null. Java runs these field
 * initializers after ActionList's constructor and before the rest of this constructor. As a result
 * every field, cameraMode included, is already set when the constructor body runs. The body then
 * swaps cameraMode's small icon for a GlowingIcon wrapping the original.
 */
package com.t4l.frames;

import com.t4l.image.GlowingIcon;
import com.t4l.util.ActionList;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Callers reach each action through its field; final stops a field from pointing at another
 * action, but the action's own values can still change, as the constructor does for cameraMode.
 */
public class FRActions extends ActionList {
	/**
	 * The listener goes to ActionList before any field initializer runs; the body can read fields
	 * only because every initializer below finishes before its first statement.
	 */
	public FRActions(ActionListener listener) {
		super(listener);
		
		// getValue returns Object, hence the cast; moving these lines into a field initializer
		// declared above cameraMode would read null, since initializers run in textual order.
		Icon curIcon = (Icon)cameraMode.getValue(AbstractAction.SMALL_ICON);
		Icon glowingIcon = new GlowingIcon(curIcon);
		// The same action object is changed in place rather than replaced, and AbstractAction
		// fires a property change for SMALL_ICON, so components already bound to it would see the
		// glowing icon.
		cameraMode.putValue(AbstractAction.SMALL_ICON, glowingIcon);
	}
	
    /**
     * One makeAction call per field, run in the order written: the first argument is a dotted key
     * and the second an image path.
     */
    public final AbstractAction libraryInspectorView = makeAction("Frames.libraryInspectorView", "frames/resources/toolbarLibrary.png");
    public final AbstractAction defaultInspectorView = makeAction("Frames.defaultInspectorView", "frames/resources/toolbarTools.png");
    /**
     * Some paths start at resources/ and others at frames/resources/; both are handed to
     * makeAction as written, so moving an image means editing the matching prefix here.
     */
    public final AbstractAction showTeam = makeAction("Frames.showTeam", "resources/projectsShowTeam.png");
    /**
     * A null second argument, as here, gives makeAction no image path for this action.
     */
    public final AbstractAction resyncCollaborationGroup = makeAction("Frames.resyncCollaborationGroup", null);
    public final AbstractAction chooseCollaborationGroup = makeAction("Frames.chooseCollaborationGroup", "resources/projectsJoinTeam.png");
    public final AbstractAction publishCollaborationGroup = makeAction("Frames.publishCollaborationGroup", "resources/projectsShareTeam.png");
    public final AbstractAction importFrames = makeAction("Frames.importFrames", "resources/projectsImportPages.png");
    public final AbstractAction disconnectCollaborationGroup = makeAction("Frames.disconnectCollaborationGroup", "resources/projectsLeaveTeam.png");
    public final AbstractAction unpublishCollaborationGroup = makeAction("Frames.unpublishCollaborationGroup", "resources/projectsStopTeam.png");
    /**
     * The key here differs from the field name, so a search by field name won't find it; the same
     * holds for makeAnimation, printCurrentFrameMenu, printStoryboardMenu, openBatchConverter,
     * doChromakeying and addImage.
     */
    public final AbstractAction myK12ShareItem = makeAction("Frames.myK12ShareMenuItem", null);
    public final AbstractAction zoomIn = makeAction("Frames.zoomIn", "frames/resources/statusZoomIn.png");
    public final AbstractAction zoomOut = makeAction("Frames.zoomOut", "frames/resources/statusZoomOut.png");
    public final AbstractAction zoomToFit = makeAction("Frames.zoomToFit", null);
    public final AbstractAction zoomToActual = makeAction("Frames.zoomToActual", null);
    public final AbstractAction saveCopyAs = makeAction("Frames.saveCopyAs", null);
    public final AbstractAction stepNext = makeAction("Frames.stepNext", "resources/statusNext.png");
    public final AbstractAction stepPrev = makeAction("Frames.stepPrev", "resources/statusPrevious.png");
    public final AbstractAction project = makeAction("Frames.project", "resources/toolbarProjects.png");
    public final AbstractAction newAnimation = makeAction("Frames.newAnimation", "frames/resources/new.png");
    public final AbstractAction openAnimation = makeAction("Frames.openAnimation", "frames/resources/toolbarOpen.png"); 
    public final AbstractAction closeAnimation = makeAction("Frames.closeAnimation", null);
    public final AbstractAction saveAnimation = makeAction("Frames.saveAnimation","frames/resources/toolbarSave.png");
    public final AbstractAction saveAnimationAs = makeAction("Frames.saveAnimationAs", null);
    public final AbstractAction revertAnimation = makeAction("Frames.revertAnimation", null);
    /**
     * Key Frames.make does not follow the field name makeAnimation.
     */
    public final AbstractAction makeAnimation = makeAction("Frames.make", "frames/resources/toolbarMake.png");  
    public final AbstractAction exit = makeAction("Frames.exit", null);
    public final AbstractAction printMenu = makeAction("Frames.printMenu","frames/resources/print.png");
    /**
     * The key drops the Menu suffix that the field name carries, as it also does for
     * printStoryboardMenu below.
     */
    public final AbstractAction printCurrentFrameMenu = makeAction("Frames.printCurrentFrame", null);
    public final AbstractAction printStoryboardMenu = makeAction("Frames.printStoryboard", null);
    public final AbstractAction group = makeAction("Frames.group", "frames/resources/toolbarGroup.png");
    public final AbstractAction ungroup = makeAction("Frames.ungroup", "frames/resources/toolbarUngroup.png");
    public final AbstractAction undo = makeAction("Frames.undo", "frames/resources/toolbarUndo.png");
    public final AbstractAction redo = makeAction("Frames.redo", null);
    public final AbstractAction cut = makeAction("Frames.cut", "frames/resources/cut.png");
    public final AbstractAction copy = makeAction("Frames.copy", "frames/resources/toolbarCopy.png");
    /**
     * The trailing marker is a string-externalization tag read by tooling; it has no effect at run
     * time.
     */
    public final AbstractAction paste = makeAction("Frames.paste", "frames/resources/toolbarPaste.png"); //$NON-NLS-1$

    public final AbstractAction pasteMultiple = makeAction("Frames.pasteMultiple", null);
    public final AbstractAction delete = makeAction("Frames.delete", null);
    public final AbstractAction duplicate = makeAction("Frames.duplicate", "frames/resources/toolbarDuplicate.png");
    public final AbstractAction selectAll = makeAction("Frames.selectAll", null);
    public final AbstractAction selectSimilar = makeAction("Frames.selectSimilar", null);
    public final AbstractAction unselect = makeAction("Frames.unselect", null);
    public final AbstractAction preferences = makeAction("Frames.preferences", null);
    public final AbstractAction play = makeAction("Frames.play", "frames/resources/toolbarPlay.png");
    public final AbstractAction stop = makeAction("Frames.stop", "frames/resources/toolbarStop.png");
    public final AbstractAction rewind = makeAction("Frames.rewind", "frames/resources/toolbarBeginning.png");
    public final AbstractAction scene = makeAction("Frames.scene", "frames/resources/toolbarScene.png");
    public final AbstractAction unscene = makeAction("Frames.unscene", "frames/resources/toolbarUnscene.png");
    public final AbstractAction clone = makeAction("Frames.clone", "frames/resources/toolbarCloneFrame.png");
    public final AbstractAction collapse = makeAction("Frames.collapse", null);
    public final AbstractAction expand = makeAction("Frames.expand", null);
    public final AbstractAction showTree = makeAction("Frames.showTree", null);
    public final AbstractAction pageView = makeAction("Frames.pageView", "frames/resources/viewPage.png");
    public final AbstractAction storyboardView = makeAction("Frames.storyboardView", "frames/resources/viewStoryboard.png");
    public final AbstractAction timelineView = makeAction("Frames.timelineView", "frames/resources/viewTimeline.png");
    /**
     * Declared near the end yet read by the constructor; its position doesn't matter for that,
     * because all initializers complete before the body runs.
     */
    public final AbstractAction cameraMode = makeAction("Frames.cameraMode", "frames/resources/inspectorToolbarCamera26.png");
    public final AbstractAction addFrame = makeAction("Frames.addFrame", null);
    public final AbstractAction addFrameBlank = makeAction("Frames.addFrameBlank", "resources/toolbarNewPage.png");
    public final AbstractAction addFrameFile = makeAction("Frames.addFrameFile", "frames/resources/listFile.png");
    public final AbstractAction addFrameFolder = makeAction("Frames.addFrameFolder", "frames/resources/listFolder.png");
    public final AbstractAction resize = makeAction("Frames.resize", "frames/resources/toolbarResize.png");
    /**
     * Key Frames.batch is far shorter than the field name, so look it up by key when tracing where
     * this action's text comes from.
     */
    public final AbstractAction openBatchConverter = makeAction("Frames.batch", null);
    public final AbstractAction doChromakeying = makeAction("Frames.chromakey", "frames/resources/toolbarChromaKey.png");
    public final AbstractAction addText = makeAction("Frames.addText", "frames/resources/inspectorToolbarText26.png");
    public final AbstractAction addShape = makeAction("Frames.addShape", "frames/resources/inspectorToolbarShapes26.png");
    /**
     * Key Frames.addImageFromFile is longer than the field name addImage.
     */
    public final AbstractAction addImage = makeAction("Frames.addImageFromFile", null);
    public final AbstractAction arrowTool = makeAction("Frames.arrowTool", "frames/resources/inspectorToolbarPointer26.png");
    public final AbstractAction pencilTool = makeAction("Frames.pencilTool", "frames/resources/inspectorToolbarPencil26.png");
    public final AbstractAction penTool = makeAction("Frames.penTool", "frames/resources/inspectorToolbarPen26.png");
    public final AbstractAction showRulers = makeAction("Frames.showRulers", null);
    public final AbstractAction showGuides = makeAction("Frames.showGuides", null);
    public final AbstractAction cropToGuides = makeAction("Frames.cropToGuides", null);
    public final AbstractAction snapGuides = makeAction("Frames.snapGuides", null);
    public final AbstractAction lockGuides = makeAction("Frames.lockGuides", null);
    public final AbstractAction clearGuides = makeAction("Frames.clearGuides", null);
    public final AbstractAction showGrid = makeAction("Frames.showGrid", null);
    public final AbstractAction addAudio = makeAction("Frames.addAudio", "frames/resources/audio.png");
    public final AbstractAction addAudioFile = makeAction("Frames.addAudioFile", "frames/resources/audio_file.png");
    public final AbstractAction addAudioRecord = makeAction("Frames.addAudioRecord", "frames/resources/inspectorToolbarMicrophone26.png");
    public final AbstractAction newGroup = makeAction("Frames.newGroup", null);
    /**
     * Last initializer in the class, so it runs last, just before the constructor body wraps
     * cameraMode's icon.
     */
    public final AbstractAction rename = makeAction("Frames.rename", null);
}

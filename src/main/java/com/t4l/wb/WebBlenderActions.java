/*
 * Declares the Swing actions used by WebBlenderFrame and builds its Edit menu from them. Each
 * public final field is created by the inherited makeAction from a lookup key and an icon path, or
 * null for no icon. Java runs these field initializers after the ActionList constructor has
 * returned, so whatever that constructor does with the listener is finished before any makeAction
 * call. getResourceFilePath names a resource path for the superclass. makeEditMenu wraps a subset
 * of the fields in menu items while holding the inherited synchronizationLock.
 */
package com.t4l.wb;

import com.t4l.OSTricks;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.ActionList;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JMenu;

/**
 * Action list for WebBlenderFrame.
 */

public class WebBlenderActions extends ActionList
{ 
	/**
	 * Returns a fixed path with no file suffix and reads no instance state, so its value is the
	 * same whether it is called during superclass construction or later.
	 */
	public String getResourceFilePath()
	{
		return "com/t4l/wb/resources/actionlist";
	}

	/**
	 * The listener is passed straight to ActionList; every action field below is initialised only
	 * after this super call completes, in declaration order.
	 */
	public WebBlenderActions(ActionListener callMeBackFor)
	{
		super(callMeBackFor);		
	}
	
	/**
	 * Zoom actions. The icon paths in this class are relative strings under several roots
	 * (wb/resources, resources, doc/swing/resources, debug/gui/resources); makeAction resolves
	 * them, not this class.
	 */
	public final AbstractAction zoomIn = makeAction("WebBlender.zoomIn", "wb/resources/statusZoomIn.png");
	public final AbstractAction zoomOut = makeAction("WebBlender.zoomOut", "wb/resources/statusZoomOut.png");
	/**
	 * The two inspector-view actions switch between panels and use toolbar icons, like the zoom
	 * actions above.
	 */
	public final AbstractAction libraryInspectorView = makeAction("WebBlender.libraryInspectorView", "wb/resources/toolbarStickers.png");
	public final AbstractAction defaultInspectorView = makeAction("WebBlender.defaultInspectorView", "wb/resources/toolbarOptions.png");
	public final AbstractAction zoomToWidth = makeAction("WebBlender.zoomToWidth", "wb/resources/zoomWidth.png");
	public final AbstractAction zoomToFit = makeAction("WebBlender.zoomToFit", "wb/resources/zoomFit.png");
	/**
	 * Project and collaboration actions take icons from resources/ rather than wb/resources/.
	 */
	public final AbstractAction project = makeAction("WebBlender.project", "resources/toolbarProjects.png");
	/**
	 * A null icon path makes an action with no icon; several menu-only actions below do the same.
	 */
	public final AbstractAction resyncCollaborationGroup = makeAction("WebBlender.resyncCollaborationGroup", null);
	public final AbstractAction chooseCollaborationGroup = makeAction("WebBlender.chooseCollaborationGroup", "resources/projectsJoinTeam.png");
	public final AbstractAction publishCollaborationGroup = makeAction("WebBlender.publishCollaborationGroup", "resources/projectsShareTeam.png");
	public final AbstractAction importPages = makeAction("WebBlender.importPages", "resources/toolbarImportPages.png");
	public final AbstractAction disconnectCollaborationGroup = makeAction("WebBlender.disconnectCollaborationGroup", "resources/projectsLeaveTeam.png");
	public final AbstractAction unpublishCollaborationGroup = makeAction("WebBlender.unpublishCollaborationGroup", "resources/projectsStopTeam.png");
	public final AbstractAction showTeam = makeAction("WebBlender.showTeam", "resources/projectsShowTeam.png");
	/**
	 * The key ends in Menu while the field is named saveCopyAs, so the key cannot be derived from
	 * the field name.
	 */
	public final AbstractAction saveCopyAs = makeAction("WebBlender.saveCopyAsMenu", null);
	public final AbstractAction group = makeAction("WebBlender.group", "wb/resources/toolbarGroup.png");
	public final AbstractAction ungroup = makeAction("WebBlender.ungroup", "wb/resources/toolbarUngroup.png");
	/**
	 * The three mode actions use icons from different files but follow the same key pattern as the
	 * other actions.
	 */
	public final AbstractAction modeEdit = makeAction("WebBlender.modeEdit", "wb/resources/viewPage.png");
	public final AbstractAction modePlayback = makeAction("WebBlender.modePlayback", "wb/resources/bru.png");
	public final AbstractAction modeFullscreen = makeAction("WebBlender.modeFullscreen", "wb/resources/buttonFullScreen.png");
	public final AbstractAction addShape = makeAction("WebBlender.addShape", "wb/resources/shape.png");
	public final AbstractAction addTable = makeAction("WebBlender.addTable", "wb/resources/table.png");
	/**
	 * This key, unlike every other one in the class, has no WebBlender. prefix, and its icon comes
	 * from debug/gui/resources.
	 */
	public final AbstractAction createBug = makeAction("createNewBug", "debug/gui/resources/bug.png");
	public final AbstractAction arrowTool = makeAction("WebBlender.arrowTool", "wb/resources/arrow.png");
	public final AbstractAction handTool = makeAction("WebBlender.handTool", "wb/resources/hand.png");
	/**
	 * The whiteboard variants reuse the keys of modePlayback, modeEdit, addShape, addTable,
	 * addNetcast, addImageMovieFile, addText and addButton with different icons, so each of those
	 * eight keys backs two separate action objects.
	 */
	public final AbstractAction whiteboardModePlayback = makeAction("WebBlender.modePlayback", "wb/resources/whiteboardHand.png");
	public final AbstractAction whiteboardModeEdit = makeAction("WebBlender.modeEdit", "doc/swing/resources/whiteboardArrow.png");
	public final AbstractAction whiteboardAddShape = makeAction("WebBlender.addShape", "wb/resources/whiteboardShape.png");
	public final AbstractAction whiteboardAddTable = makeAction("WebBlender.addTable", "wb/resources/whiteboardTable.png");
	public final AbstractAction whiteboardAddNetcast = makeAction("WebBlender.addNetcast", "wb/resources/whiteboardNetcast.png");
	public final AbstractAction whiteboardAddImageMovieFile = makeAction("WebBlender.addImageMovieFile","wb/resources/whiteboardImage.png");
	public final AbstractAction whiteboardAddText = makeAction("WebBlender.addText", "doc/swing/resources/whiteboardText.png");
	/**
	 * Uses the same icon path as whiteboardAddText on the line above.
	 */
	public final AbstractAction whiteboardAddButton = makeAction("WebBlender.addButton", "doc/swing/resources/whiteboardText.png");
	/**
	 * The non-whiteboard insertion actions that follow share keys with the whiteboard ones but
	 * take their own toolbar icons.
	 */
	public final AbstractAction addImageMovieFile = makeAction("WebBlender.addImageMovieFile","wb/resources/toolImage.png");
	public final AbstractAction addText = makeAction("WebBlender.addText", "wb/resources/text.png");
	public final AbstractAction addButton = makeAction("WebBlender.addButton", "wb/resources/toolbarButton.png");
	public final AbstractAction addNetcast = makeAction("WebBlender.addNetcast", "wb/resources/toolNetcast.png");
	/**
	 * print and printChooser share one icon file; printCurrent, below, has none.
	 */
	public final AbstractAction print = makeAction("WebBlender.print", "wb/resources/print.png");
	public final AbstractAction printChooser = makeAction("WebBlender.printChooser", "wb/resources/print.png");
	public final AbstractAction printCurrent = makeAction("WebBlender.printCurrent", null);
	public final AbstractAction pageOptions = makeAction("WebBlender.pageOptions", null);
	/**
	 * The four page-navigation actions carry no icon.
	 */
	public final AbstractAction nextPage = makeAction("WebBlender.nextPage", null);
	public final AbstractAction prevPage = makeAction("WebBlender.prevPage", null);
	public final AbstractAction firstPage = makeAction("WebBlender.firstPage", null);
	public final AbstractAction lastPage = makeAction("WebBlender.lastPage", null);
	public final AbstractAction addYouTube = makeAction("WebBlender.addYouTube","wb/resources/youtubeicon.png");
	public final AbstractAction addWixie = makeAction("WebBlender.addWixie", "wb/resources/wixieicon.png");
	public final AbstractAction closeProject = makeAction("WebBlender.closeProject", null);
	/**
	 * Only the export action in this group has an icon; closeProject and batchConverterItem are
	 * created without one.
	 */
	public final AbstractAction exportProject = makeAction("WebBlender.exportProject", "wb/resources/toolbarExportPicture.png");
	public final AbstractAction batchConverterItem = makeAction("WebBlender.batchConverterItem", null);
	public final AbstractAction copy = makeAction("WebBlender.copy", "wb/resources/copy.png");
	public final AbstractAction cut = makeAction("WebBlender.cut", "wb/resources/cut.png");
	public final AbstractAction delete = makeAction("WebBlender.delete", null);
	public final AbstractAction duplicate = makeAction("WebBlender.duplicate", null);
	public final AbstractAction currentProject = makeAction("WebBlender.currentProject", "resources/current.png");
	public final AbstractAction newProject = makeAction("WebBlender.newProject", "resources/new.png");
	public final AbstractAction newThemeProject = makeAction("WebBlender.newThemeProject", null);
	public final AbstractAction openProject = makeAction("WebBlender.openProject", "resources/open.png");
	public final AbstractAction openK12Share = makeAction("WebBlender.openK12Share", "resources/openK12Share.png");
	public final AbstractAction openLocal = makeAction("WebBlender.openLocal", "resources/openLocal.png");
	public final AbstractAction paste = makeAction("WebBlender.paste", "wb/resources/paste.png");
	public final AbstractAction preferences = makeAction("WebBlender.preferences", null);
	public final AbstractAction redo = makeAction("WebBlender.redo", null);
	public final AbstractAction saveProject = makeAction("WebBlender.saveProject", "resources/save.png");
	public final AbstractAction saveLocal = makeAction("WebBlender.saveLocal", "resources/saveLocal.png");
	public final AbstractAction saveK12Share = makeAction("WebBlender.saveK12Share", "resources/saveK12Share.png");
	/**
	 * These two import actions point at the same icon files as the two save actions just above
	 * them.
	 */
	public final AbstractAction importLocal = makeAction("WebBlender.importLocal", "resources/saveLocal.png");
	public final AbstractAction importK12Share = makeAction("WebBlender.importK12Share", "resources/saveK12Share.png");
	public final AbstractAction importCollaboration = makeAction("WebBlender.importCollaboration", "resources/projectsJoinTeam.png");
	public final AbstractAction importPics4Learning = makeAction("WebBlender.importPics4Learning", "resources/projectsPics4Learning.png");
	public final AbstractAction importGoogleDrive = makeAction("WebBlender.importGoogleDrive", "resources/googledrive.png");
	public final AbstractAction saveProjectAs = makeAction("WebBlender.saveProjectAs", null);
	public final AbstractAction saveAsLocal = makeAction("WebBlender.saveAsLocal", "resources/saveLocal.png");
	public final AbstractAction saveAsK12Share = makeAction("WebBlender.saveAsK12Share", "resources/saveK12Share.png");
	public final AbstractAction saveProjectAsTemplate = makeAction("WebBlender.saveProjectAsTemplate", null);
	public final AbstractAction revertProject = makeAction("WebBlender.revertProject", null);
	public final AbstractAction selectAll = makeAction("WebBlender.selectAll", null);
	public final AbstractAction undo = makeAction("WebBlender.undo", "wb/resources/undo.png");
	public final AbstractAction unselect = makeAction("WebBlender.unselect", null);
	public final AbstractAction addIFrame= makeAction("WebBlender.addIFrame", null);
	/**
	 * addPageSub and addPage share the toolbarPage icon but have distinct keys, so they remain
	 * separate actions.
	 */
	public final AbstractAction addPageSub= makeAction("WebBlender.addPageSub", "wb/resources/toolbarPage.png");
	public final AbstractAction addPage = makeAction("WebBlender.addPage", "wb/resources/toolbarPage.png");
	/**
	 * The remaining add-page variants each take a different icon, and one of them is drawn from
	 * resources/ rather than wb/resources/.
	 */
	public final AbstractAction addPageNew = makeAction("WebBlender.addPageNew", "resources/new.png");
	public final AbstractAction addPageFile = makeAction("WebBlender.addPageFile", "wb/resources/frame_file.png");
	public final AbstractAction addPageFolder = makeAction("WebBlender.addPageFolder", "wb/resources/toolbarFrameFolder.png");
	public final AbstractAction addPageProjectFile = makeAction("WebBlender.addPageProjectFile", "wb/resources/ShareFile.png");
	public final AbstractAction pencilTool = makeAction("WebBlender.pencilTool", "wb/resources/toolbarPencil.png");
	public final AbstractAction polygonTool = makeAction("WebBlender.polygonTool", "wb/resources/toolbarPen.png");

	/**
	 * The key ends in MenuItem, unlike the field name.
	 */
	public final AbstractAction myK12ShareItem = makeAction("WebBlender.myK12ShareMenuItem", "resources/k12Share.png");
	
	/**
	 * Builds a new Edit menu on each call. The frame supplies the empty menu for key menuEdit, and
	 * then undo, redo, a separator and the clipboard and selection actions are appended in that
	 * fixed order. makeMenuItem is called with false for every item except preferences.
	 */
	public JMenu makeEditMenu(WebBlenderFrame wbFrame)
		{
		JMenu editMenu = null;
		// Menu items are created while holding the inherited synchronizationLock, so this
		// construction does not interleave with other code that locks the same object.
		synchronized (synchronizationLock)
			{
			editMenu = wbFrame.makeMenu("menuEdit");
			editMenu.add(makeMenuItem(undo, false));
			editMenu.add(makeMenuItem(redo, false));
			editMenu.addSeparator();
			editMenu.add(makeMenuItem(cut, false));
			editMenu.add(makeMenuItem(copy, false));
			editMenu.add(makeMenuItem(paste, false));
			editMenu.add(makeMenuItem(delete, false));
			editMenu.add(makeMenuItem(duplicate, false));
			editMenu.add(makeMenuItem(selectAll, false));
			editMenu.add(makeMenuItem(unselect, false));
			// On macOS no preferences item is added. PreferenceManager.addPreferenceHandler is
			// called with null instead, so there the menu ends at the unselect item.
			if (OSTricks.usingMac)
				PreferenceManager.addPreferenceHandler(null);
			else
				editMenu.add(makeMenuItem(preferences, true));
			}
		// Whenever this line is reached the menu is non-null, since a null from makeMenu would
		// make the first add call throw.
		return editMenu;
		}
}

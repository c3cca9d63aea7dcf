/*
 * Builds the project menu popup for the frames window, which pairs each menu item with the side
 * panel it shows: new document, recent files, export, print, collaboration join and page import.
 * The constructor builds every sub-panel before registering the menu items, because each item is
 * added together with its panel. The item actions come from the window's shared action set.
 * updateMenuItems shows or hides the collaboration entries from the preference and from each
 * action's enabled state. updateControls points the export handler and the print dialog at the
 * window's current document.
 */
package com.t4l.frames;

import com.t4l.Application;
import com.t4l.Tech4Learning;
import com.t4l.animation.export.AnimationExportHandler;
import com.t4l.awt.MiscAWT;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.print.PrintLayout;
import com.t4l.swing.library.CollaborationLibraryPanel;
import com.t4l.swing.library.CollaborationRefreshListener;
import com.t4l.swing.library.ImportPagesMinimalLibraryPanel;
import com.t4l.swing.library.RecentDocumentsLibraryObject;
import com.t4l.swing.library.RecentDocumentsMinimalLibraryPanel;
import com.t4l.swing.library.ResourceObject;
import com.t4l.swing.pm.PowerMenuWindow;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class FramesProjectMenu extends PowerMenuWindow implements Localizable
{
	private FRWindow framesWindow;
	
	/**
	 * Limits the recent-documents list to the two frames document suffixes.
	 */
	private static final SuffixFileFilter framesFilter =
		new SuffixFileFilter(Tech4Learning.F5D_FILE, Tech4Learning.FRV_FILE);

	/**
	 * Shared by every sub-panel; GridBagLayout stores a copy of the constraints when a component
	 * is added, so reusing this one object is fine.
	 */
	private final GridBagConstraints centerConstraints = new
		GridBagConstraints(
			0, 0, 1, 1,
			1, 1, 
			GridBagConstraints.CENTER,
			GridBagConstraints.BOTH,
			new Insets(5, 5, 5, 5),
			0, 0);
	FramesNewDocumentSubpanel newDocSubPanel;
	JPanel recentItemsSubPanel;
	JPanel importSubPanel;
	JPanel joinSubPanel;
	AnimationExportHandler exportHandler;
	
	FramesPrintDialog printDialog;
	
	JMenuItem newMenuItem;
	JMenuItem openMenuItem;
	
	JSeparator collaborationSeparator;
	JMenuItem shareMenuItem;
	JMenuItem unshareMenuItem;
	JMenuItem joinMenuItem;
	JMenuItem leaveMenuItem;
	
	JMenuItem importMenuItem;
	JMenuItem makeMenuItem;
	
	JMenuItem printMenuItem;
	
	LocalizedButton exitButton;
	public FramesProjectMenu(FRWindow framesWindow, AbstractButton trigger)
	{
		super(framesWindow, trigger);
		this.framesWindow = framesWindow;
		
		newDocSubPanel = new FramesNewDocumentSubpanel();
		// Turns the new-document choice into the window's newAnimation action, with the document
		// size name as the action command.
		newDocSubPanel.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				if (newDocSubPanel.getIsWidescreen())
				{
					framesWindow.actionListener.actionPerformed(
						new ActionEvent(framesWindow.actions.newAnimation,
						ActionEvent.ACTION_PERFORMED, MoviePreference.DocumentSize.WIDESCREEN.toString()));
				}
				else
				{
					framesWindow.actionListener.actionPerformed(
						new ActionEvent(framesWindow.actions.newAnimation,
						ActionEvent.ACTION_PERFORMED, MoviePreference.DocumentSize.STANDARD.toString()));
				}
			}
			
		});
		
		recentItemsSubPanel = makeRecentItemsSubPanel();
		
		makeCollaborationSubPanels();
		
		// The export handler's options body and footer controls are placed in this menu below.
		exportHandler = new AnimationExportHandler(framesWindow, null, null, 3);
		
		// The print dialog is not shown as its own window; only its body is placed in the menu
		// under the print item.
		printDialog = new FramesPrintDialog(framesWindow, framesWindow.getDocumentEditor(), new PrintLayout());
		
		setDefaultPanel(recentItemsSubPanel);
		
		newMenuItem = framesWindow.actions.makeMenuItem(
			framesWindow.actions.newAnimation, false, -1, LocalizedMenuItem.class);
		
		openMenuItem = framesWindow.actions.makeMenuItem(
			framesWindow.actions.openAnimation, true, -1, LocalizedMenuItem.class);
		
		shareMenuItem = framesWindow.actions.makeMenuItem(
			framesWindow.actions.publishCollaborationGroup, true, -1, LocalizedMenuItem.class);
		
		unshareMenuItem = framesWindow.actions.makeMenuItem(
			framesWindow.actions.unpublishCollaborationGroup, false, -1, LocalizedMenuItem.class);
		
		joinMenuItem = framesWindow.actions.makeMenuItem(
			framesWindow.actions.chooseCollaborationGroup, true, -1, LocalizedMenuItem.class);
		
		leaveMenuItem = framesWindow.actions.makeMenuItem(
			framesWindow.actions.disconnectCollaborationGroup, false, -1, LocalizedMenuItem.class);
		
		importMenuItem = framesWindow.actions.makeMenuItem(
			framesWindow.actions.importFrames, true, -1, LocalizedMenuItem.class);
		
		makeMenuItem = framesWindow.actions.makeMenuItem(
			framesWindow.actions.makeAnimation, true, -1, LocalizedMenuItem.class);
		
		printMenuItem = framesWindow.actions.makeMenuItem(
			framesWindow.actions.printMenu, false, -1, LocalizedMenuItem.class);
		
		exitButton = new LocalizedButton("FramesProjectMenu.exit");
		exitButton.setOpaque(false);
		exitButton.addActionListener(new ActionListener()
		{

			public void actionPerformed(ActionEvent e)
			{
				framesWindow.getExitAction().actionPerformed(e);
				// The menu is hidden after the exit action has run.
				setVisible(false);
			}
			
		});
		
		addMenuItem(newMenuItem, newDocSubPanel);
		addMenuItem(openMenuItem, recentItemsSubPanel);
		
		addMenuSeparator();
		
		addMenuItem(makeMenuItem, exportHandler.getAnimationExportOptions().getBody());
		addMenuItem(printMenuItem, printDialog.getBody());
		
		// The separator is kept in a field so updateMenuItems can hide it along with the
		// collaboration items.
		collaborationSeparator = addMenuSeparator();
		addMenuItem(shareMenuItem);
		addMenuItem(unshareMenuItem);
		addMenuItem(leaveMenuItem);
		addMenuItem(joinMenuItem, joinSubPanel);
		addMenuItem(importMenuItem, importSubPanel);
		
		
		addFooterControls(exportHandler.getAnimationExportOptions().getFooterControls(), 4);
		
		addFooterControl(exitButton, 2);
		
		updateLocale(null);
		updateMenuItems();
	}
	
	/**
	 * An item is visible only when collaboration is enabled and its action is enabled; the
	 * separator depends only on the preference.
	 */
	public void updateMenuItems()
	{
		boolean collaborationEnabled = CollaborationPreference.isEnabled();

		collaborationSeparator.setVisible(collaborationEnabled);
		
		shareMenuItem.setVisible(collaborationEnabled &&
				framesWindow.actions.publishCollaborationGroup.isEnabled());
		
		unshareMenuItem.setVisible(collaborationEnabled &&
				framesWindow.actions.unpublishCollaborationGroup.isEnabled());
		
		joinMenuItem.setVisible(collaborationEnabled && 
				framesWindow.actions.chooseCollaborationGroup.isEnabled());
		
		leaveMenuItem.setVisible(collaborationEnabled &&
				framesWindow.actions.disconnectCollaborationGroup.isEnabled());
	}
	
	private JPanel makeRecentItemsSubPanel()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		
		ResourceObject recentDocsLibraryObject = new RecentDocumentsLibraryObject();
		
		RecentDocumentsMinimalLibraryPanel recentLibraryPanel = 
			new RecentDocumentsMinimalLibraryPanel(framesWindow, recentDocsLibraryObject, 
			"recentDocList.name", framesFilter, false);
		
		// Change the preferred size to make it wider
		Dimension size = new Dimension(recentLibraryPanel.getPreferredSize());
		// Only the width is overridden, and the preferred height is kept; the same size also
		// becomes the minimum so the layout cannot make the list narrower.
		size.width = 310;
		recentLibraryPanel.setPreferredSize(size);
		recentLibraryPanel.setMinimumSize(size);
		
		panel.add(recentLibraryPanel, centerConstraints);
		
		return panel;
	}
	
	private void makeCollaborationSubPanels()
	{
		// The containers are created at once so addMenuItem gets non-null panels, and their
		// library contents are added later.
		importSubPanel = new JPanel(new GridBagLayout());
		joinSubPanel = new JPanel(new GridBagLayout());
		
		// Build the library panels later, on the event queue.
		MiscAWT.invokeLater (new Runnable() { public void run() {
	        
        ImportPagesMinimalLibraryPanel importLibraryPanel = 
			new ImportPagesMinimalLibraryPanel(framesWindow, 
			Application.getCurrentVersionPredicate(), "FramesProjectMenu.importFile.header");
        
        importSubPanel.add(importLibraryPanel, centerConstraints);
        
        // Each library panel is wired to a refresh listener tied to its container.
        new CollaborationRefreshListener(importSubPanel, importLibraryPanel);
        
        CollaborationLibraryPanel collaborationJoinLibraryPanel =
			new CollaborationLibraryPanel(framesWindow,
			Application.getCurrentVersionPredicate(), "FramesProjectMenu.joinCollaboration.header");
		
		joinSubPanel.add(collaborationJoinLibraryPanel, centerConstraints);
		
		new CollaborationRefreshListener(joinSubPanel, collaborationJoinLibraryPanel);
	}});
	}
	
	public void updateLocale(Locale l)
	{
	}
	
	/** @inherit */
	@Override
	protected void updateControls()
	{
		// With no document loaded, the export animation and lock are both cleared to null.
		VisualTreeAnimation anim = framesWindow.getDocumentNodeRoot();
		if (anim != null)
		{
			exportHandler.setAnimation(anim.new ExportableAnimation());
			exportHandler.setExportLock(anim.getDocument().getDocumentLock());
		}
		else
		{
			exportHandler.setAnimation(null);
			exportHandler.setExportLock(null);
		}
		
		// The print item is disabled without an editor, and in that case the print dialog keeps
		// whichever editor it was given before.
		printMenuItem.setEnabled(framesWindow.getDocumentEditor() != null);
		if (framesWindow.getDocumentEditor() != null)
			printDialog.setDocumentEditor(framesWindow.getDocumentEditor());
	}
}

package com.t4l.frames;
import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.about.AboutDialogManager;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.border.PartialLineBorder;
import com.t4l.debug.BuildInfo;
import com.t4l.debug.DebugMenu;
import com.t4l.debug.Debugger;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.MagnificationPanel;
import com.t4l.frames.editor.FRCanvasDurationEditor;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.ResourceMenuItem;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.print.PrintLayout;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedChangeListener;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.window.WindowMenu;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;

public class FRWindow extends ApplicationFrame<VisualTreeAnimation> implements PreferenceHandler {
	JMenuBar mb = new JMenuBar();
	//the debug menu is created lazily, only when it is shown.
	JMenu debugMenu = null;
	JPanel frameTreePanel = new JPanel(new GridBagLayout());
	JPanel durationEditorPanel;
	
	public FRActions actions = new FRActions(actionListener);
	final EmptyAnimationPanel emptyPanel = new EmptyAnimationPanel();
	FRToolbar toolbar;
	JScrollPane frameScrollPane;
	FRInspector inspector;
	FRInspectorTabs inspectorTabs;
	FRStatusBar statusBar;
	FRFooterPanel footerPanel;
	MagnificationPanel magnificationPanel;
	
	ViewMenuListener viewMenuListener = new ViewMenuListener();
	
	/**
	 * Holds the window weakly, so registering this listener does not keep a closed FRWindow alive;
	 * each change rebuilds the whole layout.
	 */
	static class LayoutGUIListener extends WeaklyReferencedChangeListener<FRWindow> {
		public LayoutGUIListener(FRWindow w) { super(w); }
		
		@Override
		public void stateChanged(FRWindow window, ChangeEvent e) {
			window.layoutGUI();
		}
	}
	
	/**
	 * The choice is saved to roaming preferences under "Frames.frameTreeVisible" and validate()
	 * re-lays the window at once, so the frame column collapses or returns.
	 */
	void setFrameTreeVisible(boolean visible) {
		frameTreePanel.setVisible(visible);
		PreferenceManager.roaming.setBoolean("Frames.frameTreeVisible", visible);
		validate();
	}
	
	protected void layoutGUI() {
		// Everything is removed and re-added, so this can run again on each layout change without
		// stacking duplicate components; it needs toolbar, inspectorTabs, inspector,
		// durationEditorPanel, statusBar, magnificationPanel, footerPanel and frameScrollPane
		// already built.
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
		
		// The toolbar spans columns 0 and 1, so the inspector tabs sit in column 2, above the
		// inspector column built below.
		c.gridx += 2;
		c.gridwidth = 1;
		c.weightx = 0.0;
		getContentPane().add(inspectorTabs, c);
		
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 1;
		c.weightx = 0.0;
		c.weighty = 1.0;
		// The frame tree and the main panel span rows 1 and 2, while the inspector (row 1) and
		// duration editor (row 2) stack beside them, so the right column splits height the others
		// take as one block.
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
		// Only the inspector row keeps weighty 1.0; the duration editor gets no extra height, so
		// all vertical slack on the right goes to the inspector.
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
		// A gridwidth of 0 is GridBagConstraints.REMAINDER, so the footer runs from column 0 to
		// the right edge whatever the column count above it.
		c.gridwidth = 0; // spans the width of the frame (i.e., is the last thing on the last line)
		getContentPane().add(footerPanel, c);
		
		int lwidth = 250; // layout width
		int lheight = 200;
		// Minimum, preferred and maximum are all set to the same 250 x 200, so the frame tree
		// keeps a fixed preferred width while the main panel at weightx 1.0 takes the extra width.
		frameScrollPane.setMinimumSize(new Dimension(lwidth,lheight));
		frameScrollPane.setPreferredSize(new Dimension(lwidth,lheight));
		frameScrollPane.setMaximumSize(new Dimension(lwidth,lheight));
		
		addMainPanelComponent(emptyPanel, "empty");
		// The same workspaceContainer is registered under both mode names, so switching between
		// the two modes shows one component under either name.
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
	 * Requires inspector to exist already, since the duration editor is obtained from it; the
	 * editor moves into this separate panel beneath the inspector.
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
	 * Prints only the current canvas as a full page; any failure building or showing the dialog is
	 * printed to the console and the window stays as it was.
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
	 * Passes every canvas in the visual root, laid out as a storyboard, instead of only the
	 * current one.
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
	long lastMainComponentFocusTime = 0;
	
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
	LocalizedCheckBoxMenuItem showTreeItem;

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
	LocalizedMenuItem clearGuidesItem;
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
	public LocalizedCheckBoxMenuItem fillHandlesItem;
	public LocalizedCheckBoxMenuItem nodeHandlesItem;
	LocalizedMenu editMenu;
	LocalizedMenu zoomMenu = new LocalizedMenu("Frames.zoomMenu");
	LocalizedMenuItem zoomInMenuItem;
	LocalizedMenuItem zoomOutMenuItem;
	LocalizedMenu fileMenu = new LocalizedMenu("FileMenuName");
	LocalizedMenu viewMenu = new LocalizedMenu("ViewMenuName");
	LocalizedMenuItem helpMenuItem;
	LocalizedMenu helpMenu = new LocalizedMenu("HelpMenuName");
	
	/**
	 * Requires actions and inspector to be set first: onionSkinItem's action comes from the
	 * inspector's onion skin editor.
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
		// This is created early so its icon can be replaced at line 302 with the clear-guides
		// icon.
		cropToGuidesItem = actions.makeMenuItem(actions.cropToGuides, false);
		
		// The recent documents menu holds at most 10 entries.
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
		// Both handle options default to shown when no preference is stored yet.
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
		// The separator appears only when collaboration is supported, but the collaboration items
		// below are added either way.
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
		// On the Mac, exit is left out of the File menu; elsewhere it closes the menu under its
		// own separator.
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
		// Each add() reparents the item from the popup menu into viewMenu, so the popup shrinks by
		// one and index 0 always holds the next item; iterating by a rising index would skip every
		// other item.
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
		
		// Assigned here, but the loop at line 473 clears icons on every View menu item, these two
		// included.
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
		
		Action prefAction = PreferenceManager.addPreferenceHandler();
		// A null action means no preferences item, and then no separator is added either.
		if(prefAction != null) {
			editMenu.addSeparator();
			JMenuItem prefItem = actions.makeMenuItem(prefAction, true);
			editMenu.add(prefItem);
		}
		
		if(OSTricks.usingWindows) {
			helpMenuItem = new ResourceMenuItem(Strings.getDefaultStrings(), "FRWindow.menuHelpItem", "FRWindow.menuHelpPathWindows");
		} else {
			helpMenuItem = new ResourceMenuItem(Strings.getDefaultStrings(), "FRWindow.menuHelpItem", "FRWindow.menuHelpPath");
		}
		helpMenu.add(helpMenuItem);
		
		ResourceMenuItem r = new ResourceMenuItem(Strings.getDefaultStrings(), "FRWindow.menuHomePage", "FRWindow.menuHomePageURL");
		helpMenu.add(r);
		
		// The float major version is truncated to an int for the update check.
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
		
		// Separators come back as null from getItem, so they are skipped; every real View menu
		// item ends with no icon.
		for(int index = 0; index < viewMenu.getItemCount(); index++) {
			if(viewMenu.getItem(index) != null) {
				JMenuItem item = viewMenu.getItem(index);
				item.setIcon(null);
			}
		}
		
		mb.add(fileMenu);
		// On Windows a 6-pixel strut separates each pair of top-level menus.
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
		
		// The debug menu is added at start only if the mask is active; the listener below keeps it
		// in step when the preference later changes.
		if(Debugger.Mask.SHOW_DEBUG_MENU.isActive()) {
			debugMenu = new DebugMenu();
			mb.add(debugMenu);
		}
		PreferenceManager.roaming.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if(evt.getPropertyName().equals(Debugger.Mask.SHOW_DEBUG_MENU.getPreferenceKey())) {
					// This tests Debugger.isDebugging(), not the mask itself. Adding an existing
					// menu again through mb.add reparents it, so it is not shown twice.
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
}

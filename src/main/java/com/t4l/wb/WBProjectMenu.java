/*
 * Builds the drop-down project menu for a WebBlenderFrame: each menu item on the left is paired
 * with a subpanel (current project, open, new, join, export, print and the K12 share pane), and
 * footer buttons sit below. Every location section of the open and new subpanels shares one commit
 * listener, which routes chosen files to the frame's open method and hides the menu. Export
 * requests go through exportExecutor, which asks the frame for a SitePublisher plus its
 * background, foreground and publishing canvases. Custom folders are kept in roaming preferences
 * under numbered keys, tracked by customDocIndex, and k12ShareOpenSection may be created later by
 * a save listener. updateControls re-reads preferences to show or enable items each time it runs.
 */
package com.t4l.wb;

import com.t4l.Application;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.export.Exportable;
import com.t4l.export.MyK12ShareLocationPane;
import com.t4l.export.MyK12ShareLocationPaneUI;
import com.t4l.export.SitePublisher;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.Sandbox;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.IOLocationFilter;
import com.t4l.io.location.IOLocationListListener;
import com.t4l.io.location.MediaServerLocation;
import com.t4l.io.location.OpenWindowListLocation;
import com.t4l.io.location.RecentDocumentListLocation;
import com.t4l.io.location.SuffixIOLocationFilter;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.novel.NovelSidebar;
import com.t4l.mac.jni.SecurityScopedBookmark;
import com.t4l.math.UnitConversion;
import com.t4l.online.CredentialsException;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.prefs.general.GoogleDrivePreference;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.print.PrintLayout;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.slideshow.editor.SlideShowEditor;
import com.t4l.swing.Accessory;
import com.t4l.swing.JLink;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.NewDocumentSubpanel;
import com.t4l.swing.library.CollaborationLibraryPanel;
import com.t4l.swing.library.CollaborationRefreshListener;
import com.t4l.swing.pm.LocationSubpanel;
import com.t4l.swing.pm.PowerMenu;
import com.t4l.swing.pm.PowerMenuPanel;
import com.t4l.swing.pm.SubpanelExecutor;
import com.t4l.swing.pm.basic.ExportSubpanel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.wb.editor.WBProjectEditor;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

public class WBProjectMenu extends PowerMenuPanel {

	/**
	 * Pairs a pixel-measured page size with a localized display name built from a resource key.
	 */
	static class PageSize {
		MeasuredDimension2D size;
		LocalizedString.Basic name;

		public PageSize(double width, double height, String keyName) {
			size = new MeasuredDimension2D(width, height, UnitConversion.Unit.PIXELS);
			name = new LocalizedString.Basic(keyName);
		}
	}
	
	/**
	 * Export callbacks used by exportOptions; each casts appFrame to WebBlenderFrame and publishes
	 * the document's background and foreground pages together with the frame's publishing
	 * canvases.
	 */
	SubpanelExecutor<ExportSubpanel> exportExecutor = new ExportSubpanel.AbstractExportExecutor() {

		@Override
		public void exportHTML(IOLocation loc, ExportSubpanel subpanel,
				Map<String, Object> options) {
			WebBlenderFrame wf = (WebBlenderFrame) appFrame;
			SitePublisher sitePublisher = wf.createSitePublisher(true);
			VisualCanvas background = wf.doc.getBackgroundPage();
			VisualCanvas foreground = wf.doc.getForegroundPage();
			// The suffix check ignores case, so a destination ending in .ZIP also gets a single
			// archive, while any other name gets loose HTML output.
			if (loc.getName().toLowerCase().endsWith(".zip")) {
				sitePublisher.publishZIP(background, foreground, wf.getPublishingCanvases(), loc, null);
			}
			else {
				sitePublisher.publishHTML(background, foreground, wf.getPublishingCanvases(), loc, null, true);
			}
		}

		@Override
		public void exportEPUB(IOLocation loc, ExportSubpanel subpanel,
				Map<String, Object> options) {
			WebBlenderFrame wf = (WebBlenderFrame) appFrame;
			SitePublisher sitePublisher = wf.createSitePublisher(true);
			boolean createCover = Accessory.getBoolean(options, ExportSubpanel.EPUBAccessory.KEY_COVER, false);
			VisualCanvas background = wf.doc.getBackgroundPage();
			VisualCanvas foreground = wf.doc.getForegroundPage();
			// The settings are changed on the cloneSettings() result, not on the object returned
			// for the editor, before being passed to the publisher.
			VisualCanvasSlideShowSettings settings = SlideShowEditor.getSlideShowSettings(wf.getDocumentEditor()).cloneSettings();
			settings.setHideStudentName(true);
			
			// Use the document title (or the file name) as the
			// cover page title
			DocumentNode root = ((WebBlenderFrame) WBProjectMenu.this.appFrame).getDocumentNodeRoot();
			// The title is read from the first child of the document root; an empty or missing
			// value falls back to the root's name without its suffix, so a root named Trip.abc
			// gives the title Trip.
			String title = (String) root.getChildAt(0).getValue(HTMLUtils.METATAG_TITLE_KEY);
			if(title == null || title.isEmpty()){
				title = MiscIO.getFileNameWithoutSuffix(root.getName());
			}
			settings.setHtmlTitlePageText(title);
			sitePublisher.publishEPUB(background, foreground, (Exportable[]) wf.getPublishingCanvases(), loc, null, settings, false, createCover);
		}

		@Override
		public void exportPDF(IOLocation loc, ExportSubpanel subpanel,
				Map<String, Object> options) {
			WebBlenderFrame wf = (WebBlenderFrame) appFrame;
			SitePublisher sitePublisher = wf.createSitePublisher(false);
			VisualCanvas background = wf.doc.getBackgroundPage();
			VisualCanvas foreground = wf.doc.getForegroundPage();
			sitePublisher.publishPDF(background, foreground, wf.getPublishingCanvases(), loc, null, null);
		}

		@Override
		public void exportMovie(IOLocation dest, ExportSubpanel subpanel,
				Map<String, Object> options) {
			// HTML, EPUB, PDF and IMAGE are the only types passed to exportOptions below, so this
			// path is reached only if a movie export is requested some other way.
			throw new RuntimeException("Exporting as a movie is not supported in Share.");
		}

		@Override
		public ApplicationFrame<?> getApplicationFrame() {
			return appFrame;
		}
		
	};
	
	/**
	 * googleDriveSection stays null unless the folder exists and the app is not sandboxed;
	 * updateControls checks for null before using it.
	 */
	LocationSubpanel.LocationSection myProjectsSection, googleDriveSection;
	LocalizedButton exitButton, browseButton, k12AuthenticateButton;
	LocalizedMenuItem newItem, openItem, joinItem, k12ShareItem, currentItem, printItem, exportItem;
	K12ShareSidebarLocation k12ShareLoc;
	JSeparator k12ShareSeparator;
	LocationSubpanel openSubpanel, newSubpanel;
	LocationSubpanel k12ShareSubpanel;
	PowerMenuPanel.CurrentProjectOptions currentSubpanel;
	WBNewDocumentSubpanel blankOptions = new WBNewDocumentSubpanel();
	/**
	 * Assigned in the constructor to a subclass that offers only letter and A4 buttons plus a
	 * custom size.
	 */
	WBNewDocumentSubpanel blankSpecialtyOptions = null;
	JPanel joinSubpanel = new JPanel(new GridBagLayout());
	ExportSubpanel exportOptions = new ExportSubpanel(exportExecutor, new ExportSubpanel.Type[] {
			ExportSubpanel.Type.HTML, ExportSubpanel.Type.EPUB, ExportSubpanel.Type.PDF, ExportSubpanel.Type.IMAGE });
	WebBlenderPrintDialog printDialog;
	WebBlenderFrame wbFrame;

	/**
	 * Builds every subpanel, wires the listeners and assembles the menu; the join panel's contents
	 * are added later on the event queue, not during construction.
	 */
	@SuppressWarnings("unchecked")
	protected WBProjectMenu(final WebBlenderFrame frame, AbstractButton trigger) {
		super(frame, trigger);
		wbFrame = frame;
		// Keeps the menu open when it loses focus, because folder choosers, dialogs and
		// authentication windows opened from it would otherwise close it.
		setInvisibleOnLostFocus = false;
		currentSubpanel = new PowerMenuPanel.CurrentProjectOptions(new WBProjectEditor(frame));
		currentItem = frame.actions.makeMenuItem(frame.actions.currentProject, false, -1, LocalizedMenuItem.class, false);
		newItem = frame.actions.makeMenuItem(frame.actions.newProject, false, -1, LocalizedMenuItem.class, false);
		openItem = frame.actions.makeMenuItem(frame.actions.openProject, true, -1, LocalizedMenuItem.class, false);
		exportItem = frame.actions.makeMenuItem(frame.actions.exportProject, false, -1, LocalizedMenuItem.class, false);
		newItem.setIcon(Tech4Learning.getIcon("resources/projectsNew.png"));
		blankSpecialtyOptions = new WBNewDocumentSubpanel() {
			private static final long serialVersionUID = 1L;

			protected JComponent[] getPageButtons() {
				return new JComponent[] { letterButton, a4Button };
			}

			protected boolean getShowCustomSize() {
				return true;
			}

		};
		blankOptions.addActionListener(new NewDocumentSubpanel.BlankDocActionListener(blankOptions) {

			protected void doStuff(MeasuredDimension2D d) {
				// Each side is clamped to at least 1 and rounded to the nearest pixel: a width of
				// 612.4 gives (int) 612.9 = 612, and a width of 0.2 gives (int) 1.5 = 1.
				VisualCanvas newCanvas = new VisualCanvas(Color.white, (int) (Math.max(1, d.getWidth()) + 0.5), (int) (Math.max(1, d.getHeight()) + 0.5));
				((WebBlenderFrame) appFrame).newProject(newCanvas);
				setVisible(false);
			}
		});

		blankSpecialtyOptions.addActionListener(new NewDocumentSubpanel.BlankDocActionListener(blankSpecialtyOptions) {

			protected void doStuff(MeasuredDimension2D d) {
				VisualCanvas newCanvas = new VisualCanvas(Color.white, (int) (Math.max(1, d.getWidth()) + 0.5), (int) (Math.max(1, d.getHeight()) + 0.5));
				((WebBlenderFrame) appFrame).newProject(newCanvas);
				setVisible(false);
			}
		});

		joinItem = frame.actions.makeMenuItem(frame.actions.chooseCollaborationGroup, true, -1, LocalizedMenuItem.class, false);
		k12ShareItem = frame.actions.makeMenuItem(frame.actions.myK12ShareItem, false, -1, LocalizedMenuItem.class, false);
		printItem = frame.actions.makeMenuItem(frame.actions.print, true, -1, LocalizedMenuItem.class, false);

		//
		// OPEN PANEL
		//

		// Create filter
		IOLocationFilter shareFilter = createFilter(Tech4Learning.getWBFileFilter().getSuffixes(), true);

		// Build commit listener. Same commit listener will be installed on all
		// fields,
		// and is designed to handle locations (files) appropriately.
		IOLocationListListener commitListener = new IOLocationListListener() {

			// Returns true only when something was opened or brought forward; if any chosen
			// location is an already open window, that window is raised and no other location in
			// the list is opened.
			public boolean locationChosen(IOLocation locations[], IOLocationListListener.ListSelectionType type) {
				// Check if any of the locations are already open. If so, simply
				// bring that window to the
				// front and don't do anything else.
				for (int i = 0; i < locations.length; i++) {
					if (locations[i] instanceof OpenWindowListLocation.WindowLocation) {
						setVisible(false);
						OpenWindowListLocation.WindowLocation w = (OpenWindowListLocation.WindowLocation) locations[i];
						w.getFrame().toFront();
						return true;
					}
				}

				// If we get here, then we open all of the locations that aren't
				// directories. returnValue stays false if no files were opened.
				boolean returnValue = false;
				for (int i = 0; i < locations.length; i++) {
					// Plain files are opened and mark the choice as handled; directories are
					// otherwise left alone so the list can navigate into them.
					if (!locations[i].isDirectory()) {
						returnValue = true;
						setVisible(false); // Kill menu
						((WebBlenderFrame) appFrame).open(locations[i]);
					} else if (locations[i] instanceof K12ShareProjectLocation) {
						// SPECIAL CASE. If we actually ended up picking a directory
						// from K12Share, we may actually be a directory, but one
						// of the "files". In this case, let's force download it.
						try {
							K12ShareProjectLocation k12Loc = (K12ShareProjectLocation) locations[i];
							// With the prefix turned on, the K12 project directory is opened as a
							// document; this branch does not set returnValue, and any failure is
							// only printed.
							k12Loc.setUsePrefix(true);
							((WebBlenderFrame) appFrame).open(k12Loc);
						} catch (Throwable e) {
							e.printStackTrace();
						}

					}
				}
				return returnValue;
			}
		};

		// Recent document list
		RecentDocumentListLocation recentDocs = new RecentDocumentListLocation();

		// Assemble open subpanel
		openSubpanel = new LocationSubpanel();
		// Open-window entries get no filter, so every window is listed; the other sections filter
		// with shareFilter to the WB file suffixes.
		openSubpanel.addSection(CURRENTLY_OPENED_DOCUMENTS, true, new OpenWindowListLocation(), new Dimension(110, 110), CURRENTLY_OPENED_DOCUMENTS_EMPTY, null, commitListener);
		openSubpanel.addSection(RECENTLY_OPENED_DOCUMENTS, true, recentDocs, new Dimension(110, 110), RECENTLY_OPENED_DOCUMENTS_EMPTY, shareFilter, commitListener);
		// Local folders are added only outside the sandbox and only when their configured path is
		// non-null and exists.
		if (!Sandbox.isActive()) {
			
			// The local folders are only listed when not sandboxed
			
			if (SystemConfiguration.mydocuments != null && BetterFile.exists(SystemConfiguration.mydocuments)) {
				openSubpanel.addSection(MY_DOCUMENTS, true, new FileLocation(new File(SystemConfiguration.mydocuments)), new Dimension(110, 110), MY_DOCUMENTS_EMPTY, shareFilter, commitListener);
			}
			
			if (SystemConfiguration.desktop != null && BetterFile.exists(SystemConfiguration.desktop)) {
				openSubpanel.addSection(DESKTOP, true, new FileLocation(new File(SystemConfiguration.desktop)), new Dimension(110, 110), DESKTOP_EMPTY, shareFilter, commitListener);
			}
			
			if (SystemConfiguration.googledrive != null && BetterFile.exists(SystemConfiguration.googledrive)) {
				googleDriveSection = openSubpanel.addSection(GOOGLE_DRIVE, true, new FileLocation(new File(SystemConfiguration.googledrive)), 
						new Dimension(110, 110), GOOGLE_DRIVE_EMPTY, shareFilter, commitListener);
			}
		}


		//
		// Load and create links to custom document locations
		//
		cleanCustomDirectories();
		IOLocationFilter shareFilter2 = new SuffixIOLocationFilter(Tech4Learning.getWBFileFilter().getSuffixes(), true, false) {

			public IOLocation filter(IOLocation loc) {
				return super.filter(loc);
			}
		};

		// Scans preference keys customDoc0 to customDoc49, so gaps are allowed; each key that
		// resolves to a bookmark gets its own removable section, and customDocIndex keeps the
		// highest index found.
		for (int i = 0; i < 50; i++) {
			String bookmarkString = SecurityScopedBookmark.resolveBookmarkString(PreferenceManager.roaming.getString("projectMenu.customDoc" + i, null));
			if (bookmarkString != null) {
				File customDirectory = new File(bookmarkString);
				LocationSubpanel.Header header = new LocationSubpanel.Header(new LocalizedString.Basic(customDirectory.getName()), true, true, openSubpanel, new PowerMenu.RemoveListener(
						i));
				openSubpanel.addSection(header, new FileLocation(customDirectory), new Dimension(110, 110), shareFilter2, PowerMenu.CUSTOM_DIR_EMPTY, commitListener);
				customDocIndex = i;
			}
		}
		// After this line customDocIndex points past the last stored entry: with entries at 0 and
		// 3 it becomes 4, so the next added folder is saved as customDoc4 and does not overwrite
		// earlier keys.
		customDocIndex++;

		//
		// Load and create a link to K12Share
		//
		if (K12SharePreference.isSupported()) {
			k12ShareLoc = IOLocationFactory.getK12ShareSidebarLocation(false, null);

			// A location from the factory gets a visible section now; when the factory returns
			// null, an empty K12ShareSidebarLocation is made instead so that the registration and
			// the authenticate buttons still receive a non-null location.
			if (k12ShareLoc != null) {
				addK12ShareSection(appFrame, openSubpanel, shareFilter, k12ShareLoc, commitListener, -1, new Dimension(110, 110));
			}
			if (k12ShareLoc == null) {
				k12ShareLoc = new K12ShareSidebarLocation();
			}
			MyK12ShareLocationPaneUI.registerK12ShareSidebar(k12ShareLoc);

		}

		//
		// Add a listener to NovelSidebar, which will manage the K12Share
		// resource.
		//
		NovelSidebar.addSaveListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// The event source is expected to be a K12ShareSidebarLocation; the first save
				// adds a section just before the last one (the add-location row), and later saves
				// only swap that section's location.
				K12ShareSidebarLocation newK12ShareLoc = (K12ShareSidebarLocation) e.getSource();
				if (k12ShareOpenSection == null) {
					addK12ShareSection(appFrame, openSubpanel, shareFilter, newK12ShareLoc, commitListener, openSubpanel.getSectionCount() - 1, new Dimension(110, 110));
				} else {
					try {
						k12ShareOpenSection.setLocation(newK12ShareLoc.createIOLocation(null));
					} catch (IOException e1) {
						// Credential failures are dropped without logging, because they only mean
						// the user is not signed in; every other IOException is reported.
						if (!(e1 instanceof CredentialsException)) {
							ErrorManager.println(e1);
						}
					}
				}
				// The recent documents list is flushed after either branch so it reflects the
				// saved change.
				recentDocs.flush();

			}

		});

		//
		// Add a link to authenticate with K12Share
		//
		k12AuthenticateButton = new LocalizedButton("WebBlenderProjectMenu.k12Authenticate");
		k12AuthenticateButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				IOLocationFactory.doK12ShareAuthentication(appFrame, k12ShareLoc);
			}

		});

		//
		// Add a link that will allow user to add a new custom location
		//
		ActionListener addLocationListener = new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Cancelling the folder dialog returns null and leaves the preferences and
				// sections unchanged.
				File chosenFile = MiscFileDialog.openFolderDialog(null, appFrame, "Choose custom location");
				if (chosenFile != null) {
					// The folder is stored as a security-scoped bookmark string, the same form the
					// startup loop resolves with resolveBookmarkString.
					String bookmarkString = SecurityScopedBookmark.getBookmarkString(chosenFile.getAbsolutePath());
					PreferenceManager.roaming.setString("projectMenu.customDoc" + customDocIndex, bookmarkString);
					LocationSubpanel.Header header = new LocationSubpanel.Header(new LocalizedString.Basic(chosenFile.getName()), true, true, openSubpanel, new RemoveListener(customDocIndex));
					// Always make "add" button last section
					// or always make k12Share section last section (whichever is true)
					int index = (k12ShareOpenSection != null) ? openSubpanel.getSectionCount() - 2 : openSubpanel.getSectionCount() - 1;
					openSubpanel.insertSection(header, new FileLocation(chosenFile), new Dimension(110, 110), PowerMenu.CUSTOM_DIR_EMPTY, shareFilter2, commitListener, index);
					customDocIndex++;
					// Only indices below 50 are loaded again on startup
					if (customDocIndex >= 50) {
						JLink link = (JLink) e.getSource();
						// At index 50 the link is disabled, because the startup scan reads only
						// keys 0 to 49 and a higher entry would be lost on the next launch.
						link.setEnabled(false);
					}
				}
			}

		};

		JPanel emptyPanel = new JPanel();
		emptyPanel.setOpaque(false);
		// This header owns the add-location link and has an empty body; insertSection above
		// depends on it staying at the end.
		openSubpanel.addSection(new LocationSubpanel.Header("WebBlenderProjectMenu.addLocation", "WebBlenderProjectMenu.addLocationTip", addLocationListener), emptyPanel, new LocalizedString.Basic(
				""));

		//
		// NEW PANEL
		//

		// Create Locations
		newSubpanel = new LocationSubpanel();
		newSubpanel.addSection(new LocationSubpanel.Header(NEW_BLANK_DOCS, false, false, null, null), blankOptions, new LocalizedString.Basic(""));
		newSubpanel.addSection(new LocationSubpanel.Header(NEW_BLANK_SPECIALTY_DOCS, false, false, null, null), blankSpecialtyOptions, new LocalizedString.Basic(""));
		// Templates come from a media-server location whose name is a localized string, filtered
		// like the other open sections and opened through the same commit listener.
		newSubpanel.addSection(TEMPLATES, false, new MediaServerLocation(Strings.Get("NovelSidebarUI.ShareTemplates")), new Dimension(110, 110), new LocalizedString.Basic(""), shareFilter, commitListener);

		//
		// BROWSE BUTTON
		//
		browseButton = new LocalizedButton("WebBlenderProjectMenu.browse");

		//
		// PRINT DIALOG
		//
		printDialog = new WebBlenderPrintDialog((WebBlenderFrame) appFrame, appFrame.getDocumentEditor(), new PrintLayout());
		// Printing hides the menu; the dialog's body is shown as the print subpanel, not as a
		// separate window.
		printDialog.addPrintButtonListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				setVisible(false); // Kill menu
			}

		});

		//
		// K12Share section. Always attached. Visibility controlled
		// by updateControls().
		//
		k12ShareSubpanel = new LocationSubpanel(true);
		MyK12ShareLocationPane pane = new MyK12ShareLocationPane(false);
		MyK12ShareLocationPaneUI k12ShareManagementPaneUI = new MyK12ShareLocationPaneUI(pane, null, MyK12ShareLocationPane.Mode.LIST_PANEL, null, null, false);
		pane.setUI(k12ShareManagementPaneUI);
		// The header paints nothing, so the share pane appears as the subpanel's only visible
		// content.
		LocationSubpanel.Header invisibleHeader = new LocationSubpanel.Header("", false){
			protected void paintComponent(Graphics g) {
				//Paints nothing
			}
		};
		k12ShareSubpanel.addSection(invisibleHeader, pane, new LocalizedString.Basic(""));
		AbstractButton k12ShareSettingsButton = new LocalizedButton("SimpleK12SharePane.Settings");
		k12ShareSettingsButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				IOLocationFactory.doK12ShareAuthentication(appFrame, k12ShareLoc);
			}

		});

		//
		// Authenticate with K12Share when its subpanel becomes visible
		//
		k12ShareSubpanel.addHierarchyListener(new HierarchyListener() {

			// Remembers the previous showing state so authentication runs only on the
			// hidden-to-showing transition, not on every hierarchy event.
			boolean wasShowing = false;

			public void hierarchyChanged(HierarchyEvent e) {
				boolean isShowing = k12ShareSubpanel.isShowing();
				if (!wasShowing && isShowing) {
					IOLocationFactory.authenticateIfNecessary(appFrame);
				}
				wasShowing = k12ShareSubpanel.isShowing();
			}
		});
		
		//
		// Assemble the menu panel
		//
		emptyPanel = new JPanel();
		emptyPanel.setOpaque(false);
		// The open subpanel is the default panel, and the add order below fixes the top-to-bottom
		// order of the items.
		setDefaultPanel(openSubpanel);
		addMenuItem(currentItem, currentSubpanel);
		addMenuItem(openItem, openSubpanel);
		addMenuItem(newItem, newSubpanel);
		addMenuItem(joinItem, joinSubpanel);
		addMenuSeparator();
		addMenuItem(exportItem, exportOptions);
		addMenuItem(printItem, printDialog.getBody());
		// The separator is kept so updateControls can hide it together with the K12 share item.
		k12ShareSeparator = addMenuSeparator();
		addMenuItem(k12ShareItem, k12ShareSubpanel);

		//
		// Footer
		//
		exitButton = new LocalizedButton("WebBlenderProjectMenu.exit");
		exitButton.setOpaque(false);
		exitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
				WindowManager.tryToQuit(true, false);
			}
		});

		addFooterControl(exitButton, 2);
		addFooterControl(browseButton, 4, openSubpanel);
		
		if (K12SharePreference.isSupported()) {
			// The condition is evaluated by the footer, not once here, so these buttons follow
			// later changes to K12SharePreference.isEnabled().
			MiscAWT.Invocation<Boolean> condition = new MiscAWT.Invocation<Boolean>(){
				public Boolean invoke() {
					return K12SharePreference.isEnabled();
				}};
				
			addFooterControl(k12AuthenticateButton, 4, openSubpanel, condition);
			addFooterControl(k12ShareSettingsButton, 4, k12ShareSubpanel, condition);
		}
		addFooterControl(printDialog.getMoreOptionsControl(), 4);
		
		browseButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Deferred to a later event-queue turn; the open-frame limit is checked first and
				// an error dialog is shown when count() has reached OPEN_FRAME_LIMIT.
				SwingUtilities.invokeLater(new Runnable() {

					public void run() {
						WebBlenderFrame w = (WebBlenderFrame) appFrame;
						WindowManager.preparingDialog();
						if (WebBlenderFrame.count() >= WebBlenderFrame.OPEN_FRAME_LIMIT) {
							MessageDialog.showErrorDialog(w, Strings.Get("WebBlender.overflow"));
						} else {
							try {
								w.openLocal();
								setVisible(false);
							} catch (UserCancelledException ce) { // Do nothing
							} catch (Exception e) {
								ErrorManager.println(e);
								setVisible(false);
							}
						}
					}
				});
			}

		});

		// When the footer panel is resized, make sure that the menu is, as well
		frame.footerPanel.addComponentListener(new ComponentAdapter() {

			public void componentResized(ComponentEvent e) {
				updateFooterSize();
			}
		});
		// Called once now so the footer matches before the first resize event arrives.
		updateFooterSize();

		//
		// Join Library
		//

		MiscAWT.invokeLater(new Runnable() {

			// The library panel fills the whole join subpanel in both directions through weight 1
			// and BOTH fill in a single grid cell.
			public void run() {
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridx = 0;
				gbc.gridy = 0;
				gbc.weightx = 1;
				gbc.weighty = 1;
				gbc.fill = GridBagConstraints.BOTH;
				CollaborationLibraryPanel collaborationJoinLibraryPanel = new CollaborationLibraryPanel(appFrame, Application.getCurrentVersionPredicate(),
						"WebBlenderProjectMenu.joinCollaboration.header");
				joinSubpanel.add(collaborationJoinLibraryPanel, gbc);
				new CollaborationRefreshListener(joinSubpanel, collaborationJoinLibraryPanel);
			}
		});

		

		// Turned off so merely hovering over an item does not switch the shown subpanel.
		setRolloverTriggersSelection(false);
	}
	
	/**
	 * Match the footer height to the frame's footer panel.
	 */
	protected void updateFooterSize() {
		int height = ((WebBlenderFrame) appFrame).footerPanel.getHeight();
		// Only the height follows the frame's footer panel; the width of 20 is a nominal preferred
		// width.
		footer.setPreferredSize(new Dimension(20, height));
	}
	
	protected void updateControls() {
		boolean allowsCollab = CollaborationPreference.isEnabled();
		// The join item is shown only when collaboration is enabled in preferences and the frame's
		// chooseCollaborationGroup action is enabled.
		joinItem.setVisible(allowsCollab && wbFrame.actions.chooseCollaborationGroup.isEnabled());
		printItem.setEnabled(appFrame.getDocumentEditor() != null);
		// The print dialog is switched to the current editor only when one exists; otherwise the
		// print item is disabled and the dialog keeps its previous editor.
		if (appFrame.getDocumentEditor() != null) {
			printDialog.setDocumentEditor(appFrame.getDocumentEditor());
		}
		exportOptions.updateControls();
		k12ShareItem.setVisible(K12SharePreference.isEnabled());
		k12ShareSeparator.setVisible(K12SharePreference.isEnabled());
		// k12ShareOpenSection is null until a share section has been added, either during
		// construction or by the first save event.
		if (k12ShareOpenSection != null) {
			k12ShareOpenSection.setVisible(K12SharePreference.isEnabled());
		}
		if (googleDriveSection != null) {
			googleDriveSection.setVisible(GoogleDrivePreference.isEnabled());
		}

	}

}

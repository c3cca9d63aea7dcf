/*
 * A Swing panel that shows one row per export format, with an icon, a header, a description, an
 * optional per-format accessory and three destination buttons (local, k12share, ftp). Clicking a
 * button builds an options map from the row's accessory, the shared global accessory and the
 * format's enum fields, adds "dest", and hands the map to the executor. AbstractExportExecutor
 * reads "type" and "dest", picks a save location with an FTP dialog, a save pane or a native
 * dialog, and then calls the matching abstract export method. That export runs on a new thread
 * when called on the event dispatch thread. updateControls resets the accessories and shows each
 * button only when its destination is both enabled and supported for the row's format.
 */
package com.t4l.swing.pm.basic;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.export.HTMLSavePane;
import com.t4l.export.ImageSaveLocationPane;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.Sandbox;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.io.location.sidebar.FTPSidebarLocation;
import com.t4l.io.location.sidebar.K12ShareSidebarLocation;
import com.t4l.io.novel.NovelSavePaneUI;
import com.t4l.io.novel.NovelSidebar;
import com.t4l.io.remote.ftp.FTPCommons;
import com.t4l.io.remote.ftp.FTPFileDialog;
import com.t4l.plaf.GradientButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.FTPPreference;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.swing.Accessory;
import com.t4l.swing.DecoratedPanel;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.T4LSaveLocationPane;
import com.t4l.swing.pm.SubpanelExecutor;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The unqualified EXPORT_*_ICON constants used by Type and addRow are not declared in this class,
 * so they come through the ExportOptions interface.
 */
public class ExportSubpanel extends JPanel implements ExportOptions {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Each constant carries the key string written under "type" in the options, plus its row icon
	 * and header, its save dialog title (null for MOVIE) and its file extension (null for IMAGE
	 * and MOVIE); getOptions copies the last three into the options map.
	 */
	public enum Type {
		HTML("html", EXPORT_HTML_ICON,
				new LocalizedString.Basic("ExportSubpanel.exportHTML.headerLabel"),
				new LocalizedString.Basic("SaveAsDialogTitle", "HTML"),
				"html"),
		
		EPUB("epub", EXPORT_EPUB_ICON,
				new LocalizedString.Basic("ExportSubpanel.exportEPUB.headerLabel"),
				new LocalizedString.Basic("SaveAsDialogTitle", "ePub"),
				"epub"),
				
		PDF("pdf", EXPORT_PDF_ICON,
				new LocalizedString.Basic("ExportSubpanel.exportPDF.headerLabel"),
				new LocalizedString.Basic("SaveAsDialogTitle", "PDF"),
				"pdf"),
				
		IMAGE("image", EXPORT_IMAGES_ICON,
				new LocalizedString.Basic("ExportSubpanel.exportImages.headerLabel"),
				new LocalizedString.Basic("SaveAsDialogTitle", Strings.Get("ExportSubpanel.Images")),
				null),
				
		MOVIE("movie", EXPORT_MOVIE_ICON,
				new LocalizedString.Basic("ExportSubpanel.exportVideo.headerLabel"),
				null,
				null)
				;

		final Icon icon;
		final LocalizedString headerText;
		final LocalizedString dialogTitle;
		final String fileExtension;
		
		/**
		 * The value stored under "type" in the options; doExecute and ExportRunnable pick the
		 * export method by equals on these strings, so each must stay distinct.
		 */
		final String type;

		private Type(String type, Icon icon, LocalizedString headerText, LocalizedString dialogTitle, String fileExtension) {
			this.icon = icon;
			this.type = type;
			this.headerText = headerText;
			this.fileExtension = fileExtension;
			this.dialogTitle = dialogTitle;
		}

		public final Icon getIcon() {
			return icon;
		}

		public final LocalizedString getHeaderText() {
			return headerText;
		}
	}
	
	/**
	 * Subclasses supply the frame and the per-format writers; only exportImage has a default body,
	 * which picks its own save location.
	 */
	public static abstract class AbstractExportExecutor extends SubpanelExecutor<ExportSubpanel> {
		@Override
		protected void doExecute(ExportSubpanel subpanel, Map<String, Object> options)
				throws Exception {
			
			// Both keys are written by getOptions and the button listener; if either is missing,
			// the method fails with NullPointerException before any dialog opens.
			String type = (String)options.get("type");
			String dest = (String)options.get("dest");
			if(type == null) {
				throw new NullPointerException();
			}
			if(dest == null) {
				throw new NullPointerException();
			}
			
			boolean isHTML = Type.HTML.type.equals(type);
			boolean isEPUB = Type.EPUB.type.equals(type);
			boolean isPDF = Type.PDF.type.equals(type);
			boolean isImage = Type.IMAGE.type.equals(type);
			boolean isMovie = Type.MOVIE.type.equals(type);
			// getOptions sets this to true for IMAGE and HTML and to false for every other type.
			boolean isDirectory = Accessory.getBoolean(options, "is.directory", false);
			boolean isFTP = "ftp".equals(dest);
			boolean isK12Share = "k12share".equals(dest);
			boolean isLocal = "local".equals(dest);
			
			final ApplicationFrame<?> appFrame = getApplicationFrame();
			DocumentEditor docEditor = appFrame.getDocumentEditor();
			final String docName = docEditor.getName();
			String ext = (String)options.get("file.extension");
			IOLocation saveLoc = null;
			// For FTP the remote dialog picks the target first. A zipped HTML export saves one
			// file named docName + ".zip", an unzipped one saves into a directory, and other types
			// save a single file such as "Story.pdf".
			if(isFTP) {
				FTPFileDialog fd = new FTPFileDialog(appFrame);
				if(isHTML) {
					if(Accessory.getBoolean(options, HTMLSavePane.HTMLAccessory.KEY_ZIP, false)) {
						fd.setDirectory(false);
						fd.setSaveName(docName + ".zip");
					}
					else {
						fd.setDirectory(true);
					}
				}
				else {
					fd.setDirectory(false);
					fd.setSaveName(docName + "." + ext);
				}
				fd.pack();
				fd.setVisible(true);
				// A null result means the dialog closed without a choice; the
				// UserCancelledException leaves doExecute before any export starts.
				FTPCommons remote = (FTPCommons)fd.getResult();
				if(remote == null) {
					throw new UserCancelledException();
				}
				else {
					// isDirectory is read back after the dialog closes, so a directory choice
					// gives a location without a file name.
					if(fd.isDirectory()) {
						saveLoc = new FTPLocation(remote);
					}
					else {
						saveLoc = new FTPLocation(remote, fd.getSaveName());
					}
				}
			}

			// images pick their own location in exportImage()
			if(saveLoc == null && !isImage) {
				// Reached for the local and k12share destinations of non-image types, since the
				// FTP branch has already set saveLoc; image exports reach the runnable with
				// saveLoc still null.
				WindowManager.preparingDialog();
				saveLoc = showDialog(options, type, isDirectory, dest);
				if(saveLoc == null) {
					// cancelled
					throw new UserCancelledException();
				}
			}
				
			// pass this onto the final export method
			class ExportRunnable implements Runnable {
				/**
				 * Copies of the chosen values, so the runnable can run on another thread after
				 * doExecute has returned.
				 */
				String type;
				IOLocation saveLoc;
				ExportSubpanel subpanel;
				Map<String, Object> options;
				ApplicationFrame<?> appFrame;
				
				public ExportRunnable(ApplicationFrame<?> appFrame, String type,
						IOLocation saveLoc, ExportSubpanel subpanel, Map<String, Object> options) {
					this.type = type;
					this.saveLoc = saveLoc;
					this.subpanel = subpanel;
					this.options = options;
					this.appFrame = appFrame;
				}
				
				/**
				 * Canvases are fully loaded before the dispatch. Any failure inside the try,
				 * including UserCancelledException from exportImage or IllegalStateException for
				 * an unknown type, is printed and swallowed, so it never reaches the caller of
				 * doExecute.
				 */
				@Override
				public void run() {
					
					appFrame.loadCanvasesFully(null);
					
					try {
						boolean isHTML = Type.HTML.type.equals(type);
						boolean isEPUB = Type.EPUB.type.equals(type);
						boolean isPDF = Type.PDF.type.equals(type);
						boolean isImage = Type.IMAGE.type.equals(type);
						boolean isMovie = Type.MOVIE.type.equals(type);
						
						if(isHTML) {
							exportHTML(saveLoc, subpanel, options);
						}
						else if(isEPUB) {
							exportEPUB(saveLoc, subpanel, options);
						}
						else if(isPDF) {
							exportPDF(saveLoc, subpanel, options);
						}
						else if(isMovie) {
							exportMovie(saveLoc, subpanel, options);
						}
						else if(isImage) {
							exportImage(saveLoc, subpanel, options);
						}
						else {
							throw new IllegalStateException();
						}
					}
					catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}

			Runnable exportRunnable = new ExportRunnable(appFrame, type, saveLoc, subpanel, options);

			// Off the event dispatch thread the export runs inline, so doExecute returns only
			// after the export method finishes; the location dialogs above have already run on the
			// calling thread in both cases.
			if(SwingUtilities.isEventDispatchThread()) {
				// keep the export off the event dispatch thread
				Thread exportThread = new Thread(exportRunnable, "ExportSubpanel.doExecute");
				exportThread.start();
			}
			else {
				exportRunnable.run();
			}
		}
		
		/**
		 * Returns the location the user chose, or null on cancel, which doExecute turns into
		 * UserCancelledException. The name falls back to a localized default when it is empty, and
		 * the title comes from "dialog.title" or is formatted from the extension.
		 */
		private IOLocation showDialog(Map<String, Object> options, String type, boolean isDirectory, String dest) {
			
			boolean isHTML = Type.HTML.type.equals(type);
			boolean isPDF = Type.PDF.type.equals(type);
			boolean isImage = Type.IMAGE.type.equals(type);
			boolean isFTP = "ftp".equals(dest);
			boolean isK12Share = "k12share".equals(dest);
			boolean isLocal = "local".equals(dest);
			
			final ApplicationFrame<?> appFrame = getApplicationFrame();
			DocumentEditor docEditor = appFrame.getDocumentEditor();
			String name = docEditor.getName();
			if(name == null || name.length() == 0) {
				name = Strings.Get("HTMLWriter.DefaultPublishName");
			}
			String ext = (String)options.get("file.extension");
			if(ext == null)  {
				ext = "";
			}
			
			// Only the HTML branch uses a project type, and it replaces this value with
			// "share.html".
			String projectType = "share." + ext;
			
			String dialogTitle = null;
			if(options.get("dialog.title") != null) {
				dialogTitle = (String)options.get("dialog.title");
			}
			if(dialogTitle == null && ext != null) {
				dialogTitle = Strings.Get("SaveAsDialogTitle", ext);
			}
			else if(dialogTitle == null) {
				dialogTitle = "";
			}

			T4LSaveLocationPane savePane = null;
			// For HTML, a local save uses the extension "zip" only when the zip option is set and
			// otherwise "", meaning a folder; remote HTML always uses "". Non-HTML types get a
			// generic pane with NovelSavePaneUI, and the remote branch below casts the pane's UI
			// to that class.
			if(isHTML) {
				if(isLocal) {
					ext = "";
					if(Accessory.getBoolean(options, HTMLSavePane.HTMLAccessory.KEY_ZIP, false)) {
						ext = "zip";
					}
				}
				else {
					ext = "";
				}
				projectType = "share.html";
				savePane = new HTMLSavePane(appFrame, docEditor, ext, projectType);
			}
			else {
				savePane = new T4LSaveLocationPane(appFrame, ext);
				savePane.setUI(new NovelSavePaneUI(savePane));
			}
			savePane.setSaveName(name);
			savePane.setDirectory(isDirectory);
			
			IOLocation loc = null;
			if(isLocal) {
				if(savePane != null) {
					savePane.putClientProperty("sidebarPreferenceKey", "default.sidebar.loc");
				}
				File file = null;
				
				// Without roaming preferences the save pane is used; otherwise
				// "export.useNovelDialog" decides, and it defaults to true on Windows and false
				// elsewhere.
				boolean useNovelDialog = true;
				if(PreferenceManager.roaming == null) {
					useNovelDialog = Boolean.TRUE;
				}
				else {
					// allow overriding in the preferences file
					useNovelDialog = PreferenceManager.roaming.getBoolean("export.useNovelDialog", OSTricks.usingWindows);
				}
				
				// Native dialogs are used when Sandbox is active or the preference is off. HTML
				// and directory exports ask for a folder, except on Mac, where a save-file dialog
				// is used and an empty extension is passed as null; other types use a save-file
				// dialog with the extension.
				if(Sandbox.isActive() || !useNovelDialog) {
					if(isHTML || isDirectory) {
						if(OSTricks.usingMac) {
							file = MiscFileDialog.saveFileDialog(null, appFrame, dialogTitle, name, ext.isEmpty()?null:ext);								
						}
						else {
							file = MiscFileDialog.saveFolderDialog(null, appFrame, dialogTitle, name);								
						}
					}
					else {
						file = MiscFileDialog.saveFileDialog(null, appFrame, dialogTitle, name, ext);
					}
				}
				else {
					loc = savePane.showDialog(appFrame, dialogTitle);
				}

				
				// Both values are null only when the chosen dialog was cancelled.
				if(file != null || loc != null) {
					// local
				}
				else {
					return null;
				}

				// The native dialogs return a File, which is wrapped so that both paths return an
				// IOLocation.
				if(file != null) {
					loc = new FileLocation(file);
				}
			}
			else {
				// The remote branch hides the browse button and the navigation row and limits the
				// sidebar to the location type matching dest. If the pane does not show k12share
				// after being asked to, it returns null as if the user had cancelled.
				savePane.setShowsK12Share(true);
				if(savePane.getShowsK12Share() == false) {
					return null;
				}
				NovelSavePaneUI novelUI = (NovelSavePaneUI)savePane.getUI();
				novelUI.setBrowseButtonVisible(false);
				NovelSidebar sidebar = novelUI.getSidebar();
				if(isK12Share) {
					sidebar.setSidebarLocationTypes(new Class[] { K12ShareSidebarLocation.class });
				}
				else if(isFTP) {
					sidebar.setSidebarLocationTypes(new Class[] { FTPSidebarLocation.class });
				}
				novelUI.setNavigationRowVisible(false);
				loc = savePane.showDialog("publishDialog.type", appFrame, dialogTitle);
			}
			return loc;
		}
		
		/**
		 * The export methods receive the location chosen in doExecute and run inside
		 * ExportRunnable, on a new thread when doExecute was called on the event dispatch thread.
		 */
		public abstract ApplicationFrame<?> getApplicationFrame();
		public abstract void exportHTML(IOLocation dest, ExportSubpanel subpanel, Map<String, Object> options);
		public abstract void exportEPUB(IOLocation dest, ExportSubpanel subpanel, Map<String, Object> options);
		public abstract void exportPDF(IOLocation dest, ExportSubpanel subpanel, Map<String, Object> options);
		public abstract void exportMovie(IOLocation dest, ExportSubpanel subpanel, Map<String, Object> options);
		/**
		 * doExecute passes dest as null for images, so this method picks its own directory. A
		 * cancel throws UserCancelledException, which ExportRunnable catches and prints.
		 */
		public void exportImage(IOLocation dest, ExportSubpanel subpanel, Map<String, Object> options) {
			final ApplicationFrame<?> appFrame = getApplicationFrame();
			WindowManager.preparingDialog();
			ImageSaveLocationPane d = new ImageSaveLocationPane(appFrame, appFrame.getDocumentEditor(), false);
			d.setDirectory(true);
			
			if(Sandbox.isActive()) {
				// A one-element array lets the anonymous Runnable hand the chosen file back, since
				// it can only capture final locals.
				final File[] file = new File[1];
				MiscAWT.runInEventDispatchThread(true, new Runnable() {
					public void run() {
						if(OSTricks.usingMac) {
							file[0] = MiscFileDialog.saveFileDialog(null, appFrame,
									Strings.Get("WebBlenderProjectMenu.exportSubpanel.imageDialogTitle"),
									appFrame.getDocumentEditor().getName(),
									null);								
						}
						else {
							file[0] = MiscFileDialog.saveFolderDialog(null, appFrame,
									Strings.Get("WebBlenderProjectMenu.exportSubpanel.imageDialogTitle"),
									appFrame.getDocumentEditor().getName());								
						}
					}
				});
				
				if(file[0] == null) {
					throw new UserCancelledException();
				}
				// On the sandbox path the pane is saved to the natively chosen folder; on the
				// other path a non-null result from showDialog is taken as success.
				d.save(new FileLocation(file[0]), "publishDialog.type");
			}
			else {
				if (d.showDialog("publishDialog.type") == null) {
					// cancelled
					throw new UserCancelledException();
				}
			}
		}
	}

	/**
	 * Only the types for which createAccessory returned non-null appear as keys; updateControls
	 * resets these entries and getOptions saves them.
	 */
	Map<Type, Accessory> accessories = new HashMap<>();
	/**
	 * Holds only the global accessory and is added to the layout only when a global accessory
	 * exists.
	 */
	protected DecoratedPanel accessoryPanel = new DecoratedPanel();
	Accessory globalAccessory;
	SubpanelExecutor<ExportSubpanel> executor;
	
	/**
	 * The next free GridBagLayout row. addRow advances it by four per format and by one more for
	 * each separator.
	 */
	private int gridy = 0;
	
	/**
	 * Separators go between rows but not after the last. For three types, the rows take grid rows
	 * 0–3, 5–8 and 10–13, the separators sit at 4 and 9, and gridy ends at 14. The filler placed
	 * after them has weighty 1, so it absorbs extra height and keeps the rows at the top.
	 */
	public ExportSubpanel(SubpanelExecutor<ExportSubpanel> executor, Type[] exportTypes) {
		
		this.setLayout(new GridBagLayout());
		
		for(int i = 0; i < exportTypes.length; i++) {
			addRow(exportTypes[i], i < exportTypes.length - 1);
		}
		
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = gridy;
		c.weightx = 1;
		c.weighty = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = 1;
		
		// The base createAccessory returns null for a null type, so a global accessory exists only
		// when a subclass overrides it.
		globalAccessory = createAccessory(null);
		if(globalAccessory != null) {
			Inspector.standardize(globalAccessory);
			c.gridy++;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(10, 10, 10, 10);
			accessoryPanel.add(globalAccessory);
			add(accessoryPanel, c);			
		}
		JPanel fluff = new JPanel();
		fluff.setOpaque(false);
		c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy++;
		this.add(fluff, c);
		
		setOpaque(true);
		
		// updateControls walks the components added above, so it must run after the rows are
		// built; a null executor throws here after the layout already exists.
		setExecutor(executor);
		updateControls();
		
		accessoryPanel.setShadowAngle((float)(Math.PI/2));
		accessoryPanel.setShadowMaxBlend(.08f);
		accessoryPanel.setHighlightMaxBlend(.08f);
		accessoryPanel.setShadowStrokeCount(2);
		accessoryPanel.setHighlightStrokeCount(2);
		accessoryPanel.setCornerSize(4);
		// An alpha of 51 on black gives 0x33000000, a border about 20% opaque (51/255 = 0.2).
		accessoryPanel.setBorderPaint(new Color(51 << 24 | 0, true));
		// The panel background blended 5% toward black.
		accessoryPanel.setBackground(DecoratedPanel.blendColors(UIManager.getColor("Panel.background"), Color.black, .05f));

	}
	
	/**
	 * Reading an empty map makes each accessory fall back to its defaults; EPUBAccessory keeps the
	 * user's last choice. Only children with a "type" client property, which are the destination
	 * buttons, are considered. For example, an EPUB row's ftp button stays hidden even when FTP is
	 * enabled, because getDestinationOptions drops ftp for EPUB.
	 */
	public void updateControls() {
		
		Map<String, Object> emptyMap = new HashMap<>();
		if(globalAccessory != null) {
			globalAccessory.read(emptyMap);
		}
		Iterator<Type> iter = accessories.keySet().iterator();
		while(iter.hasNext()) {
			Type key = iter.next();
			Accessory accessory = accessories.get(key);
			accessory.read(emptyMap);
		}

		for(int i = 0; i < this.getComponentCount(); i++) {
			Component c = this.getComponent(i);
			if(c instanceof JComponent) {
				JComponent jc = (JComponent)c;
				Type exportType = (Type)jc.getClientProperty("type");
				if(exportType == null) {
					continue;
				}
				// control the button visibility
				Set<String> supportedDestinations = getDestinationOptions(exportType);
				if(isButtonType(c, "ftp")) {
					c.setVisible(FTPPreference.isEnabled() && supportedDestinations.contains("ftp"));
				}
				else if(isButtonType(c, "k12share")) {
					c.setVisible(K12SharePreference.isEnabled() && supportedDestinations.contains("k12share"));
				}
				else if(isButtonType(c, "local")) {
					c.setVisible(supportedDestinations.contains("local"));				}
			}
		}
		
	}

	/**
	 * Rejecting null guarantees that the button listener's getExecutor().execute always has a
	 * target.
	 */
	public void setExecutor(SubpanelExecutor<ExportSubpanel> e) {
		if(e == null) {
			throw new NullPointerException();
		}
		executor = e;
	}
	public SubpanelExecutor<ExportSubpanel> getExecutor() {
		return executor;
	}
	
	public Accessory getGlobalAccessory() {
		return globalAccessory;
	}

	/**
	 * HTML gets an HTMLAccessory with the zip option and EPUB gets an EPUBAccessory; other types
	 * and null get none. It is called once per row and once with null for the global accessory,
	 * and subclasses may override it.
	 */
	protected Accessory createAccessory(Type exportType) {
		if(Type.HTML.equals(exportType)) {
			return new HTMLSavePane.HTMLAccessory(false, HTMLSavePane.HTMLAccessory.Options.ZIP_AVAILABLE);
		}
		if(exportType == Type.EPUB) {
			return new EPUBAccessory();
		}
		return null;
	}
	
	/**
	 * The icon spans four grid rows in column 0. The header, the description and the optional
	 * accessory stack in column 1, and each button takes its own column spanning four rows.
	 */
	void addRow(final Type exportType, boolean addSeparator) {

		JLabel iconLabel = new JLabel();
		LocalizedLabel headerLabel = new LocalizedLabel();
		LocalizedTextArea descriptionTextArea = new LocalizedTextArea();
		LocalizedButton computerButton = new LocalizedButton("WebBlenderProjectMenu.exportSubpanel.computerButton");
		LocalizedButton k12ShareButton = new LocalizedButton("WebBlenderProjectMenu.exportSubpanel.k12ShareButton");
		LocalizedButton ftpButton = new LocalizedButton("WebBlenderProjectMenu.exportSubpanel.ftpButton");
		
		// These client properties are the only link from a button to its destination and format;
		// isButtonType, updateControls and the listener all read them.
		computerButton.putClientProperty("dest", "local");
		k12ShareButton.putClientProperty("dest", "k12share");
		ftpButton.putClientProperty("dest", "ftp");
		
		computerButton.putClientProperty("type", exportType);
		k12ShareButton.putClientProperty("type", exportType);
		ftpButton.putClientProperty("type", exportType);
		
		if(OSTricks.usingMac) {
			computerButton.setUI(new GradientButtonUI());
			k12ShareButton.setUI(new GradientButtonUI());
			ftpButton.setUI(new GradientButtonUI());
		}
		
		iconLabel.setIcon(exportType.getIcon());
		headerLabel.setText(exportType.getHeaderText());
		descriptionTextArea.setText(getDescription(exportType));
		
		GridBagConstraints c = new GridBagConstraints();
		
		c.gridx = 0;
		c.gridy = gridy;
		c.weightx = 0;
		c.weighty = 0;
		c.insets = new Insets(12, 12, 12, 12);
		c.gridheight = 4;
		c.anchor = GridBagConstraints.CENTER;
		add(iconLabel, c);

		c.insets = new Insets(5, 5, 5, 5);
		c.gridx++;
		c.gridheight = 1;
		c.anchor = GridBagConstraints.WEST;
		add(headerLabel, c);
		
		
		c.gridy++;
		c.insets = new Insets(0, 5, 5, 5);
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(descriptionTextArea, c);
		
		Accessory accessory = createAccessory(exportType);
		if(accessory != null) {
			accessories.put(exportType, accessory);
			c.gridy++;
			add(accessory, c);
		}

		c.insets = new Insets(5, 5, 5, 5);
		c.fill = GridBagConstraints.NONE;
		c.gridheight = 4;
		
		// Each button has 15 pixels of right inset, and the ftp button has 30 to end the row.
		c.insets.right = 15;
		c.gridx++;
		c.gridy = gridy;
		
		c.weightx = 0;
		add(computerButton, c);

		c.gridx++;

		add(k12ShareButton, c);

		c.gridx++;
		c.insets.right = 30;

		add(ftpButton, c);
		
		// Each row takes four grid rows whether or not it has an accessory.
		gridy += 4;
		if(addSeparator) {
			c.weightx = 1;
			c.gridx = 0;
			c.gridy = gridy;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(0, 0, 0, 0);
			c.gridheight = 1;
			add(new JSeparator(), c);
			gridy++;
		}
		
		// The description copies the header's plain font before the header is made bold; if this
		// were done after the next two lines, the description would be bold too.
		descriptionTextArea.setFont(headerLabel.getFont());
		headerLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD));
		descriptionTextArea.setWrapStyleWord(true);
		descriptionTextArea.setOpaque(false);
		descriptionTextArea.setEditable(false);
		computerButton.setIcon(EXPORT_COMPUTER_ICON);
		k12ShareButton.setIcon(EXPORT_K12SHARE_ICON);
		ftpButton.setIcon(EXPORT_FTP_ICON);
		computerButton.setHorizontalTextPosition(SwingConstants.CENTER);
		k12ShareButton.setHorizontalTextPosition(SwingConstants.CENTER);
		ftpButton.setHorizontalTextPosition(SwingConstants.CENTER);
		computerButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		k12ShareButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		ftpButton.setVerticalTextPosition(SwingConstants.BOTTOM);
		

		// Each click builds a fresh options map for this row's type and adds the clicked button's
		// destination. Any exception, including one from the executor, is printed rather than
		// shown.
		ActionListener actionListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				try {
					Map<String, Object> options = getOptions(exportType);
					Component src = (Component)e.getSource();
					if(isButtonType(src, "local")) {
						options.put("dest", "local");
					}
					else if(isButtonType(src, "k12share")) {
						options.put("dest", "k12share");
					}
					else if(isButtonType(src, "ftp")) {
						options.put("dest", "ftp");
					}
					else {
						throw new RuntimeException("unrecognized source: " + e.getSource());
					}
					getExecutor().execute(ExportSubpanel.this, options);
				}
				catch(Exception e2) {
					e2.printStackTrace();
				}
			}
		};
		computerButton.addActionListener(actionListener);
		k12ShareButton.addActionListener(actionListener);
		ftpButton.addActionListener(actionListener);
		
		DialogFooter.normalizeButtons(new JButton[] {
				computerButton,
				k12ShareButton,
				ftpButton
		});
		
	}

	/**
	 * Returns false for non-JComponents and for components without a "dest" property, since
	 * destType.equals(null) is false.
	 */
	protected boolean isButtonType(Component component,	String destType) {
		if(component instanceof JComponent == false) {
			return false;
		}
		JComponent jc = (JComponent)component;
		Object type = jc.getClientProperty("dest");
		return destType.equals(type);
	}

	/**
	 * The type's accessory saves first and the global accessory second, so the global value wins
	 * on a duplicate key; the enum fields then overwrite "type", "dialog.title" and
	 * "file.extension". For PDF this gives type "pdf", the localized PDF title, extension "pdf"
	 * and is.directory false.
	 */
	public Map<String, Object> getOptions(Type exportType) {
		Map<String, Object> options = new HashMap<>();
		
		Accessory accessory = accessories.get(exportType);
		if(accessory != null) {
			accessory.save(options);
		}
		if(globalAccessory != null) {
			globalAccessory.save(options);
		}
		
		if(exportType != null) {
			options.put("type", exportType.type);
			if(exportType.dialogTitle != null) {
				options.put("dialog.title", exportType.dialogTitle.getLocalizedText());
			}
			// The key is written even when the extension is null (IMAGE, MOVIE), and the executor
			// treats a null value as absent.
			options.put("file.extension", exportType.fileExtension);
		}
		
		boolean isDirectory = (exportType == Type.IMAGE || exportType == Type.HTML);
		options.put("is.directory", isDirectory);

		return options;
	}
	
	/**
	 * Starts from all three destinations and drops those whose preference is not supported.
	 * updateControls also requires isEnabled, so a button shows only when both hold.
	 */
	protected Set<String> getDestinationOptions(Type exportType) {
		Set<String> s = new HashSet<>();
		s.add("k12share");
		s.add("local");
		s.add("ftp");
		if(!K12SharePreference.isSupported()) {
			s.remove("k12share");
		}
		if(!FTPPreference.isSupported()) {
			s.remove("ftp");
		}
		
		// images and ePubs can only be saved locally
		if(Type.IMAGE.equals(exportType) || Type.EPUB == exportType) {
			s.remove("k12share");
			s.remove("ftp");
		}
		
		return s;
	}
	
	/**
	 * Each type maps to its own description resource key; an unknown type gets an empty key.
	 */
	protected LocalizedString getDescription(Type exportType) {
		
		if(Type.HTML.equals(exportType)) {
			return new LocalizedString.Basic("ExportSubpanel.exportHTML.descriptionText");
		}
		if(Type.EPUB == exportType) {
			return new LocalizedString.Basic("ExportSubpanel.exportEPUB.descriptionText");
		}
		if(Type.PDF.equals(exportType)) {
			return new LocalizedString.Basic("ExportSubpanel.exportPDF.descriptionText");
		}
		if(Type.IMAGE.equals(exportType)) {
			return new LocalizedString.Basic("ExportSubpanel.exportImages.descriptionText");
		}
		if(Type.MOVIE.equals(exportType)) {
			return new LocalizedString.Basic("ExportSubpanel.exportVideo.descriptionText");
		}
		return new LocalizedString.Basic("");
	}

	/**
	 * A single cover checkbox. Its state is mirrored in a client property under KEY_COVER, so
	 * after the user ticks it, a later read from an empty map uses the stored TRUE as the default
	 * instead of resetting it to false.
	 */
	public static class EPUBAccessory extends Accessory {
		
		public static String KEY_COVER = "epub.create.cover";
		private static final long serialVersionUID = 1L;
		private JPanel fluff = new JPanel();
		private LocalizedCheckBox createCover = new LocalizedCheckBox("ExportSubpanel.epubCreateCover");

		public EPUBAccessory() {
			setLayout(new GridBagLayout());
			
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0; c.gridy = 0;
			c.weightx = 0; c.weighty = 1;
			add(createCover, c);
			
			c.gridx++;
			c.weightx = 1;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(3, 3, 3, 3);
			c.fill = GridBagConstraints.HORIZONTAL;
			add(fluff, c);

			createCover.setOpaque(false);
			fluff.setOpaque(false);
			
			ActionListener actionListener = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					putClientProperty(KEY_COVER, createCover.isSelected());
				}
			};
			createCover.addActionListener(actionListener);
			
			// Sets the checkbox from the client property, or false when it is absent, and stores
			// the result back.
			read(null);
		}

		@Override
		public void read(Map<String, Object> source) {
			Boolean defaultValue = (Boolean)getClientProperty(KEY_COVER);
			if(defaultValue == null) {
				defaultValue = Boolean.FALSE;
			}
			createCover.setSelected(getBoolean(source, KEY_COVER, defaultValue));
			putClientProperty(KEY_COVER, createCover.isSelected());
		}

		@Override
		public void save(Map<String, Object> dest) {
			// A hidden checkbox always saves false, even if it is selected.
			dest.put(KEY_COVER, createCover.isVisible() && createCover.isSelected());
		}
	}
}

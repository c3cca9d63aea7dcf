package com.t4l.doc.swing;

import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.awt.action.SetFillAction;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.collaboration.local.LoopbackCollaborationGroup;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentFileExtension;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.collaboration.CollaborationClient;
import com.t4l.error.ErrorManager;
import com.t4l.export.MyK12ShareLocationPane;
import com.t4l.export.MyK12ShareLocationPaneUI;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.importFiles.DocumentPage;
import com.t4l.importFiles.ImportFilter;
import com.t4l.importFiles.PageImporter;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.ResourceMenuItem;
import com.t4l.io.location.CollaborationLocation;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.Pics4LearningLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.io.location.cloud.swing.SimpleK12ShareLocationPane;
import com.t4l.math.UnitConversion;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.ApplicationLibraryPreference;
import com.t4l.prefs.general.CollaborationPreference;
import com.t4l.prefs.general.FTPPreference;
import com.t4l.prefs.general.GoogleDrivePreference;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.prefs.general.PrintHandlingPreference;
import com.t4l.prefs.general.TooltipsPreference;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.warning.WarningContainer;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetUnitsAction;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualPathControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultTreeModel;

/**
 * The window of one document of type T: its editors (one at a time, through its
 * {@link #getDocumentManager() document manager}), the selection, undo and the clipboard
 * commands, opening and closing, the window's long tasks, preferences and the collaboration
 * commands. Every ApplicationFrame that has not been disposed counts as an open window
 * ({@link #count()}).
 */
public abstract class ApplicationFrame<T extends DocumentNode> extends JFrame implements Localizable {
	private static final long serialVersionUID = 1L;

	/** A file the Mac launcher writes, naming the files to open at start one a line. */
	public static final String OSX_LAUNCH_FILELIST = System.getProperty("java.io.tmpdir") + File.separator + "osx_launch_filelist.txt";
	/** A transient value of a new window's blank document: a window showing it untouched takes the next file opened. */
	public static final String DEFAULT_EMPTY_DOC = "ApplicationFrame.defaultEmptyDocument";
	/** The roaming preference key of the folder pages were last imported from. */
	private static final String IMPORT_FOLDER_KEY = "ApplicationFrame.importFolder";
	/** The property every window fires once the user has saved new preferences. */
	public static final String PREFERENCE_UPDATE_PROPERTY = "ApplicationFrame.preferencesUpdated";
	/** Roaming preference keys: whether the handles of each kind are shown. */
	public static final String PREF_KEY_NODE_HANDLES = "handles.node", PREF_KEY_FILL_HANDLES = "handles.fill",
			PREF_KEY_TRANSFORM_HANDLES = "handles.transform", PREF_KEY_ANIMATION_HANDLES = "handles.animation";

	/** Where canvases are added. */
	public enum CanvasAdditionMode {
		/** After the canvas shown. */
		MODE_DEFAULT
	}

	/** Where pages to import come from. */
	public enum ImportDocumentSource {
		UNKNOWN, FILE, K12SHARE, COLLABORATION, PICS4LEARNING
	}

	/**
	 * Copy-on-write, so showPreferences can walk the windows while one of them is disposed.
	 */
	private static final List<ApplicationFrame<?>> openFrames = new CopyOnWriteArrayList<ApplicationFrame<?>>();

	protected DocumentManager documentManager;
	/** Shares the document with its collaboration group (made by each subclass's loadDocument). */
	protected CollaborationClient collaborationService;
	/** Holds the view of the document shown. */
	protected final JPanel workspaceContainer = new JPanel(new BorderLayout());
	/** Document order: a node before its children, children in their order. */
	protected Comparator<DocumentNode> selectionComparator = new Comparator<DocumentNode>() {
		// Compares the index paths from the root one step at a time. A node at [0, 2] comes before
		// [0, 2, 1], which comes before [0, 3]. The indices are small and never negative, so
		// subtracting them cannot overflow.
		public int compare(DocumentNode a, DocumentNode b) {
			List<Integer> pa = path(a), pb = path(b);
			for (int i = 0; i < pa.size() && i < pb.size(); i++) {
				int d = pa.get(i) - pb.get(i);
				if (d != 0)
					return d;
			}
			// When one path is the start of the other, the shorter one comes first, so an ancestor
			// sorts before its descendants and a root before everything else.
			return pa.size() - pb.size();
		}

		private List<Integer> path(DocumentNode n) {
			List<Integer> p = new ArrayList<Integer>();
			// Built from the node upward, each index inserted at the front. A root gives an empty
			// path.
			for (DocumentNode c = n; c.getParent() != null; c = c.getParent())
				p.add(0, c.getParent().getIndex(c));
			return p;
		}
	};

	private final String baseTitle;
	private volatile CollaborationGroup collaborationGroup;
	private final SelectionDelegate selectionDelegate = new SelectionDelegate();
	private final FeedbackManager feedbackManager = new FeedbackManager();
	private final List<TaskDescription> tasks = new CopyOnWriteArrayList<TaskDescription>();
	private final WarningContainer warningContainer = new WarningContainer();
	private final List<PropertyChangeListener> panelListeners = new CopyOnWriteArrayList<PropertyChangeListener>();
	private Component shownPanel;
	private final JPanel mainPanel = new JPanel(new BorderLayout());
	private final Map<String, Component> mainPanelComponents = new HashMap<String, Component>();
	private String mode;

	/**
	 * The current editor's repaintable is looked up on every call, so whoever keeps this delegate
	 * follows every change of editor.
	 */
	private final Repaintable repaintableDelegate = new Repaintable() {
		public Rectangle getBounds(Object[] items) {
			Repaintable r = getRepaintable();
			return r == null ? null : r.getBounds(items);
		}

		public void repaint(Rectangle rect) {
			Repaintable r = getRepaintable();
			if (r != null)
				r.repaint(rect);
		}

		public void repaintAll() {
			Repaintable r = getRepaintable();
			if (r != null)
				r.repaintAll();
		}
	};

	public ApplicationFrame() {
		this("");
	}

	public ApplicationFrame(String title) {
		super(title);
		baseTitle = title;
		// Counted from construction until dispose. A window that is never disposed stays counted.
		openFrames.add(this);
		// A manager of one editor at a time: show opens a second document in a new window.
		documentManager = new SimpleDocumentManager(this);
		documentManager.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				editorChanged();
			}
		});
		// the menus and buttons follow the selection and every change of the document
		selectionDelegate.addChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel m, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
				updateControlsLater();
			}
		});
		documentManager.addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				updateControlsLater();
			}
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Only when the close operation is DO_NOTHING_ON_CLOSE does this listener close
				// the window. A cancelled close leaves it open.
				if (getDefaultCloseOperation() == DO_NOTHING_ON_CLOSE && doClose(true)) {
					dispose();
					// Closing the last window ends the program, except on the Mac, where it keeps
					// running with no windows.
					if (count() == 0 && !System.getProperty("os.name").startsWith("Mac"))
						System.exit(0);
				}
			}
		});
	}

	private boolean controlsUpdatePending;

	/** Brings the controls up to date once the events queued now are handled (once for many calls). */
	private void updateControlsLater() {
		// Many changes before the queued update runs cost a single updateControls.
		if (controlsUpdatePending)
			return;
		controlsUpdatePending = true;
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// The flag is cleared before updating, so a change made during the update queues
				// another one.
				controlsUpdatePending = false;
				updateControls();
			}
		});
	}

	/** The number of application windows open. */
	public static int count() {
		return openFrames.size();
	}

	@Override
	public void dispose() {
		openFrames.remove(this);
		super.dispose();
	}

	/** The first time it shows, a window fills the screen's usable area (setVisible comes here too). */
	@Override
	@SuppressWarnings("deprecation")
	public void show() {
		// Only the first showing sets the bounds. Later showings keep whatever the user made them.
		if (!placed) {
			placed = true;
			// The maximum window bounds leave out the taskbars and the menu bar.
			setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
			validate();
		}
		super.show();
	}

	private boolean placed;

	// ---- the document ----

	/** A new window showing the document. */
	public abstract ApplicationFrame<T> createNewInstance(T documentRoot, OpenDocumentJob job);

	/**
	 * Shows the document (a new blank one when null) in this window.
	 * 
	 * @return false if this window already shows a document
	 */
	public abstract boolean loadDocument(T document, OpenDocumentJob job);

	/** The document a file held, in this program's own form; null if this program can't show it. */
	public abstract T convertNodeToApplicationFormat(DocumentNode node, String name, OpenDocumentJob job);

	/** Takes the document away from this window, without asking. */
	protected abstract void closeProject();

	/** The file names of this program's documents. */
	public abstract DocumentFileExtension getDocumentFileExtension();

	public abstract Inspector getInspector();

	public abstract LocalizedMenu getObjectMenu();

	/** The tree of the document's nodes, or null if the window shows none. */
	public abstract DefaultTreeModel getTreeModel();

	public abstract boolean supportsTabbedDocuments();

	public abstract boolean usesMagnificationSlider();

	/** Something was dropped where no document is shown. */
	public abstract void dropOverEmptyWorkspace(Object obj);

	/** Brings every control up to date with the document and the selection. */
	public abstract void updateControls();

	/** Selects every member of the canvas in view. */
	public void selectAll() {
		VisualCanvasPanel p = getVisualCanvasPanel();
		if (p != null)
			p.selectAll();
	}

	/**
	 * Adds the objects taken from the clipboard (members, files, images, URLs, text) to the canvas
	 * shown, in one undoable action.
	 */
	public void pasteObjects(Object[] objects) {
		List<Object> items = new ArrayList<Object>();
		for (Object o : objects) {
			// Strings become text boxes in the style last typed. Null entries are dropped.
			if (o instanceof String) {
				VisualTextBox textBox = new VisualTextBox((String) o, false);
				formatDefaultTextbox(textBox);
				items.add(textBox);
			} else if (o != null) {
				items.add(o);
			}
		}
		try {
			VisualMember[] members = VisualMember.createVisualMember(items, null, this);
			// No point and no centring, so members stay where they are, shrunk to fit, as an undo
			// step of their own.
			add(members, null, AddAction.AddType.PASTED, false, true, false);
		} catch (IOException e) {
			ErrorManager.println(e);
			MessageDialog.showErrorDialog(this, Strings.Get("clipboardReadErrorMessage", com.t4l.Application.getApplicationName()));
		}
	}

	public abstract VisualCanvas createDefaultCanvas();

	/** The preferences the Preferences dialog shows. */
	protected abstract Collection<Preference> getDefinedPreferences();

	/** Called on every window after the user saved new preferences. */
	protected void handlePreferencesUpdate() {
	}

	/** Whether the object menu is the standard one. */
	public boolean useDefaultObjectMenu() {
		return true;
	}

	public boolean isCaptureMode() {
		return false;
	}

	public boolean isRecordAudioMode() {
		return false;
	}

	/** Items the rulers' contextual menu adds, in groups. */
	public JMenuItem[][] getRulerContextualMenuItems() {
		return new JMenuItem[0][];
	}

	/** Whether a file opened here is listed among the recent documents: this program's own files are. */
	public boolean isFileAddedToRecentDocuments(Object source, File file) {
		DocumentFileExtension ext = getDocumentFileExtension();
		// Without an extension, any existing file counts.
		return file != null && file.isFile() && (ext == null || ext.isNative(file));
	}

	public DocumentParser getDocumentParser() {
		return new DocumentParser();
	}

	/** Gathers the warnings of the documents read here, shown once an open completes. */
	public WarningContainer getWarningContainer() {
		return warningContainer;
	}

	/** Reads a document file into its node tree. */
	public DocumentNode parseNewDocument(File file, TaskDescription taskDescription, boolean revert, boolean shouldFinishMonitor)
			throws Exception {
		return getDocumentParser().parse(this, file, taskDescription, revert, shouldFinishMonitor);
	}

	public DocumentManager getDocumentManager() {
		return documentManager;
	}

	/** The editor of the document shown, or null. */
	public DocumentEditor getDocumentEditor() {
		return documentManager == null ? null : documentManager.getSelectedDocumentEditor();
	}

	/** The root of the document shown, or null. */
	@SuppressWarnings("unchecked")
	public T getDocumentNodeRoot() {
		DocumentEditor e = getDocumentEditor();
		return e == null || e.getDocument() == null ? null : (T) e.getDocument().getRoot();
	}

	/** The undo queue of the document shown, or null. */
	public ActionManager getActionManager() {
		DocumentEditor e = getDocumentEditor();
		return e == null ? null : e.getActionManager();
	}

	/** The selection of the document shown; without one, the model that follows the shown document's. */
	public SelectionModel getSelectionModel() {
		DocumentEditor e = getDocumentEditor();
		return e == null ? selectionDelegate : e.getSelectionModel();
	}

	/** A selection model that is always that of the document shown, and tells when it changes. */
	public SelectionModel getSelectionModelDelegate() {
		return selectionDelegate;
	}

	/** The selection, in document order. */
	public DocumentNode[] getSortedSelection() {
		SelectionModel m = getSelectionModel();
		DocumentNode[] s = m == null ? new DocumentNode[0] : m.getSelection();
		// Sorts a copy, so the model's own order, with the leading selection first, is left alone.
		Arrays.sort(s, selectionComparator);
		return s;
	}

	public Repaintable getRepaintable() {
		DocumentEditor e = getDocumentEditor();
		return e == null ? null : e.getRepaintable();
	}

	/** Repaints through whatever view the window shows at the time. */
	public Repaintable getRepaintableDelegate() {
		return repaintableDelegate;
	}

	/** Shows the title of the document, or the program's title when there is none. */
	public void updateFrameTitle() {
		DocumentEditor e = getDocumentEditor();
		if (e != null)
			e.updateFrameTitle();
		else
			setTitle(baseTitle);
	}

	/** The selected editor changed: the workspace, the selection and the views follow it. */
	private void editorChanged() {
		// The editor can change on any thread, but the views are changed only on the event thread.
		MiscAWT.runInEventDispatchThread(false, new Runnable() {
			public void run() {
				DocumentEditor e = getDocumentEditor();
				// The first editor gets a local group of one. It is kept for later editors until
				// the document is released.
				if (e != null && collaborationGroup == null)
					collaborationGroup = new LocalCollaborationGroup();
				selectionDelegate.follow(e == null ? null : e.getSelectionModel());
				Component panel = getVisualCanvasPanel();
				if (panel != shownPanel) {
					// Each listener moves from the old view to the new one, so a listener added
					// once hears every view.
					for (PropertyChangeListener l : panelListeners) {
						if (shownPanel != null)
							shownPanel.removePropertyChangeListener(l);
						if (panel != null)
							panel.addPropertyChangeListener(l);
					}
					workspaceContainer.removeAll();
					if (panel != null)
						workspaceContainer.add(panel, BorderLayout.CENTER);
					shownPanel = panel;
					workspaceContainer.revalidate();
					workspaceContainer.repaint();
				}
				updateFrameTitle();
			}
		});
	}

	/** The view of the document shown, or null. */
	Component getWorkspaceView() {
		return shownPanel;
	}

	/** Hears the property changes of every view of a document this window shows. */
	public void addVCPPropertyChangeListener(PropertyChangeListener l) {
		// Kept for the views to come, and added to the current view at once.
		panelListeners.add(l);
		if (shownPanel != null)
			shownPanel.addPropertyChangeListener(l);
	}

	// ---- opening and closing ----

	/**
	 * Opens a file: in this window when it shows no document (or its untouched blank one), else in
	 * a new one. The Mac launch list opens every file it names. Called on the event thread, the
	 * file is read in the background.
	 */
	public void open(File file) {
		// Compared by absolute path, so any path naming the launch list reads it.
		if (file.getAbsolutePath().equals(new File(OSX_LAUNCH_FILELIST).getAbsolutePath())) {
			for (File f : readLaunchList(file))
				open(f);
			return;
		}
		run(new OpenDocumentJob(this, file, null));
	}

	/**
	 * Opens a document from a location: a file as {@link #open(File)} does, any other location
	 * (a server, a project on the online portal) read through it.
	 */
	public void open(IOLocation location) {
		if (location instanceof FileLocation)
			open(((FileLocation) location).getFile());
		else
			run(new OpenLocationJob(this, location));
	}

	/**
	 * Lets the user choose one of their projects on the online portal and opens the document it
	 * holds.
	 * 
	 * @param suffixes the suffixes of the documents this program opens
	 * @param failureKey the string key of the message shown when the project holds none of them
	 */
	public void openK12Share(String[] suffixes, String failureKey) {
		IOLocation loc = SimpleK12ShareLocationPane.showDialog(this, null);
		// Nothing happens when the user cancels or picks something other than a project.
		if (!(loc instanceof K12ShareProjectLocation))
			return;
		K12ShareProjectLocation project = (K12ShareProjectLocation) loc;
		// Checked before opening, so the user hears at once that the project holds no document of
		// this program.
		if (DocumentParser.findK12ShareDocument(project, suffixes) == null) {
			MessageDialog.showErrorDialog(this, Strings.Get(failureKey));
			return;
		}
		project.setUsePrefix(true);
		open(project);
	}

	/** Shows the user's projects on the online portal, to view and delete them. */
	public void showMyK12ShareDialog() {
		IOLocationFactory.authenticateIfNecessary(this);
		MyK12ShareLocationPane pane = new MyK12ShareLocationPane(true);
		pane.setUI(new MyK12ShareLocationPaneUI(pane, null, MyK12ShareLocationPane.Mode.DIALOG, null, null, true));
		pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Not modal, so the window stays usable while the dialog is open.
		JDialog d = new JDialog(this, Strings.Get("ApplicationFrame.MyK12ShareTitle"), false);
		d.getContentPane().add(pane);
		d.pack();
		d.setLocationRelativeTo(this);
		d.setVisible(true);
	}

	/** What imports pages from other documents into this window's document. */
	public abstract PageImporter getPageImporter();

	/** Whether the media library shows the folder of that key when the user has not chosen. */
	public boolean getMediaLibraryDefaultState(LibraryPanel.Directory key) {
		return true;
	}

	/** The folders this program's media library can show, in order. */
	public LibraryPanel.Directory[] getMediaLibraryKeys() {
		return LibraryPanel.Directory.values();
	}

	/** The text box being typed into in the view, or null. */
	public VisualTextBox getTextBoxInEditingMode() {
		VisualCanvasPanel p = getVisualCanvasPanel();
		return p == null ? null : p.getEditingTextBox();
	}

	public boolean isTextBoxInEditingMode() {
		return getTextBoxInEditingMode() != null;
	}

	/** Imports the pages of a document: of the location, or one the user chooses (location null). */
	public void importPages(ImportDocumentSource source, IOLocation location) {
		importPages(source, location, null);
	}

	/**
	 * Imports the pages of a document into this window's document: of the location, or of one
	 * the user chooses (location null) from the source: a file (in the folder, when given), a
	 * project on the online portal, a collaboration team's document or a Pics4Learning picture.
	 * Called on the event thread, the document is read in the background.
	 */
	public void importPages(ImportDocumentSource source, IOLocation location, File folder) {
		final PageImporter importer = getPageImporter();
		// A location that is given skips the chooser.
		final IOLocation loc = location != null ? location : chooseImport(source, importer, folder);
		if (loc == null)
			return;
		final TaskDescription td = createTaskDescription(Strings.Get("ApplicationFrame.ImportingPages"), loc.getName());
		Runnable r = new Runnable() {
			public void run() {
				try {
					DocumentNode node;
					try {
						node = getDocumentParser().parse(ApplicationFrame.this, loc, td, false, false);
					} finally {
						if (loc instanceof CollaborationLocation)
							((CollaborationLocation) loc).getGroup().leave();
					}
					// An unnamed document takes the location's name.
					if (node.getName() == null)
						node.setName(loc.getName());
					final List<DocumentPage> pages = new ArrayList<DocumentPage>();
					// The whole document is one page, at index 0.
					pages.add(new DocumentPage(new File(loc.getPath()), 0, node));
					MiscAWT.runInEventDispatchThread(true, new Runnable() {
						public void run() {
							importer.importPages(pages, td);
						}
					});
				} catch (UserCancelledException e) {
					// the user stopped it
				} catch (Throwable e) {
					ErrorManager.println(e);
					MessageDialog.showErrorDialog(ApplicationFrame.this, Strings.Get("ApplicationFrame.ImportFailed", loc.getName()));
				} finally {
					// Finished in every case, which removes the task from the window's list.
					td.finish();
				}
			}
		};
		// Reading may be slow, so it never runs on the event thread.
		if (SwingUtilities.isEventDispatchThread())
			new Thread(r, "Import " + loc.getName()).start();
		else
			r.run();
	}

	/** Asks the user for a document to import from the source; null if none was chosen. */
	private IOLocation chooseImport(ImportDocumentSource source, final PageImporter importer, File folder) {
		final ImportFilter filter = importer.getImportFilter();
		switch (source) {
		case K12SHARE:
			return SimpleK12ShareLocationPane.showDialog(this, null);
		case COLLABORATION:
			List<LoopbackCollaborationGroup.PublishedGroup> groups = LoopbackCollaborationGroup.getPublishedGroups();
			if (groups.isEmpty()) {
				MessageDialog.showMessageDialog(this, Strings.Get("ApplicationFrame.NoCollaborationGroups"));
				return null;
			}
			Object group = JOptionPane.showInputDialog(this, Strings.Get("ApplicationFrame.ChooseImportGroupQuestion"),
					Strings.Get(importer.getImportDialogTitle()), JOptionPane.QUESTION_MESSAGE, null, groups.toArray(), groups.get(0));
			return group == null ? null : new CollaborationLocation(
					LoopbackCollaborationGroup.join((LoopbackCollaborationGroup.PublishedGroup) group), group.toString());
		case PICS4LEARNING:
			return chooseFrom(new Pics4LearningLocation(), filter, Strings.Get(importer.getImportDialogTitle()));
		default:
			String last = PreferenceManager.roaming.getString(IMPORT_FOLDER_KEY, SystemConfiguration.mydocuments);
			// A folder that is passed in wins over the one remembered.
			File start = folder != null ? folder : last == null ? null : new File(last);
			File f = MiscFileDialog.openFileDialog(start, this, new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return filter.filter(new FileLocation(new File(dir, name))) != null;
				}
			}, Strings.Get(importer.getImportDialogTitle()));
			if (f == null)
				return null;
			// The folder of the chosen file is remembered for the next import.
			PreferenceManager.roaming.setString(IMPORT_FOLDER_KEY, f.getParent());
			return new FileLocation(f);
		}
	}

	/**
	 * Lets the user choose a document among a location's children (going into folders); null if
	 * the user cancelled.
	 */
	private IOLocation chooseFrom(IOLocation folder, ImportFilter filter, String title) {
		// Each pass lists one folder. A folder that is chosen is entered, and anything else chosen
		// is returned.
		while (true) {
			List<IOLocation> items = new ArrayList<IOLocation>();
			try {
				for (IOLocation c : folder.listChildren(null, null)) {
					// Folders are listed even when the filter refuses them, so the user can go
					// into them.
					if (c.isNavigable() || filter.filter(c) != null)
						items.add(c);
				}
			} catch (IOException e) {
				MessageDialog.showErrorDialog(this, e.getMessage());
				return null;
			}
			JList<IOLocation> list = new JList<IOLocation>(items.toArray(new IOLocation[items.size()]));
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setVisibleRowCount(12);
			if (JOptionPane.showConfirmDialog(this, new JScrollPane(list), title, JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION || list.getSelectedValue() == null)
				return null;
			folder = list.getSelectedValue();
			// Only a location that cannot be entered ends the search.
			if (!folder.isNavigable())
				return folder;
		}
	}

	private static List<File> readLaunchList(File list) {
		List<File> files = new ArrayList<File>();
		try {
			BufferedReader r = new BufferedReader(new FileReader(list));
			try {
				for (String line = r.readLine(); line != null; line = r.readLine()) {
					// Lines are trimmed, and blank lines or files that do not exist are skipped.
					if (line.trim().length() > 0 && new File(line.trim()).exists())
						files.add(new File(line.trim()));
				}
			} finally {
				r.close();
			}
			// The list is deleted once read, so it is not opened again.
			list.delete();
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		return files;
	}

	/** Runs an open job: in the background when called on the event thread, else at once. */
	void run(final OpenDocumentJob job) {
		// A thread per job, named for it.
		if (SwingUtilities.isEventDispatchThread()) {
			Thread t = new Thread("Open " + job.getName()) {
				public void run() {
					open(job);
				}
			};
			t.start();
		} else {
			open(job);
		}
	}

	private void open(final OpenDocumentJob job) {
		TaskDescription td = createTaskDescription(Strings.Get("ApplicationFrame.LoadingFileProgressMessage"), job.getName());
		try {
			final DocumentNode node = job.readDocument(td);
			// The document is shown on the event thread.
			MiscAWT.runInEventDispatchThread(true, new Runnable() {
				public void run() {
					show(node, job);
				}
			});
		} catch (UserCancelledException e) {
			// the user stopped it
		} catch (Throwable e) {
			ErrorManager.println(e);
			MessageDialog.showErrorDialog(this, Strings.Get("ApplicationFrame.OpenFailed", job.getName()));
		} finally {
			td.finish();
		}
	}

	/** Shows a document just read, here or in a new window. */
	private void show(DocumentNode node, OpenDocumentJob job) {
		// A document that could not be read or converted only shows a message. No window changes.
		T doc = node == null ? null : convertNodeToApplicationFormat(node, job.getName(), job);
		if (doc == null) {
			MessageDialog.showErrorDialog(this, Strings.Get("ApplicationFrame.UnsupportedDocument", job.getName()));
			return;
		}
		// An untouched blank document is released first, so this window can take the file.
		if (isShowingDefaultEmptyDocument())
			releaseDocument(true);
		Frame shown;
		// When this window cannot take the document, or loadDocument refuses it, a new window
		// shows it.
		if (getDocumentManager().canAddDocumentEditor() && loadDocument(doc, job)) {
			if (job.getCollaborationGroup() != null)
				setCollaborationGroup(job.getCollaborationGroup());
			updateControls();
			toFront();
			shown = this;
		} else {
			ApplicationFrame<T> f = createNewInstance(doc, job);
			f.setVisible(true);
			f.toFront();
			shown = f;
		}
		// Recorded under this window's rules even when a new window shows the document. A job
		// without a file records nothing.
		RecentDocumentMenu.addRecentDocument(this, job, job.getFile());
		// The warnings gathered while reading are shown over the window that shows the document.
		warningContainer.showWarnings(shown, Strings.Get("ApplicationFrame.OpenWarnings", job.getName()));
	}

	/** Whether the window shows the blank document it was made with, never changed or saved. */
	private boolean isShowingDefaultEmptyDocument() {
		T root = getDocumentNodeRoot();
		ActionManager am = getActionManager();
		DocumentEditor e = getDocumentEditor();
		// All three must hold: marked as the blank document, no undo history and no dirty flag,
		// and never given a place to save.
		return root != null && Boolean.TRUE.equals(root.getTransientValue(DEFAULT_EMPTY_DOC))
				&& (am == null || !am.isDirty() && !am.canUndo() && !am.canRedo())
				&& (e == null || e.getSaveModel() == null || !e.getSaveModel().isDefined());
	}

	/**
	 * Closes the document, after offering to save its changes when asked to. The window closes
	 * too unless it is the last one, which stays open and empty.
	 * 
	 * @return false if the user cancelled
	 */
	public boolean doClose(boolean askToSave) {
		if (getDocumentEditor() != null) {
			if (askToSave && !confirmClose())
				return false;
			releaseDocument(true);
		}
		// This window is counted here, so only a window that is not the last one closes.
		if (count() > 1) {
			dispose();
		} else {
			updateFrameTitle();
			updateControls();
		}
		return true;
	}

	/**
	 * Takes the document away, no longer sharing it.
	 * 
	 * @param leaveGroup whether the window leaves its collaboration group too
	 */
	private void releaseDocument(boolean leaveGroup) {
		// The service is stopped before the group is left, so no message from the group reaches a
		// document being taken away.
		if (collaborationService != null) {
			collaborationService.stop();
			collaborationService = null;
		}
		CollaborationGroup g = collaborationGroup;
		// A resync passes false and keeps the group, so the fresh copy stays in it.
		if (leaveGroup) {
			collaborationGroup = null;
			if (g != null)
				g.leave();
		}
		closeProject();
	}

	/** Asks whether to save the changes: false when the user cancels or the save did not happen. */
	private boolean confirmClose() {
		ActionManager am = getActionManager();
		DocumentEditor e = getDocumentEditor();
		// A document without changes closes without asking.
		if (am == null || !am.isDirty())
			return true;
		toFront();
		int choice = MessageDialog.showDialog(this, Strings.Get("ApplicationFrame.SaveChangesTitle"), MessageDialog.WARNING_ICON,
				Strings.Get("ApplicationFrame.SaveChangesQuestion", e.getName()), null,
				new String[] { Strings.Get("ApplicationFrame.DontSave"), MessageDialog.getCancelText(), Strings.Get("ApplicationFrame.Save") },
				null, null, "saveChanges", true);
		// Choices follow the buttons: 0 Don't Save, 1 Cancel, 2 Save. Anything other than 0 or 2
		// cancels.
		if (choice == 0)
			return true;
		if (choice != 2)
			return false;
		try {
			e.requestSave(false);
		} catch (Exception x) {
			ErrorManager.println(x);
		}
		// A save that failed or was cancelled leaves the document dirty, and the close is
		// cancelled.
		return !am.isDirty();
	}

	// ---- tasks ----

	/** A task of this window, shown in its status bar (or a progress window) until it is finished. */
	public TaskDescription createTaskDescription(String note, String title) {
		final TaskDescription td = new TaskDescription();
		td.setTitle(title);
		td.setNote(note);
		String id = getCollaboratorID();
		if (id != null)
			td.putValue("collaboratorID", id);
		// Listed until it is finished or cancelled, when the listener removes the task and then
		// itself.
		tasks.add(td);
		td.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (td.isFinished() || td.isCancelled()) {
					tasks.remove(td);
					td.removePropertyChangeListener(this);
				}
				// The feedback is brought up to date on every change of the task.
				feedbackManager.update();
			}
		});
		feedbackManager.update();
		return td;
	}

	/** A task measured in steps from minimum to maximum. */
	public TaskDescription createTaskDescription(int minimum, int maximum, String note, String title) {
		TaskDescription td = createTaskDescription(note, title);
		td.setIndeterminate(false);
		// The progress counts from the minimum: minimum 5 and maximum 20 give a range of 15,
		// starting at 0.
		td.setMaximum(maximum - minimum);
		td.setProgress(0);
		return td;
	}

	/** The tasks of this window that are still running. */
	public TaskDescription[] getTaskDescriptions() {
		return tasks.toArray(new TaskDescription[0]);
	}

	/** Whether a task of this window is running. */
	public boolean isReallyBusy() {
		return !tasks.isEmpty();
	}

	public FeedbackManager getDefaultFeedbackManager() {
		return feedbackManager;
	}

	/**
	 * Shows the window's latest running task: in its status bar component while that is in a window
	 * showing, else in a small progress window over the window.
	 */
	public class FeedbackManager {
		private final JPanel statusBar = new JPanel(new BorderLayout(6, 0));
		private final JLabel label = new JLabel(), dialogLabel = new JLabel();
		private final JProgressBar bar = new JProgressBar(), dialogBar = new JProgressBar();
		private JDialog dialog;

		FeedbackManager() {
			statusBar.setOpaque(false);
			statusBar.add(label, BorderLayout.CENTER);
			statusBar.add(bar, BorderLayout.EAST);
			label.setVisible(false);
			bar.setVisible(false);
		}

		public JComponent getStatusBarComponent() {
			return statusBar;
		}

		void update() {
			MiscAWT.runInEventDispatchThread(false, new Runnable() {
				public void run() {
					TaskDescription[] all = getTaskDescriptions();
					// The task added last is the one shown.
					TaskDescription t = all.length == 0 ? null : all[all.length - 1];
					show(t, label, bar);
					// The small window is used only while this window shows and its status bar
					// does not.
					boolean inDialog = t != null && isShowing() && !statusBar.isShowing();
					if (inDialog && dialog == null) {
						dialog = new JDialog(ApplicationFrame.this);
						dialog.setUndecorated(true);
						// it takes no focus: messages go over the window the user works in, not this note
						dialog.setFocusableWindowState(false);
						JPanel p = new JPanel(new BorderLayout(6, 6));
						p.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
						p.add(dialogLabel, BorderLayout.NORTH);
						p.add(dialogBar, BorderLayout.CENTER);
						dialog.setContentPane(p);
					}
					if (dialog != null) {
						show(t, dialogLabel, dialogBar);
						// Packed and placed only as it becomes visible, not on every update.
						if (inDialog && !dialog.isVisible()) {
							dialog.pack();
							dialog.setLocationRelativeTo(ApplicationFrame.this);
							dialog.setVisible(true);
						} else if (!inDialog) {
							dialog.setVisible(false);
						}
					}
				}
			});
		}

		private void show(TaskDescription t, JLabel label, JProgressBar bar) {
			label.setVisible(t != null);
			bar.setVisible(t != null);
			if (t != null) {
				// The note is preferred over the title.
				label.setText(t.getNote() != null ? t.getNote() : t.getTitle());
				bar.setIndeterminate(t.isIndeterminate());
				// The fraction runs from 0 to 1 and the bar from its default 0 to 100: 0.42 shows
				// as 42.
				bar.setValue((int) (100 * t.getFraction()));
			}
		}
	}

	// ---- editing ----

	public void cut() {
		copySelection(true);
	}

	public void copy() {
		copySelection(false);
	}

	/** Puts copies of the selected nodes (the outermost of them) on the clipboard, then deletes them if asked. */
	public void copySelection(boolean deleteAfterCopy) {
		// Sorted first, so the clipboard holds the nodes in document order.
		DocumentNode[] nodes = DocumentNodeUtils.filterRootObjects(getSortedSelection());
		if (nodes.length == 0)
			return;
		DocumentNode[] copies = new DocumentNode[nodes.length];
		// Copies, so later changes to the document do not change what was copied.
		for (int i = 0; i < nodes.length; i++)
			copies[i] = nodes[i].cloneNode();
		ClipboardManager.postClipboardContents(copies, this, true);
		// Cut deletes as a menu command would, canvases included, and leaves nothing selected.
		if (deleteAfterCopy)
			deleteSelection(false, true, null);
	}

	/** Adds what the clipboard holds: an audio clip alone goes to {@link #pasteAudioEntry}. */
	public void paste() {
		Object contents = ClipboardManager.getClipboardContents(new String[] { "all" });
		if (contents == null)
			return;
		// An array, a collection or a single object all become one array.
		Object[] objects = contents instanceof Object[] ? (Object[]) contents
				: contents instanceof Collection ? ((Collection<?>) contents).toArray() : new Object[] { contents };
		for (int i = 0; i < objects.length; i++) {
			// Each paste adds copies of its own, never the clipboard's nodes.
			if (objects[i] instanceof DocumentNode)
				objects[i] = ((DocumentNode) objects[i]).cloneNode();
		}
		// Only a lone audio clip takes the audio route. Among other objects it is pasted like
		// them.
		if (objects.length == 1 && objects[0] instanceof AudioEntry)
			pasteAudioEntry((AudioEntry) objects[0]);
		else
			pasteObjects(objects);
	}

	/** Adds a pasted audio clip; a window without a timeline adds it like any object. */
	protected void pasteAudioEntry(AudioEntry entry) {
		pasteObjects(new Object[] { entry });
	}

	/** Deletes the selection; the Delete key leaves canvases alone. */
	public void delete(boolean fromKey) {
		// From the key, canvases are kept. From the menu, they may go.
		deleteSelection(fromKey, !fromKey, null);
	}

	public void delete(boolean fromKey, boolean canDeleteCanvas) {
		deleteSelection(fromKey, canDeleteCanvas, null);
	}

	/**
	 * Removes the selected nodes (the outermost of them) in one undoable action.
	 * 
	 * @param canDeleteCanvas false to leave selected canvases when the key was used
	 * @param selectionAfterAction the selection afterwards, or null for none
	 * @return the id of the action, or null if nothing was deleted
	 */
	protected String deleteSelection(boolean fromKey, boolean canDeleteCanvas, DocumentNode[] selectionAfterAction) {
		ActionManager am = getActionManager();
		if (am == null)
			return null;
		List<DocumentNode> nodes = new ArrayList<DocumentNode>();
		for (DocumentNode n : DocumentNodeUtils.filterRootObjects(getSortedSelection())) {
			// A node without a parent is never removed. Canvases are skipped only when the key was
			// used without canDeleteCanvas.
			if (n.getParent() != null && (canDeleteCanvas || !fromKey || !(n instanceof VisualCanvas)))
				nodes.add(n);
		}
		if (nodes.isEmpty())
			return null;
		try {
			Action a = new RemoveAction(am.newActionContext(), nodes.toArray(new DocumentNode[nodes.size()]));
			// Null leaves nothing selected afterwards.
			a.setSelectionAfterAction(selectionAfterAction == null ? new DocumentNode[0] : selectionAfterAction);
			am.perform(a);
			return a.getActionID();
		} catch (LockedException e) {
			MessageDialog.showErrorDialog(this, Strings.Get("ApplicationFrame.Locked"));
			return null;
		}
	}

	public void duplicate() {
		duplicateSelection(true);
	}

	/**
	 * Adds a copy of each selected node (the outermost of them) right after it, in one undoable
	 * action, and selects the copies.
	 * 
	 * @param offset true to move copied objects a little, so they don't hide their originals
	 * @return whether anything was duplicated
	 */
	protected boolean duplicateSelection(boolean offset) {
		ActionManager am = getActionManager();
		DocumentNode[] nodes = DocumentNodeUtils.filterRootObjects(getSortedSelection());
		if (am == null || nodes.length == 0)
			return false;
		try {
			Action.InitiatingActionContext context = am.newActionContext();
			List<Action> adds = new ArrayList<Action>();
			DocumentNode[] copies = new DocumentNode[nodes.length];
			for (int i = 0; i < nodes.length; i++) {
				// A single node without a parent stops the whole duplicate, before anything is
				// performed.
				if (nodes[i].getParent() == null)
					return false;
				copies[i] = nodes[i].cloneNode();
				if (offset && copies[i] instanceof VisualMember) {
					VisualMember m = (VisualMember) copies[i];
					// The shift is put in front of the member's own transform, so the copy moves
					// 10 units right and down on the canvas whatever its rotation or scale.
					AffineTransform t = AffineTransform.getTranslateInstance(10, 10);
					t.concatenate(m.getTransform());
					m.setTransform(t);
				}
				adds.add(new AddAction(context, new TreePosition(nodes[i].getParent(), nodes[i]), new DocumentNode[] { copies[i] }, false,
						AddAction.AddType.CLONED));
			}
			// One context and one combined action, so a single undo removes every copy.
			Action a = new CombinedAction(context, adds.toArray(new Action[adds.size()]));
			a.setSelectionAfterAction(copies);
			am.perform(a);
			return true;
		} catch (LockedException e) {
			MessageDialog.showErrorDialog(this, Strings.Get("ApplicationFrame.Locked"));
			return false;
		}
	}

	/**
	 * Lets go of the objects the window's controls act on (and of the collaboration locks they
	 * hold) by emptying the selection.
	 */
	public void unselectControls() {
		unselect();
	}

	public void unselect() {
		SelectionModel m = getSelectionModel();
		if (m != null)
			m.setSelection(new DocumentNode[0]);
	}

	/** Enlarges the selected members a step about their centres, in one undoable action. */
	public void increaseSelectionSize() {
		scaleSelection(1.1);
	}

	public void decreaseSelectionSize() {
		// Exactly the inverse of increaseSelectionSize: 100 becomes 110 and then 100 again, up to
		// rounding.
		scaleSelection(1 / 1.1);
	}

	private void scaleSelection(double factor) {
		ActionManager am = getActionManager();
		SelectionModel model = getSelectionModel();
		if (am == null || model == null)
			return;
		List<DocumentNode> members = new ArrayList<DocumentNode>();
		for (DocumentNode n : model.getSelection()) {
			if (n instanceof VisualMember)
				members.add(n);
		}
		if (members.isEmpty())
			return;
		try {
			am.perform(new ScaleAction(am.newActionContext(), members.toArray(new DocumentNode[members.size()]), factor));
		} catch (LockedException e) {
			MessageDialog.showErrorDialog(this, Strings.Get("ApplicationFrame.Locked"));
		}
	}

	/** Scales members about their centres; undo scales them back. */
	private static class ScaleAction extends Action {
		private static final long serialVersionUID = 1L;
		private final double factor;

		ScaleAction(InitiatingActionContext context, DocumentNode[] members, double factor) throws LockedException {
			super(context, members);
			this.factor = factor;
		}

		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			// Never merged with the action before it, so each step undoes alone.
			return false;
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) {
			scale(context, factor);
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) {
			// Scaling about the centre keeps the centre where it is, so the inverse factor about
			// the same centre restores the member.
			scale(context, 1 / factor);
		}

		private void scale(ActionContext context, double f) {
			for (DocumentNode n : getChangedObjects(context)) {
				VisualMember m = (VisualMember) n;
				Rectangle2D b = m.getBounds();
				// The member's transform, then a scale about its bounds' centre. With the centre
				// at (50, 50) and a factor of 1.1, the point (60, 50) goes to (61, 50).
				AffineTransform t = AffineTransform.getTranslateInstance(b.getCenterX(), b.getCenterY());
				t.scale(f, f);
				t.translate(-b.getCenterX(), -b.getCenterY());
				t.concatenate(m.getTransform());
				m.setTransform(t);
			}
		}
	}

	/** Scales a member down, keeping its proportions, until it fits on the canvas. */
	public void fitMemberOnCanvas(VisualCanvas canvas, VisualMember member) {
		Rectangle2D b = member.getBounds();
		// The smaller ratio keeps the proportions. A canvas of 800 by 600 and a member of 1600 by
		// 900 give min(0.5, 0.67) = 0.5.
		double scale = Math.min(canvas.getWidth() / b.getWidth(), canvas.getHeight() / b.getHeight());
		// Members that already fit are never enlarged. A zero width or height gives an infinite or
		// NaN scale and leaves the member as it is.
		if (scale >= 1 || Double.isNaN(scale) || Double.isInfinite(scale))
			return;
		// Scaled about the top left corner, which stays put: 1600 by 900 at (100, 100) becomes 800
		// by 450 at (100, 100).
		AffineTransform t = AffineTransform.getTranslateInstance(b.getX(), b.getY());
		t.scale(scale, scale);
		t.translate(-b.getX(), -b.getY());
		t.concatenate(member.getTransform());
		member.setTransform(t);
	}

	/**
	 * A picture of a member, as an image member in its place.
	 * 
	 * @param size the picture's place and size, or null for the member's own
	 */
	public VisualMember rasterizeVisualMember(VisualMember member, Rectangle2D size) {
		Rectangle2D b = member.getBounds(true, true);
		Rectangle2D place = size == null ? b : size;
		// Rounded up, and at least one pixel each way: 10.2 by 0.3 gives 11 by 1.
		BufferedImage bi = new BufferedImage(Math.max(1, (int) Math.ceil(place.getWidth())), Math.max(1, (int) Math.ceil(place.getHeight())),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(MiscAWT.getQualityHints());
		// The member's bounds are stretched to fill the image, so a size that is given changes
		// only the resolution and the place.
		g.scale(bi.getWidth() / b.getWidth(), bi.getHeight() / b.getHeight());
		g.translate(-b.getX(), -b.getY());
		member.paint(g, false);
		g.dispose();
		VisualImage image = new VisualImage(bi);
		image.setName(member.getName());
		// The image's whole-pixel size is used, so the rounding up shows in the bounds.
		image.setBounds(new Rectangle2D.Double(place.getX(), place.getY(), bi.getWidth(), bi.getHeight()));
		return image;
	}

	/** Reads every canvas of the document whole (pictures kept on disk included), as before exporting it. */
	public void loadCanvasesFully(TaskDescription taskDescription) {
		T root = getDocumentNodeRoot();
		if (root != null)
			loadFully(root, taskDescription);
	}

	private static void loadFully(DocumentNode node, TaskDescription taskDescription) {
		// The descent goes on below a canvas, so canvases nested in it load too.
		if (node instanceof VisualCanvas)
			((VisualCanvas) node).loadFully(taskDescription);
		for (DocumentNode child : node.getChildArray())
			loadFully(child, taskDescription);
	}

	public void toggleNodeHandles() {
		toggleHandles(VisualPathControls.class, PREF_KEY_NODE_HANDLES);
	}

	public void toggleFillHandles() {
		toggleHandles(VisualPaintControls.class, PREF_KEY_FILL_HANDLES);
	}

	public void toggleTransformHandles() {
		toggleHandles(VisualTransformControls.class, PREF_KEY_TRANSFORM_HANDLES);
	}

	/** Shows the handles of one kind if they are hidden, else hides them, and remembers the choice. */
	private void toggleHandles(Class<? extends VisualComponentControls> type, String prefKey) {
		DocumentEditor e = getDocumentEditor();
		VisualComponentControls[] controls = e == null ? new VisualComponentControls[0] : VisualComponentControls.get(e, type);
		if (controls.length == 0)
			return;
		// The new state is the opposite of the first controls' state and is given to all of them,
		// so they end up agreeing.
		boolean show = !controls[0].isActive();
		for (VisualComponentControls c : controls)
			c.setActive(show);
		if (PreferenceManager.roaming != null)
			PreferenceManager.roaming.setBoolean(prefKey, show);
		Repaintable r = getRepaintable();
		if (r != null)
			r.repaintAll();
		updateControls();
	}

	public void toggleAnimationHandles() {
		toggleHandles(VisualPathControls.class, PREF_KEY_ANIMATION_HANDLES);
	}

	/** Makes the transform handles scale or rotate the objects selected. */
	public void setTransformControlsMode(int mode) {
		DocumentEditor e = getDocumentEditor();
		if (e != null) {
			for (VisualTransformControls c : VisualComponentControls.get(e, VisualTransformControls.class))
				c.setMode(mode);
		}
	}

	// ---- the canvas view ----

	/** The view of the document shown, or null. */
	public VisualCanvasPanel getVisualCanvasPanel() {
		DocumentEditor e = getDocumentEditor();
		return e == null ? null : e.getVisualCanvasPanel();
	}

	/** The canvas the view shows, or null. */
	public VisualCanvas getCanvas() {
		VisualCanvasPanel p = getVisualCanvasPanel();
		return p == null ? null : p.getCanvas();
	}

	/** Where a new text box goes: the middle of the part of the canvas in view; null without a canvas. */
	public Point2D getCenterForNewTextBox() {
		VisualCanvas c = getCanvas();
		if (c == null)
			return null;
		VisualCanvasPanel p = getVisualCanvasPanel();
		JPanel view = p.getContentPanel();
		// A view that has not been laid out has no size, and then the canvas's middle is used.
		if (view.getWidth() > 0 && view.getHeight() > 0) {
			Point2D v = p.transformToAbstract(new Point(view.getWidth() / 2, view.getHeight() / 2));
			// When the middle of the view falls outside the canvas, the canvas's middle is used.
			if (c.getBounds().contains(v))
				return v;
		}
		// Halved in floating point, so a width of 801 gives 400.5.
		return new Point2D.Double(c.getWidth() / 2.0, c.getHeight() / 2.0);
	}

	public boolean areRulersVisible() {
		VisualCanvasPanel p = getVisualCanvasPanel();
		return p != null && p.areRulersVisible();
	}

	public void setRulersVisible(boolean b) {
		VisualCanvasPanel p = getVisualCanvasPanel();
		if (p != null)
			p.setRulersVisible(b);
		updateControls();
	}

	/** Makes moved objects snap to the guides and to the grid of the canvas shown, or not. */
	public void setGuideAndGridSnap(boolean b) {
		VisualCanvas c = getCanvas();
		if (c == null)
			return;
		Guides g = c.getGuides();
		g.setGuideSnapOn(b);
		g.setGridSnapOn(b);
	}

	/** Sets the units the canvases of the document are measured in (one undoable action), and the rulers'. */
	public void setCanvasUnits(UnitConversion.Unit units) {
		VisualCanvas c = getCanvas();
		ActionManager am = getActionManager();
		if (c == null || am == null)
			return;
		// Every canvas of the visual root gets the units. A canvas without a root changes alone.
		VisualCanvas[] canvases = c.getVisualRoot() == null ? new VisualCanvas[] { c } : c.getVisualRoot().getAllCanvases();
		try {
			am.perform(new SetUnitsAction(am.newActionContext(), canvases, units));
			// The rulers change only after the action is performed. When the document is locked,
			// neither changes.
			getVisualCanvasPanel().setRulerUnits(units);
		} catch (LockedException e) {
			MessageDialog.showErrorDialog(this, Strings.Get("ApplicationFrame.Locked"));
		}
	}

	/** Adds a new canvas ({@link #createDefaultCanvas()}) where the mode says. */
	public void addCanvas(CanvasAdditionMode mode, boolean selectAfterAdd) {
		addCanvas(new VisualCanvas[] { createDefaultCanvas() }, mode, selectAfterAdd);
	}

	/**
	 * Adds canvases, in one undoable action, after the canvas shown (or at the end of the
	 * document's canvases when none is shown).
	 * 
	 * @param selectAfterAdd whether the new canvases are selected
	 */
	public void addCanvas(VisualCanvas[] canvases, CanvasAdditionMode mode, boolean selectAfterAdd) {
		ActionManager am = getActionManager();
		if (am == null || canvases.length == 0)
			return;
		VisualCanvas shown = getCanvas();
		TreePosition position;
		// With a canvas shown, the new ones go right after it.
		if (shown != null && shown.getParent() != null) {
			position = TreePosition.forSibling(shown);
		} else {
			DocumentNode group = getDocumentNodeRoot();
			// Goes down through first children until a node accepts the first canvas. When none
			// does, nothing is added. The first canvas decides for all of them.
			while (group != null && !group.isAcceptableChild(canvases[0]))
				group = group.getChildCount() > 0 ? group.getChildAt(0) : null;
			if (group == null)
				return;
			position = TreePosition.forNewChild(group);
		}
		try {
			Action a = new AddAction(am.newActionContext(), position, canvases, false, AddAction.AddType.NORMAL);
			if (selectAfterAdd)
				a.setSelectionAfterAction(canvases);
			am.perform(a);
		} catch (LockedException e) {
			MessageDialog.showErrorDialog(this, Strings.Get("ApplicationFrame.Locked"));
		}
	}

	/** Adds a member centred at a point of the canvas shown (or its middle), shrunk to fit it. */
	public void add(VisualMember member, Point2D loc) {
		add(member, loc, AddAction.AddType.NORMAL);
	}

	public void add(VisualMember member, Point2D loc, AddAction.AddType type) {
		add(new VisualMember[] { member }, loc, type, true, true, false, null);
	}

	/** Adds a member, in the middle of the canvas shown if center, shrunk to fit it if resize. */
	public void add(VisualMember member, AddAction.AddType type, boolean center, boolean resize) {
		add(new VisualMember[] { member }, null, type, center, resize, false, null);
	}

	public void add(VisualMember[] members, Point2D loc, AddAction.AddType type) {
		add(members, loc, type, true, true, false, null);
	}

	public void add(VisualMember[] members, Point2D loc, AddAction.AddType type, boolean center, boolean resize, boolean transparent) {
		add(members, loc, type, center, resize, transparent, null);
	}

	/**
	 * Adds members to the canvas shown, over its other members, in one undoable action, and selects
	 * them.
	 * 
	 * @param loc the point of the canvas the members are centred at, or null
	 * @param center whether, without a point, they are centred on the canvas (else they stay where
	 *            they are)
	 * @param resize whether members larger than the canvas are shrunk to fit it
	 * @param transparent whether the action joins the undo step before it
	 */
	public void add(VisualMember[] members, Point2D loc, AddAction.AddType type, boolean center, boolean resize, boolean transparent,
			TaskDescription taskDescription) {
		VisualCanvas c = getCanvas();
		ActionManager am = getActionManager();
		if (c == null || am == null || members.length == 0)
			return;
		// Cancellation is checked before anything is changed.
		if (taskDescription != null)
			taskDescription.checkCancellation();
		// Shrinking comes before centring, so the centring uses the shrunk bounds.
		if (resize) {
			for (VisualMember m : members)
				fitMemberOnCanvas(c, m);
		}
		Point2D target = loc != null ? loc : center ? new Point2D.Double(c.getWidth() / 2.0, c.getHeight() / 2.0) : null;
		if (target != null) {
			// The members move as one, keeping their places relative to each other. A union
			// centred at (100, 80) with a target of (400, 300) moves each member by (300, 220).
			Rectangle2D b = members[0].getBounds();
			for (VisualMember m : members)
				b = b.createUnion(m.getBounds());
			for (VisualMember m : members)
				m.translate(target.getX() - b.getCenterX(), target.getY() - b.getCenterY());
		}
		try {
			// Inserted at the end of the canvas's children, which puts the members over the
			// others.
			Action a = new AddAction(am.newActionContext(), c, members, c.getChildCount(), false, type, null);
			a.setSelectionAfterAction(members);
			// A transparent action joins the undo step before it.
			a.setTransparent(transparent);
			am.perform(a);
		} catch (LockedException e) {
			MessageDialog.showErrorDialog(this, Strings.Get("ApplicationFrame.Locked"));
		}
	}

	/** Gives a new text box the style of the text typed last in this window's view. */
	public void formatDefaultTextbox(VisualTextBox textBox) {
		VisualCanvasPanel p = getVisualCanvasPanel();
		if (p != null && p.getLastTextAttributes() != null)
			textBox.setAttributes(p.getLastTextAttributes());
	}

	/** Starts or ends typing into a text box in the view. */
	public void setTextBoxEditing(VisualTextBox textBox, boolean editing) {
		VisualCanvasPanel p = getVisualCanvasPanel();
		// Without a view the text box stops editing, whatever was asked.
		if (p != null)
			p.setTextBoxEditing(textBox, editing);
		else
			textBox.setEditing(false);
	}

	// ---- the main panel ----

	/** The panel that shows the component of the window's mode. */
	public JPanel getMainPanel() {
		return mainPanel;
	}

	/** Names the component the main panel shows in a mode; one component may serve several modes. */
	public void addMainPanelComponent(Component c, String mode) {
		// Once a component is named for the current mode, it shows at once.
		mainPanelComponents.put(mode, c);
		if (mode.equals(this.mode))
			setMode(mode);
	}

	/**
	 * Switches the window to a mode, showing its component (if one was named for it). Listeners hear
	 * "mode" on the window and "ApplicationFrame.workspaceMode" on its root pane.
	 */
	public void setMode(String mode) {
		String old = this.mode;
		this.mode = mode;
		Component c = mainPanelComponents.get(mode);
		// A mode without a component keeps the one shown, though the mode still changes and is
		// announced. The component already shown is not added again.
		if (c != null && (mainPanel.getComponentCount() == 0 || mainPanel.getComponent(0) != c)) {
			mainPanel.removeAll();
			mainPanel.add(c, BorderLayout.CENTER);
			mainPanel.revalidate();
			mainPanel.repaint();
		}
		// A property change is not fired when the old and new mode are equal and not null.
		firePropertyChange("mode", old, mode);
		getRootPane().putClientProperty("ApplicationFrame.workspaceMode", mode);
	}

	/** The mode set last, or null. */
	public String getMode() {
		return mode;
	}

	// ---- menus, keys, preferences ----

	public LocalizedMenu makeMenu(String key) {
		return new LocalizedMenu(key);
	}

	/**
	 * The modifiers a shortcut text names after its key: "B shift" is B with Shift. The words are
	 * shift, alt, ctrl (or control) and meta.
	 */
	public int getAcceleratorMask(String shortcut) {
		int mask = 0;
		// The first character is the key and is skipped. The words are lower-cased in English, so
		// case rules of the user's locale (as in Turkish) do not break the match, and they are
		// split at spaces or '+'. For example, "Z ctrl+shift" gives CTRL_MASK | SHIFT_MASK.
		// Unknown words add nothing.
		for (String word : shortcut.substring(Math.min(1, shortcut.length())).trim().toLowerCase(Locale.ENGLISH).split("[\\s+]+")) {
			if (word.equals("shift"))
				mask |= InputEvent.SHIFT_MASK;
			else if (word.equals("alt"))
				mask |= InputEvent.ALT_MASK;
			else if (word.equals("ctrl") || word.equals("control"))
				mask |= InputEvent.CTRL_MASK;
			else if (word.equals("meta"))
				mask |= InputEvent.META_MASK;
		}
		return mask;
	}

	/**
	 * The Check for Updates item: it opens the update page (the roaming preference "updates.url",
	 * else the strings table's) for this program and version.
	 */
	public ResourceMenuItem createCheckForUpdatesMenuItem(final String applicationID, final int majorVersion, final float version) {
		final ResourceMenuItem item = new ResourceMenuItem(Strings.getDefaultStrings(), "ApplicationFrame.checkForUpdates",
				"ApplicationFrame.checkForUpdatesURL");
		// The item's own listeners are removed, so a click runs only the one added below.
		for (ActionListener l : item.getActionListeners())
			item.removeActionListener(l);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String pattern = PreferenceManager.roaming == null ? null : PreferenceManager.roaming.getString("updates.url", null);
				if (pattern == null)
					pattern = Strings.Get("ApplicationFrame.checkForUpdatesURL");
				// {0} is the program, {1} the major version and {2} the version. The numbers go in
				// as strings, so MessageFormat adds no grouping: a major version of 1000 stays
				// "1000", and 3.5f gives "3.5".
				String url = MessageFormat.format(pattern, applicationID, Integer.toString(majorVersion), Float.toString(version));
				try {
					Desktop.getDesktop().browse(new URI(url));
				} catch (Exception x) {
					ErrorManager.println(x);
					MessageDialog.showErrorDialog(ApplicationFrame.this, Strings.Get("IO.ResourceNotOpened", url));
				}
			}
		});
		return item;
	}

	/**
	 * The preferences both programs offer: printing, tooltips, collaboration, the online portal,
	 * FTP publishing, the library view, the folders the window's library shows and Google Drive (the
	 * features where they are supported).
	 */
	public static Vector<Preference> makeGeneralPrefs(ApplicationFrame<?> frame) {
		Vector<Preference> prefs = new Vector<Preference>();
		prefs.add(new PrintHandlingPreference());
		prefs.add(new TooltipsPreference(false));
		// The optional preferences are offered only where they are supported.
		if (CollaborationPreference.isSupported())
			prefs.add(new CollaborationPreference());
		prefs.add(new K12SharePreference());
		if (FTPPreference.isSupported())
			prefs.add(new FTPPreference());
		prefs.add(new LibraryViewPreference());
		prefs.add(new ApplicationLibraryPreference(frame));
		if (GoogleDrivePreference.isSupported())
			prefs.add(new GoogleDrivePreference());
		return prefs;
	}

	/**
	 * Shows the Preferences dialog; once the user saves, every window hears of it
	 * ({@link #handlePreferencesUpdate()} and {@link #PREFERENCE_UPDATE_PROPERTY}).
	 */
	public void showPreferences() {
		PreferenceDialog d = new PreferenceDialog(this);
		for (Preference p : getDefinedPreferences())
			d.addPreference(p);
		try {
			d.load();
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		// A result of 1 means the user saved.
		if (d.showDialog(this, Strings.Get("ApplicationFrame.PreferencesTitle")) == 1) {
			// Every open window hears of it, this one included.
			for (ApplicationFrame<?> f : openFrames) {
				f.handlePreferencesUpdate();
				f.firePropertyChange(PREFERENCE_UPDATE_PROPERTY, false, true);
			}
		}
		// The dialog is disposed whether or not the user saved.
		d.dispose();
	}

	/** Switches the program's strings to the locale and reads every text of the window again. */
	public void updateLocale(Locale l) {
		Strings.updateLocale(l);
		// The window's texts are found under its class's simple name.
		Localization.update(this, l, true, getClass().getSimpleName());
		updateFrameTitle();
	}

	// ---- collaboration ----

	/** The group sharing the document shown (a local group of one when it is not shared), or null. */
	public CollaborationGroup getCollaborationGroup() {
		return collaborationGroup;
	}

	/** This window's name in its collaboration group, or null. */
	public String getCollaboratorID() {
		CollaborationGroup g = collaborationGroup;
		return g == null ? null : g.getSelf();
	}

	/** Whether the document shown is joined to a collaboration group. */
	public boolean isCollaborationInitialized() {
		return collaborationService != null && getDocumentEditor() != null;
	}

	/** Moves the document to another group, leaving the one it was in. */
	public void setCollaborationGroup(CollaborationGroup group) {
		CollaborationGroup old = collaborationGroup;
		// The same group, compared by identity, changes nothing.
		if (group == old)
			return;
		// The service moves to the new group before that group is resumed, so it hears the resume
		// and starts following the document. The old group is left last, so the document is never
		// without a group.
		collaborationGroup = group;
		if (collaborationService != null)
			collaborationService.setGroup(group);
		if (getActionManager() != null)
			getActionManager().setCollaborationGroup(group);
		if (group != null)
			group.resume();
		if (old != null)
			old.leave();
		updateControls();
	}

	/** Shares the document: it becomes the host of a new group others on this machine can join. */
	public void doPublishToCollaborationGroup() {
		DocumentEditor e = getDocumentEditor();
		if (e == null)
			return;
		String name = (String) JOptionPane.showInputDialog(this, Strings.Get("ApplicationFrame.PublishGroupQuestion"),
				Strings.Get("ApplicationFrame.PublishGroupTitle"), JOptionPane.QUESTION_MESSAGE, null, null, e.getName());
		// A cancelled or blank name publishes nothing.
		if (name == null || name.trim().length() == 0)
			return;
		try {
			setCollaborationGroup(LoopbackCollaborationGroup.publish(name.trim()));
		} catch (Exception x) {
			ErrorManager.println(x);
			MessageDialog.showErrorDialog(this, Strings.Get("ApplicationFrame.CollaborationFailed"));
		}
	}

	/** Stops sharing a document this window hosts: its members are told, and it stays here. */
	public void doUnpublishCollaborationGroup() {
		CollaborationGroup g = collaborationGroup;
		// Only a group this window hosts and has published is replaced.
		if (g != null && g.isSelfOwned() && !(g instanceof LocalCollaborationGroup))
			setCollaborationGroup(new LocalCollaborationGroup());
	}

	/** Leaves the group of a document shared by another window; the copy here stays open. */
	public void doDisconnectCollaborationGroup() {
		CollaborationGroup g = collaborationGroup;
		// The copy here stays, now in a local group of one.
		if (g != null && !g.isSelfOwned())
			setCollaborationGroup(new LocalCollaborationGroup());
	}

	/** Lets the user pick a shared document and opens a copy that is kept in step with it. */
	public void doChooseCollaborationGroup() {
		List<LoopbackCollaborationGroup.PublishedGroup> groups = LoopbackCollaborationGroup.getPublishedGroups();
		if (groups.isEmpty()) {
			MessageDialog.showMessageDialog(this, Strings.Get("ApplicationFrame.NoCollaborationGroups"));
			return;
		}
		Object choice = JOptionPane.showInputDialog(this, Strings.Get("ApplicationFrame.ChooseGroupQuestion"),
				Strings.Get("ApplicationFrame.ChooseGroupTitle"), JOptionPane.QUESTION_MESSAGE, null, groups.toArray(), groups.get(0));
		if (choice == null)
			return;
		try {
			// The join happens here, and the document is read by the job in the background.
			CollaborationGroup g = LoopbackCollaborationGroup.join((LoopbackCollaborationGroup.PublishedGroup) choice);
			run(new JoinCollaborationGroupJob(this, g, choice.toString()));
		} catch (Exception x) {
			ErrorManager.println(x);
			MessageDialog.showErrorDialog(this, Strings.Get("ApplicationFrame.CollaborationFailed"));
		}
	}

	/** Replaces the copy of a shared document with a fresh one from its host. */
	public void doResyncCollaborationGroup() {
		final CollaborationGroup g = collaborationGroup;
		final DocumentEditor e = getDocumentEditor();
		// Only a member that is not the host, and that shows a document, can resync.
		if (g == null || g.isSelfOwned() || e == null)
			return;
		final String name = e.getName();
		Thread t = new Thread("Resync " + name) {
			public void run() {
				final JoinCollaborationGroupJob job = new JoinCollaborationGroupJob(ApplicationFrame.this, g, name);
				TaskDescription td = createTaskDescription(Strings.Get("ApplicationFrame.LoadingFileProgressMessage"), name);
				try {
					final DocumentNode node = job.readDocument(td);
					MiscAWT.runInEventDispatchThread(true, new Runnable() {
						public void run() {
							T doc = convertNodeToApplicationFormat(node, name, job);
							// The group is kept, and loadDocument brings the fresh copy into it.
							releaseDocument(false);
							loadDocument(doc, job);
							updateControls();
						}
					});
				} catch (Exception x) {
					ErrorManager.println(x);
					MessageDialog.showErrorDialog(ApplicationFrame.this, Strings.Get("ApplicationFrame.CollaborationFailed"));
				} finally {
					td.finish();
				}
			}
		};
		t.start();
	}

	/** Shows the members of the group; its host may send one of them away. */
	public void doCollaborationBlock() {
		CollaborationGroup g = collaborationGroup;
		if (g == null)
			return;
		List<String> others = new ArrayList<String>(g.getMembers());
		others.remove(g.getSelf());
		// Only the host of a loopback group with other members can send one away. Everyone else
		// sees the list of members.
		if (!g.isSelfOwned() || !(g instanceof LoopbackCollaborationGroup) || others.isEmpty()) {
			MessageDialog.showMessageDialog(this, Strings.Get("ApplicationFrame.TeamMembers", g.getMembers().toString()));
			return;
		}
		Object member = JOptionPane.showInputDialog(this, Strings.Get("ApplicationFrame.BlockMemberQuestion"),
				Strings.Get("ApplicationFrame.TeamTitle"), JOptionPane.QUESTION_MESSAGE, null, others.toArray(), null);
		if (member != null)
			((LoopbackCollaborationGroup) g).block(member.toString());
	}

	// ---- nested types ----

	/** The selection model of whichever editor is shown. */
	private class SelectionDelegate extends SelectionModel {
		private SelectionModel model;
		private final SelectionListener preListener = new SelectionListener() {
			public void selectionChanged(SelectionModel m, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
				fireSelectionChanging(oldSelection, newSelection);
			}
		};
		private final SelectionListener listener = new SelectionListener() {
			public void selectionChanged(SelectionModel m, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
				fireSelectionChanged(oldSelection, newSelection);
			}
		};

		public DocumentNode[] getSelection() {
			SelectionModel m = model;
			return m == null ? new DocumentNode[0] : m.getSelection();
		}

		public boolean setSelection(DocumentNode[] nodes) {
			SelectionModel m = model;
			return m != null && m.setSelection(nodes);
		}

		/** Follows another model, telling listeners of the change of selection. */
		void follow(SelectionModel m) {
			// Following the same model again fires nothing.
			if (m == model)
				return;
			DocumentNode[] old = getSelection();
			// removeChangeListener takes a listener off both lists, so each of the two is removed
			// with one call.
			if (model != null)
				model.removeChangeListener(preListener);
			if (model != null)
				model.removeChangeListener(listener);
			model = m;
			if (m != null) {
				// The model's events are fired again from the delegate, so its listeners see the
				// delegate as the source.
				m.addPreChangeListener(preListener);
				m.addChangeListener(listener);
			}
			// Switching editors fires only a change, with no pre-change, from the old selection to
			// the new one, so the controls follow even though nothing was selected.
			fireSelectionChanged(old, getSelection());
		}
	}

	/**
	 * Fills the selected objects with a colour (the keys of the standard colours), as one undoable
	 * action; the selection stays as it is.
	 */
	public class SetColorAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private final Color color;

		public SetColorAction(Color color) {
			this.color = color;
		}

		public void actionPerformed(ActionEvent e) {
			ActionManager am = getActionManager();
			SelectionModel model = getSelectionModel();
			if (am == null || model == null)
				return;
			try {
				Action.InitiatingActionContext context = am.newActionContext();
				SetFillAction action = new SetFillAction(context, model.getSelection(), color, true, null);
				// When nothing would change, no undo step is made.
				if (action.getChangedObjects(context).length == 0)
					return;
				// The selection afterwards is the one from before, so undo and redo leave it as it
				// was.
				action.setSelectionAfterAction(action.getSelectionBeforeAction(context));
				am.perform(action);
			} catch (LockedException x) {
				MessageDialog.showErrorDialog(ApplicationFrame.this, Strings.Get("ApplicationFrame.Locked"));
			}
		}
	}

	/** Runs a button (a tool of the inspector), after running what must happen first (showing the inspector). */
	public class ToolAction extends AbstractAction {
		private static final long serialVersionUID = 1L;
		private final Runnable before;
		private final AbstractButton button;

		public ToolAction(Runnable before, AbstractButton button) {
			this.before = before;
			this.button = button;
		}

		public void actionPerformed(ActionEvent e) {
			if (before != null)
				before.run();
			// The step that must come first always runs. The button is clicked only when it is
			// enabled.
			if (button.isEnabled())
				button.doClick();
		}
	}
}

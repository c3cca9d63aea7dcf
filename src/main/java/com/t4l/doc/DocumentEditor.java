package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.collaboration.CollaborationException;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.CollaborationMessage;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.awt.Repaintable;
import com.t4l.error.ErrorDialog;
import com.t4l.error.ErrorManager;
import com.t4l.export.SitePublisher;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.location.IOLocationFactory;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.online.K12ShareConnection;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLSaxDocumentWrapper;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipWriter;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Edits one document in a window: its selection, where it is saved (its save model), and the
 * saving and reverting of it. Change listeners hear every change of the document and of its save
 * model.
 * <p>
 * Documents are saved as zips through XMLZipWriter. A file of the program's own format is saved
 * over; any other (an older format) is saved under a new name with the program's extension. A
 * document may also be saved to a project on the online portal, as a site holding the document.
 * While the document is shared, the other members of its collaboration group hear how a save
 * goes ("SAVE_UPDATE" messages).
 */
public class DocumentEditor {
	/** Where a save goes. */
	public enum SaveDestination {
		File, K12Share
	}

	/**
	 * The preference key for the folder of the last save, which the next file dialog opens in.
	 */
	static final String LAST_FOLDER_KEY = "DocumentEditor.lastFolder";

	private Document document;
	private final DocumentManager documentManager;
	private final SelectionModel selectionModel;
	private final ActionManager actionManager;
	private final PreferenceManager preferences;
	private Repaintable repaintable;
	private VisualCanvasPanel visualCanvasPanel;
	/**
	 * Until a place is known, this base model makes the first save ask for one.
	 */
	private AbstractSaveModel saveModel = new AbstractSaveModel(this);
	private String name;
	private final Map<String, Object> properties = new HashMap<String, Object>();
	private final List<ChangeListener> changeListeners = new CopyOnWriteArrayList<ChangeListener>();
	/**
	 * Every property change of the document reaches the editor's change listeners.
	 */
	private final PropertyChangeListener documentListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			fireStateChanged();
		}
	};

	/**
	 * @param actionManager the undo queue of the document
	 * @param preferences where the folder of the last save is remembered (may be null)
	 * @param file the file the document was opened from, or null for a new document
	 * @param visualCanvasPanel the view of the document, or null to give it later
	 */
	public DocumentEditor(Document document, DocumentManager documentManager, SelectionModel selectionModel, ActionManager actionManager,
			PreferenceManager preferences, Repaintable repaintable, File file, VisualCanvasPanel visualCanvasPanel) {
		this.visualCanvasPanel = visualCanvasPanel;
		this.documentManager = documentManager;
		this.selectionModel = selectionModel;
		this.actionManager = actionManager;
		this.preferences = preferences;
		this.repaintable = repaintable;
		// A document opened from a file is saved back to it unless another place is chosen.
		if (file != null)
			saveModel = new FileSaveModel(this, file);
		setDocument(document);
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		// Setting the same document again adds no second listener and fires nothing.
		if (this.document == document)
			return;
		// The listener moves to the new document, so the old document's changes no longer reach
		// this editor.
		if (this.document != null)
			this.document.removePropertyChangeListener(documentListener);
		this.document = document;
		if (document != null)
			document.addPropertyChangeListener(documentListener);
		fireStateChanged();
	}

	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	public ActionManager getActionManager() {
		return actionManager;
	}

	public Repaintable getRepaintable() {
		return repaintable;
	}

	public void setRepaintable(Repaintable repaintable) {
		this.repaintable = repaintable;
	}

	/** The view the document is edited in, or null. */
	public VisualCanvasPanel getVisualCanvasPanel() {
		return visualCanvasPanel;
	}

	/** Sets the view the document is edited in, which its window shows once the editor is selected. */
	public void setVisualCanvasPanel(VisualCanvasPanel panel) {
		visualCanvasPanel = panel;
	}

	// ---- pages ----

	/** The canvases of the document, in the order they come in it: the pages printed and exported. */
	private VisualCanvas[] getPages() {
		List<VisualCanvas> list = new ArrayList<VisualCanvas>();
		if (document != null && document.getRoot() != null)
			collectPages(document.getRoot(), list);
		return list.toArray(new VisualCanvas[list.size()]);
	}

	private static void collectPages(DocumentNode node, List<VisualCanvas> list) {
		// A canvas ends the descent, so a canvas inside a canvas is not a page of its own.
		if (node instanceof VisualCanvas) {
			list.add((VisualCanvas) node);
			return;
		}
		for (DocumentNode child : node.getChildArray())
			collectPages(child, list);
	}

	public int getPageCount() {
		return getPages().length;
	}

	/** What a page is painted from: the canvas, then its members and theirs, bottom to top. */
	public VisualComponent[] getPage(int index) {
		// Pages are collected anew on each call. An index out of range throws
		// ArrayIndexOutOfBoundsException.
		return getPage(getPages()[index]);
	}

	public VisualComponent[] getPage(VisualCanvas canvas) {
		List<VisualComponent> list = new ArrayList<VisualComponent>();
		collectComponents(canvas, list);
		return list.toArray(new VisualComponent[list.size()]);
	}

	private static void collectComponents(DocumentNode node, List<VisualComponent> list) {
		// Unlike pages, the search goes on below components and lists each parent before its
		// children, so children paint over their parent.
		if (node instanceof VisualComponent)
			list.add((VisualComponent) node);
		for (DocumentNode child : node.getChildArray())
			collectComponents(child, list);
	}

	public String getPageName(int index) {
		return getPages()[index].getName();
	}

	public int getPageWidth(int index) {
		return getPages()[index].getWidth();
	}

	public int getPageHeight(int index) {
		return getPages()[index].getHeight();
	}

	/** The width of the first page (0 without pages). */
	public int getPageWidth() {
		VisualCanvas[] p = getPages();
		return p.length == 0 ? 0 : p[0].getWidth();
	}

	public int getPageHeight() {
		VisualCanvas[] p = getPages();
		return p.length == 0 ? 0 : p[0].getHeight();
	}

	/** The indices of the pages the component is painted on: its canvas's, or none. */
	public int[] getPageIndexForComponent(VisualComponent c) {
		VisualCanvas canvas = c.getCanvas();
		VisualCanvas[] p = getPages();
		// Canvases are compared by identity. A component on no canvas, or on a canvas outside this
		// document, gives an empty array.
		for (int i = 0; i < p.length; i++) {
			if (p[i] == canvas)
				return new int[] { i };
		}
		return new int[0];
	}

	/** The window of the document's manager, or null. */
	public Frame getRootFrame() {
		return documentManager == null ? null : documentManager.getRootFrame();
	}

	public AbstractSaveModel getSaveModel() {
		return saveModel;
	}

	public void setSaveModel(AbstractSaveModel saveModel) {
		this.saveModel = saveModel;
		// Listeners and the window title both follow the new place, since the name may come from
		// it.
		fireStateChanged();
		updateFrameTitle();
	}

	/**
	 * The document's name: the name of its file once saved to one, else the name given, else
	 * "Untitled".
	 */
	public String getName() {
		// The place's name wins over a name set through setName.
		String n = saveModel.getName();
		if (n == null)
			n = name;
		return n == null ? Strings.Get("DocumentEditor.Untitled") : n;
	}

	public void setName(String name) {
		this.name = name;
		updateFrameTitle();
	}

	/** Shows the document's name as the title of its window. */
	public void updateFrameTitle() {
		Frame f = getRootFrame();
		if (f != null)
			f.setTitle(getName());
	}

	/** A property of this editor, or the default if it is not set. */
	public Object get(String key, Object defaultValue) {
		synchronized (properties) {
			Object value = properties.get(key);
			// Null values are never stored, since set removes the key instead, so null here always
			// means unset.
			return value == null ? defaultValue : value;
		}
	}

	/** Sets a property of this editor; null removes it. */
	public void set(String key, Object value) {
		synchronized (properties) {
			if (value == null)
				properties.remove(key);
			else
				properties.put(key, value);
		}
	}

	/**
	 * Clears what the editor holds for the document it showed (its properties and selection),
	 * after the document was replaced or reverted.
	 */
	public void reset() {
		synchronized (properties) {
			properties.clear();
		}
		if (selectionModel != null)
			selectionModel.setSelection(null);
		fireStateChanged();
	}

	public void addChangeListener(ChangeListener l) {
		changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	protected void fireStateChanged() {
		// One event is shared by all listeners. The copy-on-write list lets a listener remove
		// itself while the event is firing.
		ChangeEvent e = new ChangeEvent(this);
		for (ChangeListener l : changeListeners)
			l.stateChanged(e);
	}

	/**
	 * Prepares the document just before it is written. Subclasses clean up here; the base editor
	 * only says so in the task.
	 */
	protected void formatForSave(DocumentNode node, TaskDescription taskDescription) {
		taskDescription.setNote(Strings.Get("DocumentEditor.PreparingNote"));
	}

	// ---- saving ----

	/** Saves the document where it was saved before, asking for a file if it never was. */
	public void requestSave(boolean quiet) throws IOException {
		requestSave(quiet, null, null, null, false);
	}

	public void requestSave(boolean quiet, SaveDestination destination) throws IOException {
		requestSave(quiet, null, destination, null, false);
	}

	/** Asks for a new place, saves the document there, and keeps saving it there. */
	public void requestSaveAs(boolean quiet, SaveDestination destination) throws IOException {
		requestSave(quiet, null, destination, null, true);
	}

	/**
	 * Saves the document, which from then on is saved at the new place.
	 * 
	 * @param quiet true to have errors thrown to the caller; otherwise they are shown to the user.
	 * @param file the file to save to, or null to save where the save model says (or ask)
	 * @param destination where to save (null means a file)
	 * @param suggestedName the name offered when a file is asked for (null: the document's name)
	 * @param saveAs true to ask for a new place even if the document has one
	 */
	public void requestSave(boolean quiet, File file, SaveDestination destination, String suggestedName, boolean saveAs) throws IOException {
		// Without a document, nothing is saved and no error is shown.
		if (document == null)
			return;
		try {
			if (destination == SaveDestination.K12Share) {
				requestSaveToK12Share(quiet, suggestedName, saveAs);
				return;
			}
			DocumentFileExtension ext = getDocumentFileExtension();
			String extension = ext == null ? null : ext.getExtension();
			// A file passed in goes through the program's withExtension first, so the file written
			// may not be the one passed.
			File target = file == null ? null : (ext == null ? file : ext.withExtension(file, extension));
			// The current file is reused only when it is in the program's own format. A file in an
			// older format is left as it is, and a new name is asked for.
			if (target == null && !saveAs && saveModel instanceof FileSaveModel) {
				File f = ((FileSaveModel) saveModel).getFile();
				if (ext == null || ext.isNative(f))
					target = f;
			}
			if (target == null)
				target = chooseFile(Strings.Get("DocumentEditor.SaveTitle"), suggestedName, extension);
			// The user cancelled the dialog, so nothing is saved and no error is shown.
			if (target == null)
				return;
			write(target);
			// The save model changes only after the write succeeds, so a failed save keeps the old
			// place.
			setSaveModel(new FileSaveModel(this, target));
		} catch (IOException e) {
			// When not quiet, the error is shown and the method returns normally.
			if (quiet)
				throw e;
			ErrorDialog.showDialogForSaveError(e);
		} catch (RuntimeException e) {
			if (quiet)
				throw e;
			ErrorDialog.showDialogForSaveError(e);
		}
	}

	/**
	 * Asks for a file and saves a copy of the document there as a template; the document itself
	 * keeps its place.
	 */
	public void requestSaveAsTemplate(boolean quiet) throws IOException {
		if (document == null)
			return;
		try {
			DocumentFileExtension ext = getDocumentFileExtension();
			// The template extension is used if the program has one, otherwise the normal
			// extension.
			String extension = ext == null ? null : ext.getTemplateExtension() != null ? ext.getTemplateExtension() : ext.getExtension();
			File target = chooseFile(Strings.Get("DocumentEditor.SaveTemplateTitle"), null, extension);
			// The save model is left alone, so the document keeps saving to its own place.
			if (target != null)
				write(target);
		} catch (IOException e) {
			if (quiet)
				throw e;
			ErrorDialog.showDialogForSaveError(e);
		}
	}

	/**
	 * Reads the document back from its file and puts the saved state in place of the current
	 * one, after asking unless quiet.
	 */
	public void requestRevert(boolean quiet) {
		// Of the models here, only FileSaveModel can revert, and the cast below relies on that.
		if (!saveModel.canRevert() || document == null)
			return;
		if (!quiet && JOptionPane.showConfirmDialog(getRootFrame(), Strings.Get("DocumentEditor.RevertQuestion", getName()),
				Strings.Get("DocumentEditor.RevertTitle"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
			return;
		try {
			DocumentNode saved = new XMLZipReader(((FileSaveModel) saveModel).getFile()).read();
			// Reverted in place instead of swapping documents, so listeners and views stay
			// attached.
			revert(document.getRoot(), saved);
			// The undo history is cleared because its steps describe the state just discarded.
			if (actionManager != null)
				actionManager.clearHistory();
			reset();
		} catch (IOException e) {
			// Unlike saving, a quiet revert logs its error instead of throwing it.
			if (quiet)
				ErrorManager.println(e);
			else
				ErrorDialog.showDialogForSaveError(e);
		}
	}

	/**
	 * Gives a node the saved state; its children that were saved (the same ID and kind) stay the
	 * same objects, reverted in turn, so what holds on to them (a window's pages, its storyboard)
	 * still shows them, and children are only removed or inserted where they differ.
	 */
	private static void revert(DocumentNode current, DocumentNode saved) {
		// When both nodes are leaves, the saved values are taken directly through revertTo.
		if (current.getChildCount() == 0 && saved.getChildCount() == 0) {
			current.revertTo(saved);
			return;
		}
		Map<Long, DocumentNode> kept = new HashMap<Long, DocumentNode>();
		for (DocumentNode c : current.getChildArray())
			kept.put(c.getID(), c);
		List<DocumentNode> children = new ArrayList<DocumentNode>();
		for (DocumentNode s : saved.getChildArray()) {
			DocumentNode c = kept.get(s.getID());
			// A saved child whose ID matches but whose class differs replaces the current child.
			if (c != null && c.getClass() == s.getClass()) {
				revert(c, s);
				children.add(c);
			} else {
				children.add(s);
			}
		}
		// Children that are not kept are removed first, so the indexes below count only the kept
		// ones.
		for (DocumentNode c : current.getChildArray()) {
			if (!children.contains(c))
				current.remove(c);
		}
		for (int i = 0; i < children.size(); i++) {
			// Walks the saved order, inserting only where the child at that index differs. For
			// current [A, B] and saved [A, C, B], index 1 holds B, not C, so C is inserted at 1
			// and B ends up at 2.
			if (i >= current.getChildCount() || current.getChildAt(i) != children.get(i))
				current.add(children.get(i), i);
		}
		// Values missing from the saved node are cleared before the saved values are copied over.
		for (Object key : current.getValueKeys()) {
			if (saved.getValue(key) == null)
				current.setValue(key, null);
		}
		for (Object key : saved.getValueKeys())
			current.setValue(key, saved.getValue(key));
	}

	/**
	 * Saves the document to its project on the online portal, or to one the user names (a new
	 * project, or one of theirs of that name) when it has none or saveAs.
	 */
	private void requestSaveToK12Share(boolean quiet, String suggestedName, boolean saveAs) throws IOException {
		K12ShareProjectLocation project = null;
		// Feedback is shown only when not quiet. When saving again to the known project, that
		// project's model must also allow it.
		boolean showFeedback = !quiet;
		if (!saveAs && saveModel instanceof K12ShareSaveModel) {
			project = ((K12ShareSaveModel) saveModel).getLocation();
			showFeedback &= ((K12ShareSaveModel) saveModel).showFeedback;
		}
		if (project == null) {
			IOLocationFactory.authenticateIfNecessary(getRootFrame());
			K12ShareConnection connection = IOLocationFactory.getK12ShareConnection();
			// No connection is an error. A user left without credentials after authenticating just
			// ends the save.
			if (connection == null)
				throw new IOException(Strings.Get("DocumentEditor.K12ShareUnavailable"));
			if (!connection.hasCredentials())
				return;
			String name = (String) JOptionPane.showInputDialog(getRootFrame(), Strings.Get("DocumentEditor.K12ShareNameQuestion"),
					Strings.Get("DocumentEditor.SaveTitle"), JOptionPane.QUESTION_MESSAGE, null, null,
					suggestedName != null ? suggestedName : getName());
			// Cancelling the dialog, or giving an empty name, ends the save without saving.
			if (name == null || name.trim().length() == 0)
				return;
			project = (K12ShareProjectLocation) new K12ShareLocation(connection).getChild(name.trim());
		}
		DocumentNode root = document.getRoot();
		TaskDescription task = new TaskDescription();
		try {
			// The task is finished even if preparing the document throws.
			formatForSave(root, task);
		} finally {
			task.finish();
		}
		saveToK12Share(new XMLSaxDocumentWrapper(root), project, showFeedback, null);
		// The new model shows no feedback, so later saves to this project are quiet.
		setSaveModel(new K12ShareSaveModel(this, project, false));
	}

	/**
	 * Publishes the document's pages as a site in a project on the online portal, with the
	 * document itself, so it opens again from there. Called on the event thread, the writing runs
	 * in the background. Programs whose pages need more (master pages) override this.
	 * 
	 * @param showFeedback true to show the warnings and open the site once it is written
	 * @param taskDescription the task the progress is shown in, or null for a new one of the window
	 */
	public void saveToK12Share(XMLSaxDocumentWrapper xmlSerializable, K12ShareProjectLocation location, boolean showFeedback,
			TaskDescription taskDescription) {
		Frame f = getRootFrame();
		// Publishing needs the program's window. Without it, this throws IllegalStateException.
		if (!(f instanceof ApplicationFrame))
			throw new IllegalStateException(Strings.Get("DocumentEditor.K12ShareUnavailable"));
		DocumentFileExtension ext = getDocumentFileExtension();
		// Without the program's file names, "document" is used in place of its extension.
		new SitePublisher((ApplicationFrame<?>) f, ext == null ? "document" : ext.getExtension()).publishHTMLAndXML(null, null, getPages(),
				xmlSerializable, MetaInfo.EmbeddedPreviews.ALL_CANVASES, location, null, null, null, showFeedback, true, taskDescription);
	}

	private File chooseFile(String title, String suggestedName, String extension) {
		File folder = null;
		// The folder of the last save, if one was remembered. Otherwise the dialog chooses its
		// own.
		if (preferences != null && preferences.getString(LAST_FOLDER_KEY, null) != null)
			folder = new File(preferences.getString(LAST_FOLDER_KEY, null));
		File f = MiscFileDialog.saveFileDialog(folder, getRootFrame(), title, suggestedName != null ? suggestedName : getName(), extension);
		// The folder is remembered once a file is chosen, even if the write then fails.
		if (f != null && preferences != null)
			preferences.setString(LAST_FOLDER_KEY, f.getAbsoluteFile().getParent());
		return f;
	}

	private void write(File target) throws IOException {
		DocumentNode root = document.getRoot();
		TaskDescription task = new TaskDescription();
		Frame f = getRootFrame();
		CollaborationGroup group = f instanceof ApplicationFrame ? ((ApplicationFrame<?>) f).getCollaborationGroup() : null;
		if (group != null) {
			// Group members receive the undo queue's state and who is saving, along with each
			// update.
			task.putValue("queueID", actionManager == null ? null : actionManager.getQueueStateID());
			task.putValue("collaboratorID", group.getSelf());
		}
		try {
			// The first update says the save has begun. The one in finally says it has ended, and
			// it is sent even when the write fails.
			sendSaveUpdate(group, task);
			formatForSave(root, task);
			XMLZipWriter writer = new XMLZipWriter(target, new XMLDocumentWrapper(root), MetaInfo.EmbeddedPreviews.ALL_CANVASES);
			writer.setTaskDescription(task);
			writer.run();
		} finally {
			task.finish();
			sendSaveUpdate(group, task);
		}
	}

	/** Tells the other members of the group how the save goes: as it starts, and once it is done. */
	private static void sendSaveUpdate(CollaborationGroup group, TaskDescription task) {
		if (group == null)
			return;
		try {
			group.send(new CollaborationMessage.CollaborationSaveMessage("SAVE_UPDATE", task));
		} catch (CollaborationException e) {
			// A message that cannot be sent is logged and does not stop the save.
			ErrorManager.println(e);
		}
	}

	/**
	 * The file names of the window's program; null if it is no ApplicationFrame.
	 */
	private DocumentFileExtension getDocumentFileExtension() {
		Frame f = getRootFrame();
		return f instanceof ApplicationFrame ? ((ApplicationFrame<?>) f).getDocumentFileExtension() : null;
	}

	// ---- save models ----

	/**
	 * Where a document is saved. This base model is that of a document saved nowhere yet: saving
	 * it asks for a place.
	 */
	public static class AbstractSaveModel {
		protected final DocumentEditor editor;

		public AbstractSaveModel(DocumentEditor editor) {
			this.editor = editor;
		}

		/** Whether the document has a place to be saved to without asking. */
		public boolean isDefined() {
			return false;
		}

		/** Whether a saved state exists to revert to. */
		public boolean canRevert() {
			return false;
		}

		/** The name the place gives the document, or null. */
		public String getName() {
			return null;
		}
	}

	/** A document saved in (or opened from) a file. */
	public static class FileSaveModel extends AbstractSaveModel {
		private final File file;

		public FileSaveModel(DocumentEditor editor, File file) {
			super(editor);
			this.file = file;
		}

		public File getFile() {
			return file;
		}

		public boolean isDefined() {
			return true;
		}

		public boolean canRevert() {
			// Reverting is possible only while the file exists.
			return file.exists();
		}

		public String getName() {
			String n = file.getName();
			// Drops the last extension only, and a leading dot does not count as one:
			// "Plan.v2.zip" gives "Plan.v2", while ".notes" stays ".notes".
			return n.lastIndexOf('.') > 0 ? n.substring(0, n.lastIndexOf('.')) : n;
		}
	}

	/** A document saved in (or opened from) a project on the online portal. */
	public static class K12ShareSaveModel extends AbstractSaveModel {
		private final K12ShareProjectLocation location;
		/**
		 * Read directly by requestSaveToK12Share when saving again to this project.
		 */
		final boolean showFeedback;

		/**
		 * @param showFeedback whether saving there again shows the warnings and opens the site
		 */
		public K12ShareSaveModel(DocumentEditor editor, K12ShareProjectLocation location, boolean showFeedback) {
			super(editor);
			this.location = location;
			this.showFeedback = showFeedback;
		}

		public K12ShareProjectLocation getLocation() {
			return location;
		}

		public boolean isDefined() {
			return true;
		}

		public String getName() {
			return location.getName();
		}
	}

	/**
	 * A copy of a document shared by another member of a collaboration group: it has the shared
	 * name, and saving it asks for a file of one's own.
	 */
	public static class CollaborationMirrorSaveModel extends AbstractSaveModel {
		private final String name;

		public CollaborationMirrorSaveModel(DocumentEditor editor, String name) {
			super(editor);
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
}

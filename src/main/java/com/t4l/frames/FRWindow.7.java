package com.t4l.frames;

import com.google.common.collect.Lists;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.AddToMultipleAction;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.collaboration.CollaborationGroup;
import com.t4l.collaboration.local.LocalCollaborationGroup;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.collaboration.CollaborationClient;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.OpenDocumentJob;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FileLabel;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.IPhotoAlbumFile;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeInterface;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.animation.AnimationRules;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualTreeAnimationComponent;
import com.t4l.window.WindowManager;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.Vector;
import javax.swing.JMenuBar;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class FRWindow extends ApplicationFrame<VisualTreeAnimation> implements PreferenceHandler {



	JMenuBar mb = new JMenuBar();



	FRFrameTree frameTree;
	FRInspector inspector;
	public VisualTreeAnimationComponent timeline;
	public VisualTreeAnimationComponent storyboard;

	FocusListener focusListener = new FocusListener() {
		public void focusLost(FocusEvent e) {
			Object src = e.getSource();
			lastMainComponentWithFocus = src;
			lastMainComponentFocusTime = System.currentTimeMillis();
		}
		public void focusGained(FocusEvent e) {
			focusLost(e);
		}
	};
	MouseListener doubleClickListener = new MouseAdapter() {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				inspectorTabs.defaultInspectorViewButton.doClick();
			}
		}
	};

	public LocalizedCheckBoxMenuItem fillHandlesItem;
	public LocalizedCheckBoxMenuItem nodeHandlesItem;

	PropertyChangeListener vcpListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals( "VisualCanvas Property" )) {
				updateControls();
			}
		}
	};




	@Override
	public VisualTreeAnimation convertNodeToApplicationFormat(DocumentNode node, String name, OpenDocumentJob openDocJob) {
		if (!(node instanceof VisualTreeAnimation)) {
			System.err.println("Unsupported class type: " + node.getClass().getName());
		}
		return (VisualTreeAnimation)node;
	}

	@Override
	public boolean loadDocument(VisualTreeAnimation doc, OpenDocumentJob job) {
		if (!getDocumentManager().canAddDocumentEditor()) {
			return false;
		}

		String name = null;

		if (doc == null) {
			// Create new document
			VisualTreeAnimation blankAnimation = new VisualTreeAnimation(3);
			VisualCanvas blankFrame = createDefaultCanvas();
			blankAnimation.getVisualCanvasGroup().add(blankFrame);
			blankAnimation.setTransientValue(DEFAULT_EMPTY_DOC, Boolean.TRUE);
			doc = blankAnimation;
		} else {
			filterUnsupportedFeatures(doc);
			
			AnimationRules.get().importAnimation(doc);
		}

		if (name == null && doc != null) {
			name = doc.getName();
		}
		
		
		CollaborationGroup collaborationGroup = null;
		if (job != null) {
			collaborationGroup = job.getCollaborationGroup();
		}
		if (collaborationGroup == null) {
			// Create a collaboration group for this document
			collaborationGroup = new LocalCollaborationGroup();
		}

		// Install an action manager for the new document
		
		ActionManager actionManager = new ActionManager(collaborationGroup);
		// Playback is stopped before any action runs, so an edit never changes the animation while
		// it is being played.
		actionManager.addPreActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent a) {
				stopPlayback();
			}
		});
		actionManager.addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent event) {
				com.t4l.action.Action a = event.getSourceAction();
				if (a instanceof AddToMultipleAction) {
					refreshTreeForAddToMultiple();
				}
			}
			// Reloads the frame tree model, keeping the rows that were expanded
			private void refreshTreeForAddToMultiple() {
				// Reloading a DefaultTreeModel collapses every row, so the expanded paths are
				// collected first and re-expanded after the reload.
				int c = frameTree.getRowCount();
				int ctr = 0;
				for (int i = 0; i < c; i++) {
					if (frameTree.isExpanded(i)) {
						ctr++;
					}
				}
				// Two passes size the array exactly: the first counts expanded rows, the second
				// fills them in.
				TreePath[] expanded = new TreePath[ctr];
				ctr = 0;
				for (int i = 0; i < c; i++) {
					if (frameTree.isExpanded(i)) {
						expanded[ctr++] = frameTree.getPathForRow(i);
					}
				}
				MiscAWT.runInEventDispatchThread(true, new Runnable() {
					public void run() {
						DefaultTreeModel treeModel = (DefaultTreeModel)frameTree.getModel();
						treeModel.reload();
					}
				});
				// Paths that no longer exist after the reload map to row -1 and are skipped, so
				// removed nodes are not re-expanded.
				for (int i = 0; i < expanded.length; i++) {
					int r = frameTree.getRowForPath(expanded[i]);
					if (r != -1) {
						frameTree.expandRow(r);
					}
				}
			}
		});
		actionManager.addActionListener(new AddActionListener(this));

		collaborationService = new CollaborationClient(this, collaborationGroup);

		// Create a document editor for the animation
		PreferenceManager docPrefs = new PreferenceManager("FR Doc Properties", new Properties());
		FRDocumentEditor docEditor = new FRDocumentEditor(null, getDocumentManager(),
				new FRSelectionModel(),
				actionManager,
				docPrefs, null, null, null);

		// Create a preview panel for the editor
		FRPreview vcp = new FRPreview(this, docEditor);

		vcp.getContentPanel().addFocusListener(focusListener);
		vcp.getContentPanel().addMouseListener(doubleClickListener);

		vcp.addPropertyChangeListener(vcpListener);
		vcp.setShowNodeHandles(nodeHandlesItem.isSelected());
		vcp.setShowPaintHandles(fillHandlesItem.isSelected());

		String s = (String)doc.getValue("rulers visible");
		vcp.setRulersVisible("true".equals(s));

		docEditor.setRepaintable(repaintable);

		docEditor.setVisualCanvasPanel(vcp);

		vcp.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				VisualCanvasPanel vcp = getVisualCanvasPanel();
				if (evt.getPropertyName().equals("mode") &&
					(
						vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE ||
						vcp.getMode() == VisualCanvasPanel.POLYGON_MODE ||
						vcp.getMode() == VisualCanvasPanel.SHAPE_MODE)) {
					inspector.setMode(FRInspector.Mode.DEFAULT);
				}
			}
		});

		// If the job was provided and contains a valid file,
		// set up saving
		if (job != null) {
			if(job.getFile() != null) {
				if(job.getFile().canWrite()) {
					docEditor.setSaveModel(new DocumentEditor.FileSaveModel(docEditor, job.getFile()));

					String suffix = MiscIO.getSuffix(job.getFile());
					// A writable file that is a VB2 document or lacks the F5D suffix is marked
					// dirty from the start, so the user is asked to save it in the native format.
					if (isVB2Doc(job.getFile()) || !suffix.equals(Tech4Learning.F5D_FILE)) {
						actionManager.setForcedDirty(true);
					}
				}
			}
		}
		if (name != null) {
			docEditor.setName(doc.getName());
		}

		actionManager.setDocumentEditor(docEditor);

		// After each action the selection may point at nodes from a document that is no longer
		// current. If the shown canvas itself belongs to another document, selection falls back to
		// the first canvas. Otherwise only the stale nodes are dropped, and the selection is
		// replaced only when at least one was found.
		actionManager.addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				validateSelectionAfterAction();
			}
			private void validateSelectionAfterAction() {
				if (getDocumentNodeRoot() == null ||
					getCanvas() == null) {
					return;
				}

				Document currentDocument = getDocumentNodeRoot().getDocument();

				if (getCanvas().getDocument() != currentDocument) {
					VisualCanvas firstCanvas = getDocumentNodeRoot().getVisualCanvasGroup().getFirstCanvas();
					getSelectionModel().setSelection(new DocumentNode[] {firstCanvas});
					return;
				}

				DocumentNode[] oldSelection = getSelectionModel().getSelection();
				List<DocumentNode> newSelection = Lists.newArrayList();
				boolean needToReset = false;
				for (DocumentNode node : oldSelection) {
					if (node.getDocument() != currentDocument) {
						needToReset = true;
					} else {
						newSelection.add(node);
					}
				}
				if (needToReset) {
					getSelectionModel().setSelection(newSelection.toArray(new DocumentNode[0]));
				}

			}
		});


		// Add document to document manager
		getDocumentManager().removeAllDocumentEditors();

		if (!getDocumentManager().addDocumentEditor(docEditor)) {
			return false;
		}
		getDocumentManager().setSelectedDocumentEditor(docEditor);
		getDocumentManager().getRootFrame().requestFocus();

		VisualCanvas firstFrame = doc.getVisualCanvasGroup().getCanvas(0);
		docEditor.getSelectionModel().setSelection(new DocumentNode[] {firstFrame});

		// The collaboration group is resumed only after the editor, selection and listeners are in
		// place, so incoming changes find a complete editor.
		collaborationGroup.resume();


		docEditor.setDocument(doc.getDocument());
		timeline.setVisualTreeAnimation(doc);
		storyboard.setVisualTreeAnimation(doc);

		frameTree.reloadAnimation();
		timeline.revalidate();

		vcp.setCanvas(firstFrame);

		vcp.updateZoom();

		if (firstFrame != null) {
			docEditor.getSelectionModel().setSingleSelection(firstFrame);
		}


		// Cache frames
		VisualCanvas[] c = doc.getVisualCanvasGroup().getCanvases();
		TaskDescription taskDescription = createTaskDescription( Strings.Get("Frames.loading.cachingMessage"),  "Frames.loading.cachingTitle");
		taskDescription.setIndeterminate(false);
		taskDescription.setMaximum(c.length);
		taskDescription.setCancellable(false);
		try {
			// Progress runs from 0 to length - 1 against a maximum of length. Only canvases marked
			// dirty are rebuilt, by uncaching and then caching them again.
			for (int i = 0; i < c.length; i++) {
				taskDescription.setProgress(i);
				if (c[i].isDirty()) {
					c[i].uncache();
					c[i].cache();
				}
			}
		} finally {
			taskDescription.finish();
		}


		// Packing and showing the window is deferred to a later event, after the remaining setup
		// in this method has run.
		MiscAWT.invokeLater(new VisibilityRunnable(this, true));


		updateControls();
		return true;

	}

	static class VisibilityRunnable implements Runnable {
		Window w;
		boolean pack;
		VisibilityRunnable(Window w, boolean pack) {
			this.w = w;
			this.pack = pack;
		}
		public void run() {
			if (pack) {
				w.pack();
			}
			w.setVisible(true);
		}
	}

	public VisualCanvasGroup getVisualRoot() {
		VisualTreeAnimation anim = getDocumentNodeRoot();
		if (anim == null) {
			return null;
		}
		return anim.getVisualCanvasGroup();
	}

	@Override
	public void copySelection(boolean deleteAfterCopy) {
		// Get selected frames, etc. from timeline or storyboard
		grabSelectionFromTimelineOrStoryboard(true);
		selectAudioAccompanyingScene();

		DocumentEditor docEditor = getDocumentEditor();
		DocumentNode[] selection = DocumentNodeUtils.sort(docEditor.getSelectionModel().getSelection());
		DocumentNode[] copyableSelection = DocumentNodeUtils.filterRootObjects(selection);
		
		int canvasCount = 0;
		int audioCount = 0;
		int canvasGroupCount = 0;
		VisualCanvasGroup visualRoot = getVisualRoot();
		// startTime begins at Double.MAX_VALUE and endTime at 0, so the first selected item sets
		// both. If nothing matches, startTime stays at MAX_VALUE.
		double startTime = Double.MAX_VALUE;
		double endTime = 0;
		SortedSet<DocumentNode> visualNodes = new TreeSet<DocumentNode>(new VisualTreeAnimation.VisualComparator());
		Vector<AudioEntry> audioNodes = new Vector<AudioEntry>();
		for (int a = 0; a < copyableSelection.length; a++) {
			double start;
			if (copyableSelection[a] instanceof VisualCanvas) {
				canvasCount++;
				VisualCanvas canvas = (VisualCanvas) copyableSelection[a];
				start = visualRoot.getStartTimeOfCanvas(canvas);
				startTime = Math.min(startTime, start);
				endTime = Math.max(endTime, canvas.getDuration() + start);
				visualNodes.add(canvas);
			}
			else if (copyableSelection[a] instanceof VisualCanvasGroup) {
				canvasGroupCount++;
				VisualCanvasGroup group = (VisualCanvasGroup) copyableSelection[a];
				start = visualRoot.getStartTimeOfGroup(group);
				startTime = Math.min(startTime, start);
				endTime = Math.max(endTime, group.getDuration() + start);
				visualNodes.add(group);
			}
			else if (copyableSelection[a] instanceof AudioEntry) {
				audioCount++;
				AudioEntry e = (AudioEntry) copyableSelection[a];
				startTime = Math.min(startTime, e.getStartTime());
				endTime = Math.max(endTime, e.getDuration() + e.getStartTime());
				audioNodes.add(e);
			}
		}
		
		// If canvas and groups are selected together, or if audio is selected, 
		// copy as a whole animation
		if ((canvasCount > 0 && canvasGroupCount > 0) || audioCount > 0) {
			VisualTreeAnimation anim = new VisualTreeAnimation( getDocumentNodeRoot().getAudioTrackCount());
			for (AudioEntry orig : audioNodes) {
				AudioEntry copy = (AudioEntry)orig.cloneNode();
				// Audio start times are shifted relative to the earliest selected item. For
				// example, clips at 5s and 8s with a canvas starting at 3s are stored at 2s and
				// 5s.
				copy.setStartTime(copy.getStartTime() - startTime);
				AudioTrack audioTrack =(AudioTrack)orig.getParent();
				int index = audioTrack.getParent().getIndex(audioTrack);
				((AudioTrack)anim.getChildAt(index)).add(copy);
			}
			// visualNodes is a TreeSet ordered by VisualComparator, so clones are added in that
			// order, not in selection order.
			for (DocumentNode orig : visualNodes) {
				DocumentNode copy = orig.cloneNode();
				anim.getVisualCanvasGroup().add(copy);
			}
			ClipboardManager.postClipboardContents(anim, this, false);
			if (deleteAfterCopy) {
				// Deletion happens only after the clipboard has been posted, so a cut never loses
				// content.
				delete(false);
			}
		} else {
			super.copySelection(deleteAfterCopy);
		}
		
	}

	@Override
	public VisualTreeAnimation getDocumentNodeRoot() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor != null && docEditor.getDocument() != null) {
			return (VisualTreeAnimation)docEditor.getDocument().getRoot();
		} else {
			return null;
		}
	}


	protected void open() {
		int openDocs = WindowManager.getOpenWindowCount();
		// At five or more open windows, opening is refused before any file dialog is shown.
		if (openDocs >= 5) {
			MessageDialog.showErrorDialog(this, Strings.Get("OpeningExceedingMaxError"));
			return;
		}

		// The dialog and the load run off the event thread. Only the dialog itself is run on the
		// event dispatch thread, and the menu bar stays disabled while it is open.
		Thread t = new Thread() {
			@Override
			public void run() {
				mb.setEnabled(false);
				final File[] good = new File[] {null};
				MiscAWT.runInEventDispatchThread(true, new Runnable() {
					public void run() {
						good[0] = MiscFileDialog.openFileDialog(null, FRWindow.this, Tech4Learning.getFRVBDFileFilter(), Strings.Get("FRFiles"));
					}
				});
				mb.setEnabled(true);
				if (good[0] == null) {
					// A null file means the dialog was dismissed. This ends the worker thread
					// without loading anything.
					throw new UserCancelledException();
				}

				open(good[0]);
			}

		};
		t.start();
	}
	private String addFolder(File folder, boolean returnAction) {
		// Only directories are accepted. A plain file raises IllegalArgumentException instead of
		// being treated as a one-item folder.
		if (!folder.isDirectory()) {
			throw new IllegalArgumentException("This method requires a directory.  The file \"" + folder.getName() + "\" is not a directory.");
		}
		Vector<VisualCanvas> v = new Vector<VisualCanvas>();
		File [] files = folder.listFiles();
		TaskDescription taskDescription = createTaskDescription(0, 100, Strings.getDefaultStrings().get("LoadingFiles"), Strings.Get("OpeningFolderDialogTitle"));
		taskDescription.setMaximum(files.length - 1);
		try {
			// Files from an IPhotoAlbumFile keep their listed order and take their names from the
			// album. Other folders are sorted in natural order, so "img2" comes before "img10".
			boolean sort = !(folder instanceof IPhotoAlbumFile);
			if (sort) {
				Arrays.sort(files, new NaturalFileComparator(true));
			}
			
			for (int a = 0; a < files.length; a++) {
				taskDescription.setProgress(a);
				taskDescription.checkCancellation();
				// Hidden files, subfolders and the index icon file are skipped. Subfolders are not
				// searched.
				if (files[a].isHidden() ||
					files[a].isDirectory() ||
					FileLabel.INDEX_ICON.equals(files[a].getName())) {
					continue;
				}

				if (ImageUtilities.getFilenameFilter().accept(files[a].getParentFile(), files[a].getName()) ||
					Tech4Learning.getGraphicFileFilter().accept(files[a].getParentFile(), files[a].getName()))
				{
					try {
						String name = null;
						if (folder instanceof IPhotoAlbumFile) {
							name = ((IPhotoAlbumFile)folder).getName(files[a]);
						}
						VisualCanvas vc = createCanvas(files[a], true, name, taskDescription);
						v.add(vc);
					} catch (Exception e) {
						// Files that cannot be loaded are skipped
						e.printStackTrace();
					}
				}

			}
			// The bar switches to indeterminate, with a short pause, before the frames are added,
			// because that step reports no progress.
			taskDescription.setIndeterminate(true);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.yield();
			}
	
			return addFramesOrGroups(v.toArray(new VisualCanvas[v.size()]), returnAction);
		} finally {
			taskDescription.finish();
		}

	}

	protected void filterUnsupportedFeatures(DocumentNode m) {
		m.accept(new DocumentNodeInterface.Visitor() {
			public boolean visit(DocumentNode node) {
				if (node instanceof VisualScrollPane) {
					((VisualScrollPane)node).setHorizontalScrollBarVisible(false);
					((VisualScrollPane)node).setVerticalScrollBarVisible(false);
				}
				return true;
			}
		});
		// Buttons are turned into plain clip art, but text bubbles are left as they are. Only the
		// top node is checked for this, while scroll bars are hidden on every node in the tree.
		if (m instanceof VisualGroup && !VisualMemberUtils.isTextBubble(m)) {
			if (((VisualGroup)m).isButton()) {
				((VisualGroup)m).setButton(false);
				((VisualGroup)m).setClipArt(true);
			}
		}

	}

	@Override
	public void add(VisualMember[] member, Point2D loc, AddAction.AddType type, boolean center, boolean resize, boolean transparent, TaskDescription taskDescription) {
		// With no canvas open, each member becomes its own new frame instead of being placed on a
		// canvas.
		if( getCanvas() == null ) {
			addAsCanvases(member, taskDescription);
			return;
		} else {
			resizeComponents( member, type, false );
			for( int a = 0; a < member.length; a++ ) {
				if( !isMemberSupported( member[a] ) ) {
					final boolean wasClipart = (member[a] instanceof VisualGroup) && ((VisualGroup)member[a]).isClipArt();

					// The image is scaled to cover the canvas. A 200x100 clip on an 800x600 canvas
					// keeps the canvas height and gets width 600*200/100 = 1200.
					if (wasClipart) {
						// Rasterize clip art at a size that covers the canvas, keeping its aspect ratio
						Rectangle2D newBounds = getCanvas().getBounds();
						if( member[a].getWidth() >= member[a].getHeight() ) {
							newBounds = new Rectangle2D.Double(0,0,
								newBounds.getHeight() * member[a].getWidth() / member[a].getHeight(),
								newBounds.getHeight());
						} else {
							newBounds = new Rectangle2D.Double(0,0,
								newBounds.getWidth(),
								newBounds.getWidth() * member[a].getHeight() / member[a].getWidth());
						}
						member[a] = rasterizeVisualMember(member[a], newBounds);
						((VisualImage)(member[a])).setWasClipart(true);
					} else {
						member[a] = rasterizeVisualMember(member[a], null);
					}
				}
				filterUnsupportedFeatures(member[a]);
	
				// Inserted members are always unlocked, unprotected and not cloneable, whatever
				// their source settings were.
				member[a].setLocked(false);
				member[a].setProtected(false);
				member[a].setCloneable(false);
			}
	
			if (taskDescription != null) {
				taskDescription.checkCancellation();
			}
			// A single shape is never resized on insert.
			if (member.length == 1 && (member[0] instanceof VisualShape)) {
				resize = false;
			}
			super.add(member, loc, type, center, resize, transparent, taskDescription);
		}

	}

	public void addAsCanvases(VisualMember[] member, TaskDescription taskDescription) {
		if (taskDescription != null) {
			taskDescription.setIndeterminate(false);
			// The maximum is length + 1 and progress runs from 1 to length. A cancel raised while
			// building frames stops the loop, and one noticed afterwards throws
			// UserCancelledException before any frame is added.
			taskDescription.setMaximum(member.length + 1);
		}
		VisualCanvas[] vc = new VisualCanvas[member.length];

		for (int i = 0; i < member.length; i++) {
			if (taskDescription != null) {
				taskDescription.checkCancellation();
				taskDescription.setProgress(i + 1);
			}

			// Make a single page.
			VisualMember m = member[i];
			vc[i] = getPageImporter().getNewCanvasForMember(m, m.getName(), true);
			vc[i].cache();
		}

		if (taskDescription != null && taskDescription.isCancelled()) {
			throw new UserCancelledException();
		}

		if (taskDescription != null) {
			taskDescription.setIndeterminate(true);
		}

		addFramesOrGroups(vc, false);
	}

	protected void resizeComponents( VisualComponent[] c, AddAction.AddType type, boolean checkPrefs ) {
		VisualCanvasGroup visualRoot = getVisualRoot(); 
		if (visualRoot == null) {
			return;
		}
		int w = visualRoot.getWidth();
		int h = visualRoot.getHeight();
		// With no root, or a root of zero width or height, nothing is resized, since sizes scaled
		// to the root would have nothing to fit.
		if( w == 0 || h == 0 ) {
			return;
		}

		for( int a = 0; a < c.length; a++ ) {
			if( c[a] instanceof VisualImage ) {
				resizeImage( (VisualImage)c[a], type, checkPrefs );
			} else if( c[a] instanceof VisualMember ) {
				resizeMember( (VisualMember)c[a], type );
			}
		}
	}


}

package com.t4l.frames;

import com.t4l.NonReportableException;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.animation.Animation;
import com.t4l.animation.DVCapturePanel;
import com.t4l.animation.export.AnimationExportHandler;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentFileExtension;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.Inspector;
import com.t4l.error.ErrorManager;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.swing.JTimeline;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.ReorderAction;
import com.t4l.visual.action.ResizeCanvasAction;
import com.t4l.visual.action.SetDurationAction;
import com.t4l.visual.action.SetNameAction;
import com.t4l.visual.action.SetUnitsAction;
import com.t4l.visual.animation.AnimationRules;
import com.t4l.visual.animation.FramesAnimationRules;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualTreeAnimationComponent;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import org.apache.commons.lang.ArrayUtils;

/**
 * Main window for the frame-based animation editor: owns the frame tree, inspector, timeline and
 * capture panel, and reacts to undoable actions by repainting or switching modes.
 */
public class FRWindow extends ApplicationFrame<VisualTreeAnimation> implements PreferenceHandler {
	public FRController controller;
	
	public FRActions actions = new FRActions(actionListener);
	
	FRFrameTree frameTree;
	
	FRInspector inspector;

	public VisualTreeAnimationComponent timeline;
	
	LocalizedMenu optionsMenu = new LocalizedMenu("OptionsMenuName");
	
	DVCapturePanel capturePanel;

	@Override
	public DocumentFileExtension getDocumentFileExtension() {
		DocumentFileExtension docExtension = new DocumentFileExtension(Tech4Learning.F5D_FILE, null,
				Tech4Learning.getFRVBDFileFilter().getSuffixes());
		return docExtension;
	}
	
	public static String toString(TreePath path) {
		
		Vector<String> result = new Vector<String>();

		for (int i = 0; i < path.getPathCount(); ++i) {
			Object component = path.getPathComponent(i);
			
			result.add(component.getClass().getName() + " " +
					((DocumentNode)component).getName());
		}
		
		return result.toString();
	}

	public void ungroup() {
		DocumentEditor docEditor = getDocumentEditor();
		SelectionModel selectionModel = getSelectionModel();

		Object[] selectedItems = selectionModel.getSelection();

		VisualCanvasGroup vcg = null;
		// If several groups are selected, the last one in selection order is the one ungrouped.
		for (int i = 0; i < selectedItems.length; ++i) {
			if (selectedItems[i] instanceof VisualCanvasGroup) {
				vcg = (VisualCanvasGroup) selectedItems[i];
			}
		}
		
		// Reached only when no group is in the selection; the caller is expected to enable ungroup
		// just then.
		if (vcg == null) {
			// shouldn't get here.
			throw new NullPointerException(Strings.Get("UngroupError1"));
		}
		
		TreePosition tp = TreePosition.forNode(vcg);
		
		DocumentNode[] children = (DocumentNode[]) vcg.getChildArray();
		
		try {
			// With no children there is nothing to move out, so only the removal runs.
			if (children.length > 0) {
				ReorderAction action = new ReorderAction(
						docEditor.getActionManager().newActionContext(),
						children,
						tp);
				docEditor.getActionManager().perform(action);
			}

			RemoveAction removeAction = new RemoveAction(
					docEditor.getActionManager().newActionContext(),
					new DocumentNode[] { vcg });
			// The remove is marked transparent only when a reorder ran first, so moving the
			// children out and deleting the emptied group act as one step; a childless group's
			// removal stays a step of its own.
			removeAction.setTransparent(children.length > 0);
			docEditor.getActionManager().perform(removeAction);
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void createNewGroup(boolean fromSelection) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualCanvasGroup visualRoot = getVisualRoot();

		DocumentNode[] selected = getSortedSelection();
		
		selected = DocumentNodeUtils.filterRootObjects(selected);

		// first, keep only the canvases and groups
		int count = 0;
		for (int i = 0; i < selected.length; i++) {
			if (selected[i] instanceof VisualCanvas ||
					selected[i] instanceof VisualCanvasGroup) {
				count++;
			}
		}
		
		DocumentNode[] visualSelected = new DocumentNode[count];
		
		count = 0;
		for (int i = 0; i < selected.length; i++) {
			if (selected[i] instanceof VisualCanvas ||
					selected[i] instanceof VisualCanvasGroup) {
				visualSelected[count++] = selected[i];
			}
		}
		selected = visualSelected;
		
		VisualCanvasGroup g = new VisualCanvasGroup(true);				
		
		VisualTreeAnimation animation = (VisualTreeAnimation) getDocumentNodeRoot();

		// The counter is stored on the document, so scene numbering survives across sessions; the
		// first group gets the "first scene" name, later ones get counter+1 (for example, stored 3
		// gives scene 4).
		Number counter = (Number) animation.getValue("new_group_counter");

		if (counter == null) {
			g.setName(Strings.Get("UNTITLED_FIRST_SCENE"));
			counter = new Integer(1);
		} else {
			counter = new Integer(counter.intValue() + 1);
			g.setName(Strings.Get("UNTITLED_NTH_SCENE", counter.toString()));
		}
		
		animation.setValue("new_group_counter", counter);
		
		TreePosition tp;
		int index;
		
		if (frameTree.getLeadSelectionPath() == null) {
			tp = TreePosition.forChildIndex(visualRoot, 0);
			index = 0;
		} else {
			DocumentNode lead = ((DocumentNode.TreeNodeView) 
				frameTree.getLeadSelectionPath().getLastPathComponent()).
				getDocumentNode();
			
			// Walks up from the lead tree node until it reaches a selected node, so a lead inside
			// a selected group resolves to that group.
			while (lead != null && !ArrayUtils.contains(selected, lead)) {
				lead = lead.getParent();
			}
			// No ancestor of the lead was selected, so the first filtered node is used; this
			// assumes at least one canvas or group was selected.
			if (lead == null) {
				lead = selected[0];
			}
			
			TreePath path = TreePosition.getPath(
					lead,
					((DocumentNode.TreeNodeView) frameTree.getRoot()).getDocumentNode()); 
			
			if (fromSelection) {
				tp = TreePosition.forNode((DocumentNode) path.getLastPathComponent());
			} else {
				tp = TreePosition.forSibling((DocumentNode) path.getLastPathComponent());
			}
			
			// Climbs outward until a parent accepts a group, so the new group is never nested
			// where the rules forbid it.
			while (!TreePosition.canAcceptChild(tp.parent, g, false)) {
				tp = TreePosition.forSibling(tp.parent);
			}
			
			// Insert just after the anchor sibling; when the sibling is not a child, getIndex
			// gives -1 and the index becomes 0.
			index = tp.parent.getIndex(tp.sibling) + 1;
		}
		
		try {
			Action action = new AddAction(
					docEditor.getActionManager().newActionContext(),
					tp.parent,
					g,
					index,
					false,
					AddAction.AddType.NORMAL);
					
			docEditor.getActionManager().perform(action);
			
			if (fromSelection) {
				Vector<DocumentNode> list = new Vector<DocumentNode>();
				
				for (int i = 0; i < selected.length; i++) {
					if (selected[i] instanceof VisualCanvas) {
						list.add(selected[i]);
					} else if (selected[i] instanceof VisualCanvasGroup) {
						list.add(selected[i]);
					} else if (selected[i] instanceof VisualComponent) {
						// Not reached after the earlier filter, which keeps only canvases and
						// groups.
						list.add(((VisualComponent) selected[i]).getCanvas());
					}
				}
				
				DocumentNode[] nodes = list.toArray(new DocumentNode[list.size()]);
				
				tp = TreePosition.forNewChild(g);
				
				action = new ReorderAction(
						docEditor.getActionManager().newActionContext(),
						nodes,
						tp);				
							
				// Transparent so that adding the group and moving the selection into it undo
				// together, and the new group is left selected.
				action.setTransparent(true);
				action.setSelectionAfterAction(new DocumentNode[] { g });
				docEditor.getActionManager().perform(action);
			}
		} catch(LockedException e) {
			e.printStackTrace();
		}
	}	
	
	public FRFrameTree getFrameTree() {
		return frameTree;
	}

	ActionManagerListener actionManagerListener = new ActionManagerListener() {

		public void actionPerformed(ActionManagerEvent e) {
			Action src = e.getSourceAction();
			
			// A combined action is split so that each sub-action gets the same repaint and mode
			// handling as a single action.
			if (src instanceof CombinedAction) {
				Action[] subActions = ((CombinedAction) src).getActions();
				
				for (int i = 0; i < subActions.length; i++) {
					evaluate(subActions[i], e.getContext());
				}				
			} else { 
				evaluate(src, e.getContext());
			}
		}

		private void evaluate(Action src, Action.ActionContext context) {
			// Actions that change nothing visible in this context are skipped completely.
			if (!src.isVisual(context)) {
				return;
			}

			if (src instanceof ReorderAction
					|| src instanceof SetDurationAction
					|| src instanceof AddAction
					|| src instanceof ChangeAudioEntryAction
					|| src instanceof RemoveAction) {
				timeline.repaint();
			}
			else if (src instanceof SetNameAction) {
				timeline.repaint();
			}
			else if (src instanceof SetUnitsAction) {
				updateControls();
			}

			frameTree.repaint(src.getChangedObjects(context, false));

			// While recording audio, any add other than audio stops here, so the mode is not left
			// and the focus is not moved.
			if (isRecordAudioMode() && src instanceof AddAction) {
				AddAction.AddType type = ((AddAction) src).getType();
				if (type != AddAction.AddType.AUDIO) {
					return;
				}
			}
		
			// In capture mode, only captured frames and audio keep the camera running; any other
			// add goes back to edit mode.
			if (isCaptureMode() && src instanceof AddAction) {
				AddAction.AddType type = ((AddAction) src).getType();
				if (type != AddAction.AddType.CAPTURE && type != AddAction.AddType.AUDIO) {
					setEditMode();
				}
			}

			// After an add outside capture mode, return to edit mode unless a drawing tool is
			// active, so that repeated freehand, polygon or shape drawing keeps its tool. This is
			// deferred so the panel mode changes after the current event is handled.
			if (!isCaptureMode() && src instanceof AddAction
					&& getVisualCanvasPanel().getMode() != VisualCanvasPanel.FREEHAND_MODE
					&& getVisualCanvasPanel().getMode() != VisualCanvasPanel.POLYGON_MODE
					&& getVisualCanvasPanel().getMode() != VisualCanvasPanel.SHAPE_MODE) {
					MiscAWT.invokeLater(new Runnable() {
						public void run() {
							setEditMode();
							if (getVisualCanvasPanel() != null) {
								getVisualCanvasPanel().getContentPanel().requestFocus();
							}
						}
					});
			}
			
			// Keeps the capture size equal to the canvas size after a resize.
			if (src instanceof ResizeCanvasAction) {
				capturePanel.setCaptureDimension(new Dimension(getCanvas().getWidth(), getCanvas().getHeight()));
			}			
		} // end evaluate
	}; // end ActionManagerListener

	public boolean setCameraMode() {
		stopPlayback();
		
		setMode("CAPTURE_MODE");
		
		capturePanel.startPreviewing();
		
		inspector.updateSheet();

		updateControls();

		getVisualCanvasPanel().setMode(VisualCanvasPanel.DEFAULT_MODE);
		
		return true;		
	}	

	public void setEditMode() {
		// A running time-lapse keeps the camera previewing while the window goes back to edit
		// mode.
		if (!isDoingTimeLapse()) {
			capturePanel.stopPreviewing(!isDoingTimeLapse());
		}
		setMode("DEFAULT_APPLICATION_FRAME_MODE");

		updateControls();

		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			vcp.setMode(VisualCanvasPanel.DEFAULT_MODE);
		}
		inspector.updateSheet();
	}

	@Override
	public boolean isReallyBusy() {
		// A missing or running controller counts as busy.
		if (controller == null || controller.isRunning())
			return true;

		return super.isReallyBusy();
	}
	
	/**
	 * Checks to see if there is room at the current time to add a recording
	 * If not, this throws an error dialog and throws a UserCancelledException.
	 * @param isRecording - true if you are adding a recording, false if you are adding a file
	 */
	public void checkSpaceForNewAudio(boolean isRecording) {
		VisualTreeAnimation animation = (VisualTreeAnimation) getDocumentNodeRoot();
		
		double currentTime = getAudioInsertionTime();
		
		// A recording needs at least one second free at the insertion time; a file only needs the
		// insertion point itself.
		double duration = isRecording ? 1 : 0;
		

		// find an existing track for us to add to
		for (int i = animation.getAudioTrackCount() - 1; i >= 0; i--) {
			AudioTrack track = animation.getAudioTrack(i);
			if (JTimeline.proofInsertion(track, null, currentTime, duration)) {
				return; // success!
			}

		}
		
		// if we get here, we have failed.
		if (isRecording) {
			MessageDialog.showErrorDialog(this, Strings
					.Get("AudioError.noRoomForRecording"));
		} else {
			MessageDialog.showErrorDialog(this, Strings
					.Get("AudioError.noRoomForFile"));
		}
		// always throw. We need to interrupt the flow.
		throw new UserCancelledException();
	}
	
	public void addAudioFile(ExtendedURL url, final String name) {
		// Checked before the download so that no file is fetched when there is no room.
		checkSpaceForNewAudio(false);
		
		// if we get here, there was space
		final ExtendedURL url2 = url;
		// Downloads on a separate thread so the interface stays responsive; failures are only
		// printed, and the task description is always finished.
		Thread t = new Thread("Downloading: " + name) {
			@Override
			public void run() {
				TaskDescription td = createTaskDescription(name, Strings
						.Get("LibraryDownloadingFileDialogTitle"));
				try {
					File f = MiscIO
							.downloadURLToTempFile(url2.getAuthenticatingURL(), td);
					addAudioFile(f, url2.getName(), 0, true);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				} finally {
					td.finish();
				}
			}
		};
		t.start();
	}

	public void addAudioFile(File file, String name, int requestedTrackIndex, boolean tryOtherTracks) {
		VisualCanvasGroup visualRoot = getVisualRoot();

		// Audio needs at least one frame to attach to.
		if (visualRoot.getAllCanvases() == null || visualRoot.getAllCanvases().length == 0) {
			throw new NonReportableException(Strings.Get("AudioErrorNoFrames"));
		}
		
		// A null file means the user is asked to pick one; cancelling the dialog returns quietly.
		if (file == null) {
			file = MiscFileDialog.openFileDialog(null,
					this, AudioUtilities.getFilenameFilter(),
					Strings.Get("AudioFileDialogTitle"));

			if (file == null) {
				return;
			}
		}

		AudioEntry e;
		
		try {
			e = new AudioEntry(file);
			if (name != null) {
				e.setName(name);
			}
		} catch (Exception ex) {
			ErrorManager.println(ex);
			throw new NonReportableException(Strings.Get("AudioError1", file
					.getName()));
		}

		try {
			addAudioEntry(e, file, false, true, requestedTrackIndex, tryOtherTracks);
		} catch(RuntimeException ex) {
			ErrorManager.println(ex);
		}
	}

	public void addAudioEntry(AudioEntry e, File file, boolean matchDuration, boolean selectNewAudio, int requestedTrackIndex, boolean tryOtherTracks) {
		addAudioEntry(getAudioInsertionTime(), e, file, matchDuration, selectNewAudio, requestedTrackIndex, tryOtherTracks);
	}

	public void addAudioEntry(double insertionTime,
			AudioEntry e, File file, boolean matchDuration, boolean selectNewAudio, int requestedTrackIndex, boolean tryOtherTracks) {
		e.setStartTime(insertionTime);
		
		String actionID = createAddAudioAction(e, matchDuration, selectNewAudio, requestedTrackIndex, tryOtherTracks);
		
		// A null ID means the plan failed or the user cancelled inside createAddAudioAction; this
		// is reported as an error, using the file name when there is one.
		if (actionID == null) {
			if (file == null) {
				throw new RuntimeException(Strings.Get("AudioError2"));
			} else {
				throw new RuntimeException(Strings.Get("AudioError3", file
						.getName()));
			}
		}
	}

	public double getAudioInsertionTime() {		
		DocumentNode[] selectedVisual = getSelectionModel().getSelection(
				VisualCanvas.class, VisualCanvasGroup.class);
		
		// Sorted into visual order, so the earliest selected canvas or group sets the insertion
		// time.
		Arrays.sort(selectedVisual, new VisualTreeAnimation.VisualComparator());
		
		VisualCanvasGroup visualRoot = getVisualRoot();
		
		if (selectedVisual.length > 0) {
			if (selectedVisual[0] instanceof VisualCanvas) {
				return visualRoot.getStartTimeOfCanvas((VisualCanvas) selectedVisual[0]);
			} else if (selectedVisual[0] instanceof VisualCanvasGroup) {
				return visualRoot.getStartTimeOfGroup((VisualCanvasGroup) selectedVisual[0]);
			}
		}

		double selectedTime = timeline.getSelectedTime();
		
		// A time at or past the end of the timeline is pulled back to the start of the last
		// canvas, so audio is never placed after all frames.
		if (selectedTime >= timeline.getDuration()) {
			VisualCanvas last = visualRoot.getLastCanvas();
			
			if (last != null) {
				selectedTime = visualRoot.getStartTimeOfCanvas(last);
			}
		}
		return selectedTime;
	}

	@Override
	protected void pasteAudioEntry(AudioEntry e) {
		// A clone is pasted so that the clipboard entry stays unchanged and can be pasted again.
		createAddAudioAction(timeline.getSelectedTime(), (AudioEntry) e.cloneNode(), false);
	}

	private String createAddAudioAction(AudioEntry e, boolean matchDuration, boolean selectNewAudio, int requestedTrackIndex, boolean tryOtherTracks) {
		DocumentEditor docEditor = getDocumentEditor();
		Plan plan = null;
		try {
			plan = AnimationRules.get().createAddAudioPlan(getDocumentNodeRoot().getDocument(), e, matchDuration, selectNewAudio, requestedTrackIndex, tryOtherTracks);
			
			List<AnimationRules.PlanException> problems = AnimationRules.get()
				.validate(plan, getDocumentNodeRoot().getDocument());
			

			// Exactly one collision problem is fixed by looping and clipping the audio, after the
			// user confirms. Any other set of problems still reaches execute, which may throw a
			// PlanException that is passed on to the user.
			if (problems.size() == 1 && problems.get(0) instanceof AnimationRules.AudioCollisionException) {
				// a single collision: loop and clip the audio, then ask the user to confirm
				e.setLooping(true);
				AnimationRules.AudioCollisionException ace = (AnimationRules.AudioCollisionException) problems.get(0);
				ace.clipAudio(e.getID());
				boolean goAhead = MessageDialog.showWarningDialog(docEditor
						.getRootFrame(), Strings
						.Get("AudioError.clippedAudio"), true);
				if (!goAhead) {
					throw new UserCancelledException();
				}
			} else if (problems.size() == 1 && problems.get(0) instanceof FramesAnimationRules.AudioSceneCollisionException) {
				e.setLooping(true);
				FramesAnimationRules.AudioSceneCollisionException ace = (FramesAnimationRules.AudioSceneCollisionException) problems
						.get(0);
				ace.clipAudio();
				boolean goAhead = MessageDialog.showWarningDialog(docEditor
						.getRootFrame(), Strings
						.Get("AudioError.clippedAudio"), true);
				if (!goAhead) {
					throw new UserCancelledException();
				}
			}
			// Returns the executed action's ID; every failure path ends with null.
			return plan.execute(getDocumentEditor(), null);
		} catch (AnimationRules.PlanException planEx) {
			Vector<AnimationRules.PlanException> list = new Vector<AnimationRules.PlanException>();
			list.add(planEx);
			AnimationRules.get().relayExceptions(this, list);
		} catch (LockedException lockedEx) {
			lockedEx.printStackTrace();
		}
		return null;
	}

	/**
	 * Used for pasting: the entry starts at the given time, is selected, and goes to track 0,
	 * falling back to other tracks.
	 */
	private String createAddAudioAction(double startTime, AudioEntry e, boolean matchDuration) {
		e.setStartTime(startTime);
		return createAddAudioAction(e, matchDuration, true, 0, true);
	}

	public Dimension getDefaultDimension() {
		VisualCanvasGroup visualRoot = getVisualRoot();

		Dimension pd = MoviePreference.getDefaultDimension(getSizeMode());
		int w = -1;
		int h = -1;

		if (visualRoot != null) {
			w = visualRoot.getWidth();
			h = visualRoot.getHeight();
		}

		// Sizes that are zero or negative, or a missing root, fall back to the movie preference
		// size for the current size mode.
		if (w <= 0) {
			w = pd.width;
		}
		if (h <= 0) {
			h = pd.height;
		}

		return new Dimension(w, h);
	}

	@Override
	public boolean isCaptureMode() {
		return "CAPTURE_MODE".equals(getMode());
	}

	@Override
	public boolean isRecordAudioMode() {
		// Unlike isCaptureMode, this throws if the mode is null.
		return getMode().equals("RECORD_AUDIO_MODE");
	}

	public DVCapturePanel getCapturePanel() {
		return capturePanel;
	}
	
	PropertyChangeListener vcpListener = new PropertyChangeListener() {

		public void propertyChange(PropertyChangeEvent e) {
			if (e.getPropertyName().equals("VisualCanvas Property")) {
				updateControls();
			}
		}

	};
	
	@Override
	public boolean supportsTabbedDocuments() {
		return false;
	}
	
	public void exportAnimation() {
		VisualTreeAnimation animation = (VisualTreeAnimation) getDocumentNodeRoot();
		
		Animation toExport = animation.new ExportableAnimation();

		// The document lock is passed to the exporter. The make-animation action is enabled again
		// even when the dialog throws.
		final AnimationExportHandler exportHandler = new AnimationExportHandler(this, toExport, getDocumentNodeRoot()
				.getDocument().getDocumentLock(), 10);
		Runnable exportRunnable = new Runnable(){
			public void run(){
				try {
					exportHandler.showDialog();
				} finally {
					actions.makeAnimation.setEnabled(true);
				}
			}
		};
		SwingUtilities.invokeLater(exportRunnable);
	}
	
	protected void setIconImage() {
		// The window icon is set on platforms other than Mac.
		if (!OSTricks.usingMac) {
			Image appIcon = Tech4Learning.getImage("frames/resources/appicon.png");
			Tech4Learning.frameIconImage = appIcon;
			setIconImage(Tech4Learning.frameIconImage);
		}
	}

	@Override
	public Inspector getInspector() {
		return inspector;
	}

	@Override
	public LocalizedMenu getObjectMenu() {
		return optionsMenu;
	}
	
	@Override
	protected void closeProject() {
		// Any time-lapse capture is stopped before edit mode, so the camera is released before the
		// editors are removed.
		if (isDoingTimeLapse()) {
			inspector.cameraInspectorSheet.stopCapture();
		}
		
		setEditMode();

		VisualCanvasPanel vcp = getVisualCanvasPanel();
		if (vcp != null) {
			vcp.setCanvas(null);
		}

		unselectControls();

		documentManager.removeAllDocumentEditors();

		repaint();
	}
	
	private Repaintable repaintable = new Repaintable() {
		public Rectangle getBounds(Object[] items) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			
			// This is the visual panel's repaintable with audio handling added: audio items redraw
			// the timeline, and everything else goes to the canvas panel.
			return vcp.getRepaintable().getBounds(items);
		}
		
		public void repaint(Object item) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();

			if (item instanceof AudioEntry || item instanceof AudioTrack) {
				timeline.repaint();
			} else {
				vcp.getRepaintable().repaint(item);
			}
		}
		
		public void repaint(Object[] items) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			
			for (int i = 0; i < items.length; i++) {
				if (items[i] instanceof AudioEntry || items[i] instanceof AudioTrack) {
					timeline.repaint();
				} 
			}

			// All items are still sent on to the canvas panel, including audio items that already
			// triggered a timeline repaint.
			vcp.getRepaintable().repaint(items);
		}
		
		public void repaint(Rectangle rect) {
			VisualCanvasPanel vcp = getVisualCanvasPanel();
			vcp.getRepaintable().repaint(rect);
		}
		
		public void repaintAll() {

			VisualCanvasPanel vcp = getVisualCanvasPanel();
			vcp.getRepaintable().repaintAll();
			timeline.repaint();				
		}
	
	};

}

/*
 * Edits the playback duration of the canvases and canvas groups implied by the current selection.
 * getCanvasOrCanvasGroup picks one lead target, and getCanvasesOrCanvasGroups gathers every
 * affected canvas or group. setDuration expands groups into their canvases, building a parallel
 * array of durations. It then applies the change as an animation plan or as a SetDurationAction,
 * depending on the document root. The second constructor listens for performed SetDurationActions
 * so the editor's components refresh after any duration change.
 */
package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.collaboration.locking.DocumentNodeLock;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetDurationAction;
import com.t4l.visual.animation.AnimationRules;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** This abstract class serves as a parent for
	editors that deal with canvas duration.
**/

abstract class CanvasDurationEditor extends Editor  {

	/**
	 * Holds the ID returned by the last executed plan; it is set only on the animation-plan path
	 * of setDuration.
	 */
	String lastActionID = null;
	
public CanvasDurationEditor(ApplicationFrame parent) {
	super(parent);
}

public CanvasDurationEditor(ApplicationFrame af, ScrollablePreview.WorkspaceMode[] modes) {
	super(af, null, modes);
	// Any SetDurationAction performed through the document manager triggers updateComponents,
	// whichever editor issued it.
	af.getDocumentManager().addActionListener(new ActionManagerListener() {
		public void actionPerformed(ActionManagerEvent ame) {
			if (ame.getSourceAction() instanceof SetDurationAction) {
				updateComponents();
			}
		}
	});
}

/**
 * Accepts a canvas, a canvas group, or any node nested somewhere inside a canvas.
 */
public boolean acceptsObject(DocumentNode obj) {
	return (obj instanceof VisualCanvas) ||
	(obj instanceof VisualCanvasGroup) || 
		obj.isDescendantOf(VisualCanvas.class);
}

/**
 * Every selected node must first pass acceptsObject. A selection made only of canvases and groups
 * is accepted outright. A canvas mixed with other nodes is rejected.
 */
public boolean acceptsSelection() {
	boolean allOK = acceptsAllInSelection(false);
	if(!allOK)
		return false;
	DocumentNode[] selection = getSelection();
	VisualCanvas[] canvases = getSelectionModel().getSelection(VisualCanvas.class);
	VisualCanvasGroup[] vcgs = getSelectionModel().getSelection(VisualCanvasGroup.class);
	if(canvases.length + vcgs.length == selection.length)
		return true;
	if(canvases.length > 0)
		return false; // a canvas mixed with other nodes
	VisualCanvas parentCanvas = null;
	if(canvases.length > 0)
		parentCanvas = canvases[0];
	// On the first pass, parentCanvas becomes the canvas that contains selection[0], and the
	// selection is rejected if there is none. Each later node must be that canvas or lie inside
	// it.
	for(int i=0; i < selection.length; i++) {
		if(parentCanvas == null) {
			VisualCanvas firstParent = (VisualCanvas)selection[0].getAncestor(VisualCanvas.class);
			if(firstParent == null)
				return false;
			parentCanvas = firstParent;
		} else {
			if(selection[i] == parentCanvas ||
				selection[i].getAncestor(VisualCanvas.class) == parentCanvas)
				continue;
			return false;
		}	
	}
	return true;
}
/**
 * Returns 0.5 when nothing is targeted and -1 for a group with no children. Otherwise it returns
 * the target's own duration.
 */
public float getDuration() {
	DocumentNode c = getCanvasOrCanvasGroup();
	if(c == null)
		return 0.5f;
	if(c instanceof VisualCanvas)
		return ((VisualCanvas)c).getDuration();
	VisualCanvasGroup vcg = (VisualCanvasGroup)c;
	if(vcg.getChildCount() > 0)
		return vcg.getDuration();
	return -1f;
}

/** Get canvases or canvas groups on which we are editing
**/

public DocumentNode[] getCanvasesOrCanvasGroups() {
	DocumentNode[] selection = appFrame.getSelectionModel().getSelection();
	// A set so that several nodes inside the same canvas contribute that canvas only once.
	Set<DocumentNode> parents = new HashSet<DocumentNode>();
	DocumentNode lead = getCanvasOrCanvasGroup();
	if(lead != null)
		parents.add(lead);
	for(int i=0; i < selection.length; i++) {
		DocumentNode selected = selection[i];
		if(selected instanceof VisualCanvas || selected instanceof VisualCanvasGroup)
			parents.add(selected);
		else {
			DocumentNode ancestorCanvas = selected.getAncestor(VisualCanvas.class);
			if(ancestorCanvas != null) 
				parents.add(ancestorCanvas);
		}
	}
	DocumentNode[] parentArray = DocumentNodeUtils.toDocumentNodeArray(parents);
	parentArray = DocumentNodeUtils.filterRootObjects(parentArray);
	return parentArray;
}

/**
 * Fallback order: the leading selection if it is a canvas or group, then its enclosing canvas,
 * then the canvas panel's canvas, then the first canvas in the selection.
 */
public DocumentNode getCanvasOrCanvasGroup() {
	DocumentNode target = null;
	DocumentNode obj = appFrame.getSelectionModel().getLeadingSelection();
	if(obj instanceof VisualCanvas || obj instanceof VisualCanvasGroup)
		target = obj;
	if(target == null && obj != null) {
		VisualCanvas c = (VisualCanvas)obj.getAncestor(VisualCanvas.class);
		if(c != null)
			target = c;
	}
	if(target == null && appFrame.getVisualCanvasPanel() != null) {	
		VisualCanvas c = appFrame.getVisualCanvasPanel().getCanvas();
		if(c != null)
			target = c;
	}
	if(target == null) {
		// if current selection contains a canvas, use it.		
		Object[] selection = appFrame.getSelectionModel().getSelection();
		for(int i=0; i <selection.length; i++) {
			if(selection[i] instanceof VisualCanvas) {
				target = (VisualCanvas)selection[i];
				break;
			}
		}			
	}
	// Walks up every ancestor, so the topmost ancestor that is itself selected replaces the
	// target. For example, a selected group wins over its selected child canvas.
	if(target != null) {
		DocumentNode parent = target.getParent();
		while(parent != null) {
			if(getSelectionModel().contains(parent))
				target = parent;
			parent = parent.getParent();
		}
	}
	return target;
}



/**
 * Locks cover every canvas or group that setDuration would change.
 */
protected Collection<? extends DocumentNodeLock.LockProperties> getBufferingLocks() {
	return DocumentNodeLock.lockProperties(getCanvasesOrCanvasGroups());
}

public void setDuration(float duration, Object eventkey, boolean bufferActions) throws LockedException {
	if(duration < 0.041666668f)
		duration = 0.041666668f; // one frame at 24 fps minimum

	
	DocumentNode oldSelection[] = getSelection();
	
	// Canvases come first, then each group's canvases in order. The durations array is appended in
	// the same order, so index i of durations belongs to index i of canvasArray.
	DocumentNode[] targets = getCanvasesOrCanvasGroups();
	ArrayList<DocumentNode> canvases = new ArrayList<DocumentNode>();
	float []durations = null;
	canvases.addAll(Arrays.asList(DocumentNodeUtils.isolateInstancesOf(targets, VisualCanvas.class)));
	durations = addFloats(durations, duration, canvases.size());
	
	VisualCanvasGroup[] groups = (VisualCanvasGroup[])DocumentNodeUtils.isolateInstancesOf(targets, VisualCanvasGroup.class);
	for(int i=0; i < groups.length; i++) {
		// set each canvas in group
		VisualCanvas[] children = groups[i].getAllCanvases();
		// A group whose getAllCanvases returns null adds neither canvases nor durations, which
		// keeps the two arrays aligned.
		if(children != null) {
			// A group's duration is split evenly. For example, 2.0 over 4 canvases gives 0.5 each.
			// With 0.1 over 4, the share would be 0.025, so it is raised to the one-frame minimum.
			float myV = duration / children.length;
			if(myV < 0.041666668f)
				myV = 0.041666668f;
			canvases.addAll(Arrays.asList(children));
			durations = addFloats(durations, myV, children.length);
		}
	}	
	
	
	VisualCanvas[] canvasArray = (VisualCanvas[])DocumentNodeUtils.toDocumentNodeArray(canvases, VisualCanvas.class);

	
	// Returns early when every canvas already has its target duration, so no action or plan is
	// performed. The comparison uses exact float equality.
	if(durationsMatch(canvasArray, durations)) {
		return;
	}
	
	
	DocumentEditor docEditor = appFrame.getDocumentEditor();

	
	// Animation documents route the change through AnimationRules so that related animation data
	// is adjusted too. If building the plan fails, the exception is only printed and nothing
	// changes.
	if(docEditor.getDocument().getRoot() instanceof VisualTreeAnimation) {
		try {
			Plan plan = AnimationRules.get().createChangeDurationPlan(canvasArray, durations);
			plan.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
			lastActionID = plan.execute(docEditor, eventkey);
		} catch(AnimationRules.PlanException ex) {
			ex.printStackTrace();
		}
	} else {
		Action action = new SetDurationAction(docEditor.getActionManager().newActionContext(),
			canvasArray, durations, eventkey);
		action.setSelectionAfterAction(oldSelection);

		// Only this path honours bufferActions; the plan path ignores it.
		action.setBufferedLocally(bufferActions);
		docEditor.getActionManager().perform(action);
	}
	
    
}

/**
 * The update model reacts only to SetDurationAction.
 */
public Editor.UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] {
		SetDurationAction.class });
}



private boolean durationsMatch(VisualCanvas[] canvasArray, float[] durations) {
	for(int i=0; i < canvasArray.length; i++) {
		if(canvasArray[i].getDuration() != durations[i])
			return false;
	}
	return true;

}

/**
 * Returns a new array holding original followed by count copies of value. A null original is
 * treated as empty, which lets setDuration start from null.
 */
private float[] addFloats(float[] original, float value, int count) {
	if(original == null)
		original = new float[0];
	float[] newValues = new float[count];
	java.util.Arrays.fill(newValues, value);
	float[] combined = new float[original.length + newValues.length];
	System.arraycopy(original, 0, combined, 0, original.length);
	System.arraycopy(newValues, 0, combined, original.length, newValues.length);
	return combined;
}


public int getEditingPanelAlignment() {
	return 3;
}

}

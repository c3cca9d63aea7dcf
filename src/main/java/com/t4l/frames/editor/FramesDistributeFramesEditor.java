/*
 * Adds an object menu command that spreads the selected canvases over one selected audio entry.
 * acceptsSelection enforces the required shape of the selection. When invoked, the command sorts
 * the canvases into document order and asks AnimationRules for a plan, which it then executes on
 * the document editor. Plan actions are registered with the update model so that plan changes
 * refresh this editor.
 */
package com.t4l.frames.editor;

import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.AnimationRules;
import com.t4l.visual.animation.Plan;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;

public class FramesDistributeFramesEditor extends Editor {

	LocalizedMenuItem distributeItem = new LocalizedMenuItem("FramesDistributeFramesEditor.Distribute");

	private final FRWindow framesWindow;

	public FramesDistributeFramesEditor(FRWindow appFrame) {
		super(appFrame);
		this.framesWindow = appFrame;

		distributeItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				distributeSound();
			}
		});

	}

	public boolean acceptsObject(DocumentNode node) {
		return node instanceof VisualCanvas || node instanceof AudioEntry;
	}

	/**
	 * Requires exactly one audio entry and at least one canvas, all canvases under one scene or
	 * all directly under the root, the audio belonging to that scene (or to no scene when the
	 * canvases are at root), and the canvases forming one unbroken run of sibling indices.
	 */
	public boolean acceptsSelection() {
		if (!acceptsAllInSelection(true))
			return false;

		DocumentNode[] selection = getSelection();

		AudioEntry[] audio = DocumentNodeUtils.filterObjects(AudioEntry.class, selection);
		VisualCanvas[] canvases = DocumentNodeUtils.filterObjects(VisualCanvas.class, selection);

		// must have one and only one audio object
		if (audio.length != 1)
			return false;

		// must have at least one canvas
		if (canvases.length < 1)
			return false;

		// canvases must all belong to the same scene, or to no scene
		final VisualCanvasGroup root = ((FRWindow)appFrame).getVisualRoot();
		// Canvases directly under the root are skipped here, so a mix of root-level canvases and
		// canvases from one scene still passes, with scene set to that scene.
		VisualCanvasGroup scene = null;
		for (VisualCanvas c: canvases) {
			if (c.getParent() != root) {
				if (scene == null) {
					scene = (VisualCanvasGroup)c.getParent();
				} else {
					if (c.getParent() != scene)
						return false;
				}
			}
		}

		// the audio must be inside the scene (if any)
		// and not in any of the other scenes
		if (scene != null) {
			AudioEntry[] audioInScene = scene.getSoundsInsideScene();
			if (! Arrays.asList(audioInScene).contains(audio[0]))
					return false;
		} else {
			// With no scene involved, audio owned by any child scene of the root is rejected.
			for (int i=0; i<root.getChildCount(); ++i) {
				DocumentNode child = root.getChildAt(i);
				if (child instanceof VisualCanvasGroup) {
					AudioEntry[] audioInScene = ((VisualCanvasGroup)child).getSoundsInsideScene();
					if (Arrays.asList(audioInScene).contains(audio[0]))
						return false;
				}
			}
		}

		// canvases must already be consecutives in the document
		final VisualCanvasGroup group = scene != null ? scene : root;
		// Sorted into group order so consecutive indices can be checked, e.g. first index 2 and
		// canvases at 2, 3, 5: for i = 2 the desired index is 4 but the real one is 5, so the
		// selection is rejected.
		DocumentNode[] sorted = group.sortChildren(canvases);
		int firstIndex = group.getIndex(sorted[0]);
		for (int i=1; i<canvases.length; ++i) {
			int desiredIndex = firstIndex+i;
			int realIndex = group.getIndex(sorted[i]);
			if (desiredIndex != realIndex)
				return false;
		}

		return true;
	}

	public JComponent[][] getComponents() { return new JComponent[][] { new JComponent[0] }; }

	public void updateComponents() {}

	public void updateEditorLocale(Locale l) {
		super.updateEditorLocale(l);
		distributeItem.updateLocale(l);
	}

	public void updateObjectMenu(JMenu objectMenu) {

		if (!shouldShow())
			return;

		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();

		objectMenu.add(distributeItem);
	}

	protected void distributeSound() {
		AudioEntry audio = getSelectedAudio();
		VisualCanvas[] canvases = getSelectedCanvases();

		try {
			// A null plan means nothing to do; a PlanException or LockedException is printed with
			// its stack trace and not rethrown.
			Plan plan = AnimationRules.get().createDistributeCanvasesPlan(audio, canvases);

			if (plan != null) {
				plan.execute(getDocumentEditor(), null);
			}

		} catch (AnimationRules.PlanException e1) {
			e1.printStackTrace();
		} catch (LockedException e1) {
			e1.printStackTrace();
		}
	}

	public UpdateModel createUpdateModel()
	{
		return new DefaultUpdateModel(this, new Class[] {Plan.PlanAction.class});
	}

	/**
	 * Assumes acceptsSelection already passed, so index 0 holds the single selected audio entry.
	 */
	private AudioEntry getSelectedAudio() {
		AudioEntry[] audio = DocumentNodeUtils.filterObjects(AudioEntry.class, getSelection());
		return audio[0];
	}

	private VisualCanvas[] getSelectedCanvases() {
		VisualCanvas[] canvases = DocumentNodeUtils.filterObjects(VisualCanvas.class, getSelection());
		VisualCanvasGroup group = framesWindow.getVisualRoot();
		// Sorting uses the first canvas found outside the root as the group, otherwise the root
		// itself, matching the group acceptsSelection checked.
		for (VisualCanvas c: canvases) {
			if (c.getParent() != group) {
				group = (VisualCanvasGroup)c.getParent();
				break;
			}
		}
		DocumentNode[] sorted = group.sortChildren(canvases);
		return DocumentNodeUtils.convertArrayTo(sorted, VisualCanvas.class);
	}
}

/* vim: set sw=4 : */

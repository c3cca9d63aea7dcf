package com.t4l.visual.swing;

import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.plaf.VisualTreeAnimationComponentUI;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.ListModel;

/**
 * A view of a Frames animation in time: its frames and scenes, its sound tracks, and a selected
 * time (the "treeAnimation.selectedTime" property). How it looks (a time line, a storyboard) is up
 * to its {@link VisualTreeAnimationComponentUI}. Scenes are shown closed (as one cell) until
 * opened.
 */
public class VisualTreeAnimationComponent extends JComponent {
	private static final long serialVersionUID = 1L;
	/** The property fired when the view shows another animation. */
	public static final String ANIMATION_PROPERTY = "treeAnimation";

	private VisualTreeAnimation animation;
	/**
	 * The view has its own selection until bind gives it the window's.
	 */
	private SelectionModel selectionModel = new SimpleSelectionModel();
	private double selectedTime;
	/**
	 * Scenes are kept by identity, so two equal scenes are opened and closed separately.
	 */
	private final Set<VisualCanvasGroup> expanded = Collections.newSetFromMap(new IdentityHashMap<VisualCanvasGroup, Boolean>());

	private final Runnable update = new Runnable() {
		public void run() {
			revalidate();
			repaint();
		}
	};

	public VisualTreeAnimationComponent() {
		setFocusable(true);
	}

	public void setUI(VisualTreeAnimationComponentUI ui) {
		super.setUI(ui);
	}

	public VisualTreeAnimationComponentUI getUI() {
		return (VisualTreeAnimationComponentUI) ui;
	}

	/**
	 * Follows a selection, and the actions of a manager's documents (changed frames get new
	 * thumbnails).
	 */
	public void bind(SelectionModel selection, DocumentManager documentManager) {
		selectionModel = selection;
		selection.addChangeListener(new SelectionListener() {
			public void selectionChanged(SelectionModel m, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
				repaint();
			}
		});
		documentManager.addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				// Only visual actions clear the thumbnails of the frames they changed. Every
				// action, visual or not, has the view laid out and painted again.
				if (e.getSourceAction().isVisual(e.getContext())) {
					for (DocumentNode n : e.getSourceAction().getChangedObjects(e.getContext(), false)) {
						// Nodes that are not components, or that have no canvas, have no
						// thumbnails to clear.
						VisualCanvas c = n instanceof VisualComponent ? ((VisualComponent) n).getCanvas() : null;
						if (c != null)
							c.clearThumbnails();
					}
				}
				MiscAWT.invokeLater(update);
			}
		});
	}

	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	public VisualTreeAnimation getVisualTreeAnimation() {
		return animation;
	}

	/** Shows an animation (or none), its scenes closed. */
	public void setVisualTreeAnimation(VisualTreeAnimation a) {
		VisualTreeAnimation old = animation;
		animation = a;
		// A new animation starts with every scene closed. Scenes opened in the old one are
		// forgotten.
		expanded.clear();
		firePropertyChange(ANIMATION_PROPERTY, old, a);
		revalidate();
		repaint();
	}

	/** The entries of each sound track, the background track last. */
	public ListModel[] getAudioTracks() {
		// With no animation there are no tracks, and the array is empty.
		int n = animation == null ? 0 : animation.getAudioTrackCount();
		ListModel[] tracks = new ListModel[n];
		for (int a = 0; a < n; a++) {
			DefaultListModel<AudioEntry> m = new DefaultListModel<AudioEntry>();
			for (AudioEntry e : animation.getAudioTrack(a).getAudioEntries())
				m.addElement(e);
			tracks[a] = m;
		}
		return tracks;
	}

	/** How long the frames play, in seconds. */
	public double getDuration() {
		// With no animation, or no frames in it, the duration is 0.
		return animation == null || animation.getVisualCanvasGroup() == null ? 0 : animation.getVisualCanvasGroup().getDuration();
	}

	public double getSelectedTime() {
		return selectedTime;
	}

	/** Selects a time (seconds); listeners hear "treeAnimation.selectedTime". */
	public void setSelectedTime(double time) {
		double old = selectedTime;
		// Setting the same time again fires no event.
		if (old == time)
			return;
		selectedTime = time;
		firePropertyChange("treeAnimation.selectedTime", old, time);
	}

	/** Whether a scene shows its frames (else it is one cell). */
	public boolean isExpanded(VisualCanvasGroup group) {
		return expanded.contains(group);
	}

	public void setExpanded(VisualCanvasGroup group, boolean b) {
		if (b)
			expanded.add(group);
		else
			expanded.remove(group);
		revalidate();
		repaint();
	}

	/** Whether a frame has a cell here (alone, or as the first frame of a closed scene). */
	public boolean isShowing(VisualCanvas canvas) {
		// With no UI installed, nothing is showing.
		return getUI() != null && getUI().isShowingNode(canvas);
	}

	public boolean isShowing(VisualCanvasGroup group) {
		return getUI() != null && getUI().isShowingNode(group);
	}
}

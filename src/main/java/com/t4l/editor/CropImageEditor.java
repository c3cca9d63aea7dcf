package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Crops the selected pictures: a crop is the part of a picture that shows (a rectangle of its
 * pixels, see {@link SetClipAction}). Crop editing is the canvas's cropping mode, where dragging
 * over the pictures crops them. The editor shows in the default and the cropping mode.
 */
public abstract class CropImageEditor extends Editor {

	public CropImageEditor(ApplicationFrame<?> frame) {
		// The editor shows only in the default and the cropping modes.
		super(frame, null, new ScrollablePreview.WorkspaceMode[] { ScrollablePreview.DEFAULT_MODE, VisualCanvasPanel.CROPPING_MODE });
		// Whether the editor shows depends on the mode, and a mode change is neither a selection
		// change nor an action, so it refreshes explicitly here.
		frame.addVCPPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if ("mode".equals(e.getPropertyName()))
					refreshLater();
			}
		});
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualImage;
	}

	@Override
	public boolean acceptsSelection() {
		// Any number of pictures, none locked.
		return acceptsAllInSelection(false);
	}

	public UpdateModel createUpdateModel() {
		// CombinedAction is listed because setDefaultCropping combines its steps. Any combined
		// action refreshes this editor.
		return new DefaultUpdateModel(this, new Class<?>[] { SetClipAction.class, CombinedAction.class });
	}

	/** Whether the canvas is in the cropping mode. */
	public boolean isCropping() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		return vcp != null && vcp.getMode() == VisualCanvasPanel.CROPPING_MODE;
	}

	/** Enters or leaves the cropping mode. */
	public void setCropping(boolean b) {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		// The mode is set only when it changes.
		if (vcp != null && b != isCropping())
			vcp.setMode(b ? VisualCanvasPanel.CROPPING_MODE : ScrollablePreview.DEFAULT_MODE, true);
	}

	/** Whether a selected picture is cropped. */
	public boolean hasCropping() {
		for (VisualImage image : getSelectionModel().getSelection(VisualImage.class)) {
			// Any crop value counts as cropped, even one covering the whole picture.
			if (image.getValue(SetClipAction.CLIP_KEY) != null)
				return true;
		}
		return false;
	}

	/**
	 * Crops the selected pictures, as one undoable action; a null crop shows them whole again and
	 * leaves the cropping mode.
	 */
	public void setCropping(Rectangle2D clip, Object eventKey) {
		VisualImage[] images = getSelectionModel().getSelection(VisualImage.class);
		ActionManager am = appFrame.getActionManager();
		if (images.length == 0 || am == null)
			return;
		// The cropping mode is left before the crop is removed.
		if (clip == null)
			setCropping(false);
		try {
			SetClipAction a = new SetClipAction(am.newActionContext(), images, clip, eventKey);
			a.setSelectionAfterAction(getSelection());
			am.perform(a);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/** Crops each selected picture to the whole of itself, as one undoable action, so its crop can be edited, and enters the cropping mode. */
	public void setDefaultCropping() {
		VisualImage[] images = getSelectionModel().getSelection(VisualImage.class);
		if (images.length == 0)
			return;
		ActionManager am = appFrame.getActionManager();
		if (am != null) {
			try {
				Action[] steps = new Action[images.length];
				for (int i = 0; i < images.length; i++) {
					// Each picture is cropped to its own pixel size: 640 by 480 gives (0, 0, 640,
					// 480). That is why each picture has its own step.
					Dimension d = images[i].getImageSize();
					steps[i] = new SetClipAction(am.newActionContext(), new VisualImage[] { images[i] },
							new Rectangle2D.Double(0, 0, d.width, d.height), null);
				}
				// Several steps are combined, so one undo reverts every picture.
				Action a = steps.length == 1 ? steps[0] : new CombinedAction(am.newActionContext(), steps);
				a.setSelectionAfterAction(getSelection());
				am.perform(a);
			} catch (LockedException e) {
				ErrorManager.println(e);
			}
		}
		// The cropping mode is entered even when there is no action manager.
		setCropping(true);
	}
}

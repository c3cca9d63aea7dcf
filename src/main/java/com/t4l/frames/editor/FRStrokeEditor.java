/*
 * Provides the stroke editor for frames windows, extended so it also follows the shape being
 * drawn. In freehand, polygon and shape modes the editor shows outside capture mode, and it treats
 * the unfinished drawn shape as the leading selection. Otherwise it defers to the base editor, but
 * rejects clip-art groups and text bubbles. The first updateComponents call that finds a document
 * editor registers a change listener. After that, document changes made in those drawing modes
 * refresh the controls again.
 */
package com.t4l.frames.editor;

import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.gui.BasicStrokeEditor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBubble;
import com.t4l.visual.swing.VisualCanvasPanel;

import javax.swing.JMenu;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Adds checks to set whether or not strokes are editable. **/
public class FRStrokeEditor extends BasicStrokeEditor {

	public FRStrokeEditor(FRWindow frame) {
		super(frame, true);
	}

	/** Whether the document change listener has been registered yet. */
	boolean addedListener = false;
	public void updateComponents() {

		if( !addedListener && appFrame != null)
		{
			DocumentEditor docEditor = appFrame.getDocumentEditor();
			if( docEditor != null )
			{
				docEditor.addChangeListener(
					new ChangeListener()
					{
						public void stateChanged(ChangeEvent e)
						{
							if(appFrame
							.getVisualCanvasPanel()
							.getMode() == VisualCanvasPanel.FREEHAND_MODE
							|| appFrame
							.getVisualCanvasPanel()
							.getMode() == VisualCanvasPanel.POLYGON_MODE
							|| appFrame
							.getVisualCanvasPanel()
							.getMode() == VisualCanvasPanel.SHAPE_MODE )
							{
								// Document changes may arrive off the event thread, so the refresh
								// is queued onto the Swing event dispatch thread before touching
								// components.
								MiscAWT.runInEventDispatchThread(false, new Runnable()
								{
									public void run()
									{
										updateComponents();
									}
								});

							}
						}
					}
				);
				addedListener = true;
			}
		}
		super.updateComponents();
	}

	public ScrollablePreview.WorkspaceMode getMode()
	{
		if( appFrame != null && appFrame.getVisualCanvasPanel() != null )
			return appFrame.getVisualCanvasPanel().getMode();
		else return ScrollablePreview.DEFAULT_MODE;
	}

	public boolean acceptsSelection()
	{
		// Groups that are not clip art are expanded into their members, and every resulting node
		// must pass acceptsObject before the base check even runs.
		if (acceptsAllObjects(VisualGroup.expandNonClipArt(getSelection(), true), true))
			return super.acceptsSelection();
		else return false;
	}

	public boolean acceptsObject( DocumentNode o )
	{
		if( o instanceof VisualGroup )
		{
			VisualGroup vg = (VisualGroup)o;
			if( vg.isClipArt() ) return false;
		}
		if( o instanceof VisualTextBubble )
			return false;

		return super.acceptsObject(o);
	}

	public DocumentNode getLeadingSelection()
	{
		if( appFrame != null
		&& appFrame.getVisualCanvasPanel() != null
		&& (
			appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.FREEHAND_MODE
			|| appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.POLYGON_MODE
			|| appFrame.getVisualCanvasPanel().getMode() == VisualCanvasPanel.SHAPE_MODE )
			)
		{
			// While a drawing mode is active, an unfinished VisualShape from the panel wins over
			// the document selection, so stroke edits apply to the shape being drawn.
			VisualMember shape = appFrame.getVisualCanvasPanel().getModeShape();
			if( shape instanceof VisualShape )
			{
				VisualShape vshape = (VisualShape)shape;
				if( !vshape.isFinished() )
					return shape;
			}
		}
		return super.getLeadingSelection();
	}

	public boolean shouldShow()
	{
		// Capture mode, or a window with no canvas panel, hides the editor no matter what is
		// selected.
		if (! appFrame.isCaptureMode() && appFrame
					.getVisualCanvasPanel() != null )

		{
			if( appFrame
					.getVisualCanvasPanel()
					.getMode() == VisualCanvasPanel.FREEHAND_MODE

			|| appFrame
					.getVisualCanvasPanel()
					.getMode() == VisualCanvasPanel.POLYGON_MODE

			|| appFrame
					.getVisualCanvasPanel()
					.getMode() == VisualCanvasPanel.SHAPE_MODE  )
				return true;
			else
				return super.shouldShow();
		}
		else return false;
	}

	public void updateObjectMenu(JMenu objectMenu)
	{
		Object obj = getLeadingSelection();
		// Stroke menu items are added only when the leading selection, possibly the shape being
		// drawn, implements HasStroke.
		if( obj instanceof HasStroke )
			super.updateObjectMenu(objectMenu);
	}
}

/* vim: set sw=4 : */

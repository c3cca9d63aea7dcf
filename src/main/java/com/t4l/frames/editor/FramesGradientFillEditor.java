/*
 * Adjusts the gradient fill editor for frames documents. It rejects text, text bubbles, transition
 * canvases and clip-art groups. It stays hidden in capture mode, when there is no canvas panel,
 * and in the freehand, polygon and shape drawing modes. Opacity control is turned off whenever a
 * canvas or canvas group is selected. The editor also chooses its own layout of rows in the
 * inspector.
 */
package com.t4l.frames.editor;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicGradientFillableEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComponent;

public class FramesGradientFillEditor extends BasicGradientFillableEditor {
	public FramesGradientFillEditor(ApplicationFrame appFrame)
	{
		super(appFrame, true, true);
	}

	public boolean acceptsObject( DocumentNode o )
	{
		if( VisualMemberUtils.isTextOrTextBubble(o) ) return false;
		if( o instanceof TransitionCanvas ) return false;
		if( o instanceof VisualGroup )
		{
			VisualGroup vg = (VisualGroup)o;
			if( vg.isClipArt() ) return false;
		}
		return super.acceptsObject(o);
	}

	public boolean shouldShow()
	{
		if(appFrame.isCaptureMode()) return false;
		if (appFrame
				.getVisualCanvasPanel() == null
			|| ( appFrame
					.getVisualCanvasPanel()
					.getMode() == VisualCanvasPanel.FREEHAND_MODE

			|| appFrame
					.getVisualCanvasPanel()
					.getMode() == VisualCanvasPanel.POLYGON_MODE

			|| appFrame
					.getVisualCanvasPanel()
					.getMode() == VisualCanvasPanel.SHAPE_MODE
			 ) 	) return false;
		else if(acceptsAllObjects(VisualGroup.expandNonClipArt(getSelection(), true), true))
			return super.shouldShow();
		else return false;
	}

	protected boolean allowOpacityControl()
	{
		DocumentNode[] nodes = getSelection();
		// A single canvas or canvas group anywhere in the selection disables opacity, even if
		// other selected nodes would allow it.
		for( int i = 0; i < nodes.length; i++ )
		{
			if( nodes[i] instanceof VisualCanvas || nodes[i] instanceof VisualCanvasGroup )
			{
				return false;
			}
		}

		return super.allowOpacityControl();
	}

	public JComponent[][] getComponents()
	{
		ArrayList<JComponent[]> rows = new ArrayList<JComponent[]>();

			rows.add(new JComponent[]{fillLabel, comboBox1});
			rows.add(new JComponent[]{fillCheckbox, comboBox2});
			// The color and preview rows are included only while their labels are visible; the
			// first two rows are always present.
			if (colorLabel.isVisible()) { rows.add(new JComponent[]{colorWellLabel, colorWellPanel, editButton}); }
			if (previewLabel.isVisible()) { rows.add(new JComponent[]{previewLabel, previewPanel, changeFileButton}); }

		return rows.toArray(new JComponent[rows.size()][]);
	}

	public boolean addToInspector(InspectorLayout layout)
	{
		layout.addRow(fillLabel, comboBox1, true);
		layout.addRow(fillCheckbox, comboBox2, true);
		layout.addRow(colorWellLabel, colorWellPanel, false, editButton);
		int gap = 0;
		Insets insets = null;
		// For grid-bag inspectors, the preview row is added with no row gap and no top or bottom
		// border inset so it sits tight under the color row. The saved gap and insets are restored
		// right after.
		if (layout instanceof InspectorGridBagLayout) {
			InspectorGridBagLayout l2 = (InspectorGridBagLayout)layout;
			gap = l2.getRowGap();
			insets = l2.getBorderInsets();
			l2.setRowGap(0);
			l2.setBorderInsets(0, insets.left, 0, insets.right);
		}
		layout.addRow(previewLabel, previewPanel, false, changeFileButton);
		if (layout instanceof InspectorGridBagLayout) {
			InspectorGridBagLayout l2 = (InspectorGridBagLayout)layout;
			l2.setRowGap(gap);
			l2.setBorderInsets(insets.top, insets.left, insets.bottom, insets.right);
		}
		return true;
	}



}

/* vim: set sw=4 : */

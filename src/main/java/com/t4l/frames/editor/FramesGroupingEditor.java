/*
 * Extends grouping so frames can also group canvases. The selection is sorted into kinds with
 * getSelectionType. A selection made only of visual members uses the inherited member grouping. A
 * selection holding no members and no other nodes goes to the window's canvas grouping. Any mix
 * containing members or other nodes does nothing. The editor shows only in default mode, outside
 * capture mode, when something is selected.
 */
package com.t4l.frames.editor;

import com.t4l.audio.AudioEntry;
import com.t4l.editor.GroupingEditor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.util.HashSet;
import java.util.Set;

/** adds canvas grouping to the frames environment. */
public class FramesGroupingEditor extends GroupingEditor
{
	FRWindow frame;
	protected enum SelectionType
	{
		CANVAS, AUDIO, CANVAS_GROUP, MEMBER, OTHER;
	}

	public FramesGroupingEditor( FRWindow frame )
	{
		super(frame, false);
		this.frame = frame;
	}

	/**
	 * With no canvas in the selection the base rule decides; a canvas mixed with any other kind
	 * hides the editor.
	 */
	public boolean shouldShow()
	{
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (!frame.isCaptureMode() && vcp != null
		&& vcp.getMode() == ScrollablePreview.DEFAULT_MODE
		&& frame.getSelectionModel().getSelectionSize() > 0 )
		{
			Set<SelectionType> type = getSelectionType(getSelection());

			if (  ! type.contains(SelectionType.CANVAS) )
				return super.shouldShow();
			else  if (type.size() == 1) {
				return shouldShowForCanvases();
			} else return false;
		}
		else return false;
	}

	/**
	 * One selected item qualifies only if it is a canvas group; two or more always qualify; an
	 * empty selection does not.
	 */
	protected boolean shouldShowForCanvases()
	{
		DocumentNode[] selection = getSelection();
		if (selection.length == 1)
			return selection[0] instanceof VisualCanvasGroup;
		else if (selection.length > 1)
			return true;
		else return false;
	}

	/**
	 * Canvas groups are tested before plain canvases, so a group is never counted as CANVAS; each
	 * node adds one kind, and the set ignores duplicates.
	 */
	protected static Set<SelectionType> getSelectionType(DocumentNode[] selection)
	{
		Set<SelectionType> set = new HashSet<SelectionType>();
		for (DocumentNode n: selection)
		{
			if( n instanceof VisualCanvasGroup )
				set.add(SelectionType.CANVAS_GROUP);
			else if( n instanceof VisualCanvas )
				set.add(SelectionType.CANVAS);
			else if( n instanceof AudioEntry )
				set.add(SelectionType.AUDIO);
			else if( n instanceof VisualMember )
				set.add(SelectionType.MEMBER);
			else
				set.add(SelectionType.OTHER);
		}

		return set;
	}
	
	public boolean acceptsObject(DocumentNode obj)
	{
		return super.acceptsObject(obj) || obj instanceof VisualCanvas
			|| obj instanceof VisualCanvasGroup;
	}

	public final void group()
	{
		group(false);
	}

	/**
	 * The else branch also covers an empty selection, whose kind set is empty, and selections of
	 * audio entries or canvas groups only.
	 */
	public void group(boolean asButton)
	{
		Set<SelectionType> type = getSelectionType(getSelection());
		if (type.contains(SelectionType.MEMBER) || type.contains(SelectionType.OTHER))
		{
			if (type.size() == 1 && type.contains(SelectionType.MEMBER))
				super.group(asButton);
			// no other combination...
		}
		else
			frame.createNewGroup(true);
	}

	public void ungroup()
	{
		Set<SelectionType> type = getSelectionType(getSelection());
		if (type.contains(SelectionType.MEMBER)  || type.contains(SelectionType.OTHER))
		{
			if (type.size() == 1 && type.contains(SelectionType.MEMBER))
				super.ungroup();
			// no other combination...
		}
		else
			frame.ungroup();
	}



	/**
	 * The kind test uses the current selection rather than the argument, which is used only by the
	 * inherited check; selections without members return false here.
	 */
	public boolean canGroup(DocumentNode[] selection)
	{
		Set<SelectionType> type = getSelectionType(getSelection());
		if (type.contains(SelectionType.MEMBER)  || type.contains(SelectionType.OTHER))
		{
			if (type.size() == 1 && type.contains(SelectionType.MEMBER))
				return super.canGroup(selection);
			// no other combination...
			else return false;
		}
		else return false;

	}

	public boolean canUngroup(DocumentNode[] selection)
	{
		Set<SelectionType> type = getSelectionType(getSelection());
		if (type.contains(SelectionType.MEMBER) || type.contains(SelectionType.OTHER) )
		{
			if (type.size() == 1 && type.contains(SelectionType.MEMBER))
				return super.canUngroup(selection);
			// no other combination...
			else return false;
		}
		else return false;
	}

	/**
	 * Only root objects of the selection are counted, and at least two are needed.
	 */
	protected boolean canCanvasGroup(DocumentNode[] selection)
	{
		selection = DocumentNodeUtils.filterRootObjects(selection);
		return selection.length > 1;
	}

	protected static boolean canCanvasUngroup(DocumentNode[] selection)
	{
		// Requires exactly one selected node that is a canvas group with at least one child.
		return selection.length == 1 && selection[0] instanceof VisualCanvasGroup && ((VisualCanvasGroup)selection[0]).getChildCount() > 0;
	}
}

/* vim: set sw=4 sts=4 : */

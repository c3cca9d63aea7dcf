/*
 * Decides which visual members WebBlender may export and prepares them before export.
 * acceptsObject rejects several member types and checks every child of a group that is not clip
 * art. updateComponents enables the export menu item and relabels it from the current selection.
 * export works on a clone of the member and, for button groups, hides the scrollbars of every
 * scroll pane inside that clone.
 */
package com.t4l.wb.editor;

import com.t4l.SystemConfiguration;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ExportVisualMemberEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;

import java.io.File;

import javax.swing.JFrame;

public class WBExportVisualMemberEditor extends ExportVisualMemberEditor
{
	public WBExportVisualMemberEditor(ApplicationFrame appFrame, String nameKey)
	{
		super(appFrame, nameKey);
	}

	public File getDefaultSaveDirectory()
	{
		// Returns null when SystemConfiguration.mydocuments is unset.
		return SystemConfiguration.mydocuments == null ? null : new File(SystemConfiguration.mydocuments);
	}

	public boolean acceptsObject(DocumentNode obj)
	{
		// These types are rejected even when nested inside a group, because the group check below
		// recurses into this method.
		if (obj instanceof VisualBox || obj instanceof VisualTable || obj instanceof VisualNetcast
				|| obj instanceof VisualAnimationMember || obj instanceof VisualWebBrowserMember)
			return false;

		// Clip-art groups skip the child check and go straight to the base class test.
		if (obj instanceof VisualGroup)
		{
			VisualGroup g = (VisualGroup) obj;
			if (!g.isClipArt())
			{
				// A group that is not clip art is only accepted if all
				// of its children can be exported.
				for (int i = 0; i < g.getChildCount(); i++)
				{
					if (!acceptsObject(g.getChildAt(i)))
						return false;
				}
			}
		}

		return super.acceptsObject(obj);
	}

	/**
	 * Returns the export type of the given member; buttons are reported as "button".
	 * 
	 * @param m
	 *            the visual member
	 */
	protected String exportType(VisualMember m)
	{
		if (m instanceof VisualGroup && ((VisualGroup) m).isButton())
			return "button";
		return super.exportType(m);
	}

	public void updateComponents()
	{
		Object[] obj = getSelectionModel().getSelection();
		int visualMemberCount = 0;
		int buttonCount = 0;
		for (int i = 0; i < obj.length; i++)
		{
			if (obj[i] instanceof VisualMember)
				visualMemberCount++;
			if (obj[i] instanceof VisualGroup && ((VisualGroup)obj[i]).isButton())
				buttonCount++;
		}		
		// Any visual member enables the item. One button selected alone (buttonCount 1,
		// visualMemberCount 1) gets the button label. A button together with one other member
		// (visualMemberCount 2) gets the snippet label.
		exportItem.setEnabled(visualMemberCount > 0);
		if (buttonCount == 1 && visualMemberCount == 1)
		{
			exportItem.setKey("menuExportMemberButton");
		}
		else
		{
			exportItem.setKey("menuExportMemberSnippet");
		}
		
		// The text is refetched from the key that was just set, so the label matches the chosen
		// key.
		exportItem.setText(Strings.Get(exportItem.getKey()));
	}
	
	protected void export(VisualMember v, File dest, JFrame host)
	{
		// Everything below, including the scrollbar changes, is applied to the clone rather than
		// to the member passed in.
		v = (VisualMember)v.cloneNode();
		if (v instanceof VisualGroup && ((VisualGroup)v).isButton())
		{
			// Ensure that scrollbars are not shown for buttons.
			setScrollbarEnabled(v, false, false);
		}
		super.export(v, dest, host);
	}
	
	/**
	 * Walks the member tree depth-first and applies both flags to every scroll pane. Children that
	 * are not VisualMembers are skipped, along with their subtrees.
	 */
	private void setScrollbarEnabled(VisualMember m, boolean horizontal, boolean vertical)
	{
		if (m instanceof VisualScrollPane)
		{
			((VisualScrollPane)m).setHorizontalScrollBarVisible(horizontal);
			((VisualScrollPane)m).setVerticalScrollBarVisible(vertical);
		}
		
		int c = m.getChildCount();
		for (int i = 0; i < c; i++)
		{
			if ( m.getChildAt(i) instanceof VisualMember)
			{
				setScrollbarEnabled((VisualMember)m.getChildAt(i), horizontal, vertical);
			}
		}
	}
}

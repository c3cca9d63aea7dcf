/*
 * Offers a checkbox that shows or hides the vertical scroll bar for tables and the nodes inside
 * them, leaving out anything inside a netcast element or inside a member whose parent group is a
 * button. Clicking the checkbox writes its state to the scroll pane, and updateComponents copies
 * the current scroll-bar state back into the checkbox.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.ScrollPaneEditor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedString;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class WBTableScrollPaneEditor extends ScrollPaneEditor
{
	/**
	 * A counter above zero means the checkbox is being set from code, and the listener then skips
	 * writing the value back.
	 */
	int					adjusting	= 0;

	ActionListener		actionListener	= new ActionListener()
										{
											public void actionPerformed(ActionEvent e)
											{
												if (adjusting > 0) return;
												setVerticalScrollBarVisible(verticalCheckbox.isSelected());
											}
										};

	LocalizedCheckBox	verticalCheckbox	= new LocalizedCheckBox("scrollPaneEditorShowLabel");

	public WBTableScrollPaneEditor(ApplicationFrame<?> appFrame)
	{
		super(appFrame);
		
		verticalCheckbox.setToolTipText(new LocalizedString.Basic("scrollPaneEditorShowTooltip"));
		verticalCheckbox.addActionListener(actionListener);
	}

	public JComponent[][] getComponents()
	{
		// A single row whose first slot is null and whose second holds the checkbox.
		return new JComponent[][] { {null, verticalCheckbox} };
	}

	public void updateComponents()
	{
		// Raising the counter around setSelected keeps the listener from echoing the state back to
		// the scroll pane.
		adjusting++;
		verticalCheckbox.setSelected(isVerticalScrollBarVisible());
		adjusting--;
	}

	public boolean acceptsObject(DocumentNode node)
	{
		// Only a table or one of its descendants qualifies, and the other filters below can only
		// narrow that.
		if (!node.isDescendantOf(VisualTable.class) && !(node instanceof VisualTable))
			return false;

		if (node.isDescendantOf(VisualNetcast.class))
			return false;

		if (node instanceof VisualMember)
		{
			VisualMember member = (VisualMember) node;
			VisualGroup group = member.getParentGroup(node);
			// Members inside a group that acts as a button are refused.
			if (group != null && group.isButton()) return false;
		}
		
		return super.acceptsObject(node);
	}
}

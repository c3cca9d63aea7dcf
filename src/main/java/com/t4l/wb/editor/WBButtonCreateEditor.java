/*
 * Decides whether the current selection can become a button and enables the MakeButton menu item
 * to match. isEligible walks each selected object, returning -1 for any type that rules the
 * selection out and otherwise counting eligible members, descending into plain groups. The other
 * methods sum these counts and require more than one. Clicking the item hands the work to the
 * inherited group(true).
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.GroupingEditor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.HeavyweightVisualMember;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Locale;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

/**
 * Offers a menu item that groups the eligible selected objects into a button.
 */
public class WBButtonCreateEditor extends GroupingEditor
{
    LocalizedMenuItem createButton;

    ActionListener actionListener = new ActionListener()
    {
	public void actionPerformed(ActionEvent e)
	{
	    if (e.getSource() == createButton)
		group(true);
	}
    };
	
    public WBButtonCreateEditor(ApplicationFrame appFrame, boolean everythingUngroupable)
    {
	super(appFrame, everythingUngroupable);
	createButton = makeMenuItem(Strings.Get("MakeButton"),
					      null,
					      "MakeButton");
	createButton.addActionListener(actionListener);
    }

    public void updateComponents()
    {
	// Any disqualifying object resets the total to 0 and stops the loop; the item is enabled only
	// for two or more eligible members, e.g. a plain group of two members plus a text box gives 3.
	Object[] obj = selectionModel.getSelection();
	int eligibleCount = 0;
	for(int i = 0; i < obj.length; i++) {
	    int eligible = isEligible(obj[i], 0);
	    if(eligible == -1) {
		eligibleCount = 0;
		break;
	    }
	    else eligibleCount += eligible;
	}
	createButton.setEnabled(eligibleCount > 1);
    }

    public boolean acceptsSelection()
    {
	// Works on leaf objects rather than the top-level selection, with the same counting rule as
	// updateComponents.
	Object[] obj = selectionModel.getLeafObjects();
	int eligibleCount = 0;
	for(int i = 0; i < obj.length; i++) {
	    int eligible = isEligible(obj[i], 0);
	    if(eligible == -1) {
		eligibleCount = 0;
		break;
	    }
	    else eligibleCount += eligible;
	}
	if(eligibleCount <= 1) return false;

	// Second pass: unwraps each scroll pane to its first child, writing it back into obj, and
	// needs at least one object that is not a text box, so a selection of text boxes alone is
	// refused.
	eligibleCount = 0;
	for (int i=0; i<obj.length; i++) {
	    if (obj[i] instanceof VisualScrollPane)
		obj[i] = ((VisualScrollPane) obj[i]).getChildAt(0);

	    if (!(obj[i] instanceof VisualTextBox))
	    	eligibleCount++;
	}
	return eligibleCount > 0;
    }

    public boolean acceptsObject(DocumentNode obj)
    {
	// Needs more than one eligible member, so a single object passes only as a plain group that
	// holds at least two.
	return isEligible(obj, 0) > 1;
    }

    public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {}

    public void updateObjectMenu(JMenu objectMenu)
    {
	// Adds a separator only when items already precede this one.
	if (objectMenu.getItemCount() > 0)
	    objectMenu.addSeparator();
	objectMenu.add(createButton);
    }

    public void updateEditorLocale(Locale locale) {
    	createButton.updateLocale(locale);
    }

    /**
     * Returns -1 if obj or anything inside it rules out button creation, otherwise count plus the
     * eligible members found; callers pass 0.
     */
    private int isEligible(Object obj, int count)
    {
	if (obj instanceof VisualBox) {
	    return -1; // found a visual box
	} else if(obj instanceof VisualTable) {
	    return -1; // found a visual table
	} else if(obj instanceof VisualNetcast) {
	    return -1; // found a netcast
	} else if(obj instanceof VisualAnimationMember) {
	    return -1; // found an animation member
	} else if(obj instanceof HeavyweightVisualMember) {
	    return -1; // found a heavyweight member
	} else if(obj instanceof VisualBubble) {
	    return -1; // found a bubble
	} else if (obj instanceof VisualScrollPane && ((VisualScrollPane) obj).isVerticalScrollBarVisible()) {
	    return -1;
	} else if(obj instanceof VisualGroup) {
	    VisualGroup group = (VisualGroup) obj;
	    // An existing button cannot be nested; a plain group adds its children's counts and stops
	    // at the first -1.
	    if(group.isButton()) {
		return -1;
	    } else for(int i = 0; i < group.getChildCount(); i++) {
		int eligible = isEligible(((VisualGroup)obj).getChildAt(i), 0);
		if(eligible == -1) {
		    return -1;
		} else {
		    count += eligible;
		}
	    }
	} else if(obj instanceof VisualMember) {
	    count++;
	}
	return count;
    }
}

/*
 * Fill editor for buttons, with the fill labelled as the button background. It accepts a member
 * inside a button, or anything isButtonOrGroupOfButtons accepts. It maps each selected group to
 * the first shape inside it, so fills land on a shape instead of on the group.
 */
package com.t4l.wb.editor;

import com.t4l.awt.Fillable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicFillableEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

public class WBButtonFillableEditor extends BasicFillableEditor
{
    public WBButtonFillableEditor(ApplicationFrame f)
    {
	super(f,false);
    }

    public String getFillLabelText()
    {
	return Strings.Get("WBButtonFillableEditor.Background");
    }

    /**
     * A member whose parent group is a button is accepted directly; anything else defers to
     * VisualGroup's test.
     */
    public boolean acceptsObject(DocumentNode obj)
    {
	if (obj instanceof VisualMember) {
	    VisualGroup group = ((VisualMember) obj).getParentGroup(obj);
	    if (group != null) {
		if (group.isButton())
		    return true;
	    }
	}

	return VisualGroup.isButtonOrGroupOfButtons(obj);
    }

    /**
     * Searches depth-first in child order, so a nested group is searched fully before the next
     * sibling; returns null when no shape exists.
     */
    private VisualShape findFirstShape(VisualGroup group) {
    	for(int i = 0; i<group.getChildCount(); i++) {
    		VisualMember member=(VisualMember)group.getChildAt(i);
    		if(member instanceof VisualShape) {
    			return (VisualShape)member;
    		} else if(member instanceof VisualGroup) {
    			VisualShape shape=findFirstShape((VisualGroup) member);
    			if(shape != null) return shape;
    		}
    	}
    	return null;
    }
    
    public boolean showFileFills() {
    	return true;
    }
    
    public Fillable getLeadFillable()
    {
    	// Returns the first element that is a Fillable, or null for an empty array or when none is
    	// found.
    	Object[] fillables=getFillables();
    	if(fillables.length==0) return null;
    	else
    		for(int i=0; i<fillables.length; i++) {
    			if(fillables[i] instanceof Fillable)
    				return (Fillable)fillables[i];
    		}
    	return null;
    }

    public DocumentNode[] getFillableSelection()
    {
    	// Replaces each group in place by its first shape and each non-group by null, then copies
    	// the survivors into an exactly sized array; e.g. [group(text, shape S), shape T] gives
    	// [S].
    	DocumentNode[] obj=getSelectionModel().getSelection();
    	int size=0;
    	for (int i=0; i<obj.length; i++) {
    		if(obj[i] instanceof VisualGroup) {
    			obj[i]=findFirstShape((VisualGroup)obj[i]);
    			if(obj[i]!=null) ++size;
    		}
    		else obj[i]=null;
    	}
    	DocumentNode[] filtered=new DocumentNode[size];
    	for (int i=0, size2=0; i<obj.length; i++)
    		if(obj[i]!=null) filtered[size2++]=obj[i];
    	return filtered;
    }
}

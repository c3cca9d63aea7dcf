package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualMember;

import java.util.Hashtable;

/**
 * enables or disables the filters of the selected members
 * as an undoable action.
 *
 * note that we don't actually store the filter states,
 * but just the state of their active flag.
 *
 * for each acted-upon member,
 * the undo object consists of:
 *   the old active state
 */
class SetFilterActiveAction extends Action {
    boolean newState;
    Hashtable oldStates;

    /**
     * Two passes: first count the matches to size the array exactly, then fill it in selection
     * order.
     */
    private static VisualMember[] filter(Object[] obj) {
        int ctr = 0;
        for(int i = 0; i < obj.length; i++) {
            if(obj[i] instanceof VisualMember) ctr++;
        }
        VisualMember[] m = new VisualMember[ctr];
        ctr = 0;
        for(int i = 0; i < obj.length; i++) {
            if(obj[i] instanceof VisualMember) m[ctr++] = (VisualMember)obj[i];
        }
        return m;
    }

    public SetFilterActiveAction(Action.InitiatingActionContext context,
                             boolean newState, Object eventKey) throws LockedException {
        // Non-member nodes in the selection are dropped before the base action sees them.
        super(context, filter(context.getSelectionModel().getSelection()), eventKey);
        this.newState = newState;
    }

    /**
     * always concatenates with an earlier action of this type,
     * taking over its old states.
     */
    protected boolean concatenateAfter(Action.ActionContext context, Action earlierAction) {
        SetFilterActiveAction earlier = (SetFilterActiveAction)earlierAction;
        oldStates = earlier.oldStates;
        return true;
    }

    /**
     * forward action
     */
    protected void doWork(Action.ActionContext context, TaskDescription taskDescription) {
        Object[] obj = getChangedObjects(context);

        // The old states are captured only on the first run, so a redo does not record the already
        // changed states as the originals.
        if(oldStates == null) {
            oldStates = new Hashtable();
            for(int i = 0; i < obj.length; i++) {
                VisualMember m = (VisualMember)obj[i];
                // The key is the member ID, so undo looks states up by ID, not by object identity.
                oldStates.put(new Long(m.getID()), new Boolean(m.isFilterActive()));
            }
        }

        for(int i = 0; i < obj.length; i++) {
            VisualMember m = (VisualMember)obj[i];
            m.setFilterActive(newState);
        }
    }

    /**
     * undo action
     */
    protected void undoWork(Action.ActionContext context, TaskDescription taskDescription) {
        Object[] obj = getChangedObjects(context);
        for(int i = 0; i < obj.length; i++) {
            VisualMember m = (VisualMember)obj[i];
            // A member whose ID was not recorded in doWork gives null here and throws on unboxing.
            Boolean oldState = (Boolean)oldStates.get(new Long(m.getID()));
            m.setFilterActive(oldState.booleanValue());
        }
    }
}

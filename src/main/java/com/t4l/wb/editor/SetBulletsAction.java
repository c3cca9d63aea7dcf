/*
 * An undoable action that sets one bullet type on each of the objects it changes, which must be
 * text boxes. The first run saves each box's state before and after the change through
 * writeObject, keyed by the box ID. Later runs restore the saved after-states instead of setting
 * the attribute again, and undo restores the before-states.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.swing.TaskDescription;
import com.t4l.text.BasicElement;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTextBox;

import java.io.File;
import java.util.Hashtable;

import javax.swing.text.SimpleAttributeSet;

class SetBulletsAction extends Action 
{
    Object newBulletType;
    
    Hashtable oldValues = new Hashtable();
    Hashtable newValues = new Hashtable();
    
    public SetBulletsAction( InitiatingActionContext context, DocumentNode[] objects, Object bulletType ) throws LockedException 
    {
        super( context, objects );
        this.newBulletType = bulletType;
    }

    protected boolean concatenateAfter( Action.ActionContext context, Action earlierAction ) 
    {
        return false;
    }

    protected void doWork( ActionContext context, TaskDescription taskDescription ) throws Exception
    {
        DocumentNode[] nodes = getChangedObjects( context );
        
        // newValues is empty only before the first run, which is how that run is told apart from
        // later ones. With zero nodes it stays empty, so every run takes the first branch and does
        // nothing.
        if( newValues.isEmpty() )
        {
            //do the set
            for( int i=0; i < nodes.length; i++ )
            {
                // Each changed object must be a VisualTextBox, or this cast throws
                // ClassCastException.
                VisualTextBox tb = (VisualTextBox)nodes[ i ];
                
                Long id = new Long( tb.getID() );
                oldValues.put( id, writeObject( tb, true ) );
                
                SimpleAttributeSet newSet = new SimpleAttributeSet(); 
                newSet.addAttribute( BasicElement.BulletType, newBulletType );
                tb.setAttributes( newSet );
                
                newValues.put( id, writeObject( tb, true ) );
            }
        }
        else
        {
            //apply the specific values
            for( int i=0; i < nodes.length; i++ )
            {
                VisualTextBox tb = (VisualTextBox)nodes[ i ];
                File file = (File)newValues.get( new Long( tb.getID() ) );
                
                tb.assign( readObject( file ) );
            }
        }
    }

    /**
     * Restores each box from the state saved before the first set. This needs doWork to have run
     * once, since oldValues is filled only there.
     */
    protected void undoWork( ActionContext context, TaskDescription taskDescription ) throws Exception 
    {
        DocumentNode[] nodes = getChangedObjects( context );
        for( int i=0; i < nodes.length; i++ )
        {
            VisualTextBox tb = (VisualTextBox)nodes[ i ];
            File file = (File) oldValues.get( new Long( tb.getID() ) ); 
            tb.assign( readObject( file ) );
        }
    }
}

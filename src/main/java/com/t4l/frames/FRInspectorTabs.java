/*
 * Toolbar with two buttons, made from window actions, that switch the inspector between its
 * default and library views. A change listener on the inspector reruns updateControls. Both
 * buttons are enabled only while a document editor exists, and selection follows the inspector's
 * mode.
 */
package com.t4l.frames;

import com.t4l.doc.DocumentEditor;
import com.t4l.swing.AbstractT4LToolbar;
import com.t4l.swing.ToolbarButton;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRInspectorTabs extends AbstractT4LToolbar
{
   private static final long serialVersionUID = 1L;

   ToolbarButton libraryInspectorViewButton;
   ToolbarButton defaultInspectorViewButton;
   FRWindow frame;

   public FRInspectorTabs( final FRWindow frame )
   {
      super( true);
      this.frame = frame;
      libraryInspectorViewButton = frame.actions.makeToolbarButton(frame.actions.libraryInspectorView, false, false, true);
      defaultInspectorViewButton = frame.actions.makeToolbarButton(frame.actions.defaultInspectorView, false, false, true);

      add(defaultInspectorViewButton, 0,0,true);
      add(libraryInspectorViewButton, 0,0,true);

      frame.inspector.addChangeListener( new ChangeListener() {
         public void stateChanged( ChangeEvent e )
         {
            updateControls();
         }
      } );
   }

   public void updateControls()
   {
      DocumentEditor documentEditor = frame.getDocumentEditor();
      libraryInspectorViewButton.setEnabled( documentEditor != null );
      defaultInspectorViewButton.setEnabled( documentEditor != null );
      libraryInspectorViewButton.setSelected( FRInspector.Mode.LIBRARY.equals( frame.inspector.getMode() ) );
      // Derived from the library button, so exactly one of the two buttons appears selected.
      defaultInspectorViewButton.setSelected( !libraryInspectorViewButton.isSelected() );
   }


}

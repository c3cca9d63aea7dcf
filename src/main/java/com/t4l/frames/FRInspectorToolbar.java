/*
 * Lays out a row of tool buttons in the inspector under a localized header: arrow, pencil, pen,
 * shape, text, record and camera, each made from a window action. Button clicks, canvas mode
 * changes, workspace mode changes, UI preference changes and document switches all lead to
 * updateControls, most of them through the shared runnable passed to MiscAWT.invokeLater.
 * updateDocumentEditor moves the canvas mode listener from the previous document editor's canvas
 * panel to the current one. updateControls derives each button's selected state from the canvas
 * mode and the capture and record flags. Time-lapse changes make the camera icon pulse and swap
 * its tooltip.
 */
package com.t4l.frames;

import com.t4l.awt.InspectorComponent;
import com.t4l.awt.InspectorLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.GlowingIcon;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.AbstractT4LToolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRInspectorToolbar implements InspectorComponent
{
   private static final long serialVersionUID = 1L;

   ToolbarButton arrowButton;
   ToolbarButton pencilButton;
   ToolbarButton penButton;
   ToolbarButton shapeButton;

   ToolbarButton textButton;
   ToolbarButton recordButton;
   ToolbarButton cameraButton;

   /**
    * Set to any clicked button except the arrow button.
    */
   AbstractButton lastClickedPaintTool;
   AbstractT4LToolbar toolRow;

   /**
    * A single shared runnable, so every deferred refresh runs the same updateControls.
    */
   Runnable updateControlsRunnable = new Runnable()
   {
      public void run()
      {
         updateControls();
      }
   };

   ActionListener actionListener = new ActionListener()
   {
      public void actionPerformed( ActionEvent e )
      {
         if (e.getSource() != arrowButton)
         {
            lastClickedPaintTool = (AbstractButton) e.getSource();
         }
         MiscAWT.invokeLater( updateControlsRunnable );
      }
   };

   PropertyChangeListener vcpModeListener = new PropertyChangeListener()
   {
      public void propertyChange( PropertyChangeEvent evt )
      {
         // Only changes to the canvas panel's "mode" property trigger a refresh; all other
         // properties are ignored.
         if ("mode".equals( evt.getPropertyName() ))
            MiscAWT.invokeLater( updateControlsRunnable );
      }
   };

   FRWindow window;

   FRInspectorToolbar( FRWindow window )
   {
      this.window = window;

      arrowButton = window.actions.makeToolbarButton(window.actions.arrowTool, true, 0, true);
      pencilButton = window.actions.makeToolbarButton(window.actions.pencilTool,true, 0, true);
      penButton = window.actions.makeToolbarButton(window.actions.penTool,true, 0, true);
      shapeButton = window.actions.makeToolbarButton(window.actions.addShape,true, 0, true);

      textButton = window.actions.makeToolbarButton(window.actions.addText, true, 0, true);
      recordButton = window.actions.makeToolbarButton(window.actions.addAudioRecord, true, 0, true);
      cameraButton = window.actions.makeToolbarButton(window.actions.cameraMode, true, 0, true);
      // Array order sets the left-to-right order of the row.
      ToolbarButton[] buttons =
         new ToolbarButton[] { arrowButton, pencilButton, penButton, shapeButton, textButton, recordButton, cameraButton };

      toolRow = new AbstractT4LToolbar( false );
      // One border instance shared by all buttons: 9 pixels above, 8 below, none at the sides.
      Border padding = new EmptyBorder( 9, 0, 8, 0 );
      for (int i = 0; i < buttons.length; i++)
      {
         // The first button gets 3 in the first spacing argument and the last button gets 3 in the
         // second; the buttons between get 0 in both.
         if (i == 0)
            toolRow.add(buttons[i], 3, 0, true);
         else if (i == buttons.length - 1)
            toolRow.add(buttons[i], 0, 3, true);
         else
            toolRow.add(buttons[i], 0, 0, true);
         buttons[i].addActionListener( actionListener );         
         buttons[i].setBorder( padding );         
      }

      // A document switch rewires the canvas mode listener before the controls refresh.
      window.getDocumentManager().addChangeListener( new ChangeListener()
      {
         public void stateChanged( ChangeEvent e )
         {
            updateDocumentEditor();
         }
      } );

      window.getRootPane().addPropertyChangeListener( "ApplicationFrame.workspaceMode",
         new PropertyChangeListener()
         {
            public void propertyChange( PropertyChangeEvent evt )
            {
               MiscAWT.invokeLater( updateControlsRunnable );
            }
         } );

      // The listener names updateControls as a string, so that method's name must stay in step
      // with it.
      UIPreference.addChangeListener( new BasicWeaklyReferencedChangeListener<FRInspectorToolbar>( this, "updateControls" ) );
      window.addTimeLapseListener( new ChangeListener()
      {
         public void stateChanged( ChangeEvent e )
         {
            setCameraPulsing( FRInspectorToolbar.this.window.isDoingTimeLapse() );
         }
      } );
   }

   private void setCameraPulsing( boolean pulsing )
   {
      // The cast requires the camera action's small icon to be a GlowingIcon; any other icon type
      // throws ClassCastException.
      GlowingIcon icon = (GlowingIcon) window.actions.cameraMode.getValue( Action.SMALL_ICON );
      icon.setPulsing( pulsing );
      LocalizedString toolTip =  pulsing ? 
         new LocalizedString.Basic( "Frames.timeCaptureTip" ):
         new LocalizedString.Basic( "Frames.cameraModeTip" );
      cameraButton.setToolTipText( toolTip );
   }
   
   /**
    * A weak reference, so this field alone does not keep the previous document editor reachable.
    */
   WeakReference<DocumentEditor> lastEditorRef = null;
   
   private void updateDocumentEditor()
   {
      DocumentEditor docEditor = window.getDocumentEditor();

      DocumentEditor lastEditor = lastEditorRef == null ? null : lastEditorRef.get();

      // The same editor, including null both times, needs no listener rewiring.
      if (lastEditor == docEditor)
         return;

      if (lastEditor != null)
      {
         VisualCanvasPanel vcp = lastEditor.getVisualCanvasPanel();
         vcp.removePropertyChangeListener( vcpModeListener );
      }

      if (docEditor != null)
      {
         VisualCanvasPanel vcp = docEditor.getVisualCanvasPanel();
         vcp.addPropertyChangeListener( vcpModeListener );
      }

      // Stores null rather than a weak reference to null, matching the null check above.
      lastEditorRef = docEditor == null ? null : new WeakReference<DocumentEditor>( docEditor );

      MiscAWT.invokeLater( updateControlsRunnable );
   }

   public boolean populate(InspectorLayout layout)
   {
      layout.addLabel(new LocalizedString.Basic("Frames.inspectorToolsHeader"));
     
      // Returns true after adding the header label and the tool row.
      layout.addRow(toolRow, 0, true);
      return true;
   }

   public void updateControls()
   {
      VisualCanvasPanel vcp = window.getVisualCanvasPanel();
      boolean captureMode = window.isCaptureMode();
      boolean recordMode = window.isRecordAudioMode();

      // A drawing tool shows selected only when the canvas is in its mode and neither capture nor
      // record mode is on. For example, SHAPE_MODE during capture leaves the shape button
      // unselected.
      shapeButton.setSelected(
         (vcp != null && vcp.getMode() == VisualCanvasPanel.SHAPE_MODE && !captureMode && !recordMode) );
      
      pencilButton.setSelected(
         (vcp != null && vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE && !captureMode && !recordMode) );
      
      penButton.setSelected(
         (vcp != null && vcp.getMode() == VisualCanvasPanel.POLYGON_MODE && !captureMode && !recordMode) );
      
      arrowButton.setSelected(
         (vcp != null && vcp.getMode() == VisualCanvasPanel.DEFAULT_MODE && !captureMode && !recordMode) );

      // The text button is never shown selected.
      textButton.setSelected(false);

      recordButton.setSelected( recordMode );
      // The camera button is selected in capture mode only when a canvas panel exists; it is
      // visible only when the library allows the DV camera.
      cameraButton.setSelected((vcp != null && captureMode ));
      cameraButton.setVisible(window.inspector.library.allowDVCamera());
      
   }
   
}

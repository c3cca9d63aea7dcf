/*
 * Builds the inspector panel, which switches between a default view of editors and a library view,
 * tracked by the mode field. The constructor adds four sheets: a collaboration lock sheet, a
 * camera sheet, an audio recording sheet, and a library sheet that shows only in LIBRARY mode. It
 * then places the tools toolbar as the editor sheet's header. setMode stores the new mode,
 * publishes it as a client property, and then refreshes the sheets and controls. createEditors
 * builds the ordered editor list and keeps references to the lock, text box, onion skin and
 * duration editors for later use.
 */
package com.t4l.frames;

import com.t4l.doc.swing.EditorInspectorSheet;
import com.t4l.doc.swing.Inspector;
import com.t4l.doc.swing.InspectorSheet;
import com.t4l.doc.swing.MemberCollaborationLockSheet;
import com.t4l.editor.AlignmentEditor;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.ConvertToGroupEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.ImageConverterEditor;
import com.t4l.editor.OrderEditor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.editor.gui.BasicDirectionEditor;
import com.t4l.editor.gui.BasicShadowLookEditor;
import com.t4l.editor.gui.SelectionToolEditor;
import com.t4l.frames.editor.CanvasAnimationEditor;
import com.t4l.frames.editor.FRAudioEntryEditor;
import com.t4l.frames.editor.FRAudioMultipleEditor;
import com.t4l.frames.editor.FRCanvasApplyToAllEditor;
import com.t4l.frames.editor.FRCanvasDurationEditor;
import com.t4l.frames.editor.FRCanvasGridEditor;
import com.t4l.frames.editor.FRCanvasGroupPreview;
import com.t4l.frames.editor.FRContextualMenuEditor1;
import com.t4l.frames.editor.FRContextualMenuEditor2;
import com.t4l.frames.editor.FRCropImageEditor;
import com.t4l.frames.editor.FRExportVisualMemberEditor;
import com.t4l.frames.editor.FRFontEditor;
import com.t4l.frames.editor.FRLockEditor;
import com.t4l.frames.editor.FRObjectAnimationSequenceEditor;
import com.t4l.frames.editor.FROnionSkinEditor;
import com.t4l.frames.editor.FRShapeCreationEditor;
import com.t4l.frames.editor.FRShapeHandleEditor;
import com.t4l.frames.editor.FRShapesGradientFillEditor;
import com.t4l.frames.editor.FRStrokeEditor;
import com.t4l.frames.editor.FRTextStyleEditor;
import com.t4l.frames.editor.FramesColorFilterEditor;
import com.t4l.frames.editor.FramesDistributeFramesEditor;
import com.t4l.frames.editor.FramesGradientFillEditor;
import com.t4l.frames.editor.FramesGroupingEditor;
import com.t4l.frames.editor.FramesTextBoxEditor;
import com.t4l.frames.editor.FramesTextFillEditor;
import com.t4l.frames.editor.FramesTransitionEditor;
import com.t4l.frames.editor.TextAnimationEditor;
import com.t4l.plaf.VerticalGradientPanelUI;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualTextBubble;

import java.awt.Color;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JPanel;

public class FRInspector extends Inspector
{
   private static final long serialVersionUID = 1L;

   /**
    * LIBRARY is the only value that makes the library sheet's shouldShow return true. DEFAULT is
    * the only value that keeps the duration panel and non-menu locked controls visible.
    */
   public enum Mode 
   {
      DEFAULT, LIBRARY
   }

   /**
    * setMode stores the current Mode under this key, so listeners for component property changes
    * can observe mode switches.
    */
   public static final String PROPERTY_KEY_MODE = "modeProperty";


   FRLibraryPanel library;
   InspectorSheet libraryInspectorSheet;
   /**
    * Null until the constructor calls setMode(DEFAULT), so that first call never takes setMode's
    * early return.
    */
   Mode           mode;

   FRInspectorToolbar inspectorToolbar;

   FRWindow                      window;
   FRCameraInspectorSheet        cameraInspectorSheet;
   FRRecordAudioInspectorSheet recordAudioInspectorSheet;
   CompoundObjectEditor           textBoxEditor;
   
   /**
    * Created in createEditors but left out of the returned editor array; other code reaches it
    * through getCanvasDurationEditor.
    */
   FRCanvasDurationEditor                 canvasDurationEditor;
   FROnionSkinEditor                      onionSkinEditor;
   FRLockEditor                          lockEditor;

   
   public FRInspector(final FRWindow frame)
   {
      super( frame );
      window = frame;
      // Runs before library and inspectorToolbar are assigned, so the refresh it triggers depends
      // on updateControls returning early while the window's duration panel is unset.
      setMode( Mode.DEFAULT );
      library = new FRLibraryPanel( frame );
      // Makes the lock sheet apply only while the window is not in capture mode.
      MemberCollaborationLockSheet memberCollaborationLockSheet = new MemberCollaborationLockSheet(frame)
      {
         protected boolean appliesToCurrentMode()
         {
            return !((FRWindow)FRInspector.this.appFrame).isCaptureMode();
         }
      };
      addSheet(memberCollaborationLockSheet);
      cameraInspectorSheet = new FRCameraInspectorSheet(frame, this);
      addSheet(cameraInspectorSheet);
      recordAudioInspectorSheet = new FRRecordAudioInspectorSheet(frame);
      addSheet(recordAudioInspectorSheet);
      
      // lockedSelectionSheet is inherited; these keys choose the localized text, button label and
      // tooltip it shows.
      lockedSelectionSheet.setTextKey("UNLOCK_TEXT");
      lockedSelectionSheet.setButtonKey("UNLOCK_BUTTON");
      lockedSelectionSheet.setButtonToolTipKey("LOCK_UNLOCK_BUTTON_TIP");

      cards.setOpaque( true );
      // Wraps the library panel as a sheet whose visibility follows the mode. It forwards locale
      // changes to the panel.
      libraryInspectorSheet = new InspectorSheet()
      {
         public JPanel getContents()
         {
            return library;
         }

         @Override
         public String getName()
         {
            return "library";
         }

         // Delegates to the editor sheet, so the library view offers the same menu as the default
         // view.
         public void populateMenu( JMenu menu )
         {
            getEditorInspectorSheet().populateMenu( menu );
         }

         @Override
         public boolean shouldShow()
         {
            return Mode.LIBRARY.equals( getMode() );
         }
         
         public void updateLocale(Locale locale)
         {
            library.updateLocale(locale);
         }
      };
      addSheet( libraryInspectorSheet );

      // The toolbar sits above the editor sheet's contents, and separators are turned off there.
      inspectorToolbar = new FRInspectorToolbar( window );
      editorSheet.setHeader( inspectorToolbar );
      editorSheet.setUsingSeparators( false );
      // Paints the background as a vertical gradient between the two given colors.
      setUI( new VerticalGradientPanelUI( new Color( 0xCADDEE ), new Color( 0x9DB9E1 ) ) );

   }

   @Override
   protected EditorInspectorSheet createEditorSheet()
   {
      // Factory hook called by the superclass; it casts appFrame, so the frame must be an
      // FRWindow.
      return new FREditorInspectorSheet( (FRWindow) appFrame, this );
   }

   public void updateControls()
   {
      if (window == null || window.durationEditorPanel == null)
         return; // part of initialization
      // The duration panel shows only in DEFAULT mode; for example, switching to LIBRARY hides it.
      window.durationEditorPanel.setVisible( Mode.DEFAULT.equals( mode ) );

      inspectorToolbar.updateControls();
      library.updateControls();
   }


   /**
    * Throws NullPointerException on null. Setting the current mode again is a no-op, so it does
    * not repeat the refresh. The mode is stored before updateSheet runs, so shouldShow checks read
    * the new value.
    */
   public void setMode( Mode mode )
   {
      if (mode == null)
         throw new NullPointerException();
      if (mode.equals( this.mode ))
         return;

      this.mode = mode;

      putClientProperty( PROPERTY_KEY_MODE, mode );
      updateSheet();
      updateControls();
   }

   public Mode getMode()
   {
      return mode;
   }
   
   public FROnionSkinEditor getOnionSkinEditor() { return onionSkinEditor; }

   protected FRCanvasDurationEditor getCanvasDurationEditor() { return canvasDurationEditor; }

   @Override
   protected boolean shouldDisplayLockedControls(boolean includeCloneable, DisplayType displayType)
   {
       // For MENU displays the superclass answer stands. Every other display type also requires
       // DEFAULT mode, so the library view hides locked controls outside menus.
       boolean retval = super.shouldDisplayLockedControls(includeCloneable, displayType);
       if (DisplayType.MENU.equals(displayType)) 
       {
           return retval;
       }
       else
       {
           return retval && Mode.DEFAULT.equals(getMode());
       }
   }
   
   @Override
   protected Editor [] createEditors()
   {
      FRWindow frame = ((FRWindow)appFrame);
      lockEditor = new FRLockEditor(frame);
      // Groups the font, text fill, text style and convert-to-group editors under one editor, kept
      // in a field.
      textBoxEditor = new CompoundObjectEditor(new FRFontEditor( frame ),
                                               new FramesTextFillEditor(frame),
                                               new FRTextStyleEditor( frame ),
                                               new ConvertToGroupEditor( frame ));
      // Groups the fill, color filter, text box, shadow, apply-to-all and crop editors into one
      // appearance editor.
      CompoundObjectEditor appearanceEditor = new CompoundObjectEditor(new FramesGradientFillEditor( frame ),
                                               new FramesColorFilterEditor( frame ),
                                               new FramesTextBoxEditor( frame ),
                                               new BasicShadowLookEditor( frame ),
                                               new FRCanvasApplyToAllEditor( frame ),
                                               new FRCropImageEditor(frame) );
      onionSkinEditor = new FROnionSkinEditor(frame, this);
      // The returned array keeps this insertion order.
      Vector<Editor> objectEditors = new Vector<Editor>();
      objectEditors.add( new FRContextualMenuEditor1( frame ) );
      objectEditors.add( new SelectionToolEditor( frame ) );
      objectEditors.add( textBoxEditor );
      objectEditors.add( new SpellCheckEditor( frame, false, false ) );
      objectEditors.add( new FRShapeCreationEditor( frame ) );
      objectEditors.add( lockEditor );
      objectEditors.add( new OrderEditor( frame ) );
      objectEditors.add( new FRContextualMenuEditor2( frame ) );
      objectEditors.add( new FRStrokeEditor( frame ) );
      objectEditors.add( new FRShapesGradientFillEditor( frame ) );
      objectEditors.add( appearanceEditor );
      objectEditors.add( new ImageConverterEditor(frame) );
      objectEditors.add( new FRAudioEntryEditor(frame) );
      objectEditors.add( new FRAudioMultipleEditor(frame) );
      objectEditors.add( new FRShapeHandleEditor( frame ) );
      objectEditors.add( new FRCanvasGroupPreview( frame ) );
      objectEditors.add( new AlignmentEditor( frame ) );
      objectEditors.add( new FramesDistributeFramesEditor( frame ) );
      // Narrows the text animation editor to text boxes and bubbles. A shape is rejected even when
      // the superclass would accept it.
      objectEditors.add( new TextAnimationEditor( frame ) {
         public boolean acceptsObject( DocumentNode obj )
         {
            boolean text = obj instanceof VisualTextBox || obj instanceof VisualTextBubble;
            return super.acceptsObject( obj ) && text;
         }
      } );
      objectEditors.add( new FRObjectAnimationSequenceEditor(frame) );
      objectEditors.add( new CanvasAnimationEditor(frame));
      // The direction editor's flip menu items get their localization keys replaced before it is
      // added.
      BasicDirectionEditor dirEditor = new BasicDirectionEditor(frame, true);
      dirEditor.getFlipEditor().getFlipHorizontalMenuItem().setKey("Frames.flipHorizontal");
      dirEditor.getFlipEditor().getFlipVerticalMenuItem().setKey("Frames.flipVertical");
      objectEditors.add(dirEditor);
      objectEditors.add( new FramesGroupingEditor(frame));
      objectEditors.add(new FramesTransitionEditor(frame));
      objectEditors.add(onionSkinEditor);
      objectEditors.add( new FRCanvasGridEditor(frame) );
      // Built here but not added to objectEditors, so it is absent from the returned array.
      canvasDurationEditor = new FRCanvasDurationEditor(frame);
      objectEditors.add( new FRExportVisualMemberEditor(frame, "menuExportMemberSnippet") );
      Editor [] editors = objectEditors.toArray(new Editor[objectEditors.size()]);
      return editors;
   }
   
   public FRLibraryPanel getLibrary()
   {
      return this.library;
   }

   public FRInspectorToolbar getInspectorToolbar()
   {
      return inspectorToolbar;
   }

    @Override
    protected int getDefaultMaximumWidth()
    {
        // Width limit in pixels that the superclass uses as the default maximum.
        return 290;
    }
   
}

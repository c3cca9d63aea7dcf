package com.t4l.frames;
import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.action.AddAction;
import com.t4l.awt.Guides;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.frames.editor.FRChromakeyDialog;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.i18n.LocalizedPanel;
import com.t4l.math.UnitConversion;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.DrawingShapePreference;
import com.t4l.prefs.general.FramePreference;
import com.t4l.prefs.general.PrintHandlingPreference;
import com.t4l.prefs.general.SoundAndVideoPreference;
import com.t4l.prefs.general.TooltipsPreference;
import com.t4l.prefs.general.WarningPreference;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.swing.Toolbar;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.action.ChangeTransitionAction;
import com.t4l.visual.action.SetImageFilterAction;
import com.t4l.visual.animation.AnimationRules;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.functors.InstanceofPredicate;
import org.apache.commons.collections.functors.NotPredicate;

public class FRWindow extends ApplicationFrame<VisualTreeAnimation> implements PreferenceHandler {

	class ViewMenuListener implements ItemListener {

		public void itemStateChanged( ItemEvent e ) {

			// Skips changes made while updateControls is syncing the check boxes, so programmatic
			// updates are not handled as user choices.
			if ( insideAdjustControls > 0 )
				return;

			FRPreview vcp = (FRPreview) getVisualCanvasPanel();

			// Playback is stopped first so view changes apply to a still canvas.
			stopPlayback();

			Object src = e.getSource();

			Guides guides = null;
			if ( vcp != null && vcp.getCanvas() != null ) {
				guides = vcp.getCanvas().getGuides();
			}

			if ( src == showRulersItem ) {
				vcp.setRulersVisible( showRulersItem.isSelected() );
			} else if ( src == nodeHandlesItem ) {
				toggleNodeHandles();
			} else if ( src == fillHandlesItem ) {
				toggleFillHandles();
			} else if ( src == showGuidesItem && guides != null ) {
				guides.setVisible( showGuidesItem.isSelected() );
				vcp.repaint();
			} else if ( src == showGridItem ) {
				vcp.getCanvas().setGridVisible( showGridItem.isSelected() );
			} else if ( src == lockGuidesItem && guides != null ) {
				// The lock is changed only while guides are visible; with hidden guides the check
				// box is reset to the guides' state by updateControls below.
				if ( guides.areVisible() ) {
					guides.setLocked( lockGuidesItem.isSelected() );
				}
			} else if ( src == snapGuidesAndGridItem && guides != null ) {
				setGuideAndGridSnap( snapGuidesAndGridItem.isSelected() );
			} else if ( src == showTreeItem ) {
				setFrameTreeVisible( showTreeItem.isSelected() );
			} else if ( e.getSource() == pixelsMenuItem ) {
				// Unit items fire both when checked and when unchecked; only the newly checked
				// item sets the units, so switching does not run twice.
				if ( pixelsMenuItem.getState() ) {
					setCanvasUnits( UnitConversion.Unit.PIXELS );
				}

			} else if ( e.getSource() == inchesMenuItem ) {
				if ( inchesMenuItem.getState() ) {
					setCanvasUnits( UnitConversion.Unit.INCHES );
				}

			} else if ( e.getSource() == percentsMenuItem ) {
				if ( percentsMenuItem.getState() ) {
					setCanvasUnits( UnitConversion.Unit.PERCENTAGE );
				}

			} else if ( e.getSource() == centimetersMenuItem ) {
				if ( centimetersMenuItem.getState() ) {
					setCanvasUnits( UnitConversion.Unit.CENTIMETERS );
				}
			}

			// Runs after every change to bring all view check boxes back in line with the canvas
			// state.
			updateControls();
		}

	}

	public FRActions actions = new FRActions( actionListener );

	FRInspector inspector;

	LocalizedCheckBoxMenuItem showTreeItem;
	public LocalizedCheckBoxMenuItem showRulersItem;
	LocalizedCheckBoxMenuItem percentsMenuItem;
	LocalizedCheckBoxMenuItem inchesMenuItem;
	LocalizedCheckBoxMenuItem pixelsMenuItem;
	LocalizedCheckBoxMenuItem centimetersMenuItem;
	public LocalizedCheckBoxMenuItem showGridItem;
	public LocalizedCheckBoxMenuItem showGuidesItem;
	LocalizedCheckBoxMenuItem snapGuidesAndGridItem;
	LocalizedCheckBoxMenuItem lockGuidesItem;
	LocalizedMenuItem clearGuidesItem;
	public LocalizedCheckBoxMenuItem fillHandlesItem;
	public LocalizedCheckBoxMenuItem nodeHandlesItem;

	private int insideAdjustControls = 0;

	/**************************************************************************
	 * Returns the ruler and guide items shown in the rulers' contextual menu.
	 **************************************************************************/

	@Override
	public JMenuItem[][] getRulerContextualMenuItems() {

		// Each inner array is one group of the menu: rulers alone, then the guide items together.
		return new JMenuItem[][] { { showRulersItem }, { showGuidesItem, snapGuidesAndGridItem, lockGuidesItem,
			clearGuidesItem } };
	}

	// ---------------------------------------------------------------------
	// Chroma Key on FRWindow
	// ---------------------------------------------------------------------

	/**************************************************************************
	 * Shows the chroma key dialog for the first keyable member and applies
	 * the chosen filter either to the whole project or to that member.
	 **************************************************************************/

	public void setProjectChromakey() {
		VisualCanvasGroup visualRoot = getVisualRoot();

		Chromakey chromakeyFilter = new Chromakey();
		chromakeyFilter.setChromaKeying( PreferenceManager.roaming.getBoolean( "filter.chromakey.active", false ) );
		chromakeyFilter.setGlobalKey( PreferenceManager.roaming.getBoolean( "filter.chromakey.global", true ) );
		chromakeyFilter.setChromaKeyColor( PreferenceManager.roaming.getColor( "filter.chromakey.color", Color.green ) );
		// The roaming preferences hold the last settings the user accepted; they seed the dialog
		// when the document has no global chroma key yet.
		chromakeyFilter.setChromaRange( PreferenceManager.roaming.getFloat( "filter.chromakey.tolerance", -0.5f ) );

		// A Chromakey already stored on the document as the global filter takes the place of the
		// one built from the roaming preferences, so the dialog starts from the project's own
		// settings.
		Object pf = visualRoot.getDocument().getValue( ImageFilter.IMAGEFILTER_GLOBAL_KEY );
		if ( pf != null && pf instanceof Chromakey ) {
			chromakeyFilter = (Chromakey) pf;
		}

		// Get image from current member
		VisualMember chromaMember = getFirstChromaKeyableMember( true );
		// Without a keyable member there is no image to preview, so the dialog cannot be shown and
		// the call fails with this message.
		if ( chromaMember == null ) {
			throw new NullPointerException(
				"Sorry, Chroma Key filter requires at least one valid image to complete." );
		}

		BufferedImage image = null;

		boolean cached = false;
		if ( chromaMember instanceof VisualImage ) {

			cached = chromaMember.isCached();

			image = ( (VisualImage) chromaMember ).getBufferedImage();
		} else if ( chromaMember instanceof VisualGroup ) {
			VisualGroup vg = (VisualGroup) chromaMember;

			cached = chromaMember.isCached();

			// We need to paint the image without filters.
			ImageFilter[] filters = vg.getImageFilter();
			// The filters are taken off so the dialog previews the unfiltered pixels, and the
			// member is marked dirty so the paint below does not reuse a cached, already filtered
			// render. The saved filters are put back straight after painting.
			vg.setImageFilter( null );
			vg.setDirty( true );
			// Painting the group renders it to a single image the dialog can sample; the result
			// may be null, which is checked below.
			image = MiscAWT.paint( new Object[] { vg }, null, false, false, true );
			vg.setImageFilter( filters );
		}

		if ( image == null ) {
			throw new NullPointerException(
				"Sorry, Chroma Key filter requires at least one valid image to complete." );
		}

		Chromakey originalFilter = null;

		// A copy of the filter as it was before the dialog is kept so an unchanged result can be
		// detected; the dialog edits chromakeyFilter in place.
		originalFilter = (Chromakey) chromakeyFilter.clone();
		int value = FRChromakeyDialog.showDialog( this, image, chromakeyFilter );
		// A member that was cached before the dialog is cached again, since painting it unfiltered
		// above marked it dirty.
		if ( cached ) {
			chromaMember.cache();
		}
		// Only an accepted dialog (result 1) whose settings differ from the starting copy is
		// stored and applied, so cancelling or confirming unchanged settings adds nothing to the
		// undo history.
		if ( value == 1 && !chromakeyFilter.equals( originalFilter ) ) {

			PreferenceManager.roaming.setBoolean( "filter.chromakey.active", chromakeyFilter.isChromaKeying() );
			PreferenceManager.roaming.setBoolean( "filter.chromakey.global", chromakeyFilter.isGlobalKey() );
			PreferenceManager.roaming.setColor( "filter.chromakey.color", chromakeyFilter.getChromaKeyColor() );
			PreferenceManager.roaming.setFloat( "filter.chromakey.tolerance", chromakeyFilter.getChromaRange() );

			try {
				com.t4l.action.Action action = null;

				// A global key is applied to the visual root so it covers every member of the
				// project; otherwise it goes only on the member that was sampled.
				if ( chromakeyFilter.isGlobalKey() ) {
					action = new SetImageFilterAction( getDocumentEditor().getActionManager().newActionContext(),
						new DocumentNode[] { visualRoot }, chromakeyFilter.createAsMultiFilter(), true, false );
				} else {
					action = new SetImageFilterAction( getDocumentEditor().getActionManager().newActionContext(),
						new DocumentNode[] { chromaMember }, chromakeyFilter.createAsMultiFilter(), false, false );
				}

				getActionManager().perform( action );
			} catch ( Exception fex ) {}
		}

	}

	/**
	 * Search order when checkSelection is true: leading selection, then the rest of the selection,
	 * then the children of the canvas on screen. Only after that, or when checkSelection is false,
	 * are all canvases of the visual root scanned in order. The first VisualImage or VisualGroup
	 * found wins; null means the project has none.
	 */
	private VisualMember getFirstChromaKeyableMember( boolean checkSelection ) {

		VisualCanvasPanel vcp = getVisualCanvasPanel();
		SelectionModel selectionModel = getSelectionModel();
		VisualCanvasGroup visualRoot = getVisualRoot();

		if ( checkSelection ) {

			Object sel = selectionModel.getLeadingSelection();
			if ( sel != null ) {

				if ( sel instanceof VisualImage ) {
					return (VisualImage) sel;
				} else if ( sel instanceof VisualGroup ) {
					return (VisualGroup) sel;
				}
			}

			Object[] selection = selectionModel.getSelection();

			// Use the current selection
			for ( int i = 0; i < selection.length; i++ ) {
				sel = selection[i];
				if ( sel != null ) {
					if ( sel instanceof VisualImage ) {
						return (VisualImage) sel;
					} else if ( sel instanceof VisualGroup ) {
						return (VisualGroup) sel;
					}
				}
			}

			// Use current canvas children
			VisualCanvas vc = vcp.getCanvas();
			for ( int c = vc.getChildCount(), i = 0; i < c; i++ ) {
				DocumentNode node = vc.getChildAt( i );

				if ( node instanceof VisualImage ) {
					return (VisualImage) node;
				} else if ( node instanceof VisualGroup ) {
					return (VisualGroup) node;
				}
			}
		}

		// Use visual root
		Iterator<VisualCanvas> iter = ( visualRoot == null ) ? null : visualRoot.getCanvasIterator();
		while ( ( iter != null ) && ( iter.hasNext() ) ) {
			VisualCanvas vc = iter.next();

			for ( int c = vc.getChildCount(), i = 0; i < c; i++ ) {
				DocumentNode node = vc.getChildAt( i );

				if ( node instanceof VisualImage ) {
					return (VisualImage) node;
				} else if ( node instanceof VisualGroup ) {
					return (VisualGroup) node;
				}
			}
		}

		return null;
	}

	class EmptyAnimationPanel extends LocalizedPanel {

		private static final long serialVersionUID = 1L;

		SimpleTextBoxComponent text1 = new SimpleTextBoxComponent( Strings.getDefaultStrings()
			.get( "emptyAnimationText1" ), 18f );
		SimpleTextBoxComponent text2 = new SimpleTextBoxComponent( Strings.getDefaultStrings()
			.get( "emptyAnimationText2" ), 14f );

		public void updateLocale( Locale locale ) {
			text1.setText( Strings.Get( "emptyAnimationText1" ) );
			text2.setText( Strings.Get( "emptyAnimationText2" ) );
		}

		Toolbar myToolbar = new Toolbar();

		// ---------------------------------------------------------
		// Listeners
		// ---------------------------------------------------------

		DropTargetListener dropTargetListener = new DropTargetListener() {

			public void dragEnter( DropTargetDragEvent e ) {
				// Entering is handled like hovering, so the drag is accepted and the border
				// changes at once.
				dragOver( e );
			}

			public void dragExit( DropTargetEvent e ) {
				setDraggingOver( false );
			}

			public void dragOver( DropTargetDragEvent e ) {
				setDraggingOver( true );

				int preferredAction = e.getDropAction();
				// A move is accepted when the source asks for one; every other action is accepted
				// as a copy.
				if ( preferredAction == DnDConstants.ACTION_MOVE ) {
					e.acceptDrag( DnDConstants.ACTION_MOVE );
				} else {
					e.acceptDrag( DnDConstants.ACTION_COPY );
				}

			}

			public void dropActionChanged( DropTargetDragEvent e ) {

			}

			public void drop( DropTargetDropEvent e ) {
				try {
					FRPreview vcp = (FRPreview) getVisualCanvasPanel();
					if ( vcp != null ) {
						vcp.drop( e );
					}

				} catch ( Exception e2 ) {
					e2.printStackTrace();
				} finally {
					// The border is reset even when the drop throws, so the panel does not stay
					// highlighted.
					setDraggingOver( false );
				}

			}

		};

		public void setDraggingOver( boolean dragging ) {
			if ( dragging ) {
				setBorder( draggingBorder );
			} else {
				setBorder( normalBorder );
			}
		}

		Border normalBorder = new LineBorder( Color.gray, 1 );
		Border draggingBorder = new LineBorder( Color.darkGray, 2 );

		public EmptyAnimationPanel() {
			super( new GridBagLayout() );

			JPanel fluff1 = new JPanel(); // For layout expansion
			fluff1.setOpaque( false );
			JPanel fluff2 = new JPanel(); // For layout expansion
			fluff2.setOpaque( false );

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;

			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.weighty = 1;
			// Empty panels with weighty 1 above and below take the spare height, keeping the text
			// and buttons centred vertically.
			add( fluff1, c );

			c.gridy++;

			c.weighty = 0;
			c.insets = new Insets( 5, 5, 5, 5 );
			add( text1, c );

			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			ToolbarButton addBlankFrameButton = new ToolbarButton( actions.addFrameBlank,
				3, false, false, false, false );
			ToolbarButton addFrameFromFileButton = new ToolbarButton( actions.addFrameFile,
				3, false, false, false, false );
			ToolbarButton addFrameFromFolderButton = new ToolbarButton( actions.addFrameFolder,
				3, false, false, false, false );

			addBlankFrameButton.setIcon( new ImageIcon( Tech4Learning.class
				.getResource( "resources/toolbarNewPage.png" ) ) );
			addFrameFromFileButton.setIcon( new ImageIcon( FRWindow.class
				.getResource( "resources/toolbarMenuFrameFile.png" ) ) );
			addFrameFromFolderButton.setIcon( new ImageIcon( FRWindow.class
				.getResource( "resources/toolbarMenuFrameFolder.png" ) ) );

			myToolbar.add( addBlankFrameButton );
			myToolbar.add( addFrameFromFileButton );
			myToolbar.add( addFrameFromFolderButton );
			myToolbar.setTextVisible( false );
			add( myToolbar, c );

			c.gridy++;
			c.fill = GridBagConstraints.HORIZONTAL;
			add( text2, c );

			c.gridy++;
			c.weighty = 1;
			add( fluff2, c );

			// Provide an indicator that this panel is a drop target
			setBorder( normalBorder );
			myToolbar.setOpaque( false );

			setOpaque( true );

			setBackground( Application.workspaceBackground );

			// Registers this panel as a drop target; drops are passed on to the preview panel.
			new DropTarget( this, dropTargetListener );
		}
	}

	/**************************************************************************
	 * Returns whether the given media library directory is shown by default.
	 **************************************************************************/

	@Override
	public boolean getMediaLibraryDefaultState( LibraryPanel.Directory key ) {
		// My Documents and Photos are hidden by default everywhere, My Pictures only on Mac; all
		// other directories are shown.
		if ( key.equals( LibraryPanel.Directory.MYDOCUMENTS ) ) {
			return false;
		}
		if ( OSTricks.usingMac && key.equals( LibraryPanel.Directory.MYPICTURES ) ) {
			return false;
		}
		if ( key.equals( LibraryPanel.Directory.PHOTOS ) ) {
			return false;
		}

		return true;
	}

	/************************************************************************
	 * Provide an array with the different library panel types for this frame.
	 ***********************************************************************/

	@Override
	public LibraryPanel.Directory[] getMediaLibraryKeys() {
		ArrayList<LibraryPanel.Directory> keys = new ArrayList<LibraryPanel.Directory>();
		keys.add( LibraryPanel.Directory.MYDOCUMENTS );
		keys.add( LibraryPanel.Directory.MYPICTURES );
		keys.add( LibraryPanel.Directory.MYMUSIC );

		keys.add( LibraryPanel.Directory.CAMERA );
		keys.add( LibraryPanel.Directory.CLIPART );
		keys.add( LibraryPanel.Directory.PHOTOS );
		keys.add( LibraryPanel.Directory.SOUNDS );
		keys.add( LibraryPanel.Directory.BACKGROUNDS );
		keys.add( LibraryPanel.Directory.CHARACTERS );

		// The iTunes library is left out on Linux, and iPhoto is added only on Mac.
		if ( !OSTricks.usingLinux ) {
			keys.add( LibraryPanel.Directory.ITUNES );
		}

		keys.add( LibraryPanel.Directory.TUTORIALS );
		keys.add( LibraryPanel.Directory.PICS4LEARNING );

		keys.add( LibraryPanel.Directory.DVCAMERA );
		keys.add( LibraryPanel.Directory.MEDIASERVER );

		if ( OSTricks.usingMac ) {
			keys.add( LibraryPanel.Directory.IPHOTO );
		}

		return keys.toArray( new LibraryPanel.Directory[keys.size()] );
	}

	// ---------------------------------------------------------------------
	// Actions that the frame supports
	// ---------------------------------------------------------------------

	protected void selectSimilar() {
		DocumentNode cur = getSelectionModel().getLeadingSelection();
		VisualCanvasGroup visualRoot = getVisualRoot();

		// Text and text bubbles count as one kind, so selecting either picks all of both. Images
		// and groups also count as one kind, leaving out text bubbles.
		boolean isText = VisualMemberUtils.isTextOrTextBubble( cur );
		boolean isImageOrGroup = !isText && ( cur instanceof VisualImage || cur instanceof VisualGroup );
		boolean isTransition = ( cur instanceof TransitionCanvas );
		boolean isCanvas = !isTransition && cur instanceof VisualCanvas;

		VisualCanvasPanel vcp = getVisualCanvasPanel();
		Vector<DocumentNode> list = new Vector<DocumentNode>();

		VisualCanvas canvii[] = visualRoot.getCanvases();
		for ( int i = 0; i < canvii.length; i++ ) {
			VisualCanvas canvas = canvii[i];
			// A transition selects every transition canvas and a plain canvas every non-transition
			// canvas; otherwise the children of each canvas are compared with the leading
			// selection.
			if ( isTransition && canvas instanceof TransitionCanvas ) {
				list.add( canvas );
			} else if ( isCanvas && !( canvas instanceof TransitionCanvas ) ) {
				list.add( canvas );
			} else {
				for ( int index = 0; index < canvas.getChildCount(); index++ ) {
					DocumentNode p = canvas.getChildAt( index );
					DocumentNode c2 = p;
					if ( isText && VisualMemberUtils.isTextOrTextBubble( c2 ) ) {
						list.add( c2 );
					} else if ( c2.getClass().equals( cur.getClass() ) ) {
						list.add( c2 );
					} else if ( ( isImageOrGroup ) && ( c2 instanceof VisualImage || c2 instanceof VisualGroup )
						&& !VisualMemberUtils.isTextBubble( c2 ) ) {
						list.add( c2 );
					}
				}
			}
		}

		getSelectionModel().setSelection( DocumentNodeUtils.toDocumentNodeArray( list ) );
		// Focus returns to the canvas so keyboard actions apply to the new selection.
		vcp.getContentPanel().requestFocus();

	}

	/**************************************************************************
	 * Returns the general preferences, adjusted for this application.
	 **************************************************************************/

	@Override
	protected Collection<Preference> getDefinedPreferences() {
		Vector<Preference> prefs = ApplicationFrame.makeGeneralPrefs( this );

		// Remove the printer chooser
		CollectionUtils.filter( prefs, new NotPredicate( new InstanceofPredicate( PrintHandlingPreference.class ) ) );

		// Replace the tooltips selector
		CollectionUtils.filter( prefs, new NotPredicate( new InstanceofPredicate( TooltipsPreference.class ) ) );
		// The general tooltips preference is removed and a new one, built with true, is added.
		prefs.add( new TooltipsPreference( true ) );

		// Add movie specific preference
		prefs.add( new MoviePreference() );
		prefs.add( new FramePreference() );
		prefs.add( new DrawingShapePreference() );
		prefs.add( new SoundAndVideoPreference( false, false ) );

		// Warning Preferences
		prefs.add( new WarningPreference( "Frames.warnUserBeforeDeletingPage", //$NON-NLS-1$
			"Frames.warnUserBeforeDeletingPageLabel", "Frames.warnUserBeforeDeletingPageTip" ) ); //$NON-NLS-1$ //$NON-NLS-2$
		return prefs;
	}

	/**************************************************************************
	 * Refreshes the inspector's library on the event dispatch thread after
	 * the preferences change.
	 **************************************************************************/

	@Override
	protected void handlePreferencesUpdate() {
		Runnable update = new Runnable() {
			public void run() {
				inspector.getLibrary().update();
			}
		};
		// The library update is queued on the event dispatch thread, since preference changes may
		// arrive from another thread.
		MiscAWT.runInEventDispatchThread( false, update );
	}

	/************************************************************************
	 * Add a transition after the current frame. If a transition already
	 * exists there, then update the existing transition instead.
	 ***********************************************************************/

	public void addTransition( Transition transition, TransitionOption option ) {

		VisualCanvas oldCanvas = getCanvas();
		if ( oldCanvas == null ) {
			return;
		}
		// The new transition canvas takes the current canvas's size so it fits the frames it
		// joins.
		VisualCanvas newCanvas = new TransitionCanvas( transition, option, oldCanvas.getWidth(),
			oldCanvas.getHeight() );

		TransitionCanvas existingTransition = null;
		// When the current canvas is a transition itself, or the next canvas is one, that
		// transition is changed in place rather than a second one added.
		if ( oldCanvas instanceof TransitionCanvas ) {
			existingTransition = (TransitionCanvas) oldCanvas;
		} else if ( oldCanvas.getNextCanvas() instanceof TransitionCanvas ) {
			existingTransition = (TransitionCanvas) oldCanvas.getNextCanvas();
		}

		try {
			DocumentEditor docEditor = getDocumentEditor();

			if ( existingTransition == null ) {

				TreePosition pos = getInsertionPosition( new DocumentNode[] { newCanvas },
					AddAction.AddType.NORMAL, false );
				Plan plan = AnimationRules.get().createAddVisualElementsPlan( new DocumentNode[] { newCanvas },
					pos, AddAction.AddType.NORMAL );
				plan.execute( docEditor, null );

			} else {

				com.t4l.action.Action action = new ChangeTransitionAction( docEditor.getActionManager().newActionContext(),
					new TransitionCanvas[] { existingTransition }, transition, option,
					existingTransition.isFillActive(), (Color) existingTransition.getFill() );
				getActionManager().perform( action );
			}

			// The inspector goes back to its default mode only after the transition was added or
			// changed; on an exception the error is logged and the mode stays as it was.
			inspector.setMode( FRInspector.Mode.DEFAULT );
		} catch ( Exception e ) {
			ErrorManager.println( e );
		}
	}

}

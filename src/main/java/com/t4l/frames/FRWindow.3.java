package com.t4l.frames;
import com.t4l.action.ActionHandler;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.animation.DVCapturePanel;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.MagnificationPanel;
import com.t4l.doc.swing.OpenDocumentJob;
import com.t4l.error.ErrorManager;
import com.t4l.frames.preferences.MoviePreference;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.prefs.PreferenceHandler;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.LibraryUtils;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.VisualTreeAnimationComponent;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRWindow extends ApplicationFrame<VisualTreeAnimation> implements PreferenceHandler {
    private MoviePreference.DocumentSize documentSize = MoviePreference.getDefaultDocumentSize();
    FramesProjectMenu projectMenu;  // project menu for Frames
    DVCapturePanel capturePanel;

    JPanel durationEditorPanel;
    public FRController controller;
    
    private OnionSkinToggler onionSkinToggler = new OnionSkinToggler();
    
    public FRActions actions = new FRActions(actionListener);
    FRFrameTree frameTree;
    FRToolbar toolbar;
    JScrollPane frameScrollPane;
    FRInspector inspector;
    FRInspectorTabs inspectorTabs;
    FRStatusBar statusBar;
    FRFooterPanel footerPanel;
    MagnificationPanel magnificationPanel;
    int adjustingTimeline = 0;

    long lastMainComponentFocusTime = 0;
    LocalizedCheckBoxMenuItem showTreeItem;
    JPopupMenu extraShapesPopup;

    WindowListener soundWindowListener = new WindowAdapter() {
      public void windowDeactivated( WindowEvent e )
      {
        deselectText.run();
      }
    };
    PropertyChangeListener timelineListener = new PropertyChangeListener()
    {
        public void propertyChange(PropertyChangeEvent evt)
        {
            // Re-entry guard: setting the selected time on the other component below fires this
            // listener again, so while the counter is above zero the echoed event is ignored
            // instead of bouncing between timeline and storyboard forever.
            if(adjustingTimeline > 0) return;
            if(evt.getPropertyName().equals( "treeAnimation.selectedTime" ))
            {
                adjustingTimeline++;
                try
                {
                    double time;
                    if(evt.getSource() == timeline)
                        time = timeline.getSelectedTime();
                    else
                        time = storyboard.getSelectedTime();
                    // While playing, the controller follows the new time; when stopped, the time
                    // is turned into a canvas selection instead.
                    if(controller.isRunning())
                        syncPlaybackToTime(time);
                    else
                        syncSelectionToTime(time);
                    // Mirror the time onto whichever component did not raise the event, keeping
                    // timeline and storyboard showing the same moment.
                    if(evt.getSource() == timeline)
                        storyboard.setSelectedTime(time);
                    else
                        timeline.setSelectedTime(time);
                }
                finally
                {
                    // Decremented in finally so an exception during syncing cannot leave the guard
                    // raised, which would silently stop all later time changes from being handled.
                    adjustingTimeline--;
                }
            }
        }
    };
    public VisualTreeAnimationComponent timeline;
    public VisualTreeAnimationComponent storyboard;
        

    /**
     * Is the onion skin active?  We'll consult
     * the inspector to see.
     *
     * @return true if onion skin is active.
     */
    public boolean isOnionSkinActive() {
      boolean isNaturallyActive = inspector.getOnionSkinEditor().isOnionSkinActive();
      
      // A pressed toggler inverts the inspector's setting rather than forcing it on, so holding it
      // while the skin is already on turns it off.
      if (onionSkinToggler.isPressed)
        return !isNaturallyActive;
      else
        return isNaturallyActive;
      
    } // isOnionSkinActive()
    
    /**
     * Get the depth of the onion skin.  
     *
     * @return an int depth.
     */
    public int getOnionSkinDepth() {
      return inspector.getOnionSkinEditor().getSkinDepth();
    } // getOnionSkinDepth()
    
    FocusListener focusListener = new FocusListener()
    {
        public void focusLost( FocusEvent e )
        {
          Object src = e.getSource();
          lastMainComponentWithFocus = src;
          lastMainComponentFocusTime = System.currentTimeMillis();
        }

        public void focusGained( FocusEvent e )
        {
          // Gaining focus is recorded exactly like losing it, so the last main component and its
          // time reflect the most recent focus change in either direction.
          focusLost(e);
        }
    };
    MouseListener doubleClickListener = new MouseAdapter()
    {
      public void mouseClicked( MouseEvent e )
      {
        if(e.getClickCount() == 2)
          inspectorTabs.defaultInspectorViewButton.doClick();
      }
    };
    MouseListener singleClickListener = new MouseAdapter()
    {
      public void mouseClicked( MouseEvent e )
      {
        VisualTreeAnimationComponent comp = (VisualTreeAnimationComponent)e.getComponent();
        DocumentNode n = comp.getUI().getDocumentNode(e.getPoint());
        if(n instanceof AudioEntry)
        {
          // Deferred so the click finishes being processed first; the second nested invokeLater
          // lets the default inspector view settle before its arrow button is pressed.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              inspectorTabs.defaultInspectorViewButton.doClick();
              SwingUtilities.invokeLater(new Runnable()
              {
                public void run()
                {
                  inspector.inspectorToolbar.arrowButton.doClick();
                }
              });
            }
          });
        }
      }
    };
    Object lastMainComponentWithFocus; // Keep track of the previously focused main component
        
    /** Creates a new instance of FRWindow */
    public FRWindow(VisualTreeAnimation doc, OpenDocumentJob job)
    {
      this(doc, job, MoviePreference.getDefaultDocumentSize());
    }
    public FRWindow(VisualTreeAnimation doc, OpenDocumentJob job, MoviePreference.DocumentSize documentSize)
    {
        super("Frames");
        this.documentSize = documentSize;
        UIPreference.setIgnoreTouch(true);
        LibraryUtils.initialize(this, FRRegistrar.global.getCode());
        toolbar = new FRToolbar(this);

        // Closing is left to the frame's own handling, so the window never disappears on its own
        // when the close box is pressed.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        // Set the window icon image.
        setIconImage();

        frameTree = new FRFrameTree(this);
        timeline = new VisualTreeAnimationComponent();
        storyboard = new VisualTreeAnimationComponent();
        FRTimelineUI timelineUI = new FRTimelineUI(this);
        FRStoryboardUI storyboardUI = new FRStoryboardUI(this);
        timeline.setUI(timelineUI);
        storyboard.setUI(storyboardUI);
        timeline.bind( getSelectionModelDelegate(), getDocumentManager() );
        storyboard.bind( getSelectionModelDelegate(), getDocumentManager() );
        // Only sets a default when the key is absent, so a mirror choice already saved is kept.
        if(!PreferenceManager.roaming.containsKey("dvcamera.mirror"))
            PreferenceManager.roaming.setBoolean( "dvcamera.mirror", false );
        capturePanel = new DVCapturePanel(this, new Dimension(640, 480), false, false, false, true)
        {
          private static final long serialVersionUID = 1L;

          public void doSnapshot() {} // does nothing

          protected boolean shouldPaintOnionSkin() {
             return FRWindow.this.isOnionSkinActive();
          }
        };
        capturePanel.addPropertyChangeListener( new PropertyChangeListener()
        {
          public void propertyChange( PropertyChangeEvent evt )
          {
            if(evt.getPropertyName() != null && evt.getPropertyName().equals( "mode change" ))
            {
                // Compared by reference, so this matches only when the panel fires with the same
                // String instance as this literal.
                if(evt.getNewValue() == "capture_panel")
                    inspector.cameraInspectorSheet.snapshotButton.setEnabled(true);
                else
                    inspector.cameraInspectorSheet.snapshotButton.setEnabled(false);
            }
          }
        });
        addMainPanelComponent( capturePanel, "CAPTURE_MODE" );

        // Registered before the inspector and other panels are built, so selection changes can
        // reach this listener from then on.
        getSelectionModelDelegate().addChangeListener( selectionModelListener );
        inspector = new FRInspector(this);
        inspectorTabs = new FRInspectorTabs(this);
        statusBar = new FRStatusBar(this);
        footerPanel = new FRFooterPanel(this);
        magnificationPanel = new MagnificationPanel(this, 
          actions.makeToolbarButton(actions.zoomIn,false,false),
          actions.makeToolbarButton(actions.zoomOut,false,false),
          new Action[] {actions.zoomToActual, actions.zoomToFit}, false );

        frameScrollPane = new JScrollPane(frameTree);
        frameScrollPane.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        controller = new FRController(this);

        durationEditorPanel = buildDurationEditorPanel();
        
        layoutGUI();

        timeline.addPropertyChangeListener( timelineListener );
        timeline.addMouseListener( doubleClickListener );
        timeline.addMouseListener( singleClickListener );
        
        storyboard.addPropertyChangeListener( timelineListener );
        storyboard.addMouseListener( doubleClickListener );
        storyboard.addMouseListener( singleClickListener );

        addWindowListener(soundWindowListener);
        inspector.addChangeListener( new ChangeListener()
        {
            public void stateChanged( ChangeEvent event )
            {
                VisualCanvasPanel vcp = getVisualCanvasPanel();
                if(vcp == null)
                    return;

                // Leaving a special canvas mode when the library inspector is shown; default and
                // playback modes are left as they are.
                if( vcp.getMode() != VisualCanvasPanel.DEFAULT_MODE &&
                    vcp.getMode() != VisualCanvasPanel.PLAYBACK_MODE &&
                    FRInspector.Mode.LIBRARY.equals(inspector.getMode()) )
                {
                    vcp.setMode( VisualCanvasPanel.DEFAULT_MODE );
                }
            }
        });
        initializeMenuBar();
        getDocumentManager().addActionListener(actionManagerListener);
        updateControls();
        
        FocusListener textFocusListener = new FocusListener() {
          public void focusGained( FocusEvent e ) {
            deselectText.run();
          }
          
          public void focusLost( FocusEvent e ) {
          }
        };
        frameTree.addFocusListener( textFocusListener );
        frameTree.addFocusListener( focusListener );
        timeline.addFocusListener( focusListener );
        storyboard.addFocusListener( focusListener );

        controller.addPlaybackActionListener( new ActionListener()
        {
          public void actionPerformed( ActionEvent e )
          {
            inspector.updateSheet();
          }
        });

        // Loaded after all listeners are attached, so the initial document load notifies the
        // timeline, storyboard and inspector.
        loadDocument(doc, job);
        
        // Now, let's get the project menu set up.
        projectMenu = new FramesProjectMenu( this, toolbar.projectButton );

        // Packed before restoring the frame tree visibility, so the saved setting is applied to an
        // already laid-out window.
        pack();
        boolean frameTreeVisible = PreferenceManager.roaming.getBoolean( "Frames.frameTreeVisible", false ); 
        setFrameTreeVisible( frameTreeVisible );
        showTreeItem.setSelected( frameTreeVisible );

        registerAccessibleKeystrokes();

        // A null job is allowed; then no collaboration group is set.
        if ( job != null ) { setCollaborationGroup(job.getCollaborationGroup()); }

    }


    public ApplicationFrame<VisualTreeAnimation> createNewInstance(VisualTreeAnimation documentRoot, OpenDocumentJob job ) {
        return new FRWindow(documentRoot, job);
    }

      public void syncSelectionToTime(final double time)
      {
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                // Runs on the event thread, either directly or queued below, because it changes
                // the selection and the canvas panel.
                FRPreview vcp = (FRPreview)getVisualCanvasPanel();
                if(vcp == null)
                  return;

                VisualCanvasGroup visualRoot = getVisualRoot();
                VisualCanvas vc = visualRoot.getCanvasAtTime(time);
                float percent = 0.0f;
                if(vc == null)
                {
                  // A time with no canvas selects the first canvas at exactly zero and the last
                  // canvas otherwise, so times past the end stick to the final frame.
                  if(time == 0)
                    vc = visualRoot.getFirstCanvas();
                  else
                    vc = visualRoot.getLastCanvas();
                } else
                {
                  // The time is made relative to the canvas start before turning it into a
                  // percent; with a canvas starting at 2.0 and time 2.5, the offset passed is 0.5.
                  percent = vc.getPercentForTime(time - visualRoot.getStartTimeOfCanvas(vc));
                }

                // Only updates when the shown canvas or its position actually differs, so repeated
                // calls with the same time do no work.
                if(vcp.getCanvas() != null && (vcp.getCanvas() != vc || percent != vcp.canvasTick))
                {
                  SelectionModel selectionModel = getSelectionModel();
                  DocumentNode topmost = vc;
                  // An already selected canvas keeps the current selection, so a multi-selection
                  // containing it is not collapsed.
                  if(!selectionModel.contains(topmost))
                    selectionModel.setSingleSelection(topmost);
                  timeline.setSelectedTime(time);
                  vcp.doSetCanvas(vc, true, percent);
                }
            }
        };
        if(SwingUtilities.isEventDispatchThread())
          runnable.run();
        else
          MiscAWT.invokeLater(runnable);
      }

      public void trimProject( TaskDescription td )
      {
        trimNode(getDocumentNodeRoot(), td);
      }
      /**
       * Walks the tree depth first, removing frame members that lie completely outside their frame
       * and audio entries that lie completely outside the movie's duration.
       */
      protected void trimNode(DocumentNode n, TaskDescription td)
      {
        DocumentEditor docEditor = getDocumentEditor();
        ActionManager actionManager = getActionManager();
        // Checked once per node, so a cancelled task stops before visiting the next node.
        td.checkCancellation();
        if(n instanceof VisualCanvas)
        {
          VisualCanvas vc = (VisualCanvas)n;
          // The loop index is not adjusted after a removal, so whether a neighbouring child is
          // skipped depends on when the removal takes effect in the child list.
          for(int i = 0; i < vc.getChildCount(); i++)
          {
            VisualMember member = (VisualMember)vc.getChildAt(i);
            // Members overlapping the frame bounds at all are kept; only those with no
            // intersection are removed.
            if(!vc.getBounds().intersects(member.getBounds()))
            {
              try
              {
                RemoveAction rm = new RemoveAction(docEditor.getActionManager().newActionContext(), new DocumentNode[]{member});
                // Each removal is marked transparent and done one at a time, each one waited on
                // before the next starts.
                rm.setTransparent(true);
                actionManager.perform(rm);
                // Waits at most ten seconds for the removal to finish before going on.
                actionManager.waitForAction(rm.getActionID(), 10000L);
              } catch(LockedException e)
              {
                System.err.println("The following error occurred while trying to remove a member from a frame:");
                ErrorManager.println(e);
              } catch(ActionHandler.ActionErrorException e)
              {
                e.printStackTrace();
              }
            }
          }
        } else if(n instanceof AudioTrack)
        {
          AudioTrack track = (AudioTrack)n;
          double duration = getVisualRoot().getDuration();
          for(int i = 0; i < track.getChildCount(); i++)
          {
            AudioEntry entry = (AudioEntry)track.getChildAt(i);
            // An entry is kept if any part of it falls between time zero and the movie's end; one
            // starting at 12 in a 10 second movie is removed.
            if(entry.getStartTime() > duration || entry.getStartTime() + entry.getDuration() < 0)
            {
              try
              {
                RemoveAction rm = new RemoveAction(docEditor.getActionManager().newActionContext(), new DocumentNode[]{entry});
                rm.setTransparent(true);
                actionManager.perform(rm);
                // Polls every 40 milliseconds until the removal is done, with no time limit,
                // unlike the frame member removal above.
                while(!actionManager.isActionDone(rm.getActionID()))
                  try{Thread.sleep(40);}catch(Exception e){Thread.yield();}
              } catch(LockedException e)
              {
                System.err.println("The following error occurred while trying to remove an audio entry from an audio track:");
                ErrorManager.println(e);
              } catch(ActionHandler.ActionErrorException e)
              {
                e.printStackTrace();
              }
            }
          }
        } else
        {
          // Other node types are only containers; their children are trimmed recursively.
          for(int i = 0; i < n.getChildCount(); i++)
          {
            DocumentNode child = n.getChildAt(i);
            trimNode(child, td);
          }
        }
      }
    
}

/*
 * A page preview panel for a page-based document editor. It shows one canvas at a time and follows
 * the selection model to choose that canvas. It turns dropped files, folders, URLs, shapes and
 * special resource objects into pages or members. It builds right-click menus from the inspector's
 * editors. In playback mode it runs the page's animations and audio. A selection change or page
 * link reaches doSetCanvas, which resets and re-registers the animation members and the page
 * audio; setMode starts or stops them whenever playback is entered or left.
 */
package com.t4l.wb;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.PreviewMouseWheelListener;
import com.t4l.awt.Repaintable;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionListener;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.editor.SpellCheckEditor;
import com.t4l.error.ErrorManager;
import com.t4l.html.Hyperlink;
import com.t4l.io.MiscIO;
import com.t4l.io.NaturalFileComparator;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.math.UnitConversion;
import com.t4l.net.ExtendedURL;
import com.t4l.slideshow.FullScreenWindow;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.PageTransition;
import com.t4l.transition.PageTransitionObj;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.controls.VisualAnimationControls;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualNetcastControls;
import com.t4l.visual.controls.VisualTableControls;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastEpisode;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class WebBlenderPreview extends DroppableVisualCanvasPanel {
  private static final String EXIT_FULL_SCREEN_PREVIEW = "WebBlenderPreview.exitFullScreenPreview";
  public static final String HAS_BEEN_ADJUSTED_YET_KEY = "has been adjusted yet";

  /**
   * Owning frame; it supplies navigation actions, master pages, the page group, the inspector and
   * the storyboard used throughout this class.
   */
  protected WebBlenderFrame frame;
  /**
   * Animation members found under the master group and the current canvas; setRepaintables fills
   * it, clearRepaintables empties it, and start, stop and pause walk it.
   */
  Vector animations = new Vector();
  /**
   * Audio stored on the current canvas under AudioUtilities.KEY_AUDIO; null when the page has none
   * or after clearSound.
   */
  AudioEntry audioEntry = null;
  /**
   * Kept in a field so tearDownFullscreen can unregister exactly the listener this instance added.
   */
  SelectionListener selectionListener;
  WindowAdapter closingListener;
  
  /**
   * Playback mode refuses drops even when the superclass would accept them.
   */
  public boolean isDropEnabled() {
    if(!super.isDropEnabled()) {
      return false;
    } else if(getMode() == PLAYBACK_MODE) {
      return false;
    } else {
      return true;
    }
  }
  public PreviewMouseWheelListener.Behavior getDefaultMouseWheelBehavior() {
    return PreviewMouseWheelListener.Behavior.SCROLL;
  }
  
  public WebBlenderPreview(WebBlenderFrame frame, DocumentEditor d) {
    super(d);
    this.frame = frame;
    // Content panel cached as the component the contextual menu is shown on.
    this.contents = getContentPanel();
    controls.add(new VisualAnimationControls(this, getDocumentEditor()));
    controls.add(new VisualNetcastControls(this, getDocumentEditor()));
    setClippingCanvas(true);
    setDragAlpha(1f);
    setRulerUnits(UnitConversion.Unit.PERCENTAGE);
    setScrollbarVisible(true);
    setBorder(BorderFactory.createLoweredBevelBorder());
    // Pauses, rather than stops, running animations when the frame's window is closing.
    frame.addWindowListener(closingListener = new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        pauseAnimations();
      }
    });
    
    // The menu shortcut modifier combined with the arrow keys gives page navigation: right is
    // next, left is previous, up is first, down is last.
    int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
    defineAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, mask), frame.actions.nextPage , false);
    defineAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, mask) , frame.actions.prevPage , false);
    defineAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_UP, mask)   , frame.actions.firstPage , false);
    defineAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, mask) , frame.actions.lastPage , false);
    
    // Runs after pending events; it reads the frame's next and previous menu accelerators and
    // binds the same key and modifiers to the matching actions on this panel.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        WebBlenderFrame wbf = frame;
        KeyStroke nextStroke = wbf.nextPageItem.getAccelerator();
        KeyStroke prevStroke = wbf.prevPageItem.getAccelerator();
        VisualCanvasPanel.defineAction(WebBlenderPreview.this,
            KeyStroke.getKeyStroke(nextStroke.getKeyCode(), nextStroke.getModifiers()), wbf.actions.nextPage, false);
        VisualCanvasPanel.defineAction(WebBlenderPreview.this,
            KeyStroke.getKeyStroke(prevStroke.getKeyCode(), prevStroke.getModifiers()), wbf.actions.prevPage, false);
      }
    });
    
    setClippingCanvas(true);
    // Leaves an 18-pixel margin on each side between the panel edge and the page.
    setContentInsets(new Insets(18, 18, 18, 18));
    
    // Keeps the shown page in step with the selection. If any selected visual component lies on
    // the current canvas, nothing changes. Otherwise the canvas of the first selected visual
    // component is shown. If nothing selected is a visual component, a stack trace is printed
    // (only when a canvas was showing) and setCanvas(null) clears the view.
    selectionListener = new SelectionListener() {
      public void selectionChanged(SelectionModel selectionModel, DocumentNode[] oldSelection, DocumentNode[] newSelection) {
        
        VisualCanvas current = getCanvas();
        VisualCanvas canvasToDisplay = null;
        for(DocumentNode n : newSelection) {
          if(n instanceof VisualComponent) {
            VisualComponent vc = (VisualComponent)n;
            VisualCanvas canvas = vc.getCanvas();
            if(canvas == current) {
              return;
            } else if(canvasToDisplay == null) {
              canvasToDisplay = canvas;
            }
          }
        }
        if(canvasToDisplay == null && current != null) {
          System.err.println("unhealthy condition:");
          Thread.dumpStack();
        }
        setCanvas(canvasToDisplay);
      }
    };
    d.getSelectionModel().addChangeListener(selectionListener);
  }
  
  /**
   * A full-screen copy registers its own listeners in the constructor, so teardown removes both of
   * them before the copy is dropped.
   */
  protected void tearDownFullscreen() {
    super.tearDownFullscreen();
    getDocumentEditor().getSelectionModel().removeChangeListener(selectionListener);
    frame.removeWindowListener(closingListener);
  }
  
  /**
   * Reused for every right click; it is emptied with removeAll before it is filled again.
   */
  JPopupMenu contextualMenu = new JPopupMenu();
  JComponent contents;
  /**
   * Editors from the inspector sheet, fetched on the first right click and kept for later ones.
   */
  Editor[] editors;
  Transferable cachcetf;
  /**
   * Returns true when the click is handled. A null component falls back to the frame's canvas. A
   * popup that is already open consumes the click. Playback mode consumes it without showing
   * anything. Spell-check suggestions for unlocked components are added first. The other editors
   * contribute only if spell checking added nothing, and compound editors are opened one level
   * down. The menu is shown later through ShowContextualMenuRunnable.
   */
  public boolean showContextualMenu(ScrollablePreview.WorkspaceMode mode, VisualComponent c, MouseEvent e) {
    if(c == null) {
      c = frame.getCanvas();
    }
    if(c == null) {
      return false;
    } else if(isPopupVisible()) {
      return true;
    }
    if(editors == null) {
      editors = frame.getInspector().getEditorInspectorSheet().getEditors();
    }
    contextualMenu.removeAll();
    if(getMode() == PLAYBACK_MODE) {
      return true;
    }
    for(int index = 0; index < editors.length; index++) {
      if(editors[index] instanceof SpellCheckEditor  && !c.isLocked()) {
        ((SpellCheckEditor)editors[index]).updateContextualMenuSuggestions(contextualMenu, c, transformToAbstract(e.getPoint()), e);
      }
    }
    SelectionModel s = getSelectionModel();
    if(!s.contains(c)) {
     // The clicked component becomes the selection unless it is already part of it, so editor
     // menus act on it.
     s.setSingleSelection(c);
    }

    
    if(contextualMenu.getComponentCount() == 0) {
      for(int index = 0; index < editors.length; index++) {
        if(editors[index] instanceof CompoundObjectEditor) {
          Editor[] t = ((CompoundObjectEditor)editors[index]).getEditors();
          for(int i = 0; i < t.length; i++) {
            if( t[i].shouldShow()) {
              t[i].updateContextualMenu(contextualMenu, c, transformToAbstract(e.getPoint()));
            }
          }
        } else {
          if( editors[index].shouldShow()) {
            editors[index].updateContextualMenu(contextualMenu, c, transformToAbstract(e.getPoint()));
          }
        }
      }
    }
    
    if(contextualMenu.getComponentCount() > 0) {
      // Sized to its preferred size before it is shown later at the mouse point.
      contextualMenu.setSize(contextualMenu.getPreferredSize());
      Runnable runnable = new ShowContextualMenuRunnable(e.getPoint());
      MiscAWT.invokeLater(runnable);
      return true;
    } else {
      return false;
    }
  }
  /**
   * Shows the shared menu at the stored mouse point, in the coordinates of the content panel.
   */
  class ShowContextualMenuRunnable implements Runnable {
    Point mouseLoc;
    public ShowContextualMenuRunnable(Point p) {
      mouseLoc = p;
    }
    public void run() {
      contextualMenu.show(contents, mouseLoc.x, mouseLoc.y);
    }
  }
  /**
   * Recursively removes nesting and nulls; it writes sub-results back into the given array.
   * Example {a, {b}, {c, d}}: slot 1 becomes b and slot 2 becomes {c, d}, giving ctr 4; 4 differs
   * from length 3, so a new array {a, b, c, d} is built. For {a, {b}}, slot 1 becomes b, ctr
   * equals 2, and the same array, now {a, b}, is returned.
   */
  private static Object[] flatten(Object[] array) {
    int ctr = 0;
    for(int index = 0; index < array.length; index++) {
      if(array[index] instanceof Object[]) {
        Object[] t = flatten((Object[])array[index]);
        if(t.length == 1) {
          array[index] = t[0];
        } else {
          array[index] = t;
        }
        ctr += t.length;
      } else if(array[index] != null) {
        ctr++;
      }
    }
    if(ctr == array.length) {
      return array;
    } else {
      Object t[] = new Object[ctr];
      ctr = 0;
      for(int index = 0; index < array.length; index++) {
        if(array[index] instanceof Object[]) {
          Object[] z = (Object[])array[index];
          for(int j = 0; j < z.length; j++) {
            t[ctr++] = z[j];
          }
        } else if(array[index] != null) {
          t[ctr++] = array[index];
        }
      }
      return t;
    }
  }
  
  /**
   * Drops VisualCanvas entries; when none are present, the given array itself is returned with no
   * copy.
   */
  private static Object[] removeCanvases(Object[] array) {
    int ctr = 0;
    for(int index = 0; index < array.length; index++) {
      if(!(array[index] instanceof VisualCanvas) ) {
        ctr++;
      }
    }
    if(ctr == array.length) {
      return array;
    } else {
      Object newArray[] = new Object[ctr];
      ctr = 0;
      for(int index = 0; index < array.length; index++) {
        if(!(array[index] instanceof VisualCanvas) ) {
          newArray[ctr++] = array[index];
        }
      }
      return newArray;
    }
  }
  
  /**
   * Picks a handler by the type of the first dropped object, after flattening and removing
   * canvases. p may be null, which leaves the abstract point null. dropObject is the component
   * under the drop point and is used only for netcast targets. Anything not handled and returned
   * from here goes to the superclass.
   */
  public void dropAtPoint(Object[] obj, Point p, int dropAction, TaskDescription td) throws Exception {
    Point2D p2 = null;
    if(p != null) {
      p2 = transformToAbstract(p);
    }
    VisualComponent dropObject = getComponentAtPoint(p2, true, 0f, false, false, true, false);
    obj = flatten(obj);
    obj = removeCanvases(obj);

    if(obj.length == 0) {
      return;
    }
    // Plain URLs are wrapped so that the ExtendedURL branch below catches them.
    for(int index = 0; index < obj.length; index++) {
      if(obj[index] instanceof URL) {
        URL url = (URL)obj[index];
        obj[index] = new ExtendedURL(url);
      }
    }
    
    // Shapes are only rescaled here; the superclass still performs the insert.
    if(obj[0] instanceof VisualShape) {
      VisualShape shape = (VisualShape)obj[0];
      rescaleVisualMember(shape);
    } else if(obj[0] instanceof File) {
      // First pass: folders are expanded into their supported files, and the new pages built from
      // them replace an ordinary drop.
      Vector folderFiles = new Vector();
      boolean folderMessage = false;
      boolean needToReturn = false;
      for (int i = 0; i < obj.length; i++) {
        File file = (File)obj[i];
        if(file.isDirectory()) {
          File[] list = file.listFiles();
          // Natural ordering, so for example page2 comes before page10.
          Arrays.sort(list, new NaturalFileComparator(true));
          // An empty folder aborts the whole drop, including any other files in it.
          if(list.length == 0) {
            MessageDialog.showErrorDialog(frame, Strings.Get("FolderEmpty"));
            return;
          } else {

            Vector fileList = new Vector();
            for(int j = 0; j < list.length; j++) {
              // Only regular files accepted by the image/movie/SWF filter or by the text filter
              // are kept.
              if(list[j].isFile() && (Tech4Learning.getGraphicImageMovieSWFFileFilter().accept(list[j].getParentFile(), list[j].getName()) ||
                Tech4Learning.getTextFileFilter().accept(list[j].getParentFile(), list[j].getName())) ) {
                fileList.add(list[j]);
              }
            }
            if(fileList.size() == 0) {
              MessageDialog.showErrorDialog(frame, Strings.Get("NoSupportedFiles"));
              return;
            }
            // The confirmation is asked at most once per drop, however many folders are dropped.
            if(!folderMessage ) {
              folderMessage = true;
              if(frame.getStoryboard().isMasterListVisible()) {
                StringBuffer message = new StringBuffer();
                message.append(Strings.Get("WebBlenderPreview.DropFolderOnMasterPagesMessage") );
                message.append("\n\n");
                message.append(Strings.Get("WebBlenderPreview.DropFolderMessageOption") );
                int m = MessageDialog.showDialog(frame, Strings.Get("WebBlenderPreview.DropFolderMessageTitle"),
                    MessageDialog.WARNING_ICON, message.toString(),
                    null, MessageDialog.interpretOptions(569),
                    null, null, null,  true);
                // Choice 1 switches the storyboard from the master list to the pages view and goes
                // on; any other choice cancels the drop.
                if(m == 1) {
                  frame.getStoryboard().getPagesButton().doClick();
                } else {
                  return;
                }
              } else {
                StringBuffer message = new StringBuffer();
                message.append(Strings.Get("WebBlenderPreview.DropFolderMessage"));
                message.append("\n\n");
                message.append(Strings.Get("WebBlenderPreview.DropFolderMessageOption") );
                int m = MessageDialog.showDialog(frame, Strings.Get("WebBlenderPreview.DropFolderMessageTitle"),
                    MessageDialog.WARNING_ICON, message.toString(),
                    null, MessageDialog.interpretOptions(569),
                    null, null, null,  true);
                if(m != 1) {
                  return;
                }
              }
            }
            for(int index = 0; index < fileList.size(); index++) {
              folderFiles.add(fileList.elementAt(index));
            }
            // When any folder was present, all collected files, both folder contents and loose
            // files, become new pages through addCanvas.
            needToReturn = true;
          }
        } else {
          folderFiles.add(file);
        }
      }
      if(needToReturn && folderFiles.size() > 0) {
        frame.addCanvas((File[]) folderFiles.toArray(new File[ folderFiles.size() ]) );
        return;
      }
      // The flag is reused: from here on it means a document file was opened.
      needToReturn = false;

      Vector ret = new Vector();
      for(int i = 0; i < obj.length; i++) {
        File file = (File)obj[i];
        String suffix = MiscIO.getSuffix(file.getName());
        // A file whose extension the document filter accepts is opened as a document instead of
        // being inserted.
        if(Tech4Learning.getWBFileFilter().acceptsExtension(suffix)) {
          frame.open(file);
          needToReturn = true;
        } else if( dropObject instanceof VisualNetcast) {
          try {
            VisualNetcastEpisode episode = new VisualNetcastEpisode(file);
            AddAction action = new AddAction(getDocumentEditor().getActionManager().newActionContext(),
                ((VisualNetcast)dropObject).getChannel(), episode, 0, false, AddAction.AddType.NORMAL);
            getDocumentEditor().getActionManager().perform(action);
            return;
          } catch (Exception ex) {
            ex.printStackTrace();
          }
        } else if( WebBlender.SUPPORTED_AUDIO_FILES.accept(file)) {
          String fileName = file.getName();
          // A name stored by a drag source overrides the file name. The table is cleared either
          // way, so the name is used only once.
          String name = (String)VisualMember.DRAG_HASHTABLE.get("name");
          VisualMember.DRAG_HASHTABLE.clear();
          if(name != null) {
            fileName = name;
          }
          // When the audio is added the drop ends; otherwise the file goes on to the
          // end-of-iteration step with nothing added.
          if(frame.addAudio(file,  fileName, true) ) {
            return;
          }
        } else if(!file.isDirectory()) {
          
          VisualMember[] nm = null;
          try {
            nm = VisualMember.createVisualMember(file, null, frame);
          } catch (Exception e) {
            // unreadable files fall back to a text link below
          }
          // Files that produce no member become a text link named after the file, wrapped in a
          // scroll pane; thumbs.db and dot files are skipped.
          if(nm == null || nm.length == 0) {
            String n = file.getName();
            if(!n.equalsIgnoreCase("thumbs.db") && !n.startsWith(".")) {
              VisualTextBox t = new VisualTextBox(n, false);
              t.setLink(new Hyperlink(file) );
              VisualMember m = (VisualMember)VisualScrollPane.create(t, false, false, null);
              nm = new VisualMember[] {m};
            }
          }
          // Text boxes are wrapped in scroll panes with a vertical scrollbar when they can show
          // one, and groups are marked as clip art.
          if(nm != null && nm.length > 0) {
            for(int index = 0; index < nm.length; index++) {
              if(nm[index] instanceof VisualTextBox) {
                VisualScrollPane vsp =  (VisualScrollPane)VisualScrollPane.create(nm[index], false, false, null);
                if(vsp.isVerticalScrollBarCapable() ) {
                  vsp.setVerticalScrollBarVisible(true);
                }
                nm[index] = vsp;
              } else if(nm[index] instanceof VisualGroup) {
                ((VisualGroup)nm[index]).setClipArt(true);
              }
            }
          }
          if(nm != null) {
            // Component controls are tried from last to first, then the table controls; the first
            // one that accepts the drop handles it and ends the drop.
            VisualComponentControls[] c = getVisualComponentControls();
            for(int index = c.length - 1; index >= 0; index--) {
              if(c[index].drop(obj, nm, p, dropAction) ) {
                return;
              }
            }
            VisualTableControls vtc = (VisualTableControls)VisualComponentControls.get(this, VisualTableControls.class);
            if(vtc.drop(obj, nm, p, dropAction) ) {
              return;
            }
          }
          // Only the first member made from each file is kept.
          if(nm != null && nm.length > 0) {
            ret.add(nm[0]);
          }
        }
        // Once a document file has been opened, the members collected so far are inserted and the
        // files after it are not processed.
        if(needToReturn) {
          VisualMember[] v = (VisualMember[]) ret.toArray(new VisualMember[ ret.size() ]);
          for(int index = 0; index < v.length; index++) {
            if(v[index] instanceof VisualGroup) {
              ((VisualGroup)v[index]).setClipArt(true);
            }
          }
          addVisualMembers(new ExtendedURL[0], v, p, dropAction, td);
          return;
        }
      }
      
      // Otherwise every collected member is inserted at the drop point in a single call.
      if(ret.size() > 0) {
        VisualMember[] v = (VisualMember[]) ret.toArray(new VisualMember[ ret.size() ]);
        for(int i = 0; i < v.length; i++) {
          if(v[i] instanceof VisualGroup) {
            ((VisualGroup)v[i]).setClipArt(true);
          }
        }
        addVisualMembers(new ExtendedURL[0], v, p, dropAction, td);
        return;
      }

    } else if(obj[0] instanceof ExtendedURL) {
      ExtendedURL url = (ExtendedURL)obj[0];
      String ext = MiscIO.getSuffix(url.getFile());
      // Audio URL: the file is downloaded under a task description, created here if none was
      // passed, and then added as page audio named after the last path segment minus its suffix.
      if(WebBlender.SUPPORTED_AUDIO_FILES.acceptsExtension(ext) ) {
        try {
          String s = url.toString();
          String fileName = s.substring(s.lastIndexOf("/") + 1);
          fileName = MiscIO.getFileNameWithoutSuffix(fileName);
          if(td == null) {
            td = getApplicationFrame().createTaskDescription(Strings.Get("DroppablePanel.DropMessage"),
                Strings.Get("DroppablePanel.DropTitle"));
          }
          File file = MiscIO.downloadURL(url.getURL(), null, td);
          if(td != null) {
            // A cancelled download finishes the task, and checkCancellation then throws so the
            // cancellation reaches the caller.
            if(td.isCancelled()) {
              td.finish();
              td.checkCancellation();
            }
            td.finish();
          }
          String name = (String)VisualMember.DRAG_HASHTABLE.get("name");
          VisualMember.DRAG_HASHTABLE.clear();
          if(name != null) {
            fileName = name;
          }
          if(frame.addAudio(file, fileName, true) ) {
            return;
          }
        } catch (UserCancelledException uce) {
          // Cancellation propagates; any other failure is swallowed, and the drop falls through to
          // the superclass.
          throw uce;
        } catch (Exception e) {
          // failed downloads fall through to the default drop handling
        } finally {
          // Finishes the task on every exit path; finish may already have been called above.
          if(td != null) {
            td.finish();
          }
        }
      } else {
        // Non-audio URLs are turned into members under a task description, and it is finished on
        // each path that follows.
        if(td == null) {
          td = getApplicationFrame().createTaskDescription(Strings.Get("DroppablePanel.DropMessage"),
              Strings.Get("DroppablePanel.DropTitle"));
        }
        
        VisualMember[] nm = null;
        Vector ret = new Vector();
        try {
          nm = VisualMember.createVisualMember(url, td, frame);
        } catch (UserCancelledException uce) {
          throw uce;
        } catch (Exception e) {
          // unreadable URLs fall back to a text link below
        }
          
        if(nm != null) {
          VisualComponentControls[] c = getVisualComponentControls();
          for(int index = c.length - 1; index >= 0; index--) {
            // As for files, the controls are tried from last to first and the table controls last;
            // an accepting control ends the drop.
            if(c[index].drop(obj, nm, p, dropAction) ) {
              if(td != null) {
                td.finish();
              }
              
              return;
            }
          }
          VisualTableControls vtc = (VisualTableControls)VisualComponentControls.get(this, VisualTableControls.class);
          if(vtc.drop(obj, nm, p, dropAction) ) {
            if(td != null) {
              td.finish();
            }
            return;
          }
        } 
        if(nm != null && nm.length > 0) {
          ret.add(nm[0]);
        } else {
          
          // When no member could be made, a text link is built named after the last path segment
          // without its suffix, for example "notes" for .../notes.txt.
          String s = url.toString();
          String fileName = s.substring(s.lastIndexOf("/") + 1);
          fileName = MiscIO.getFileNameWithoutSuffix(fileName);
          if(!fileName.equalsIgnoreCase("thumbs.db") && !fileName.startsWith(".")) {
            VisualTextBox t = new VisualTextBox(fileName, false);
            t.setLink(new Hyperlink(s) );
            VisualMember m = (VisualMember)VisualScrollPane.create(t, false, false, null);
            ret.add(m);
          }
        }
        if(td != null) {
          td.finish();
        }
        if(ret.size() > 0) {
          VisualMember[] v = (VisualMember[]) ret.toArray(new VisualMember[ ret.size() ]);
          for(int i = 0; i < v.length; i++) {
            if(v[i] instanceof VisualGroup) {
              ((VisualGroup)v[i]).setClipArt(true);
            }
          }
          addVisualMembers(new ExtendedURL[0], v, p, dropAction, td);
          return;
        }
      }
    } else if(obj[0] instanceof K12ShareProjectLocation) {
      K12ShareProjectLocation loc = (K12ShareProjectLocation)obj[0];
      // Shared project locations are handed to the library inspector together with the raw drop
      // point.
      frame.inspector.library.addK12ShareProject(loc, p);
      return;
    } else if(obj[0] instanceof WBSpecialObjectResourceObject) {
      WBSpecialObjectResourceObject special = (WBSpecialObjectResourceObject)obj[0];
      special.createVisualMember(frame, p);
      // Deferred so the inspector switches back to its default view after the special member has
      // been created.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          frame.inspectorTabs.defaultInspectorViewButton.doClick();
        }
      });
      return;
    }

    // Reached for shapes, for audio that was not added, for types with no branch above, and for
    // file or URL drops that produced nothing to insert.
    super.dropAtPoint(obj, p, dropAction, td);
  }
  
  /**
   * Only members flagged RescaleToMagnify are changed. Width and height are divided by the zoom
   * and the origin is kept, so a 200x100 shape dropped at zoom 2 becomes 100x50.
   */
  public void rescaleVisualMember(VisualMember shape) {
    if ("RescaleToMagnify".equals(shape.getTransientValue("Rescale"))) {
      Rectangle2D oldBounds = shape.getBounds();
      java.awt.geom.Rectangle2D newBounds = new Rectangle2D.Double(oldBounds.getX(), oldBounds.getY(), oldBounds.getWidth() / getZoom(), oldBounds.getHeight() / getZoom());
      shape.setBounds(newBounds);
    }
  }
  
  /**
   * While a master page is being edited, the layers beneath it are included too, background first.
   * The contents master sees background, contents and foreground; the foreground master sees
   * background and foreground. In every other case the superclass list is used.
   */
  protected VisualComponent[] getVisualComponents(boolean canvasOnly) {
    if(!canvasOnly) {
      VisualCanvas vc = getCanvas();
      if(vc == frame.getContentsMasterPage()) {
        return merge( new VisualCanvas[]{
            frame.getBackgroundMasterPage(),
            frame.getContentsMasterPage(),
            frame.getForegroundMasterPage()  });
      } else if(vc == frame.getForegroundMasterPage() ) {
        return merge( new VisualCanvas[]{
            frame.getBackgroundMasterPage(),
            frame.getForegroundMasterPage()  });
      }
    }
    return super.getVisualComponents(canvasOnly);
  }
  
  /**
   * Each canvas is followed by its direct children only; deeper descendants are not included.
   */
  private static VisualComponent[] merge(VisualCanvas[] canvases) {
    Vector v = new Vector();
    for(int index = 0; index < canvases.length; index++) {
      v.add(canvases[index]);
      for(int childIndex = 0; childIndex < canvases[index].getChildCount(); childIndex++) {
        v.add(canvases[index].getChildAt(childIndex));
      }
    }
    return (VisualComponent[])v.toArray(new VisualComponent[v.size()]);
  }
  
  /**
   * Link types 3, 1, 2 and 4 are turned into links to an actual page and resolved recursively. A
   * null link counts as type 0 and goes straight to the superclass. An IllegalArgumentException is
   * rethrown while debugging and otherwise logged, and the original link then goes to the
   * superclass. In full screen, any runtime failure beeps instead of being thrown.
   */
  public void gotoLink(Hyperlink link) {
    try {
      VisualCanvasGroup pages = (VisualCanvasGroup)frame.doc.getGroup();
      int type = link != null ? link.getType() : 0;
      try {
        // 3: first, 1: next, 2: previous, 4: last page
        if(type == 3) {
          VisualCanvas first = pages.getCanvas(0);
          gotoLink(new Hyperlink(first));
          return;
        } else if(type == 1) {
          VisualCanvas current = getCanvas();
          VisualCanvas next = pages.getNextCanvas(current, true);
          gotoLink(new Hyperlink(next));
          return;
        } else if(type == 2) {
          VisualCanvas current = getCanvas();
          VisualCanvas previous = pages.getPreviousCanvas(current, true);
          gotoLink(new Hyperlink(previous));
          return;
        } else if(type == 4) {
          VisualCanvas last = pages.getLastCanvas();
          gotoLink(new Hyperlink(last));
          return;
        }
      } catch (IllegalArgumentException e) {
        if(Debugger.isDebugging()) {
          throw e;
        } else {
          ErrorManager.println(e);
        }
      }
      super.gotoLink(link);
    } catch (RuntimeException e) {
      if(FullScreenWindow.isFullScreen() ) {
        Toolkit.getDefaultToolkit().beep();
        return;
      } else {
        throw e;  
      }
    }
  }
  
  /**
   * Returns at once when the mode does not change. Entering playback starts animations and sound,
   * and leaving it stops them. Other mode changes only clear the animation list, which also stops
   * the animations.
   */
  public void setMode(ScrollablePreview.WorkspaceMode mode) {
    ScrollablePreview.WorkspaceMode oldMode = getMode();
    if(oldMode == mode) {
      return;
    }
    super.setMode(mode);
    clearRepaintables();
    
    if(mode == PLAYBACK_MODE) {
      repaint();
      startAnimations();
      playSound();
    } else if(oldMode == PLAYBACK_MODE) {
      repaint();
      stopAnimations();
      stopSound();
    }
  }
  
  public boolean isConstrainingGuidesToContents() {
    return true;
  }
  
  /**
   * A canvas whose document root differs from the frame's is replaced by the frame's first page.
   * The same canvas is shown again only when force is set. Animations and sound are reset before
   * and after the superclass switch, and then re-registered for the master group and the new page.
   */
  public void doSetCanvas(VisualCanvas canvas, boolean addToHistory, boolean force) {
    boolean wasNull = getCanvas() == null;
    
    if(canvas != null) {
      DocumentNode root = canvas.getDocument().getRoot();
      if(root != frame.doc.getRoot()) {
        canvas = (VisualCanvas)frame.getGroup().getCanvas(0);
      }
    }
    if(getCanvas() == canvas && !force) {
      return;
    }
    clearRepaintables();
    clearSound();
    try {
      // Waits 50 ms after the audio and animations are cleared and before the page is switched; an
      // interrupt only yields.
      Thread.sleep(50L);
    } catch (InterruptedException e) {
      Thread.yield();
    }
    if(canvas != null) {
      setRulerUnits(canvas.getUnits());
      Dimension d = new Dimension(canvas.getWidth(), canvas.getHeight());
      setMaximumSize(d);
      super.doSetCanvas(canvas, addToHistory, force);
      canvas.setConstrainingChildren(false);
      clearRepaintables();
      clearSound();
      setRepaintables(new DocumentNode[] {frame.getMasterGroup(), canvas}, getRepaintable());
      setSound(canvas);
      if(getMode() == PLAYBACK_MODE) {
        startAnimations();
        playSound();
      } else {
        stopAnimations();
        stopSound();
      }
    } else {
      super.doSetCanvas(canvas, addToHistory, force);
      stopAnimations();
    }
    
    
    // On the first page shown, the view centers on the page and zooms to fit; integer halving
    // turns a width of 801 into a center of 400.
    if(wasNull && canvas != null) {
      int canvasWidth = canvas.getWidth();
      int canvasHeight = canvas.getHeight();
      setCenter(new java.awt.geom.Point2D.Double(canvasWidth / 2, canvasHeight / 2));
      setZoom(getZoom("ZOOM TO FIT"));
    }
  }    

  /**
   * Stops before clearing, so no animation keeps running after this list forgets it.
   */
  public void clearRepaintables() {
    stopAnimations();
    animations.clear();
  }
  
  private void setRepaintables(DocumentNode[] nodes, Repaintable repaintable) {
    for(int i = 0; i < nodes.length; i++) {
      DocumentNode child = nodes[i];
      setRepaintables(child, repaintable);
    }
  }
  /**
   * Walks the whole subtree; each animation member gets the repaint target and is recorded, and
   * its children are walked as well.
   */
  private void setRepaintables(DocumentNode node, Repaintable repaintable) {

    if(node instanceof VisualAnimationMember) {
      ((VisualAnimationMember)node).setRepaintable(repaintable);
      animations.add(node);
    }
    
    if(node != null && node.getChildCount() > 0) {
      setRepaintables(node.getChildArray(), repaintable);
    }
  }
  /**
   * Rebuilds the list from the master group and the current canvas before starting, but only
   * members flagged autoplay are started.
   */
  public void startAnimations() {
    setRepaintables(new DocumentNode[] {frame.getMasterGroup(), getCanvas()}, getRepaintable());
    for(int i = 0; i < animations.size(); i++) {
      if(((VisualAnimationMember)animations.get(i)).isAutoplay() ) {
        ((VisualAnimationMember)animations.get(i)).start();
      }
    }
  }
  public void stopAnimations() {
    for(int i = 0; i < animations.size(); i++) {
      ((VisualAnimationMember)animations.get(i)).stop();
    }
  }
  public void pauseAnimations() {
    for(int i = 0; i < animations.size(); i++) {
      ((VisualAnimationMember)animations.get(i)).pause();
    }
  }
  
  /**
   * Stops and forgets any previous audio before reading the new page's audio; a null canvas leaves
   * none.
   */
  public void setSound(VisualCanvas canvas) {
    Object obj = canvas == null ? null : canvas.getValue(AudioUtilities.KEY_AUDIO);
    if(audioEntry != null) {
      clearSound();
    }
    audioEntry = (AudioEntry)obj;
  }
  /**
   * Reloads the current page's audio, stops it, then plays it on a new thread scheduled 250 ms
   * ahead. The thread reads the field when it runs, so a clearSound in between leaves nothing to
   * play.
   */
  public void playSound() {
    setSound(getCanvas());
    if(audioEntry != null) {
      audioEntry.stop();
      Thread t = new Thread() {
        public void run() {
          if(audioEntry != null) {
            audioEntry.play(System.currentTimeMillis() + 250L, false);
          }
        }
      };
      t.start();
    }
  }
  public void stopSound() {
    if(audioEntry != null) {
      audioEntry.stop();
    }
  }
  public void clearSound() {
    stopSound();
    audioEntry = null;
  }
  
  /**
   * The full-screen panel is a new preview on the same frame and document editor, with a black
   * background. Plain arrow keys, with no modifier, navigate pages in it.
   */
  protected VisualCanvasPanel createFullScreenPanel(FullScreenWindow window) {
    WebBlenderPreview preview = new WebBlenderPreview(frame, frame.getDocumentEditor() );
    preview.setPreviewBGFill(Color.BLACK);
    defineAction(preview, KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), frame.actions.nextPage , false);
    defineAction(preview, KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0) , frame.actions.prevPage , false);
    defineAction(preview, KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0)   , frame.actions.firstPage , false);
    defineAction(preview, KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0) , frame.actions.lastPage , false);
    return preview;
  }
  
  /**
   * Only a canvas in the lead selection is handled here. Its clone is inserted just after the
   * original as a cloned add, and the call waits for the action to finish. A locked document
   * returns false; any other lead goes to the superclass.
   */
  public boolean duplicateSelection(DocumentEditor docEditor, double offsetX, double offsetY) {
    SelectionModel m = docEditor.getSelectionModel();
    m.getSelection();
    Object currentLead = m.getLeadingSelection();
    if( !(currentLead instanceof VisualCanvas) ) {
      return super.duplicateSelection(docEditor, offsetX, offsetY);
    }
    VisualCanvas c = (VisualCanvas) currentLead;
    int index = -1;
    VisualCanvasGroup group = (VisualCanvasGroup) frame.getGroup();
    index = group.getIndexOfCanvas(c);
    VisualCanvas clone = (VisualCanvas)((VisualCanvas) currentLead).cloneNode();
    try {
      AddAction addAction = new AddAction(docEditor.getActionManager().newActionContext(), group, new VisualCanvas[] { clone }, index + 1 ,
        false, AddAction.AddType.CLONED, null);
      docEditor.getActionManager().perform(addAction);
      docEditor.getActionManager().waitForActionsToFinish();
      return true;
    } catch (LockedException e) {
      e.printStackTrace();
      return false;
    }
  }
  
  boolean cacheAccept = false;
  /**
   * Locked components never accept a fill. Button groups always accept one, and other groups
   * accept one only when marked clip art. Scroll panes and text boxes refuse; everything else is
   * left to the superclass.
   */
  public boolean isDropFillable(VisualComponent c, Transferable tf, DataFlavor[] df, int dropAction) {
    if(c.isLocked() ) {
      return false;
    }
    
    if(c instanceof VisualGroup) {
      if(((VisualGroup)c).isButton()) {
        return true;
      } else {
        return ((VisualGroup)c).isClipArt();
      }
    } else if( (c instanceof VisualScrollPane) || (c instanceof VisualTextBox) || (c instanceof VisualGroup)) {
      return false;
    } else {
      return super.isDropFillable(c, tf, df, dropAction);
    }
  }
  
  /**
   * Guides can be edited in every mode except playback.
   */
  public boolean areGuidesEditable() {
    boolean val = true;
    ScrollablePreview.WorkspaceMode mode = getMode();
    if( mode == PLAYBACK_MODE) {
      val = false;
    }
    return val;
  }

/**
 * The next page's transition is resolved against the background master page.
 */
protected PageTransitionObj resolvePageTransition(VisualCanvas nextCanvas) {
  return PageTransition.resolvePageTransition(nextCanvas, frame.getBackgroundMasterPage(), null);
}
}

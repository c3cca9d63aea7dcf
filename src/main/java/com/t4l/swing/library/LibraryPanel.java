/*
 * Shows a browsable, searchable library of media resources inside an application frame and turns a
 * chosen item into visual members added to the document, whether it is picked by selection, by
 * double click or Enter, or by drag and drop. Root entries come from the Directory enum,
 * user-bookmarked folders and media server categories; a background folder build collects them
 * into specialFolders. Navigation and searches go through populateList, which cancels the running
 * UpdateListThread and starts a new one. That thread serialises on updateListLock, prepares the
 * Swing list on the event thread, lists or searches children and queues labels in needToAddVector,
 * which needToAddRunnable flushes into the sorted model. updateControls then recomputes button
 * states from currentDirectory, the running thread and controlsEnabled, and subclasses supply the
 * file filter and suffix support and may narrow the sources through the allow methods and
 * shouldAddKey.
 */
package com.t4l.swing.library;

import com.t4l.Application;
import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.Tech4Learning;
import com.t4l.TechnicalException;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.AddAction;
import com.t4l.awt.MiscAWT;
import com.t4l.border.RoundedBorder;
import com.t4l.datatransfer.FileTransferable;
import com.t4l.datatransfer.JavaObjectTransferable;
import com.t4l.datatransfer.URLTransferable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.HeaderLabelFactory;
import com.t4l.doc.swing.Inspector;
import com.t4l.editor.Editor;
import com.t4l.editor.ProjectEditor;
import com.t4l.error.ErrorDialog;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.image.GlowingIcon;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MimeTypes;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.Sandbox;
import com.t4l.job.JobManager;
import com.t4l.mac.jni.SecurityScopedBookmark;
import com.t4l.net.ExtendedURL;
import com.t4l.plaf.RoundTextFieldUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.GoogleDrivePreference;
import com.t4l.prefs.general.LibraryViewPreference;
import com.t4l.prefs.general.UIPreference;
import com.t4l.swing.DragList;
import com.t4l.swing.FileLabel;
import com.t4l.swing.FlowLayoutWithMaxWidth;
import com.t4l.swing.JLink;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.PaddedIcon;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.swing.SortedListModel;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.TextFieldPrompt;
import com.t4l.swing.ToolbarButton;
import com.t4l.transition.Transition;
import com.t4l.util.BasicWeaklyReferencedChangeListener;
import com.t4l.util.Strings;
import com.t4l.util.WeaklyReferencedChangeListener;
import com.t4l.util.WeaklyReferencedListener;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;
import com.t4l.visual.swing.VCGList;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.TextUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicTextFieldUI;

public abstract class LibraryPanel extends JPanel implements Localizable
{

  /**
   * Fired by update(boolean) with the start time as the old value and the finish time as the new
   * value, so listeners can measure a rebuild; when both fall in the same millisecond the two
   * boxed values are equal and Swing fires no event at all.
   */
  public static final String PROPERTY_LIST_UPDATED = "lists.updated";
  Strings labelstrings;
  /**
   * Captions for the shared addSticker button, chosen per selection by the list selection
   * listener: OPEN_DIRECTORY for containers, ADD_TO_PAGE for items. They are read once here, so
   * updateLocale has to reload both.
   */
  String OPEN_DIRECTORY = Strings.Get("LibraryPanel.OpenLabel");
  String ADD_TO_PAGE = Strings.Get("LibraryPanel.AddToPageLabel");

  public static final LocalizedString PICS_CONNECTION_ERROR1 = new LocalizedString.Basic("LibraryPanel.Pics4LearningConnectionErrorMessage1");
  public static final LocalizedString PICS_CONNECTION_ERROR2 = new LocalizedString.Basic("LibraryPanel.Pics4LearningConnectionErrorMessage2");

  public static final LocalizedString MEDIASERVER_CONNECTION_ERROR1 = new LocalizedString.Basic("LibraryPanel.MediaServerConnectionErrorMessage1");
  public static final LocalizedString MEDIASERVER_CONNECTION_ERROR2 = new LocalizedString.Basic("LibraryPanel.MediaServerConnectionErrorMessage2");

  /**
   * Master switch written only by setEnabled; updateControls and updateSearchOptions combine it
   * with the list state, so a disabled panel never re-enables a control on its own.
   */
  boolean controlsEnabled = true;
  protected ApplicationFrame frame;
  DocumentManager doc;
  SelectionModel selectionModel;
  /**
   * Sentinel that, like null, means the library home; populateList and run_update compare it by
   * reference, so callers must pass this constant itself and not an equal string.
   */
  static final String HOME_KEY = "home";

  /**
   * Used by browseForFile for the file dialog and by createTransferable, where a URL whose file
   * name the filter accepts is treated as a single file, not a category.
   */
  protected abstract FilenameFilter getSupportedFilenameFilter();

  /**
   * Switches the default strings to the new locale and refreshes the texts that were read once.
   * Clearing specialFoldersTable makes addKey create fresh Directory resource objects, so their
   * names are reloaded on the next folder build. The list is reloaded with the locale-specific
   * media server category of the current directory; for any other kind of directory
   * getLocaleSpecificCategory returns null, which sends the list home.
   */
  public void updateLocale(Locale l)
  {
    Strings.getDefaultStrings().setLocale(l);
    OPEN_DIRECTORY = Strings.Get("LibraryPanel.OpenLabel");
    ADD_TO_PAGE = Strings.Get("LibraryPanel.AddToPageLabel");
    // The view menu and its items exist only after addViewControls has run.
    if (viewMenu != null)
    {
      viewMenu.setText(Strings.Get("LibraryPanel.ViewMenu"));
      viewListItem.setText(Strings.Get("LibraryPanel.ViewMenuItemListView"));
      viewIconsItem.setText(Strings.Get("LibraryPanel.ViewMenuItemIconView"));
      viewDefaultItem.setText(Strings.Get("LibraryPanel.ViewMenuItemDefaultView"));
    }
    specialFoldersTable.clear();
    populateList(getLocaleSpecificCategory(currentDirectory));
  }

  JToolBar rightToolbar = new JToolBar();
  JToolBar leftToolbar = new JToolBar();
  ToolbarButton homeButton;
  ToolbarButton backButton;
  ToolbarButton browseButton;

  protected ToolbarButton cameraButton;

  /**
   * Holds the card "list" and, when the constructor was asked to add the camera, the card
   * "camera"; UpdateGUIRunnable switches between them by the type of the source being loaded.
   */
  protected JPanel cardPanel;
  protected JScrollPane scrollingList;
  protected DragListSticker list;

  /**
   * Shows the running load's TaskDescription and the connection error messages posted by the
   * reachability probes.
   */
  LibraryFeedbackPanel feedbackPanel;

  /**
   * The list's model, capped at 200 entries by the constructor; all entries arrive through
   * addToList and needToAddRunnable.
   */
  ImageySortedListModel model;
  Comparator<Object> defaultComparator;
  protected ResourceLabelListCellRenderer listCellRenderer;

  String[] groups;

  /**
   * SortedListModel with an optional size cap; maxSize of zero or less means unlimited. Elements
   * beyond the cap are dropped silently, not kept for later.
   */
  class ImageySortedListModel extends SortedListModel
  {

    int maxSize = -1;

    public ImageySortedListModel()
    {
    }

    public ImageySortedListModel(final int maxSize)
    {
      this.maxSize = maxSize;
    }

    public void setMaxSize(int maxSize)
    {
      this.maxSize = maxSize;
    }

    /**
     * A single add is refused once the model holds maxSize entries.
     */
    public void add(Object element)
    {
      if (maxSize > 0 && size() >= maxSize)
      {
        return;
      }
      super.add(element);
    }

    /**
     * A batch is cut to the space left. Example: maxSize 200, size 190 and 25 incoming elements
     * give r = 10, so only the first 10 in array order are passed on; where they end up is decided
     * afterwards by the comparator.
     */
    public void addAll(Object[] elements)
    {
      if (maxSize > 0)
      {
        if (size() >= maxSize)
        {
          return;
        }
        int r = maxSize - size();
        if (r < elements.length)
        {
          Object[] ne = new Object[r];
          for (int i = 0; i < r; i++)
          {
            ne[i] = elements[i];
          }
          elements = ne;
        }
      }
      super.addAll(elements);
    }

    /**
     * FileLabels have checkIn called as they leave the model; other element types are left alone.
     */
    private void checkIn(Object o)
    {
      if (o instanceof FileLabel)
      {
        ((FileLabel) o).checkIn();
      }
    }

    /**
     * Checks in every current element before clearing, so no FileLabel is left unreleased by a
     * full reset.
     */
    public void removeAllElements()
    {
      int s = model.getSize();
      for (int i = 0; i < s; i++)
      {
        checkIn(model.getElementAt(i));
      }
      super.removeAllElements();
    }

    public boolean removeElement(Object element)
    {
      checkIn(element);
      return super.removeElement(element);
    }
  }

  /**
   * null at the home view, a ResourceObject while browsing, or a LibraryQuery after a search;
   * written by the loading UpdateListThread and read by the buttons, the header and
   * getParentObject.
   */
  public Object currentDirectory = null;
  /**
   * The previous currentDirectory, saved by UpdateGUIRunnable whenever a load targets a different
   * source.
   */
  Object lastDirectory = null;

  protected JTextField searchField;
  protected JButton searchButton;
  protected JButton cancelSearchButton;
  protected ImageIcon searchIcon;
  protected ImageIcon cancelIcon;

  JLabel scrollHeader;

  /**
   * Root entries shown at home and searched by searchSpecialFolders; emptied and refilled by
   * _buildFolders, so readers on other threads may see it partly built.
   */
  protected Vector<ResourceObject> specialFolders = new Vector<ResourceObject>();
  /**
   * Parents of the root entries, as resource objects or, from addSpecialFolder, as Files;
   * getParentObject stops at them so Back returns home instead of climbing above a root.
   */
  protected Vector<Object> specialFoldersParents = new Vector<Object>();
  /**
   * Directory objects that were created but are not active; buildSpecialFolders still consults
   * their names when deciding whether to add a media server category.
   */
  protected Vector<ResourceObject> ignoredFolders = new Vector<ResourceObject>();
  /**
   * One resource object per Directory, reused by addKey across rebuilds so the same instance keeps
   * its weight and identity; updateLocale clears it.
   */
  protected Hashtable<Directory, ResourceObject> specialFoldersTable = new Hashtable<Directory, ResourceObject>();
  /**
   * Set true when a load prepares the list and false by cancelAction.
   */
  boolean continuePopulation = true;
  JButton addSticker;
  int DEFAULT_ICON_SIZE = 32;
  /**
   * Held by an UpdateListThread for its whole run_update, so only one load changes the model at a
   * time; being reentrant lets run_update call itself for the home fallback while holding it.
   */
  private final ReentrantLock updateListLock = new ReentrantLock();
  /**
   * Created lazily by getCameraLibraryObject; it also serves as the source passed to populateList
   * to enter camera mode.
   */
  protected DVCameraLibraryObject cameraLibraryObject;
  private JPanel cameraPanel;
  /**
   * Above zero while code sets menu selections itself; actionListener ignores every event during
   * that time.
   */
  int adjustingControls = 0;
  /**
   * Shared listener for the toolbar buttons, search buttons, view menu items, the list and every
   * label made by createLabel; it dispatches on the event source, and the list, addSticker and
   * labels all act on the selection through itemSelected.
   */
  protected ActionListener actionListener = new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    {
      if (adjustingControls > 0)
      {
        return;
      }
      if (e.getSource() == addSticker)
      {
        itemSelected(null);
      } else if (e.getSource() == list)
      {
        itemSelected(null);
      } else if (e.getSource() instanceof LibraryResourceLabel)
      {
        // A label's playback control fires an action whose command is "play " plus the label text;
        // that one is left alone, so pressing play does not also open or add the item.
        String command = e.getActionCommand();
        LibraryResourceLabel lfl = (LibraryResourceLabel) e.getSource();
        if (!command.equals("play " + lfl.getText()))
        {
          itemSelected(null);
        }
      } else if (e.getSource() == backButton)
      {
        // Back loads getParentObject of the current directory, which is null, meaning home, when
        // the directory is a root.
        populateList(getBackButtonObject());
      } else if (e.getSource() == homeButton)
      {
        // null loads the home view.
        populateList(null);
      } else if (e.getSource() == cancelSearchButton)
      {
        // cancel current operation
        cancelAction(currentUpdateThread);
      } else if (e.getSource() == searchButton)
      {
        // Empty search text is ignored; the header is blanked until updateControls writes the
        // search title for the new query.
        String t = searchField.getText();
        if (t != null && t.length() > 0)
        {
          scrollHeader.setText(" ");
          populateList(makeLibraryQuery(t, currentDirectory), true);
        }
      } else if (e.getSource() == browseButton)
      {
        // A picked file is added to the page under its own file name with no specific location.
        File f = browseForFile();
        if (f != null)
        {
          fileSelected(f.getName(), f, null);
        }
      } else if (e.getSource() == cameraButton)
      {

        // The camera button is a toggle: turning it on loads the camera source, which shows the
        // camera card, and turning it off returns home.
        if (!cameraButton.isSelected())
        {
          populateList(null);
        } else
        {
          okToShowCameraPanel();
          populateList(cameraLibraryObject);
        }
      } else if (e.getSource() == viewListItem)
      {
        // Each view item stores its mode and then resyncs all check marks, since four menu items
        // represent one value.
        setViewMode(LibraryViewPreference.Mode.list);
        updateViewMenuItems();
      } else if (e.getSource() == viewIconsItem)
      {
        setViewMode(LibraryViewPreference.Mode.icon);
        updateViewMenuItems();
      } else if (e.getSource() == viewIconsNoLabelItem)
      {
        setViewMode(LibraryViewPreference.Mode.iconNoLabel);
        updateViewMenuItems();
      } else if (e.getSource() == viewDefaultItem)
      {
        setViewMode(LibraryViewPreference.Mode.uiDefault);
        updateViewMenuItems();
      }
    }
  };
  protected Color bkgnd;

  /**
   * Sets each view check box to match getViewMode(false), the stored choice including uiDefault.
   * The counter makes actionListener ignore events the setSelected calls might cause, and finally
   * keeps it balanced if anything throws.
   */
  private void updateViewMenuItems()
  {
    adjustingControls++;
    try
    {
      LibraryViewPreference.Mode vm = getViewMode(false);
      if (viewListItem != null)
      {
        viewListItem.setSelected(LibraryViewPreference.Mode.list.equals(vm));
      }
      if (viewIconsItem != null)
      {
        viewIconsItem.setSelected(LibraryViewPreference.Mode.icon.equals(vm));
      }
      if (viewIconsNoLabelItem != null)
      {
        viewIconsNoLabelItem.setSelected(LibraryViewPreference.Mode.iconNoLabel.equals(vm));
      }
      if (viewDefaultItem != null)
      {
        viewDefaultItem.setSelected(LibraryViewPreference.Mode.uiDefault.equals(vm));
      }
    } finally
    {
      adjustingControls--;
    }
  }

  /**
   * Collects the home entries: a copy of specialFolders taken while locked on it, plus the
   * locale-specific default category unless a root entry already has the same name. Being a
   * HashSet, the result has no order; the model's comparator sorts it.
   */
  public HashSet<ResourceObject> getRootResourceObjects()
  {
    HashSet<ResourceObject> rootResourceObjects = new HashSet<ResourceObject>();
    synchronized (specialFolders)
    {
      for (ResourceObject resourceObject : specialFolders)
      {
        rootResourceObjects.add(resourceObject);
      }
    }

    ResourceObject localeSpecificDefaultCategory = getLocaleSpecificCategory(defaultCategory);

    if (localeSpecificDefaultCategory != null)
    {
      boolean found = false;
      for (Iterator<ResourceObject> i = rootResourceObjects.iterator(); i.hasNext() && !found; )
      {
        ResourceObject rootObject = i.next();
        if (rootObject.getName().equals(localeSpecificDefaultCategory.getName()))
        {
          found = true;
        }
      }
      if (!found)
      {
        rootResourceObjects.add(localeSpecificDefaultCategory);
      }
    }
    return rootResourceObjects;
  }

  /**
   * Rebuilds a media server category URL for the default locale: the text between "locale=" and
   * the next "&" is replaced with Locale.getDefault(). Example: "...locale=en_US&..." becomes
   * "...locale=fr_FR&..." under a French default. A URL without "locale=" or without a following
   * "&" throws inside the try, is logged and gives null; input that is not a
   * MediaServerLibraryObject also gives null.
   */
  private ResourceObject getLocaleSpecificCategory(Object currentCategory)
  {
    ResourceObject localeSpecificDefaultCategory = null;
    if (currentCategory != null &&
      currentCategory instanceof MediaServerLibraryObject)
    {
      try
      {
        MediaServerLibraryObject lo = (MediaServerLibraryObject) currentCategory;
        ExtendedURL eu = lo.getURL();
        String urlString = eu.getURL().toString();
        String localeString = urlString.substring(urlString.indexOf("locale="));
        localeString = localeString.substring(localeString.indexOf("=") + 1, localeString.indexOf("&"));
        urlString = urlString.replaceAll(localeString, Locale.getDefault().toString());
        eu = MediaServer.parseCategoryFromFunctionCategoryList(new URL(urlString));
        if (eu != null)
        {
          localeSpecificDefaultCategory = new MediaServerLibraryObject(this, eu);
        }
      } catch (Throwable t)
      {
        ErrorManager.println(t);
      }
    }
    return localeSpecificDefaultCategory;
  }

  /**
   * Hook consulted before switching to camera mode; the base class always allows it.
   */
  protected boolean okToShowCameraPanel()
  {
    return true;
  }

  /**
   * Opens a file dialog filtered by getSupportedFilenameFilter; a dismissed dialog ends in
   * UserCancelledException rather than a null return.
   */
  protected File browseForFile()
  {
    File file = MiscFileDialog.openFileDialog(null, this, getSupportedFilenameFilter(), Strings.Get("LibraryPanel.FileChooser"));
    if (file == null)
    {
      throw new UserCancelledException();
    }
    return file;
  }

  private Object getBackButtonObject()
  {
    return getParentObject(currentDirectory);
  }


  /**
   * Parent used for Back navigation. A parent that is itself a special folder is returned;
   * otherwise the parent is returned only if it wraps a non-null object and is not a parent of
   * some special folder. Example: inside a root folder Photos, Back leads to Photos; from Photos
   * itself the parent is its containing directory, listed in specialFoldersParents, so null is
   * returned and Back goes home. Errors while reading the parent count as no parent.
   */
  public Object getParentObject(Object obj)
  {
	  if(obj!=null)
	  {
	    ResourceObject parent = null;
	    if(obj instanceof ResourceObject)
	    {
	    	try
	    	{
	    		parent = ((ResourceObject)obj).getParentObject();
	    	}catch(Exception e)
	    	{
	    		e.printStackTrace();
	    		parent = null;
	    	}
	    }
	    // Both the parent and its wrapped object are tested because the lists may hold either
	    // form.
	    boolean parentIsSpecialFolder =
	    	parent != null && (specialFolders.contains(parent) || specialFolders.contains(parent.getObject()));
	    if (parentIsSpecialFolder)
	    {
	    	return parent;
	    } else
	    {
	    	if(parent != null && parent.getObject()!=null && !specialFoldersParents.contains(parent) && !specialFoldersParents.contains(parent.getObject())) 
	    	{
	    		return parent;
	    	}else
	    	{
	    		return null;
	    	}
	    }
	  }else
	  {
		  return null;		  
	  }
  }

  /**
   * Recomputes every control state and must run on the event thread, which updateControls
   * arranges; it does nothing until the toolbar buttons exist.
   */
  private Runnable updateControlsRunnable = new Runnable()
  {
    public void run()
    {
      if (cameraButton == null || homeButton == null)
      {
        return;
      }
      try
      {
        // Home and Back need a current directory; when the only special folder is open and Back
        // would lead nowhere, they are switched off because home would show the same folder.
        boolean directoryButtonsEnabled = controlsEnabled && currentDirectory != null;
        if (directoryButtonsEnabled && specialFolders.size() == 1 && !(currentDirectory instanceof LibraryQuery))
        {
          if (getBackButtonObject() == null)
          {
            directoryButtonsEnabled = false; //seems to be just once "place"
          }
        }
        // Searching needs at least one special folder to search in.
        boolean searchFieldEnable =
          controlsEnabled &&
            specialFolders != null && !specialFolders.isEmpty();
        boolean searchButtonEnable =
          controlsEnabled &&
            specialFolders != null && !specialFolders.isEmpty();
        boolean browseButtonEnable = controlsEnabled;
        boolean cameraButtonEnable = controlsEnabled;
        // In camera mode Home and Back stay usable so the user can leave the camera card.
        boolean homeButtonEnable = directoryButtonsEnabled || isCameraMode();
        boolean backButtonEnable = directoryButtonsEnabled || isCameraMode();
        if (currentDirectory instanceof LibraryQuery)
        {
          // disable so button wont be focused
          cameraButtonEnable = false;
          homeButtonEnable = false;
          backButtonEnable = false;
          browseButtonEnable = false;
        }
        // check to see that the focus owner is not disabled
        KeyboardFocusManager km = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        Component f = km.getFocusOwner();

        // When the focus owner is a control about to be disabled, focus is moved first and the
        // whole update is retried on a later event, so a disabled component never keeps the
        // keyboard focus.
        boolean badness = true;
        if (f == searchField && !searchFieldEnable)
        {
          km.downFocusCycle();
        } else if (f == searchField && !searchFieldEnable)
        {
          km.focusPreviousComponent(f);
        } else if (f == browseButton && !browseButtonEnable)
        {
          km.focusPreviousComponent(f);
        } else if (f == cameraButton && !cameraButtonEnable)
        {
          km.focusPreviousComponent(f);
        } else if (f == homeButton && !homeButtonEnable)
        {
          km.focusPreviousComponent(f);
        } else if (f == backButton && !backButtonEnable)
        {
          km.focusPreviousComponent(f);
        } else
        {
          badness = false;
        }
        if (badness)
        {
          MiscAWT.invokeLater(new Runnable()
          {
            public void run()
            {
              updateControls();
            }
          });
          return;
        }

        // The search row exists only when allowSearching added it; this restores the idle state
        // with the search button shown and the cancel button hidden.
        if (searchField != null)
        {
          searchField.setEnabled(searchFieldEnable);
          searchButton.setEnabled(searchButtonEnable);
          cancelSearchButton.setEnabled(searchButton.isEnabled());
          searchButton.setVisible(true);
          cancelSearchButton.setVisible(false);
        }
        // Camera button visibility changes only once the camera probe has finished.
        if (cameraLibraryObject != null)
        {
          if (cameraLibraryObject.isTested())
          {
            cameraButton.setVisible(allowDVCamera() && !cameraLibraryObject.isMissing());
          }
        }
        cameraButton.setSelected(isCameraMode());
        // A thread neither cancelled nor finished counts as active; navigation stays locked until
        // it ends, since every such button would start another load.
        boolean active = currentUpdateThread != null &&
          (!currentUpdateThread.cancellable.isCancelled() && !currentUpdateThread.cancellable.isFinished());
        if (active)
        {
          cameraButton.setEnabled(false);
          homeButton.setEnabled(false);
          backButton.setEnabled(false);
          browseButton.setEnabled(false);
        } else
        {

          homeButton.setEnabled(directoryButtonsEnabled || isCameraMode());
          backButton.setEnabled(directoryButtonsEnabled || isCameraMode());
          cameraButton.setEnabled(controlsEnabled);
          browseButton.setEnabled(controlsEnabled);
        }
        // The header shows the folder name, or the search label plus the raw query, and anything
        // at home shows the home header.
        if (directoryButtonsEnabled)
        {
          String cdir = "";
          if (currentDirectory instanceof ResourceObject)
          {
            cdir = ((ResourceObject) currentDirectory).getName();
          } else if (currentDirectory instanceof LibraryQuery)
          {
            cdir = Strings.Get("LibraryPanel.SearchResultLabel") + " " + ((LibraryQuery) currentDirectory).getRawQuery(true);
          }
          // Names longer than 40 characters become a blank header; a 45-character folder name
          // shows " ".
          if (cdir != null && cdir.length() > 40)
          {
            cdir = " ";
          }
          scrollHeader.setText(cdir);
        } else
        {
          scrollHeader.setText(Strings.Get("LibraryPanel.LibraryHome.header"));
        }
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  };

  /**
   * Runs updateControlsRunnable on the event thread, so it can be called from loader and probe
   * threads.
   */
  public void updateControls()
  {
    MiscAWT.runInEventDispatchThread(true, true, updateControlsRunnable);
  }

  /**
   * Set once the first real update has run from doLayout.
   */
  boolean layedout = false;

  /**
   * The first update is postponed until the list viewport has a non-zero width, because
   * createLabel sizes icon-mode labels from that width. Exceptions from the superclass layout are
   * swallowed.
   */
  public void doLayout()
  {
    if (!layedout)
    {
      if (scrollingList.getViewport().getVisibleRect().getWidth() > 0)
      {
        update();
        layedout = true;
      }
    }
    try
    {
      super.doLayout();
    } catch (Exception e)
    {
      // layout errors are ignored
    }
  }

  public void update()
  {
    update(false);
  }

  /**
   * Tells whether dir is the root registered for directoryType or lies below it. My Activities and
   * anything under it never count, since the checks stop with false on reaching it.
   * Non-ResourceObject input, or a type with no root in specialFoldersTable, also gives false.
   */
  public boolean isSpecialDirectory(Directory directoryType, Object dir)
  {
    Object actRoot = specialFoldersTable.get(directoryType);
    File myAct = LibraryUtils.getMyActivities();
    if (actRoot != null && dir instanceof ResourceObject)
    {
      if (dir.equals(actRoot))
      {
        return true;
      }
      Object dirObject = ((ResourceObject) dir).getObject();
      if (dirObject != null && dirObject.equals(myAct))
      {
        return false;
      }
      // Walks up parent by parent until the registered root, the My Activities folder, or the top
      // is reached.
      for (ResourceObject ro = ((ResourceObject) dir).getParentObject(); ro != null; ro = ro.getParentObject())
      {
        if (myAct != null && myAct == ro.getObject())
        {
          return false; //if child of act return false
        }
        if (ro.equals(actRoot))
        {
          return true;
        }
      }
      return false;
    }
    return false;
  }

  /**
   * Full rebuild: clearing viewMode makes getViewMode reread the preference, foldersRunnable
   * rebuilds the root list off the event thread, the renderer is adjusted, and the current
   * directory is reloaded; force reloads even an unchanged directory. Listeners then get
   * PROPERTY_LIST_UPDATED with the timing.
   */
  public void update(boolean force)
  {
    long start = System.currentTimeMillis();
    viewMode = null;
    MiscAWT.runOffEventDispatchThread(true, foldersRunnable);
    updateListCellRenderer();
    populateList(currentDirectory, force);
    updateControls();
    firePropertyChange(PROPERTY_LIST_UPDATED, start, System.currentTimeMillis());
  }

  /**
   * Icon modes get a 32 by 32 rendering size; list modes keep whatever size the renderer already
   * has.
   */
  protected void updateListCellRenderer()
  {
    // correct for icon mode
    if (getViewMode(true).equals(LibraryViewPreference.Mode.icon) ||
      getViewMode(true).equals(LibraryViewPreference.Mode.iconNoLabel)
      )
    {
      listCellRenderer.setRenderingSize(new Dimension(32, 32));
    }
  }

  /**
   * Applies the view mode to the list: icon modes wrap horizontally and others stack vertically,
   * while the renderer gets the stored mode, including uiDefault.
   */
  private void updateListMode()
  {
    LibraryViewPreference.Mode originalMode = getViewMode(false);
    LibraryViewPreference.Mode effectiveMode = getViewMode(true);
    if (effectiveMode.equals(LibraryViewPreference.Mode.icon) ||
      effectiveMode.equals(LibraryViewPreference.Mode.iconNoLabel)
      )
    {
      list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    } else
    {
      list.setLayoutOrientation(JList.VERTICAL);
    }
    updateListCellRenderer();
    listCellRenderer.setMode(originalMode);
    // -1 makes JList derive row height from the renderer instead of a fixed value.
    list.setFixedCellHeight(-1);
    if (scrollingList.getViewport().getView() != null)
    {
      // Putting the bare list back in the viewport undoes ShowFewResultsRunnable, which may have
      // replaced the view with a panel holding suggestions.
      scrollingList.setViewportView(list);
      scrollingList.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    }
    list.updateUI();
    updateViewMenuItems();
  }

  /**
   * Starts a background folder build unless one is already running according to buildingFolders.
   */
  private void buildFolders()
  {
    // block building 
    if (buildingFolders > 0)
    {
      return;
    }
    Thread t = new Thread(foldersRunnable, "Building Library");
    t.start();
  }

  int buildingFolders = 0;
  /**
   * Shared by buildFolders and update; the counter is raised for the whole build so buildFolders
   * will not start a parallel one.
   */
  Runnable foldersRunnable = new Runnable()
  {
    public void run()
    {
      buildingFolders++;
      try
      {
        _buildFolders();
      } finally
      {
        buildingFolders--;
      }
    }
  };

  /**
   * Synchronized so two builds never interleave their clearing and filling. Permanent additions
   * made through addSpecialFolder are replayed after the standard set; failures are logged and the
   * partial result kept.
   */
  private synchronized void _buildFolders()
  {
    specialFolders.clear();
    specialFoldersParents.clear();
    ignoredFolders.clear();
    try
    {
      buildSpecialFolders();
      for (int i = 0; i < addedSpecialFolders.size(); i++)
      {
        addSpecialFolder(addedSpecialFolders.get(i), true);
      }
    } catch (Exception e)
    {
      ErrorManager.println(e);
    }
    // The search controls touch Swing, so they are refreshed directly on the event thread or
    // queued to it.
    if (SwingUtilities.isEventDispatchThread())
    {
      updateSearchOptions();
    } else
    {
      MiscAWT.invokeLater(new Runnable()
      {
        public void run()
        {
          updateSearchOptions();
        }
      });
    }
  }

  /**
   * Search stays disabled while there are no special folders to search.
   */
  private void updateSearchOptions()
  {
    // searching is only possible when there are special folders
    boolean enabled = controlsEnabled && !specialFolders.isEmpty();
    if (searchField != null)
    {
      searchField.setEnabled(enabled);
      searchButton.setEnabled(enabled);
      cancelSearchButton.setEnabled(enabled);
    }
  }

  boolean allowSearching = true;
  boolean shouldShowPics = true;
  boolean launchedPicsConnectionUpdateThread = false;

  boolean shouldShowMediaServer = true;
  boolean launchedMediaServerConnectionUpdateThread = false;
  /**
   * Written by Directory.ACTIVITIES.getFile: the media "Activities" folder when it exists,
   * otherwise null; mediaRootTest compares against it.
   */
  protected static File activitiesRoot;
  /**
   * Created lazily by buildSpecialFolders and searched on its own at the end of
   * searchSpecialFolders.
   */
  protected ResourceObject mediaServerRoot;

  Strings tutorialStrings;
  boolean tutorialStringsLoaded = false;

  /**
   * Runs a full update first so the answer reflects current preferences and reachability; with no
   * special folders the panel still counts as available when the camera is allowed.
   */
  public boolean isAvailable()
  {
    update();
    return specialFolders.size() > 0 || allowDVCamera();
  }

  /**
   * While the server's reachability is untested, starts a probe thread and answers false. A failed
   * probe posts the two connection messages; a successful one waits for any running load and then
   * either rebuilds everything at home through update(true) on the event thread, or elsewhere
   * appends the entry to specialFolders without disturbing the view. Once tested, or when the
   * application does not allow this source, the availability answer is returned directly.
   */
  private final boolean isShouldShowPics()
  {
    if (Application.isPics4LearningAllowed && !Pics4Learning.isTested())
    {
      if (launchedPicsConnectionUpdateThread)
      {
        return false;
      }
      launchedPicsConnectionUpdateThread = true;
      final Thread test = new Thread("Pics4Learning")
      {
        public void run()
        {
          //ping Pics4Learning
          if (!Pics4Learning.isAvailable())
          {
            feedbackPanel.addMessage(PICS_CONNECTION_ERROR1);
            feedbackPanel.addMessage(PICS_CONNECTION_ERROR2);
          } else
          {
            // Polls every 50 ms so the rebuild does not race a load that is still filling the
            // list.
            if (currentUpdateThread != null && currentUpdateThread.isAlive())
            {
              // wait for the running update to finish
              while (currentUpdateThread != null && currentUpdateThread.isAlive())
              {
                try
                {
                  Thread.sleep(50);
                } catch (InterruptedException e)
                {
                  Thread.yield();
                }
              }
            }
            if (currentDirectory == null || currentDirectory == HOME_KEY)
            {
              // at the root the whole library is rebuilt
              Runnable u = new Runnable()
              {
                public void run()
                {
                  update(true);
                }
              };
              Thread.yield();
              MiscAWT.invokeLater(u);
            } else
            {
              // not at root, just add
              ResourceObject lo = Directory.PICS4LEARNING.getResourceObject(LibraryPanel.this, true);
              // Appending keeps the user in the current folder; the new root appears the next time
              // home is shown.
              specialFolders.add(lo);
              Object p = lo.getParentObject();
              if (!specialFoldersParents.contains(p))
              {
                specialFoldersParents.add(p);
              }
            }
          }
        }
      };
      test.start();
      launchedPicsConnectionUpdateThread = false;
      return false;
    } else
    {
      return Pics4Learning.isAvailable();
    }
  }

  /**
   * Same probe pattern for the media server, except that a successful probe always triggers a full
   * update(true), since media server categories are merged into the root list.
   */
  private final boolean isShouldShowMediaServer()
  {
    if (!MediaServer.isTested())
    {
      if (launchedMediaServerConnectionUpdateThread)
      {
        return false;
      }
      launchedMediaServerConnectionUpdateThread = true;
      final Thread test = new Thread("Tech4Learning Media Server")
      {
        public void run()
        {
          //ping MediaServer
          if (!MediaServer.isAvailable())
          {
            feedbackPanel.addMessage(MEDIASERVER_CONNECTION_ERROR1);
            feedbackPanel.addMessage(MEDIASERVER_CONNECTION_ERROR2);
          } else
          {
            // Waits for the running load in 50 ms steps before rebuilding.
            if (currentUpdateThread != null && currentUpdateThread.isAlive())
            {
              // wait for the running update to finish
              while (currentUpdateThread != null && currentUpdateThread.isAlive())
              {
                try
                {
                  Thread.sleep(50);
                } catch (InterruptedException e)
                {
                  Thread.yield();
                }
              }
            }
            Runnable u = new Runnable()
            {
              public void run()
              {
                update(true);
              }
            };
            Thread.yield();
            MiscAWT.invokeLater(u);
          }
        }
      };
      test.start();
      launchedMediaServerConnectionUpdateThread = false;
      return false;
    } else
    {
      return MediaServer.isAvailable();
    }
  }

  protected boolean allowSearching()
  {
    return true;
  }

  protected boolean allowBrowsing()
  {
    return true;
  }

  /**
   * Online entries appear only when the directory key passes shouldAddKey and the service is
   * reachable; the first call starts the reachability test.
   */
  protected boolean allowPics4Learning()
  {
    if (shouldAddKey(Directory.PICS4LEARNING))
    {
      return isShouldShowPics();
    } else
    {
      return false;
    }
  }

  protected boolean allowMediaServer()
  {
    if (shouldAddKey(Directory.MEDIASERVER))
    {
      return isShouldShowMediaServer();
    } else
    {
      return false;
    }
  }

  /**
   * When true, every top-level media server category becomes a root entry in buildSpecialFolders.
   */
  protected boolean addMediaServerToRoot()
  {
    return true;
  }

  /**
   * Names the media server root for a resource: "activities" or "tutorials" when it lies inside
   * those folders, otherwise "library".
   */
  protected String getMediaServerRoot(ResourceObject resourceObject)
  {
    String specialObject = mediaRootTest(resourceObject);
    if (specialObject != null)
    {
      return specialObject;
    } else
    {
      return "library";
    }
  }

  /**
   * Walks up from the resource itself: the first object equal to activitiesRoot gives
   * "activities", the first directory named "tutorials" in any letter case gives "tutorials", and
   * reaching the top gives null.
   */
  private String mediaRootTest(ResourceObject resourceObject)
  {
    if (resourceObject == null)
    {
      return null;
    } else
    {
      Object object = resourceObject.getObject();
      if (object instanceof File)
      {
        if (activitiesRoot != null && activitiesRoot.equals(object))
        {
          return "activities";
        }
      }
      if (object instanceof File)
      {
        File f=(File)object;
        if(f.isDirectory() && f.getName().equalsIgnoreCase("tutorials"))		
        {
        	return "tutorials";
        }
      }
      return mediaRootTest(resourceObject.getParentObject());
    }

  }

  /**
   * Tells whether a location belongs to the Backgrounds root registered in specialFoldersTable.
   * With no such root the answer is always false.
   */
  public boolean isBackgroundDirectory(Object potentialBackground)
  {
    ResourceObject backgrounds = specialFoldersTable.get(Directory.BACKGROUNDS);
    if (backgrounds == null)
    {
      return false;
    }
    // An ExtendedURL with a "parent" entry is judged by that parent instead.
    if (potentialBackground instanceof ExtendedURL)
    {
      ExtendedURL eu = ((ExtendedURL) potentialBackground);
      if (eu.get("parent") != null)
      {
        potentialBackground = eu.get("parent");
      }
    }
    if (potentialBackground instanceof ResourceObject)
    {
      if (potentialBackground == backgrounds)
      {
        return true;
      }
      ResourceObject parent = ((ResourceObject) potentialBackground).getParentObject();
      if (parent != null && isBackgroundDirectory(parent))
      {
        return true;
      }
    }
    // A File matches by absolute path prefix: with backgrounds at /media/Backgrounds,
    // /media/Backgrounds/sky.png returns true.
    if (backgrounds instanceof FileLibraryObject && potentialBackground instanceof File)
    {
      FileLibraryObject f = (FileLibraryObject) backgrounds;
      File rootDir = f.getFile();
      if (((File) potentialBackground).getAbsolutePath().startsWith(rootDir.getAbsolutePath()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Needs the key to pass shouldAddKey and IPhotoUtilities to report the library available.
   */
  protected boolean allowIPhoto()
  {
    if (shouldAddKey(Directory.IPHOTO))
    {
      return IPhotoUtilities.isIPhotoAvailable();
    } else
    {
      return false;
    }
  }

  protected boolean allowITunes()
  {
    if (shouldAddKey(Directory.ITUNES))
    {
      return ITunesUtilities.isITunesAvailable();
    } else
    {
      return false;
    }
  }

  /**
   * Only the key setting decides; reachability of a camera is checked separately by
   * cameraLibraryObject.
   */
  public boolean allowDVCamera()
  {
    return shouldAddKey(Directory.DVCAMERA);
  }

  protected boolean allowBackgrounds()
  {
    return shouldAddKey(Directory.BACKGROUNDS);
  }

  protected boolean allowCharacters()
  {
    return shouldAddKey(Directory.CHARACTERS);
  }

  /**
   * Creates the camera source once with a 160 by 120 preview and returns the same instance
   * afterwards.
   */
  public DVCameraLibraryObject getCameraLibraryObject()
  {
    if (cameraLibraryObject == null)
    {
      cameraLibraryObject = new DVCameraLibraryObject(this, new Dimension(160, 120), true, false);
    }
    return cameraLibraryObject;
  }

  /**
   * Any "?" marks the URL as a query, meaning a category, which itemSelected opens and
   * createTransferable may expand, instead of a single file.
   */
  public boolean urlIsQuery(URL url)
  {
    String s = url.toString();
    return s.indexOf("?") != -1;
  }

  /**
   * Group each Directory belongs to.
   */
  public enum DirectoryType
  {
    USER, ONLINE, T4L
  }

  /**
   * Library locations that can be shown in the panel. Each one has a preference key
   * that stores whether it is enabled.
   */
  public enum Directory
  {
    /**
     * The user-folder entries share one pattern: getFile returns the configured path only when it
     * is an existing directory, and getName prefers the folder's localized name, falling back to
     * the key when the path is unset or missing.
     */
    MYDOCUMENTS("library.mydocuments", DirectoryType.USER, null)
    {
      public File getFile()
      {
        if (SystemConfiguration.mydocuments == null)
        {
          return null;
        } else
        {
          File f = new File(SystemConfiguration.mydocuments);
          return MiscIO.isDirectory(f, true) ? f : null;
        }
      }

      public String getName()
      {
        if (SystemConfiguration.mydocuments == null)
        {
          return super.getName();
        } else
        {
          File f = new BetterFile(SystemConfiguration.mydocuments);
          if (f == null || !f.exists())
          {
            return super.getName();
          } else
          {
            String name = f.getName();
            String l = MiscIO.getLocalizedName(name);
            if (l != null)
            {
              name = l;
            }
            return name;
          }
        }
      }

      // Not offered in sandbox mode or when the configured folder is missing.
      public boolean isReadable()
      {
        return !Sandbox.isActive() &&
          SystemConfiguration.mydocuments != null &&
          new BetterFile(SystemConfiguration.mydocuments).exists();
      }
    },
    /**
     * With no isReadable override it counts as readable even when unset; createResourceObject then
     * throws for a null folder and addKey logs it and skips the key.
     */
    DESKTOP("library.mydesktop", DirectoryType.USER, null)
    {
      public File getFile()
      {
        if (SystemConfiguration.desktop == null)
        {
          return null;
        } else
        {
          File f = new File(SystemConfiguration.desktop);
          return MiscIO.isDirectory(f, true) ? f : null;
        }
      }

      public String getName()
      {
        if (SystemConfiguration.desktop == null)
        {
          return super.getName();
        } else
        {
          File f = new BetterFile(SystemConfiguration.desktop);
          if (f == null || !f.exists())
          {
            return super.getName();
          } else
          {
            String name = f.getName();
            String l = MiscIO.getLocalizedName(name);
            if (l != null)
            {
              name = l;
            }
            return name;
          }
        }
      }
    },
    MYPICTURES("library.mypictures", DirectoryType.USER, null)
    {
      public File getFile()
      {
        if (SystemConfiguration.mypictures == null)
        {
          return null;
        } else
        {
          File f = new File(SystemConfiguration.mypictures);
          return MiscIO.isDirectory(f, true) ? f : null;
        }
      }

      public String getName()
      {
        if (SystemConfiguration.mypictures == null)
        {
          return super.getName();
        } else
        {
          File f = new BetterFile(SystemConfiguration.mypictures);
          if (f == null || !f.exists())
          {
            return super.getName();
          } else
          {
            String name = f.getName();
            String l = MiscIO.getLocalizedName(name);
            if (l != null)
            {
              name = l;
            }
            return name;
          }
        }
      }

      public boolean isReadable()
      {
        return SystemConfiguration.mypictures != null &&
          new BetterFile(SystemConfiguration.mypictures).exists();
      }
    },
    MYVIDEOS("library.myvideos", DirectoryType.USER, null)
    {
      public File getFile()
      {
        if (SystemConfiguration.myvideos == null)
        {
          return null;
        } else
        {
          File f = new File(SystemConfiguration.myvideos);
          return MiscIO.isDirectory(f, true) ? f : null;
        }
      }

      public String getName()
      {
        if (SystemConfiguration.myvideos == null)
        {
          return super.getName();
        } else
        {
          File f = new BetterFile(SystemConfiguration.myvideos);
          if (f == null || !f.exists())
          {
            return super.getName();
          } else
          {
            String name = f.getName();
            String l = MiscIO.getLocalizedName(name);
            if (l != null)
            {
              name = l;
            }
            return name;
          }
        }
      }

      public boolean isReadable()
      {
        return SystemConfiguration.myvideos != null &&
          new BetterFile(SystemConfiguration.myvideos).exists();
      }

      // Outside the Mac the label is replaced by one with a fixed icon that always reports itself
      // as a container.
      public ResourceObject createResourceObject(LibraryPanel lp)
      {
        FileLibraryObject ro = new FileLibraryObject(lp, getFile(), this)
        {
          // non-Mac systems use their own label
          public ResourceLabel getResourceLabel()
          {
            if (OSTricks.usingMac)
            {
              return super.getResourceLabel();
            } else
            {
              return new WinResourceLabel(this);
            }
          }

          class WinResourceLabel extends LibraryFileLabel
          {
            public WinResourceLabel(final FileLibraryObject lo)
            {
              super(lo, library);
              initialize(Directory.MYVIDEOS.getFile(), null);
              preview = getPreviewImage(
                Tech4Learning.getImage("swing/library/resources/libraryWinVideos.png"));
              setUpdated(true);
            }

            protected boolean _isContainer()
            {
              return true;
            }
          }
        };
        return ro;
      }
    },
    MYMUSIC("library.mymusic", DirectoryType.USER, null)
    {
      public File getFile()
      {
        if (SystemConfiguration.mymusic == null)
        {
          return null;
        } else
        {
          File f = new File(SystemConfiguration.mymusic);
          return MiscIO.isDirectory(f, true) ? f : null;
        }
      }

      public String getName()
      {
        if (SystemConfiguration.mymusic == null)
        {
          return super.getName();
        } else
        {
          File f = new BetterFile(SystemConfiguration.mymusic);
          if (f == null || !f.exists())
          {
            return super.getName();
          } else
          {
            String name = f.getName();
            String l = MiscIO.getLocalizedName(name);
            if (l != null)
            {
              name = l;
            }
            return name;
          }
        }
      }

      public boolean isReadable()
      {
        return SystemConfiguration.mymusic != null &&
          new BetterFile(SystemConfiguration.mymusic).exists();
      }
    },

    GOOGLE_DRIVE("library.googledrive", DirectoryType.USER, null)
    {
      public File getFile()
      {
        if (SystemConfiguration.googledrive == null)
        {
          return null;
        } else
        {
          File f = new File(SystemConfiguration.googledrive);
          return MiscIO.isDirectory(f, true) ? f : null;
        }
      }

      public String getName()
      {
        if (SystemConfiguration.googledrive == null)
        {
          return super.getName();
        } else
        {
          File f = new BetterFile(SystemConfiguration.googledrive);
          if (f == null || !f.exists())
          {
            return super.getName();
          } else
          {
            String name = f.getName();
            String l = MiscIO.getLocalizedName(name);
            if (l != null)
            {
              name = l;
            }
            return name;
          }
        }
      }

      // Requires sandbox mode off, GoogleDrivePreference enabled and the configured folder
      // present.
      public boolean isReadable()
      {
        return !Sandbox.isActive() &&
          GoogleDrivePreference.isEnabled() &&
          SystemConfiguration.googledrive != null &&
          new BetterFile(SystemConfiguration.googledrive).exists();
      }

      // The label always shows the fixed drive icon and this entry's name rather than the folder's
      // own.
      public ResourceObject createResourceObject(LibraryPanel lp)
      {
        FileLibraryObject ro = new FileLibraryObject(lp, getFile(), this)
        {
          public ResourceLabel getResourceLabel()
          {
            return new GoogleDriveResourceLabel(this);
          }

          class GoogleDriveResourceLabel extends LibraryFileLabel
          {
            public GoogleDriveResourceLabel(final FileLibraryObject lo)
            {
              super(lo, library);
              initialize(null, null);
              preview = getPreviewImage(
                Tech4Learning.getImage("resources/googledriveLibrary.png"));
              text = Directory.GOOGLE_DRIVE.getName();
              tip = text;
              setText(text);
              setToolTipText(tip);
              setUpdated(true);
            }

            protected boolean _isContainer()
            {
              return true;
            }
          }
        };
        return ro;
      }
    },

    /**
     * The fourth argument names a folder under the media directory, resolved once when the enum
     * initialises; if it is not a directory, getFile stays null and createResourceObject throws
     * UnsupportedOperationException.
     */
    ANIMATIONS("library.animations", DirectoryType.T4L, "prefsAnimLabel", "Animations"),
    BUTTONS("library.buttons", DirectoryType.T4L, "prefsButtonLabel", "Buttons"),
    /**
     * The name key is chosen from the application name.
     */
    CLIPART("library.clipart", DirectoryType.T4L,
      (Application.getApplicationName().contains("Pixie") ? "Pixie.Preference.Library.ClipArt" : "prefsClipArtLabel"),
      "Clip Art"),
    PHOTOS("library.photo", DirectoryType.T4L, "prefsPhotosLabel", "Photos"),
    SOUNDS("library.sounds", DirectoryType.T4L, "prefsSoundsLabel", "Sounds"),
    /**
     * Resolves a Music folder inside the Sounds media folder; with no name key, getName shows the
     * preference key.
     */
    MUSIC("library.music", DirectoryType.T4L, null, "Sounds" + File.separator + "Music"),
    /**
     * Fixed display name; backed by its own library object rather than a folder.
     */
    IPHOTO("library.iphoto", DirectoryType.USER, null)
    {
      public String getName()
      {
        return "iPhoto";
      }

      public boolean isReadable()
      {
        return IPhotoUtilities.isIPhotoAvailable();
      }

      public ResourceObject createResourceObject(LibraryPanel lp)
      {
        return new IPhotoLibraryObject(lp, "iPhoto");
      }
    },
    ITUNES("library.itunes", DirectoryType.USER, null)
    {
      public String getName()
      {
        return "iTunes";
      }

      public boolean isReadable()
      {
        return ITunesUtilities.isITunesAvailable();
      }

      public ResourceObject createResourceObject(LibraryPanel lp)
      {
        return new ITunesLibraryObject(lp, "iTunes");
      }
    },
    /**
     * Backed by Pics4LearningLibraryObject, with no folder at all.
     */
    PICS4LEARNING("library.pics4learning", DirectoryType.ONLINE, "Pics4Learning")
    {
      public ResourceObject createResourceObject(LibraryPanel lp)
      {
        return new Pics4LearningLibraryObject(lp);
      }
    },
    /**
     * These two have no folder; MEDIASERVER serves allowMediaServer and DIRECTORIES names the
     * preference family of user-added folders.
     */
    MEDIASERVER("library.mediaserver", DirectoryType.ONLINE, null),
    DIRECTORIES("library.directories", DirectoryType.USER, null),
    TUTORIALS("library.tutorials", DirectoryType.T4L, "prefsTutorialLabel")
    {
      // Looks for the newest versioned tutorial folder first, then the unversioned one, and gives
      // null when none exists.
      public File getFile()
      {
        String appName = Application.getApplicationName();
        // Adding 0.5 before the cast rounds to the nearest whole version: 5.6 gives 6, so "<app>
        // 6" is tried first, then 5, down to 1; 5.4 starts at 5.
        int majorVersion = (int) (Application.getApplicationMajorVersion() + 0.5);
        // versioned folders first, newest version first
        for (int version = majorVersion; version >= 1; version--)
        {
          File f = MiscIO.getMediaDirectory("Tutorials" + File.separator + appName + " " + version);
          if (MiscIO.isDirectory(f, true))
          {
            return f;
          }
        }
        // then backup
        File f = MiscIO.getMediaDirectory("Tutorials" + File.separator + appName);
        if (MiscIO.isDirectory(f, true))
        {
          return f;
        } else
        {
          return null;
        }
      }
    },
    RECENT("library.recent", DirectoryType.USER, "prefsRecentLabel"),
    ACTIVITIES("library.activities", DirectoryType.T4L, "prefsActivitiesLabel")
    { // the media "Activities" folder is used first, then "My Activities"
      // Also records activitiesRoot as a side effect, leaving it null when only My Activities is
      // found.
      public File getFile()
      {
        activitiesRoot = MiscIO.getMediaDirectory("Activities");
        if (MiscIO.isDirectory(activitiesRoot, true))
        {
          return activitiesRoot;
        }
        activitiesRoot = null;

        File f = LibraryUtils.getMyActivities();
        if (MiscIO.isDirectory(f, true))
        {
          return f;
        } else
        {
          return null;
        }
      }
    },
    SHARE_SPECIAL_OBJECTS("library.shareSpecialObjects", DirectoryType.T4L, null),
    K12SHARE_PROJECTS("library.k12shareProjects", DirectoryType.USER, "prefsK12ShareLabel"),
    TEMPLATES("library.templates", DirectoryType.T4L, "prefsTemplatesLabel", "Templates"),
    DVCAMERA("library.dvcamera", DirectoryType.USER, "prefsDVCameraLabel"),
    /**
     * The camera is not offered in sandbox mode.
     */
    CAMERA("library.camera", DirectoryType.USER, "prefsCameraLabel")
    {
      public boolean isReadable()
      {
        return !Sandbox.isActive();
      }
    },
    BACKGROUNDS("library.backgrounds", DirectoryType.T4L, "prefsBackgroundsLabel", "Backgrounds"),
    TRANSITIONS("library.transitions", DirectoryType.T4L, null),
    CHARACTERS("library.characters", DirectoryType.T4L, "prefsCharactersLabel")
    {
      // Fetches a fixed media server category and uses its first entry, renamed to the characters
      // folder name and given weight "5". It needs the server reachable; an empty result makes
      // get(0) throw, and the failure propagates to the caller.
      public ResourceObject createResourceObject(LibraryPanel lp)
      {
        try
        {
          URL url = new URL(MediaServer.getQueryBase("library") + "&category=723");
          Vector<ExtendedURL> extendedURLs = MediaServer.parseURL(url, null, null, true);
          ExtendedURL extendedURL = extendedURLs.get(0);
          extendedURL.setName(Strings.Get("LibraryPanel.CharactersFolder"));
          extendedURL.put("weight", "5");
          return new MediaServerLibraryObject(lp, extendedURL);

        } catch (MalformedURLException e)
        {
          throw new RuntimeException(e);
        }
      }
    };

    /**
     * key and type are required and null throws NullPointerException; nameKey may be null, in
     * which case getName shows the key.
     */
    Directory(String key, DirectoryType type, String nameKey)
    {
      this.key = key;
      this.type = type;
      if (key == null)
      {
        throw new NullPointerException();
      }
      if (type == null)
      {
        throw new NullPointerException();
      }
      this.nameKey = nameKey;
    }

    /**
     * Resolves the media folder once at class initialisation, so every panel shares it.
     */
    Directory(String key, DirectoryType type, String nameKey, String t4lMediaDirectoryName)
    {
      this(key, type, nameKey);
      File f = MiscIO.getMediaDirectory(t4lMediaDirectoryName);
      if (MiscIO.isDirectory(f, true))
      {
        this.file = f;
      }
    }

    /**
     * Per-panel cache: the WeakHashMap keyed by panel holds only a weak reference, so the object
     * may be collected; createIfMissing true rebuilds it, false then gives null.
     */
    public ResourceObject getResourceObject(LibraryPanel lp, boolean createIfMissing)
    {
      WeakReference<ResourceObject> ref = map.get(lp);
      ResourceObject ro = (ref == null) ? null : ref.get();
      if (ro == null && createIfMissing)
      {
        ro = createResourceObject(lp);
        map.put(lp, new WeakReference<ResourceObject>(ro));
      }
      return ro;
    }

    /**
     * Wraps getFile through the panel's createLibraryObject; a missing folder throws
     * UnsupportedOperationException.
     */
    public ResourceObject createResourceObject(LibraryPanel lp)
    {
      File file = getFile();
      if (file != null)
      {
        return lp.createLibraryObject(null, file);
      } else
      {
        throw new UnsupportedOperationException();
      }
    }

    public File getFile()
    {
      return file;
    }

    /**
     * Localised name from nameKey; a missing string falls back to nameKey itself, and a null
     * nameKey to the preference key.
     */
    public String getName()
    {
      if (nameKey == null)
      {
        return key;
      } else
      {
        String v = Strings.Get(nameKey);
        if (v != null)
        {
          return v;
        } else
        {
          return nameKey;
        }
      }
    }

    public String getKey()
    {
      return key;
    }

    public DirectoryType getType()
    {
      return type;
    }

    public boolean isReadable()
    {
      return true;
    }

    /**
     * Enabled state from roaming preferences under getKey(); the frame's default decides when the
     * preference is unset or roaming preferences are absent, and with no frame that default is
     * true.
     */
    public boolean isActive(ApplicationFrame<?> frame)
    {
      boolean defaultState = (frame == null) ? true : frame.getMediaLibraryDefaultState(this);
      if (PreferenceManager.roaming == null)
      {
        return defaultState;
      } else
      {
        return PreferenceManager.roaming.getBoolean(getKey(), defaultState);
      }
    }

    /**
     * Returns false without storing when roaming preferences are absent; otherwise whatever
     * setBoolean reports.
     */
    public boolean setActive(boolean b)
    {
      if (PreferenceManager.roaming == null)
      {
        return false;
      } else
      {
        return PreferenceManager.roaming.setBoolean(getKey(), b);
      }
    }

    final String key;
    final DirectoryType type;
    String nameKey;
    String tooltipKey;
    private File file;
    /**
     * One weakly held resource object per panel, so enum constants keep no panel alive.
     */
    final WeakHashMap<LibraryPanel, WeakReference<ResourceObject>> map =
      new WeakHashMap<LibraryPanel, WeakReference<ResourceObject>>();
  }

  /**
   * Standard keys added to the root list in this order; subclasses override to choose another set.
   */
  protected Directory[] getSpecialKeys()
  {
    return new Directory[]{
      Directory.MYDOCUMENTS,
      Directory.GOOGLE_DRIVE,
      Directory.MYPICTURES,
      Directory.MYMUSIC,
      Directory.MYVIDEOS,
      Directory.ANIMATIONS,
      Directory.BUTTONS,
      Directory.CLIPART,
      Directory.PHOTOS,
      Directory.SOUNDS};
  }


  /**
   * Fills specialFolders in order: standard keys through addKey, user-added folders from the
   * roaming "library.directories" family, top-level media server categories, the online,
   * backgrounds, characters and app libraries, and finally the parent of each entry for
   * getParentObject. It expects emptied lists, as _buildFolders provides, and throws when a media
   * server query fails.
   */
  public void buildSpecialFolders() throws Exception
  {
    Directory[] keys = getSpecialKeys();
    for (int i = 0; i < keys.length; i++)
    {
      addKey(specialFolders, keys[i]);
    }

    Directory libKey = Directory.DIRECTORIES;
	Properties props=PreferenceManager.roaming.getFamily(libKey.getKey());
	Enumeration<Object> e=props.keys();	
	Vector<String>addedPaths=new Vector<String>();

	while(e.hasMoreElements())
	{
		// Each stored value is resolved as a bookmark; unresolvable ones are skipped, and folders
		// that no longer exist or cannot be read are left out.
		String bookmarkString = SecurityScopedBookmark.resolveBookmarkString(props.getProperty((String)e.nextElement()));
		if (bookmarkString != null)
		{
			File f2 = new BetterFile(bookmarkString);
			String path=f2.getAbsolutePath();	//use absolute path as a check to avoid adding duplicate entries to library
			if(!addedPaths.contains(path))
			{
				addedPaths.add(path);
				if (f2.exists() && f2.canRead())
				{
					ResourceObject lo=createLibraryObject(null,f2);
					specialFolders.add(lo);
				}
			} 
		}
	}
	
    // Categories are merged only when the server was already tested and found reachable; the
    // untested case is handled by the probe started further down.
    if (MediaServer.isTested() && MediaServer.isAvailable() && allowMediaServer())
	{
      {
        if (mediaServerRoot == null)
        {
          mediaServerRoot = new MediaServerLibraryObject(this);
        }
        if (addMediaServerToRoot())
        {
          ResourceObject[] children = mediaServerRoot.listChildren(null, null);
          for (int i = 0; i < children.length; i++)
          {
            MediaServerLibraryObject c = (MediaServerLibraryObject) children[i];
            ExtendedURL eu = c.getURL();
			{
				boolean add=true;
				//if folder with same name exists,don't add standard library root
				if(eu.get("category_name")!=null)
				{			
					String cname = (String)eu.get("category_name");
					Iterator<ResourceObject>iter=specialFolders.iterator();
					while(iter.hasNext())
					{
						ResourceObject lo=(ResourceObject)iter.next();
						if(!(lo instanceof FileLibraryObject))
							continue;
						FileLibraryObject flo=(FileLibraryObject)lo;
						if(flo.getFile().getName().equalsIgnoreCase(cname))
						{
							//folder already exist
							add=false;
							break;
						}						
					}
					if(add)
					{
						// Inactive folders count too, so a disabled local folder still keeps the
						// server category of the same name out of the root list.
						Iterator<ResourceObject>iter2=ignoredFolders.iterator();
						while(iter2.hasNext())
						{
							ResourceObject lo=(ResourceObject)iter2.next();
							if(lo instanceof FileLibraryObject)
							{
								FileLibraryObject flo=(FileLibraryObject)lo;
								if(flo.getFile().getName().equalsIgnoreCase(cname))
								{
									//folder already exist
									add=false;
									break;
								}
							}
						}
						
					}
				}
				if(add)
				{
            		specialFolders.add(c);
				}	
            }
          }
        }
      }
    }
    // Adds the online entry only when it is enabled and the server answered; otherwise the probe
    // started here may add it later.
    if (allowPics4Learning())
    {
      ResourceObject lo = Directory.PICS4LEARNING.getResourceObject(LibraryPanel.this, true);
      specialFolders.add(lo);
    }


    // Called for its side effect: when the server is untested this starts the probe, whose success
    // triggers a full update that reaches the merge above.
    if (allowMediaServer())
    {
    }

    // additional Media Server libraries
    if (allowBackgrounds() && allowMediaServer())
    {

      // get backgrounds if not already being added
      ResourceObject lo = specialFoldersTable.get(Directory.BACKGROUNDS);
      // The server's Backgrounds root is fetched only when addKey registered no Backgrounds
      // folder; storing it in specialFoldersTable makes later rebuilds and isBackgroundDirectory
      // reuse it.
      if (lo == null)
      {
        URL url = new URL(MediaServer.getQueryBase("library") + "&category=299");
        Vector<ExtendedURL> extendedURLs = MediaServer.parseURL(url, null, null, true);
        ExtendedURL extendedURL = extendedURLs.get(0);
        extendedURL.setName(Strings.Get("LibraryPanel.BackgroundsFolder"));
        extendedURL.put("weight", "5");
        lo = new MediaServerLibraryObject(this, extendedURL);
        specialFoldersTable.put(Directory.BACKGROUNDS, lo);
        specialFolders.add(lo);
      }
    }
    if (allowCharacters() && allowMediaServer())
    {
      ResourceObject lo = Directory.CHARACTERS.getResourceObject(LibraryPanel.this, true);
      specialFolders.add(lo);
    }

    if (allowIPhoto())
    {
      ResourceObject ro = Directory.IPHOTO.getResourceObject(LibraryPanel.this, true);
      specialFolders.add(ro);
    }
    if (allowITunes())
    {
      ResourceObject ro = Directory.ITUNES.getResourceObject(LibraryPanel.this, true);
      specialFolders.add(ro);
    }


    // Parents are gathered after every entry is in place so each root contributes; duplicates are
    // skipped.
    for (int i = 0; i < specialFolders.size(); i++)
    {
      Object p = specialFolders.get(i).getParentObject();
      if (!specialFoldersParents.contains(p))
      {
        specialFoldersParents.add(p);
      }
    }
  }


  /**
   * Adds the directory's resource object to v when shouldAddKey passes, otherwise to
   * ignoredFolders. The object is created once, weighted by getSpecialFolderWeight and kept in
   * specialFoldersTable; a null object is dropped, and exceptions such as a missing folder are
   * logged and skip the key.
   */
  protected void addKey(Vector<ResourceObject> v, Directory directory)
  {
    try
    {
      ResourceObject lo = null;

      //if already added to special table use previously added instance
      if (specialFoldersTable.get(directory) != null)
      {
        lo = specialFoldersTable.get(directory);
      }
      else
      {
        lo = directory.createResourceObject(this);
        if (lo != null)
        {
          lo.setWeight(getSpecialFolderWeight(directory));
          specialFoldersTable.put(directory, lo);
        }
      }

      if (lo != null && shouldAddKey(directory))
      {
        v.add(lo);
      } else if (lo != null)
      {
        ignoredFolders.add(lo);
      }
    } catch (Exception e)
    {
      ErrorManager.println(e);
    }
  }

  /**
   * Weight given to newly created special folders; -1 unless a subclass overrides it.
   */
  public int getSpecialFolderWeight(Directory dir)
  {
    return -1;
  }

  // dynamic, temporary additions
  private final Vector<ResourceObject> addedSpecialFolders = new Vector<ResourceObject>();


  /**
   * Adds a special folder and keeps specialFoldersParents up to date.
   *
   * @param lo the folder to add
   * @param permanent whether the folder is kept when the special folders are rebuilt
   */
  public void addSpecialFolder(final ResourceObject lo, final boolean permanent)
  {
    if (permanent && !addedSpecialFolders.contains(lo))
    {
      addedSpecialFolders.add(lo);
    }

    if (specialFolders.contains(lo))
    {
      return;
    }
    specialFolders.add(lo);
    // Only file-backed folders record a parent, as a File, which is why getParentObject also tests
    // wrapped objects.
    if (lo instanceof FileLibraryObject)
    {
      File f = ((FileLibraryObject) lo).getFile();
      File p = f.getParentFile();
      if (!specialFoldersParents.contains(p))
      {
        specialFoldersParents.add(p);
      }
    }
  }

  /**
   * Forgets the folder whether or not it was permanent, and drops its parent File from
   * specialFoldersParents.
   */
  public void removeSpecialFolder(final ResourceObject lo)
  {
    addedSpecialFolders.remove(lo);

    if (!specialFolders.contains(lo))
    {
      return;
    }
    specialFolders.remove(lo);

    if (lo instanceof FileLibraryObject)
    {
      File f = ((FileLibraryObject) lo).getFile();
      File p = f.getParentFile();
      if (specialFoldersParents.contains(p))
      {
        specialFoldersParents.remove(p);
      }
    }
  }

  /**
   * Set by addDefaultCategoryToRoot and shown at home through getRootResourceObjects.
   */
  private ResourceObject defaultCategory = null;

  /**
   * Sets a default category shown at the library root. It is only shown when no root
   * entry with the same name exists.
   *
   * @param defaultCategory
   */
  public void addDefaultCategoryToRoot(ResourceObject defaultCategory)
  {
    this.defaultCategory = defaultCategory;
  }

  /**
   * When false, document actions that set "defaultLibraryCategory" are ignored.
   */
  protected boolean supportsDefaultCategory()
  {
    return true;
  }

  public Object getCurrentDirectory()
  {
    return currentDirectory;
  }

  /**
   * A double click fires the action, and with a touch screen any click does. Example: a single
   * click with touch screen off gives false, so the click is only forwarded to the label.
   */
  protected boolean isActionTrigger(MouseEvent e, Object[] currentSelection)
  {
    boolean trigger = e.getClickCount() == 2 || UIPreference.isTouchScreen();
    if (currentSelection.length > 0 &&
      currentSelection[0] instanceof ResourceLabel &&
      ((ResourceLabel) currentSelection[0]).isContainer() &&
      UIPreference.isTouchScreen())
    {
      trigger = true;
    }
    return trigger;
  }

  /**
   * Requires the directory to be active and readable and, when the frame lists media library keys,
   * to be in that list; a null list allows every active readable key.
   */
  protected boolean shouldAddKey(Directory dir)
  {
    // can be overridden by subclasses
    if (dir.isActive(frame) && dir.isReadable())
    {
      Directory[] a = frame.getMediaLibraryKeys();
      if (a != null)
      {
        for (int i = 0; i < a.length; i++)
        {
          if (a[i].equals(dir))
          {
            return true;
          }
        }
        // enabled list does not contain this key
        return false;
      } else
      {
        return true;
      }
    } else
    {
      return false;
    }
  }

  protected boolean allowDragging()
  {
    return true;
  }

  protected boolean allowDraggingFolders()
  {
    return allowDragging();
  }

  protected Color getBackgroundColor()
  {
    return UIManager.getColor("Panel.background");
  }

  protected Color getBorderColor()
  {
    return Application.lightPanel;
  }

  Border roundedBorder;

  /**
   * Built once from bkgnd, so bkgnd must be set before the first call, as the constructor does.
   */
  protected Border createBorder()
  {
    if (roundedBorder == null)
    {
      roundedBorder = new RoundedBorder(bkgnd);
    }
    return roundedBorder;
  }

  /**
   * Delegates with every option on.
   */
  public LibraryPanel(final ApplicationFrame frame)
  {
    this(frame, true, true);
  }

  public LibraryPanel(final ApplicationFrame frame, final boolean initializeMediaServer, final boolean initializePics)
  {
    this(frame, null, true, true, true);
  }

  /**
   * Builds the panel: frame services and the feedback panel first, then toolbar buttons, the list
   * and its listeners, then installGUI lays them out and buildFolders starts the first root build
   * in the background. The first list load waits for doLayout. The panel is registered with
   * LibraryUtils.mediaMonitor when one exists.
   */
  public LibraryPanel(
    ApplicationFrame frame,
    HeaderLabelFactory headerFactory,
    boolean initializeMediaServer,
    boolean initializePics,
    boolean addCamera
  )
  {
    if (LibraryUtils.mediaMonitor != null)
    {
      LibraryUtils.mediaMonitor.addLibraryPanel(LibraryPanel.this);
    }

    this.frame = frame;
    doc = frame.getDocumentManager();
    selectionModel = frame.getSelectionModel();
    feedbackPanel = new LibraryFeedbackPanel();

    // When a document action sets "defaultLibraryCategory", the resolved category becomes the root
    // default and is opened with fallBackToHome, so an empty category shows home instead.
    doc.addActionListener(new ActionManagerListener()
    {
      public void actionPerformed(final ActionManagerEvent event)
      {
        Action action = event.getSourceAction();
        if (action instanceof SetValueAction)
        {
          SetValueAction sva = (SetValueAction) action;
          if (supportsDefaultCategory() && sva.containsKey("defaultLibraryCategory"))
          {
            // update document action
            ResourceObject resourceObject =
              ProjectEditor.getDefaultLibraryCategory(event.getContext().getDocument().getRoot(), LibraryPanel.this);
            addDefaultCategoryToRoot(resourceObject);
            populateList(resourceObject, false, true);
          }
        }
      }
    });

    bkgnd = getBorderColor();
    setBorder(createBorder());
    MiscAWT.tintPanel(this, bkgnd);
    setBackground(getBackgroundColor());
    // Only the preferred width is fixed, at 200; the height stays as computed.
    Dimension d = getPreferredSize();
    d.width = 200;
    setPreferredSize(d);

    Icon homeIcon = new PaddedIcon(ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/libraryHome.png")), new Insets(3, 3, 3, 3));
    Icon backIcon = new PaddedIcon(ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/libraryBack.png")), new Insets(3, 3, 3, 3));
    Icon browseIcon = new PaddedIcon(ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/libraryFile.png")), new Insets(3, 3, 3, 3));
    Icon cameraIcon = new GlowingIcon(ImageUtilities.getIcon(LibraryPanel.class.getResource("resources/libraryCamera.png")));
    
    backButton = new ToolbarButton(backIcon, "LibraryPanel.BackButton");
    homeButton = new ToolbarButton(homeIcon, "LibraryPanel.HomeButton");
    browseButton = new ToolbarButton(browseIcon, "LibraryPanel.BrowseButton");
    cameraButton = new ToolbarButton(cameraIcon, "LibraryPanel.CameraButton", 5, false, true);

    backButton.addActionListener(actionListener);
    homeButton.addActionListener(actionListener);
    browseButton.addActionListener(actionListener);
    cameraButton.addActionListener(actionListener);

    // Capped at 200 entries and sorted by LibraryFileLabelComparator until a directory or query
    // supplies its own order.
    model = new ImageySortedListModel(200);
    defaultComparator = new LibraryFileLabelComparator();
    model.setComparator(defaultComparator);
    list = new DragListSticker(model);
    listCellRenderer = getListCellRenderer();
    list.setCellRenderer(listCellRenderer);
    // -1 lets JList fit as many rows as the viewport holds.
    list.setVisibleRowCount(-1);
    list.setValueIsAdjusting(true);
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setDragEnabled(allowDragging());

    // Keeps addSticker in step with the selection: disabled with nothing selected, OPEN_DIRECTORY
    // for containers, ADD_TO_PAGE otherwise; dragging a container also depends on the label and
    // allowDraggingFolders.
    list.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent e)
      {
        int ind = list.getSelectedIndex();
        if (ind < 0)
        {
          addSticker.setEnabled(false);
          addSticker.setToolTipText(null);
        } else
        {
          addSticker.setEnabled(true);
          Object sel = list.getSelectedValue();
          if (sel instanceof LibraryResourceLabel)
          {
            ResourceObject o = ((LibraryResourceLabel) sel).getLibraryObject();
            ((ResourceLabel) sel).setSelected(true);
          	if (o.isResourceContainer())
            {
              addSticker.setText(OPEN_DIRECTORY);
              addSticker.setToolTipText(Strings.Get("LibraryPanel.OpenDirectoryButtonTooltip"));
              list.setDragEnabled(((LibraryResourceLabel) sel).isDraggable() && allowDraggingFolders());
            } else
            {
              addSticker.setText(ADD_TO_PAGE);
              addSticker.setToolTipText(Strings.Get("LibraryPanel.AddButtonTooltip"));
              list.setDragEnabled(allowDragging());
            }
          }
        }
      }
    });
    
    // Mouse handling for the list: popups, action triggers with debounce, and forwarding of single
    // clicks to the selected label.
    list.addMouseListener(new MouseAdapter()
    {
      // Forwards a single click to the selected label, translated into the label's coordinates and
      // back, so controls drawn inside the cell react; the cell is repainted afterwards. Example:
      // a click at (50, 120) in a cell at (0, 100) reaches the label at (50, 20).
      private void delegateMouseEvent(MouseEvent me)
      {
        Object[] ob = list.getSelectedValues();
        if (ob.length != 1)
        {
          return;
        }
        if (me.getClickCount() <= 1 && ob[0] instanceof LibraryResourceLabel)
        {
          int s = list.getSelectedIndex();
          Rectangle r = list.getCellBounds(s, s);
          LibraryResourceLabel l = (LibraryResourceLabel) ob[0];
          me.translatePoint(-r.x, -r.y);
          l.dispatchEvent(me);
          me.translatePoint(r.x, r.y);
          list.repaint(r);
        }
      }

      // Time of the last fired action, used to drop clicks that follow too closely.
      private long lastActionTrigger = 0;

      // Clicks outside the selected cell clear the selection; popup triggers are handled and
      // consumed before anything else.
      public void mouseClicked(MouseEvent me)
      {
        int index = list.getSelectedIndex();
        Rectangle bounds = list.getCellBounds(index, index);
        if (bounds == null)
        {
          return;
        }
        if (!bounds.contains(me.getPoint()))
        {
          // a click outside the selected cell clears the selection
          list.clearSelection();
          return;
        }

        maybeShowPopup(me);
        if (me.isConsumed())
        {
          return;
        }
        super.mouseClicked(me);
        Object[] listSelection = list.getSelectedValues();
        if (listSelection.length != 1)
        {
          return;
        }

        // Example with the default 500 ms: action at t = 1000 ms, click at 1300 ms gives 1500 >
        // 1300, so the click is dropped; a click at 1600 ms is handled.
        long doubleClickMillis = PreferenceManager.roaming.getLong("doubleClickMillis", 500);
        if ((lastActionTrigger + doubleClickMillis) > System.currentTimeMillis())
        {
          // ignore clicks that follow an action too closely
          return;
        }
        boolean fireAction = isActionTrigger(me, listSelection);
        if (fireAction)
        {
          lastActionTrigger = System.currentTimeMillis();
          // The synthetic event has the list as source, so actionListener routes it to
          // itemSelected.
          actionListener.actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, listSelection[0].toString()));
          me.consume();
          return;
        }

        delegateMouseEvent(me);
      }

      public void mousePressed(MouseEvent e)
      {
        maybeShowPopup(e);
      }

      public void mouseReleased(MouseEvent e)
      {
        maybeShowPopup(e);
      }

      // Checked on press, release and click because platforms differ in which one is the popup
      // trigger; on the Mac a control-click is consumed so it does not also count as a normal
      // click.
      private void maybeShowPopup(MouseEvent e)
      {
        if (LibraryUtils.isPopupTrigger(e))
        {
          showContextualMenu(currentDirectory, getCellAt(e.getPoint()), e.getPoint());
          e.consume();
        }
        if (OSTricks.usingMac && e.isControlDown() && e.getID() == MouseEvent.MOUSE_CLICKED)
        {
          e.consume();
        }
      }
    });

    // The tooltip follows the cell under the mouse; elements may be labels or resource objects,
    // and a point below every cell clears it.
    list.addMouseMotionListener(new MouseMotionAdapter()
    {
      public void mouseMoved(MouseEvent e)

      {
        super.mouseMoved(e);

        int i = list.locationToIndex(e.getPoint());

        Object t = model.getElementAt(i);
        if (!(t instanceof javax.swing.JLabel) && t instanceof ResourceObject)
        {
          t = ((ResourceObject) t).getResourceLabel();
        }

        if (i >= 0)
        {
          JLabel obj = (JLabel) t;
          list.setToolTipText(obj.getToolTipText());
        } else
        {
          list.setToolTipText(null);
        }
      }
    });

    list.addKeyListener(
      new KeyAdapter()
      {
        // Enter acts on the selection like a double click; nothing happens with several items
        // selected.
        public void keyReleased(KeyEvent ke)
        {
          Object[] ob = list.getSelectedValues();
          if (ob.length > 1)
          {
            return;
          }
          if (ke.getKeyCode() == KeyEvent.VK_ENTER)
          {
            actionListener.actionPerformed(new ActionEvent(list, ActionEvent.ACTION_PERFORMED, ke.toString()));
            ke.consume();
            return;
          }
        }
      }
    );

	scrollingList = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	// Scrolling caches labels outside the visible index range; visible labels and labels already
	// cached are left as they are.
	scrollingList.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener()
	{
		public void adjustmentValueChanged(AdjustmentEvent e)
		{
			int idx0 = list.getFirstVisibleIndex();
			int idx1 = list.getLastVisibleIndex();
		    int s = model.size();
		    for (int i = 0; i < s; i++)
		    {
		      Object t = model.getElementAt(i);
		      if (!(t instanceof ResourceLabel) && t instanceof ResourceObject)
		      {
		        t = ((ResourceObject) t).getResourceLabel();
		      }
			  ResourceLabel r = (ResourceLabel) t;
			  boolean c = r.isCached();
			  if(!c && (i<idx0 || i>idx1))
			  {
			  	// cache labels that are not visible
			  	r.cache();
			  }
		    }
		}
	});

    list.setBackground(Color.white); //Look&feel hack
    list.setOpaque(true);
    // Without a factory the inspector's standard headers are used.
    if (headerFactory == null)
    {
      headerFactory = Inspector.standardizedHeaders;
    }
    scrollHeader = headerFactory.createHeader(new LocalizedString.Basic(" "));
    scrollHeader.setHorizontalAlignment(SwingConstants.CENTER);
    scrollHeader.setFont(scrollHeader.getFont().deriveFont(11.0f));
    // add list & camera panel
    cardPanel = new JPanel(new CardLayout());
    cardPanel.add(scrollingList, "list");
    // The camera card exists only on request; without it cameraLibraryObject stays null unless
    // getCameraLibraryObject is called later.
    if (addCamera)
    {
      cameraLibraryObject = getCameraLibraryObject();
      cameraPanel = cameraLibraryObject.getPanel();
      cardPanel.add(cameraPanel, "camera");
    }
    addSticker = new JButton(OPEN_DIRECTORY);
    addSticker.setEnabled(false);
    addSticker.addActionListener(actionListener);
    addSticker.setToolTipText(null);
    leftToolbar.setFloatable(false);
    leftToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
    leftToolbar.setBackground(getBackgroundColor());
    homeButton.setOpaque(false);
    backButton.setOpaque(false);
    leftToolbar.add(homeButton);
    leftToolbar.add(backButton);
    leftToolbar.setOpaque(false);
    rightToolbar.setFloatable(false);
    rightToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
    rightToolbar.setBackground(getBackgroundColor());
    browseButton.setOpaque(false);
    browseButton.setOpaque(false);
    // The camera button stays hidden until the camera is known: a finished probe decides at once,
    // otherwise the check runs on the background job queue and sets visibility back on the event
    // thread.
    if (addCamera)
    {
      if (cameraLibraryObject.isTested())
      {
        cameraButton.setVisible(!cameraLibraryObject.isMissing());
      }
      else
      {
        // test for the camera in the background
        cameraButton.setVisible(false);
        JobManager.background.addJob(new Runnable()
        {
          public void run()
          {

            final boolean dvCamMissing = cameraLibraryObject.isMissing();
            MiscAWT.invokeLater(new Runnable()
            {
              public void run()
              {
                cameraButton.setVisible(!dvCamMissing);
              }
            });
          }
        });
      }
      rightToolbar.add(cameraButton);
    }
    if (allowBrowsing())
    {
      rightToolbar.add(browseButton);
    }
    rightToolbar.setOpaque(false);
    installGUI(this);
    buildFolders();
    
    // Calls updateListMode, named as a method, whenever the view or UI preferences change.
    WeaklyReferencedChangeListener<LibraryPanel> updateListModeListener = new BasicWeaklyReferencedChangeListener<LibraryPanel>(this, "updateListMode");
    LibraryViewPreference.addChangeListener(updateListModeListener);
    UIPreference.addChangeListener(updateListModeListener);
  }


  /**
   * Grid layout: row 0 holds the left toolbar, the feedback panel taking the spare width, and the
   * right toolbar; row 1 the header across three columns; row 2 the card panel taking all spare
   * height; row 3 the search row when allowSearching is true, where gridwidth 0 is
   * GridBagConstraints.REMAINDER.
   */
  private void installGUI(final JPanel panel)
  {
    GridBagLayout gbl = new GridBagLayout();
    panel.setBackground(bkgnd);
    panel.setLayout(gbl);
    GridBagConstraints gbc = new GridBagConstraints();
    Insets ins = new Insets(5, 5, 3, 5);

    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = ins;
    gbc.weightx = 0.0;
    panel.add(leftToolbar, gbc);

    gbc.gridx++;
    gbc.weightx = 1.0;
    gbc.weighty = 0.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(5, 5, 3, 0);
    panel.add(feedbackPanel, gbc);

    gbc.gridx++;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.weightx = 0.0;
    gbc.insets = ins;
    panel.add(rightToolbar, gbc);

    gbc.insets = new Insets(0, 5, 0, 5);
    gbc.fill = GridBagConstraints.BOTH;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.gridwidth = 3;
    gbc.weightx = 1.0;
    gbc.gridx = 0;
    gbc.gridy++;
    panel.add(scrollHeader, gbc);
    gbc.gridy++;
    gbc.insets = new Insets(0, 5, 3, 5);

    gbc.weighty = 1.0;
    gbc.weightx = 1.0;
    MiscAWT.tintPanel(panel, bkgnd);
    MiscAWT.tintPanel(this, bkgnd);
    panel.add(cardPanel, gbc);

    if (allowSearching())
    {
      JPanel searchPanel = makeSearchPanel();
      gbc.insets = ins;
      gbc.gridy++;
      gbc.weighty = 0.0;
      gbc.weightx = 0.0;
      gbc.gridwidth = 0;
      gbc.weightx = 1.0;
      searchPanel.setOpaque(false);
      panel.add(searchPanel, gbc);
    }
    Inspector.standardize(panel, null);
  }

  /**
   * Finds the element whose cell contains loc; outside every cell it falls back to the selected
   * element, which may give null.
   */
  private ResourceLabel getCellAt(Point loc)
  {
    int s = list.getModel().getSize();
    for (int i = 0; i < s; i++)
    {
      Rectangle r = list.getCellBounds(i, i);
      if (r.contains(loc))
      {
        return getResourceLabel(list.getModel().getElementAt(i));
      }
    }
    return getResourceLabel(list.getSelectedValue());
  }

  /**
   * Turns a list element, label or resource object, into its label; other types give null.
   */
  private static ResourceLabel getResourceLabel(Object listElement)
  {
    ResourceLabel label = null;
    if (listElement instanceof ResourceLabel)
    {
      label = (ResourceLabel) listElement;
    } else if (listElement instanceof ResourceObject)
    {
      label = ((ResourceObject) listElement).getResourceLabel();
    }
    if (label != null)
    {
      return label;
    } else
    {
      return null;
    }
  }

  protected void showContextualMenu(Object currentDirectory, ResourceLabel selectedLabel, Point loc)
  {
    // implemented by subclasses
  }

  /**
   * Creates the default two-column renderer on first use; later calls return the same renderer.
   */
  protected ResourceLabelListCellRenderer getListCellRenderer()
  {
    if (listCellRenderer == null)
    {
      listCellRenderer = new ResourceLabelListCellRenderer.FixedColumnCount(null, 2, list);
    }
    return listCellRenderer;
  }

  /**
   * The volume lives on the renderer, so it applies to previews played from any cell.
   */
  public void setPlaybackVolume(final float volume)
  {
    getListCellRenderer().setPlaybackVolume(volume);
  }

  public float getPlaybackVolume()
  {
    return getListCellRenderer().getPlaybackVolume();
  }

  /**
   * The search field UI class comes from the "searchTextFieldUI" preference, defaulting to
   * RoundTextFieldUI; reflection failures are printed and give a plain BasicTextFieldUI.
   */
  public static TextUI getSearchTextFieldUI()
  {
    String className = PreferenceManager.roaming.getString("searchTextFieldUI", RoundTextFieldUI.class.getName());
    try
    {
      TextUI ui = (TextUI) (Class.forName(className).newInstance());
      return ui;
    } catch (InstantiationException e)
    {
      e.printStackTrace();
    } catch (IllegalAccessException e)
    {
      e.printStackTrace();
    } catch (ClassNotFoundException e)
    {
      e.printStackTrace();
    }
    return new BasicTextFieldUI();
  }

  /**
   * Search field with the configured UI, the search icon flag and a localized prompt; updateLocale
   * refreshes only the prompt.
   */
  static class SearchTextField extends LocalizedTextField
  {
    private static final long serialVersionUID = 1L;
	private TextFieldPrompt searchPrompt;

	SearchTextField()
	{
		setUI(getSearchTextFieldUI());
		putClientProperty("useSearchIcon",Boolean.TRUE);
		searchPrompt = new TextFieldPrompt(this,Strings.Get("LibraryPanel.searchPrompt"));
	}

   public void updateLocale(Locale l)
   {
	 String text = Strings.Get("LibraryPanel.searchPrompt");
	 searchPrompt.setText(text);
   }   

  }

  /**
   * Builds the search row; Enter in the field runs the same query as the search button, scoped to
   * the current directory. The search and cancel buttons are swapped by visibility from
   * UpdateGUIRunnable, cancelAction and updateControls.
   */
  public JPanel makeSearchPanel()
  {
    JPanel panel = new JPanel(new GridBagLayout());
    searchField = new SearchTextField();

    searchField.addKeyListener(
      new KeyAdapter()
      {
        public void keyReleased(KeyEvent e)
        {
          if (e.getKeyCode() == KeyEvent.VK_ENTER)
          {
            String t = searchField.getText();
            if (t != null && t.length() > 0)
            {
              populateList(makeLibraryQuery(t, currentDirectory), true);
            }
          }
        }
      }
    );

    searchIcon = Tech4Learning.getIcon("swing/library/resources/searchStart.png");
    cancelIcon = Tech4Learning.getIcon("swing/library/resources/searchStop.png");
    searchButton = new ToolbarButton(searchIcon, "LibraryPanel.SearchButton", SwingConstants.LEFT, false, false);
    searchButton.addActionListener(actionListener); // listen when clicked
    searchButton.setOpaque(false);
    cancelSearchButton = new ToolbarButton(cancelIcon, "LibraryPanel.CancelSearchButton", SwingConstants.LEFT, false, false);
    cancelSearchButton.addActionListener(actionListener); // listen when clicked
    cancelSearchButton.setOpaque(false);
    GridBagConstraints c = new GridBagConstraints();
    c.gridheight = 1;
    c.gridwidth = 1;
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.EAST;
    c.insets = new Insets(0, 0, 0, 3);
    panel.add(searchButton, c);
    panel.add(cancelSearchButton, c);
    c.insets = new Insets(0, 0, 0, 0);
    c.fill = GridBagConstraints.HORIZONTAL;
    panel.add(searchField, c);
    searchButton.setUI(new BasicButtonUI()); // full flatness
    cancelSearchButton.setUI(new BasicButtonUI()); // full flatness
    panel.putClientProperty("standardize", Boolean.FALSE);
    cancelSearchButton.setVisible(false);
    panel.setOpaque(false);
    return panel;
  }


  /**
   * Created by addViewControls; null until then, which updateLocale and updateViewMenuItems check.
   */
  LocalizedMenu viewMenu;
  JCheckBoxMenuItem viewListItem;
  JCheckBoxMenuItem viewIconsItem;
  JCheckBoxMenuItem viewIconsNoLabelItem;
  JCheckBoxMenuItem viewDefaultItem;

  /**
   * Creates the view menu once; later calls add that same menu to the given menu, and Swing moves
   * a component that already has a parent.
   */
  public LocalizedMenu addViewControls(JMenu menu, boolean seperate)
  {
    if (viewMenu == null)
    {
      viewMenu = new LocalizedMenu("LibraryPanel.ViewMenu");
      viewListItem = new LocalizedCheckBoxMenuItem("LibraryPanel.ViewMenuItemListView");
      viewIconsItem = new LocalizedCheckBoxMenuItem("LibraryPanel.ViewMenuItemIconView");
      viewIconsNoLabelItem = new LocalizedCheckBoxMenuItem("LibraryPanel.ViewMenuItemIconNoLabelView");
      viewDefaultItem = new LocalizedCheckBoxMenuItem("LibraryPanel.ViewMenuItemDefaultView");
      viewMenu.add(viewDefaultItem);
      viewMenu.add(viewListItem);
      viewMenu.add(viewIconsItem);
      viewMenu.add(viewIconsNoLabelItem);
      viewListItem.addActionListener(actionListener);
      viewIconsItem.addActionListener(actionListener);

      viewIconsNoLabelItem.addActionListener(actionListener);

      viewDefaultItem.addActionListener(actionListener);
      updateViewMenuItems();
    }
    if (seperate)
    {
      menu.addSeparator();
    }
    menu.add(viewMenu);
    return viewMenu;
  }

  public abstract boolean isFileSuffixSupported(String suffix);

  /**
   * Reloads the current directory even when it is unchanged.
   */
  public void refresh()
  {
    populateList(currentDirectory, true);
  }

  public void populateList(Object d)
  {
    populateList(d, false);
  }

  public void populateList(Object source, boolean force)
  {
    populateList(source, force, false);
  }


  /**
   * Starts loading source and replaces any load in progress. Unless forced, it skips the source
   * the last thread was started for and the directory already shown, except home; leaving camera
   * mode always forces. fallBackToHome makes an empty result show home instead.
   */
  public void populateList(Object source, boolean force, boolean fallBackToHome)
  {
    Object lastSource = null;
    if (currentUpdateThread != null)
    {
      lastSource = currentUpdateThread.source;
    }
    if (!force && lastSource instanceof DVCameraLibraryObject && !(source instanceof DVCameraLibraryObject))
    {
      force = true; // leaving camera mode always reloads
    }
    if ((source != null && lastSource != null) && (source != null && source == lastSource) && !force)
    {
      return;
    }
    if (!force && source != null && source != HOME_KEY && source == currentDirectory)
    {
      return;
    }
    if (!(force) && (!(source == null && lastSource == null)) && (source == lastSource))
    {
      return;
    }
    // Synchronized so cancelling the old thread and installing the new one happen together; the
    // old thread's checkCancellation then sees it is no longer current and stops.
    synchronized (this)
    {
      cancelAction(currentUpdateThread);
      if (source instanceof LibraryQuery)
      {
        updateControls();
      }
      currentUpdateThread = new UpdateListThread(source, this, fallBackToHome);
      if (feedbackPanel != null)
      {
        feedbackPanel.setTaskDescription(currentUpdateThread.cancellable);
      }
      currentUpdateThread.start();
    }
  }

  /**
   * Set by UpdateGUIRunnable when the camera source is shown and cleared for any other source.
   */
  boolean cameraMode = false;

  public boolean isCameraMode()
  {
    return cameraMode;
  }

  public LibraryFeedbackPanel getFeedbackPanel()
  {
    return feedbackPanel;
  }

  /**
   * Call this method to add a library file to the MyActivities directory.
   *
   * @param resourceObject
   */
  public void doAddToMyActivities(final ResourceObject resourceObject)
  {
    // The copy goes to My Activities, named after the resource without its suffix plus ".pxt"; an
    // existing file of that name is reported and left untouched. It runs on its own thread: Files
    // are copied, ExtendedURLs downloaded with progress, and other types raise TechnicalException,
    // which is logged.
    final String name = MiscIO.getFileNameWithoutSuffix(resourceObject.getName());
    final Object obj = resourceObject.getObject();
    Runnable r = new Runnable()
    {
      public void run()
      {
        File dst = new File(LibraryUtils.getMyActivities(), name + ".pxt");
        if (dst.exists())
        {
          ErrorDialog.show(Strings.Get("LibraryPanel.AddToMyActivitiesExists", name));
          return;
        }
        TaskDescription td = null;
        try
        {
          if (obj instanceof File)
          {
            File src = (File) obj;
            MiscIO.copyFile(src, dst, td, Strings.Get("LibraryPanel.AddToMyActivitiesCopying"));
          } else if (obj instanceof ExtendedURL)
          {
            td = frame.createTaskDescription(Strings.Get("LibraryPanel.AddToMyActivities"), Strings.Get("LibraryPanel.AddToMyActivities"));
            ExtendedURL url = (ExtendedURL) obj;
            MiscIO.downloadURL(url.getURL(), dst, td);
          } else
          {
            throw new TechnicalException("unrecognized object type: " + obj.getClass().getName());
          }
        } catch (Exception e)
        {
          ErrorManager.println(e);
        } finally
        {
          if (td != null)
          {
            td.finish();
          }
        }
      }
    };
    Thread t = new Thread(r, "add-activities: " + name);
    t.start();
  }

  /**
   * The newest load; older threads compare themselves against it in checkCancellation.
   */
  UpdateListThread currentUpdateThread = null;
  static int updateThreadIDCtr = 0;

  /**
   * One list load: its own TaskDescription for progress and cancellation, the source to show, and
   * the stack trace of its creation for error reports.
   */
  static class UpdateListThread extends Thread
  {
    final TaskDescription cancellable = new TaskDescription();
    int id = updateThreadIDCtr++;
    Object source;
    String construction;
    LibraryPanel libraryPanel;
    boolean fallBackToHome = false;

    public UpdateListThread(final Object source, final LibraryPanel libraryPanel, final boolean fallBackToHome)
    {
      super("Update Library (" + libraryPanel.getClass().getName() + ") id=" + (updateThreadIDCtr - 1));
      this.source = source;
      // The creation stack trace is printed only when run ends with an error.
      construction = ErrorManager.getStackTrace();
      this.libraryPanel = libraryPanel;
      this.fallBackToHome = fallBackToHome;
    }

    public String toString()
    {
      return "UpdateListThread[ id = " + id + ", source = " + source + " ]";
    }

    public void cancel()
    {
      cancellable.cancel();
    }

    /**
     * UserCancelledException counts as a normal end; other errors propagate after the creation
     * trace is printed. The task is finished unless it was cancelled, and controls are refreshed
     * either way.
     */
    public void run()
    {
      boolean reportError = true;
      try
      {
        run(true);
        reportError = false;
      } catch (UserCancelledException e)
      {
        reportError = false;
        return;
      } finally
      {
        if (reportError)
        {
          System.err.println("LibraryPanel: an error occurred updating this LibraryPanel. The stack trace to the update call is below.");
          System.err.println(construction);
        }
        if (!cancellable.isCancelled())
        {
          // a cancelled task is not marked finished
          cancellable.finish();
        }
        libraryPanel.updateControls();
      }
    }
    /**
     * clearList false keeps current entries, so a follow-up pass adds to them.
     */
    public void run(boolean clearList)
    {
      if (cancellable.isCancelled())
      {
        return;
      }
      run_update(clearList);
      validateQueryResults();
    }

    /**
     * Throws UserCancelledException, which run() treats as a normal end.
     */
    protected void checkCancellation() throws UserCancelledException
    {
      // only the current update thread of the panel may continue
      if (this != libraryPanel.currentUpdateThread)
      {
        cancellable.cancel();
      }
      if (cancellable.isCancelled())
      {
        throw new UserCancelledException();
      }
    }

    /**
     * Builds the notice shown above few or no results: none gives a "no results" message, an
     * automatic suggestion search names both queries, and one to four hits offer clickable
     * suggestions. Notice and list are put together in a panel that replaces the scroll pane's
     * view; updateListMode later puts the bare list back.
     */
    private class ShowFewResultsRunnable implements Runnable
    {
      UpdateListThread updateListThread;
      LibraryQuery query;
      boolean autoSearched;

      ShowFewResultsRunnable(UpdateListThread updateListThread, LibraryQuery query, boolean autoSearched)
      {
        this.updateListThread = updateListThread;
        this.query = query;
        this.autoSearched = autoSearched;
      }

      public void run()
      {
        // Runs later on the event thread, so a newer load may have started; checkCancellation
        // throws then and the notice is dropped.
        updateListThread.checkCancellation();

        int hits = libraryPanel.list.getModel().getSize();
        JComponent mainText = null;
        ArrayList<JLink> detailLabels = null;
        boolean suggestionsAvailable = true;

        if (hits == 0)
        {
          LocalizedLabel l = new LocalizedLabel(new LocalizedString.Basic("LibraryPanel.NoResults", query.getRawQuery(true)));
          l.setBorder(new EmptyBorder(2, 2, 2, 2));
          l.setFont(Editor.defaultFont);
          l.setVerticalAlignment(JLabel.TOP);
          mainText = l;
        } else if (autoSearched)
        {
          String originalQuery = query.getRawQuery(false);
          String autoSearchedQuery = query.getQuery();
          String[] details = new String[]{originalQuery, autoSearchedQuery};
          LocalizedTextArea ta = new LocalizedTextArea(new LocalizedString.Basic("LibraryPanel.AutoSearchedResults", details));
          ta.setWrapStyleWord(true);
          ta.setLineWrap(true);
          ta.setFont(Editor.defaultFont);
          mainText = ta;
        } else if (hits < 5)
        {
          LocalizedLabel l = new LocalizedLabel("LibraryPanel.Suggest");
          l.setBorder(new EmptyBorder(2, 2, 2, 2));
          l.setFont(Editor.defaultFont);
          l.setVerticalAlignment(JLabel.TOP);
          mainText = l;

          detailLabels = new ArrayList<JLink>();
          // Up to 5 suggestions are requested; the query with all best replacements goes first
          // unless already listed. With no suggestions nothing on screen changes.
          query.getSuggestions(5, false);
          List<String> suggestions1 = query.getSuggestionList(false);
          suggestionsAvailable = !suggestions1.isEmpty();
          if (suggestionsAvailable)
          {
            // put the query with all best replacements first
            String upgradedQuery = query.getQueryWithAllBestSuggestedReplacements();
            if (!suggestions1.contains(upgradedQuery))
            {
              suggestions1.add(0, upgradedQuery);
            }
          }

          // Clicking a suggestion builds a new query with that word substituted, parented to the
          // old query, and loads it.
          ActionListener linkListener = new ActionListener()
          {
            public void actionPerformed(ActionEvent e)
            {
              String replacement = e.getActionCommand();
              String newSearchText = query.getQueryWithSuggestedReplacement(replacement);
              LibraryQuery newQuery = libraryPanel.makeLibraryQuery(newSearchText, query);
              libraryPanel.populateList(newQuery);
            }
          };

          for (String word : suggestions1)
          {
            detailLabels.add(new JLink(word, word, linkListener));

          }
        }

        if (suggestionsAvailable)
        {
          JPanel labelPanel = new JPanel(new BorderLayout());
          labelPanel.setOpaque(false);
          if (detailLabels == null)
          {
            labelPanel.add(mainText, BorderLayout.CENTER);
          } else
          {
            labelPanel.add(mainText, BorderLayout.NORTH);
            // Links wrap within the visible width minus 10 pixels.
            JPanel detailsPanel = new JPanel(new FlowLayoutWithMaxWidth(libraryPanel.scrollingList.getViewport().getVisibleRect().width - 10));
            detailsPanel.setOpaque(false);

            for (JLink link : detailLabels)
            {
              detailsPanel.add(link);
            }
            labelPanel.add(detailsPanel, BorderLayout.CENTER);
          }

          JPanel panel = new JPanel(new BorderLayout());
          panel.setOpaque(false);
          panel.add(labelPanel, BorderLayout.NORTH);
          // With no hits only the message is shown, without the empty list.
          if (hits > 0)
          {
            panel.add(libraryPanel.list, BorderLayout.CENTER);
          }
          updateListThread.libraryPanel.scrollingList.setViewportView(panel);
        }
      }

    }

    private boolean isValidatingResults = false;

    /**
     * Widens a search that found little. With 5 or fewer hits the query reruns with plural
     * variants, clearing the list; if none are found, a pass with term suggestions adds results
     * without clearing and marks the search as automatic. Example: 3 hits, the rerun gives 4, so
     * no suggestion pass runs but the suggestions notice appears.
     */
    private void validateQueryResults()
    {
      if (source instanceof LibraryQuery && !isValidatingResults)
      {
        int loaded = libraryPanel.list.getModel().getSize();
        if (loaded <= 5)
        {
          LibraryQuery lq = (LibraryQuery) source;

          lq.setUsePlurizationCombinations(true);

          // The status is cleared so the rerun reports fresh progress; isValidatingResults keeps
          // the nested runs from validating again.
          cancellable.clearStatus();
          isValidatingResults = true;
          run(true);  // recurses once, isValidatingResults stops further validation
          loaded = libraryPanel.list.getModel().getSize();
          if (loaded < 5)
          {
            boolean autoSearched = false;
            if (loaded == 0)
            {
              lq.setUseTermSuggestions(true, 5, (loaded == 0));
              cancellable.clearStatus();
              isValidatingResults = true;
              autoSearched = true;
              run(false);
            }
            // show the result notice on the event dispatch thread
            MiscAWT.invokeLater(new ShowFewResultsRunnable(this, lq, autoSearched));
          }
        }
        isValidatingResults = false;
      }
    }


    /**
     * Event-thread half of a load start: optionally empties the model, applies the view mode, puts
     * the search row into its busy state, records lastDirectory and switches between the list and
     * camera cards, starting or stopping the camera preview.
     */
    static class UpdateGUIRunnable implements Runnable
    {

      boolean clearList;
      UpdateListThread updateListThread;

      UpdateGUIRunnable(boolean clearList, UpdateListThread updateListThread)
      {
        this.clearList = clearList;
        this.updateListThread = updateListThread;
      }

      public void run()
      {
        LibraryPanel libraryPanel = updateListThread.libraryPanel;

        if (clearList)
        {
          libraryPanel.list.setSelectedIndex(-1);
          libraryPanel.list.clearSelection();
          libraryPanel.model.removeAllElements();
        }

        libraryPanel.updateListMode();

        libraryPanel.list.updateUI();
        libraryPanel.list.setDragEnabled(libraryPanel.allowDragging());

        // While loading, the search field is off and the cancel button takes the search button's
        // place; updateControls restores them.
        if (libraryPanel.searchField != null)
        {
          libraryPanel.searchField.setEnabled(false);
        }
        if (libraryPanel.searchButton != null)
        {
          libraryPanel.searchButton.setVisible(false);
        }
        if (libraryPanel.cancelSearchButton != null)
        {
          libraryPanel.cancelSearchButton.setVisible(true);
        }
        libraryPanel.browseButton.setEnabled(false);
        updateListThread.cancellable.clearStatus();

        // lastDirectory changes only when the load targets a new source, so a reload keeps the
        // earlier value.
        if (updateListThread.source != libraryPanel.currentDirectory)
        {
          libraryPanel.lastDirectory = libraryPanel.currentDirectory;
        }

        libraryPanel.scrollHeader.setText(" ");
        CardLayout cl = (CardLayout) libraryPanel.cardPanel.getLayout();

        if (updateListThread.source instanceof DVCameraLibraryObject)
        {
          libraryPanel.cameraMode = true;
          cl.show(libraryPanel.cardPanel, "camera");
          if (libraryPanel.cameraLibraryObject != null)
          {
            libraryPanel.cameraLibraryObject.startPreviewing();
          }
        } else
        {
          libraryPanel.cameraMode = false;
          cl.show(libraryPanel.cardPanel, "list");
          if (libraryPanel.cameraLibraryObject != null)
          {
            libraryPanel.cameraLibraryObject.stopPreviewing();
          }
        }

      }
    }

    /**
     * Load body, run on the worker thread. It waits for updateListLock in 25 ms slices, prepares
     * the GUI synchronously, then fetches entries: the root list at home, search results for a
     * LibraryQuery, or a container's children, while a non-container leaves the list as prepared.
     * Entries reach addToList one by one, with cancellation checked after each.
     */
    public void run_update(boolean clearList)
    {
      try
      {
        boolean acquiredLock = false;
        while (!acquiredLock)
        {
          try
          {
            acquiredLock = libraryPanel.updateListLock.tryLock(25, TimeUnit.MILLISECONDS);
          } catch (InterruptedException e)
          {
            e.printStackTrace();
          }
          // A superseded thread stops waiting here by throwing; the finally then unlocks without
          // holding the lock, and the resulting IllegalMonitorStateException is logged.
          checkCancellation();
        }

        libraryPanel.continuePopulation = true;

        try
        {
          // Waits for the event thread so the model is cleared before any new entry is queued.
          MiscAWT.invokeAndWait(new UpdateGUIRunnable(clearList, this));
        } catch (Exception e)
        {
          e.printStackTrace();
        }

        checkCancellation();
        // The "directory change" event carries the old currentDirectory and the new source.
        libraryPanel.firePropertyChange("directory change", libraryPanel.currentDirectory, source);
        checkCancellation();
        Object[] dlist = null;
        Strings directoryStrings = null;
        boolean addedElementsToLibraryModel = false; //used to check is any elements were added to the libraryModel when its size is zero and no other elements are background added to needToAddVector vector, this is achieved by comparing the size of the libraryModel before and after the search is done.
        if (source == null || source == HOME_KEY)
        {
          libraryPanel.model.setComparator(libraryPanel.defaultComparator);
          // show directories for home; a single root directory is opened directly
          HashSet<ResourceObject> rootResourceObjects = libraryPanel.getRootResourceObjects();
          dlist = rootResourceObjects.toArray();
          libraryPanel.currentDirectory = null;

          // A single root container is opened directly: its children replace the root list and
          // source becomes that container, while currentDirectory stays null.
          if (dlist.length == 1)
          {
            if (!(dlist[0] instanceof ResourceObject))
            {
              dlist[0] = libraryPanel.createLibraryObject(null, dlist[0]);
            }
            if (dlist[0] instanceof ResourceObject)
            {
              ResourceObject resource = (ResourceObject) dlist[0];
              if (resource.isResourceContainer())
              {
                source = dlist[0];

                libraryPanel.model.setComparator(resource.getSortOrderForChildren());
                dlist = resource.listChildren(libraryPanel.model, cancellable);
              }
            }
          }
        } else //if library source is not home
        {
          // Containers and searches may add entries to the model themselves through the model
          // argument, so growth of the model size also counts as a result.
          int libraryModelInitialSize = getLibraryModelSize();
          if (source instanceof LibraryQuery)
          {
            LibraryQuery query = (LibraryQuery) source;
            try
            {
              libraryPanel.currentDirectory = source;
              libraryPanel.model.setComparator(query.getPreferredComparator());
              Vector<ResourceObject> v = new Vector<ResourceObject>();
              ResourceObject[] res = libraryPanel.searchSpecialFolders(query, libraryPanel.model, true, cancellable);
              if (res != null && res.length > 0)
              {
                v.addAll(Arrays.asList(res));
              }
              if (v.size() > 0)
              {
                dlist = v.toArray();
              }
            } catch (Exception e)
            {
              e.printStackTrace();
            }
          } else if (source instanceof ResourceObject)
          {
            ResourceObject resource = (ResourceObject) source;
            // Non-container resources are never listed; the finally still releases the lock.
            if (!resource.isResourceContainer())
            {
              return;
            }
            libraryPanel.currentDirectory = source;
            libraryPanel.model.setComparator(resource.getSortOrderForChildren());
            dlist = resource.listChildren(libraryPanel.model, cancellable);
          } else
          {
            // Unknown source types are only reported on standard error.
            if (source instanceof ExtendedURL)
            {
              ExtendedURL eu = (ExtendedURL) source;
              System.err.println(eu.getName() + " " + eu.getURL().toString());
            }
            System.err.println("Unable to build library from object type " + source.getClass());
          }
          // check the initial and final size of the library model to make sure that element is added or not
          int libraryModelFinalSize = getLibraryModelSize();
          addedElementsToLibraryModel = libraryModelFinalSize - libraryModelInitialSize > 0;
        }

        checkCancellation();
        if (source != null)
        {
          // Empty means no array entries, no model growth and nothing queued; with fallBackToHome
          // the same thread reloads home. The lock is reentrant, so the nested run_update takes it
          // again and each finally releases one hold.
          boolean resultsEmpty = (dlist == null || dlist.length == 0) && !addedElementsToLibraryModel;
          if (resultsEmpty && libraryPanel.needToAddVector.size() == 0 && fallBackToHome)
          {
            // nothing found, show home instead
            source = null;
            run_update(clearList);
            return;
          }
        }

        boolean update = true;
        if (dlist == null && libraryPanel.model.getSize() <= 0)
        {
          update = false;
        }

        if (update && dlist != null && dlist.length > 0)
        {
          for (int i = 0; i < dlist.length; i++)
          {
            if (dlist[i] != null)
            {
              // Each raw entry passes through createLibraryObject, so Files and URLs become
              // resource objects; a null result is left to addToList's own error handling.
              libraryPanel.addToList(libraryPanel.model, libraryPanel.createLibraryObject(null, dlist[i]), directoryStrings, cancellable);
            }
            checkCancellation();
          }

        }
      } finally
      {
        // The unlock runs even when the load failed or was cancelled.
        try
        {
          libraryPanel.updateListLock.unlock();
        } catch (IllegalMonitorStateException e)
        {
          ErrorManager.println(e);
        }
        libraryPanel.updateControls();
      }
    }

    /**
     * returns the model size in event-dispatch thread
     */
    private int getLibraryModelSize()
    {
      return MiscAWT.invokeAndWait(
        new MiscAWT.Invocation<Integer>()
        {
          @Override
          public Integer invoke()
          {
            return libraryPanel.model.getSize();
          }
        }
      );
    }

  }

  public boolean isSearchable(ResourceObject res)
  {
    // the backgrounds category (category=299) is not searched
    if (res instanceof MediaServerLibraryObject)
    {
      MediaServerLibraryObject mslo = (MediaServerLibraryObject) res;
      if (mslo.url.getURL().toString().contains("category=299"))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Searches each searchable special folder once, in HashSet order, then mediaServerRoot,
   * gathering returned objects; folders may also add entries straight into lm. The loop stops at
   * the first cancellation. Per-folder counts and times go to standard output, and when a folder
   * returns nothing its growth of the list model is reported instead.
   */
  protected ResourceObject[] searchSpecialFolders(final LibraryQuery query,
                                                  final SortedListModel lm,
                                                  final boolean recursive,
                                                  final Cancellable cancellable)
  {
    HashSet<ResourceObject> searchableResources = new HashSet<ResourceObject>();
    Iterator<ResourceObject> iter = specialFolders.iterator();
    while (iter.hasNext())
    {
      ResourceObject resObject = iter.next();
      if (isSearchable(resObject))
      {
        searchableResources.add(resObject);
      }
    }
    Vector<ResourceObject> v = new Vector<ResourceObject>();
    int size = list.getModel().getSize();
    Vector<String> searchMessages = new Vector<String>();
    searchMessages.add("Searching: \"" + query.getQuery() + "\" Exact Matches: " + query.getExactMatchesOnly());
    for (Iterator<ResourceObject> i = searchableResources.iterator(); i.hasNext(); )
    {
      long s = System.currentTimeMillis();
      ResourceObject lo = i.next();
      if (lo == null)
      {
        continue;
      }

      ResourceObject[] result = lo.searchChildren(query, lm, recursive, cancellable);
      if (result != null && result.length > 0 && !cancellable.isCancelled())
      {
        v.addAll(Arrays.asList(result));
      }
	  
      s = System.currentTimeMillis() - s;

      if (cancellable.isCancelled())
      {
        searchMessages.add("\t " + lo.getName() + " CANCELLED Time:" + s + "ms");
        break;
      }
      int newSize = list.getModel().getSize();
      if (result != null && result.length > 0)
      {
        searchMessages.add("\t " + lo.getName() + " Results: " + result.length + " Time: " + s + "ms");
      } else
      {
        searchMessages.add("\t " + lo.getName() + " Results: " + (newSize - size) + " Time: " + s + "ms");
      }
      size = newSize;
    }

    // search the media server root
    if (!cancellable.isCancelled() && mediaServerRoot != null)
    {
      long s = System.currentTimeMillis();
      ResourceObject[] result = mediaServerRoot.searchChildren(query, model, true, cancellable);
      if (result != null && result.length > 0)
      {
        v.addAll(Arrays.asList(result));
      }
      s = System.currentTimeMillis() - s;
      if (cancellable.isCancelled())
      {
        searchMessages.add("\t " + mediaServerRoot.getName() + " CANCELLED Time:" + s + "ms");
      } else
      {
        int newSize = list.getModel().getSize();
        if (result != null && result.length > 0)
        {
          searchMessages.add("\t " + mediaServerRoot.getName() + " Results: " + result.length + " Time: " + s + "ms");
        } else
        {
          searchMessages.add("\t " + mediaServerRoot.getName() + " Results: " + (newSize - size) + " Time: " + s + "ms");
        }
        size = newSize;
      }
    }
    for (int k = 0; k < searchMessages.size(); k++)
    {
      System.out.println(searchMessages.get(k));
    }
    return (ResourceObject[]) v.toArray(new ResourceObject[v.size()]);
  }

  LinkedHashSet<ResourceLabel> needToAddVector = new LinkedHashSet<ResourceLabel>(); // doesn't permit duplicates and order is set for calls to contains
  /**
   * Drains every pending label under the lock and adds them outside it in one batch, so a single
   * flush covers everything queued since the last one.
   */
  Runnable needToAddRunnable = new Runnable()
  {
    public void run()
    {
      Object[] add = null;
      synchronized (needToAddVector)
      {
        if (needToAddVector.size() > 0)
        {
          add = needToAddVector.toArray();
          needToAddVector.clear();
        }
      }
      if (add != null)
      {
		model.addAll(add);
      }
    }
  };

  /**
   * Queues a label for the model from any thread. Only the panel's own model is accepted, and a
   * cancelled task throws UserCancelledException. A label whose object has no pending label is
   * queued and a flush scheduled; when another pending label wraps the same object, the new one is
   * queued without a new flush and the case is printed with a stack dump. Other failures are
   * logged.
   */
  public void addToList(SortedListModel lm, ResourceObject lo, Strings strings, Cancellable cancellable)
  {
    if (lm != model)
    {
      throw new IllegalArgumentException("Cannot add item to this list.");
    }
    if (cancellable != null && cancellable.isCancelled())
    {
      throw new UserCancelledException();
    }
    try
    {
      ResourceLabel label = createLabel(lo, strings);
      synchronized (needToAddVector)
      {
        if (!needToAddVector.contains(label) && needToAddContains(lo))
        {
          needToAddVector.add(label);
        }
        if (!needToAddVector.contains(label) && !needToAddContains(lo))
        {
          needToAddVector.add(label);
          MiscAWT.invokeLater(needToAddRunnable);
        } else
        {
          System.err.println(label + " " + needToAddVector.contains(label) + " " + needToAddContains(lo));
          Thread.dumpStack();
        }
      }
    } catch (Exception e)
    {
      ErrorManager.println(e);
    }
  }

  /**
   * Compares the objects of pending labels with equals; pending entries are treated as
   * LibraryResourceLabels.
   */
  private boolean needToAddContains(ResourceObject lo)
  {
    if (needToAddVector.size() == 0)
    {
    	return false;
    }
    for (Iterator<ResourceLabel> i = needToAddVector.iterator(); i.hasNext(); )
    {
      LibraryResourceLabel l = (LibraryResourceLabel) i.next();
      if (l.getLibraryObject().equals(lo))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Cancels the given thread, stops population and resets the controls and the search row to idle;
   * null only resets them.
   */
  private void cancelAction(UpdateListThread thread)
  {
    if (thread != null)
    {
      thread.cancel();
    }
    thread = null;
    continuePopulation = false;
    updateControls();
    updateSearchOptions();
    if (searchButton != null)
    {
      searchButton.setVisible(true);
    }
    if (cancelSearchButton != null)
    {
      cancelSearchButton.setVisible(false);
    }
  }

  /**
   * Wraps a raw object: resource objects pass through, Files become FileLibraryObjects for dir,
   * and URLs and ExtendedURLs become Pics4LearningLibraryObject or MediaServerLibraryObject by
   * host. null, any other type or a failing constructor gives null, with failures logged.
   */
  public ResourceObject createLibraryObject(final Directory dir, final Object o)
  {
    if (o == null)
    {
    	return null;
    }
	ResourceObject ro=null;
	try{
	    if (o instanceof ResourceObject)
	    {
	      ro = (ResourceObject) o;
	    }
	    
	    if (o instanceof File)
	    {
	      ro = new FileLibraryObject(this, (File) o, dir);
	    }
	    
	    if (o instanceof URL)
	    {
	      URL url = (URL) o;
	      if (url.getHost().toLowerCase().indexOf("pics4learning") != -1)
	      {
	        ro = new Pics4LearningLibraryObject(this, (URL) o);
	      } else
	      {
	        ro = new MediaServerLibraryObject(this, (URL) o);
	      }
	    }

	    if (o instanceof ExtendedURL)
	    {
	    	URL url=((ExtendedURL)o).getURL();
	    	if(url.getHost().toLowerCase().indexOf("pics4learning") != -1)
			{
				ro = new Pics4LearningLibraryObject(this, (ExtendedURL) o);
			}else
			{
				ro = new MediaServerLibraryObject(this, (ExtendedURL) o);
			}
	    }
	} catch(Exception e)
	{
	  ErrorManager.println(e);
	}

    if (Directory.ACTIVITIES.equals(dir) && ro instanceof FileLibraryObject)
    {
      // add "My Activities" as a child when it is not the activities folder itself
      File f = LibraryUtils.getMyActivities();
      if (f != null && !f.equals(((FileLibraryObject) ro).getFile()))
      {
        ResourceObject lo = new FileLibraryObject(this, f, null, ro, Directory.ACTIVITIES);
        lo.setWeight(0);
        ((FileLibraryObject) ro).addChildResource(lo);
      }
    }

    return ro;
  }


  /**
   * Cached view mode; null makes getViewMode reread the preference.
   */
  protected LibraryViewPreference.Mode viewMode = null;

  /**
   * interpretDefault true turns uiDefault into the concrete mode used for layout; false returns
   * the stored choice.
   */
  public LibraryViewPreference.Mode getViewMode(boolean interpretDefault)
  {
    if(viewMode==null)
    {
      viewMode = LibraryViewPreference.getExactMode();
    }
    if (interpretDefault)
    {
      return LibraryViewPreference.getMode(viewMode);
    }
    return viewMode;
  }

  /**
   * Stores the mode for this panel and in the preference when it differs, syncs the menu and, only
   * when the mode actually changed, rebuilds the list.
   */
  public void setViewMode(LibraryViewPreference.Mode i)
  {
    boolean rebuild = !getViewMode(false).equals(i);
    viewMode = i;
    if (!i.equals(LibraryViewPreference.getExactMode()))
    {
      LibraryViewPreference.setMode(i);
    }

    updateViewMenuItems();
    if (rebuild)
    {
	  updateListCellRenderer();
      populateList(currentDirectory, true); //force
    }
  }


  /**
   * Makes the label for a resource. In icon modes the static icon size takes half the visible
   * width minus 16 pixels once that width exceeds 50, and a width of 300 gives 134; the static
   * fill colour is set too, so both apply to LibraryFileLabel as a whole. The label is built on
   * the event thread, waiting when called from a loader, and gets actionListener.
   */
  public ResourceLabel createLabel(ResourceObject obj, Strings strings)
  {
    LibraryViewPreference.Mode mode = getViewMode(true);
    if (mode.equals(LibraryViewPreference.Mode.icon) ||
      mode.equals(LibraryViewPreference.Mode.iconNoLabel)
      )
    {
      Dimension o = LibraryFileLabel.iconModeDimension;
      Rectangle vbounds = scrollingList.getViewport().getVisibleRect();
      if (vbounds.getWidth() > 50)
      {
        o.setSize(vbounds.getWidth() / 2.0 - 16, o.getHeight());
      }
      LibraryFileLabel.fillColor = Color.white;
      
    } else
    {
      LibraryFileLabel.fillColor = null;
    }
    final ResourceLabel[] fl = new ResourceLabel[1];
    if (!SwingUtilities.isEventDispatchThread())
    {
      try
      {
        SwingUtilities.invokeAndWait(
          new Runnable()
          {
            public void run()
            {
              fl[0] = obj.getResourceLabel();
            }
          }
        );
      } catch (Throwable t)
      {
        ErrorManager.println(t);
      }
    } else
    {
      fl[0] = obj.getResourceLabel();
    }

    fl[0].addActionListener(actionListener);
    return fl[0];
  }


  public void setListFontSize(float s)
  {
    list.setFont(list.getFont().deriveFont(s));
  }

  /**
   * Enables or disables the panel on the event thread. Disabling clears the selection, switches
   * off every navigation control and leaves camera mode by going home; enabling hands the button
   * states back to updateControls.
   */
  public void setEnabled(final boolean b)
  {
  	Runnable runnable =
  	new Runnable()
    {
      public void run()
      {
        controlsEnabled = b;
        scrollingList.setEnabled(controlsEnabled);
        list.setEnabled(controlsEnabled);
        browseButton.setEnabled(controlsEnabled);
        searchField.setEnabled(controlsEnabled);
        searchButton.setEnabled(controlsEnabled);
        cancelSearchButton.setEnabled(searchButton.isEnabled());
        if (!controlsEnabled)
        {
          list.clearSelection();
          addSticker.setEnabled(controlsEnabled);
        }
        if (controlsEnabled)
        {
          updateControls();
        } else
        {
          homeButton.setEnabled(controlsEnabled);
          backButton.setEnabled(controlsEnabled);
          cameraButton.setEnabled(controlsEnabled);
        }
        if (!b)
        {
          if (isCameraMode())
          {
            populateList(HOME_KEY, true);
          }
        }
      }
    };
    MiscAWT.runInEventDispatchThread(true, true, runnable);
  }

  /**
   * Acts on the selected item later on the event thread after stopping all previews: disabled
   * labels report an unsupported file, missing resources an error, containers and query URLs are
   * opened, and anything else is added to the page at location, which may be null.
   */
  protected void itemSelected(final Point2D location)
  {
    Runnable r = new Runnable()
    {
      public void run()
      {
        ResourceLabel.stopAllPlayback();
        VCGList.AudioButton.stopAllPlayback();

        if (list.getSelectedIndex() < 0)
        {
          return; // avoid the double-click that selects nothing the second time.
        }

        Object sel = list.getSelectedValue();

        if (!(sel instanceof JLabel) && sel instanceof ResourceObject)
        {
          sel = ((ResourceObject) sel).getResourceLabel();
        }

        if (!((JLabel) sel).isEnabled())
        {
          String fileName = ((ResourceLabel) sel).getText();
          MessageDialog.showErrorDialog(frame, Strings.DEFAULT.get("LibraryPanel.Unsupported", fileName));
          return;
        }

        if (sel instanceof LibraryResourceLabel)
        {
          ResourceObject lo = ((LibraryResourceLabel) sel).getLibraryObject();
          if (lo.isMissing())
          {
            MessageDialog.showErrorDialog(frame, Strings.Get("MissingResource", lo.getName()));
          } else if (lo.isResourceContainer())
          {
            populateList(lo);
          } else
          {
            fileSelected(((LibraryResourceLabel) sel).getText(), lo.getObject(), location);
          }
        } else if (sel instanceof FileLabel)
        {
          FileLabel label = (FileLabel) sel;
          File file = label.getFile();
          ExtendedURL url = label.getExtendedURL();
          if (file != null)
          {
            if (file.isDirectory())
            {
              populateList(file);
            } else
            {
              fileSelected(label.getText(), file, location);
            }
          } else if (url != null)
          {
            if (urlIsQuery(url.getURL()))
            {
              populateList(url);
            } else
            {
              fileSelected(label.getText(), url, location);
            }
          }
        } else
        {
          // Elements of any other type throw.
          throw new RuntimeException("unsupported " + sel.getClass().getName());
        }
      }
    };
    MiscAWT.invokeLater(r);
  }

  LibraryResourceLabel previewLabel = null;

  private void setPreviewLabel(LibraryResourceLabel preview)
  {
    previewLabel = preview;
  }

  private LibraryResourceLabel getPreviewLabel()
  {
    return previewLabel;
  }

  /**
   * Turns an object into visual members on a worker thread and adds them to the frame at location.
   * VisualMembers and Files are used directly, and an ExtendedURL is downloaded with a cancellable
   * progress task. A non-null name renames every member and marks it as a library member; errors
   * are printed and the task closed.
   */
  public void fileSelected(final String name, final Object obj, final Point2D location)
  {
    Thread t = new Thread()
    {
      public void run()
      {
        TaskDescription td = null;
        try
        {
          VisualMember[] m = null;
          if (obj instanceof VisualMember)
          {
            m = new VisualMember[]{(VisualMember) obj};
          } else if (obj instanceof File)
          {
            File f = (File) obj;
                m = VisualMember.createVisualMember(f, null, frame);
          } else if (obj instanceof ExtendedURL)
          {
            URL url = ((ExtendedURL) obj).getURL();
            String name = MiscIO.getFileName(url);
            td = frame.createTaskDescription(name, Strings.Get("LibraryDownloadingFileDialogTitle"));
            td.setProgress(0);
            m = VisualMember.createVisualMember(url, td, frame);
            td.checkCancellation();
            td.setProgress(0);
            td.finish();
          }
          if (m != null && m.length > 0)
          {
            //set name of object-directly if rename exists
            if (name != null)
            {
              for (int i = 0; i < m.length; i++)
              {
                m[i].setName(name);
                m[i].setValue("library member", "true");
              }
            }
            frame.add(m, location, AddAction.AddType.NORMAL);
          }
        } catch (Exception e)
        {
          if (td != null)
          {
            td.finish();
          }

          e.printStackTrace();
        }
      }
    };
    t.start();
  }

  /**
   * List with drag support: transferables come from LibraryResourceLabels, with a faded preview
   * image where the platform supports one.
   */
  public class DragListSticker extends DragList
  {
    /**
     * 128 by 128 buffer reused for every drag image.
     */
    BufferedImage dragImage = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
    Cursor cursor;
    Point clickLoc;
    /**
     * The canvas drop state saved when a drag starts and restored in dragDropEnd.
     */
    boolean vcpDropEnabled = true;

    public DragListSticker(ListModel model)
    {
      super(model);
    }

    /**
     * Disabled labels and elements that are not library labels yield no transferable.
     */
    protected Transferable getTransferable()
    {
      Object selected = getSelectedValue();
      if (selected == null)
      {
        return null;
      }
      if (selected instanceof LibraryResourceLabel)
      {
        LibraryResourceLabel label = (LibraryResourceLabel) selected;
        if (!label.isEnabled())
        {
          return null;
        }
        ResourceObject lo = label.getLibraryObject();
        return createTransferable(lo);
      }
      return null;
    }

    /**
     * Starts a drag for the selected item, accepting a label or a resource object whose label is a
     * library label.
     */
    public void dragGestureRecognized(DragGestureEvent e)
    {
      if (!getDragEnabled())
      {
        return;
      }

      try
      {
        Object selected = getSelectedValue();
        if (selected == null)
        {
          return;
        }
        LibraryResourceLabel label = null;
        if (selected instanceof LibraryResourceLabel)
        {
          label = (LibraryResourceLabel) selected;
        } else if (selected instanceof ResourceObject)
        {
          ResourceObject resObj = (ResourceObject) selected;
          if (resObj.getResourceLabel() instanceof LibraryResourceLabel)
          {
            label = (LibraryResourceLabel) resObj.getResourceLabel();
          }
        }

        if (label == null)
        {
          return;
        }
        if (!label.isEnabled())
        {
          return;
        }
        ResourceObject lo = label.getLibraryObject();
        Transferable transferable = createTransferable(lo);
        if (transferable != null)
        {
          ResourceLabel.stopAllPlayback();
          VCGList.AudioButton.stopAllPlayback();
          String name = lo.getName();
          // Name and library flag travel through DRAG_HASHTABLE so the drop can name the new
          // member.
          VisualMember.DRAG_HASHTABLE.put("name", name);
          VisualMember.DRAG_HASHTABLE.put("library member", "true");
          if (isDragImageSupported())
          {
            // The preview is scaled to fit 128 by 128 keeping its aspect, centred and drawn at 50%
            // alpha. Example: 256 by 64 gives ratio min(0.5, 2) = 0.5, so 128 by 32 drawn at (0,
            // 48).
            BufferedImage buff = label.getPreview();
            Graphics2D g = dragImage.createGraphics();
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(0, 0, 128, 128);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.5f));
            int w = buff.getWidth();
            int h = buff.getHeight();
            if (w > 128 || h > 128)
            {
              double wratio = 128 / (w * 1.0);
              double hratio = 128 / (h * 1.0);
              double ratio = Math.min(wratio, hratio);
              w = (int) (w * ratio);
              h = (int) (h * ratio);
            }
            int x = (int) ((128 - w) * .5);
            int y = (int) ((128 - h) * .5);
            g.drawImage(buff, x, y, w, h, null);
            g.dispose();
            // The drag hotspot is the image size times the platform's multipliers.
            Point point = new Point(
              (int) (dragImage.getWidth() * MiscAWT.getDNDHorizontalMultiplier()),
              (int) (dragImage.getHeight() * MiscAWT.getDNDVerticalMultiplier())
            );
            dragSource.startDrag(e, null, dragImage, point, transferable, new WeaklyReferencedListener(this));
            
          } else
          {
            dragSource.startDrag(e, null, transferable, new WeaklyReferencedListener(this));
          }
          
          // Make sure the destination canvas accepts the drop; the previous
          // state is restored in dragDropEnd.
          VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
          if (vcp instanceof DroppableVisualCanvasPanel)
          {
            vcpDropEnabled = ((DroppableVisualCanvasPanel) frame.getVisualCanvasPanel()).isDropEnabled();
            ((DroppableVisualCanvasPanel) frame.getVisualCanvasPanel()).setDropEnabled(true);
          } else
          {
        	  vcpDropEnabled = false;
          }
        }
      } catch (InvalidDnDOperationException e1)
      {
        System.err.println(e1.getLocalizedMessage());
      }
    }

    /**
     * Restores the canvas drop state saved when the drag began.
     */
    public void dragDropEnd(DragSourceDropEvent e)
    {
      if (!getDragEnabled())
      {
        return;
      }
      
      // Done with our drag, set the canvas panel's drop enabled property
      // to what it was originally.
      VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
      if (vcp instanceof DroppableVisualCanvasPanel)
      {
    	  	((DroppableVisualCanvasPanel)frame.getVisualCanvasPanel()).setDropEnabled(vcpDropEnabled);
      }
    }

    /**
     * Reads the DnD.isDragImageSupported desktop property; a missing or non-Boolean value counts
     * as unsupported.
     */
    private boolean isDragImageSupported()
    {
      Object supported = Toolkit.getDefaultToolkit().getDesktopProperty("DnD.isDragImageSupported");
      if (supported != null && supported instanceof Boolean)
      {
        return ((Boolean) supported).booleanValue();
      }
      return false;
    }
  }

  /**
   * Subclasses may return a specialised query.
   */
  protected LibraryQuery makeLibraryQuery(String query, Object parent)
  {
    return new LibraryQuery(query, parent);
  }

  public ApplicationFrame getApplicationFrame()
  {
    return frame;
  }

  public JList getList()
  {
    return list;
  }

  /**
   * Builds the drag payload: URL transfers for ExtendedURLs, file transfers for Files, and a
   * canvas for Transitions, which needs a canvas. Any other non-null object is wrapped directly,
   * and null gives null.
   */
  protected Transferable createTransferable(ResourceObject resource)
  {
    if (resource == null)
    {
      return null;
    }
    Object obj = resource.getObject();
    String name = resource.getName();

    if (obj instanceof ExtendedURL)
    {
      ExtendedURL url = (ExtendedURL) obj;
      boolean draggable = false;
      if (url.get("draggable") != null)
      {
        draggable = url.get("draggable").equals("true");
      }
      // Single files, and queries marked "draggable", become URL transfers; an ExtendedURL that
      // yields none falls through and is wrapped as a Java object.
      if (!urlIsQuery(url.getURL()) || draggable)
      {

        ExtendedURL[] array = null;
        boolean isMediaServerCategory = urlIsQuery(url.getURL()) &&
          url.toString().indexOf("media.tech4learning") != -1;
        FilenameFilter filter = getSupportedFilenameFilter();
        if (filter != null)
        {
          String file = url.getFile();
          if (filter.accept(null, file))
          {
            isMediaServerCategory = false;
          }
        }
        // A media server category expands into its entries sorted by defaultComparator, unless the
        // filter accepted its file name.
        if (isMediaServerCategory)
        {
          Vector<ExtendedURL> c = MediaServer.parseURL(url.getURL(), null, null);
          array = (ExtendedURL[]) c.toArray(new ExtendedURL[c.size()]);
          Arrays.sort(array, defaultComparator);
        } else
        {
          array = new ExtendedURL[]{url};
        }
        if (array != null && array.length > 0 && array[0] != null)
        {
          return new URLTransferable(array, null);
        }
      }
    }

    if (obj instanceof File)
    {
      File file = (File) obj;
      if (allowDraggingFolders() || file.isFile())
      {
        return new FileTransferable(new LibraryFile(file, name), MimeTypes.getMimeType(file), false);
      }
    }

    if (obj instanceof Transition)
    {
      if (frame.getCanvas() != null)
      {
        obj = new TransitionCanvas((Transition) obj, ((Transition) obj).getDefaultOption(), frame.getCanvas().getWidth(), frame.getCanvas().getHeight());
        return new JavaObjectTransferable(obj);
      }
    } else if (obj instanceof Object)
    {
      // instanceof Object is false only for null.
      return new JavaObjectTransferable(obj);
    }
    return null;
  }
}

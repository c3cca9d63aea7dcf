package com.t4l.io;

import com.t4l.SystemConfiguration;
import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.FileChooserUI;

import org.apache.commons.lang.mutable.MutableInt;

/**
 * This class is a wrapper for the native Windows&reg; Vista versions of the file selection dialogs.  It is
 * a near-perfect duplicate of the <code>JFileChooser</code> with two exceptions:
 * <p>
 * <ul>
 * <li>It calls into native methods, so you can't just start using it right away, you must be trivially
 * concerned with the fact that this is a Windows only class!
 * <li>It calls very specific aspects of those native methods, and therefore a few details of 
 * behavior have been changed.  These changes are noted as they occur below.
 * </ul>
 */
@SuppressWarnings("unchecked")
public class VistaFileChooser implements IFileChooser
{
    // Before dll can be loaded, must synchronize this object and query it's int value!
    static MutableInt DLL_LOCK = new MutableInt(0);
    
    // Current fileFilter.
    FileFilter currentFilter = null;
    
    /**
     * List of selectable file filters.  Note that these must be in order for menus in native system to
     * work consistently.  That's why we use a vector rather than an array.
     */
    Vector    choosableFileFilters = new Vector();
    
    /**
     * Matches every file. The description is overridden so the native filter menu shows the
     * localized "All Files" label.
     */
    FileFilter acceptAllFileFilter = new SuffixFileFilter("*")
    {
    	public String getDescription()
    	{
    		return Strings.Get("IO.AllFiles");
    	}
    };
    
    /**
     * Whether the native file chooser dialog has an "All Files" option.  On most platforms we don't need this
     * but it can look nice to have sometimes.
     */
    boolean   useAcceptAllFileFilter = true;
    
    /**
     * The state below is only read back through getters and callbacks while a native dialog is
     * showing; no native call receives it as an argument.
     */
    boolean   multiSelectionEnabled = false;
    int       fileSelectionMode = JFileChooser.FILES_ONLY;
    
    /**
     * Title (only applies to open).
     */
    String    dialogTitle = null;
    
    /**
     * The directory that the dialog will open on.  If left null, dialog will on last location used on
     * this file chooser.
     */
    File      currentDirectory = null;
    
    /**
    * Files that would be chosen had the dialog been closed by an accept rather than a cancel.
    */
    Vector    selectedFiles = new Vector();
    
    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // Could override:
    
    public boolean hasHadError()
    {
        return false;
    }
    
    public boolean isFullScreenSupported()
    {
        return true;
    }
    
    public boolean protectsReplacedFiles()
    {
        return false;
    }
    
	/**
	 * Adds a filter to the list of user choosable file filters. 
	 * For information on setting the file selection mode; see {@link setFileSelectionMode}.
	 * @param filter
	 */
	public void addChoosableFileFilter(FileFilter filter)
	{
        // New filters go to the front, so the filter added last is listed first. The native menu
        // index, getFileFilterIndex and acceptFile all share this order.
        choosableFileFilters.add(0, filter);
	}
	
	/**
	 * Returns the AcceptAll file filter. For example, on Microsoft Windows this would be All Files (*.*).
	 */
	public FileFilter getAcceptAllFileFilter()
	{
        return acceptAllFileFilter;
	}
	
	/**
	 * Gets the text which goes in the dialog's approve button.  This variable is not useful for the
	 * native VistaFileChooser, hence this will always return null.
	 * @see #setApproveButtonText
	 * @return null
	 */
	public String getApproveButtonText()
	{
	    return null;
	}
	
	/**
	 * Returns the tooltip text used in the ApproveButton.  This variable is not useful for the
	 * native VistaFileChooser, hence this will always return null.
	 * @return null
	 */
	public String getApproveButtonToolTipText()
	{
	    return null;
	}
	
	/**
	 * Gets the current choosable filters.
	 */
	public FileFilter[] getChoosableFileFilters()
	{
	    // The copy keeps the vector's order, which must match the indexes the native side uses for
	    // menu positions.
	    FileFilter[] activeFilters = (FileFilter[])(FileFilter[])choosableFileFilters.toArray(new FileFilter[choosableFileFilters.size()]);
		return activeFilters;
	}
	
	/**
	 * Returns true if the Approve and Cancel buttons are shown in the file chooser. 
	 * Note that the advanced FileChooser UI, for example, the Windows Look and Feel, 
	 * shows the controls in the platform file dialog. Always returns false for the
	 * VistaFileChooser.
	 */
	public boolean getControlButtonsAreShown()
	{
		return false;
	}
	
	/**
	 * Returns the current directory.
	 * @see #setCurrentDirectory
	 */
	public File getCurrentDirectory()
	{
		return currentDirectory;
	}
	
	protected String getCurrentDirectoryString()
	{
        File current = getCurrentDirectory();
        // A null directory falls back to the configured documents folder. It is not passed on as
        // null.
        if (current == null) return SystemConfiguration.mydocuments;
        try {
            // A canonical path resolves relative segments before the path goes to the dialog. If
            // that fails, the stack trace is printed and null is returned.
            return current.getCanonicalPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
		return null;
	}
	
	/**
	 * Returns the value set for the dialog's title.
	 * @return A string containing the title of the dialog box.
	 */
	public String getDialogTitle()
	{
		return dialogTitle;
	}
	
	/**
	 * Returns the current file filter. 
	 * Note that this does not do anything on non-Windows Platforms.
	 * By default, the AcceptAll file in the File dialog is selected.
	 * @see #setFileFilter
	 * @see #addChoosableFileFilter
	 * @return the current file filter to use
	 */
	public FileFilter getFileFilter()
	{
		return currentFilter;
	}
	
	/**
	 * Returns the current file selection mode. The defaults are 
	 * JFileChooser.FILES_ONLY.
	 */
	public int getFileSelectionMode()
	{
	    return fileSelectionMode;
	}
	
	/**
	 * Returns the selected file.
	 */
	public File getSelectedFile()
	{
		// This returns null for an empty selection and also when more than one file is selected.
		// Multi-selection callers must use getSelectedFiles.
		if((selectedFiles == null) || (selectedFiles.size() != 1))
		{
		    return null;
		}
		else
		{
			return(File)selectedFiles.elementAt(0);
		}
	}
	
	/**
	 * Returns a list of selected files if the file chooser is set to allow
     * multiple selection.  Use getSelectedFile if getMuliSelectionEnabled() is false.
	 */
	public File[] getSelectedFiles()
	{
		// This returns null, not an empty array, when nothing is selected.
		if((selectedFiles == null) || (selectedFiles.size() == 0))
		{
		    return null;
		}
		else
		{
		    return(File[])selectedFiles.toArray(new File[selectedFiles.size()]);
		}
	}
	
	public String getSelectedShortFileName()
    {
        File selectedFile = getSelectedFile();
        // An empty string, never null, so callers can use the result directly.
        if (selectedFile == null) return "";
        return selectedFile.getName();
    }
	
	/**
	 * Returns whether the AcceptAllFileFilter is used as an available choice in the 
	 * choosable filter list. 
	 * Note that this does not do anything on non-Windows Platforms.
	 * @return true if the AcceptAllFileFilter is used
	 */
	public boolean isAcceptAllFileFilterUsed()
	{
	    return useAcceptAllFileFilter;
	}
	
	/**
	 * Convenience call that determines if directories are selectable based 
	 * on the current file selection mode.
	 */
	public boolean isDirectorySelectionEnabled()
	{
        // Any mode other than FILES_ONLY counts as allowing directories, including values that are
        // not JFileChooser constants.
        return fileSelectionMode != JFileChooser.FILES_ONLY;
	}
	
	/**
	 * Returns false.
	 * The VistaFileChooser will show hidden files, but does not allow hiding of these files.
	 */
	public boolean isFileHidingEnabled()
	{
	    return false;
	}
	
	/**
	 * Convenience call that determines if files are selectable based on the current 
	 * file selection mode.
	 */
	public boolean isFileSelectionEnabled()
	{
        return fileSelectionMode != JFileChooser.DIRECTORIES_ONLY;
	}
	
	/**
	 * Returns true if multiple file selection is enabled.
	 */
	public boolean isMultiSelectionEnabled()
	{
	    return multiSelectionEnabled;
	}
	
	/**
	 * Removes a filter from the list of user choosable file filters.
     * Returns true if the file filter was removed.
     * Note that this does not do anything on non-Windows plafforms.
	 * @see #addChoosableFileFilter
	 * @param filter the filter to be removed
	 * @return true if the filter was removed, false otherwise
	 */
	public boolean removeChoosableFileFilter(FileFilter filter)
	{
	    return choosableFileFilters.remove(filter);
	}
	
	/**
	 * Resets the choosable file filter list to its starting state. Normally, 
	 * this removes all added file filters while leaving the AcceptAll file filter.
	 */
	public void resetChoosableFileFilters()
	{
	    // Clearing the list also drops every filter that was added earlier. Only the accept-all
	    // filter remains.
	    choosableFileFilters.clear();
	    
	    // Make sure this gets added to the beginning, so all other added filters always go in
	    // the order they are added and we never have to be smart about inserting at i-1 for
	    // accept all:
	    choosableFileFilters.add(acceptAllFileFilter);
	    // This resets the selection to accept-all even if a different filter was current.
	    currentFilter = acceptAllFileFilter;
	    setAcceptAllFileFilterUsed(true);
	}

	/**
	 * Sets whether the AccpetAll file filter is used as an actual choice of 
	 * file filters. This can modify the current file filter choice. 
	 * Note that this does not do anything on non-Windows Platforms.
	 * @see #getAcceptAllFileFilter
	 */
	public void setAcceptAllFileFilterUsed(boolean bool)
	{
		// Turning accept-all on always makes it the current filter. Turning it off moves the
		// current filter to the first remaining entry, or to null when the list is empty.
		useAcceptAllFileFilter = bool;
		if(useAcceptAllFileFilter)
		{
		    if(choosableFileFilters.contains(acceptAllFileFilter) == false)
		    {
		        // The filter is appended at the end, after existing filters, so indexes already in
		        // use do not shift.
		        choosableFileFilters.add(acceptAllFileFilter);
		    }
			currentFilter = acceptAllFileFilter;
		}
		else
		{
			choosableFileFilters.remove(acceptAllFileFilter);
			if(currentFilter == acceptAllFileFilter)
			{
			    // The first element is the most recently added filter, because additions go to the
			    // front.
			    currentFilter = (choosableFileFilters.size() > 0) ? (FileFilter)choosableFileFilters.firstElement() : null;
			}
		}
	}
	
	/**
	 * Sets the text used in the ApproveButton in the FileChooserUI. 
	 * VistaFileChooser does not have a similar option, so this is method does nothing.
	 * @param approveButtonText the text used in ApproveButton
	 * @see #getApproveButtonText
	 */
	public void setApproveButtonText(String approveButtonText)
	{
	}
	
	/**
	 * Sets whether the Approve and Cancel buttons are shown. VistaFileChooser does not
	 * have a similar option, so this method does nothing.
	 * @see #getControlButtonsAreShown
	 */
	public void setControlButtonsAreShown(boolean controlButtonsAreShown)
	{
	}
	
	/**
	 * Sets the current directory. Passing in null sets the file chooser to point 
     * to the user's default directory. This default depends on the operating system. 
     * It is typically the "My Documents" folder on Windows, and the home directory 
     * on Unix.
	 * @param dir the current directory to point to
	 * @see #getCurrentDirectory
	 */
	public void setCurrentDirectory(File dir)
	{
		currentDirectory = dir;
	}
	
	/**
	 * Sets the string that goes in the FileChooser window's title bar.
	 * Note: Only applies to open
	 * @param dialogTitle the new dialog title
	 * @see #getDialogTitle
	 */
	public void setDialogTitle(String dialogTitle)
	{
		this.dialogTitle = dialogTitle;
	}
	
	/**
	 * Sets the current file filter. The file filter is used by the 
	 * file chooser to filter out files from the user's view.  This call
     * will also call addChoosableFileFilter(filter) if necessary.
     * Note that this does not do anything on non-Windows plafforms.
	 * @param filter the new current file filter to use
	 * @see #addChoosableFileFilter
	 */
	public void setFileFilter(FileFilter filter)
	{
        // A filter that is not yet in the list is added at the front, so it becomes index 0.
        if (choosableFileFilters.contains(filter) == false) addChoosableFileFilter(filter);
		currentFilter = filter;
	}
	
	/**
	 * Sets file hiding on or off. If true, hidden files are not shown in the file
     * chooser. The job of determining which files are shown is done by the 
     * FileView.  
     * 
     * This does nothing on Windows as its file chooser always shows hidden files.
     * 
	 * @see #isFileHidingEnabled()
	 */
	public void setFileHidingEnabled(boolean b)
	{
	}
	
	/**
	 * Sets the file selection mode. Only one file can be selected when this is set:
	 * <li>JFileChooser.FILES_ONLY - Only Files can be selected (directories cannot)
	 * <li>JFileChooser.DIRECTORIES_ONLY - Only directories can be selected (Files cannot)
	 * <li>JFileChooser.FILES_AND_DIRECTORIES - Both Files and directories can be selected        
     * 
	 * @see #getFileSelectionMode
	 */
	public void setFileSelectionMode(int mode)
	{
        fileSelectionMode = mode;
	}
	
	/**
	 * Sets multi-selection to enabled. 
	 * @see #isMultiSelectionEnabled
	 */
	public void setMultiSelectionEnabled(boolean b)
	{
	    multiSelectionEnabled = b;
	}
	
	/**
	 * Makes single file selection flash by its presence in the selected files array.
	 */
	public void setSelectedFile(File file)
	{
	    // A null file clears the selection.
	    Vector files = new Vector();
	    if (file != null) files.add(file);
	    setSelectedFiles(files);
	}
	
	/**
	 * Makes selection of multiple files possible by its presence in the selected files vector.
	 * Does not contrain selections by fileSelectionMode or supported filters!
     *
     * @param selectedFiles - the file objects to be selected
	 */
	public void setSelectedFiles(File[] selectedFiles)
	{
	    // The array is copied into a new vector. Later changes to the array do not affect the
	    // selection.
	    setSelectedFiles(new Vector(Arrays.asList(selectedFiles)));
	}

	/**
	 * Custom approve button dialogs are not supported by VistaFileChooser.
	 * @throws UnsupportedOperationException always
     */
	public int showDialog(Component parent, String approveButtonText) throws HeadlessException
	{
		throw new UnsupportedOperationException("VistaFileChooser.showDialog");
	}
	
	/**
	 * Pops up a file open dialog return result.
	 */
	public int showOpenDialog(Component parent) throws HeadlessException
    {
	    // False selects the native open dialog in the private showDialog.
	    return showDialog(parent, false);
	}
	
	/**
	 * Pops up a file save dialog return result.
	 */
	public int showSaveDialog(Component parent) throws HeadlessException
    {
	    // True selects the native save dialog.
	    return showDialog(parent, true);
	}
    
	/**
	 * Create a file chooser using the system defaults.  Blocks if necessary to load the dll.
	 */
    public VistaFileChooser()
    {
        // The library is loaded only once per process. The flag is read and set under the same
        // lock, so concurrent constructors do not load it twice.
        synchronized(DLL_LOCK)
        {
            if (DLL_LOCK.intValue() == 0)
            {
                System.loadLibrary("VistaPkg");
                DLL_LOCK.setValue(1);
            }
        }
        // The filter list must be initialised before any dialog reads it. The list starts with
        // only accept-all.
        resetChoosableFileFilters();
    }
    
    public VistaFileChooser(String directory)
    {
        this(new File(directory));
    }
    
    public VistaFileChooser(File directory)
    {
        // Unlike the no-argument constructor, this one never sets the flag to 1. The library is
        // requested again on each construction until some other constructor has run.
        synchronized(DLL_LOCK)
        {
            if (DLL_LOCK.intValue() == 0)
            {
                System.loadLibrary("VistaPkg");
            }
        }
        resetChoosableFileFilters();
        // This is set after resetChoosableFileFilters, which does not touch the directory.
        currentDirectory = directory;
    }
    
    /**
     * This blocks the calling thread, normally the event thread, until the worker thread running
     * the native call has finished. Meanwhile it keeps the AWT queue running by
     * hand.
     */
    private int showDialog(final Component parent, final boolean showSaveDialog)
    {
        try
        {
            // The parent is re-enabled in the finally block, even when an exception is thrown.
            if (parent != null) parent.setEnabled(false); // Disable parent so input only goes to the native dialog.
            
            // Run the native dialog on its own thread and keep dispatching AWT events here until it returns:
            
            final int choice[] = new int[]{-1};
            Runnable nativeRunner = new Runnable()
            {
                public void run()
                {
                    if(showSaveDialog)
                    {
                        choice[0] = handleSaveDialog(parent);
                    }
                    else
                    {
                        choice[0] = handleOpenDialog(parent);
                    }
                }
            };
            Thread thread = new Thread(nativeRunner, "VistaFileChooser Native Caller");
            thread.start();
            // This is a busy loop with no sleep. It polls whether the worker thread is still
            // alive.
            while (thread.isAlive())
            {
                // Process Events of target:
                EventQueue eventQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
                // Peeking first means getNextEvent is only called when an event is waiting.
                // Events with an unknown source are removed from the queue and logged, not
                // dispatched.
                AWTEvent event = eventQueue.peekEvent();
                Object source = (event == null) ? null : event.getSource();
                
                if (event instanceof ActiveEvent)
                {
                    // ActiveEvents, such as invocation events, dispatch themselves.
                    event = eventQueue.getNextEvent();
                    ((ActiveEvent)event).dispatch();
                }
                else if (source instanceof Component)
                {
                    // Component events are delivered directly to their source, because the normal
                    // dispatch thread is the one blocked in this loop.
                    event = eventQueue.getNextEvent();
                    ((Component)source).dispatchEvent( event );
                }
                else if (event == null)
                {
                    // Nothing on the queue.
                }
                else
                {
                    eventQueue.getNextEvent();
                    System.out.println("VistaFileChooser could not process unknown event: " + event);
                }
            }
            
            // Native 0 maps to APPROVE_OPTION (0). Every other non-negative value maps to
            // CANCEL_OPTION (1). No value, when the native call threw, maps to ERROR_OPTION.
            if (choice[0] < 0) return JFileChooser.ERROR_OPTION;
            return (choice[0] == 0) ? 0 : 1;  // Force values from JFileChooser!
        }
        catch(Exception e)
        {
            ErrorManager.printOnce(e);
            // An exception here returns ERROR_OPTION, which keeps the JFileChooser contract.
            return JFileChooser.ERROR_OPTION;
        }
        finally
        {
            if (parent != null) parent.setEnabled(true);
        }
    }
    
    /**
     * These native methods are called from showDialog.
     */
    protected native int handleOpenDialog(Component parent);
    protected native int handleSaveDialog(Component parent);
    
    /**
     * Opens test Windows Vista-style open and save dialogs:
     */
    public static void main(String args[])
    {
        final JFrame frame = new JFrame("JavaWindow");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
        
        boolean showOpenDialogs   = (args.length == 0) || args[0].equals("open");
        boolean showFolderDialogs = (args.length == 0) || args[0].equals("folder");
        boolean showSaveDialogs   = (args.length == 0) || args[0].equals("save");
        
        if(showOpenDialogs)
        {
            VistaFileChooser c = new VistaFileChooser();
            c.setCurrentDirectory(new File("c:\\workspace\\temp"));
            c.setSelectedFile(new File("c:\\workspace\\SandboxT4L2\\Tech4Learning.ini"));
            c.showSaveDialog(frame);
            c.setMultiSelectionEnabled(true);
            c.setDialogTitle("Open File Again");
            c.addChoosableFileFilter(new SuffixFileFilter(
                    new String[]{"exe", "gif", "jpg"}, "Image files"));
            c.showOpenDialog(frame);
        }
        
        if(showFolderDialogs)
        {
            VistaFileChooser c = new VistaFileChooser();
            c.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            c.showSaveDialog(frame);
            c.showOpenDialog(frame);
            c.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            c.setDialogTitle("My Title!");
            c.setCurrentDirectory(new File("c:\\dev"));
            c.addChoosableFileFilter(new SuffixFileFilter("html"));
            c.showOpenDialog(frame);
        }
        
        if(showSaveDialogs)
        {
            VistaFileChooser c = new VistaFileChooser();
            c.addChoosableFileFilter(new SuffixFileFilter("html"));
            c.showSaveDialog(frame);
        }
        
        frame.dispose();
    }
    
    /**
     * Set the list of selected files directly!!
     */
    protected void setSelectedFiles(Vector files)
    {
        // The vector is stored as it is, not copied. The current directory follows the parent of
        // the first selected file.
        selectedFiles = files;
        if (files.size() > 0)
        {
            File directory = ((File)selectedFiles.firstElement()).getParentFile();
            if (directory != null)
            {
                setCurrentDirectory(directory);
            }
        }
    }
    
    /**
     * Set the list of selected files directly!!
     */
    protected void setSelectedFiles(String[] filenames)
    {
        Vector files = new Vector();
        for (int i = 0 ; i < filenames.length ; i++)
        {
            File file = new File(filenames[i]);
            // A newly constructed File is never null, so every name is added, including empty
            // ones.
            if (file != null) files.add(file);
        }
        setSelectedFiles(files);
    }
    
    // Called by native code:
    protected boolean acceptFile(int selectedFilter, String filepath)
    {
        // selectedFilter is an index into choosableFileFilters, in the same order as the list
        // returned by getFileFilters. An index beyond the list accepts everything.
        boolean accept = false;
        File file = new File(filepath);
        if(file.isDirectory())
        {
            // Always accept directories so they stay navigable:
            accept = true;
        }
        else if(choosableFileFilters.size() <= selectedFilter)
        {
            accept = true;
        }
        else
        {
            // A negative index would throw ArrayIndexOutOfBoundsException here.
            accept = ((FileFilter)choosableFileFilters.elementAt(selectedFilter)).accept(file);
        }
        return accept;
    }
    
    // Called by native code:
    protected String[][] getFileFilters()
    {
        FileFilter []filters = getChoosableFileFilters();
        String [][]filterArray = new String[filters.length][];
        for(int i = 0; i < filters.length; i++)
        {
            filterArray[i] = new String[2];
            filterArray[i][0] = filters[i].getDescription();
            
            // A filter with no suffixes still gets a menu entry, but its pattern is an empty
            // string.
            String[] suffixes = SuffixFileFilter.getSuffixes(filters[i]);
            if(suffixes.length == 0)
            {
                System.out.println("Cannot generate extension pattern for " + filters[i].getClass().getName());
            }
            
            String pattern = "";
            for(int j = 0; j < suffixes.length; j++)
            {
                if(j > 0) pattern += ";";
                // For example, suffixes {"exe","gif","jpg"} produce "*.exe;*.gif;*.jpg".
                pattern += "*." + suffixes[j];
            }
            filterArray[i][1] = pattern;
        }
        return filterArray;
    }
    
    // Called by native code:
    protected String getFileFilterString()
    {
        String filterString = "";
        String filterArray[][] = getFileFilters();
        for(int i = 0; i < filterArray.length; i++)
        {
            // Each filter adds description NUL pattern NUL, for example "Image
            // files\0*.gif;*.jpg\0".
            filterString += filterArray[i][0] + '\0';
            filterString += filterArray[i][1] + '\0';
        }
        // A second NUL ends the list, which is the double-terminated format of a Windows filter
        // string.
        filterString += '\0';
        return filterString;
    }
    
    protected int getFileFilterIndex()
    {
        // This returns -1 when the current filter is null or is not in the list.
        return choosableFileFilters.indexOf(currentFilter);
    }

    /* (non-Javadoc)
     * @see javax.swing.JFileChooser#addPropertyChangeListener(java.beans.PropertyChangeListener)
     */
    public void addPropertyChangeListener(PropertyChangeListener l)
    {
        //TODO: addPropertyChangeListener VistaFileChooser not implemented.
    }

    /* (non-Javadoc)
     * @see javax.swing.JFileChooser#getUI()
     */
    public FileChooserUI getUI()
    {
        //TODO: getUI VistaFileChooser Not implemented.
        return null;
    }

    /* (non-Javadoc)
     * @see javax.swing.JFileChooser#putClientProperty(java.lang.String, java.lang.Boolean)
     */
    public void putClientProperty(String key, Boolean value)
    {
        //TODO: putClientProperty not implemented.
    }

    /* (non-Javadoc)
     * @see javax.swing.JFileChooser#updateUI()
     */
    public void updateUI()
    {
        //TODO: updateUI not implemented.
    }

    /* (non-Javadoc)
     * @see javax.swing.JFileChooser#rescanCurrentDirectory()
     */
    public void rescanCurrentDirectory()
    {
        //TODO: rescanCurrentDirectory not implemented.
    }

    /* (non-Javadoc)
     * @see javax.swing.JFileChooser#setLocale(java.util.Locale)
     */
    public void setLocale(Locale l)
    {
       //TODO: setLocale not implemented.
    }
}

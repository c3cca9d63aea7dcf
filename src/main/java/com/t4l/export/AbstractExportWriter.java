package com.t4l.export;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorDialog;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public abstract class AbstractExportWriter {

    /**
     * Place-holder class used to indicate that a
     * resource exists without actually providing
     * any content.
     */
    public static final ResourceWriter PLACE_HOLDER_WRITER = new ResourceWriter() {
        /**
         * Does not output anything.
         * 
         * @param out the stream (nothing will be written).
         */
        public void outputResource(OutputStream out) throws IOException {}
        
        /**
         * @return false. It is impossible to compare the 
         * output of this object accurately since it produces no output.
         */
        public boolean isComparable() {
            return false;
        }
    };
    
	/**
	 * Modular resource manager responsible
	 * for resource subfolders, indices, etc.
	 * 
	 * @see ResourceManager
	 */
	protected ResourceManager rm;

	/**
	 * Optional host for displaying
	 * progress information.
	 */
	protected TaskDescription taskDescription;

	/**
	 * The line separator used in output.
	 */
	protected static String lf = "\r\n";
    
    /**
     * Maps file names to their CRC values (Long objects).
     */
    protected Hashtable<String, Long> writtenFiles = new Hashtable<String, Long>();
    
    /**
     * Maps file names to their old CRC values (Long objects).
     */
    protected Hashtable<String, Long> previousFiles = new Hashtable<String, Long>();

	/**
	 * The file name for the file map.
	 */
	public static final String FILEMAP = "resources/site_files.map";
    
    /**
     * Non-fatal errors (collected during write and
     * displayed after write).
     */
    private final Vector<String> errors = new Vector<String>();
    
    /**
     * Non-fatal warnings which were not preemptively
     * filtered (collected during write and displayed
     * after write).
     */
    private final Set<LocalizedString> warnings = 
        new TreeSet<LocalizedString>();
    
    /**
     * Filter which (if non-null) will be used to inject arbitrary behavior
     * into the exporter before the exportables are exported.
     * 
     * @see #getFilter()
     * @see #setFilter(ExportableFilter)
     */
    private ExportableFilter filter = null;
    
    /**
     * Gets the filter which (if non-null) will be used to inject arbitrary behavior
     * into the exporter before the exportables are exported.
     * @return a non-null filter or null
     */
    public ExportableFilter getFilter() {
        return filter;
    }
    
    /**
     * Sets the filter which (if non-null) will be used to inject arbitrary behavior
     * into the exporter before the exportables are exported.
     * @param filter a non-null filter or null
     */
    public void setFilter(ExportableFilter filter) {
        this.filter = filter;
    }

    /**
     * Writes the resources to their appropriate
     * output.
     * 
     * @throws Exception if there is an exception
     * during the flushing of resources.
     */
    protected abstract void flushResources() throws Exception;
    
    /** 
     * Writes the HTML pages, resources, and projects out.
     */
    public abstract boolean write(
            VisualCanvas canvas,VisualCanvas answerCanvas, 
            Exportable[] exportables, TaskDescription taskDescription)
            throws Exception;
    
    /**
     * Determines if this writer is currently writing.
     * @return true if and only if this writer is currently
     * writing.
     */
    public abstract boolean isWriting();
    
    /**
     * @return a URL object or null which represents the URL of the published html index page
     */
    public abstract URL getIndexURL();
    
	/**
	 * Constructs an abstract export writer
     * with the default specifications.
	 */
	public AbstractExportWriter() {
		// This runs inside the superclass constructor, before any subclass fields are set, so
		// createResourceManager must not depend on them.
		rm = createResourceManager();
	}
    
    /**
     * Creates the resource manager.
     */
    protected abstract ResourceManager createResourceManager();

    /**
     * Getter for {@link #rm}.
     * @return the resource manager
     */
    public ResourceManager getResourceManager(){
        return rm;
    }
    
    /**
     * Adds a non-fatal error message; the given
     * Throwable object, if any, is passed to
     * {@link ErrorManager#println}.
     * @param msg the message
     * @param t the throwable or null
     */
    protected void addNonFatalError(final String msg, final Throwable t) {
        errors.add(msg);
        if (t != null) {
            ErrorManager.println(t);
        }
    }
    
    /**
     * Shows an error dialog for errors which occurred
     * during the recent write, if any, and returns
     * true if and only if any errors occurred.
     * 
     * @return true if and only if any non-fatal errors
     * have been recorded.
     */
    public boolean reportNonFatalErrors() {
        // Errors are not cleared here, so calling this again shows the same messages a second
        // time.
        if (errors.size() > 0) {
            final StringBuffer msg = new StringBuffer();
            msg.append(Strings.Get("HTMLWriter.PublishingError") + ":" + "\n\n");
            for (int i=0; i<errors.size(); i++) {
                msg.append(errors.get(i) + "\n\n");
            }
            ErrorDialog.show(null,msg.toString().trim(),
            		false,true,true);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Gets non-fatal warnings which were not 
     * preemptively filtered from occurring
     * during the recent write, if any.
     * @return a non-null set
     */
    public Set<LocalizedString> getWarnings() {
        return warnings;
    }
    
	/**
	 * Reads the old file list with the previous CRC values of the
	 * file contents.
	 */
	public void readOldFiles(FolderWriterDestination destination, String fileMapPath) {
        readOldFiles(destination, fileMapPath, previousFiles);
	}
    
    /**
     * Reads old files into the given Map with the previous CRC values
     * of the files. This allows a Map other than a writer's to be updated.
     * @param destination the destination of the write
     * @param fileMapPath a path within the destination to the file map or null
     * @param previousFiles the Map into which the file information will be read
     */
    public static void readOldFiles(FolderWriterDestination destination, String fileMapPath, Hashtable<String, Long> previousFiles) {
        // A missing file map, signalled by a null reader, leaves the map untouched. An IOException
        // is logged and not rethrown, so reading the old files never fails the export.
        BufferedReader in = null;
        try {
            Reader reader = destination.getReader(fileMapPath);
            if (reader ==null) {
                return;
            }
           in = new BufferedReader(reader);
            // Each line is "name<TAB>crc". A line with no tab, or with a CRC that does not parse,
            // maps to -1, which later forces a rewrite.
            String str, TAB = "\t";
            int tabIndex;

            while ((str = in.readLine()) != null) {
                tabIndex = str.indexOf(TAB);
                if (tabIndex == -1) {
                    previousFiles.put(str, new Long(-1));
                } else {
                    String fileName = str.substring(0,tabIndex);
                    long crc = -1;
                    try {
                        // The CRC is everything after the first tab, so a value like "a.png\t42"
                        // gives 42.
                        crc = Long.parseLong(str.substring(tabIndex+1,str.length()));
                    } catch (Exception ex) {}
                    previousFiles.put(fileName, new Long(crc));
                }
            }
            in.close();
        } catch (IOException ex) {
            ErrorManager.println(ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {}
            }
        }

    }

	/**
	 * Writes writtenFiles as "name<TAB>crc" lines, the format readOldFiles expects. The whole map
	 * is buffered in memory first, so the destination stream is opened only once the text is
	 * complete.
	 */
	public void writeWrittenFiles(FolderWriterDestination destination, String fileMapPath) 
			throws IOException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		// No charset is given, so the platform default encoding is used. readOldFiles depends on
		// the destination reader decoding it the same way.
		BufferedWriter out = new BufferedWriter(
				new OutputStreamWriter(byteStream));
		Enumeration<String> e = writtenFiles.keys();
		while(e.hasMoreElements()) {
			String key = e.nextElement();
			Long value = writtenFiles.get(key);
			out.write((key + "\t" + value.toString()));
			out.newLine();
		}
		out.close();
        byte [] bytes = byteStream.toByteArray();
		OutputStream fos = destination.getOutputStream(fileMapPath);
		fos.write(bytes);
		fos.close();
	}

    /**
     * Adds the warning.
     * @param warning a warning
     */
    protected void addWarning(final LocalizedString warning) {
        warnings.add(warning);
    }
    
    /**
     * Adds the warnings.
     * @param newWarnings new warnings
     */
    protected void addWarnings(final Collection<LocalizedString> newWarnings) {
        warnings.addAll(newWarnings);
    }
	/**
	 * Flushes the resources with a hash key representing the file name.
     * @param resourceTable maps String to ResourceWriter (directly)
     * @param masterTaskDescription master task to update with subtasks for
     *            each flush, may be null - a new task will be created and tracked
     * @param destination the destination
     * @param previousFiles maps String file names (possibly with forward slashes)
     *             to CRC (Long values). As each file is flushed to it's destination,
     *             it will be removed from this Map.
     * @param writtenFiles record of files flushed - this should be empty initially and after
     *            the completion of this method it will map the names of the flushed resources
     *            to their Long CRC values.
	 */
	protected void flushResourcesToFiles(
            Map<String, ResourceWriter> resourceTable, 
            TaskDescription masterTaskDescription, 
            FolderWriterDestination destination, 
            Hashtable<String,Long> previousFiles,
            Hashtable<String,Long> writtenFiles) {
        if (masterTaskDescription == null) {
            masterTaskDescription = new TaskDescription();
        }
        List<TaskDescription.SubTaskDescription> unusedSubtasks = new ArrayList<TaskDescription.SubTaskDescription>();
        int ctr = 0;
        // Each pass takes one entry and removes it, so the loop ends once every resource has been
        // handled. Subtasks are topped up so there is always one per remaining entry, and progress
        // can reflect what is left.
        while (!resourceTable.isEmpty()) {
            // Subtask ids come from ctr, which only increases, so no two subtasks share an id.
            // With 3 entries, ids 0, 1 and 2 are created on the first pass and none are added
            // later.
            while (unusedSubtasks.size() < resourceTable.size()) {
                unusedSubtasks.add(masterTaskDescription.createSubTask(ctr++));
            }
            TaskDescription.SubTaskDescription subtask = unusedSubtasks.remove(0);

			// The order of entries is whatever the map's key set iterator gives, so files may be
			// flushed in any order.
			String key = resourceTable.keySet().iterator().next();
            ResourceWriter value = resourceTable.get(key);
            
            resourceTable.remove(key);
            
            // This is an identity check against the shared constant. A place holder is removed
            // without being written or recorded in writtenFiles, so it also stays in
            // previousFiles.
            if (value == PLACE_HOLDER_WRITER) {
                // place holders have no content to write
                continue;
            }

            String resourceName = null;
            
            // Cancellation is checked before each real resource. handleCancellation throws, which
            // leaves the rest of the table unflushed and writtenFiles incomplete.
            if (subtask.isFinished() || subtask.isCancelled()
            		|| masterTaskDescription.isCancelled()) {
                handleCancellation();
            }
            subtask.setNote(getProgressNoteForResourceFlush(key));
            subtask.setIndeterminate(true);
            
            File resourceFile = null;
            try {
                long newCRC;
                boolean needToWrite = false;

                resourceName = key; 

                File cFile;
                // A FileResourceWriter already has a file on disk, so its CRC is taken directly.
                // Any other writer is first rendered into a temporary file so it can be measured
                // the same way.
                if (value instanceof FileResourceWriter) {
                    cFile = ((FileResourceWriter)value).getFile();
                }
                else {
                    // Write the value out to a temporary file
                    cFile = FileManager.createTempFile();
                    cFile.createNewFile();
                    FileOutputStream fout = new FileOutputStream(cFile);
                    value.outputResource(fout);
                    fout.close();

                }
                newCRC = MiscIO.getCRC(cFile);
                needToWrite = true;
                // Only a positive CRC is compared with the old map. A zero or negative CRC, like
                // the -1 used for unparsed entries, always counts as changed.
                if (newCRC > 0) {
                    if (previousFiles.get(resourceName) != null) {
                        long previousCRC = previousFiles.get(resourceName).longValue();
                        // For example, an old CRC of 12345 and a new CRC of 12345 means the file
                        // is not copied again.
                        needToWrite = (previousCRC == newCRC ? false : true); // if no CRC change, no need to write
                    }
                }

                // Place the file in the destination.
                if (needToWrite && cFile.exists() && cFile.length() > 0) {
                    destination.putFile(key.toString(), cFile, subtask);
                }
                
                // Regardless of if we needed to write or not, be sure to record the file for later
                // so we do not delete in the cleanup.
                writtenFiles.put(resourceName, new Long(newCRC));

                // If we had a previous file record for this, then delete it, since we found it in this pass
                if (previousFiles.containsKey(resourceName)) {
                    // Whatever is left in previousFiles after the loop are files that this export
                    // no longer produces.
                    previousFiles.remove(resourceName);
                }
            }
            catch(Exception ex) {
                // One failing resource is recorded and the loop goes on with the rest. The subtask
                // is still finished in the finally block.
                addNonFatalError(Strings.Get("HTMLWriter.MissingResourceMessage") + ": " + ex.getMessage(), ex);
            }
            finally {
                subtask.finish();
            }
            
            if (resourceFile != null && resourceFile.length() == 0) {
                resourceFile.delete();
            }
        }

	}
    
    protected String getProgressNoteForResourceFlush(String key) {
        return Strings.Get("HTMLWriter.WritingFile", key.toString());
    }
    
    public void handleCancellation() throws UserCancelledException {
        throw new UserCancelledException();
    }
}

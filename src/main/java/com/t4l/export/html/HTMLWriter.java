package com.t4l.export.html;

import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.export.AbstractExporter;
import com.t4l.export.Exportable;
import com.t4l.export.ExportableFilter;
import com.t4l.export.FolderWriterDestination;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Hyperlink;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * An HTML Writer handles exporting T4L files as HTML web pages.  It uses classes from the com.t4l.export.html package
 * to process T4L objects into HTML web pages, which are written to a FolderWriterDestination.
 */
public class HTMLWriter
        extends AbstractHTMLWriter
{
    FolderWriterDestination destination;

    /**
     * When true, write() opens the destination before writing and closes it afterwards.
     * Set this to false when several writes should share one session, so
     * that only the HTML page data is written out.
     */
    protected boolean openAndCloseSession = true;

    /**
     * Whether the destination already existed when writing started.
     */
    protected boolean preexisting = false;

    /**
     * Creates a new HTMLWriter that writes to the given destination.
     */
    public HTMLWriter(FolderWriterDestination destination, VisualCanvasSlideShowSettings settings) throws IOException
    {
        super(settings);
        this.destination = destination;
    }

    public void setOpenAndCloseSession(boolean openAndCloseSession)
    {
        this.openAndCloseSession = openAndCloseSession;
    }

    public boolean isWriting()
    {
        return destination.isInitialized();
    }

    /**
     * Replaces VisualTextBoxes with static images if they are not web-safe when
     * exported to HTML. Also records warnings for noncompatible hyperlinks in the VisualTextBox.
     */
    ExportableFilter htmlFilter = new ExportableFilter()
    {
        public Exportable filterExportable(Exportable exportable, AbstractExporter exporter)
        {
            // create a screenshot for a VisualTextBox that is not HTML compatible
            if (exportable instanceof VisualScrollPane)
            {
                VisualScrollPane vsp = (VisualScrollPane) exportable;
                if (vsp.getChildAt(0) instanceof VisualTextBox)
                {
                    VisualTextBox vtb = (VisualTextBox) vsp.getChildAt(0);
                    if (!HTMLExporter.isTextHTMLCompatible(vtb))
                    {
                        boolean removeLinks = false;
                        Hyperlink[] links = vtb.getLinks();
                        Hyperlink oneLink = null;
                        // Links of type 0 are ignored. If every typed link is equal, the single
                        // link is moved onto the image; two differing links raise a warning and
                        // drop all links.
                        for (int i = 0; i < links.length; i++)
                        {
                            if (links[i].getType() != 0)
                            {
                                if (oneLink == null)
                                {
                                    oneLink = links[i];
                                }
                                else if (!oneLink.equals(links[i]))
                                {
                                    oneLink = null;
                                    // If we have two links that do not match, use no links for textbox and take a screenshot of it.
                                    exporter.addWarning(new LocalizedString.Basic("htmlExport.nonWebsafeFont.warning"));
                                    removeLinks = true;
                                    break;
                                }
                            }
                        }
                        if (removeLinks)
                        {
                            // The pane is cloned before its link is cleared, so the exported
                            // document keeps its links and only the screenshot loses them.
                            vsp = (VisualScrollPane) vsp.cloneNode();
                            vtb = (VisualTextBox) vsp.getChildAt(0);
                            vtb.setLink(new Hyperlink());
                        }

                        Rectangle rect = vsp.getBounds().getBounds();

                        BufferedImage bi = new BufferedImage(rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g = bi.createGraphics();
                        g.setRenderingHints(MiscAWT.getQualityHints());
                        // Translating by the negative origin draws the pane at the image's
                        // top-left, so an image of exactly width by height holds it.
                        g.translate(-rect.x, -rect.y);
                        vsp.paint(g, false);
                        g.dispose();

                        VisualImage img = new VisualImage(bi);
                        img.setUntransformedBounds(rect);
                        if (oneLink != null)
                            img.setLink(oneLink);
                        return img;
                    }
                }

            }
            return exportable;
        }
    };

    /**
     * Writes each of the exported objects out as an HTML page to the destination,
     * along with the resources they need. Pages whose content is unchanged since the
     * last export are not rewritten, and files from the last export that are no longer
     * used are deleted.
     *
     * @return true if writing finished, false if the user cancelled
     * @throws Exception
     */

    public boolean write(VisualCanvas background, VisualCanvas foreground,
                         Exportable[] exportedObjects,
                         TaskDescription taskDescription) throws Exception
    {
        if (taskDescription == null)
            taskDescription = new TaskDescription();
        this.taskDescription = taskDescription;
        taskDescription.setNote(Strings.Get("HTMLWriter.publishing"));
        TaskDescription.SubTaskDescription setupSubtask = taskDescription.createSubTask();
        TaskDescription.SubTaskDescription tearDownSubtask = taskDescription.createSubTask();
        setupSubtask.setMaximum(exportedObjects.length);
        setupSubtask.setIndeterminate(false);
        setupSubtask.setNote(Strings.Get("HTMLWriter.StepWritePages"));

        try
        {
            // This must be read before open(), which may create the destination, or a cancel would
            // wrongly treat a fresh export as preexisting.
            preexisting = destination.destinationExists();
            if (openAndCloseSession)
            {
                destination.open();
            }

            // Read in old files
            readOldFiles(destination, "resources/site_files.map");

            // Make necessary folder structure
            destination.mkdir();
            destination.mkdir("resources");
            destination.mkdir("images");
            destination.mkdir("scripts");

            for (int a = 0; a < exportedObjects.length; a++)
            {
                // Update progress bar
                taskDescription.checkCancellation();
                setupSubtask.setProgress(a);

                // Get the page's filename
                String filename = HTMLUtils.getPreferredHTMLName(exportedObjects[a]);

                // If index url is null set first canvas as the index page
                if (destination.getIndexURL() == null)
                    destination.setIndexResourceName(filename);

                // Print Canvas in memory
                StringWriter htmlString = new StringWriter();
                BufferedWriter html = new BufferedWriter(htmlString);
                // Reset style output
                style.reset();
                // Reset javascript output
                javaScript.reset();
                VisualCanvas currentCanvas = null;
                if (exportedObjects[a] instanceof VisualCanvas)
                {
                    currentCanvas = (VisualCanvas) exportedObjects[a];
                }
                // The base URL is passed as a URI string, or null when the destination has none;
                // the URL extension is never null, an absent one becomes "".
                String baseURL = destination.getBaseURL() == null ? null : destination.getBaseURL().toURI().toString();
                String urlExtension = StringUtils.defaultString(destination.getURLExtension());
                HTMLExporter.HTMLExportContext context = new HTMLExporter.HTMLExportContext(html, "", rm, style,
                        javaScript, baseURL, urlExtension, currentCanvas, background,
                        foreground, settings == null ? null : settings.getDimensions());

                HTMLExporter exporter = new HTMLExporter();
                exporter.setFilter(htmlFilter);
                exporter.export(exportedObjects[a], context);
                addWarnings(exporter.getWarnings());
                exporter.processErrors(this);

                // Print Page and calculate CRC
                StringWriter finalPage = new StringWriter();
                BufferedWriter finalWriter = new BufferedWriter(finalPage);
                writePage(finalWriter, exportedObjects[a], context, htmlString);
                finalWriter.close();

                // Determines if page has changed with CRC
                byte[] pbytes = finalPage.toString().getBytes();
                long pageCRC = MiscIO.getCRC(new ByteArrayInputStream(pbytes));
                boolean needToWrite = true;
                // A CRC of zero or less, or a page absent from the last export's map, always
                // counts as changed; only a matching positive CRC skips the write.
                if (pageCRC > 0 && (previousFiles.get(filename)) != null)
                {
                    long previousCRC = previousFiles.get(filename);
                    needToWrite = previousCRC != pageCRC;
                }

                // Write page if it differs from the last export
                if (needToWrite)
                {
                    OutputStream fileOut = destination.getOutputStream(filename);
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(fileOut));
                    writer.write(finalPage.toString());
                    writer.close();
                }
                finalPage.close();

                // Add page  to list used for making map
                writtenFiles.put(filename, new Long(pageCRC));

                // Remove file from previousFiles
                if (previousFiles.containsKey(filename))
                    previousFiles.remove(filename);
            }

            // Resources are flushed before the map is written, so resource entries reach
            // writtenFiles and leave previousFiles before either is used below.
            flushResources();
            taskDescription.checkCancellation();
            tearDownSubtask.setMaximum(exportedObjects.length);
            tearDownSubtask.setNote(Strings.Get("HTMLWriter.StepTearDown"));
            tearDownSubtask.setIndeterminate(true);
            writeWrittenFiles(destination, "resources/site_files.map");

            // Delete files that now no longer exist
            Enumeration pe = previousFiles.keys();
            while (pe.hasMoreElements())
            {
                String key = (String) pe.nextElement();
                destination.delete(key);
            }

            if (openAndCloseSession)
            {
                destination.close();
            }
            return true;
        }
        catch (UserCancelledException uce)
        {
            if (openAndCloseSession && destination != null)
            {
                if (preexisting)
                {
                    if (destination instanceof LocationFolderWriterDestination && ((LocationFolderWriterDestination) destination).getRoot() instanceof K12ShareProjectLocation)
                    {
                        K12ShareProjectLocation k12ShareLocation = (K12ShareProjectLocation) ((LocationFolderWriterDestination) destination).getRoot();
                        k12ShareLocation.getConnection().cancelSaveSession(k12ShareLocation.getProject());
                    }
                }
                else
                {
                    // Passing null deletes the whole destination rather than one file, which is
                    // only done when it did not exist before writing began.
                    destination.delete(null);
                }
            }
            return false;
        }
    }

    /**
     * Writes out the resources collected so far.
     */
    public void flushResources() throws IOException
    {
        Map<String, ResourceWriter> resourceTable = ((HTMLResourceManager) rm).getResourceTable();
        flushResourcesToFiles(resourceTable, taskDescription, destination, previousFiles, writtenFiles);
    }

    /**
     * Returns an empty string.
     */
    protected String getSavedFromString()
    {
        return "";
    }

    public URL getIndexURL()
    {
        return destination.getIndexURL();
    }

    /**
     * Returns the destination for this writer.
     */
    public FolderWriterDestination getDestination()
    {
        return destination;
    }

    /**
     * If this export was cancelled then we must delete data associated with the project
     */
    @Override
    public void handleCancellation() throws UserCancelledException
    {
        try
        {
            if (destination instanceof LocationFolderWriterDestination)
            {
                LocationFolderWriterDestination lfwd = (LocationFolderWriterDestination) destination;
                IOLocation root = lfwd.getRoot();
                if (root instanceof K12ShareProjectLocation)
                {
                    K12ShareProjectLocation projectLocation = (K12ShareProjectLocation) root;
                    // Only K12Share projects have their save session committed before the project
                    // is closed and deleted; other locations are closed and their root deleted.
                    K12ShareLocation parent = (K12ShareLocation) projectLocation.getParent();
                    parent.getConnection().commitSaveSession(projectLocation.getProject());
                    parent.getConnection().closeProject(projectLocation.getProject());
                    parent.getConnection().deleteProject(projectLocation.getProject());
                }
                else
                {
                    destination.close();
                    lfwd.getRoot().delete();
                }
            }
        }
        catch (ClassCastException cce)
        {
            ErrorManager.println(cce);
            try
            {
                destination.close();
            }
            catch (IOException e)
            {
                ErrorManager.println(e);
            }
        }
        catch (IOException e)
        {
            ErrorManager.println(e);
        }
        finally
        {
            super.handleCancellation();
        }
    }
}

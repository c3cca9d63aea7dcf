/*
 * Presents one online share project as a directory-like location under a parent share location,
 * either wrapping an existing Project or holding only a name until the project is created. While
 * no project exists, the explicit name, extension and default flag stand in for the project's
 * values. createOnline turns those explicit values into a real project through the connection and
 * then clears them, so later reads come from the project. Writes go through createOutputStream or
 * putFile, which create the project first and then delegate to a child file location with the same
 * name. Thumbnails, paths, URLs and a cached metadata file are derived from the project's fields.
 */
package com.t4l.io.location.cloud;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.error.ErrorManager;
import com.t4l.export.AbstractExportWriter;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.export.MyK12ShareLocationBrowserUI;
import com.t4l.image.ImageUtilities;
import com.t4l.image.thumbnail.Thumbnail;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.IOLocation;
import com.t4l.net.AuthenticatingURL;
import com.t4l.online.Project;
import com.t4l.online.User;
import com.t4l.swing.TaskDescription;
import com.t4l.util.ObservableList;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Hashtable;

public class K12ShareProjectLocation extends K12ShareLocation
{
    public static final String PREFIX = "k12share:";
    
    /**
     * Shared icons loaded once per class; getThumbnail picks one of them by the project's
     * extension and scales it to the requested size.
     */
    private static final BufferedImage htmlIcon = ImageUtilities.createBufferedImage(
            K12ShareProjectLocation.class.getResource("resources/chooserK12shareHTML.png"));
    private static final BufferedImage swfIcon = ImageUtilities.createBufferedImage(
            K12ShareProjectLocation.class.getResource("resources/chooserK12shareSWF.png"));
    private static final BufferedImage pdfIcon = ImageUtilities.createBufferedImage(
            K12ShareProjectLocation.class.getResource("resources/chooserK12sharePDF.png"));
    private static final BufferedImage movIcon = ImageUtilities.createBufferedImage(
            K12ShareProjectLocation.class.getResource("resources/chooserK12shareMOV.png"));
    private static final BufferedImage defaultProjectOverlay = ImageUtilities.createBufferedImage(
            Tech4Learning.class.getResource("swing/library/resources/iconMediaServer18.png"));

     /**
      * Values used by getExtension and isDefault when neither an explicit value nor a project is
      * available.
      */
     private final static String DEFAULT_EXTENSION = "share.html";
     private final static boolean DEFAULT_IS_DEFAULT = false;
     
    private final K12ShareLocation parent;
    private Project project;
    /**
     * These explicit values take precedence over the project's own values until createOnline
     * clears them.
     */
    private String explicitName = null;
    private String explicitExtension = null;
    private Boolean explicitIsDefault = null;
    private boolean usePrefix = false;
    /**
     * Cached result of getMetaChild; it stays null until a metadata file downloads and passes its
     * CRC check.
     */
    private IOLocation metaChild;
   
    public K12ShareProjectLocation(K12ShareLocation parent, Project directoryEntry)
    {
        super(parent.getConnection());
        this.parent = parent;
        this.project = directoryEntry;
    }
    
    /**
     * Builds a location for a project that does not exist yet, so exists() is false until
     * createOnline or mkdir runs.
     */
    public K12ShareProjectLocation(K12ShareLocation parent, String name)
    {
        super(parent.getConnection());
        this.parent = parent;
        this.project = null;
        this.explicitName = name;
    }
    
    @Override
    protected boolean isDirectoryThumbnailSupported()
    {
        return true;
    }
    
    public BufferedImage getThumbnail(Dimension size, Cancellable cancellable)
    {
        BufferedImage scaled;
        // Starts with the HTML icon, which is what a null project, a null extension or a failed
        // preview download all end up showing.
        BufferedImage icon = htmlIcon;
        
        if (project != null && project.getExtension() != null)
        {
            if (project.getExtension().endsWith(".swf"))
            {
                icon = swfIcon;
            }
            else if (project.getExtension().endsWith(".pdf"))
            {
                icon = pdfIcon;
            }
            else if (project.getExtension().endsWith(".mov"))
            {
                icon = movIcon;
            }
            else if (project.getExtension().contains(".native"))
            {
                Image urlImage;
                try
                {
                    // Native projects provide a preview image next to the published project:
                    User user = parent.getConnection().getUser();
                    // The preview image sits beside the published project, so its address is the
                    // public URL with "/preview.png" appended and the user's auth key added.
                    String urlString = MyK12ShareLocationBrowserUI.addAuthKey(user, project.getPublicURL() + "/preview.png");
                    urlImage = ImageUtilities.createImage(
                            MiscIO.download(new AuthenticatingURL(urlString), null, false), "png");
                    if (urlImage != null)
                    {
                        icon = ImageUtilities.createBufferedImage(urlImage);
                        // Any IO or URI error below leaves the HTML icon in place rather than
                        // failing the thumbnail.
                        icon = FileLocation.Border.create(icon, new Dimension(icon.getWidth(), icon.getHeight()));
                    }
                }
                catch (IOException ex)
                {
                    ex.printStackTrace();
                }
                catch(URISyntaxException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        
        // The default-project badge is drawn after scaling, so it is always 18 by 18 pixels at
        // offset 2,2 whatever the requested size.
        scaled = Thumbnail.Plain.create(icon, size);
        
        if (project != null && project.isDefault())
        {
            Graphics2D g = (Graphics2D)scaled.getGraphics();
            g.drawImage(defaultProjectOverlay, 2, 2, 18, 18, null);
            g.dispose();
        }
        
        return scaled;
    }
    
    public InputStream createInputStream() throws IOException
    {
        return null;
    }
    
    public OutputStream createOutputStream() throws IOException
    {
        // Creating the project first means the child below is named after the project title, since
        // createOnline clears explicitName.
        createOnline();
        
        return getChild(getName()).createOutputStream();
    }
    
    public void putFile(File file, TaskDescription taskDescription) throws IOException
    {
        createOnline();
        
        K12ShareProjectFileLocation child = (K12ShareProjectFileLocation)getChild(getName());
        child.putFile(file, taskDescription);
    }
    
    public void delete()
    {
        //TODO: delete not supported.
    }
    
    public boolean exists()
    {
        return project != null;
    }
    
    public IOLocation getChild(String name) throws IOException
    {
        return new K12ShareProjectFileLocation(this, name);
    }
    
    public long getModificationDate()
    {
        // Falls back to the current time when there is no project or its date text is not a
        // number.
        long modDate = System.currentTimeMillis();
        
        if (project != null)
        {
            try
            {
                modDate = Long.parseLong(project.getDateLastModified());
                // For example, a stored value of 1500 seconds becomes 1,500,000 milliseconds.
                modDate *= 1000; // Move date from unit of seconds to unit of milliseconds!
            }
            catch (NumberFormatException nfe)
            {}
        }
        
        return modDate;
    }
    
    public String getName()
    {
        // Explicit name wins, then the project's title; a location with neither returns null.
        if (explicitName != null)
        {
            return explicitName;
        }
        if (exists())
        {
            return project.getTitle();
        }
        return null;
    }
    
    public IOLocation getParent()
    {
        return parent;
    }
    
    public IOLocation getMetaChild()
    {
        // If the filemap for this site contains the URL meta.xml, then we can recompose the main
        // metadata from that:
        if (metaChild == null)
        {
            LocationFolderWriterDestination source = new LocationFolderWriterDestination(this);
            Hashtable<String, Long> fileMap = new Hashtable<String, Long>();
            // Reads the site's file map, which pairs each resource name with the CRC of its
            // content.
            AbstractExportWriter.readOldFiles(source, "document/site_files.map", fileMap);
            for (String resourceName : fileMap.keySet())
            {
                // A match at index 0 is skipped, because only positions greater than 0 count as
                // found.
                if (resourceName.indexOf("meta.xml") > 0)
                {
                    String rootName = MiscIO.getFileNameWithoutSuffix(resourceName);
                    String suffix = "";
                    // The suffix keeps its dot, so "x/meta.xml" gives ".xml" for the temporary
                    // file.
                    if (resourceName.lastIndexOf(".") > 0) 
                    {
                        suffix = resourceName.substring(resourceName.lastIndexOf("."), resourceName.length());
                    }
                    try
                    {
                        File tempFile = FileManager.createTempFile(-1, null, rootName, suffix, true);
                        MiscIO.readFileFromInputStream(tempFile,
                                source.getChildLocation(resourceName).createInputStream(), -1, suffix);
                        long crc = MiscIO.getCRC(tempFile);
                        // The downloaded copy is kept only if its CRC equals the mapped value; on
                        // a mismatch the thrown IOException is reported and the loop tries the
                        // next entry.
                        if (crc == fileMap.get(resourceName))
                        {
                            metaChild = new FileLocation(tempFile);
                        }
                        else throw new IOException("The file download failed verification");
                        // Stops after the first verified metadata file.
                        break;
                    }
                    catch (IOException e)
                    {
                        ErrorManager.catchError(null, e);
                    }
                }
            }
        }
        return metaChild;
    }
    
    public void setUsePrefix(boolean usePrefix)
    {
        this.usePrefix = usePrefix;
    }
    
    public String getPath()
    {
        return getPath(usePrefix);
    }
    
    /**
     * The path is the parent's path followed directly by the name, and the flag adds the
     * "k12share:" prefix; if getParentPath returned "P" and the title were "T", the prefixed
     * result would be "k12share:PT".
     */
    public String getPath(boolean usePrefix)
    {
        String name = "";
        if (project != null)
        {
            name = project.getTitle();
        }
        else name = explicitName;
        
        String path = getParentPath() + name;
        
        if (usePrefix) path = PREFIX + path;
        
        return path;
    }
    
    public URL getURL()
    {
        // The auth key is added only when prefixed paths are turned off.
        return getURL(!usePrefix);
    }
    
    public URL getURL(boolean includeAuthKey)
    {
        if (project == null)
        {
            return null;
        }
        try
        {
            String url = project.getPublicURL();
            // A trailing slash is ensured before the query, so a public URL ending in "proj"
            // becomes "proj/?authKey=" followed by the key.
            if (!url.endsWith("/"))
            {
                url += "/";
            }
            // Append the user's public key so the project can be opened directly:
            if (includeAuthKey)
            {
                try
                {
                    User user = parent.getConnection().getUser();
                    
                    url += "?authKey=" + user.getPublicKey();
                }
                catch (IOException e)
                {
                    // If the user cannot be fetched, the URL is still returned, just without the
                    // key.
                    e.printStackTrace();
                }
            }
            return new URL(url);
        }
        catch (MalformedURLException ex1)
        {
            ex1.printStackTrace();
        }
        return null;
    }
    
    public boolean isAlias()
    {
        return false;
    }
    
    public boolean isDirectory()
    {
        return true;
    }
    
    public boolean isNavigable()
    {
        return false;
    }
    
    public boolean isHidden()
    {
        return false;
    }
    
    public boolean isSearchable()
    {
        return false;
    }
    
    public long length()
    {
        return 0;
    }
    
    public void mkdir() throws IOException
    {
        // Existing projects are left as they are; otherwise the project is created online.
        if (!exists())
        {
            createOnline();
        }
    }
    
    public void createOnline() throws IOException
    {
        if (exists())
        {
            return;
        }
        // The explicit values still apply here because project is null; once the new project is
        // stored they are cleared so the getters read from it.
        Project newProject = getConnection().createProject(explicitName, getExtension(), isDefault());
        project = newProject;
        explicitName = null;
        explicitIsDefault = null;
        explicitExtension = null;
    }
    
    public IOLocation setName(String s) throws IOException
    {
        throw new IOException("Cannot setName on K12ShareProjectLocation: Operation not supported");
    }
    
    protected void listChildren2(ObservableList<IOLocation> destination, Cancellable cancellable)
    {
        //TODO: listChildren2 not implemented.
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    // Specific code to K12ShareProjectLocation:
    ////////////////////////////////////////////////////////////////////////////////////////////
    
    public Project getProject()
    {
        return project;
    }
    
    /**
     * Only recorded locally; it reaches the server only when createOnline creates the project.
     */
    public void setDefault(boolean isDefault)
    {
        explicitIsDefault = isDefault;
    }
    
    public boolean isDefault()
    {
        if (explicitIsDefault != null)
        {
            return explicitIsDefault;
        }
        if (exists())
        {
            return project.isDefault();
        }
        return false;
    }

    public void setExtension(String newExtension)
    {
        explicitExtension = newExtension;
    }

    public String getExtension()
    {
        if (explicitExtension != null)
        {
            return explicitExtension;
        }
        if (exists())
        {
            // On Windows, projects whose extension contains "mov" report the MIME subtype instead,
            // e.g. "video/quicktime" gives "quicktime"; the looked-up type is cached on the
            // project.
            if(project.getExtension().indexOf("mov") > -1 && OSTricks.usingWindows)
            {
                String tempext = "unknown";
                try
                {
                    String mimetype = project.getMimeType();
                    if(mimetype == null)
                    {
                        mimetype = MiscIO.getMimeType(getURL().toString(), false);
                        project.setMimeType(mimetype);
                    }
                    if(mimetype.lastIndexOf("/") > -1)
                    {
                        tempext = mimetype.substring(mimetype.lastIndexOf("/") + 1);                    
                    }
                }
                catch(Exception e)
                {                    
                }
                // Any failure while finding the MIME type leaves "unknown" as the result.
                return tempext;
            }
            else
            {
                return project.getExtension();
            }
        }
        return DEFAULT_EXTENSION;
    }
    
    public boolean equals(Object other)
    {
        if(this == other)
        {
            return true;
        }
        if(!(other instanceof K12ShareProjectLocation))
        {
            return false;
        }
        // Both sides use the prefixed path, so the usePrefix setting of either object does not
        // affect equality.
        String path1 = getPath(true);
        String path2 = ((K12ShareProjectLocation)other).getPath(true);
        return path1.equals(path2);        
    }
    
    public int hashCode()
    {
        // hashCode uses the prefixed path, the same one equals compares, so equal objects hash
        // alike whatever usePrefix is set to.
        return getPath(true).hashCode();
    }
    
    public String toString()
    {
        return getName();
    }
}

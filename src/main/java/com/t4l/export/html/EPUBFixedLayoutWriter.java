/*
 * Builds a fixed-layout EPUB book out of exported canvases. Each canvas becomes a page in one of
 * two ways: as a flattened image page, or as exported HTML content with its own page script.
 * Either way, a template file is filled in by token replacement. write() runs the steps in order:
 * pages, stylesheet, scripts, meta-info, then flushing every queued resource to the destination;
 * on user cancellation it cancels the save session or deletes the output. Page writing leaves
 * state that later steps read: author names in studentNames, per-page scripts in
 * additionalScripts, and the current canvas size in settings.
 */
package com.t4l.export.html;

import com.t4l.Application;
import com.t4l.UserCancelledException;
import com.t4l.doc.writer.StringResourceWriter;
import com.t4l.error.ErrorManager;
import com.t4l.export.Exportable;
import com.t4l.export.ExportableFilter;
import com.t4l.export.FolderWriterDestination;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.html.HTMLUtils;
import com.t4l.i18n.LocalizedString;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FindReplaceResourceWriter;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.TaskDescription;
import com.t4l.transition.DefaultTransitions;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualTextBox;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class EPUBFixedLayoutWriter extends AbstractHTMLSlideshowWriter
{
	/**
	 * Folder prefixes used inside the book; getProgressNoteForResourceFlush strips the first two
	 * from resource keys before showing progress.
	 */
	public static final String OEBPS = "OEBPS/";
	public static final String META_INF = "META-INF/";
	public static final String BOOK_IMAGES = "OEBPS/images/";
	public static final String BOOK_SOUNDS = "OEBPS/sounds/";
	
	/**
	 * Sorted, duplicate-free author names collected while pages are written, and passed to the
	 * package document in writeMetaInfo.
	 */
	private TreeSet<String> studentNames       = new TreeSet<String>();
    /**
     * When true every page is flattened; when false, only the first page is flattened, and only if
     * createCover is set.
     */
    private boolean         flattenPages       = true;
    private boolean         createCover        = false;
    /**
     * Maps generated script names to script text, filled by writePage and turned into resources by
     * writeScripts.
     */
    private HashMap<String, String> additionalScripts = new HashMap<String, String>();

    public EPUBFixedLayoutWriter(FolderWriterDestination destination, ExportableFilter filter,
    		VisualCanvasSlideShowSettings vcsss, boolean flattenPages, boolean createCover) throws IOException
    {
        super(destination, vcsss);
        setFilter(filter);
        
        this.flattenPages = flattenPages;
        this.createCover = createCover;
    }

    @Override
    protected JavaScriptManager getJavaScriptManager()
    {
        return new JavaScriptManager(rm);
    }

    @Override
    protected ResourceManager createResourceManager()
    {
        // Each file type is paired with a book folder: images and sounds get their own OEBPS
        // subfolders, xml goes under META-INF, and the "*" entry maps to OEBPS/.
        EPUBResourceManager resourceManager = new EPUBResourceManager();
        resourceManager.addTypeFilter("jpg", BOOK_IMAGES);
        resourceManager.addTypeFilter("jpeg", BOOK_IMAGES);
        resourceManager.addTypeFilter("gif", BOOK_IMAGES);
        resourceManager.addTypeFilter("png", BOOK_IMAGES);
        resourceManager.addTypeFilter("wav", BOOK_SOUNDS);
        resourceManager.addTypeFilter("mp3", BOOK_SOUNDS);
        resourceManager.addTypeFilter("xml", META_INF);
        resourceManager.addTypeFilter("*", OEBPS);
        resourceManager.setRootDirectoryForContent(OEBPS);
        return resourceManager;
    }

    @Override
    public boolean write(VisualCanvas background, VisualCanvas foreground, Exportable[] exportedObjects, TaskDescription taskDescription) throws Exception
    {
        // A null task description is replaced so the progress and cancellation calls below need no
        // null checks.
        if (taskDescription == null)
        {
            taskDescription = new TaskDescription();
        }
        this.taskDescription = taskDescription;
        taskDescription.setNote(Strings.Get("EPUBWriter.publishing"));
        TaskDescription.SubTaskDescription setupSubtask = taskDescription.createSubTask();
        // Setup tracks one step per exported object; the tear-down subtask is only configured
        // after the pages are done.
        TaskDescription.SubTaskDescription tearDownSubtask = taskDescription.createSubTask();
        setupSubtask.setMaximum(exportedObjects.length);
        setupSubtask.setIndeterminate(false);
        setupSubtask.setNote(Strings.Get("HTMLWriter.StepWritePages"));

        try
        {
            // Recorded before opening, because cancellation handling uses it to choose between
            // cancelling a save session and deleting the output.
            preexisting = destination.destinationExists();
            if (openAndCloseSession)
            {
                destination.open();
            }
            // Pages must be written first: they fill studentNames, additionalScripts and the book
            // size in settings, which writeCSS, writeScripts and writeMetaInfo read.
            // flushResources then writes everything queued in rm.
            writePages(background, foreground, exportedObjects, setupSubtask);
            writeCSS();
            writeScripts();
            writeMetaInfo();
            flushResources();
            // Last chance to cancel before the session is closed; a cancel here still reaches the
            // cleanup below.
            taskDescription.checkCancellation();

            // tear-down
            tearDownSubtask.setMaximum(exportedObjects.length);
            tearDownSubtask.setNote(Strings.Get("HTMLWriter.StepTearDown"));
            tearDownSubtask.setIndeterminate(true);
            if (openAndCloseSession)
            {
                destination.close();
            }
        } catch (UserCancelledException uce)
        {
            if (openAndCloseSession && destination != null)
            {
                if (preexisting)
                {
                    // For an output that already existed under a K12ShareProjectLocation root, the
                    // project's save session is cancelled instead of deleting anything.
                    if (destination instanceof LocationFolderWriterDestination &&
                            ((LocationFolderWriterDestination) destination).getRoot() instanceof K12ShareProjectLocation)
                    {
                        K12ShareProjectLocation k12ShareLocation = (K12ShareProjectLocation) ((LocationFolderWriterDestination) destination).getRoot();
                        k12ShareLocation.getConnection().cancelSaveSession(k12ShareLocation.getProject());
                    }
                } else
                {
                    // The destination did not exist before this export, so everything created is
                    // removed.
                    destination.delete(null); //cancelled export, so remove the folders
                }
            }
            // Only a user cancellation returns false; any other exception propagates to the
            // caller.
            return false;
        }
        return true;
    }

    @Override
    protected String getDefaultResourceSourceFolder()
    {
        return "resources/epub/";
    }

    @Override
    protected String getProgressNoteForResourceFlush(String key)
    {
        // For example, "OEBPS/images/a.png" is shown as "images/a.png" and
        // "META-INF/container.xml" as "container.xml".
        key = key.replace(META_INF, "");
        key = key.replace(OEBPS, "");
        return super.getProgressNoteForResourceFlush(key);
    }

    private void writePages(VisualCanvas background,
            VisualCanvas foreground, 
            Exportable[] exportedObjects,
            TaskDescription setupSubtask) throws IOException,
            URISyntaxException
    {
        for (int exportedObjectIndex = 0; exportedObjectIndex < exportedObjects.length; exportedObjectIndex++)
        {
            // write() sets taskDescription before calling here, so cancellation is checked once
            // per exported object.
            if (taskDescription != null)
            {
                taskDescription.checkCancellation();
                setupSubtask.setProgress(exportedObjectIndex);
            }
            String fileName = HTMLUtils.getPreferredHTMLName(exportedObjects[exportedObjectIndex]); 
            // The first page's file name becomes the index resource when the destination has none
            // yet.
            if (destination.getIndexURL() == null)
            {
            	destination.setIndexResourceName(fileName);
            }
            VisualCanvas currentCanvas = null;
            // Exportables that are not canvases get a file name but produce no page.
            if(exportedObjects[exportedObjectIndex] instanceof VisualCanvas)
            {
                currentCanvas = (VisualCanvas) exportedObjects[exportedObjectIndex];
            }
            if (currentCanvas != null)
            {
            	// The author comes from the canvas's name text box, else from the group's creator
            	// metadata; null or empty names are skipped.
            	VisualTextBox nameTB = VisualTextBox.getNameTextBox(currentCanvas,false);
            	String name = null;
            	if(nameTB!= null){
            		name = nameTB.getText();
            	}
            	else
            	{
            		VisualCanvasGroup vcg = currentCanvas.getCanvasGroup();
            		name = (String)vcg.getValue(HTMLUtils.METATAG_CREATOR_KEY);
            	}              
            	if(name != null && !name.isEmpty()){
            		studentNames.add(name);
            	}
            	
                // A missing base URL stays null, and defaultString turns a null URL extension into
                // "".
                String baseURL = destination.getBaseURL() == null ? null
                        : destination.getBaseURL().toURI().toString();
                String urlExtension = StringUtils.defaultString(destination.getURLExtension());
                
                //Export the page content into a String buffer and write that buffer as out to the resource path
                Dimension preferredSize = new Dimension(currentCanvas.getWidth(), currentCanvas.getHeight());
                // Settings are overwritten with each canvas's size. getBookDimensions reads them,
                // so each page uses its own canvas size, while writeCSS, which runs after the
                // loop, uses the last canvas's size.
                settings.setWidth(preferredSize.width);
                settings.setHeight(preferredSize.height);
                // The exporter writes the page body into this in-memory buffer, and writePage
                // later pastes its text into the page template.
                StringWriter htmlStringWriter = new StringWriter();
                BufferedWriter htmlWriter = new BufferedWriter(htmlStringWriter);
                HTMLExporter.HTMLExportContext context = new HTMLExporter.HTMLExportContext(htmlWriter, "", rm, style, javaScript, baseURL, urlExtension,
                        currentCanvas,
                        background,
                        foreground,
                        preferredSize);
                // Checked only at index 1, so the warning is added at most once and only when
                // there is a second exported object, if a transition other than NoTransition is
                // set.
                if (exportedObjectIndex == 1 && !settings.getTransitionName().equals(
                        DefaultTransitions.NoTransition))
                {
                    addWarning(new LocalizedString.Basic("HTMLExportSlideshow.Warning.PageTransitions"));
                }
                if(flattenPages){
                	writeFlattenedPage(currentCanvas, context, fileName);
                }
                else{
                	// Without createCover, a preview of the first page, bounded by 200x200, is
                	// stored as "cover.jpg"; any failure is logged and the export goes on.
                	if (exportedObjectIndex == 0 && !createCover)
                	{

                		try
                		{
                			BufferedImage thumbnail = currentCanvas.createPreviewImage(new Dimension(200, 200));
                			ByteArrayOutputStream out = new ByteArrayOutputStream();
                			ImageUtilities.writeJPEG(thumbnail, out);
                			out.close();
                			final byte[] imageData = out.toByteArray();                			
                			rm.addUniqueResource("cover.jpg", new ResourceWriter(){								
                				public boolean isComparable()
                				{
                					return false;
                				}								
                				public void outputResource(OutputStream out) throws IOException
                				{
                					out.write(imageData);
                				}
                			});
                		}
                		catch (Throwable t)
                		{
                			ErrorManager.println(t);
                		}
                	}
                	// With createCover, the first page is flattened to serve as the cover even in
                	// non-flattened mode; every other page goes through writePage.
                	if (exportedObjectIndex == 0 && createCover)
                	{
                		writeFlattenedPage(currentCanvas, context, fileName);
                	}
                	else{
                		writePage(currentCanvas, context, fileName, htmlStringWriter);
                	}
                }
            }
        }
    }
    
    private void writePage(VisualCanvas currentCanvas, HTMLExporter.HTMLExportContext context, String fileName, StringWriter htmlString)
            throws IOException
    {
        HTMLEPUBExporter exporter = new HTMLEPUBExporter();
        exporter.setFilter(htmlFilter);
        // The export writes into context.writer, which wraps htmlString; flushing and closing it
        // moves the buffered text into htmlString before it is read below.
        exporter.export(currentCanvas, context);
        addWarnings(exporter.getWarnings());
        exporter.processErrors(this);
        context.writer.flush();
        context.writer.close();
        
        Dimension bookDimensions = getBookDimensions();
        // The script built up during this page's export is stored as its own resource, then reset
        // so the next page starts empty.
        javaScript.setScaling(bookDimensions.width,bookDimensions.height,0);
        String additionalScript = javaScript.getScript();
        // The suffix is the map size before insertion, so names run additionaljavascript0.js,
        // additionaljavascript1.js and so on, one per page.
        String additionalScriptResourceName = "additionaljavascript" + additionalScripts.size() + ".js";
        additionalScripts.put(additionalScriptResourceName, additionalScript);
        javaScript.reset();
        
    	// Each bracketed token in the template is replaced with its value; here the body token
    	// receives the exported HTML, and the scripts token receives the include tags.
    	HashMap<String, String> keysAndReplacementsMap = new HashMap<String, String>();
    	keysAndReplacementsMap.put("[T4L_PROJECT_NAME]", getTitle());
    	keysAndReplacementsMap.put("[T4L_PAGE_WIDTH]", String.valueOf(bookDimensions.width));
    	keysAndReplacementsMap.put("[T4L_PAGE_HEIGHT]", String.valueOf(bookDimensions.height));
    	keysAndReplacementsMap.put("[T4L_BODY_CONTENT]", htmlString.toString());
    	keysAndReplacementsMap.put("[T4L_SCRIPTS]", getJavascriptIncludes(additionalScriptResourceName));
		FindReplaceResourceWriter resourceWriter = new FindReplaceResourceWriter("export/html/resources/epub/index-fixed-layout.html", keysAndReplacementsMap);
		((EPUBResourceManager) rm).addResource(fileName, resourceWriter, currentCanvas.getName());
    }
    private void writeFlattenedPage(VisualCanvas currentCanvas, HTMLExporter.HTMLExportContext context, String fileName){
    	HTMLFlattenedSlideshowExporter exporter = new HTMLFlattenedSlideshowExporter();
    	exporter.setFilter(getFilter());
    	exporter.export(currentCanvas, context);
    	addWarnings(exporter.getWarnings());
    	exporter.processErrors(this);
    	
    	// The flattened exporter reports the page image's name and an optional page sound.
    	String canvasURL = exporter.getPageName();
    	String pageSound = exporter.getPageSound();
    	String soundMime = (pageSound != null) ? ((EPUBResourceManager) rm).getMimeTypeForResource(pageSound) : null;
    	String pageAudioTag = "";
    	
    	// A sound with no registered mime type only produces a warning; in that case, and when
    	// there is no sound, the audio token is replaced with "".
    	if (pageSound != null && soundMime == null)
    	{
    		addWarning(new LocalizedString.Trivial("No mime type registered for resource: " + pageSound));
    	}
    	else if (pageSound != null)
    	{
    		pageAudioTag = "" +
    				"\t\t<!--Page Audio-->" + "\n" +
    				"\t\t<audio controls=\"controls\">" + "\n" +
    				"\t\t    <source src=\"" + pageSound + "\" type=\"" + soundMime + "\"/>" + "\n" +
    				"            Audio file for " + currentCanvas.getName() + "\t\t" +
    				"</audio>";
    	}

    	Dimension bookDimensions = getBookDimensions();

    	HashMap<String, String> keysAndReplacementsMap = new HashMap<String, String>();
    	keysAndReplacementsMap.put("[T4L_PROJECT_NAME]", getTitle());
    	keysAndReplacementsMap.put("[T4L_PAGE_WIDTH]", String.valueOf(bookDimensions.width));
    	keysAndReplacementsMap.put("[T4L_PAGE_HEIGHT]", String.valueOf(bookDimensions.height));
    	keysAndReplacementsMap.put("[T4L_CANVAS_IMAGE]", canvasURL);
    	keysAndReplacementsMap.put("[T4L_CANVAS_DESCRIPTION]", currentCanvas.getName());
    	keysAndReplacementsMap.put("[T4L_PAGE_AUDIO]", pageAudioTag);
		FindReplaceResourceWriter resourceWriter = new FindReplaceResourceWriter("export/html/resources/epub/index-fixed-layout-flattened.html", keysAndReplacementsMap);
		((EPUBResourceManager) rm).addResource(fileName, resourceWriter, currentCanvas.getName());
    }

	private String getTitle()
	{
		// With no title page text, the title falls back to the application name plus " ePub".
		String projectTitle = settings.getHtmlTitlePageText();
		if (projectTitle == null)
		{
			projectTitle = Application.getApplicationName() + " ePub";
		}
		return projectTitle;
	}

	private Dimension getBookDimensions()
	{
		Dimension d = new Dimension(settings.getWidth(),settings.getHeight());
		return d;		
	}
    
    private void writeCSS()
    {
        Dimension bookDimensions = getBookDimensions();
        // For a 1024x768 book this gives "margin: 0px 0px 0px 0px; width: 1024px; height: 768px;".
        String innerBodyString = "margin: 0px 0px 0px 0px; width: " + bookDimensions.width + "px; height: " + bookDimensions.height +"px;";
        String bodyString = "body { " + innerBodyString + " }";
        
        // For a 1024x768 book the audio bar is 256px wide, 384px from the left (512 - 128) and
        // 718px from the top (768 - 50).
        int audioWidth = bookDimensions.width/4;
        int audioLeft = bookDimensions.width/2 - audioWidth/2;
        int audioTop = bookDimensions.height - 50;
        String audioString = "audio {width: " + audioWidth + "px; position: absolute; margin-top: " + audioTop + "px; margin-left: " + audioLeft + "px;}";
        
        ArrayList<String> bodyEntries = style.getStyleEntry("body");
        // Existing body rules get the size inserted after their last semicolon, so "body { color:
        // red; }" becomes "body { color: red; margin: ...; height: 768px;  }". With createCover
        // set, or with no existing body rules, a new body rule is added instead.
        if (!bodyEntries.isEmpty() && !createCover)
        {
            for (String bodyEntry : bodyEntries)
            {
                int i = bodyEntry.lastIndexOf(";");
                bodyEntry = bodyEntry.substring(0, i+1) + " " + innerBodyString + " " + bodyEntry.substring(i+1);
                style.addStyleEntry(bodyEntry, true);
            }
        }
        else
        {
            style.addStyleEntry(bodyString,true);
        }
        style.addStyleEntry(audioString);

        // Flattened page images are pinned to the top left corner and sized to the whole page.
        if(this.flattenPages){
            String imgString = "img {position: absolute; top: 0px; left: 0px; " + innerBodyString + "}";
            style.addStyleEntry(imgString);
        }
        //Set a fixed indentation for bulleted and numbered lists.
        style.addStyleEntry("ul, ol { margin: 0px 0px 0px 40px; padding: 0px; }");
        
        String styleString = style.getStyleSheetString();
        String styleSheetName = "style.css";
        rm.addResource(styleSheetName, new StringResourceWriter(styleString));
    }
    
    private void writeScripts()
    {
    	//Add in additional scripts.
    	for (String scriptNameKey : additionalScripts.keySet())
    	{
    		// Each per-page script collected by writePage becomes a resource under its generated
    		// name.
    		rm.addResource(scriptNameKey, new StringResourceWriter(additionalScripts.get(scriptNameKey)));
    	}
    	
    	//Write the animation manager script without its document.write lines.
    	String resourceName = null;
		// Picks the first JavaScript resource whose name contains "animationmanager".
		for (String jsResource : ((EPUBResourceManager)rm).getJavascriptResources())
		{
			if (jsResource.contains("animationmanager"))
			{
				resourceName = jsResource;
				break;
			}
		}
    	((EPUBResourceManager)rm).setResourceWriterForResource(resourceName, new ResourceWriter() {
			
			@Override
			public void outputResource(OutputStream out) throws IOException
			{
				try
				{
					// create a reader for the text file
					InputStream fis = AbstractHTMLWriter.class.getResourceAsStream("resources/animationmanager.js");
					BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
					OutputStreamWriter writer = new OutputStreamWriter(out);
					
					String line;
					while ((line = reader.readLine()) != null)
					{
						if (!line.trim().startsWith("document.write"))
						{
							writer.write(line);
							writer.write("\r\n");
						}
					}
					writer.flush();
					writer.close();
					reader.close();
					fis.close();
				}
				catch(Exception e)
				{
					// Failures are only printed, so the written script may be partial or empty.
					e.printStackTrace();
				}
			}
			
			@Override
			public boolean isComparable()
			{
				return true;
			} 
		});
    }
    
    private String getJavascriptIncludes(String additionalScriptResourceName)
	{	
		List<String> jsResources = ((EPUBResourceManager)rm).getJavascriptResources();
    	StringBuilder include = new StringBuilder();
    	for (String jsResource : jsResources)
    	{
    		// Drops everything up to the first "/", making "OEBPS/js/a.js" into "js/a.js"; a name
    		// with no "/" gives -1 + 1 = 0 and is kept whole.
    		String stripped = jsResource.substring(jsResource.indexOf("/")+1);
    		include.append("\t\t<script src=\""+stripped+"\" type=\"text/javascript\" charset=\"utf-8\"></script>\n");
    	}
    	// The per-page script is only included when at least one other JavaScript resource exists.
    	if (!jsResources.isEmpty())
    	{
    		include.append("\t\t<script src=\""+additionalScriptResourceName+"\" type=\"text/javascript\" charset=\"utf-8\"></script>\n");
    	}
    	return include.toString();
	}
    
    private void writeMetaInfo(){
    	// The EPUB container format expects an uncompressed "mimetype" file with exactly this
    	// content; it is assigned a null directory.
    	String mime = "application/epub+zip";
    	String mimeFileName = "mimetype";
    	((EPUBResourceManager) rm).assignDirectoryForResource(null, mimeFileName);
    	((EPUBResourceManager) rm).addResource(mimeFileName, new StringResourceWriter(mime));
    	// Two bundled XML files are added by name through addResource.
    	addResource("com.apple.ibooks.display-options.xml");
    	addResource("container.xml");
    	((EPUBResourceManager) rm).addNavDocument();
    	((EPUBResourceManager) rm).addPackageDocument(getTitle(),studentNames);
    }
}

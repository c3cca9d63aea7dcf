package com.t4l.export.html;

import com.t4l.html.HTMLUtils;
import com.t4l.io.FindReplaceResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * EPUBResourceManager is a store of resource file names and ResourceWriters 
 * used in the EPUB specification. Resources can be HTML files, image files, and audio files
 * Additionally, this class generates the content.opf and nav.xhtml files
 * used in the EPUB specification
 */
public class EPUBResourceManager extends HTMLResourceManager {

	// Manifest entries used in content.opf
	// Key is unique manifest id, value is resource name
	private LinkedHashMap<String, String> manifestItems = new LinkedHashMap<String, String>();
	
	/**
	 * SimpleDateFormat is not thread safe, so this shared static formatter must only be used from
	 * one thread at a time; the static block sets it to UTC so the literal 'Z' suffix is correct.
	 */
	private static final SimpleDateFormat dateFormatter =
		      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	
	// Key is suffix, value is media type
	private static final HashMap<String, String> MEDIA_TYPES = new HashMap<String, String>();
	
	// Root directory for EPUB content files
	// ex. OEBPS/
	private String rootDir;

	// Toc pages for use in the nav.xhtml table of contents
	// key is resource name
	// value is display title
	private LinkedHashMap<String, String> tocPages = new LinkedHashMap<String, String>();
	
	public EPUBResourceManager() {
		super();
		// Replaces the parent's table so that "mimetype" always sorts first, followed by the other
		// names in alphabetical order.
		resourceTable = new TreeMap<String, ResourceWriter>(new ResourceComparator());
	}
	
	public String getMimeTypeForResource(String resource) {
		// The suffix is lowercased here, as in the manifest lookups, so "PNG" gets a type here.
		String ext = MiscIO.getSuffix(resource).toLowerCase();
		return MEDIA_TYPES.get(ext);
	}
	
	@Override
	public String addResource(String resourceName, ResourceWriter writer) {
		return addResource(resourceName, writer, null);
	}
	
	public String addResource(String resourceName, ResourceWriter writer, String tocDisplayName) {
		resourceName = super.addResource(resourceName, writer);
		
		// Trim off the root directory
		if (rootDir != null && resourceName.startsWith(rootDir)) {
			// replaceFirst treats rootDir as a regular expression, so a rootDir containing regex
			// characters such as '.' can match text other than the literal prefix.
			resourceName = resourceName.replaceFirst(rootDir, "");
		}
		
		// Manifest and TOC entries are keyed by the path relative to rootDir, e.g.
		// "OEBPS/page1.xhtml" becomes "page1.xhtml".
		addToManifest(resourceName);		
		if (tocDisplayName != null) {
			// The display title is HTML-encoded here, but the href key is inserted into nav.xhtml
			// without encoding.
			tocPages.put(resourceName, HTMLUtils.encode(tocDisplayName));
		}
		
		return resourceName;
	}
	
	@Override
	public String addUniqueResource(String resourceName, ResourceWriter writer) {
		// Unique resources are never added to tocPages, so nav.xhtml and content.opf themselves
		// never appear in the table of contents.
		resourceName = super.addUniqueResource(resourceName, writer);
		
		// Trim off the root directory
		if (rootDir != null && resourceName.startsWith(rootDir)) {
			resourceName = resourceName.replaceFirst(rootDir, "");
		}
		
		addToManifest(resourceName);
		
		return resourceName;
	}
	
	public void setRootDirectoryForContent(String rootDir) {
		this.rootDir = rootDir;
	}
	
	/**
	 * Generates a nav.xhtml file
	 * @return the resource name of the nav document
	 */
	public String addNavDocument() {
		// Create the page list
		StringBuilder pageList = new StringBuilder();
		// LinkedHashMap keeps the TOC in the order pages were added; adding the same page again
		// replaces its title but keeps its original position.
		for (String href : tocPages.keySet()) {
			pageList.append("        \t<li><a href=\"" + href + "\">" + tocPages.get(href) + "</a></li>\n");
		}
		
		// Create the key and replacement map
		HashMap<String, String> keyAndReplacementsMap = new HashMap<String, String>();
		keyAndReplacementsMap.put("[T4L_TOC_PAGE_LIST]", pageList.toString());
		
		// Generate the nav.xhtml file
		FindReplaceResourceWriter resourceWriter = new FindReplaceResourceWriter(
				"export/html/resources/epub/nav.xhtml", 
				keyAndReplacementsMap);
		// Call this before addPackageDocument, because resources added later do not appear in the
		// page list; nav.xhtml itself is excluded from the manifest by shouldAddToManifest.
		return addUniqueResource("nav.xhtml", resourceWriter);
	}

	
	/**
	 * Call this last, since the manifest and spine are built only from resources registered up to
	 * this point. An empty authors set produces "Anonymous".
	 */
	public String addPackageDocument(String title, Set<String> authors) {
		// Concatenate authors set into a single string
		// Separate by comma
		StringBuilder author = new StringBuilder();
		for (String name : authors) {
			if (author.length() != 0) {
				author.append(", ");
			}
			author.append(name);
		}
		if (author.length() == 0) {
			author.append("Anonymous");
		}
		
		// Create manifest list and spine list
		StringBuilder spineList = new StringBuilder();
		StringBuilder manifestList = new StringBuilder();
		// This stays null when the manifest has no image, and the null is then passed as the cover
		// replacement.
		String cover = null;
		
		// If any .js resource exists, every XHTML item is marked scripted, not only the pages that
		// use it.
		boolean containsJavascript = !getJavascriptResources().isEmpty();
		
		for (String id : manifestItems.keySet()) {
			String url = manifestItems.get(id);
			
			// shouldAddToManifest allowed only suffixes with a known type, so mediaType is
			// non-null here and the equals call below cannot fail on null.
			String mediaType = MEDIA_TYPES.get(MiscIO.getSuffix(url).toLowerCase());
			manifestList.append("        <item id=\"" + id + "\" href=\"" + url + "\" media-type=\"" + mediaType + "\" ");
			
			// If the media type is xhtml, add the resource to the spine (reading order)
			if (mediaType.equals("application/xhtml+xml")) {
				spineList.append("        <itemref idref=\"" + id + "\"/>\n");
				
				// Add the 'scripted' property if javascript files exist
				if (containsJavascript) {
					manifestList.append("properties=\"scripted\" ");
				}
			
			// Save the first image as the primary cover page
			} else if (mediaType.startsWith("image") && cover == null) {
				cover = id;
				manifestList.append("properties=\"cover-image\" ");
			}
			
			manifestList.append("/>\n");
		}
		
		Date now = Calendar.getInstance().getTime(); 
		String dateString = dateFormatter.format(now);
		
		// Generate the package opf file
		// Create the key and replacement map
		HashMap<String, String> keyAndReplacementsMap = new HashMap<String, String>();
		// For example, the authors "Ann, Bob" and the title "Trip" give the book id "Ann,
		// Bob.Trip".
		keyAndReplacementsMap.put("[T4L_BOOK_ID]", author + "." + title);
		keyAndReplacementsMap.put("[T4L_PROJECT_NAME]", title);
		keyAndReplacementsMap.put("[T4L_STUDENT_NAME]", author.toString());
		keyAndReplacementsMap.put("[T4L_COVER_PAGE]", cover);
		keyAndReplacementsMap.put("[T4L_MODIFIED_DATE]", dateString);
		keyAndReplacementsMap.put("[T4L_MANIFEST_LIST]", manifestList.toString());
		keyAndReplacementsMap.put("[T4L_SPINE_LIST]", spineList.toString());
		
		// Generate the content.opf file
		FindReplaceResourceWriter resourceWriter = new FindReplaceResourceWriter(
				"export/html/resources/epub/content.opf", 
				keyAndReplacementsMap);
		return addUniqueResource("content.opf", resourceWriter);
	}
	
	public List<String> getJavascriptResources() {
		ArrayList<String> jsResources = new ArrayList<String>();
		for (String resource : resourceTable.keySet()) {
			// This matches any name ending in "js", including names with no dot before it, not
			// only the ".js" suffix.
			if (resource.endsWith("js")) {
				jsResources.add(resource);
			}
		}
		return jsResources;
	}
	
	/**
	 * Set the resource writer for the specified resource name, if that resource is already registered
	 * @param resourceName the registered resource name
	 * @param resourceWriter the new writer for the resource
	 */
	public void setResourceWriterForResource(String resourceName, ResourceWriter resourceWriter) {
		// Only existing names are replaced; an unknown name is ignored and not added.
		if (resourceTable.containsKey(resourceName)) {
			resourceTable.put(resourceName, resourceWriter);
		}
	}
	
	/**
	 * Returns true if the file should be an item in the package manifest file
	 * @param resourceName the resource name to check
	 * @return true if the resource has a known media type and is not nav.xhtml
	 */
	private boolean shouldAddToManifest(String resourceName) {
		// Ignore nav.xhtml because it is already generated, but manually added in the template file
		if (resourceName.equals("nav.xhtml")) {
			return false;
		}
		
		String ext = MiscIO.getSuffix(resourceName);
		// The lookup ignores case, so an upper-case suffix is also added to the manifest.
		return (ext != null && MEDIA_TYPES.get(ext.toLowerCase()) != null);
	}

	private void addToManifest(String resourceName) {
		if (shouldAddToManifest(resourceName)) {
			
			// The id is the file name with '.' replaced by '-', e.g. "img/a.b.png" gives
			// "a-b-png". Two files with the same name in different folders produce the same id,
			// and the later one replaces the earlier entry.
			int lastSlashIndex = resourceName.lastIndexOf("/");
			if (lastSlashIndex < 0) {
				lastSlashIndex = 0;
			} else {
				lastSlashIndex += 1;
			}
			
			String simpleResourceName = resourceName.substring(lastSlashIndex, resourceName.length());
			simpleResourceName = simpleResourceName.replace(".", "-");
			manifestItems.put(simpleResourceName, resourceName);
		}
	}
	
	// Sorts "mimetype" first, then by name, with nulls last
	private class ResourceComparator implements Comparator<String> {
		/**
		 * "mimetype" must come first so that an EPUB writer iterating this table writes it as the
		 * first zip entry.
		 */
		public int compare(String o1, String o2) {
			boolean o1IsMime = (o1 != null && o1.equals("mimetype"));
			boolean o2IsMime = (o2 != null && o2.equals("mimetype"));
			if (o1IsMime && o2IsMime) {
				return 0;
			}
			else if (o1IsMime) {
				return -1;
			}
			else if (o2IsMime) {
				return 1;
			}
			else if (o1 == null || o2 == null) {
				if (o1 == null) {
					return 1;
				} else if (o2 == null) {
					return -1;
				} else {
					return 0;
				}
			} else {
				return o1.compareTo(o2);
			}
		}
	}
	
	static {
		MEDIA_TYPES.put("gif", "image/gif");
		MEDIA_TYPES.put("jpg", "image/jpeg");
		MEDIA_TYPES.put("jpeg", "image/jpeg");
		MEDIA_TYPES.put("png", "image/png");
		MEDIA_TYPES.put("wav", "audio/wav");
		MEDIA_TYPES.put("mp3", "audio/mpeg");
		MEDIA_TYPES.put("mp4", "video/mp4");
		MEDIA_TYPES.put("m4v", "video/m4v");
		MEDIA_TYPES.put("html", "application/xhtml+xml");
		MEDIA_TYPES.put("xhtml", "application/xhtml+xml");
		MEDIA_TYPES.put("css", "text/css");
		MEDIA_TYPES.put("js", "application/javascript");
		
		dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

}

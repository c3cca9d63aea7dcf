package com.t4l.export.html;

import com.t4l.Application;
import com.t4l.export.AbstractExportWriter;
import com.t4l.export.Exportable;
import com.t4l.html.HTMLUtils;
import com.t4l.io.ResourceManager;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

/**
 * Writes pages as HTML: {@link HTMLExporter} writes each page's body, and {@link #writePage} puts
 * it in a whole document with the page's title, meta tags, style sheet and scripts. Pictures go
 * in "images/", scripts in "scripts/" and other files in "resources/" (beside the scripts the
 * templates in this package's "resources" folder hold).
 */
public abstract class AbstractHTMLWriter extends AbstractExportWriter {
	/** The folder of the site's scripts; {@link JavaScriptManager} links its own there too. */
	static final String SCRIPTS = "scripts/";

	/** The page size and slide show settings, or null for each page's own size. */
	protected VisualCanvasSlideShowSettings settings;
	/** The styles of the page being written. */
	protected StyleSheetManager style = new StyleSheetManager();
	/** The scripts of the page being written. */
	protected JavaScriptManager javaScript;

	public AbstractHTMLWriter(VisualCanvasSlideShowSettings settings) {
		this.settings = settings;
		// Runs in the constructor, after the resource manager exists. A subclass override runs
		// before that subclass's own fields are set.
		javaScript = getJavaScriptManager();
	}

	@Override
	protected ResourceManager createResourceManager() {
		HTMLResourceManager m = new HTMLResourceManager();
		// Suffixes are lowercased, so "a.PNG" also goes in "images/". The "*" filter takes every
		// other suffix.
		for (String suffix : new String[] { "jpg", "jpeg", "gif", "png" })
			m.addTypeFilter(suffix, "images/");
		m.addTypeFilter("js", SCRIPTS);
		m.addTypeFilter("*", "resources/");
		return m;
	}

	/** The scripts manager of the pages, made once the resource manager exists. */
	protected JavaScriptManager getJavaScriptManager() {
		return new JavaScriptManager(rm);
	}

	/**
	 * Writes a whole HTML document: a head with the page's title, meta tags, style sheet and
	 * scripts, then the body the exporter wrote.
	 * 
	 * @param body what the exporter wrote through the context's writer
	 */
	protected void writePage(BufferedWriter out, Exportable page, HTMLExporter.HTMLExportContext context,
			StringWriter body) throws IOException {
		// Flushed so the body holds everything the exporter wrote before it is copied in.
		context.writer.flush();
		VisualCanvas canvas = page instanceof VisualCanvas ? (VisualCanvas) page : context.current;
		VisualCanvasGroup group = canvas == null ? null : canvas.getCanvasGroup();
		String title = group == null ? null : (String) group.getValue(HTMLUtils.METATAG_TITLE_KEY);
		if ((title == null || title.length() == 0) && canvas != null)
			title = canvas.getName();
		if (canvas != null)
			javaScript.setScaling(canvas.getWidth(), canvas.getHeight(), 0);
		out.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">" + lf);
		out.write("<html>" + lf + "<head>" + lf);
		out.write("<title>" + HTMLUtils.encode(title) + "</title>" + lf);
		writeMeta(out, "generator", Application.getApplicationName());
		if (group != null) {
			writeMeta(out, "author", group.getValue(HTMLUtils.METATAG_CREATOR_KEY));
			writeMeta(out, "description", group.getValue(HTMLUtils.METATAG_DESCRIPTION_KEY));
			writeMeta(out, "keywords", group.getValue(HTMLUtils.METATAG_KEYWORDS_KEY));
			for (Map.Entry<String, Object> tag : group.getFamily(HTMLUtils.METATAG_CUSTOM_KEY).entrySet())
				writeMeta(out, HTMLUtils.encode(tag.getKey().substring(HTMLUtils.METATAG_CUSTOM_KEY.length() + 1)), tag.getValue());
		}
		out.write(style.getRSSHeaderString());
		out.write(style.toString());
		// Every page links javascript.js in the scripts folder before its own scripts.
		out.write("<script type=\"text/javascript\" src=\"" + SCRIPTS + "javascript.js\"></script>" + lf);
		out.write(javaScript.toString() + lf);
		out.write("</head>" + lf);
		out.write(body.toString());
		out.write("</html>" + lf);
	}

	private static void writeMeta(BufferedWriter out, String name, Object content) throws IOException {
		// Only non-empty strings are written; any other value writes no tag.
		if (content instanceof String && ((String) content).length() > 0)
			out.write("<meta name=\"" + name + "\" content=\"" + HTMLUtils.encode((String) content) + "\">" + lf);
	}
}

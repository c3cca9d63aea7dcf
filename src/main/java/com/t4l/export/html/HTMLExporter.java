/*
 * Writes a visual canvas as one HTML page in which every member becomes an absolutely positioned
 * div whose position and size are percentages of the canvas (or of a table cell). exportCanvas
 * opens the body and canvas div, then hands the background members, the canvas's own members and
 * the foreground members to the inherited export method, which reaches the type-specific methods
 * below. Everything shares one HTMLExportContext: the writer, an indentation offset that nested
 * exporters push and restore, a resource manager that registers files and returns the names the
 * markup uses, and style sheet and script managers that collect CSS and JavaScript. Table cells
 * are laid out by exportTable, which stores integer percentages on each cell member as transient
 * values that the member exporters then read. Netcasts also produce two RSS feed files, written to
 * temporary files and registered as resources.
 */
package com.t4l.export.html;

import com.t4l.TechnicalException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.FontUtilities;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.ShapeUtils;
import com.t4l.awt.StyledTextBox;
import com.t4l.error.ErrorManager;
import com.t4l.export.AbstractExporter;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Hyperlink;
import com.t4l.html.Links;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.URLResourceWriter;
import com.t4l.obj.animation.ObjectAnimationSequence;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTKitFileConverter;
import com.t4l.text.BasicElement;
import com.t4l.text.ParagraphElement;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DomDocument;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualSWFMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualScrollPaneTextBox;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastChannel;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.text.SimpleAttributeSet;

/**
 * an exporter for HTML.
 */
public class HTMLExporter extends AbstractExporter {

	/**
	 * CRLF is the end-of-line token used for HTML, i.e., all line ends have \r\n.
	 */
	protected static final String LF = "\r\n";

	/**
	 * Per-export state shared by every method here; each override casts the generic ExportContext
	 * to this type, so passing any other context subclass fails with a ClassCastException.
	 */
	public static class HTMLExportContext extends AbstractExporter.ExportContext {

		public final BufferedWriter writer;
		/**
		 * Callers save the current value, append tabs for nested content and put the old value
		 * back afterwards (exportTable, exportNetcast and exportCanvas all do this), so the
		 * indentation of the HTML follows the nesting depth.
		 */
		public String offset; // nota bene: NOT final; this allows client methods to push and pop it
		/**
		 * Registers each exported file and returns the unique name by which the HTML refers to it;
		 * a null writer only reserves a name.
		 */
		public final ResourceManager rm;
		public final StyleSheetManager style;
		public final JavaScriptManager javaScript;
		public final VisualCanvas current; // the canvas being exported
		/**
		 * When non-null, its children are written before the page's own members, unless the page
		 * has an active fill of its own.
		 */
		public final VisualCanvas background;
		/**
		 * Its children are written after the page's members, and only when the exported canvas has
		 * its master page active.
		 */
		public final VisualCanvas foreground;
		/**
		 * When null, exportNetcast falls back to the channel's own netcast link.
		 */
		public final String baseURL;
		/**
		 * Appended to the feed and enclosure links; exportNetcast treats null as the empty string.
		 */
		public final String urlExtension;
		public final Dimension preferredSize;

		/**
		 * Both factors start at 1.0; any other value makes exportMember ask writeResources for
		 * images at the scaled size.
		 */
		public double scaleX = 1.0;
		public double scaleY = 1.0;

		public HTMLExportContext(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style,
				JavaScriptManager javaScript, String baseURL, String urlExtension, VisualCanvas current,
				VisualCanvas background, VisualCanvas foreground, Dimension preferredSize) {
			this.writer = writer;
			this.offset = offset;
			this.rm = rm;
			this.style = style;
			this.javaScript = javaScript;
			this.current = current;
			this.background = background;
			this.foreground = foreground;
			this.baseURL = baseURL;
			this.urlExtension = urlExtension;
			this.preferredSize = preferredSize;
		}
	}

	/**
	 * Transient key on a netcast episode: exportNetcast stores "./" plus the registered file name
	 * under it, exportFeed builds the enclosure URL from it, and exportNetcastEpisode hands it to
	 * the episode's text box. Episodes without a file never get it.
	 */
	protected static final String ENCODED_NAME = "encodedName";

	/**
	 * General path that writes any member as an image: writeResources produces the image files
	 * (plus rollover and pressed variants when the member has those modes), and the method wraps
	 * an img in a positioned div, with mouse handlers that swap the images when needed.
	 */
	@Override
	protected void exportMember(VisualMember member, ExportContext context) throws IOException {

		HTMLExportContext htmlContext = (HTMLExportContext) context;
		// The member is registered with the script manager before its markup is written, whichever
		// branch below is taken.
		htmlContext.javaScript.addAnimation(member);

		// determine whether this member triggers an object animation
		DocumentNode root = member.getDocument().getRoot();
		// Searches the whole document tree from its root for each exported member, so the cost
		// grows with the size of the document.
		boolean isTrigger = isShapeAnAnimationTrigger(root, member.getID());
		String cursorStyle = isTrigger ? " cursor: hand; " : "";

		VisualCanvas c = htmlContext.current;
		Rectangle2D mb = member.getBounds();
		// The origin is rounded down and the size rounded up; for example x=10.6 and width=20.2
		// give x=10 and width=21.
		Rectangle targetBounds = new Rectangle((int) Math.floor(mb.getX()), (int) Math.floor(mb.getY()),
				(int) Math.ceil(mb.getWidth()), (int) Math.ceil(mb.getHeight()));
		boolean hasRollOver = member.hasMode(VisualMember.MouseState.ROLLOVER);
		boolean hasPressed = member.hasMode(VisualMember.MouseState.PRESSED);

		// At scale 1.0 scaleBounds stays null; otherwise only its size is set, truncated to int,
		// e.g. width 200 at scaleX 1.5 gives 300.
		Rectangle scaleBounds = null;
		if ((htmlContext.scaleX != 1.0) || (htmlContext.scaleY != 1.0)) {
			scaleBounds = new Rectangle();
			scaleBounds
					.setSize( (int) (mb.getWidth() * htmlContext.scaleX), (int) (mb.getHeight() * htmlContext.scaleY));
		}

		// The returned names carry the source image plus the rollover and pressed images that
		// getInteractionDeclarations wires into the handlers.
		ExportedResourceNames names = writeResources(member, scaleBounds, hasRollOver, hasPressed, htmlContext.rm);
		String tName = member.getName();
		if (tName == null || tName == "") {
			tName = "visualimage";
		}

		// The alt text is HTML-encoded and trimmed before it goes into the attribute.
		String altTag = computeAltText(member, names.sourceName);

		altTag = HTMLUtils.encode(altTag).trim();

		// A parent table switches placement from canvas-relative percentages to the cell
		// percentages that exportTable stored.
		VisualTable parentTable = member.getParentTable(member);
		boolean inTable = (parentTable != null);

		String tableClass = "";
		if (inTable) {
			// The class "table" plus the table id is the same name exportTable uses for its CSS
			// rule and its wrapper div, so the cell picks up the table's style.
			tableClass = "class=\"table" + parentTable.getID() + "\"";
		}

		String bgcss = "";
		// The "cell background" value must be a Color or null; any other type fails this cast.
		Color ccolor = (Color) member.getValue("cell background");
		if (ccolor != null) {
			bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
		}

		int nwidth = (int) targetBounds.getWidth();
		int nheight = (int) targetBounds.getHeight();

		targetBounds.setFrame(targetBounds.getX(), targetBounds.getY(), nwidth, nheight);

		// Each value is the share of the canvas in percent; for example a top of 150 on a canvas
		// 600 high gives 25.
		String ptop = HTMLUtils.formatDouble(100 * (targetBounds.getY() / c.getHeight()), inTable);
		String pleft = HTMLUtils.formatDouble(100 * (targetBounds.getX() / c.getWidth()), inTable);
		String pwidth = HTMLUtils.formatDouble(100 * (targetBounds.getWidth() / c.getWidth()), inTable);
		String pheight = HTMLUtils.formatDouble(100 * (targetBounds.getHeight() / c.getHeight()), inTable);

		// With these defaults the img fills its wrapper div completely; only table cells change
		// them.
		String styleTop = "0";
		String styleLeft = "0";
		String styleWidth = "100";
		String styleHeight = "100";
		if (inTable) {
			Rectangle2D cellBounds = parentTable.getMemberCellBounds(member, true);

			// The cell values must already be stored by exportTable; if they are missing, the null
			// result fails on toString with a NullPointerException.
			ptop = ((Integer) member.getTransientValue("table.cell.top")).toString();
			pleft = ((Integer) member.getTransientValue("table.cell.left")).toString();
			pwidth = ((Integer) member.getTransientValue("table.cell.width")).toString();
			pheight = ((Integer) member.getTransientValue("table.cell.height")).toString();

			// Inside a cell the img is sized as a percentage of the cell rather than of the
			// canvas.
			styleWidth = HTMLUtils.formatDouble(100 * (targetBounds.getWidth() / cellBounds.getWidth()), inTable);
			styleHeight = HTMLUtils.formatDouble(100 * (targetBounds.getHeight() / cellBounds.getHeight()), inTable);

			// Alignment fractions where 0 puts the image at the start of the cell, 1 at the end
			// and the default 0.5 centres it.
			float hAlign = 0.5f, vAlign = 0.5f;

			if (member.getValue("tableVAlign") != null) {
				vAlign = ((Number) member.getValue("tableVAlign")).floatValue();
			}
			if (member.getValue("tableHAlign") != null) {
				hAlign = ((Number) member.getValue("tableHAlign")).floatValue();
			}

			// take the cell's width/height and multiply by a% to get the total
			// amount of extra room
			// note:
			// b = cell width;
			// a = amount of b to take up with the image
			// c = amount of extra room in the cell
			// c = b*(1-a)
			// assume a = (image bounds)/(cell bounds)
			// b = 100%
			// a = (image bounds)/(cell bounds)
			// c = 1 - (image bounds)/(cell bounds)
			double ratio = (targetBounds.getHeight() > cellBounds.getHeight()) ? 1.0 : (targetBounds.getHeight() / cellBounds.getHeight());

			// The offset is the alignment fraction times the free share of the cell. An image 50
			// high in a cell 200 high with vAlign 0.5 gives ratio 0.25, 75 percent free and a top
			// of 37.5. The ratio is capped at 1, so a taller image gets top 0; the horizontal
			// offset has no such cap and becomes negative for a wider image.
			styleTop = HTMLUtils.formatDouble(vAlign * (100 - (100 * ratio)), true);
			styleLeft = HTMLUtils.formatDouble(hAlign * (100 - (100 * (targetBounds.getWidth() / cellBounds.getWidth()))), true);
		}

		// With rollover or pressed looks the div gets the swapImage handlers and no hand cursor;
		// the other branch writes the same markup with the trigger cursor style and no handlers.
		if (hasRollOver || hasPressed) {
			htmlContext.writer.write(LF);
			// The div id "image." plus the member id distinguishes the wrapper from the img, whose
			// id is "i." plus the member id.
			htmlContext.writer.write(htmlContext.offset + "<div id=\"image." + member.getID()
					+ "\" " + tableClass + " " + "style=\"" + bgcss + "position:absolute; top:" + ptop + "%; left:" + pleft
					+ "%; width:" + pwidth + "%; height:" + pheight + "%;\" "
					+ getInteractionDeclarations(names, member) + ">");
			htmlContext.writer.write(LF);
			htmlContext.writer.write(htmlContext.offset + "\t");

			// write the link, if it exists
			Hyperlink link = getLink(member);
			if (link != null) {
				// formatLinking returns the opening anchor or null; the link is registered with
				// the script manager only when an anchor was written.
				String anchor = HTMLUtils.formatLinking(link, htmlContext.current, htmlContext.rm);
				if (anchor != null) {
					htmlContext.writer.write(anchor);
					htmlContext.javaScript.addHyperlink(link);
				}
			}

			// The img id "i." plus the member id is the element that the handler calls name as
			// their second argument.
			htmlContext.writer.write("<img id=\"i." + member.getID() + "\" src=\"" + names.sourceName
					+ "\" alt=\"" + altTag + "\" style=\"position:absolute;" + "width:" + styleWidth + "%;"
					+ "height:" + styleHeight + "%;" + "top:" + styleTop + "%;" + "left:" + styleLeft + "%; "
					+ "border-style:none;" + "\"></img>");

			// terminate the link, if it exists
			if (link != null) {
				htmlContext.writer.write("</a>");
			}

			htmlContext.writer.write(LF);
			htmlContext.writer.write(htmlContext.offset + "</div>" + LF + "");
		} else {
			htmlContext.writer.write(LF);
			// Same wrapper as above, but it carries the hand cursor when this member triggers an
			// object animation.
			htmlContext.writer.write(htmlContext.offset + "<div id=\"image." + member.getID()
					+ "\" " + tableClass + " " + "style=\"" + bgcss + "position:absolute; top:" + ptop + "%; left:" + pleft
					+ "%; width:" + pwidth + "%; height:" + pheight + "%;"
					+ cursorStyle + "\">");
			htmlContext.writer.write(LF);
			htmlContext.writer.write(htmlContext.offset + "\t");

			// write the link, if it exists
			Hyperlink link = getLink(member);
			if (link != null) {
				String anchor = HTMLUtils.formatLinking(link, htmlContext.current, htmlContext.rm);
				if (anchor != null) {
					htmlContext.writer.write(anchor);
					htmlContext.javaScript.addHyperlink(link);
				}
			}

			htmlContext.writer.write("<img id=\"i." + member.getID()
					+ "\" src=\"" + names.sourceName + "\" alt=\"" + altTag
					+ "\" style=\"position:absolute;width:"
					+ styleWidth + "%;" + "height:" + styleHeight + "%;"
					+ "top:" + styleTop + "%;left:" + styleLeft + "%; "
					+ "border-style:none;" + "\"></img>");

			// terminate the link, if it exists
			if (link != null) {
				htmlContext.writer.write("</a>");
			}

			htmlContext.writer.write(LF);
			htmlContext.writer.write(htmlContext.offset + "</div>" + LF + "");
		}
	}

	/**
	 * Builds four inline handlers that all call swapImage with the event name, the img id and an
	 * image name. Mouse-out restores the source image, mouse-over and mouse-up show the rollover
	 * image (after a release the pointer is still over the image), and mouse-down shows the
	 * pressed image.
	 */
	protected String getInteractionDeclarations(ExportedResourceNames names, VisualMember member) {
		return "onmouseout=\"swapImage('onmouseout','i." + member.getID()
				+ "','" + names.sourceName + "')\" "
				+ "onmouseover=\"swapImage('onmouseover','i." + member.getID()
				+ "','" + names.rolloverName + "')\" "
				+ "onmousedown=\"swapImage('onmousedown','i." + member.getID()
				+ "','" + names.pressedName + "')\" "
				+ "onmouseup=\"swapImage('onmouseup','i." + member.getID() + "','"
				+ names.rolloverName + "')\" ";
	}

	/**
	 * Writes a plain filled rectangle as an empty div with a background colour; anything with a
	 * stroke, a non-rectangular outline, a non-Color fill, a parent table, a link or mouse modes
	 * goes through exportMember as an image instead.
	 */
	@Override
	protected void exportShape(VisualShape shape, ExportContext context) throws IOException {

		HTMLExportContext htmlContext = (HTMLExportContext) context;
		Shape outline = shape.getOutline(false);
		Paint p = shape.getFill();
		if (!shape.isFillActive() || shape.isStrokeVisible() || !MiscAWT.isRectangle(outline)
				|| !(p instanceof Color) || shape.getParentTable(shape) != null || shape.getLink() != null
				|| shape.hasModes()) {
			// anything but a plain filled rectangle is exported like any other member
			exportMember(shape, htmlContext);
			return;
		}
		// Only shapes that take the fast path are registered here, because exportMember registers
		// the others itself.
		htmlContext.javaScript.addAnimation(shape);
		
		// determine whether this shape triggers an object animation
		DocumentNode root = shape.getDocument().getRoot();
		boolean isTrigger = isShapeAnAnimationTrigger(root, shape.getID());
		String cursorStyle = isTrigger ? " cursor: hand; " : "";

		// The cast is safe because the guard above sends every non-Color fill to exportMember.
		String bgcolor = MiscAWT.RGBtoHex((Color) p);
		Rectangle2D r = shape.getBounds();
		r = MiscAWT.round(r);

		String objName = shape.getName();
		if (objName == null || objName.isEmpty()) {
			objName = "box";
		}
		// leave it up to the ResourceManager to make the naming decision
		String sourceName = htmlContext.rm.addUniqueResource(objName, null);

		// Unlike exportMember, the rounded bounds are measured against the canvas's bounds rather
		// than against the context's current canvas.
		VisualCanvas canvas = shape.getCanvas();
		Rectangle2D c = canvas.getBounds();
		String ptop = HTMLUtils.formatDouble(100 * (r.getY() / c.getHeight())) + "%";
		String pleft = HTMLUtils.formatDouble(100 * (r.getX() / c.getWidth())) + "%";
		String pwidth = "";
		// Sizes of 8 or less are written in pixels rather than percent; since the width is a
		// double, a 4-pixel-wide bar is written as "4.0px".
		if (r.getWidth() > 8) {
			pwidth = "" + HTMLUtils.formatDouble(100 * (r.getWidth() / c.getWidth())) + "%";
		} else {
			pwidth = "" + r.getWidth() + "px";
		}
		String pheight = "";
		if (r.getHeight() > 8) {
			pheight = "" + HTMLUtils.formatDouble(100 * (r.getHeight() / c.getHeight())) + "%";
		} else {
			pheight = "" + r.getHeight() + "px";
		}

		htmlContext.writer.write(LF);
		// The div id is the name reserved with the resource manager, so two unnamed boxes get
		// distinct ids derived from "box".
		htmlContext.writer.write(htmlContext.offset + "<div id=\"" + sourceName
				+ "\" style=\"background-color:#" + bgcolor + "; position:absolute; top:" + ptop + "; left:"
				+ pleft + "; width:" + pwidth + "; height:" + pheight + ";" + cursorStyle + "\">" + LF);
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "</div>" + LF + "");
		htmlContext.writer.write(LF);
	}

	/**
	 * Checks recursively whether any member below the given node has an object animation triggered by the component
	 * with the given id.
	 * 
	 * @param nodeToCheck the node to search from
	 * @param idOfPotentialTrigger the id of the potential trigger; passed along so it is not re-obtained on each
	 *            recursive call
	 * @return true if a matching trigger was found
	 */
	private boolean isShapeAnAnimationTrigger(DocumentNode nodeToCheck, long idOfPotentialTrigger) {
		// Only members whose object animation is supported are checked; every node, matching or
		// not, still has its children searched.
		if (nodeToCheck instanceof VisualMember) {
			VisualMember member = (VisualMember) nodeToCheck;
			if (member.isObjectAnimationSupported()) {
				ObjectAnimationSequence animation = member.getObjectAnimationSequence();
				DomDocument doc = member.getDocument();
				VisualComponent trigger = (animation == null) ? null : animation.getTriggerComponent(doc);
				// The trigger is resolved through the document and compared by id; a sequence
				// without a trigger component never matches.
				if (animation != null && trigger != null && trigger.getID() == idOfPotentialTrigger) {
					return true;
				}

			}
		}
		// Depth-first search that stops at the first match; a node without children ends the
		// branch with false.
		for (DocumentNode child : nodeToCheck.getChildArray()) {
			boolean isTrigger = isShapeAnAnimationTrigger(child, idOfPotentialTrigger);
			if (isTrigger) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the SWF file named by the member's "src_file" value into the export as a resource and
	 * embeds it with an object element holding an embed fallback, placed and aligned the same way
	 * exportMember places its images.
	 */
	@Override
	protected void exportSWFMember(final VisualSWFMember swfMember, ExportContext context) throws IOException {
		HTMLExportContext htmlContext = (HTMLExportContext) context;

		// The resource manager calls this writer to produce the file bytes; if the member was
		// cached before the copy, cache() is called again afterwards.
		ResourceWriter resourceWriter = new ResourceWriter() {
			@Override
			public void outputResource(OutputStream out) throws IOException {
				boolean wasCached = swfMember.isCached();
				File file = (File) swfMember.getValue("src_file");
				MiscIO.writeFileToOutputStream(file, out, false, null);
				if (wasCached) {
					// restore cached state
					swfMember.cache();
				}
			}

			@Override
			public boolean isComparable() {
				return true;
			}
		};
		// The "src_file" value must be a File; a null value fails on getName below.
		File file = (File) swfMember.getValue("src_file");
		
		// The name is the file's base name, normalized, with every remaining dot removed and
		// ".swf" appended, so a base name "a.b" becomes "ab.swf".
		String name = file.getName();
		name = MiscIO.getFileNameWithoutSuffix(name);
		name = MiscIO.normalize(name, true);
		// drop any dots so that only the .swf suffix remains
		name = MiscIO.replaceText(name, ".", "", true);
		name = name + ".swf";
		
		String sourceName = htmlContext.rm.addUniqueResource(name, resourceWriter);

		// The fallback alt text drops the first six characters of the registered name and throws
		// if that name is shorter; a non-null member name replaces it.
		String altTag = sourceName.substring(6);
		if (swfMember.getName() != null) {
			altTag = swfMember.getName();
		}
		altTag = HTMLUtils.encode(altTag);
		Rectangle2D r = swfMember.getBounds();
		r = MiscAWT.round(r);

		VisualCanvas canvas = swfMember.getCanvas();
		Rectangle2D c = canvas.getBounds();
		String ptop = HTMLUtils.formatDouble(100 * (r.getY() / c.getHeight()));
		String pleft = HTMLUtils.formatDouble(100 * (r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100 * (r.getWidth() / c.getWidth()));
		String pheight = HTMLUtils.formatDouble(100 * (r.getHeight() / c.getHeight()));

		String styleTop = "0";
		String styleLeft = "0";
		String styleWidth = "100";
		String styleHeight = "100";

		// scale to fit in cell (if it's in a table cell)
		VisualTable parentTable = swfMember.getParentTable(swfMember);
		boolean inTable = (parentTable != null);

		String tableClass = "";
		if (inTable) {
			tableClass = "class=\"table" + parentTable.getID() + "\"";
		}

		String bgcss = "";
		Color ccolor = (Color) swfMember.getValue("cell background");
		if (ccolor != null) {
			bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
		}

		// Same cell placement as in exportMember, except that the vertical ratio here is not
		// capped at 1.
		if (inTable) {
			Rectangle2D cellBounds = parentTable.getMemberCellBounds(swfMember, true);

			ptop = ((Integer) swfMember.getTransientValue("table.cell.top")).toString();
			pleft = ((Integer) swfMember.getTransientValue("table.cell.left")).toString();
			pwidth = ((Integer) swfMember.getTransientValue("table.cell.width")).toString();
			pheight = ((Integer) swfMember.getTransientValue("table.cell.height")).toString();

			styleWidth = HTMLUtils.formatDouble(100 * (r.getWidth() / cellBounds.getWidth()), inTable);
			styleHeight = HTMLUtils.formatDouble(100 * (r.getHeight() / cellBounds.getHeight()), inTable);

			float hAlign = 0.5f, vAlign = 0.5f;

			if (swfMember.getValue("tableVAlign") != null) {
				vAlign = ((Number) swfMember.getValue("tableVAlign")).floatValue();
			}
			if (swfMember.getValue("tableHAlign") != null) {
				hAlign = ((Number) swfMember.getValue("tableHAlign")).floatValue();
			}

			// take the cell's width/height and multiply by a% to get the total
			// amount of extra room
			// note:
			// b = cell width;
			// a = amount of b to take up with the image
			// c = amount of extra room in the cell
			// c = b*(1-a)
			// assume a = (image bounds)/(cell bounds)
			// b = 100%
			// a = (image bounds)/(cell bounds)
			// c = 1 - (image bounds)/(cell bounds)
			styleTop = HTMLUtils.formatDouble(vAlign * (100 - (100 * (r.getHeight() / cellBounds.getHeight()))), true);
			styleLeft = HTMLUtils.formatDouble(hAlign * (100 - (100 * (r.getWidth() / cellBounds.getWidth()))), true);
		}

		htmlContext.writer.write(LF);
		// The outer div is placed on the canvas or cell; the inner div scales and aligns the movie
		// within it.
		htmlContext.writer.write(htmlContext.offset + "<div id=\"" + sourceName + "\" " + tableClass + " " 
				+ "style=\"" + bgcss + "position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;\">");
		htmlContext.writer.write(LF);

		htmlContext.writer.write(htmlContext.offset + "<div style=\"position:absolute;" + " top:" + styleTop + "%;"
				+ " left:" + styleLeft + "%;" + " width:" + styleWidth + "%;" + " height:" + styleHeight + "%;" + "\">");
		htmlContext.writer.write(LF);

		htmlContext.writer.write(htmlContext.offset + "\t");

		// The object element and the nested embed carry the same source, loop, quality and
		// transparency settings; these lines end with a bare newline instead of CRLF.
		htmlContext.writer.write(htmlContext.offset + "<object "
				+ "CLASSID=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" "
				+ "CODEBASE=\"http://download.macromedia.com/pub/shockwave/"
				+ "cabs/flash/swflash.cab#version=6,0,40,0\" "
				+ "ID=\"" + sourceName + "\" WIDTH=\"100%\" HEIGHT=\"100%\">\n");
		htmlContext.writer.write(htmlContext.offset + "\t<param name=\"movie\" value=\"" + sourceName + "\">\n");
		htmlContext.writer.write(htmlContext.offset + "\t<param name=\"name\" value=\"" + altTag + "\">\n");
		htmlContext.writer.write(htmlContext.offset + "\t<param name=\"alt\" value=\"" + altTag + "\">\n");
		htmlContext.writer.write(htmlContext.offset + "\t<param name=\"loop\" value=\"" + swfMember.isLooping() + "\">\n");
		htmlContext.writer.write(htmlContext.offset + "\t<param name=\"quality\" value=\"best\">\n");
		htmlContext.writer.write(htmlContext.offset + "\t<param name=\"scale\" value=\"tofit\">\n");
		htmlContext.writer.write(htmlContext.offset + "\t<param name=\"wmode\" value=\"transparent\">\n");
		htmlContext.writer.write(htmlContext.offset + "\t<embed " + "NAME=\"" + altTag
				+ "\" SRC=\"" + sourceName + "\" " + "WIDTH=\"100%\" " + "HEIGHT=\"100%\" " + "LOOP=\""
				+ swfMember.isLooping() + "\" " + "SWLIVECONNECT=\"true\" " + "QUALITY=\"best\" " + "WMODE=\"transparent\"></embed>\n");
		htmlContext.writer.write(htmlContext.offset + "</object>\n");

		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "</div>");
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "</div>");
		htmlContext.writer.write(LF);
	}

	/**
	 * Decides whether a text box can be written as live HTML text instead of an image. A shadow or
	 * effect on the box or on its parent scroll pane, fancy fills, a font that is not web-safe or
	 * the "export.rasterizeText" preference (default false) each make it incompatible, unless the
	 * box sits in a table; for example a non-web-safe font gives false outside a table but true
	 * inside one.
	 */
	public static boolean isTextHTMLCompatible(VisualTextBox vtb) {
		boolean hasShadow = vtb.getLook(VisualMember.MouseState.DEFAULT).getEffect().isActive();
		if (vtb.getParent() instanceof VisualScrollPane) {
			VisualScrollPane vsp = (VisualScrollPane) vtb.getParent();
			if (vsp.getLook(VisualMember.MouseState.DEFAULT).getEffect().isActive()) {
				hasShadow = true;
			}
		}

		boolean isWebsafe = vtb.isWebSafe();
		boolean rasterizeText = PreferenceManager.roaming.getBoolean("export.rasterizeText", false);
		boolean inTable = (vtb.getParentTable(vtb) != null);
		// conversion is needed when text is to be rasterized, has fancy fills, has a shadow/effect
		// or uses fonts that aren't web safe; text inside a table is never converted
		boolean needsConversion = (rasterizeText || vtb.hasFancyFills() || hasShadow || !isWebsafe) && !inTable;

		return !needsConversion;
	}

	/**
	 * Writes a text box either as an image through exportMember or, when compatible, as a
	 * positioned div holding a span of styled text produced by exportStyledTextBox.
	 */
	@Override
	protected void exportTextBox(VisualTextBox vtb, ExportContext context) throws IOException {

		HTMLExportContext htmlContext = (HTMLExportContext) context;

		// placeholder text is not exported
		if (vtb.getTextBox().isDeleteTextWhenEditingBegins()) {
			return;
		}

		boolean compatible = isTextHTMLCompatible(vtb);

		// Incompatible text is passed to exportMember, which writes it as an image; only compatible
		// text is written as live HTML text.
		if (!compatible) {
			// Incompatible text is rasterized by the general member path.
			exportMember(vtb, htmlContext);
			return;
		}

		// basic text box;
		// just write out the text, plus the link, if it exists

		Rectangle2D r = vtb.getBounds();
		Insets insets = vtb.getInsets();
		// The text area is the bounds shrunk by the insets; x=100 and width=200 with left and
		// right insets of 5 give x=105 and width=190.
		r.setFrame(r.getMinX() + insets.left, r.getMinY() + insets.top, r.getWidth() - insets.left - insets.right,
				r.getHeight() - insets.top - insets.bottom);
		String objName = vtb.getName();
		if (objName == null || objName.isEmpty()) {
			objName = "visualtextbox";
		}
		// leave it up to the ResourceManager to make the naming decision
		String sourceName = htmlContext.rm.addUniqueResource(objName, null);

		VisualCanvas canvas = vtb.getCanvas();
		Rectangle2D c = canvas.getBounds();

		VisualTable parentTable = vtb.getParentTable(vtb);
		boolean inTable = (parentTable != null);

		String tableClass = "";
		if (inTable) {
			tableClass = "class=\"table" + parentTable.getID() + "\"";

		}

		String bgcss = "";
		Color ccolor = (Color) vtb.getValue("cell background");
		if (ccolor != null) {
			bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
		}

		String span = "<span>";

		String ptop = HTMLUtils.formatDouble(100 * (r.getY() / c.getHeight()));
		String pleft = HTMLUtils.formatDouble(100 * (r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100 * (r.getWidth() / c.getWidth()));
		String pheight = HTMLUtils.formatDouble(100 * (r.getHeight() / c.getHeight()));

		if (inTable) {
			// Cell-relative integer percentages stored earlier by exportTable replace the canvas
			// percentages.
			ptop = ((Integer) vtb.getTransientValue("table.cell.top")).toString();
			pleft = ((Integer) vtb.getTransientValue("table.cell.left")).toString();
			pwidth = ((Integer) vtb.getTransientValue("table.cell.width")).toString();
			pheight = ((Integer) vtb.getTransientValue("table.cell.height")).toString();

			String align = "left";
			String valign = "valign_top";
			int alignment = vtb.getAlignment();
			// Alignment codes map 1 to center, 2 to right, 3 to justify and anything else to left;
			// vertical codes map 0 to middle, 3 to bottom and anything else to top.
			if (alignment == 1) {
				align = "center";
			} else if (alignment == 3) {
				align = "justify";
			} else if (alignment == 2) {
				align = "right";
			} // else, it's flush-left and should stay "left"

			int v = vtb.getVerticalAlignment();
			if (v == 0) {
				valign = "valign_middle";
			} else if (v == 3) {
				valign = "valign_bottom";
			} // else, it stays "valign_top"

			// The span id combines the vertical-alignment class and the box id, for example
			// "valign_middle.42", and the horizontal alignment goes on the span itself.
			span = "<span " + "id=\"" + valign + "." + vtb.getID() + "\" " + "style=\"text-align: " + align + ";"
					+ "width: 100%;\">";
		}

		// Outside tables the same alignment mapping is applied as CSS on the div instead of on the
		// span.
		String textAlign = "left";

		// use CSS to align the text outside of tables
		if (!inTable) {
			int alignment = vtb.getAlignment();
			if (alignment == 1) {
				textAlign = "center";
			} else if (alignment == 3) {
				textAlign = "justify";
			} else if (alignment == 2) {
				textAlign = "right";
			} // else, it's flush-left and should stay "left"
		}

		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "<div id=\"" + sourceName + "\" " + tableClass + " " + "style=\""
				+ bgcss + "word-wrap: break-word; overflow: hidden;" + "text-align: " + textAlign + " ;"
				+ " position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;\">" + LF);

		// exportStyledTextBox collapses the paragraph structure and toggles spell checking, so it
		// is handed the clone rather than the live text box.
		StyledTextBox newCopy = (StyledTextBox) vtb.getTextBox().clone();
		VisualCanvasGroup group = null;
		if (canvas.getParent() instanceof VisualCanvasGroup) {
			group = (VisualCanvasGroup) canvas.getParent();
		}

		htmlContext.writer.write(htmlContext.offset + span + "" + LF);
		// Reads the canvas group's hyperlink colour-state flag; a missing value counts as false
		// here, while exportScrollPaneTextBox treats it as true.
		VisualCanvasGroup vcg = vtb.getCanvas().getCanvasGroup();
		Object o = vcg.getValue(Links.HYPERLINK_COLOR_STATES);
		htmlContext.style.setHyperlinkColorStates(o != null && ((Boolean) o).booleanValue());
		exportStyledTextBox(newCopy, vtb.getCanvas(), htmlContext);

		// The closing span matches either the plain "<span>" or the table span opened above.
		htmlContext.writer.write(htmlContext.offset + "</span>" + LF);
		htmlContext.writer.write(htmlContext.offset + "</div>" + LF);
	}

	/**
	 * Writes a table as a positioned div and exports each cell member inside it. Before exporting
	 * a cell it computes the cell's integer percentages within the table and stores them on the
	 * member, where the member exporters' in-table branches read them.
	 */
	@Override
	protected void exportTable(VisualTable table, ExportContext context) throws Exception {

		HTMLExportContext htmlContext = (HTMLExportContext) context;

		Paint p = null;
		if (table.isFillActive()) {
			p = table.getFill();
		}

		String bgcss = "";
		if (p != null) {
			// The fill is assumed to be a Color; any other active paint fails this cast.
			bgcss = " background-color:#" + MiscAWT.RGBtoHex((Color) p) + ";";
		}

		Rectangle2D tableBounds = table.getBounds();
		tableBounds = MiscAWT.round(tableBounds);

		String tableName = "table" + table.getID();

		// build table css style
		if (table.isStrokeActive()) {
			// The CSS rule for the table's class is added only when the stroke is active, using
			// the grid colour and the stroke width.
			htmlContext.style.addTable(tableName, (Color) p, table.getGridColor(), new Float(table.getStrokeWidth(table
					.getStroke())));
		}

		// write table start tags
		VisualCanvas canvas = table.getCanvas();
		Rectangle2D canvasBounds = canvas.getBounds();

		String ptop = HTMLUtils.formatDouble(100 * (tableBounds.getY() / canvasBounds.getHeight()), true) + "%";
		String pleft = HTMLUtils.formatDouble(100 * (tableBounds.getX() / canvasBounds.getWidth()), true) + "%";
		String pwidth = "";
		if (tableBounds.getWidth() > 8) {
			// Above 8 pixels the size gets an extra half percent; a table 400 wide on a canvas 800
			// wide is written as 50.5%.
			pwidth = ""
					+ HTMLUtils.formatDouble(100 * (tableBounds.getWidth() / canvasBounds.getWidth()) + 0.5, true)
					+ "%";
		} else {
			pwidth = "" + tableBounds.getWidth() + "px";
		}
		String pheight = "";
		if (tableBounds.getHeight() > 8) {
			pheight = ""
					+ HTMLUtils.formatDouble(100 * (tableBounds.getHeight() / canvasBounds.getHeight()) + 0.5, true)
					+ "%";
		} else {
			pheight = "" + tableBounds.getHeight() + "px";
		}
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "<div id=\"" + tableName + ".div" + "\" " + "class=\""
				+ tableName + "\" " + "style=\"" + bgcss + "position:absolute; " + "top:" + ptop + "; " + "left:"
				+ pleft + "; " + "width:" + pwidth + "; " + "height:" + pheight + ";" + "\">" + LF);

		int cTop = 0, cLeft = 0;
		int cWidth = 0, cHeight = 0;

		// write actual table data
		VisualMember[][] cells = table.getChildLocations(false);

		// write out all the cells column by column;
		// the pubKey marks cells that have already been written, so cells spanning
		// several positions are only exported once
		Long pubKey = new Long(System.currentTimeMillis());

		// Running sum of the integer column percents already passed, used as the left edge when
		// the left neighbour has no stored right edge.
		int cumulativeCLeft = 0;

		for (int colIndex = 0; colIndex < cells.length; colIndex++) {
			int cumulativeCTop = 0;
			// cells[colIndex] is the cells in that column
			for (int rowIndex = 0; rowIndex < cells[colIndex].length; rowIndex++) {

				VisualMember m = cells[colIndex][rowIndex];
				// A member already stamped with this pass's key spans into this position, so it is
				// skipped, but the running row sum still advances.
				if (m.getTransientValue("table.pubkey") != null && ((Long) m.getTransientValue("table.pubkey")).equals(pubKey)) {
					// skip the additional cells in the span
					cumulativeCTop += table.getRowPercents()[rowIndex];
					continue;

				}

				// locate the row column
				int[] colRow = table.getColRow(m);
				// The member's own column and row, not the loop indices, decide which neighbours
				// are consulted and whether it touches the last column or row.
				int col = colRow[0];
				int row = colRow[1];

				// get the bounds relative to the canvas NOT the table
				Rectangle2D cellBounds = table.getMemberCellBounds(m, true);

				// figure out top,left,width,height in percents
				if (col == 0) {
					cLeft = 0;
					// nota bene: no previous column
				} else {
					// nota bene: extract left of "this" cell from previous cell's right value
					VisualMember neighbour = cells[col -1][row];
					if (neighbour.getTransientValue("table.cell.right") == null) {
						cLeft = cumulativeCLeft;
					} else {
						cLeft = (Integer) neighbour.getTransientValue("table.cell.right");
					}
				}

				// The top edge follows the same rule, using the bottom edge stored on the cell
				// above or the running row sum.
				if (row == 0) {
					cTop = 0;
					// nota bene: no previous row
				} else {
					// nota bene: extract top of "this" cell from previous cell's bottoms value
					VisualMember neighbour = cells[col][row -1];
					if (neighbour.getTransientValue("table.cell.bottom") == null) {
						cTop = cumulativeCTop;
					} else {
						cTop = (Integer) neighbour.getTransientValue("table.cell.bottom");
					}

				}

				// The last column takes whatever remains up to 100, so the cells always end
				// exactly at the table border.
				if (col == table.getCols() - 1) {
					cWidth = 100 - cLeft;
					// nota bene: no next column
					// this guarantees that we line up 100% along the border
				} else {
					// nota bene: width is found by comparing the right edges
					double rp = (cellBounds.getMaxX() - table.getBounds().getMinX()) / table.getWidth();
					// Other widths come from the rounded right edge; with the table at x=100 and
					// 400 wide, a cell ending at 300 gives rp=0.5, so a cell starting at 20 gets
					// width 50-20=30.
					cWidth = (int) Math.round(100 * rp) - cLeft;

				}

				// Rows mirror the column rule: the last row fills up to 100 and the others stop at
				// their rounded bottom edge.
				if (row == table.getRows() - 1) {
					cHeight = 100 - cTop;
					// nota bene: no next row
					// this guarantees that we line up 100% along the border
				} else {
					// nota bene: height is found by comparing the bottom edges
					double rp = (cellBounds.getMaxY() - table.getBounds().getMinY()) / table.getHeight();
					cHeight = (int) Math.round(100 * rp) - cTop;
				}

				// store this info on the cell member
				m.setTransientValue("table.cell.top", new Integer(cTop));
				m.setTransientValue("table.cell.left", new Integer(cLeft));
				m.setTransientValue("table.cell.bottom", new Integer(cTop + cHeight));
				m.setTransientValue("table.cell.right", new Integer(cLeft + cWidth));
				m.setTransientValue("table.cell.width", new Integer(cWidth));
				m.setTransientValue("table.cell.height", new Integer(cHeight));

				// The stamp marks the member as written for the rest of this pass.
				m.setTransientValue("table.pubkey", pubKey);

				// An invisible cell member writes a non-breaking space instead of its content.
				if (m == null || !m.isVisible()) {
					// write out nada
					htmlContext.writer.write(htmlContext.offset + "\t\t\t&nbsp;" + LF);
				} else {
					// indent the cell content
					String oldOffset = htmlContext.offset;
					// Cell content is indented three tabs deeper, and the old offset is restored
					// after the member is exported.
					htmlContext.offset = oldOffset + "\t\t\t";
					export(m, htmlContext);
					htmlContext.offset = oldOffset;
				}
				// The running sums use the table's own row and column percents at the loop
				// indices.
				cumulativeCTop += table.getRowPercents()[rowIndex];
			}
			cumulativeCLeft += table.getColPercents()[colIndex];
		}

		// write table end tags
		htmlContext.writer.write(htmlContext.offset + "</div>" + LF + "");
		htmlContext.writer.write(LF);
	}

	/**
	 * Embeds a web browser member through its own generateObjectEmbed markup, in the same outer
	 * and inner div pair, with the same cell alignment, that the SWF and movie exporters use.
	 */
	@Override
	protected void exportWebBrowserMember(VisualWebBrowserMember browser, ExportContext context) throws IOException {
		HTMLExportContext htmlContext = (HTMLExportContext) context;
		Rectangle2D r = browser.getBounds();
		r = MiscAWT.round(r);

		VisualCanvas canvas = browser.getCanvas();
		Rectangle2D c = canvas.getBounds();
		String ptop = HTMLUtils.formatDouble(100 * (r.getY() / c.getHeight()));
		String pleft = HTMLUtils.formatDouble(100 * (r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100 * (r.getWidth() / c.getWidth()));
		String pheight = HTMLUtils.formatDouble(100 * (r.getHeight() / c.getHeight()));

		String styleTop = "0";
		String styleLeft = "0";
		String styleWidth = "100";
		String styleHeight = "100";

		// scale to fit in cell (if it's in a table cell)
		VisualTable parentTable = browser.getParentTable(browser);
		boolean inTable = (parentTable != null);

		String tableClass = "";
		if (inTable) {
			tableClass = "class=\"table" + parentTable.getID() + "\"";
		}

		String bgcss = "";
		Color ccolor = (Color) browser.getValue("cell background");
		if (ccolor != null) {
			bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
		}

		if (inTable) {
			Rectangle2D cellBounds = parentTable.getMemberCellBounds(browser, true);

			ptop = ((Integer) browser.getTransientValue("table.cell.top")).toString();
			pleft = ((Integer) browser.getTransientValue("table.cell.left")).toString();
			pwidth = ((Integer) browser.getTransientValue("table.cell.width")).toString();
			pheight = ((Integer) browser.getTransientValue("table.cell.height")).toString();

			styleWidth = HTMLUtils.formatDouble(100 * (r.getWidth() / cellBounds.getWidth()), inTable);
			styleHeight = HTMLUtils.formatDouble(100 * (r.getHeight() / cellBounds.getHeight()), inTable);

			float hAlign = 0.5f, vAlign = 0.5f;

			if (browser.getValue("tableVAlign") != null) {
				vAlign = ((Number) browser.getValue("tableVAlign")).floatValue();
			}
			if (browser.getValue("tableHAlign") != null) {
				hAlign = ((Number) browser.getValue("tableHAlign")).floatValue();
			}

			styleTop = HTMLUtils.formatDouble(vAlign * (100 - (100 * (r.getHeight() / cellBounds.getHeight()))), true);
			styleLeft = HTMLUtils.formatDouble(hAlign * (100 - (100 * (r.getWidth() / cellBounds.getWidth()))), true);
		}

		htmlContext.writer.write(LF);
		// escapeXML turns a null name into the text "null", so an unnamed browser gets the div id
		// "null".
		htmlContext.writer.write(htmlContext.offset + "<div id=\"" + escapeXML(browser.getName()) + "\" " + tableClass + " "
				+ "style=\"" + bgcss + "position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;\">");
		htmlContext.writer.write(LF);

		htmlContext.writer.write(htmlContext.offset + "<div style=\"position:absolute;" + " top:" + styleTop + "%;"
				+ " left:" + styleLeft + "%;" + " width:" + styleWidth + "%;" + " height:" + styleHeight + "%;" + "\">");
		htmlContext.writer.write(LF);

		htmlContext.writer.write(htmlContext.offset + "\t");
		try {
			// URLEncoder turns "100%" into "100%25", and that encoded form is what
			// generateObjectEmbed receives as width and height.
			String embedWidth = URLEncoder.encode("100%", "UTF-8");
			String embedHeight = URLEncoder.encode("100%", "UTF-8");
			htmlContext.writer.write(htmlContext.offset + browser.generateObjectEmbed(embedWidth, embedHeight, true) + "\n");
		} catch (Exception e) {
			// Any failure is logged and rethrown as an IOException that keeps only the original
			// message.
			ErrorManager.println(e);
			throw new IOException(e.getMessage());
		}

		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "</div>");
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "</div>");
		htmlContext.writer.write(LF);
	}

	/**
	 * Writes a scroll pane holding a text box as one div of live styled text whose CSS overflow
	 * follows the scroll bar setting, with optional background, border and table alignment.
	 */
	@Override
	protected void exportScrollPaneTextBox(VisualScrollPaneTextBox vsp, ExportContext context) throws IOException {
		HTMLExportContext htmlContext = (HTMLExportContext) context;

		// The pane's first child must be the VisualTextBox; any other type fails the cast.
		VisualTextBox box = (VisualTextBox) vsp.getChildAt(0);
		Rectangle2D r = vsp.getBounds();
		int fullHeight = (int) vsp.getHeight();
		// The text height is measured with an identity transform and with antialiasing and
		// fractional metrics on, at the box's width.
		FontRenderContext dummyContext = new FontRenderContext(new AffineTransform(), true, true);
		float innerHeight = box.getTextBox().getHeight(dummyContext, box.getWidth());

		// the scrollbar only shows when the text doesn't fit
		boolean showingScrollbar = vsp.isVerticalScrollBarVisible();
		if (showingScrollbar) {
			showingScrollbar = innerHeight > fullHeight;
		}
		if (!showingScrollbar) {
			Insets insets = box.getInsets();
			r.setFrame(r.getMinX() + insets.left, r.getMinY() + insets.top, r.getWidth() - insets.left - insets.right,
					r.getHeight() - insets.top - insets.bottom);
		}

		// placeholder text is not exported
		if (box.isDeleteTextWhenEditingBegins()) {
			return;
		}

		String objName = vsp.getName();
		if (objName == null || objName.isEmpty()) {
			objName = "visualtextbox";
		}
		htmlContext.rm.addUniqueResource(objName, null);

		VisualCanvas canvas = vsp.getCanvas();
		Rectangle2D c = canvas.getBounds();

		VisualTable parentTable = vsp.getParentTable(vsp);
		boolean inTable = (parentTable != null);

		String tableClass = "";
		if (inTable) {
			tableClass = "class=\"table" + parentTable.getID() + "\"";
		}

		String span = "";

		String ptop = HTMLUtils.formatDouble(100 * (r.getY() / c.getHeight()));
		String pleft = HTMLUtils.formatDouble(100 * (r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100 * (r.getWidth() / c.getWidth()));
		String pheight = HTMLUtils.formatDouble(100 * (r.getHeight() / c.getHeight()));

		if (inTable) {
			ptop = ((Integer) vsp.getTransientValue("table.cell.top")).toString();
			pleft = ((Integer) vsp.getTransientValue("table.cell.left")).toString();
			pwidth = ((Integer) vsp.getTransientValue("table.cell.width")).toString();
			pheight = ((Integer) vsp.getTransientValue("table.cell.height")).toString();

			// Same code mapping as in exportTextBox: 1 center, 2 right, 3 justify, otherwise left;
			// vertical 0 middle, 3 bottom, otherwise top.
			String align = "left";
			String valign = "valign_top";
			int alignment = box.getAlignment();
			if (alignment == 1) {
				align = "center";
			} else if (alignment == 3) {
				align = "justify";
			} else if (alignment == 2) {
				align = "right";
			} // else, it's flush-left and should stay "left"

			int v = box.getVerticalAlignment();
			if (v == 0) {
				valign = "valign_middle";
			} else if (v == 3) {
				valign = "valign_bottom";
			} // else, it stays "valign_top"

			span = "<span " + "id=\"" + valign + "." + box.getID() + "\" " + "style=\"text-align: " + align + ";"
					+ "width: 100%;\">";
		}

		String bgcss = "";
		// The pane's background fill is written first and a "cell background" value then replaces
		// it.
		if (vsp.isBackgroundFillActive()) {
			Paint p = vsp.getBackgroundFill();
			String bgcolor = MiscAWT.RGBtoHex((Color) p);
			bgcss = " background-color:#" + bgcolor + ";";
		}
		Color ccolor = (Color) vsp.getValue("cell background");
		if (ccolor != null) {
			bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
		}

		String strokecss = "";
		// A border is written only for a BasicStroke painted with a plain Color, using its line
		// width in pixels.
		if (vsp.isStrokeActive() && vsp.getStroke() instanceof BasicStroke && vsp.getStrokePaint() instanceof Color) {
			strokecss = "border-color: #" + MiscAWT.RGBtoHex((Color) vsp.getStrokePaint()) + "; border-style: solid; "
					+ "border-width: " + HTMLUtils.formatDouble(((BasicStroke) vsp.getStroke()).getLineWidth()) + "px;";
		}

		// With the scroll bar setting on, the browser decides whether to show a scroll bar;
		// otherwise overflowing text is clipped.
		String overflow = " overflow: hidden;";
		if (vsp.isVerticalScrollBarVisible()) {
			overflow = " overflow: auto;";
		}

		String textAlign = "left";

		// use CSS to align the text outside of tables
		if (!inTable) {
			int alignment = box.getAlignment();
			if (alignment == 1) {
				textAlign = "center";
			} else if (alignment == 3) {
				textAlign = "justify";
			} else if (alignment == 2) {
				textAlign = "right";
			} // else, it's flush-left and should stay "left"
		}

		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "<div id=\"image." + vsp.getID() + "\" " + tableClass + " "
				+ "style=\"word-wrap: break-word;" + overflow + bgcss + strokecss + " text-align: " + textAlign + " ;"
				+ " position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;\">" + LF);

		VisualCanvasGroup vcg = vsp.getCanvas().getCanvasGroup();
		Object o = vcg.getValue(Links.HYPERLINK_COLOR_STATES);
		// A missing hyperlink colour-state flag counts as true here, unlike in exportTextBox.
		if (o == null) {
			o = Boolean.TRUE;
		}
		htmlContext.style.setHyperlinkColorStates((Boolean) o);

		StyledTextBox newCopy = (StyledTextBox) box.getTextBox().clone();
		htmlContext.writer.write(htmlContext.offset + span + "" + LF);
		exportStyledTextBox(newCopy, vsp.getCanvas(), htmlContext);

		// The span is opened only inside tables, so it is closed only when it is non-empty.
		if (!span.isEmpty()) {
			htmlContext.writer.write(htmlContext.offset + "</span>" + LF);
		}
		htmlContext.writer.write(htmlContext.offset + "</div>" + LF);
	}

	/**
	 * Exports an animation as an image resource copied from the animation's file.
	 */
	@Override
	protected void exportAnimation(VisualAnimation animation, ExportContext context) throws IOException {

		HTMLExportContext htmlContext = (HTMLExportContext) context;
		// Copies the animation's file when the resource manager asks for it, and calls cache()
		// again afterwards if the animation was cached before.
		ResourceWriter resourceWriter = new ResourceWriter() {

			@Override
			public boolean isComparable() {
				return true;
			}

			@Override
			public void outputResource(OutputStream out) throws IOException {
				boolean wasCached = animation.isCached();
				MiscIO.writeFileToOutputStream(animation.getFile(), out, false, null);
				if (wasCached) {
					// restore cached state
					animation.cache();
				}
			}
		};

		// These bounds are used without the rounding that most other exporters here apply.
		Rectangle2D r = animation.getBounds();

		String objName = nameExtensionAnimation(animation, "anim");
		String sourceName = htmlContext.rm.addUniqueResource(objName, resourceWriter);
		// The fallback alt text drops the first six characters of the registered name and is
		// replaced by the animation's name when one exists.
		String altTag = sourceName.substring(6);
		if (animation.getName() != null) {
			altTag = animation.getName();
		}
		altTag = HTMLUtils.encode(altTag);

		VisualCanvas canvas = animation.getCanvas();
		Rectangle2D c = canvas.getBounds();

		String ptop = HTMLUtils.formatDouble(100 * (r.getY() / c.getHeight()));
		String pleft = HTMLUtils.formatDouble(100 * (r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100 * (r.getWidth() / c.getWidth()));
		String pheight = HTMLUtils.formatDouble(100 * (r.getHeight() / c.getHeight()));

		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "<div id=\"" + sourceName + "\" "
				+ "style=\"position:absolute; top:" + ptop + "%; left:" + pleft + "%; "
				+ "width:" + pwidth + "%; height:" + pheight + "%;\">" + "\n");

		htmlContext.writer.write(htmlContext.offset + "\t");

		// write the link, if it exists
		Hyperlink link = animation.getLink();
		if (link != null) {
			String anchor = HTMLUtils.formatLinking(link, htmlContext.current, htmlContext.rm);
			if (anchor != null) {
				htmlContext.writer.write(anchor);
				htmlContext.javaScript.addHyperlink(link);
			}
		}

		// The image is stretched to the div with width and height attributes rather than inline
		// CSS.
		htmlContext.writer.write("<img src=\"" + sourceName + "\" " + "" + "alt=\"" + altTag + "\" "
				+ "width=\"100%\" " + "height=\"100%\"></img>");

		// terminate the link, if it exists
		if (link != null) {
			htmlContext.writer.write("</a>");

		}

		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "</div>" + LF + "");
		htmlContext.writer.write(LF);
	}

	/**
	 * Order matters: episode files are registered first so their encoded names exist when the two
	 * feeds are written, then the episode list is written in a scrolling div, and finally the
	 * subscribe table is exported with feed links swapped in only for the duration of that export.
	 */
	@Override
	protected void exportNetcast(VisualNetcast netcast, ExportContext context) throws Exception {
		HTMLExportContext htmlContext = (HTMLExportContext) context;

		// register the episode files and remember their encoded names for the feeds
		for (int i = 0; i < netcast.getChannel().getChildCount(); i++) {
			if (!(netcast.getChannel().getChildAt(i) instanceof VisualNetcastEpisode)) {
				continue;
			}

			VisualNetcastEpisode m = (VisualNetcastEpisode) netcast.getChannel().getChildAt(i);

			String name = m.getName();
			// Episodes without a file get no encoded name, and their feed items therefore have no
			// enclosure.
			if (m.getFile() != null) {
				name = m.getOriginalFileName();
				String encodedName = htmlContext.rm.addResource(name, new FileResourceWriter(m.getFile()));
				// The stored value is the registered name with a "./" prefix, which exportFeed
				// appends to the base URL as it is.
				m.setTransientValue(ENCODED_NAME, "./" + encodedName);
			}
		}

		// remember the base url
		String baseURL = (htmlContext.baseURL == null) ? netcast.getChannel().getNetcastLink() : htmlContext.baseURL;
		// A null extension becomes empty, so it can be concatenated safely.
		String urlExtension = (htmlContext.urlExtension == null) ? "" : htmlContext.urlExtension;

		// write RSS files
		String rssFeed = exportFeed(netcast, htmlContext.rm, baseURL, urlExtension, false);
		// The second call writes the same feed content registered under a different name; the
		// first result is the RSS link and the second the podcast link.
		String itunesFeed = exportFeed(netcast, htmlContext.rm, baseURL, urlExtension, true);

		// write rect
		Rectangle2D r = netcast.getScroll().getBounds();
		// The list div is placed by the bounds of the netcast's scroll member rather than by the
		// netcast itself.
		r = MiscAWT.round(r);
		String objName = netcast.getName();
		if (objName == null || objName.isEmpty()) {
			objName = "visualtextbox";
		}
		// leave it up to the ResourceManager to make the naming decision
		String sourceName = htmlContext.rm.addUniqueResource(objName, null);

		VisualCanvas canvas = netcast.getCanvas();
		Rectangle2D c = canvas.getBounds();
		String ptop = HTMLUtils.formatDouble(100 * (r.getY() / c.getHeight()));
		String pleft = HTMLUtils.formatDouble(100 * (r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100 * (r.getWidth() / c.getWidth()));
		// The height is reduced by 2 before the percentage is taken; bounds 302 high on a canvas
		// 600 high give 50%.
		String pheight = HTMLUtils.formatDouble(100 * ((r.getHeight() - 2) / c.getHeight()));

		String bgcss = "";
		if (netcast.isBackgroundFillActive() && netcast.getBackgroundFill() != null) {
			Paint p = netcast.getBackgroundFill();
			String bgcolor = MiscAWT.RGBtoHex((Color) p);
			bgcss = " background-color:#" + bgcolor + ";";
		}

		String textAlign = "left";
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "<div " + "id=\"" + sourceName + "\" "
				+ "style=\"overflow: auto;" + "border: black 2px solid;" + bgcss + " text-align: " + textAlign + " ;"
				+ " position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:"
				+ pheight + "%;\">");

		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "<div style=\"padding:2px\">");

		htmlContext.writer.write(LF);

		// A horizontal rule goes before every episode except the first one written; children that
		// are not episodes are skipped without affecting this.
		boolean first = true;
		for (int i = 0; i < netcast.getChannel().getChildCount(); i++) {
			if (!(netcast.getChannel().getChildAt(i) instanceof VisualNetcastEpisode)) {
				continue;

			}
			// write out a hr tag if this isn't the first episode
			if (!first) {
				htmlContext.writer.write(htmlContext.offset + "<hr>" + LF);
			}
			VisualNetcastEpisode m = (VisualNetcastEpisode) netcast.getChannel().getChildAt(i);

			String oldOffset = htmlContext.offset;
			// Each episode's text is indented one tab deeper, and the offset is restored after it.
			htmlContext.offset = oldOffset + "\t";

			exportNetcastEpisode(m, htmlContext);

			htmlContext.offset = oldOffset;
			first = false;
		}

		htmlContext.writer.write(htmlContext.offset + "</div>" + LF + "");

		htmlContext.writer.write(htmlContext.offset + "</div>" + LF + "");
		htmlContext.writer.write(LF);

		// write the subscribe table, if visible
		if (netcast.getSubscribeTable().isVisible()) {

			// The subscribe table's first row holds the podcast image, a cell with the podcast
			// text box as its first child, the RSS image, and a cell with the RSS text box.
			boolean podcastable = netcast.isPodcastAvailable();

			VisualMember podImage = netcast.getSubscribeTable().getChildAt( 0, 0 );
			VisualTextBox podText = (VisualTextBox) netcast.getSubscribeTable().getChildAt(1,0).getChildAt(0);
			VisualMember rssImage = netcast.getSubscribeTable().getChildAt(2, 0);
			VisualTextBox rssText = (VisualTextBox) netcast.getSubscribeTable().getChildAt(3,0).getChildAt(0);

			// The podcast image and text cell are hidden when no podcast is available, and this
			// visibility is left as set after the export.
			podImage.setVisible(podcastable);
			netcast.getSubscribeTable().getChildAt(1, 0).setVisible(podcastable);
			// remember the old links so they can be restored
			Hyperlink oldPodLink = podImage.getLink();
			// The current links are saved so that the temporary feed links can be replaced by them
			// again after the table is written.
			Hyperlink oldRSSLink = rssImage.getLink();

			// Without a base URL the subscribe table is not written at all.
			if (baseURL != null) {
				// the podcast link replaces the url's scheme with itpc://
				String plink = baseURL;
				String rlink = baseURL;

				if (plink.indexOf("://") != -1) {
					plink = plink.substring(plink.indexOf("://") + 3);
				}

				// The slash test is done on the scheme-less copy only; both copies have the same
				// ending, so both receive the slash.
				if (!plink.endsWith("/")) {
					plink = plink + "/";
					rlink = rlink + "/";
				}
				String podLink = "itpc://" + plink + itunesFeed + urlExtension;
				String rssLink = rlink + rssFeed + urlExtension;

				// register the RSS feed
				htmlContext.style.addRSSFeed(netcast.getName(), rssLink);

				podImage.setLink(new Hyperlink(podLink, null, 0.0f, false, Color.black, false));
				podText.setLink(new Hyperlink(podLink, null, 0.0f, false, Color.black, false));
				rssImage.setLink(new Hyperlink(rssLink, null, 0.0f, false, Color.black, false));
				rssText.setLink(new Hyperlink(rssLink, null, 0.0f, false, Color.black, false));

				// The table is exported directly, bypassing the general dispatch, while the
				// temporary links are in place.
				exportTable(netcast.getSubscribeTable(), htmlContext);

				podImage.setLink(oldPodLink);
				podText.setLink(oldPodLink);
				rssImage.setLink(oldRSSLink);
				rssText.setLink(oldRSSLink);
			}
		}
	}

	/**
	 * Writes the channel and its episodes as UTF-8 RSS 2.0 XML into a temporary file and registers
	 * that file as a resource, returning the registered name. The iTunes flag changes only the
	 * requested name, "index.rss" instead of "index.xml"; the content is the same either way.
	 */
	private String exportFeed(VisualNetcast netcast, ResourceManager rm, String baseURL, String urlExtension,
			boolean iTunes) throws IOException {
		VisualNetcastChannel channel = netcast.getChannel();

		// The resource manager must be an HTMLResourceManager; any other type fails this cast.
		HTMLResourceManager htmlrm = (HTMLResourceManager) rm;
		File tempRSS = FileManager.createTempFile();
		// The writer encodes UTF-8, which matches the encoding named in the XML declaration.
		BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempRSS), "UTF-8"));

		out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		out.write("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"" + " version=\"2.0\">\n");
		out.write("<channel>\n");

		String tab = "\t";

		if (channel.getName() != null) {
			out.write(tab + "<title>" + escapeXML(channel.getName()) + "</title>\n");
		}
		if (channel.getNetcastLink() != null) {
			out.write(tab + "<link>" + escapeXML(channel.getNetcastLink()) + "</link>\n");
		}

		if (baseURL != null) {
			// When both the channel link and a base URL exist, the channel gets two link elements.
			out.write(tab + "<link>" + escapeXML(baseURL + urlExtension) + "</link>\n");
		}

		if (channel.getCopyright() != null) {
			out.write(tab + "<copyright>" + escapeXML(channel.getCopyright()) + "</copyright>\n");
		}
		if (channel.getDescription() != null) {
			out.write(tab + "<itunes:summary>" + escapeXML(channel.getDescription()) + "</itunes:summary>\n");
			out.write(tab + "<description>" + escapeXML(channel.getDescription()) + "</description>\n");
		}

		if (channel.getEmail() != null) {
			out.write(tab + "<itunes:owner>\n");
			out.write(tab + tab + "<itunes:email>" + escapeXML(channel.getEmail()) + "</itunes:email>\n");
			out.write(tab + "</itunes:owner>\n");
		}

		if (channel.getPubDate() != null) {
			// The date is written with its own toString form via String.valueOf, then escaped.
			out.write(tab + "<pubDate>" + escapeXML(String.valueOf(channel.getPubDate())) + "</pubDate>\n");
		}

		// for each episode
		for (int i = 0; i < channel.getChildCount(); i++) {
			if (!(channel.getChildAt(i) instanceof VisualNetcastEpisode)) {
				continue;

			}
			VisualNetcastEpisode m = (VisualNetcastEpisode) channel.getChildAt(i);

			// item
			out.write(tab + "<item>\n");

			// title
			if (m.getName() != null) {
				out.write(tab + tab + "<title>" + escapeXML(m.getName()) + "</title>\n");
			}

			// author
			if (m.getAuthor() != null) {
				out.write(tab + tab + "<itunes:author>" + escapeXML(m.getAuthor()) + "</itunes:author>\n");
			}

			// summary
			if (m.getDescription() != null) {
				out.write(tab + tab + "<itunes:summary>" + escapeXML(m.getDescription()) + "</itunes:summary>\n");
			}

			// enclosure
			if (baseURL != null && m.getTransientValue(ENCODED_NAME) != null) {
				String link = baseURL;
				if (link.indexOf("://") == -1) {
					link = "http://" + link;
				}
				if (!link.endsWith("/")) {
					link = link + "/" + m.getTransientValue(ENCODED_NAME);
				} else {
					link = link + m.getTransientValue(ENCODED_NAME);
				}
				link = link + urlExtension;
				String length = m.getFileSize();
				String type = m.getFileType();
				out.write(tab + tab + "<enclosure url=\"" + escapeXML(link) + "\" length=\"" + escapeXML(length)
						+ "\" type=\"" + escapeXML(type) + "\" />\n");
				// The guid is the same URL in lower case.
				out.write(tab + tab + "<guid>" + escapeXML(link.toLowerCase()) + "</guid>\n");
			}

			// publication date
			if (m.getPubDate() != null) {
				out.write(tab + tab + "<pubDate>" + escapeXML(String.valueOf(m.getPubDate())) + "</pubDate>\n");
			}

			// end item
			out.write(tab + "</item>\n");
		}

		// end channel
		out.write("</channel>\n");

		// end rss
		out.write("</rss>\n");

		// The writer is closed before the file is registered, so all buffered content has reached
		// the file.
		out.close();

		String name;

		if (iTunes) {
			// These writers report false from isComparable, while the file-copy writers elsewhere
			// in this class report true.
			name = htmlrm.addUniqueResource("index.rss", new FileResourceWriter(tempRSS) {
				@Override
				public boolean isComparable() {
					return false;
				}
			});
		} else {
			name = htmlrm.addUniqueResource("index.xml", new FileResourceWriter(tempRSS) {
				@Override
				public boolean isComparable() {
					return false;
				}
			});
		}
		return name;
	}

	/**
	 * Replaces the five characters that are significant in XML with entities, so "a<b & 'c'"
	 * becomes "a&lt;b &amp; &#39;c&#39;"; a null argument becomes the text "null".
	 */
	private static String escapeXML(String s) {
		String str = String.valueOf(s);
		StringBuilder sb = new StringBuilder(str.length());
		for (char ch : str.toCharArray()) {
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Places the episode's text box at the episode's text bounds (a clone of them), passes it the
	 * episode's encoded name, which is null for episodes without a file, and writes it as styled
	 * text.
	 */
	@Override
	protected void exportNetcastEpisode(VisualNetcastEpisode episode, ExportContext context) throws IOException {
		HTMLExportContext htmlContext = (HTMLExportContext) context;

		// place the text box at the episode's text bounds before exporting it
		StyledTextBox textBox = episode.getTextBox();
		Rectangle2D bounds = episode.getBounds();
		Rectangle2D textBounds = episode.getTextBounds(bounds);

		textBox.setBounds( (Rectangle2D) textBounds.clone());
		episode.setTextBox(episode.getTransientValue(ENCODED_NAME));
		exportStyledTextBox(textBox, episode.getCanvas(), htmlContext);
	}

	/**
	 * Export the styled text box by writing a bunch of spans and lists.
	 * @param relativeToCanvas not used
	 */
	private void exportStyledTextBox(StyledTextBox stb, VisualCanvas relativeToCanvas, HTMLExportContext htmlContext) throws IOException {
		// Do not run spell check
		stb.shouldRunSpellcheck(false);
		
		// The paragraph structure is collapsed before its elements are read, so the loop below
		// works on the collapsed elements.
		stb.getParagraph().collapseDataStructure();
		ParagraphElement elements = (ParagraphElement) stb.getParagraph().getElement();
		String text = stb.getText();
		int alignment = stb.getAlignment();

		// The alignment name is used only on list items; outside lists the spans carry no
		// alignment of their own.
		String align = "left";
		if (stb.getAlignment() == 1) {
			align = "center";
		} else if (stb.getAlignment() == 3) {
			align = "justify";
		} else if (stb.getAlignment() == 2) {
			align = "right";
		}

		htmlContext.writer.write(htmlContext.offset + "\t");

		// List state carried from one element to the next: whether a list is open, whether this
		// element opened it, whether an li element is still open, and the bullet type of the
		// previous element.
		boolean inList = false;
		boolean beginningOfList = false;
		boolean startedLI = false;
		Object prevBulletType = BasicElement.BULLET_TYPE_NONE;
		for (int i = 0; i < elements.getElementCount(); i++) {
			BasicElement e = (BasicElement) elements.getElement(i);
			SimpleAttributeSet attributes = (SimpleAttributeSet) e.getAttributes();
			// The style sheet manager returns the CSS class name for this element's attributes,
			// and every span and li of the element uses it.
			String name = htmlContext.style.addTextAttributes(attributes);

			String spanBegin = "<span class=\"" + name + "\">";

			boolean justEndedList = false;
			Object bulletType = attributes.getAttribute(BasicElement.BulletType);
			// assume this is a bullet of none if the attribute is missing
			if (bulletType == null) {
				bulletType = BasicElement.BULLET_TYPE_NONE;
			}
			// When the bullet type changes, the open ol or ul is closed first (also closing an
			// open li), and a new list is opened only if the element starts inside the text; an
			// element at or past the end of the text resets the previous type to none.
			if (!bulletType.equals(prevBulletType)) {
				if (prevBulletType.equals(BasicElement.BULLET_TYPE_NUMBER)) {
					justEndedList = true;
					if (!startedLI) {
						htmlContext.writer.write("</ol>");
					} else {
						htmlContext.writer.write("</li></ol>");
					}
				} else if (prevBulletType.equals(BasicElement.BULLET_TYPE_PLAIN)) {
					justEndedList = true;
					if (!startedLI) {
						htmlContext.writer.write("</ul>");
					} else {
						htmlContext.writer.write("</li></ul>");
					}
				}

				if (e.getStartOffset() < text.length()) {
					if (bulletType.equals(BasicElement.BULLET_TYPE_NUMBER)) {
						htmlContext.writer.write("<ol>");
						inList = true;
						beginningOfList = true;
					} else if (bulletType.equals(BasicElement.BULLET_TYPE_PLAIN)) {
						htmlContext.writer.write("<ul>");
						inList = true;
						beginningOfList = true;
					} else if (bulletType.equals(BasicElement.BULLET_TYPE_NONE)) {
						inList = false;
					}

					prevBulletType = bulletType;
				} else {
					// element lies past the end of the text: bullet type none
					prevBulletType = BasicElement.BULLET_TYPE_NONE;
				}

			} else {
				// same bullet type, write no begins
				beginningOfList = false;
			}

			// Elements that start at or beyond the end of the text write nothing.
			int startOffset = e.getStartOffset();
			int endOffset = e.getEndOffset();

			if (startOffset < text.length()) {
				// clamp the end offset to the text length
				if (endOffset > text.length() ) {
					endOffset = text.length();
				}
				
				String writeThis = null;
				try {
					// skip the line break that ended the previous list
					if (text.charAt(startOffset) == '\n' && justEndedList) {
						writeThis = text.substring(startOffset + 1, endOffset);
					} else {
						writeThis = text.substring(startOffset, endOffset);
					}
					// The text is passed through FontUtilities.shiftString together with the
					// element's font before it is written.
					writeThis = FontUtilities.shiftString(BasicElement.getFont(e.getAttributes()), writeThis);
				} catch (IndexOutOfBoundsException e1) {
					e1.printStackTrace();
				}

				Hyperlink link = (Hyperlink) attributes.getAttribute( BasicElement.Hyperlink );
				String linkTag = null;
				if (link != null && !link.equals("")) {
					// formatLinking gives the opening anchor that wraps the text inside the span,
					// and the link is also registered with the script manager.
					linkTag = HTMLUtils.formatLinking(link, htmlContext.current, htmlContext.rm);
					htmlContext.javaScript.addHyperlink(link);
				}

				// Inside a list every newline closes an li element. For "one\ntwo" this writes li,
				// span "one", /li, then opens a new li for "two" and leaves it open, because the
				// next element may continue that line.
				if (inList) {
					String liBegin = "<li class=\"" + name + "\" style=\"text-align:" + align + "\">";

					// Only the first element of a list opens its li here; later elements open one
					// when text arrives and no li is open.
					if (beginningOfList) {
						// write out the opening li tag
						htmlContext.writer.write(liBegin);
						startedLI = true;
					}

					int lbIndex = writeThis.indexOf("\n");
					boolean endOfChunkButNotOfLine = false;
					if (lbIndex > -1) {
						while (lbIndex > -1) {
							if (!startedLI) {
								htmlContext.writer.write(liBegin);
								startedLI = true;
							}
							// The text before the newline is the line; the rest after the newline
							// becomes the text still to process.
							String line = writeThis.substring(0, lbIndex);
							// remove line from write this
							if (lbIndex < writeThis.length()) {
								writeThis = writeThis.substring(lbIndex + 1);
							} else {
								writeThis = "";
							}

							line = HTMLUtils.encode(line, null, false);

							if (!line.isEmpty()) {
								if (linkTag == null) {
									htmlContext.writer.write(spanBegin + line + "</span>");
								} else {
									htmlContext.writer.write(spanBegin + linkTag + line + "</a></span>");
								}

								// An item is closed after a line that ended at a newline, but not
								// after the trailing piece of a chunk without one.
								if (startedLI && !endOfChunkButNotOfLine) {
									htmlContext.writer.write("</li>");
									startedLI = false;
								}
							} else {
								// just encountered a blank line
								if (lbIndex == 0 && startedLI) {
									htmlContext.writer.write("</li>");
									startedLI = false;
								}
							}
							lbIndex = writeThis.indexOf("\n");

							// A remainder without a newline is handled by one more pass, with the
							// whole remainder as the line and the flag set so that its item stays
							// open.
							if (lbIndex < 0 && !writeThis.isEmpty()) {
								// we're at the end of the chunk, but not the end of the line;
								// the remaining text still has to be written
								lbIndex = writeThis.length();
								endOfChunkButNotOfLine = true;
							} else {
								endOfChunkButNotOfLine = false;
							}
						}
					} else {
						// Text without any newline joins the current item, opening one if needed,
						// and leaves it open.
						writeThis = HTMLUtils.encode(writeThis, null, false);
						if (!writeThis.isEmpty()) {
							if (!startedLI) {
								htmlContext.writer.write(liBegin);
								startedLI = true;
							}
							if (linkTag == null) {
								htmlContext.writer.write(spanBegin + writeThis + "</span>");
							} else {
								htmlContext.writer.write(spanBegin + linkTag + writeThis + "</a></span>");
							}

						}
						// do not end the list item here; the line may continue in the next element
					}
				} else {
					// not in a list; simply write the text entry
					writeThis = HTMLUtils.encode(writeThis, null, true);
					if (!writeThis.isEmpty()) {
						if (linkTag == null) {
							htmlContext.writer.write(spanBegin + writeThis + "</span>");
						} else {
							htmlContext.writer.write(spanBegin + linkTag + writeThis + "</a></span>");
						}
					}
				}

			}

		}
		
		// Run spell check again
		stb.shouldRunSpellcheck(true);
	}

	/**
	 * Numbers the movie divs per exporter instance: the first movie gets "movie1", the next
	 * "movie2", and the counter is never reset.
	 */
	private int animationCtr = 0;

	/**
	 * Suffixes that get an HTML5 video element; the audio filter below plays the same role for
	 * HTML5 audio in exportCanvas.
	 */
	SuffixFileFilter html5videoFilter = new SuffixFileFilter("mp4", "ogg", "webm", "ogv");
	SuffixFileFilter html5audioFilter = new SuffixFileFilter("mp3", "ogg", "wav");

	/**
	 * Writes a movie either as an HTML5 video element with a poster image or as a plugin object
	 * element, inside the usual outer and inner div pair, with an optional link around it.
	 */
	@Override
	protected void exportAnimationMember(VisualAnimationMember animation, ExportContext context) throws IOException {

		HTMLExportContext htmlContext = (HTMLExportContext) context;
		String id = "movie" + (++animationCtr);

		// get/create sourceName
		String movieSource;
		// A file source is copied in as a resource under a name built from "movie" and the file's
		// suffix; a URL source is referenced directly, and any other source type throws.
		if (animation.getSource() instanceof VisualAnimationMember.SourceFile) {
			File file = ((VisualAnimationMember.SourceFile) animation.getSource()).getFile();
			ResourceWriter resourceWriter = new FileResourceWriter(file);
			String objName = nameExtensionAnimationMember(animation, "movie", MiscIO.getSuffix(file));
			movieSource = htmlContext.rm.addUniqueResource(objName, resourceWriter);

		} else if (animation.getSource() instanceof VisualAnimationMember.SourceURL) {
			URL url = ((VisualAnimationMember.SourceURL) animation.getSource()).url;
			movieSource = url.toString();
		} else {
			throw new TechnicalException("unrecognized animation source: " + animation.getSource() + " ("
					+ animation.getSource().getClass().getName() + ")");
		}

		Rectangle2D r = animation.getBounds();
		r = MiscAWT.round(r);
		String altTag = animation.getName();
		altTag = HTMLUtils.encode(altTag);

		VisualCanvas canvas = animation.getCanvas();
		Rectangle2D c = canvas.getBounds();

		String ptop = HTMLUtils.formatDouble(100 * (r.getY() / c.getHeight()));
		String pleft = HTMLUtils.formatDouble(100 * (r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100 * (r.getWidth() / c.getWidth()));
		String pheight = HTMLUtils.formatDouble(100 * (r.getHeight() / c.getHeight()));

		String styleTop = "0";
		String styleLeft = "0";
		String styleWidth = "100";
		String styleHeight = "100";

		// scale to fit in cell (if it's in a table cell)
		VisualTable parentTable = animation.getParentTable(animation);
		boolean inTable = (parentTable != null);

		String tableClass = "";
		if (inTable) {
			tableClass = "class=\"table" + parentTable.getID() + "\"";
		}

		String bgcss = "";
		Color ccolor = (Color) animation.getValue("cell background");
		if (ccolor != null) {
			bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
		}

		if (inTable) {
			Rectangle2D cellBounds = parentTable.getMemberCellBounds(animation, true);

			ptop = ((Integer) animation.getTransientValue("table.cell.top")).toString();
			pleft = ((Integer) animation.getTransientValue("table.cell.left")).toString();
			pwidth = ((Integer) animation.getTransientValue("table.cell.width")).toString();
			pheight = ((Integer) animation.getTransientValue("table.cell.height")).toString();

			styleWidth = HTMLUtils.formatDouble(100 * (r.getWidth() / cellBounds.getWidth()), inTable);
			styleHeight = HTMLUtils.formatDouble(100 * (r.getHeight() / cellBounds.getHeight()), inTable);

			float hAlign = 0.5f, vAlign = 0.5f;

			if (animation.getValue("tableVAlign") != null) {
				vAlign = ((Number) animation.getValue("tableVAlign")).floatValue();
			}
			if (animation.getValue("tableHAlign") != null) {
				hAlign = ((Number) animation.getValue("tableHAlign")).floatValue();
			}

			// take the cell's width/height and multiply by a% to get the total
			// amount of extra room
			// note:
			// b = cell width;
			// a = amount of b to take up with the image
			// c = amount of extra room in the cell
			// c = b*(1-a)
			// assume a = (image bounds)/(cell bounds)
			// b = 100%
			// a = (image bounds)/(cell bounds)
			// c = 1 - (image bounds)/(cell bounds)
			styleTop = HTMLUtils.formatDouble(vAlign * (100 - (100 * (r.getHeight() / cellBounds.getHeight()))), true);
			styleLeft = HTMLUtils.formatDouble(hAlign * (100 - (100 * (r.getWidth() / cellBounds.getWidth()))), true);
		}

		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "<div id=\"" + id + "\" " + tableClass + " " + "style=\"" + bgcss
				+ "position:absolute; top:" + ptop + "%; left:" + pleft + "%; width:" + pwidth + "%; height:" + pheight + "%;\">");
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "<div style=\"position:absolute;" + " top:" + styleTop + "%;"
				+ " left:" + styleLeft + "%;" + " width:" + styleWidth + "%;" + " height:" + styleHeight + "%;" + "\">");
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "\t");

		// write the link, if it exists
		Hyperlink link = animation.getLink();
		if (link != null) {
			String anchor = HTMLUtils.formatLinking(link, htmlContext.current, htmlContext.rm);
			if (anchor != null) {
				htmlContext.writer.write(anchor);
				htmlContext.javaScript.addHyperlink(link);
			}
		}

		// The suffix is taken from the registered name or from the URL text, whichever movieSource
		// holds.
		String ext = MiscIO.getSuffix(movieSource);
		boolean html5video = shouldCreateHTML5VideoTag(ext);

		// The video element is used when the suffix is in the video list and the
		// "export.html5.video" preference is on (default true); the preview image is written to a
		// temporary JPEG that becomes the poster resource.
		if ( html5video && PreferenceManager.roaming.getBoolean("export.html5.video", true) ) {
			File posterFile = FileManager.createTempFile(-1L, null, "poster", "jpg", true);
			ImageUtilities.writeJPEG(animation.getPreviewImage(), posterFile, null);
			String posterURL = htmlContext.rm.addUniqueResource("poster.jpg", new FileResourceWriter(posterFile));

			String videoTag = createVideoTag(animation, movieSource, posterURL, altTag, htmlContext.offset + "\t");
			if (videoTag == null) {
				throw new TechnicalException("the movie \"" + animation.getName() + "\" (id " + animation.getID()
						+ ") could not be exported");
			}
			htmlContext.writer.write("\n" + videoTag);
		} else {
			// Without a matching plugin this returns null and the export of the movie fails with a
			// TechnicalException.
			String objectTag = createObjectTagForMoviePlugin(animation, movieSource, altTag, htmlContext.offset + "\t");
			if (objectTag == null) {
				throw new TechnicalException("the movie \"" + animation.getName() + "\" (id " + animation.getID()
						+ ") could not be exported");
			}
			htmlContext.writer.write("\n" + objectTag);
		}

		// Terminate the link, if it exists.
		if (link != null) {
			htmlContext.writer.write("</a>");
		}

		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "</div>");
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "</div>");
		htmlContext.writer.write(LF);

	}

	/**
	 * Tests a file's suffix (i.e., some file extension, like mp4, mov, etc.). If it follows video HTML5 support, this
	 * method returns true, meaning that an HTML5 video element (<video>) should be used when creating an object for the
	 * specified file type. False is returned if HTML5 support of this video format is unknown, in which case some
	 * native plugin should be used (see
	 * {@link #createObjectTagForMoviePlugin(VisualAnimationMember, String, String, String)}). This method can be
	 * overridden to fit implementation specific needs.
	 */
	protected boolean shouldCreateHTML5VideoTag(String fileSuffix) {
		return html5videoFilter.acceptsExtension(fileSuffix);
	}

	/**
	 * Creates an HTML5 video element (<video>) for the given animation.
	 */
	protected String createVideoTag(VisualAnimationMember animation, String sourceName, String posterURL, String altTag,
			String offset) throws IOException {
		// Builds the video element with autoplay, controls and loop attributes as set on the
		// animation. The source type is "video/" plus the suffix, so "clip.ogv" gives "video/ogv",
		// and a matching plugin object, when there is one, is nested inside as fallback content.
		StringBuffer buffer = new StringBuffer();
		buffer.append(offset + "<video width=\"100%\" height=\"100%\"");
		if (animation.isAutoplay()) {
			buffer.append(" autoplay=\"autoplay\"");
		}
		if (animation.isShowingControls()) {
			buffer.append(" controls=\"controls\"");
		}
		if (animation.isLooping()) {
			buffer.append(" loop=\"loop\"");
		}
		if (posterURL != null) {
			buffer.append(" poster=\"" + posterURL + "\"");
		}
		buffer.append(">\n");
		String type = "video/" + MiscIO.getSuffix(sourceName);
		buffer.append(offset + "\t<source src=\"" + sourceName + "\" type=\"" + type + "\">\n");

		String objectTag = createObjectTagForMoviePlugin(animation, sourceName, altTag, offset + "\t");
		if (objectTag != null) {
			buffer.append(objectTag);
		}

		buffer.append(offset + "</video>\n");
		return buffer.toString();
	}

	/**
	 * Creates an object element for the movie plugin (e.g., QuickTime Player, Windows Media Player) for the given
	 * animation. The object element html code is returned or null if no plugin has been registered for the file
	 * extension of the given animation. This method can be overridden to fit implementation specific needs.
	 */
	protected static String createObjectTagForMoviePlugin(VisualAnimationMember animation, String sourceName, String altTag,
			String offset) throws IOException {
		String objectTag = null;
		// The filter tested with acceptsExtension, or QTKitFileConverter support, wins first; only
		// then is the other filter tested with the whole path. Either filter may be null, and with
		// no match the result is null.
		String ext = MiscIO.getSuffix(sourceName, true);
		if ((VisualAnimationMember.ABSTRACT_QT_FILE_FILTER != null && VisualAnimationMember.ABSTRACT_QT_FILE_FILTER
				.acceptsExtension(ext)) || QTKitFileConverter.isSupported(ext)) {
			objectTag = createObjectTagForQT(animation, sourceName, altTag, offset);
		} else if (VisualAnimationMember.ABSTRACT_DS_FILE_FILTER != null
				&& VisualAnimationMember.ABSTRACT_DS_FILE_FILTER.acceptsPath(sourceName)) {
			objectTag = createObjectTagForWMP(animation, sourceName, altTag, offset);
		}
		return objectTag;
	}

	/**
	 * Creates an object element using the QuickTime plugin for the given movie.
	 */
	protected static String createObjectTagForQT(VisualAnimationMember animation, String sourceName, String altTag, String offset)
			throws IOException {
		// The param elements and the nested embed repeat the same source, autoplay, loop and
		// controller values, written as "true" or "false".
		StringBuffer buffer = new StringBuffer();
		buffer
				.append(offset
						+ "<object "
						+ "CLASSID=\"clsid:02BF25D5-8C17-4B23-BC80-D3488ABDDC6B\" width=\"100%\" height=\"100%\" "
						+ "CODEBASE=\"http://www.apple.com/qtactivex/qtplugin.cab\">\n");
		buffer.append(offset + "\t<param name=\"src\" value=\"" + sourceName + "\">\n");
		buffer.append(offset + "\t<param name=\"alt\" value=\"" + altTag + "\">\n");
		buffer.append(offset + "\t<param name=\"autoplay\" value=\"" + animation.isAutoplay() + "\">\n");
		buffer.append(offset + "\t<param name=\"loop\" value=\"" + animation.isLooping() + "\">\n");
		buffer.append(offset + "\t<param name=\"controller\" value=\"" + animation.isShowingControls() + "\">\n");
		buffer.append(offset + "\t<param name=\"scale\" value=\"tofit\">\n");
		buffer.append(offset + "\t<embed "
				+ "src=\"" + sourceName + "\" " + "alt=\"" + altTag + "\" "
				+ "width=\"100%\" height=\"100%\" " + "autoplay=\"" + animation.isAutoplay() + "\" "
				+ "loop=\"" + animation.isLooping() + "\" " + "controller=\"" + animation.isShowingControls() + "\" "
				+ "scale=\"tofit\" " + "pluginspage=\"http://www.apple.com/quicktime/\">"
				+ "</embed>\n");
		buffer.append(offset + "</object>\n");
		return buffer.toString();
	}

	/**
	 * Creates an object element using the Windows MediaPlayer plugin for the given movie.
	 */
	protected static String createObjectTagForWMP(VisualAnimationMember animation, String sourceName, String altTag,
			String offset) throws IOException {
		// Same pattern as createObjectTagForQT, with FileName, autoStart and showControls
		// parameters mirrored in the embed.
		StringBuffer buffer = new StringBuffer();
		buffer
				.append(offset
						+ "<object "
						+ "CLASSID=\"clsid:22d6f312-b0f6-11d0-94ab-0080c74c7e95\" width=\"100%\" height=\"100%\" "
						+ "CODEBASE=\"http://activex.microsoft.com/activex/controls/mplayer/en/nsm p2inf.cab#Version=5,1,52,701\">\n");
		buffer.append(offset + "\t<param name=\"FileName\" value=\"" + sourceName + "\">\n");
		buffer.append(offset + "\t<param name=\"alt\" value=\"" + altTag + "\">\n");
		buffer.append(offset + "\t<param name=\"autoStart\" value=\"" + animation.isAutoplay() + "\">\n");
		buffer.append(offset + "\t<param name=\"loop\" value=\"" + animation.isLooping() + "\">\n");
		buffer.append(offset + "\t<param name=\"showControls\" value=\"" + animation.isShowingControls() + "\">\n");
		buffer.append(offset + "\t<embed "
				+ "src=\"" + sourceName + "\" " + "alt=\"" + altTag + "\" "
				+ "width=\"100%\" height=\"100%\" " + "autostart=\"" + animation.isAutoplay() + "\" "
				+ "loop=\"" + animation.isLooping() + "\" " + "showControls=\"" + animation.isShowingControls() + "\">"
				+ "</embed>\n");
		buffer.append(offset + "</object>\n");
		return buffer.toString();
	}

	@Override
	protected void exportGIFAnimationMember(VisualGIFAnimationMember gif, ExportContext context) throws IOException {

		HTMLExportContext htmlContext = (HTMLExportContext) context;
		// The GIF's source must be a SourceFile; a URL source fails this cast.
		File file = ((VisualAnimationMember.SourceFile) gif.getSource()).getFile();
		ResourceWriter resourceWriter = new FileResourceWriter(file);

		Rectangle2D r = gif.getBounds();
		r = MiscAWT.round(r);
		String objName = nameExtensionAnimationMember(gif, "anim", "gif");
		String sourceName = htmlContext.rm.addUniqueResource(objName, resourceWriter);

		// The alt text is the member's name when it has one, but a name equal to the registered
		// name is replaced by that name without its first six characters.
		String altTag = sourceName.substring(6);
		if (gif.getName() != null) {
			altTag = gif.getName();
		}
		if (altTag.equals(sourceName)) {
			// use the source name without its prefix
			altTag = sourceName.substring(6);
		}
		altTag = HTMLUtils.encode(altTag);

		VisualCanvas canvas = gif.getCanvas();
		Rectangle2D c = canvas.getBounds();

		String ptop = HTMLUtils.formatDouble(100 * (r.getY() / c.getHeight()));
		String pleft = HTMLUtils.formatDouble(100 * (r.getX() / c.getWidth()));
		String pwidth = HTMLUtils.formatDouble(100 * (r.getWidth() / c.getWidth()));
		String pheight = HTMLUtils.formatDouble(100 * (r.getHeight() / c.getHeight()));

		VisualTable parentTable = gif.getParentTable(gif);
		boolean inTable = (parentTable != null);

		String tableClass = "";
		if (inTable) {
			tableClass = "class=\"table" + parentTable.getID() + "\"";
		}

		String bgcss = "";
		Color ccolor = (Color) gif.getValue("cell background");
		if (ccolor != null) {
			bgcss = " background-color:#" + MiscAWT.RGBtoHex(ccolor) + ";";
		}

		String styleTop = "0";
		String styleLeft = "0";
		String styleWidth = "100";
		String styleHeight = "100";

		if (inTable) {
			Rectangle2D cellBounds = parentTable.getMemberCellBounds(gif, true);

			ptop = ((Integer) gif.getTransientValue("table.cell.top")).toString();
			pleft = ((Integer) gif.getTransientValue("table.cell.left")).toString();
			pwidth = ((Integer) gif.getTransientValue("table.cell.width")).toString();
			pheight = ((Integer) gif.getTransientValue("table.cell.height")).toString();

			styleWidth = HTMLUtils.formatDouble(100 * (r.getWidth() / cellBounds.getWidth()), inTable);
			styleHeight = HTMLUtils.formatDouble(100 * (r.getHeight() / cellBounds.getHeight()), inTable);

			float hAlign = 0.5f, vAlign = 0.5f;

			if (gif.getValue("tableVAlign") != null) {
				vAlign = ((Number) gif.getValue("tableVAlign")).floatValue();
			}
			if (gif.getValue("tableHAlign") != null) {
				hAlign = ((Number) gif.getValue("tableHAlign")).floatValue();
			}

			// take the cell's width/height and multiply by a% to get the total
			// amount of extra room
			// note:
			// b = cell width;
			// a = amount of b to take up with the image
			// c = amount of extra room in the cell
			// c = b*(1-a)
			// assume a = (image bounds)/(cell bounds)
			// b = 100%
			// a = (image bounds)/(cell bounds)
			// c = 1 - (image bounds)/(cell bounds)
			styleTop = HTMLUtils.formatDouble(vAlign * (100 - (100 * (r.getHeight() / cellBounds.getHeight()))), true);
			styleLeft = HTMLUtils.formatDouble(hAlign * (100 - (100 * (r.getWidth() / cellBounds.getWidth()))), true);
		}
		htmlContext.writer.write(LF);
		htmlContext.writer.write(htmlContext.offset + "<div id=\"image." + gif.getID() + "\" " + tableClass + " "
				+ "style=\"" + bgcss + "position:absolute; " + "top:" + ptop + "%; " + "left:" + pleft + "%; "
				+ "width:" + pwidth + "%; " + "height:" + pheight + "%;\">");
		htmlContext.writer.write(LF);

		// write the link, if it exists
		Hyperlink link = gif.getLink();
		if (link != null) {
			String anchor = HTMLUtils.formatLinking(link, htmlContext.current, htmlContext.rm);
			if (anchor != null) {
				htmlContext.writer.write(anchor);
				htmlContext.javaScript.addHyperlink(link);
			}
		}

		// The img carries no border style, unlike the one in exportMember.
		htmlContext.writer.write("<img id=\"i." + gif.getID() + "\" " + "src=\"" + sourceName + "\" " + "alt=\""
				+ altTag + "\" " + "style=\"position:absolute;" + "width:" + styleWidth + "%;" + "height:"
				+ styleHeight + "%;" + "top:" + styleTop + "%;" + "left:" + styleLeft + "%;"
				+ "\"></img>");

		// terminate the link, if it exists
		if (link != null) {
			htmlContext.writer.write("</a>");

		}

		htmlContext.writer.write(LF);
		htmlContext.writer.write("</div>");
		htmlContext.writer.write(LF);
	}

	/**
	 * Writes the page body: it picks the background paint, writes the canvas container for the
	 * chosen scale mode, exports the background, page and foreground members at two extra tabs,
	 * then adds page audio and restores the canvas's cached state.
	 */
	@Override
	protected void exportCanvas(VisualCanvas c, ExportContext context) throws Exception {

		HTMLExportContext htmlContext = (HTMLExportContext) context;

		// The cached state is recorded first so it can be restored by calling cache() after the
		// export.
		boolean wasCached = c.isCached();
		
		boolean showBackground = htmlContext.background != null;
		boolean showForeground = c.isMasterPageActive() && htmlContext.foreground != null;

		// background can be added under certain conditions
		Paint pageFill = c.getFill();

		// An active fill on the page itself wins and suppresses the master background members.
		// Otherwise an active master background lends its fill only when the page uses its master
		// page; if not, the page fill becomes fully transparent while the background members are
		// still written.
		if (c.isFillActive() == true && pageFill != null) {
			showBackground = false;
		} else if (showBackground && htmlContext.background.isFillActive()) {
			if (c.isMasterPageActive()) {
				pageFill = htmlContext.background.getFill();
			} else {
				pageFill = new Color(0, 0, 0, 0); // nota bene: make the background transparent
			}
		}
		// A texture paint is stored as a jpg resource and set as the background image, repeated as
		// getRepeat decides; only a master page with a CachingTexturePaint asks for the texture
		// file's own name.
		if (pageFill instanceof IsTexturePaint) {
			StyleSheetManager.Repeat repeat = getRepeat((IsTexturePaint) pageFill, c.getBounds());
			String requestedName = null;
			if (c.isMasterPageActive() && pageFill instanceof CachingTexturePaint) {
				requestedName = ((CachingTexturePaint) pageFill).getFile().getName();
			}
			String sourceName = addPaint(pageFill, "jpg", true, htmlContext.rm, !c.isMasterPageActive(), requestedName);
			htmlContext.style.setBackground(Color.white, sourceName, c.getBounds(), repeat,
					repeat == StyleSheetManager.Repeat.NO_REPEAT, null, true);
		} else {
			htmlContext.style.setBackground(pageFill, null, c.getBounds());
		}

		htmlContext.writer.write("<body leftMargin=\"0\" topMargin=\"0\" marginheight=\"0\" "
				+ " marginwidth=\"0\" rightmargin=\"0\" >" + LF);
		VisualCanvasGroup vcg = c.getCanvasGroup();
		// The canvas group's "html.canvas.scale" value picks the container: "scale.to.fit" centres
		// it in a full-page table, "scale.to.width" stretches an absolute div over the page, and
		// anything else, including no group or no value, uses the canvas's own size.
		String scaleType = (vcg == null ? null : (String) vcg.getValue("html.canvas.scale"));
		if (scaleType == null) {
			scaleType = "scale.none";
		}
		
		if (scaleType.equals("scale.to.fit")) {
			htmlContext.writer.write("\t<table border=0 width=\"100%\" height=\"100%\" "
					+ "summary=\"" + escapeXML(c.getName()) + "\">" + LF + "");
			htmlContext.writer.write("\t<tr>\r\n");
			htmlContext.writer.write("\t<td align=\"center\" valign=\"middle\">\r\n");
			htmlContext.writer.write("\t<div id=\"canvas\" "
					+ "style=\"position:relative; width:100%; " + "height:100%;" + "visibility: visible;"
					+ "overflow: hidden;\">\r\n");
		} else if ( scaleType.equals("scale.to.width") ) {
			htmlContext.writer.write("\t<div id=\"canvas\" "
					+ "style=\"position:absolute; top:0%; left:0%; width:100%; " + "height:100%;" + "visibility: visible;"
					+ "overflow: hidden;\">\r\n");
		} else {
			htmlContext.writer.write("\t<div id=\"canvas\" "
					+ "style=\"position:relative; width:" + c.getWidth() +
					"; height:" + c.getHeight() + ";" + "visibility: visible;"
					+ "overflow: hidden;\">" + LF + "");
		}
		
		// hide the canvas initially
		htmlContext.writer.write("\t <script language=\"JavaScript\" type=\"text/javascript\">" + LF);
		// The canvas div is hidden by script as soon as the page reaches this point.
		htmlContext.writer.write("\t\t <!--" + LF);
		htmlContext.writer.write("\t\t document.getElementById('canvas').style.visibility = 'hidden';" + LF);
		htmlContext.writer.write("\t\t //-->" + LF);
		htmlContext.writer.write("\t </script>" + LF);

		String oldOffset = htmlContext.offset;
		// Member markup is indented two tabs deeper, and the offset is restored once all three
		// layers are written.
		htmlContext.offset = oldOffset + "\t\t";

		// write master page
		if (showBackground) {
			// Background members are written first, so later members appear above them.
			for (int i = 0; i < htmlContext.background.getChildCount(); i++) {
				VisualMember m = (VisualMember) htmlContext.background.getChildAt(i);
				export(m, context);
			}
		}

		// loop through objects in canvas
		for (int i = 0; i < c.getChildCount(); i++) {
			VisualMember m = (VisualMember) c.getChildAt(i);
			export(m, htmlContext);
		}

		// write foreground page
		if (showForeground) {
			for (int i = 0; i < htmlContext.foreground.getChildCount(); i++) {
				VisualMember m = (VisualMember) htmlContext.foreground.getChildAt(i);
				export(m, context);
			}
		}
		htmlContext.offset = oldOffset;

		// The canvas div is closed before the table cells that the "scale.to.fit" mode opened.
		htmlContext.writer.write("\t</div>" + LF);

		if (scaleType.equals("scale.to.fit")) {
			htmlContext.writer.write("\t</td>\r\n");
			htmlContext.writer.write("\t</tr>\r\n");
			htmlContext.writer.write("\t</table>\r\n");
		}

		AudioEntry audio = (AudioEntry) c.getValue(AudioUtilities.KEY_AUDIO);
		if (audio != null) {
			// Text-to-speech audio adds the tts.dcr resource from the class path next to
			// AbstractHTMLWriter and writes an object for it, but only when the entry's text box
			// exists and its text is not empty.
			if (audio instanceof TTSEntry) {
				TTSEntry tts = (TTSEntry) audio;
				VisualMember ttsMember = tts.getTextBox(c.getDocument());
				if (ttsMember != null) {
					URL url = AbstractHTMLWriter.class.getResource("resources/tts.dcr");
					ResourceWriter resourceWriter = new URLResourceWriter(url);
					String sourceName = htmlContext.rm.addResource("tts.dcr", resourceWriter);
					String text = tts.getTTS();
					if (text != null && text.length() > 0) {
						htmlContext.writer.write(HTMLUtils.getTTSObject(sourceName, text, false));
					}
				}
			} else {
				File audioFile = audio.getFile();
				ResourceWriter resourceWriter = new FileResourceWriter(audioFile);
				String fname = audioFile.getName();
				// Names longer than 12 characters are cut to the first 7 characters of the base
				// name plus the suffix, so "background-music.mp3" becomes "backgro.mp3".
				if ( fname.length() > 12 ) {
					String trim = MiscIO.getFileNameWithoutSuffix(fname);
					trim = trim.substring(0,7);
					String ext = MiscIO.getSuffix(fname);
					fname = trim + "." + ext;
				}
				String sourceName = htmlContext.rm.addUniqueResource(fname, resourceWriter);
				
				// Suffixes in the audio list get an audio element (when "export.html5.audio" is
				// on, default true) with the sound script nested inside; mp3 is declared as
				// "audio/mpeg", and other suffixes as "audio/" plus the suffix.
				boolean html5audio = html5audioFilter.accept(audioFile);
				if (html5audio && PreferenceManager.roaming.getBoolean("export.html5.audio", true)) {
					String soundScript = JavaScriptManager.soundScript(sourceName, audio.isLooping(), (htmlContext.offset + "\t"));
					htmlContext.writer.write(htmlContext.offset + "<audio autoplay=\"autoplay\"");
					if (audio.isLooping()) {
						htmlContext.writer.write(" loop=\"loop\"");
					}
					htmlContext.writer.write(">\n");
					String type = MiscIO.getSuffix(audioFile).toLowerCase();
					if (type.equals("mp3")) {
						type = "mpeg";
					} // else, assume it will work
					htmlContext.writer.write(htmlContext.offset + "\t<source src=\"" + sourceName + "\" type=\"audio/" + type + "\">\n");
					htmlContext.writer.write(soundScript);
					htmlContext.writer.write(htmlContext.offset + "</audio>\n");
				} else {
					// Other audio files are played through the sound script alone.
					String soundScript = JavaScriptManager.soundScript(sourceName, audio.isLooping(), htmlContext.offset);
					htmlContext.writer.write(soundScript);
				}
			}
		}
		htmlContext.writer.write("</body>" + LF);
		
		if ( wasCached ) {
			c.cache();
		}
	}

	/**
	 * Chooses how a texture background repeats by comparing its anchor rectangle with the canvas
	 * within 20 units. An anchor equal to the canvas is not repeated; with matching origins, a
	 * matching width repeats vertically and a matching height repeats horizontally. For a canvas
	 * at 0,0 sized 800 by 600, an anchor at 0,0 sized 800 by 100 gives REPEAT_Y, and anything else
	 * repeats in both directions.
	 */
	protected StyleSheetManager.Repeat getRepeat(IsTexturePaint paint, Rectangle2D canvasBounds) {

		int threshold = 20;
		Rectangle2D anchor = paint.getAnchorRect();
		if (ShapeUtils.shapesEqual(anchor, canvasBounds, threshold)) {
			return StyleSheetManager.Repeat.NO_REPEAT;
		}
		if (Math.abs(anchor.getX() - canvasBounds.getX()) < threshold
				&& Math.abs(anchor.getY() - canvasBounds.getY()) < threshold) {
			if (Math.abs(anchor.getWidth() - canvasBounds.getWidth()) < threshold) {
				return StyleSheetManager.Repeat.REPEAT_Y;
			} else if (Math.abs(anchor.getHeight() - canvasBounds.getHeight()) < threshold) {
				return StyleSheetManager.Repeat.REPEAT_X;
			}
		}
		return StyleSheetManager.Repeat.REPEAT;
	}
}

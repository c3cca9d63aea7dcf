/*
 * Writes each canvas as an EPUB XHTML page body. exportCanvas picks the page fill and records it
 * as a style-sheet background. It then writes the body and canvas div, and exports the shared
 * background members, the canvas's own members and the foreground members, in that order, one
 * indentation level deeper. Last it adds the page audio, as a TTS object or an HTML5 audio tag.
 * Netcasts, netcast episodes and web browser members write nothing. Rollover images get touch
 * events as well as mouse events, and m4v files get a video tag.
 */
package com.t4l.export.html;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.IsTexturePaint;
import com.t4l.export.AbstractExporter;
import com.t4l.html.HTMLUtils;
import com.t4l.io.FileResourceWriter;
import com.t4l.io.ResourceWriter;
import com.t4l.io.URLResourceWriter;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.visual.netcast.VisualNetcastEpisode;

import java.awt.Color;
import java.awt.Paint;
import java.io.File;
import java.io.IOException;
import java.net.URL;

public class HTMLEPUBExporter extends HTMLExporter {

	@Override
	protected void exportCanvas(VisualCanvas canvas, AbstractExporter.ExportContext context) throws Exception {
        HTMLExporter.HTMLExportContext htmlContext = (HTMLExporter.HTMLExportContext)context;

		// The cached state is read before export so that cache() can be called again at the end
		// for a canvas that was cached.
		boolean wasCached = canvas.isCached();
		boolean showBackground = htmlContext.background!=null;
		boolean showForeground = canvas.isMasterPageActive() && htmlContext.foreground!=null;

		Paint pageFill = canvas.getFill();
		// A canvas's own active fill replaces the shared background, so the background members are
		// not exported for that page.
		if (canvas.isFillActive() && pageFill != null) {
			showBackground = false;
		}
		else if(showBackground && htmlContext.background.isFillActive()) {
			// With the master page on, the background's fill is used; with it off, a fully
			// transparent colour (alpha 0) is used instead.
			if (canvas.isMasterPageActive()) {
				pageFill = htmlContext.background.getFill();
			} else {
				pageFill = new Color(0, 0, 0, 0);
			}
		}
		if(pageFill instanceof IsTexturePaint) {
			StyleSheetManager.Repeat repeat = getRepeat((IsTexturePaint)pageFill, canvas.getBounds());
			String requestedName = null;
			// A file name is requested only for a master-page texture backed by a file, so that
			// pages sharing that background ask for the same name.
			if (canvas.isMasterPageActive() && pageFill instanceof CachingTexturePaint) {
				requestedName = ((CachingTexturePaint)pageFill).getFile().getName();
			}
			String sourceName = addPaint(pageFill, "jpg", true, htmlContext.rm, !canvas.isMasterPageActive(),
					requestedName);
			// A texture is emitted as an image source with white behind it; any other paint goes
			// in as a plain repeated fill.
			htmlContext.style.setBackground(Color.white, sourceName, canvas.getBounds(), repeat, 
					false, "c" + canvas.getID(), false);
		}
		else {
			htmlContext.style.setBackground(pageFill, null, 
					canvas.getBounds(), StyleSheetManager.Repeat.REPEAT, 
					false, "c" + canvas.getID(), false);
		}
		htmlContext.writer.write("<body id=\"c" + canvas.getID() + "\">" + "\r\n" + "");
		htmlContext.writer.write("\t<div id=\"" + "canvas" + "\">" + "\r\n");
		// The offset gains two tabs while the members are exported and is restored once the canvas
		// div is closed.
		String oldOffset = htmlContext.offset;
		htmlContext.offset += "\t\t";
		
		// Export order sets the order in the page markup: background members first, then the
		// canvas's members, then the foreground members.
		if (showBackground) {
			for(int i=0;i<htmlContext.background.getChildCount();i++) {
				VisualMember m = (VisualMember)htmlContext.background.getChildAt(i);
				export(m, context);
			}
		}
		for(int i=0;i<canvas.getChildCount();i++) {
			VisualMember m = (VisualMember)canvas.getChildAt(i);
			export(m, htmlContext);
		}
		if (showForeground) {
			for(int i=0;i<htmlContext.foreground.getChildCount();i++) {
				VisualMember m = (VisualMember)htmlContext.foreground.getChildAt(i);
				export(m, context);
			}
		}
		htmlContext.offset = oldOffset;
		htmlContext.writer.write("\t</div>" + "\r\n");
		AudioEntry audio = (AudioEntry)canvas.getValue(AudioUtilities.KEY_AUDIO);
		if (audio != null) {
			// A TTS object is written only when the entry has a text box in this document and its
			// text is non-empty.
			if (audio instanceof TTSEntry) {
				TTSEntry tts = (TTSEntry)audio;
				VisualMember ttsMember = tts.getTextBox(canvas.getDocument());
				if (ttsMember != null) {
					URL url = AbstractHTMLWriter.class.getResource("resources/tts.dcr");
					ResourceWriter resourceWriter = new URLResourceWriter(url);
					String sourceName;
					sourceName = htmlContext.rm.addResource("tts.dcr", resourceWriter);
					String text = tts.getTTS();
					if (text != null  &&  text.length() > 0) {
						htmlContext.writer.write(HTMLUtils.getTTSObject(sourceName, text, false));
					}
				}			
			} else {
				File audioFile = audio.getFile();
				
				ResourceWriter resourceWriter = new FileResourceWriter(audioFile);
				// The returned name, which may differ from the file's own name, is used both for
				// the MIME lookup and for the src attribute.
				String pageSound = htmlContext.rm.addUniqueResource(audioFile.getName(), resourceWriter);

				String soundMime = null;
				if (pageSound != null) {
					// This cast requires the resource manager to be an EPUBResourceManager; an
					// unknown suffix gives a null MIME type, and the type attribute is then omitted.
					soundMime = ((EPUBResourceManager)htmlContext.rm).getMimeTypeForResource(pageSound);
				}

				String pageAudioTag = "";
				pageAudioTag =
						  "\t\t<!--" + "Page Audio" + "-->\n"
						+ "\t\t<audio controls=\"controls\">\n"
						+ "\t\t\t<source src=\"" + pageSound + "\""
						+ (soundMime != null ? " type=\"" + soundMime + "\"" : "") + "/>\n"
						+ "\t\t\tAudio file for " + canvas.getName()
						+ "\t\t</audio>";
				htmlContext.writer.write(pageAudioTag);
			}
		}
		htmlContext.writer.write("</body>" + "\r\n");
		if (wasCached) canvas.cache();
	}

	@Override
	protected void exportNetcastEpisode(VisualNetcastEpisode episode, AbstractExporter.ExportContext ctx) throws IOException {
	}

	@Override
	protected void exportNetcast(VisualNetcast net, AbstractExporter.ExportContext ctx) throws Exception {
	}

	@Override
	protected String getInteractionDeclarations(
			AbstractExporter.ExportedResourceNames s, 
			VisualMember vm) {					
		// Each handler calls swapImage on element "i.<id>". Mouse-over shows the rollover image,
		// mouse-down and touch-start show the pressed image, and mouse-out, mouse-up and touch-end
		// restore the normal source.
		return      "onmouseout=\"swapImage('onmouseout','i."+vm.getID()+"','"+s.sourceName+"')\" "
				+ "onmouseover=\"swapImage('onmouseover','i."+vm.getID()+"','"+s.rolloverName+"')\" "
				+ "onmousedown=\"swapImage('onmousedown','i."+vm.getID()+"','"+s.pressedName+"')\" "
				+ "onmouseup=\"swapImage('onmouseup','i."+vm.getID()+"','"+s.sourceName+"')\" "
				+ "ontouchstart=\"swapImage('ontouchstart','i."+vm.getID()+"','"+s.pressedName+"')\" "
				+ "ontouchend=\"swapImage('ontouchend','i."+vm.getID()+"','"+s.sourceName+"')\" "
				;					
	}

	@Override
	protected void exportWebBrowserMember(VisualWebBrowserMember yt, AbstractExporter.ExportContext context) throws IOException {}

	@Override
	protected boolean shouldCreateHTML5VideoTag(String fileSuffix) {
		// The suffix is lower-cased before the check, so "M4V" also gets an HTML5 video tag, in
		// addition to the suffixes the parent class accepts.
		return super.shouldCreateHTML5VideoTag(fileSuffix) || fileSuffix.toLowerCase().equals("m4v");
	}
	
	@Override
	protected String createVideoTag(VisualAnimationMember animation, String sourceName, String posterURL,
			String altTag, String offset) throws IOException {
		StringBuffer buffer = new StringBuffer();
		// Boolean attributes are written in the attribute="attribute" form. The tag is self-closed
		// with a src attribute and has no child source elements.
		buffer.append(offset + "<video width=\"" + animation.getWidth() + "\" height=\"" + animation.getHeight() + "\"");
		
		if(animation.isAutoplay()) buffer.append(" autoplay=\"autoplay\"");
		if(animation.isShowingControls()) buffer.append(" controls=\"controls\"");
		if(animation.isLooping()) buffer.append(" loop=\"loop\"");
		
		if(posterURL != null) {
			buffer.append(" poster=\"" + posterURL + "\"");
		}
		buffer.append(" src=\"" + sourceName + "\"/>\n");
		return buffer.toString();
	}
	
}

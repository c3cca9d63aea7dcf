/*
 * Flattens each canvas into a single JPEG page image and, when the canvas has plain (non-TTS)
 * audio, registers a copy of that audio file. exportCanvas registers both as unique resources. It
 * stores the image name, the sound name and the sound duration in fields, which the protected
 * getters expose. Those fields describe only the canvas exported most recently, so the getters
 * must be read after each exportCanvas call. exportMember does nothing, because every member is
 * already painted into the page image.
 */
package com.t4l.export.html;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.export.AbstractExporter;
import com.t4l.export.ExportableFilter;
import com.t4l.export.HideStudentNameFilter;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceWriter;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

public class HTMLFlattenedSlideshowExporter extends AbstractExporter {

	private String pageSound = null;	
	private double soundDuration = -1;
	private String pageName = null;

	@Override
	protected void exportCanvas(final VisualCanvas canvas, AbstractExporter.ExportContext context) throws Exception {
		final HTMLExporter.HTMLExportContext htmlContext = (HTMLExporter.HTMLExportContext)context;
		boolean wasCached = canvas.isCached();

		// Image of the entire canvas
		ResourceWriter resourceWriter = null;
		resourceWriter = new EncodedResourceWriter() {
			@Override
			public void encodeResource(OutputStream out) throws IOException {
				Rectangle2D b = canvas.getBounds();
				BufferedImage image;
				// The image takes the canvas bounds unless a preferred size is set.
				if(htmlContext.preferredSize == null) {
					image = ImageUtilities.checkoutImage((int)b.getWidth(), (int)b.getHeight(), BufferedImage.TYPE_INT_ARGB);
				}
				else {
					image = ImageUtilities.checkoutImage(htmlContext.preferredSize.width, htmlContext.preferredSize.height, BufferedImage.TYPE_INT_ARGB);
				}
				Graphics2D g2 = image.createGraphics();				
				g2.setRenderingHints(VisualComponent.qualityHints);
				
				// With a HideStudentNameFilter, a rendering hint tells text boxes to leave out the
				// student-name box.
				ExportableFilter filter = getFilter();
				if(filter != null) {
					if(filter instanceof HideStudentNameFilter) {
						g2.setRenderingHint(VisualTextBox.KEY_INCLUDE_NAME_TEXT_BOX, 
								VisualTextBox.VALUE_INCLUDE_NAME_TEXT_BOX_FALSE);
					}
				}
				
		        // The scale maps canvas units to image pixels: bounds of 800x600 and a preferred
		        // size of 400x300 give sx = sy = 0.5.
		        double sx = image.getWidth()  / b.getWidth();
		        double sy = image.getHeight() / b.getHeight();
		        g2.scale(sx, sy);
				
				// The background is painted first so that the canvas paints over it.
				if(htmlContext.background != null) {
					htmlContext.background.paint(g2, true, true);
				}
				canvas.paint(g2, true, true);
				g2.dispose();
				ImageUtilities.writeJPEG(image, out);
				image.flush();
				// The image is flushed and checked back in after the JPEG is written, because it
				// was checked out from ImageUtilities.
				ImageUtilities.checkinImage(image);
			}
			public boolean isComparable() {return true;}
		};
		// A missing or empty canvas name falls back to "canvas.jpg". addUniqueResource may return
		// a different name, which is kept as pageName.
		String name = canvas.getName();
		if (name == null || name.isEmpty())
			name = "canvas";
		name +=".jpg";
		pageName = htmlContext.rm.addUniqueResource(name, resourceWriter);

		// pageSound and soundDuration are reset for each canvas, so a canvas without audio
		// does not keep the values from the previous canvas.
		pageSound = null;
		soundDuration = -1;
		AudioEntry audio = (AudioEntry)canvas.getValue(AudioUtilities.KEY_AUDIO);
		// TTS entries are skipped, so such pages keep a null sound and a duration of -1.
		if (audio != null && !(audio instanceof TTSEntry)) {
			final File audioFile = audio.getFile();
			resourceWriter = new ResourceWriter() {
				public void outputResource(OutputStream out) throws IOException {
					MiscIO.writeFileToOutputStream(audioFile, out, true, null);
				}
				public boolean isComparable() {return true;}
			};
			// Shorten long audio file names
			String fname = audioFile.getName();
			// Names longer than 12 characters keep the first 7 characters of the base name:
			// "background-music.mp3" becomes "backgro.mp3".
			if (fname.length() > 12) {
				String trim = MiscIO.getFileNameWithoutSuffix(fname);
				trim = trim.substring(0, 7);
				String ext = MiscIO.getSuffix(fname);
				fname = trim + "." + ext;
			}
			String sourceName = htmlContext.rm.addUniqueResource(fname, resourceWriter);
			pageSound = sourceName;
			// The duration comes from the audio entry, not from the copied file.
			soundDuration = audio.getDuration();
		}

		if (wasCached) canvas.cache();
	}

	@Override
	protected void exportMember(VisualMember member,
			AbstractExporter.ExportContext context) throws Exception {
	}
	
	protected String getPageSound() {
		return pageSound;
	}

	protected double getPageSoundDuration() {
		return soundDuration;
	}

	protected String getPageName() {
		return pageName;
	}
}

/*
 * Builds one PDF from the canvases found among a set of exportables and delivers it through a file
 * destination. write picks out the distinct VisualCanvas items and opens the destination. It then
 * renders one page per canvas into a temporary file, using an iText Document and PdfWriter with a
 * single PDFExporter and export context. After that it copies the file to the destination's output
 * stream and closes the destination. getPageSize sizes each page, and updateFeedback reports
 * progress and cancellation through a task description subtask.
 */
package com.t4l.export.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.t4l.Application;
import com.t4l.UserCancelledException;
import com.t4l.awt.Paintable;
import com.t4l.export.AbstractExportWriter;
import com.t4l.export.AbstractExporter;
import com.t4l.export.Exportable;
import com.t4l.export.ExportableFilter;
import com.t4l.export.FileWriterDestination;
import com.t4l.i18n.LocalizedString;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.slideshow.VisualCanvasSlideShowSettings;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.Insets;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class PDFWriter extends AbstractExportWriter {
	public static final int PORTRAIT = 3;
	public static final int LANDSCAPE = 4;
	
	/**
	 * Opened at the start of write and closed only after the finished PDF has been copied to its
	 * output stream; isWriting and getIndexURL read it.
	 */
	FileWriterDestination destination;
	/**
	 * May be null; write checks it before looking at background sound, and it is handed to the
	 * PDFExporter.
	 */
	VisualCanvasSlideShowSettings settings;
	
	public PDFWriter(FileWriterDestination dest, ExportableFilter filter, VisualCanvasSlideShowSettings settings) {
		this.destination = dest;
		this.settings = settings; 
		// writtenFiles and previousFiles are inherited and get fresh empty tables for each writer.
		writtenFiles = new Hashtable<>();
		previousFiles = new Hashtable<>();
		setFilter(filter);
	}
		
    /**
     * Returns null rather than a manager; all output is the single PDF stream built in write.
     */
    protected ResourceManager createResourceManager() {
    	return null;
    }
    
    public boolean isWriting() {
    	return destination.isInitialized();
    }
    
    /**
     * Width and height start at 1, so a page is never 0 by 0 even when every argument is null or
     * zero-sized; each present source can only enlarge them.
     */
    private Rectangle getPageSize(VisualCanvas background, VisualCanvas foreground, Exportable exportable) {
    	int width = 1;
    	int height = 1;
		double resolutionMultiplier = 1.0;
    	
    	if (background != null) {
    		width = Math.max(width, background.getWidth());
    		height = Math.max(height, background.getHeight());
    	}
    	if (foreground != null) {
    		width = Math.max(width, foreground.getWidth());
    		height = Math.max(height, foreground.getHeight());
    	}
    	
    	// The multiplier is 72 over the canvas resolution and scales every source, the background
    	// and foreground sizes included.
    	if (exportable instanceof VisualCanvas) {
    		VisualCanvas canvas = (VisualCanvas)exportable;
    		resolutionMultiplier = 72.0 / canvas.getResolution();
    	}
    	if (exportable instanceof Paintable) {
    		Paintable paintable = (Paintable)exportable;
    		width = Math.max(width, paintable.getWidth());
    		height = Math.max(height, paintable.getHeight());
    	}
    	
    	// Adding 0.5 before the int cast rounds positive values to the nearest integer: an 800 by
    	// 600 canvas at resolution 96 gives multiplier 0.75 and a 600 by 450 page, and width 1001
    	// at resolution 144 gives 500.5 + 0.5, so 501.
    	return new Rectangle((int)(width * resolutionMultiplier + 0.5), (int)(height * resolutionMultiplier + 0.5));
    }
    
    private VisualCanvas[] getCanvases(Exportable[] exportables) {
    	Vector<VisualCanvas> canvasList = new Vector<VisualCanvas>();
   		for (int i = 0; i < exportables.length; i++) {
   			// contains uses equals, so a canvas listed twice yields one page, kept at its first
   			// position; an empty array yields a document with no pages.
   			if (canvasList.contains(exportables[i]))
   				continue;
   			if (exportables[i] instanceof VisualCanvas)
   				canvasList.add((VisualCanvas)exportables[i]);
   		}
   		return (VisualCanvas[])canvasList.toArray(new VisualCanvas[canvasList.size()]);
    }
    
	public boolean write(VisualCanvas background, VisualCanvas foreground, Exportable[] exportables, TaskDescription taskDescription) throws Exception {
		VisualCanvas[] canvases = getCanvases(exportables);
		
		// A fresh TaskDescription is made when none is given, so later progress calls need no null
		// checks; it is also stored in the inherited field.
		if (taskDescription == null) {
			taskDescription = new TaskDescription();
		}
		this.taskDescription = taskDescription;
		taskDescription.setNote(Strings.Get("PDFWriter.publishing"));
		
		
    	TaskDescription.SubTaskDescription setupSubtask = taskDescription.createSubTask();
    	TaskDescription.SubTaskDescription tearDownSubtask = taskDescription.createSubTask();
    	
    	setupSubtask.setMaximum(canvases.length);
		setupSubtask.setIndeterminate(false);
		setupSubtask.setNote(Strings.Get("HTMLWriter.StepWritePages"));

		
		// Opened before the temp file is made; if a later step throws, the exception is rethrown
		// and the close at the end is skipped.
		destination.open();
		
		// The PDF is built in a temp file and copied to the destination only after the document
		// and its stream are closed, so the destination receives a finished file.
		File tempFile = FileManager.createTempFile();
		
		try {
			Insets margins = new Insets(36, 36, 36, 36);
			
			OutputStream os = new FileOutputStream(tempFile);
			try {
				Document doc = new Document();
				PdfWriter writer = PdfWriter.getInstance(doc, os);
				writer.setPdfVersion(PdfWriter.VERSION_1_6);
				writer.setRgbTransparencyBlending(true);
				doc.addCreator(Application.getApplicationName() + " " + Application.getApplicationVersion());
				
				AbstractExporter exporterImpl = new PDFExporter(settings);
				exporterImpl.setFilter(getFilter());

				TaskDescription canvasMonitor = taskDescription;
				PDFExporter.PDFExportContext context = new PDFExporter.PDFExportContext(doc, writer, 1, 
						canvasMonitor, background, foreground, canvases);	
				doc.open();
				// Null makes the first comparison false, so the first page always sets its size
				// and margins.
				Rectangle lastPageSize = null;
				
				for (int i=0; i<canvases.length; i++) {
					context.current = null;
					// Throws UserCancelledException if the setup subtask is finished, so a
					// cancellation is caught before each page.
					updateFeedback(setupSubtask, i);
					Rectangle pageSize = getPageSize(background, foreground, canvases[i]);
					// setPageSize and setMargins take effect from the next newPage, so they must
					// come before it; consecutive pages of equal size skip the reset.
					if (!pageSize.equals(lastPageSize)) {
						doc.setPageSize(pageSize);
						doc.setMargins(margins.left, margins.right, margins.top, margins.bottom);
					}
					lastPageSize = pageSize;
					doc.newPage();
					// Fetched after newPage so each export draws on the current page's
					// under-content layer; current is cleared above as part of the same per-page
					// reset.
					context.canvas = writer.getDirectContentUnder();
					exporterImpl.export(canvases[i], context);
				}
				
				// Warnings are gathered only after all pages; the background sound warning is
				// added when the settings have a sound file in use.
				addWarnings(exporterImpl.getWarnings());
				
				if (settings != null && settings.isUsingBackgroundSound() && settings.getBackgroundSoundFile() != null)
					addWarning(new LocalizedString.Basic("PDFExporter.Warning.BackgroundSoundNotSupported"));
				
				exporterImpl.processErrors(this);
				
				// A cancellation here stops before close, so the temp file is never copied.
				taskDescription.checkCancellation(); // check to see if the user has cancelled
				
				tearDownSubtask.setMaximum(canvases.length);
				tearDownSubtask.setNote(Strings.Get("HTMLWriter.StepTearDown"));
				tearDownSubtask.setIndeterminate(true);
				
				
				
				// Closing the document finishes the PDF; the file stream is closed in the finally
				// block even if this throws.
				doc.close();
				writer.flush();	
			} finally {
				os.close();
			}
			
			OutputStream destOS = destination.getOutputStream();
			try {
				MiscIO.writeFileToOutputStream(tempFile, destOS, false, null);
			} finally {
				destOS.close();
			}
			
		} catch (Exception e) {
			throw e;
		}
		
		destination.close();
		return true;
	}
	
	/**
	 * A null subtask is allowed and skips both the cancellation check and the progress update.
	 */
	private void updateFeedback(TaskDescription taskDescription, int progress) {
		if (taskDescription != null) {
			if (taskDescription.isFinished())
				throw new UserCancelledException();

			taskDescription.setProgress(progress);
		}
	}

	protected void flushResources() throws Exception {
	}

	public URL getIndexURL() {
		return destination.getIndexURL();
	}
}

package com.t4l.print;

import com.t4l.awt.Paintable;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.StreamPrintService;
import javax.print.StreamPrintServiceFactory;

/**
 * Prints paintables, one per page, with the page settings kept in the roaming preferences
 * ("print.pageformat.orientation", "print.pageformat.margin.left/top/right/bottom" in inches,
 * "print.numberofcopies").
 * <p>
 * Where no printer is installed the pages go to a PostScript file instead (the preference
 * "print.file", by default print.ps in the user's home folder).
 */
public class Print {
	/** The layouts a print dialog offers. */
	public static enum Format {
		NORMAL, TABLETENT, GREETINGCARD, BOOKLET, COMICBOOK4, COMICBOOK6, THUMBNAILS, TRADINGCARDS, PROGRAM,
		AVERY74553, AVERY74552, AVERY74549, AVERY5315, AVERY5871, AVERY4780, AVERY8386;

		/** The name a list of layouts shows. */
		public String toString() {
			return Strings.Get("Print.Format." + name());
		}
	}

	/** Puts the page settings back to their defaults: portrait, half-inch margins, one copy. */
	public static void resetPrefs() {
		PreferenceManager p = PreferenceManager.roaming;
		p.setInt("print.pageformat.orientation", PageFormat.PORTRAIT);
		for (String side : new String[] { "left", "top", "right", "bottom" })
			p.setFloat("print.pageformat.margin." + side, .5f);
		p.setInt("print.numberofcopies", 1);
		p.setInt("print.pageNumbers", -1);
	}

	/**
	 * Prints the paintables, one per page, on the default printer (or to the PostScript file).
	 * 
	 * @param frame the window asking, or null
	 * @param scaleToFit true to scale each paintable down to fit the page's printable area; false
	 *            prints it at 1 point per unit, cropped by the page
	 * @param showDialog true to let the user pick the printer and options first
	 */
	public static void printPaintable(ApplicationFrame<?> frame, final Paintable[] paintables,
			final boolean scaleToFit, boolean showDialog) throws PrinterException, IOException {
		PreferenceManager prefs = PreferenceManager.roaming;
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName(frame == null || frame.getTitle() == null ? Strings.Get("PrintDialog.dialogTitle") : frame.getTitle());
		PageFormat pf = job.defaultPage();
		Paper paper = pf.getPaper();
		// The margins are stored in inches, and there are 72 points per inch, so the default 0.5
		// becomes 36 points.
		double left = 72 * prefs.getFloat("print.pageformat.margin.left", .5f);
		double top = 72 * prefs.getFloat("print.pageformat.margin.top", .5f);
		double right = 72 * prefs.getFloat("print.pageformat.margin.right", .5f);
		double bottom = 72 * prefs.getFloat("print.pageformat.margin.bottom", .5f);
		// The imageable area is in paper coordinates. On a 612 by 792 point sheet with half-inch
		// margins it is 540 by 720 at (36, 36).
		paper.setImageableArea(left, top, paper.getWidth() - left - right, paper.getHeight() - top - bottom);
		pf.setPaper(paper);
		pf.setOrientation(prefs.getInt("print.pageformat.orientation", PageFormat.PORTRAIT));
		// A stored count of zero or below still prints one copy.
		job.setCopies(Math.max(1, prefs.getInt("print.numberofcopies", 1)));
		job.setPrintable(new Printable() {
			public int print(Graphics g, PageFormat format, int pageIndex) {
				// The printing system keeps calling with rising indices until NO_SUCH_PAGE is
				// returned, so this ends the job after the last paintable.
				if (pageIndex < 0 || pageIndex >= paintables.length)
					return NO_SUCH_PAGE;
				Paintable p = paintables[pageIndex];
				// The work is done on a copy so the translate, clip and scale do not carry over to
				// the next page. The copy is disposed in finally.
				Graphics2D g2 = (Graphics2D) g.create();
				try {
					g2.translate(format.getImageableX(), format.getImageableY());
					g2.clipRect(0, 0, (int) Math.ceil(format.getImageableWidth()),
							(int) Math.ceil(format.getImageableHeight()));
					if (scaleToFit) {
						// Example: a 1080 by 1440 paintable in a 540 by 720 area gives min(0.5,
						// 0.5), a scale of 0.5.
						double scale = Math.min(format.getImageableWidth() / p.getWidth(),
								format.getImageableHeight() / p.getHeight());
						g2.scale(scale, scale);
					}
					p.paint(g2, true);
				} finally {
					g2.dispose();
				}
				return PAGE_EXISTS;
			}
		}, pf);

		// The file is used only when there is neither a default printer nor a printer on the job.
		// In that case the dialog is never shown.
		if (PrintServiceLookup.lookupDefaultPrintService() == null && job.getPrintService() == null) {
			printToFile(job, new File(prefs.getString("print.file",
					new File(System.getProperty("user.home"), "print.ps").getPath())));
			return;
		}
		// A cancelled dialog returns without printing and without throwing.
		if (showDialog && !job.printDialog())
			return;
		job.print();
	}

	private static void printToFile(PrinterJob job, File file) throws PrinterException, IOException {
		StreamPrintServiceFactory[] factories = StreamPrintServiceFactory.lookupStreamPrintServiceFactories(null,
				"application/postscript");
		// With no printer and no PostScript stream factory, nothing can be printed.
		if (factories.length == 0)
			throw new PrinterException("no printer and no PostScript output available");
		// The stream is closed in finally even when job.print throws.
		OutputStream out = new FileOutputStream(file);
		try {
			StreamPrintService service = factories[0].getPrintService(out);
			job.setPrintService((PrintService) service);
			job.print();
			service.dispose();
		} finally {
			out.close();
		}
		ErrorManager.println("printed to " + file.getAbsolutePath());
	}
}

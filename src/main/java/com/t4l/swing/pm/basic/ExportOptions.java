package com.t4l.swing.pm.basic;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The icons of the export types and destinations an export panel offers.
 */
public interface ExportOptions
{
	/**
	 * Interface fields are static and final, so each icon is loaded once, when ExportOptions is
	 * first used. The paths are relative to this package; for example, this one resolves to
	 * com/t4l/swing/pm/basic/resources/exportHTML.png.
	 */
	Icon EXPORT_HTML_ICON = new ImageIcon(ExportOptions.class.getResource("resources/exportHTML.png"));
	Icon EXPORT_EPUB_ICON = new ImageIcon(ExportOptions.class.getResource("resources/exportEPUB.png"));
	Icon EXPORT_PDF_ICON = new ImageIcon(ExportOptions.class.getResource("resources/exportPDF.png"));
	Icon EXPORT_IMAGES_ICON = new ImageIcon(ExportOptions.class.getResource("resources/exportImages.png"));
	Icon EXPORT_MOVIE_ICON = new ImageIcon(ExportOptions.class.getResource("resources/exportMovie.png"));
	/** The destination "this computer". */
	Icon EXPORT_COMPUTER_ICON = new ImageIcon(ExportOptions.class.getResource("resources/exportComputer.png"));
	/** The destination "the online portal". */
	Icon EXPORT_K12SHARE_ICON = new ImageIcon(ExportOptions.class.getResource("resources/exportK12Share.png"));
	/** The destination "an FTP server". */
	Icon EXPORT_FTP_ICON = new ImageIcon(ExportOptions.class.getResource("resources/exportFTP.png"));
}

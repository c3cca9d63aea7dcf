package com.t4l.io;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * The part of <code>JFileChooser</code> that the file dialogs use, so a native chooser can stand in
 * for the Swing one. Return values follow <code>JFileChooser</code>'s options.
 */
public interface IFileChooser {

	/** Whether showing the dialog failed, so the caller should fall back to another chooser. */
	boolean hasHadError();

	/** Whether the dialog can show in front of a full screen window. */
	boolean isFullScreenSupported();

	/** Whether the save dialog itself asks before an existing file is chosen for replacing. */
	boolean protectsReplacedFiles();

	void addChoosableFileFilter(FileFilter filter);

	void setFileFilter(FileFilter filter);

	void setAcceptAllFileFilterUsed(boolean b);

	void setCurrentDirectory(File dir);

	void setDialogTitle(String title);

	/**
	 * One of JFileChooser's FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES.
	 */
	void setFileSelectionMode(int mode);

	void setSelectedFile(File file);

	File getSelectedFile();

	/**
	 * Returns JFileChooser.APPROVE_OPTION, CANCEL_OPTION or ERROR_OPTION; after an error,
	 * hasHadError tells the caller to use another chooser.
	 */
	int showOpenDialog(Component parent) throws HeadlessException;

	int showSaveDialog(Component parent) throws HeadlessException;
}

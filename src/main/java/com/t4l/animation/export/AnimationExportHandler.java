package com.t4l.animation.export;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.MovieExportException;
import com.t4l.animation.MovieToolkit;
import com.t4l.animation.MovieToolkit.ExportType;
import com.t4l.animation.MovieUtilities;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.locks.Lock;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Makes a movie of an animation: the options (file format and what the movie is for), the
 * dialog showing them, and the writing, which holds the export lock (the document's lock) so the
 * animation does not change while it is drawn.
 */
public class AnimationExportHandler {
	private static final String FORMAT_KEY = "MovieExport.format", TYPE_KEY = "MovieExport.type";

	private final ApplicationFrame<?> frame;
	private final AnimationExportOptions options;
	private Animation animation;
	private Lock exportLock;

	/**
	 * @param animation the animation to export, or null while there is none
	 * @param exportLock the lock held while the movie is written, or null
	 * @param padding the space around the options, in pixels
	 */
	public AnimationExportHandler(ApplicationFrame<?> frame, Animation animation, Lock exportLock, int padding) {
		this.frame = frame;
		this.exportLock = exportLock;
		options = new AnimationExportOptions(padding);
		setAnimation(animation);
	}

	public void setAnimation(Animation animation) {
		this.animation = animation;
		options.makeButton.setEnabled(animation != null);
	}

	public void setExportLock(Lock lock) {
		exportLock = lock;
	}

	public AnimationExportOptions getAnimationExportOptions() {
		return options;
	}

	/** Shows the options in a dialog; the movie is made if the user confirms. */
	public void showDialog() {
		if (animation == null)
			return;
		int choice = JOptionPane.showConfirmDialog(frame, options.body, Strings.Get("Frames.make"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);
		if (choice == JOptionPane.OK_OPTION)
			export();
	}

	/** Asks where to save the movie, then writes it in the background. */
	void export() {
		// The animation and choices are taken now, on the calling thread, so changes made while
		// writing do not affect this movie.
		final Animation a = animation;
		final String suffix = (String) options.format.getSelectedItem();
		final ExportType type = (ExportType) options.type.getSelectedItem();
		final MovieToolkit toolkit = suffix == null ? null : MovieUtilities.getWritingToolkit(suffix);
		if (a == null || toolkit == null)
			return;
		String name = frame == null || frame.getDocumentEditor() == null ? null : frame.getDocumentEditor().getName();
		name = name == null ? Strings.Get("MovieExport.DefaultName") : MiscIO.getFileNameWithoutSuffix(name);
		final File dest = MiscFileDialog.saveFileDialog(null, frame, Strings.Get("Frames.make"), name, suffix);
		if (dest == null)
			return;
		// On cancel, only a file that was not there before is deleted.
		final boolean existed = dest.exists();
		PreferenceManager prefs = PreferenceManager.roaming;
		// The choices are saved before writing, so they are kept even if writing fails.
		if (prefs != null) {
			prefs.setString(FORMAT_KEY, suffix);
			prefs.setString(TYPE_KEY, type.name());
		}
		final TaskDescription td = frame == null ? new TaskDescription() : frame.createTaskDescription(Strings.Get("MovieExport.Writing"),
				Strings.Get("Frames.make"));
		// The movie is written on a thread of its own; td.finish always ends the task, whether
		// writing succeeds, fails or is cancelled.
		new Thread("make movie") {
			public void run() {
				try {
					write(toolkit, a, suffix, type, dest, td);
				} catch (UserCancelledException e) {
					if (!existed)
						dest.delete();
				} catch (Exception e) {
					ErrorManager.println(e);
					// A MovieExportException's message is shown as it is; any other error is
					// wrapped in a general message.
					MessageDialog.showErrorDialog(frame, e instanceof MovieExportException ? e.getMessage() : Strings.Get(
							"MovieExport.Error", e.getMessage()));
				} finally {
					td.finish();
				}
			}
		}.start();
	}

	/** Writes the movie to the file, holding the export lock meanwhile. */
	void write(MovieToolkit toolkit, Animation a, String suffix, ExportType type, File dest, TaskDescription td)
			throws MovieExportException, IOException {
		// The lock is read once, so the same lock is unlocked even if setExportLock is called
		// while writing.
		Lock lock = exportLock;
		File written;
		if (lock != null)
			lock.lock();
		try {
			written = toolkit.exportMovie(a, td, suffix, type, PreferenceManager.roaming, frame);
		} finally {
			// The lock is released before the file is moved, so moving does not keep the document
			// locked.
			if (lock != null)
				lock.unlock();
		}
		if (written == null)
			throw new IOException(Strings.Get("MovieExport.Unsupported", suffix));
		// The temporary file replaces whatever is at the destination.
		Files.move(written.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** The options of the movie: its format and what it is for; the footer holds the button that makes it. */
	public class AnimationExportOptions {
		final JPanel body = new JPanel(new GridBagLayout());
		final JComboBox<String> format = new JComboBox<String>(MovieUtilities.getWriteableFileSuffixes());
		final JComboBox<ExportType> type = new JComboBox<ExportType>(ExportType.values());
		final JButton settings = new LocalizedButton("MovieExport.SettingsButton");
		final JButton makeButton = new LocalizedButton("Frames.make");

		AnimationExportOptions(int padding) {
			PreferenceManager prefs = PreferenceManager.roaming;
			if (prefs != null) {
				// A saved format that is not in the list leaves the selection unchanged.
				format.setSelectedItem(prefs.getString(FORMAT_KEY, "mp4"));
				try {
					type.setSelectedItem(ExportType.valueOf(prefs.getString(TYPE_KEY, ExportType.FULL.name())));
				} catch (IllegalArgumentException e) {
					type.setSelectedItem(ExportType.FULL);
				}
			} else {
				type.setSelectedItem(ExportType.FULL);
			}
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(padding, padding, padding, padding);
			c.anchor = GridBagConstraints.WEST;
			c.gridx = 0;
			c.gridy = 0;
			body.add(new LocalizedLabel("MovieExport.FormatLabel"), c);
			c.gridy++;
			body.add(new LocalizedLabel("MovieExport.TypeLabel"), c);
			c.gridx = 1;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			body.add(format, c);
			c.gridy++;
			body.add(type, c);
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			body.add(settings, c);
			body.setOpaque(false);
			settings.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The settings shown belong to the format selected at the moment the button is
					// pressed.
					MovieToolkit t = MovieUtilities.getWritingToolkit((String) format.getSelectedItem());
					if (t != null)
						t.showSettingsDialog((String) format.getSelectedItem(), (ExportType) type.getSelectedItem(), body, animation,
								PreferenceManager.roaming);
				}
			});
			makeButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					export();
				}
			});
		}

		/** The format and purpose choices, and the button for the format's settings. */
		public JPanel getBody() {
			return body;
		}

		/** The button that makes the movie. */
		public JComponent[] getFooterControls() {
			return new JComponent[] { makeButton };
		}
	}
}

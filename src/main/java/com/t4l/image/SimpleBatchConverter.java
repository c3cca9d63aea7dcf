package com.t4l.image;

import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * Converts a folder of images at once: each image the program can read is scaled down to fit a
 * largest size (keeping its proportions) and saved in one format into another folder, under its
 * own name with the format's suffix.
 */
public class SimpleBatchConverter {
	/** The formats offered, as ImageIO format names. */
	static final String[] FORMATS = { "jpeg", "png" };

	/** The readable images directly inside the folder, sorted by name. */
	public static File[] listImages(File folder) {
		File[] files = folder.listFiles();
		List<File> images = new ArrayList<File>();
		// listFiles gives null for a non-folder or on an I/O error, which is treated as an empty
		// folder.
		for (int a = 0; files != null && a < files.length; a++) {
			if (ImageUtilities.accepts(files[a]) && !files[a].isHidden())
				images.add(files[a]);
		}
		File[] array = images.toArray(new File[images.size()]);
		// Sorted by path, with case ordering as the file system compares it.
		Arrays.sort(array);
		return array;
	}

	/**
	 * Converts one image into the destination folder.
	 * 
	 * @param format "jpeg" or "png"
	 * @param maxSize the largest size, or null to keep the image's size
	 * @return the file written
	 * @throws IOException when the image cannot be read or written
	 */
	public static File convert(File image, File destFolder, String format, Dimension maxSize) throws IOException {
		// Read directly, so ImageUtilities.maximumSize does not apply here; only maxSize scales.
		BufferedImage bi = ImageIO.read(image);
		if (bi == null)
			throw new IOException("Not an image: " + image);
		// Images that already fit are written at their own size, never enlarged.
		if (maxSize != null && (bi.getWidth() > maxSize.width || bi.getHeight() > maxSize.height))
			bi = ImageUtilities.createScaledImage(bi, maxSize.width, maxSize.height, true, false);
		String name = image.getName();
		// Greater than zero, so a name starting with a dot keeps its whole name.
		if (name.lastIndexOf('.') > 0)
			name = name.substring(0, name.lastIndexOf('.'));
		// "jpeg" gets the usual ".jpg"; any other format uses its name as the suffix.
		String suffix = format.equals("jpeg") ? ".jpg" : "." + format;
		File dest = new File(destFolder, name + suffix);
		// Never overwrites: if photo.jpg exists, photo-2.jpg, photo-3.jpg and so on are tried.
		for (int n = 2; dest.exists(); n++)
			dest = new File(destFolder, name + "-" + n + suffix);
		OutputStream out = new FileOutputStream(dest);
		try {
			if (format.equals("jpeg"))
				ImageUtilities.writeJPEG(bi, out);
			else
				PngImageToolkit.exportPNG(bi, out, true);
		} finally {
			// Closed even when writing throws.
			out.close();
		}
		return dest;
	}

	/**
	 * Converts every image of the source folder; see {@link #convert(File, File, String, Dimension)}.
	 * An image that fails is reported to the {@link ErrorManager} and skipped.
	 * 
	 * @return the files written
	 */
	public static List<File> convertFolder(File source, File destFolder, String format, Dimension maxSize) {
		List<File> written = new ArrayList<File>();
		// The result follows listImages' order, minus the images that failed.
		for (File f : listImages(source)) {
			try {
				written.add(convert(f, destFolder, format, maxSize));
			} catch (IOException e) {
				ErrorManager.println(e);
			}
		}
		return written;
	}

	/**
	 * Creates and shows the converter's window: the message, the source and destination folders,
	 * the format, the largest size, and a progress bar while converting.
	 */
	public static JDialog makeDialog(JFrame owner, String title, LocalizedString.Basic message) {
		// Modeless, so the owner window stays usable while converting.
		final JDialog dialog = new JDialog(owner, title, false);
		JPanel panel = new JPanel();
		InspectorGridBagLayout layout = new InspectorGridBagLayout(panel);
		layout.setBorderInsets(10, 10, 10, 10);
		final JTextField sourceField = new JTextField(24), destField = new JTextField(24);
		final JComboBox formatBox = new JComboBox(new String[] { "JPEG", "PNG" });
		// The spinners start at maximumSize, or 1024x768 when there is no limit.
		Dimension max = ImageUtilities.maximumSize == null ? new Dimension(1024, 768) : ImageUtilities.maximumSize;
		final JSpinner widthSpinner = new JSpinner(new SpinnerNumberModel(max.width, 1, 20000, 10));
		final JSpinner heightSpinner = new JSpinner(new SpinnerNumberModel(max.height, 1, 20000, 10));
		final JProgressBar progress = new JProgressBar();
		final JLabel status = new JLabel(" ");
		final JButton convertButton = new JButton(Strings.Get("BatchConverter.Convert"));
		JButton closeButton = new JButton(Strings.Get("BatchConverter.Close"));

		layout.addRow(new JLabel("<html>" + message.getLocalizedText().replace("\n", "<br>") + "</html>"), SwingConstants.LEFT, true);
		layout.addGap();
		layout.addRow(new JLabel(Strings.Get("BatchConverter.Source")), sourceField, true, chooseButton(dialog, sourceField));
		layout.addRow(new JLabel(Strings.Get("BatchConverter.Destination")), destField, true, chooseButton(dialog, destField));
		layout.addRow(new JLabel(Strings.Get("BatchConverter.Format")), formatBox, false);
		layout.addRow(new JLabel(Strings.Get("BatchConverter.MaxSize")), new JComponent[] { widthSpinner, new JLabel("x"), heightSpinner });
		layout.addRow(progress, SwingConstants.CENTER, true);
		layout.addRow(status, SwingConstants.LEFT, true);
		layout.addRow(null, InspectorGridBagLayout.bundle(closeButton, convertButton), false);

		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		});
		convertButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				final File source = new File(sourceField.getText().trim()), dest = new File(destField.getText().trim());
				if (!source.isDirectory() || !dest.isDirectory() || sourceField.getText().trim().length() == 0) {
					status.setText(Strings.Get("BatchConverter.MissingFolders"));
					return;
				}
				// FORMATS must list formats in the same order as the combo box, because the
				// selected index picks one.
				final String format = FORMATS[formatBox.getSelectedIndex()];
				// Settings are read on the event thread before work starts; later edits do not
				// affect a running conversion.
				final Dimension maxSize = new Dimension((Integer) widthSpinner.getValue(), (Integer) heightSpinner.getValue());
				// Disabled so a second conversion cannot start; it is re-enabled on the event
				// thread once the loop ends.
				convertButton.setEnabled(false);
				// Converts off the event thread; every Swing change below goes through
				// invokeLater.
				MiscAWT.runOffEventDispatchThread(false, new Runnable() {
					public void run() {
						File[] images = listImages(source);
						int done = 0;
						for (int a = 0; a < images.length; a++) {
							// Shows the index of the image being converted, so the bar only fills
							// at the final update.
							update(a, images.length, Strings.Get("BatchConverter.Converting", images[a].getName()));
							try {
								convert(images[a], dest, format, maxSize);
								done++;
							} catch (IOException ex) {
								// A failed image is reported, not counted in done, and the loop
								// goes on.
								ErrorManager.println(ex);
							}
						}
						update(images.length, images.length, Strings.Get("BatchConverter.Done", done));
						MiscAWT.invokeLater(new Runnable() {
							public void run() {
								convertButton.setEnabled(true);
							}
						});
					}

					void update(final int value, final int max, final String text) {
						MiscAWT.invokeLater(new Runnable() {
							public void run() {
								// At least 1, so an empty folder never gives the bar a zero range.
								progress.setMaximum(Math.max(1, max));
								progress.setValue(value);
								status.setText(text);
							}
						});
					}
				});
			}
		});
		dialog.getContentPane().add(panel);
		dialog.pack();
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		return dialog;
	}

	/** A button that lets the user choose a folder for the field. */
	private static JButton chooseButton(final JDialog dialog, final JTextField field) {
		JButton b = new JButton(Strings.Get("BatchConverter.Choose"));
		b.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// An empty field opens the chooser at its default folder.
				JFileChooser chooser = new JFileChooser(field.getText().trim().length() == 0 ? null : new File(field.getText().trim()));
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION)
					field.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		});
		return b;
	}
}

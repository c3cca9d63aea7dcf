/*
 * This test writes a JPEG and a BMP into an input folder and starts the program. It opens the
 * batch converter dialog through its menu action and fills in the dialog by the order of its
 * components: first text field for input, second for output, first combo box for the format. It
 * then clicks Convert and polls the output folder until both PNG files exist.
 */
package com.t4l.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.util.Strings;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Share's batch converter, from its File menu action: a folder of pictures converted to PNG. */
public class BatchConverterTest {
	@TempDir
	File dir;

	/**
	 * Collects every component of the given type in depth-first tree order, so index 0 is the
	 * first such component laid out in the dialog.
	 */
	static void collect(Component c, Class<?> type, List<Component> out) {
		if (type.isInstance(c))
			out.add(c);
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0])
			collect(child, type, out);
	}

	@Test
	public void theDialogConvertsEveryPictureOfTheFolder() throws Exception {
		final File in = new File(dir, "in"), out = new File(dir, "out");
		in.mkdirs();
		out.mkdirs();
		// The JPEG is 50 by 40, so the converted a.png must be 40 high.
		ImageIO.write(new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB), "jpeg", new File(in, "a.jpg"));
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "bmp", new File(in, "b.bmp"));
		ShareApp.start(); // Share started as a user starts it; this test opens windows of its own
		final WebBlenderFrame[] frame = new WebBlenderFrame[1];
		try {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					frame[0] = new WebBlenderFrame();
					// Performing the menu action creates the dialog and stores it in the frame's
					// batchConverterDialog.
					frame[0].actions.batchConverterItem.actionPerformed(new ActionEvent(frame[0], 0, null));
					JDialog d = frame[0].batchConverterDialog;
					assertEquals(Strings.Get("batchConverterTitle"), d.getTitle());
					List<Component> fields = new ArrayList<Component>(), buttons = new ArrayList<Component>(), boxes = new ArrayList<Component>();
					collect(d, JTextField.class, fields);
					collect(d, JButton.class, buttons);
					collect(d, JComboBox.class, boxes);
					((JTextField) fields.get(0)).setText(in.getPath());
					((JTextField) fields.get(1)).setText(out.getPath());
					((JComboBox<?>) boxes.get(0)).setSelectedItem("PNG");
					// Only buttons whose text matches the localised Convert label are clicked.
					for (Component b : buttons)
						if (Strings.Get("BatchConverter.Convert").equals(((JButton) b).getText()))
							((JButton) b).doClick();
				}
			});
			// The test polls every 50 ms, up to 200 times (about 10 seconds), until both output
			// files appear. It then pauses another 200 ms so the writes can finish before the
			// files are read.
			for (int i = 0; i < 200 && out.list().length < 2; i++)
				Thread.sleep(50);
			Thread.sleep(200);
			assertEquals(40, ImageIO.read(new File(out, "a.png")).getHeight());
			// The BMP must come out as a PNG that ImageIO can read.
			assertTrue(ImageIO.read(new File(out, "b.png")) != null);
		} finally {
			// The frame is null if its construction failed. Otherwise the dialog is disposed
			// before the frame.
			if (frame[0] != null) {
				frame[0].batchConverterDialog.dispose();
				frame[0].dispose();
			}
		}
	}
}

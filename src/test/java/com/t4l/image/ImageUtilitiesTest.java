/*
 * Tests three ImageUtilities functions. Reading an image scales it down to the shared maximumSize.
 * Writing a JPEG over an existing file leaves exactly the new image's bytes. A checked-in image is
 * pooled and handed out again by size. The size test changes a static field and restores it in a
 * finally block, since other code reads the same value.
 */
package com.t4l.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

public class ImageUtilitiesTest {

	/** As Frames sets it: images read larger than the maximum size are scaled down keeping their proportions. */
	@Test
	public void imagesReadAreScaledDownToTheMaximumSize() throws Exception {
		File dir = Files.createTempDirectory("images").toFile();
		File big = new File(dir, "big.png"), small = new File(dir, "small.png"), text = new File(dir, "notes.png");
		ImageIO.write(new BufferedImage(1000, 500, BufferedImage.TYPE_INT_RGB), "png", big);
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", small);
		Files.write(text.toPath(), "not an image".getBytes("UTF-8"));
		// maximumSize is static state shared by every caller, so its old value is kept and
		// restored below even if an assertion fails.
		Dimension old = ImageUtilities.maximumSize;
		ImageUtilities.maximumSize = new Dimension(400, 400);
		try {
			BufferedImage bi = ImageUtilities.createBufferedImage(big);
			// 1000 by 500 into 400 by 400: the factor is min(0.4, 0.8) = 0.4, giving 400 by 200.
			assertEquals(new Dimension(400, 200), new Dimension(bi.getWidth(), bi.getHeight()));
			bi = ImageUtilities.createBufferedImage(small);
			// An image already within the maximum is read at its own size, not enlarged.
			assertEquals(new Dimension(300, 200), new Dimension(bi.getWidth(), bi.getHeight()));
			// A file that is not an image yields null rather than an exception.
			assertNull(ImageUtilities.createBufferedImage(text));
		} finally {
			ImageUtilities.maximumSize = old;
		}
	}

	@Test
	public void aJPEGWrittenOverALargerFileReplacesItWhole() throws Exception {
		File dir = Files.createTempDirectory("images").toFile();
		File file = new File(dir, "photo.jpg"), fresh = new File(dir, "fresh.jpg");
		BufferedImage noise = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		// Seeded random noise compresses poorly and the same way each run, so the first JPEG is
		// much larger than the 10 by 10 one.
		Random random = new Random(1);
		for (int y = 0; y < 300; y++)
			for (int x = 0; x < 300; x++)
				noise.setRGB(x, y, random.nextInt());
		ImageUtilities.writeJPEG(noise, file, null);
		BufferedImage small = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
		ImageUtilities.writeJPEG(small, file, null);
		ImageUtilities.writeJPEG(small, fresh, null);
		// If the old bytes were left past the end of the new image, the file would be longer than
		// the same image written fresh.
		assertEquals(fresh.length(), file.length());
	}

	@Test
	public void checkedInImagesAreReusedAndClearedOnRequest() {
		BufferedImage bi = ImageUtilities.checkoutImage(30, 20);
		bi.setRGB(5, 5, 0xff123456);
		ImageUtilities.checkinImage(bi);
		BufferedImage again = ImageUtilities.checkoutImage(30, 20);
		// The pool hands back the very instance checked in for the same 30 by 20 size.
		assertSame(bi, again);
		// The pooled image is cleared on checkout, so the pixel written before is 0, transparent
		// black.
		assertEquals(0, again.getRGB(5, 5));
	}
}

/*
 * Checks that SimpleBatchConverter converts each image in a folder to the asked format, skips a
 * file that is not an image, names the output with the format's usual extension and scales every
 * image to fit the given size with its proportions kept.
 */
package com.t4l.image;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

public class SimpleBatchConverterTest {

	@Test
	public void convertsEachImageOfTheFolderToTheFormatWithinTheSize() throws Exception {
		File src = Files.createTempDirectory("batch-in").toFile(), dest = Files.createTempDirectory("batch-out").toFile();
		ImageIO.write(new BufferedImage(800, 400, BufferedImage.TYPE_INT_ARGB), "png", new File(src, "a.png"));
		ImageIO.write(new BufferedImage(100, 300, BufferedImage.TYPE_INT_RGB), "bmp", new File(src, "b.bmp"));
		Files.write(new File(src, "readme.txt").toPath(), "skip me".getBytes("UTF-8"));

		// One PNG with alpha, one BMP and one text file go in; 200 by 200 is the box each output
		// must fit.
		List<File> out = SimpleBatchConverter.convertFolder(src, dest, "jpeg", new Dimension(200, 200));
		assertEquals(2, out.size());
		// The format name jpeg gives files ending in .jpg, listed in the order of the source
		// names.
		assertEquals(new File(dest, "a.jpg"), out.get(0));
		assertEquals(new File(dest, "b.jpg"), out.get(1));
		BufferedImage a = ImageIO.read(out.get(0)), b = ImageIO.read(out.get(1));
		assertEquals(new Dimension(200, 100), new Dimension(a.getWidth(), a.getHeight()));
		// 800 by 400 scales by 0.25 to 200 by 100; 100 by 300 scales by 2/3, so the width 66.67
		// rounds to 67.
		assertEquals(new Dimension(67, 200), new Dimension(b.getWidth(), b.getHeight()));
	}
}

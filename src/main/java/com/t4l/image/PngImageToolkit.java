package com.t4l.image;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** Writing PNG images. */
public class PngImageToolkit {

	/**
	 * Writes the image as a PNG, keeping its transparency.
	 * 
	 * @param bestCompression true for the smallest file (slower), false for the writer's default
	 */
	public static void exportPNG(BufferedImage image, OutputStream out, boolean bestCompression) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			ImageWriteParam param = writer.getDefaultWriteParam();
			// setCompressionMode throws UnsupportedOperationException when the writer cannot
			// compress, hence the check.
			if (bestCompression && param.canWriteCompressed()) {
				param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
				// For the PNG writer, quality 0 asks for the strongest compression.
				param.setCompressionQuality(0f);
			}
			writer.write(null, new IIOImage(image, null, null), param);
		} finally {
			writer.dispose();
			// Closing flushes the buffered bytes to out but leaves out open for the caller.
			ios.close();
		}
	}
}

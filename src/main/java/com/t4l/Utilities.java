package com.t4l;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Image loading helpers used at start-up (splash screens, registration images).
 */
public class Utilities {

	/**
	 * Reads an image resource.
	 * 
	 * @return the image, or null when url is null or does not hold a readable image
	 */
	public static BufferedImage loadImage(URL url) {
		if (url == null) {
			System.err.println("Utilities.loadImage: no image resource given");
			return null;
		}
		try {
			BufferedImage bi = ImageIO.read(url);
			// ImageIO.read gives null, without an exception, when no reader knows the format; that
			// null is passed on.
			if (bi == null)
				System.err.println("Utilities.loadImage: " + url + " is not a readable image");
			return bi;
		} catch (IOException e) {
			System.err.println("Utilities.loadImage: " + url + ": " + e);
			return null;
		}
	}

	/**
	 * Returns image itself when it is a BufferedImage, else an ARGB copy of it once it has
	 * loaded; null for null.
	 */
	public static BufferedImage makeBufferedImage(Image image) {
		if (image == null || image instanceof BufferedImage)
			return (BufferedImage) image;
		// ImageIcon waits for the image to load, so its width and height are known below.
		image = new ImageIcon(image).getImage();
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		// A size of -1 or 0 means loading failed.
		if (w <= 0 || h <= 0)
			throw new IllegalArgumentException("the image could not be loaded");
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}
}

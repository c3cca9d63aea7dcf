package com.t4l.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.t4l.swing.TaskDescription;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A conversion runs in a child JVM through FileConverter.main, and in this one where no java is found. */
public class FileConverterTest {
	@TempDir
	File dir;

	/** Writes the image as a JPEG, saying where it ran. */
	public static class ToJPEG extends FileConverter {
		public ToJPEG() {
			// Asks for the conversion to run in a child JVM.
			useSeparateProcess = true;
		}

		protected void doConvert(File sourceFile, File destFile, String settings, TaskDescription td, boolean inSeparateProcess) {
			// The note records where the conversion ran, for the assertions below.
			td.setNote(inSeparateProcess ? "child" : "here");
			try {
				ImageIO.write(ImageIO.read(sourceFile), settings, destFile);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static String location(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	@Test
	public void convertsInAChildProcessAndFallsBackToThisOne() throws Exception {
		File png = new File(dir, "in.png"), jpg = new File(dir, "out.jpg");
		ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		// System properties are JVM-wide, so both are saved and restored in finally.
		String libraryPath = System.getProperty("sun.boot.library.path"), classPath = System.getProperty("java.class.path");
		// the JDK's java beside its native libraries, where the converter looks for it on Windows;
		// the child gets this JVM's class path, whatever launched the tests
		System.setProperty("sun.boot.library.path", System.getProperty("java.home") + File.separator + "bin");
		// The folders holding FileConverter and ToJPEG come first, so the child can load both.
		System.setProperty("java.class.path", location(FileConverter.class) + File.pathSeparator + location(ToJPEG.class)
				+ File.pathSeparator + classPath);
		TaskDescription td = new TaskDescription();
		try {
			new ToJPEG().convert(png, jpg, "jpeg", td);
		} finally {
			System.setProperty("sun.boot.library.path", libraryPath);
			System.setProperty("java.class.path", classPath);
		}
		assertEquals("child", td.getNote());
		// The 30-pixel width shows the child wrote the actual source image.
		assertEquals(30, ImageIO.read(jpg).getWidth());

		// no java beside the libraries (as on Linux): the conversion is done here
		jpg.delete();
		td = new TaskDescription();
		new ToJPEG().convert(png, jpg, "jpeg", td);
		// With the library path restored the outcome depends on the platform: the conversion still
		// runs in a child on Windows, and here elsewhere.
		assertEquals(System.getProperty("os.name").startsWith("Windows") ? "child" : "here", td.getNote());
		assertEquals(20, ImageIO.read(jpg).getHeight());
	}
}

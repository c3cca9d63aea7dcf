package com.t4l.frames;

import static com.t4l.frames.FramesTester.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.util.Strings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.UIManager;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.awt.AWTFrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.junit.jupiter.api.Test;

public class FramesOutputTest {
	/**
	 * Job 7: Make Movie writes an MP4 that plays the frames: white 800x600 pictures for their
	 * duration. Job 11: added as frames, the movie gives a frame for each of its own.
	 */
	@Test
	public void makesAMovieOfTheFramesAndImportsItsFrames() throws Exception {
		final FRWindow movie = FramesFramesTest.newAnimation(2);
		choose(movie, movie.actions.makeAnimation);
		// The Make dialog is confirmed first, then the file chooser names the movie.
		close(Strings.Get("Frames.make"), UIManager.getString("OptionPane.okButtonText"));
		final File file = new File(Files.createTempDirectory("movie").toFile(), "movie.mp4");
		pickFile(file);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// A non-empty file alone is not awaited; the action being enabled again is awaited
				// too.
				return file.length() > 0 && movie.actions.makeAnimation.isEnabled();
			}
		});
		FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(file));
		// Frame 0 is read on its own, while grab counts every frame from the start.
		BufferedImage first = AWTFrameGrab.getFrame(file, 0);
		int count = 0;
		while (grab.getNativeFrame() != null)
			count++;
		assertEquals(800, first.getWidth());
		// The blue channel above 230 at (10, 10) means a near-white picture.
		assertTrue((first.getRGB(10, 10) & 0xff) > 230);
		assertTrue(count > 1);
		final int frames = count;
		FramesFramesTest.deleteAllFrames(movie);
		choose(movie, movie.actions.addFrameFile);
		pickFile(file);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Adding the movie back gives one frame for each frame it holds.
				return movie.getVisualRoot().getAllCanvases().length == frames;
			}
		});
		// each lasts as long as in the movie: together the two frames' second
		float seconds = 0;
		for (com.t4l.visual.VisualCanvas c : movie.getVisualRoot().getAllCanvases())
			seconds += c.getDuration();
		assertEquals(1f, seconds, 0.05f);
		choose(movie, movie.actions.closeAnimation);
	}

	/** Job 8: printing the current frame and the storyboard, with no printer, writes PostScript to a file. */
	@Test
	public void printsTheFrameAndTheStoryboard() throws Exception {
		final FRWindow w = start();
		// The PostScript goes to user.home, which start() set to a temporary folder.
		final File ps = new File(System.getProperty("user.home"), "print.ps");
		choose(w, w.actions.printCurrentFrameMenu);
		close(Strings.Get("PrintDialog.dialogTitle"), Strings.Get("PrintDialog.PrintButton"));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// %%EOF marks the output as complete.
				return ps.length() > 0 && new String(Files.readAllBytes(ps.toPath()), "ISO-8859-1").contains("%%EOF");
			}
		});
		String frame = new String(Files.readAllBytes(ps.toPath()), "ISO-8859-1");
		// Splitting on "%%Page: " gives 2 parts, meaning exactly one page.
		assertTrue(frame.startsWith("%!PS") && frame.split("%%Page: ").length == 2);
		// Deleted so the next wait sees only the storyboard's output.
		ps.delete();
		choose(w, w.actions.printStoryboardMenu);
		close(Strings.Get("PrintDialog.dialogTitle"), Strings.Get("PrintDialog.PrintButton"));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ps.length() > 0 && new String(Files.readAllBytes(ps.toPath()), "ISO-8859-1").contains("%%EOF");
			}
		});
		// the storyboard lays the frames out as cards: another page
		assertTrue(!frame.equals(new String(Files.readAllBytes(ps.toPath()), "ISO-8859-1")));
	}
}

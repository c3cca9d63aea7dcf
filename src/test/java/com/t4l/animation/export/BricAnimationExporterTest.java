/*
 * Exports three 64×48 solid canvases (red, green, blue) as an mp4 at one frame per second, then
 * reads the file back. It checks the frame count, frame size, each frame's colour, the end of the
 * frames and the frame length.
 */
package com.t4l.animation.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieToolkit.ExportType;
import com.t4l.animation.MovieUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;

public class BricAnimationExporterTest {
	@Test
	public void threeFrameAnimationWrittenAsMovieReadsBackThreeFrames() throws Exception {
		VisualTreeAnimation anim = new VisualTreeAnimation(3);
		Color[] colors = { Color.red, Color.green, Color.blue };
		for (Color c : colors)
			anim.getVisualCanvasGroup().add(new VisualCanvas(c, 64, 48));
		PreferenceManager prefs = new PreferenceManager("test", new Properties());
		// At one frame per second each frame lasts a whole time-scale unit, which is what the
		// frame length check at the end expects.
		prefs.setInt(BricAnimationExporter.getFrameRateKey("mp4", ExportType.FULL), 1);

		File movie = MovieUtilities.getWritingToolkit("mp4").exportMovie(anim.new ExportableAnimation(), null, "mp4", ExportType.FULL,
				prefs, null);
		FrameImporter in = MovieUtilities.getFrameImporter(movie);
		try {
			assertEquals(3, in.getEstimatedFrameCount());
			for (int a = 0; a < 3; a++) {
				BufferedImage bi = in.getFrame(a);
				assertEquals(64, bi.getWidth());
				assertEquals(48, bi.getHeight());
				// Samples the centre pixel (32, 24). Each channel may differ by up to 39, leaving
				// room for lossy compression.
				Color c = new Color(bi.getRGB(32, 24));
				int[] got = { c.getRed(), c.getGreen(), c.getBlue() };
				int[] want = { colors[a].getRed(), colors[a].getGreen(), colors[a].getBlue() };
				for (int b = 0; b < 3; b++)
					assertTrue(Math.abs(got[b] - want[b]) < 40, "frame " + a + " is " + c);
			}
			// Frame index 3 is past the last of the three frames.
			assertNull(in.getFrame(3));
			assertEquals(in.getTimeScale(), in.getFrameLength(0));
		} finally {
			in.dispose();
			movie.delete();
		}
	}
}

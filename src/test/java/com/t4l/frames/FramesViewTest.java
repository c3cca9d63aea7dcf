/*
 * Exercises the view controls of a two-frame animation through the menus and real mouse drags,
 * each followed by a wait on the model or preview state it should change. The steps build on each
 * other. Guides dragged out of the rulers crop the canvas to 400 by 300, and a resize halves that
 * to 200 by 150. A green image of that size is imported, and a chroma key whose colour is picked
 * with the eyedropper makes it disappear from the painted frame. The static onScreen helper, also
 * used by the text and drawing test, turns canvas coordinates into points on the preview for the
 * click helpers.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTester.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.math.UnitConversion;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.ScrollablePreview;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

public class FramesViewTest {
	/**
	 * Applies the preview's canvas-to-screen transform on the event thread after pending input has
	 * been handled by idle(); the result is cast to int, so fractional coordinates are truncated
	 * toward zero.
	 */
	static Point onScreen(final FRPreview vcp, final double x, final double y) throws Exception {
		idle();
		return onEDT(new Callable<Point>() {
			public Point call() {
				Point2D p = vcp.transformToScreen(new Point2D.Double(x, y));
				return new Point((int) p.getX(), (int) p.getY());
			}
		});
	}

	/**
	 * Jobs 17-20 and 32: views, zoom, rulers and units, the grid, guides dragged out of the rulers
	 * and the canvas cropped to them, resize, onion skin, and a chroma key over the project.
	 */
	@Test
	public void viewsGuidesResizeOnionSkinAndChromaKey() throws Exception {
		final FRWindow w = FramesFramesTest.newAnimation(2);
		final FRPreview vcp = (FRPreview) w.getVisualCanvasPanel();
		choose(w, w.actions.storyboardView);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.storyboard.isShowing() && !w.timeline.isShowing();
			}
		});
		choose(w, w.actions.zoomToActual);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Actual size must give a scale of exactly 1 first, so the zoom-out check below
				// proves the scale dropped below that.
				return vcp.getRendererTransform().getScaleX() == 1;
			}
		});
		choose(w, w.actions.zoomOut);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return vcp.getRendererTransform().getScaleX() < 1;
			}
		});
		choose(w, w.actions.zoomToFit);
		choose(w, w.showRulersItem);
		choose(w, w.inchesMenuItem);
		choose(w, w.showGridItem);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return vcp.areRulersVisible() && w.getCanvas().isGridVisible() && w.getCanvas().getUnits() == UnitConversion.Unit.INCHES;
			}
		});
		// Units go back to pixels so the guide positions and the crop and resize checks that
		// follow are measured in pixels.
		choose(w, w.pixelsMenuItem);

		Component content = vcp.getContentPanel();
		// a and b are the screen points of canvas positions 100,100 and 500,400, the corners of
		// the area to crop to.
		Point a = onScreen(vcp, 100, 100), b = onScreen(vcp, 500, 400);
		// Two drags start inside the top ruler (y 5) and two inside the left ruler (x 5), ending
		// at a and at b, so the four guides enclose 100,100 to 500,400.
		drag(content, new Point(a.x, 5), a);
		drag(content, new Point(a.x, 5), b);
		drag(content, new Point(5, a.y), a);
		drag(content, new Point(5, a.y), b);
		choose(w, w.actions.cropToGuides);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// 500-100 by 400-100 gives 400 by 300; drag positions land only to within a few
				// pixels, hence the margin of 6.
				return Math.abs(w.getCanvas().getWidth() - 400) < 6 && Math.abs(w.getCanvas().getHeight() - 300) < 6;
			}
		});
		choose(w, w.actions.resize);
		final JSpinner width = component(window(Strings.Get("BasicCanvasDimensionEditor.title")), JSpinner.class);
		onEDT(new Callable<Void>() {
			public Void call() {
				// The spinner is changed on the event thread, as Swing requires; only the width is
				// set.
				width.setValue(200);
				return null;
			}
		});
		close(Strings.Get("BasicCanvasDimensionEditor.title"), javax.swing.UIManager.getString("OptionPane.okButtonText"));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// The height follows the width proportionally, 300 × 200/400 = 150, within a small
				// rounding margin.
				return w.getCanvas().getWidth() == 200 && Math.abs(w.getCanvas().getHeight() - 150) < 4;
			}
		});

		choose(w, w.onionSkinItem);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.isOnionSkinActive();
			}
		});

		File png = new File(Files.createTempDirectory("chroma").toFile(), "green.png");
		BufferedImage green = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		// shades of green that differ from one pixel to the next, all within the key's tolerance
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 150; y++)
				green.setRGB(x, y, new Color(0, 200 + (x + y) % 5 * 10, 0).getRGB());
		// The green channel takes the values 200, 210, 220, 230 and 240 as (x+y) mod 5 steps; the
		// image is 200 by 150 to cover the resized canvas.
		ImageIO.write(green, "png", png);
		// The library's file callback imports the image onto the canvas, which becomes its only
		// child.
		w.inspector.library.fileSelected("green", png, null);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.getCanvas().getChildCount() == 1;
			}
		});
		choose(w, w.actions.doChromakeying);
		// The first button turns chroma keying on in the filter dialog, found by its localized
		// title.
		click(button(window(Strings.Get("ImageFilter.Chromakey")), Strings.Get("FILTER_CHROMA_LABEL")));
		// the eyedropper takes as key the colour the preview shows at the point clicked
		click(button(window(Strings.Get("ImageFilter.Chromakey")), Strings.Get("FILTER_CHROMA_EYEDROPPER_LABEL")));
		final ScrollablePreview preview = component((java.awt.Container) window(Strings.Get("ImageFilter.Chromakey")), ScrollablePreview.class);
		final BufferedImage shown = new BufferedImage(preview.getWidth(), preview.getHeight(), BufferedImage.TYPE_INT_RGB);
		final Point at = new Point(preview.getWidth() / 2, preview.getHeight() / 2);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				preview.paint(shown.createGraphics());
				// The preview is painted offscreen until its centre pixel has zero red and blue
				// bytes (mask 0xff00ff), so the click below samples the green image and not an
				// empty preview.
				return (shown.getRGB(at.x, at.y) & 0xff00ff) == 0;
			}
		});
		// This click at the preview's centre is what the eyedropper reads the key colour from.
		click(preview.getContentPanel(), new Rectangle(at.x, at.y, 1, 1));
		close(Strings.Get("ImageFilter.Chromakey"), com.t4l.swing.MessageDialog.getOkText());
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				Object key = w.getVisualRoot().getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
				return key instanceof Chromakey && ((Chromakey) key).isChromaKeying();
			}
		});
		BufferedImage frame = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		w.getCanvas().paint(frame.createGraphics(), true);
		// -1 is 0xFFFFFFFF, opaque white, at the centre of the 200 by 150 frame.
		assertEquals(-1, frame.getRGB(100, 75), "the green is keyed out: the white canvas shows");
		// The stored key must equal the exact colour the preview showed at the clicked point, as
		// sampled above.
		assertEquals(shown.getRGB(at.x, at.y), ((Chromakey) w.getVisualRoot().getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY)).getChromaKeyColor().getRGB());
		// The crop, resize and key must not have changed the count of the two frames created at
		// the start.
		assertTrue(w.getVisualRoot().getAllCanvases().length == 2);
		choose(w, w.actions.closeAnimation);
		close(Strings.Get("ApplicationFrame.SaveChangesTitle"), Strings.Get("ApplicationFrame.DontSave"));
	}
}

/*
 * Exercises the visual document model in four tests. The first paints an image and a styled shape
 * on a canvas, then writes it to a zip and reads it back pixel for pixel. The second scales and
 * flips a group's bounds and its members. The third times canvases nested in scene groups, and the
 * fourth paints a transition canvas between its neighbours. Static flags on VisualCanvas,
 * VisualMember and AbstractVisualGroup are shared by every instance, so the tests that change them
 * set them back in finally.
 */
package com.t4l.visual;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.doc.MetaInfo;
import com.t4l.raster.looks.Look;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class VisualCanvasTest {
	@TempDir
	File dir;

	private static BufferedImage paint(VisualCanvas c) {
		BufferedImage bi = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		c.paint(g, false);
		g.dispose();
		return bi;
	}

	@Test
	public void canvasPaintsItsMembersAndOpensAgainTheSame() throws Exception {
		VisualCanvasGroup root = new VisualCanvasGroup(true);
		VisualCanvas canvas = new VisualCanvas(Color.white, 100, 80);
		root.add(canvas);
		BufferedImage red = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.red);
		g.fillRect(0, 0, 20, 20);
		g.dispose();
		File png = new File(dir, "red.png");
		ImageIO.write(red, "png", png);
		// createVisualMember chooses the member type from the file and returns an array. The PNG
		// gives one VisualImage named after the file without its extension.
		VisualImage image = (VisualImage) VisualMember.createVisualMember(png, null)[0];
		assertEquals("red", image.getName());
		// Moving the 20-pixel image by 10, 10 places it over 10 to 30 on each axis, so pixel 15,15
		// is red while 5,5 stays white.
		image.translate(10, 10);
		try {
			VisualMember.createVisualMember(new File(dir, "notes.txt"), null);
			fail("a file of no member type made a member");
		} catch (IOException e) {
			// expected
		}
		VisualShape shape = new VisualShape();
		// The rectangle spans 60 to 80 across and 40 to 60 down in the 100 by 80 canvas. With the
		// stroke off, the green at 61,41 can only come from the look's border.
		shape.setShape(new Rectangle(60, 40, 20, 20), false);
		shape.setFill(Color.blue);
		shape.setStrokeActive(false);
		// The look's only property is a green border colour. The border must also be made active
		// before it paints.
		Look look = new Look(Collections.singletonMap("border-color", Color.green));
		look.getBorder().setActive(true);
		shape.setLook(VisualMember.MouseState.DEFAULT, look);
		canvas.add(image, true);
		canvas.add(shape, true);

		BufferedImage before = paint(canvas);
		assertEquals(Color.white.getRGB(), before.getRGB(5, 5));
		assertEquals(Color.red.getRGB(), before.getRGB(15, 15));
		assertEquals(Color.blue.getRGB(), before.getRGB(70, 50));
		assertEquals(Color.green.getRGB(), before.getRGB(61, 41));

		File file = new File(dir, "doc.zip");
		// ALL_CANVASES together with ALWAYS_INCLUDE_PREVIEW set to true puts previews/preview.png
		// in the zip.
		new XMLZipWriter(file, new XMLDocumentWrapper(root), MetaInfo.EmbeddedPreviews.ALL_CANVASES).run();
		ZipFile zip = new ZipFile(file);
		assertNotNull(zip.getEntry("previews/preview.png"));
		zip.close();
		VisualCanvas read = ((VisualCanvasGroup) new XMLZipReader(file).read()).getCanvas(0);
		// Members keep the order they were added in, so index 1 is the shape, and its ID survives
		// the round trip.
		assertEquals(shape.getID(), read.getMembers()[1].getID());
		BufferedImage after = paint(read);
		// Every one of the 8000 pixels must match, so anything lost on writing or reading shows up
		// as a pixel difference, with its coordinates in the message.
		for (int y = 0; y < 80; y++) {
			for (int x = 0; x < 100; x++)
				assertEquals(before.getRGB(x, y), after.getRGB(x, y), x + "," + y);
		}

		// Frames keeps canvas pictures out of the document's previews
		VisualCanvas.ALWAYS_INCLUDE_PREVIEW = false;
		try {
			new XMLZipWriter(file, new XMLDocumentWrapper(root), MetaInfo.EmbeddedPreviews.ALL_CANVASES).run();
			zip = new ZipFile(file);
			assertNull(zip.getEntry("previews/preview.png"));
			zip.close();
		} finally {
			VisualCanvas.ALWAYS_INCLUDE_PREVIEW = true;
		}
	}

	@Test
	public void groupBoundsHoldItsMembersAndMoveThem() {
		VisualShape a = new VisualShape(), b = new VisualShape();
		a.setShape(new Rectangle(0, 0, 10, 10), false);
		b.setShape(new Rectangle(30, 20, 10, 10), false);
		VisualGroup group = VisualGroup.factory.group(new VisualMember[] { a, b });
		// The bounds are the union of the two rectangles: 0 to 40 across and 0 to 30 down.
		assertEquals(new Rectangle2D.Double(0, 0, 40, 30), group.getBounds());

		group.setBounds(new Rectangle2D.Double(10, 10, 80, 60));
		// Scaling 40 by 30 to 80 by 60 doubles each axis around the new origin 10,10. b at 30,20
		// with size 10 becomes 10 + 60, 10 + 40 with size 20.
		assertEquals(new Rectangle2D.Double(70, 50, 20, 20), b.getBounds());
		group.flip(true);
		// The flip mirrors b within the group's span of 10 to 90 across, so 70 to 90 maps to 10 to
		// 30. y and the group's own bounds stay unchanged.
		assertEquals(new Rectangle2D.Double(10, 50, 20, 20), b.getBounds());
		assertEquals(new Rectangle2D.Double(10, 10, 80, 60), group.getBounds());

		VisualMember.ALWAYS_ACCEPT_CHILDREN = false;
		AbstractVisualGroup.HIDE_CHILDREN_OF_GROUPS = true;
		try {
			// With ALWAYS_ACCEPT_CHILDREN off, a plain shape takes no children but a group still
			// does. With HIDE_CHILDREN_OF_GROUPS on, the group's tree node shows as a leaf.
			assertFalse(a.isAcceptableChild(b));
			assertTrue(group.isAcceptableChild(new VisualShape()));
			assertTrue(group.getTreeNodeView().isLeaf());
		} finally {
			VisualMember.ALWAYS_ACCEPT_CHILDREN = true;
			AbstractVisualGroup.HIDE_CHILDREN_OF_GROUPS = false;
		}
		// Once both flags are restored, the tree node lists both members again.
		assertEquals(2, group.getTreeNodeView().getChildCount());

		// members given in reverse order: the group takes the place of the first given
		VisualCanvas canvas = new VisualCanvas(Color.white, 100, 80);
		VisualShape p = new VisualShape(), q = new VisualShape(), r = new VisualShape(), s = new VisualShape();
		for (VisualShape m : new VisualShape[] { p, q, r, s })
			canvas.add(m);
		// p, q, r and s sit at 0 to 3, and r is given first, so the group goes where r was. With p
		// taken out ahead of it, the members become q, rp, s.
		VisualGroup rp = VisualGroup.factory.group(new VisualMember[] { r, p });
		assertArrayEquals(new VisualMember[] { q, rp, s }, canvas.getMembers());
		// Grouping also makes the group the parent of each member.
		assertSame(rp, p.getParent());
	}

	@Test
	public void canvasesAreTimedAcrossScenes() {
		VisualCanvasGroup root = new VisualCanvasGroup(true), scene = new VisualCanvasGroup(false);
		VisualCanvas first = new VisualCanvas(Color.white, 10, 10), second = new VisualCanvas(Color.white, 10, 10),
				third = new VisualCanvas(Color.white, 10, 10);
		// The expected times match a duration of cadence / 600 seconds. first lasts 300 / 600 =
		// 0.5, so the scene starts at 0.5. second lasts 600 / 600 = 1, so third starts at 1.5.
		first.setCadence(300);
		second.setCadence(600);
		root.add(first);
		root.add(scene);
		scene.add(second);
		scene.add(third);
		assertEquals(3, root.getCanvasCount());
		// getNextCanvas crosses from the root group into the nested scene.
		assertSame(second, first.getNextCanvas());
		assertEquals(0.5, root.getStartTimeOfGroup(scene), 1e-9);
		// 1.4 still lies inside second's span of 0.5 to 1.5, while 1.5 is the first instant of
		// third.
		assertSame(second, root.getCanvasAtTime(1.4));
		assertSame(third, root.getCanvasAtTime(1.5));
		assertEquals(1.5, root.getStartTimeOfCanvas(third), 1e-9);
		try {
			// The lookup covers only this group's canvases. A canvas held by the parent raises
			// MissingCanvasException instead of returning an index.
			scene.getIndexOfCanvas(first);
			fail("a canvas outside the group was found");
		} catch (VisualCanvasGroup.MissingCanvasException e) {
			// expected
		}
	}

	@Test
	public void transitionPlaysFromFrameToFrameThroughItsFill() {
		VisualCanvasGroup root = new VisualCanvasGroup(false);
		// The fade paints the from image before the halfway fraction and the to image after it, so
		// one sample shows which half a tick falls in.
		Transition fade = new Transition("fade") {
			public void paint(Graphics2D g, BufferedImage from, BufferedImage to, float fraction, TransitionOption option) {
				g.drawImage(fraction < 0.5f ? from : to, 0, 0, null);
			}
		};
		TransitionCanvas t = new TransitionCanvas(fade, null, 10, 10);
		root.add(new VisualCanvas(Color.red, 10, 10));
		root.add(t);
		root.add(new VisualCanvas(Color.blue, 10, 10));
		// The canvas before t is red and the one after it is blue. Tick 10 falls in the first half
		// and tick 90 in the second.
		assertEquals(Color.red.getRGB(), paintAt(t, 10).getRGB(5, 5));
		assertEquals(Color.blue.getRGB(), paintAt(t, 90).getRGB(5, 5));
		t.setFill(Color.green);
		t.setFillActive(true);
		// cache is called once the fill is set and before the next paints. With the fill on, tick
		// 40 paints green while tick 10 still shows the red frame.
		t.cache();
		assertEquals(Color.green.getRGB(), paintAt(t, 40).getRGB(5, 5));
		assertEquals(Color.red.getRGB(), paintAt(t, 10).getRGB(5, 5));
	}

	/**
	 * Paints the canvas at a given tick with true as the last argument, unlike paint above, which
	 * takes no tick and passes false.
	 */
	private static BufferedImage paintAt(VisualCanvas c, float tick) {
		BufferedImage bi = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		c.paint(tick, g, true);
		g.dispose();
		return bi;
	}
}

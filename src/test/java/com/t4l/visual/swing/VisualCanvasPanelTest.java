/*
 * These tests open a DroppableVisualCanvasPanel on a 400 by 300 canvas holding three red,
 * unstroked 100 by 80 shapes. They send it synthetic mouse events, zoom changes and a file drop.
 * setUp builds the panel on the event thread and waits for that, so each test starts with a
 * laid-out panel at zoom 1. The mouse helper turns canvas points into screen points with
 * transformToScreen before dispatching, so the tests can be written in canvas coordinates at any
 * zoom.
 */
package com.t4l.visual.swing;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualShape;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DnDConstants;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class VisualCanvasPanelTest {
	@TempDir
	File dir;

	VisualCanvas canvas;
	/**
	 * Shape a is placed at x = 20 + 130a: 20, 150 and 280, all at y 40.
	 */
	VisualShape[] shapes = new VisualShape[3];
	/**
	 * JUnit creates a new test instance for each test method, so each test gets a fresh
	 * ActionManager and an empty undo history.
	 */
	ActionManager manager = new ActionManager(null);
	DocumentEditor editor;
	DroppableVisualCanvasPanel panel;

	@BeforeEach
	public void setUp() throws Exception {
		VisualCanvasGroup root = new VisualCanvasGroup(false);
		canvas = new VisualCanvas(Color.white, 400, 300);
		root.add(canvas);
		for (int a = 0; a < 3; a++) {
			shapes[a] = new VisualShape();
			shapes[a].setShape(new Rectangle(0, 0, 100, 80), false);
			shapes[a].setFill(Color.red);
			shapes[a].setStrokeActive(false);
			// Each shape is built at the origin and then translated, so its bounds become (20 +
			// 130a, 40, 100, 80).
			shapes[a].translate(20 + a * 130, 40);
			canvas.add(shapes[a]);
		}
		editor = new DocumentEditor(root.getDocument(), null, new SimpleSelectionModel(), manager, null, null, null, null);
		manager.setDocumentEditor(editor);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel = new DroppableVisualCanvasPanel(editor);
				panel.setSize(1000, 800);
				panel.setCanvas(canvas);
				panel.setZoom(1);
				panel.doLayout();
			}
		});
	}

	/**
	 * Press and drag events carry the button-1 down mask, and release carries none. The point is
	 * rounded to whole pixels and dispatched on the event thread straight to the content panel.
	 */
	private void mouse(final int id, final Point2D canvasPoint) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Point2D s = panel.transformToScreen(canvasPoint);
				JPanel c = panel.getContentPanel();
				int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, (int) Math.round(s.getX()), (int) Math.round(s.getY()), 1,
						false, MouseEvent.BUTTON1));
			}
		});
	}

	@Test
	public void clickSelectsTheMemberAndDragMovesItUndoably() throws Exception {
		// (70,80) lies inside shape 0, which spans x 20 to 120 and y 40 to 120.
		mouse(MouseEvent.MOUSE_PRESSED, new Point2D.Double(70, 80));
		assertArrayEquals(new DocumentNode[] { shapes[0] }, editor.getSelectionModel().getSelection());
		// The drags end 30 right of and 25 below the press point, moving shape 0 from (20,40) to
		// (50,65).
		mouse(MouseEvent.MOUSE_DRAGGED, new Point2D.Double(85, 90));
		mouse(MouseEvent.MOUSE_DRAGGED, new Point2D.Double(100, 105));
		mouse(MouseEvent.MOUSE_RELEASED, new Point2D.Double(100, 105));
		assertEquals(new Rectangle2D.Double(50, 65, 100, 80), shapes[0].getBounds());
		assertEquals(new Rectangle2D.Double(150, 40, 100, 80), shapes[1].getBounds());

		// Undo can finish off the calling thread, so the test waits for actions to finish before
		// reading the bounds.
		manager.undo();
		manager.waitForActionsToFinish();
		assertEquals(new Rectangle2D.Double(20, 40, 100, 80), shapes[0].getBounds());
	}

	@Test
	public void marqueeOverEmptyCanvasSelectsTheMembersItTouches() throws Exception {
		// (10,250) hits no shape, so the press selects the canvas itself.
		mouse(MouseEvent.MOUSE_PRESSED, new Point2D.Double(10, 250));
		assertArrayEquals(new DocumentNode[] { canvas }, editor.getSelectionModel().getSelection());
		// The marquee spans x 10 to 160 and y 100 to 250. Shape 0 lies inside it and shape 1,
		// which starts at 150, only overlaps it, yet both are selected. Shape 2 starts at 280 and
		// is left out.
		mouse(MouseEvent.MOUSE_DRAGGED, new Point2D.Double(160, 100));
		mouse(MouseEvent.MOUSE_RELEASED, new Point2D.Double(160, 100));
		assertArrayEquals(new DocumentNode[] { shapes[0], shapes[1] }, editor.getSelectionModel().getSelection());
	}

	@Test
	public void zoomMapsPointsAndScalesThePainting() throws Exception {
		// At zoom 1 the row through the shapes' middle crosses three 100-pixel shapes, about 300
		// red pixels. The tolerance of 6 allows for the shapes' edge pixels.
		assertEquals(300, countRed(), 6);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.setZoom(2);
			}
		});
		// At zoom 2 a canvas step of 10 by 5 maps to 20 by 10 on screen.
		Point2D a = panel.transformToScreen(new Point2D.Double(100, 50)), b = panel.transformToScreen(new Point2D.Double(110, 55));
		assertEquals(20, b.getX() - a.getX(), 1e-9);
		assertEquals(10, b.getY() - a.getY(), 1e-9);
		// Truncating the screen point to ints loses under one screen pixel, which is under half a
		// canvas unit at zoom 2.
		Point2D back = panel.transformToAbstract(new Point((int) a.getX(), (int) a.getY()));
		assertEquals(100, back.getX(), .5);
		assertEquals(50, back.getY(), .5);
		assertEquals(600, countRed(), 6);
	}

	/** The red pixels painted across the row through the middle of the shapes. */
	private int countRed() throws Exception {
		// The image matches the panel's 1000 by 800 size, so screen coordinates index it directly.
		final BufferedImage bi = new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				panel.getContentPanel().paint(bi.createGraphics());
			}
		});
		// This is the screen row of canvas y 80, the middle of the shapes' 40 to 120 span. A pixel
		// counts as red when red is over 200 and green is under 60.
		int y = (int) panel.transformToScreen(new Point2D.Double(70, 80)).getY(), n = 0;
		for (int x = 0; x < bi.getWidth(); x++) {
			Color c = new Color(bi.getRGB(x, y));
			if (c.getRed() > 200 && c.getGreen() < 60)
				n++;
		}
		return n;
	}

	@Test
	public void droppedImageFileBecomesAnImageMemberWhereItWasDropped() throws Exception {
		File png = new File(dir, "sun.png");
		// This is a 40 by 20 image with no drawn content; only its size and file name matter here.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB), "png", png);
		Point2D at = panel.transformToScreen(new Point2D.Double(200, 250));
		// The image lands centred on the drop point. Its 40 by 20 size around canvas point
		// (200,250) gives bounds starting at (180,240).
		panel.dropAtPoint(new Object[] { png }, new Point((int) at.getX(), (int) at.getY()), DnDConstants.ACTION_COPY, null);
		// The dropped image becomes the fourth child, named after its file without the extension,
		// and becomes the sole selection.
		assertEquals(4, canvas.getChildCount());
		VisualImage image = (VisualImage) canvas.getChildAt(3);
		assertEquals("sun", image.getName());
		assertEquals(new Rectangle2D.Double(180, 240, 40, 20), image.getBounds());
		assertArrayEquals(new DocumentNode[] { image }, editor.getSelectionModel().getSelection());
	}
}

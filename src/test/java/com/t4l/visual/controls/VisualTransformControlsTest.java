/*
 * This test drives VisualTransformControls with raw press, drag and release calls on a single
 * selected 100 by 50 shape at (10,10). It checks that only a press on a handle is taken, that
 * bounds change only on release, and that each release is one undo step on the editor's
 * ActionManager. The shape has to be selected before the controls are built, and the editor has to
 * be set on the manager before undo is used.
 */
package com.t4l.visual.controls;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;

import java.awt.event.InputEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

public class VisualTransformControlsTest {
	/**
	 * The bounds are compared as x, y, width and height within 1e-6, to allow for floating-point
	 * arithmetic on the transform.
	 */
	static void assertBounds(VisualShape s, double x, double y, double w, double h) {
		Rectangle2D r = s.getBounds();
		assertArrayEquals(new double[] { x, y, w, h }, new double[] { r.getX(), r.getY(), r.getWidth(), r.getHeight() }, 1e-6);
	}

	@Test
	public void draggingAResizeHandleChangesTheBoundsAsOneUndoableStep() {
		DocumentNode root = new DocumentNode();
		VisualShape shape = new VisualShape();
		shape.setShape(new Rectangle2D.Double(10, 10, 100, 50), false);
		root.add(shape);
		ActionManager manager = new ActionManager(null);
		DocumentEditor editor = new DocumentEditor(root.getDocument(), null, new SimpleSelectionModel(), manager, null, null, null, null);
		manager.setDocumentEditor(editor);
		editor.getSelectionModel().setSingleSelection(shape);
		VisualTransformControls controls = new VisualTransformControls(editor);
		// Looking up the editor's controls of this class returns exactly the instance just built.
		assertArrayEquals(new VisualTransformControls[] { controls }, VisualComponentControls.get(editor, VisualTransformControls.class));

		// The last two arguments are the zoom and the input modifiers. A press on no handle
		// returns false, so the press would go on to other handlers.
		assertFalse(controls.mousePressed(new Point2D.Double(60, 35), 1, 0)); // inside, on no handle
		// The shape spans x 10 to 110 and y 10 to 60, so (110,60) is its bottom-right corner.
		assertTrue(controls.mousePressed(new Point2D.Double(110, 60), 1, 0)); // bottom right corner
		controls.mouseDragged(new Point2D.Double(150, 70), 0);
		assertBounds(shape, 10, 10, 100, 50); // nothing changes before the drop
		// Only the release point counts. It moves the corner to (160,80), giving a width of 160
		// minus 10, which is 150, and a height of 80 minus 10, which is 70.
		controls.mouseReleased(new Point2D.Double(160, 80), 0);
		assertBounds(shape, 10, 10, 150, 70);

		// the left side, at half the zoom: handles keep their size on screen
		assertTrue(controls.mousePressed(new Point2D.Double(16, 45), .5, 0));
		// Moving the left edge from 10 to 60 keeps the right edge at 160, so the width drops to
		// 100 while the top and height stay the same.
		controls.mouseReleased(new Point2D.Double(60, 45), InputEvent.SHIFT_DOWN_MASK);
		assertBounds(shape, 60, 10, 100, 70);

		// Each undo reverts one drag, newest first.
		manager.undo();
		assertBounds(shape, 10, 10, 150, 70);
		manager.undo();
		assertBounds(shape, 10, 10, 100, 50);
	}
}

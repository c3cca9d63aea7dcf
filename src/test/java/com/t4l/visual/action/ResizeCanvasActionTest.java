/*
 * These tests run two canvas resizes through an ActionManager and check where a shape ends up. The
 * first resize scales the canvas contents and the second moves them. Both resizes are then undone,
 * the first is redone, and a locked canvas must refuse a resize. The editor is attached to the
 * manager before any action is built, because each action takes its context from
 * manager.newActionContext().
 */
package com.t4l.visual.action;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

public class ResizeCanvasActionTest {
	@Test
	public void resizeIsUndoneAndRedoneExactly() throws Exception {
		VisualCanvasGroup root = new VisualCanvasGroup(false);
		VisualCanvas canvas = new VisualCanvas(Color.white, 100, 80);
		root.add(canvas);
		VisualShape shape = new VisualShape();
		shape.setShape(new Rectangle(10, 10, 20, 20), false);
		canvas.add(shape);
		VisualTextBox text = new VisualTextBox("Some words that wrap", false);
		canvas.add(text);
		// The text box's bounds are recorded before any resize, so the test can show that undo
		// restores the wrapping text exactly.
		Rectangle2D textBounds = text.getBounds();
		ActionManager manager = new ActionManager(null);
		manager.setDocumentEditor(new DocumentEditor(root.getDocument(), null, new SimpleSelectionModel(), manager, null, null, null, null));
		// Each action works on this array of canvases.
		VisualCanvas[] canvases = { canvas };

		// SCALE from 100 by 80 to 200 by 40 multiplies x by 2 and y by 0.5, so the shape at
		// (10,10,20,20) becomes (20,5,40,10).
		manager.perform(new ResizeCanvasAction(manager.newActionContext(), canvases, 200, 40, ResizeCanvasAction.Type.SCALE, 4, null));
		assertEquals(200, canvas.getWidth());
		assertEquals(new Rectangle2D.Double(20, 5, 40, 10), shape.getBounds());
		// With these arguments, MOVE from 200 by 40 to 300 by 60 shifts members by the whole
		// growth, 100 and 20, without scaling them: the shape goes from (20,5) to (120,25).
		manager.perform(new ResizeCanvasAction(manager.newActionContext(), canvases, 300, 60, ResizeCanvasAction.Type.MOVE, 8, null));
		assertEquals(new Rectangle2D.Double(120, 25, 40, 10), shape.getBounds());

		// Undos run in reverse order, so after two of them the canvas is back to 100 by 80 with
		// the original shape bounds.
		manager.undo();
		manager.undo();
		assertEquals(100, canvas.getWidth());
		assertEquals(80, canvas.getHeight());
		assertEquals(new Rectangle2D.Double(10, 10, 20, 20), shape.getBounds());
		assertEquals(textBounds, text.getBounds());
		// Redo reapplies only the most recently undone action, the SCALE.
		manager.redo();
		assertEquals(new Rectangle2D.Double(20, 5, 40, 10), shape.getBounds());

		canvas.setLocked(true);
		try {
			// The LockedException comes from the constructor itself, before perform is called. The
			// width stays at 200 from the redone scale.
			new ResizeCanvasAction(manager.newActionContext(), canvases, 50, 50, ResizeCanvasAction.Type.NONE, 0, null);
			fail("a locked canvas was resized");
		} catch (LockedException e) {
			assertEquals(200, canvas.getWidth());
		}
	}
}

/*
 * Drives VisualTreeAnimationComponent through a minimal UI that lays frames on a time line at 100
 * pixels a second, sending mouse press, drag and release events. Dragging the first frame's right
 * edge must lengthen it by the dragged distance as an undoable action. Dragging inside its cell
 * must move the frame to the end of the track and keep it selected. The editor, action manager and
 * document manager are wired together so drags become actions, and each check first waits for
 * pending actions to finish.
 */
package com.t4l.plaf;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.animation.Plan;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualTreeAnimationComponent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

public class VisualTreeAnimationComponentUITest {
	/** A time line of 100 pixels a second. */
	static class Line extends VisualTreeAnimationComponentUI {
		Line(VisualTreeAnimationComponent c, SimpleDocumentManager m) {
			super(c, m);
		}

		/**
		 * Lays the frames end to end, each cell starting where the previous one's duration ended,
		 * in a band from y 20 to 80; a plan's durations replace the frames' own when one is given.
		 */
		protected void updateTimeFunctionAndVisualCellBounds(Edge edge, List<DocumentNode> nodes, Plan plan) {
			double t = 0;
			for (Iterator<DocumentNode> i = getVisualTrackIterator(); i.hasNext();) {
				VisualCanvas c = (VisualCanvas) i.next();
				double d = plan == null ? c.getDuration() : plan.getDuration(c);
				// Width is the difference of the rounded ends, so neighbouring cells meet without
				// gaps or overlaps from rounding.
				setBounds(c, new Rectangle(getXForTime(t), 20, getXForTime(t + d) - getXForTime(t), 60));
				t += d;
			}
		}

		public int getXForTime(double time) {
			// 100 pixels per second; getTimeForX is its inverse.
			return (int) Math.round(time * 100);
		}

		public double getTimeForX(int x) {
			return x / 100.0;
		}

		public int getPreferredWidth() {
			return 1000;
		}

		public int getVisualTrackHeight() {
			return 60;
		}

		/**
		 * Painting and the menu are left empty; mouse handling needs only the geometry.
		 */
		protected void paintVisualTrack(Graphics2D g) {
		}

		protected void showContextualMenu(Point p) {
		}
	}

	@Test
	public void draggingAFramesRightEdgeChangesItsDurationUndoablyAndDraggingCellsReordersThem() throws Exception {
		VisualTreeAnimation animation = new VisualTreeAnimation(1);
		VisualCanvasGroup frames = animation.getVisualCanvasGroup();
		for (int a = 0; a < 3; a++)
			frames.add(new VisualCanvas(Color.white, 80, 60));
		VisualCanvas first = frames.getCanvas(0);
		SimpleDocumentManager manager = new SimpleDocumentManager(new JFrame());
		ActionManager actions = new ActionManager(null);
		DocumentEditor editor = new DocumentEditor(animation.getDocument(), manager, new SimpleSelectionModel(), actions, null, null, null, null);
		actions.setDocumentEditor(editor);
		manager.addDocumentEditor(editor);
		manager.setSelectedDocumentEditor(editor);
		VisualTreeAnimationComponent comp = new VisualTreeAnimationComponent();
		comp.setUI(new Line(comp, manager));
		comp.bind(editor.getSelectionModel(), manager);
		comp.setVisualTreeAnimation(animation);
		double d = first.getDuration();

		// The first frame ends at x = d·100; dragging from there 50 pixels right adds 0.5 s.
		int edge = (int) Math.round(d * 100);
		drag(comp, edge, edge + 50);
		actions.waitForActionsToFinish();
		assertEquals(d + .5, first.getDuration(), 1e-3);
		// Undo must restore the original duration.
		actions.undo();
		actions.waitForActionsToFinish();
		assertEquals(d, first.getDuration(), 1e-6);

		// The press at x 10 falls inside the first cell; d·300 − 5 is just before the end of the
		// third cell when each of the three lasts d, so the frame moves to index 2.
		drag(comp, 10, (int) Math.round(d * 300) - 5);
		actions.waitForActionsToFinish();
		assertArrayEquals(new DocumentNode[] { first }, editor.getSelectionModel().getSelection());
		assertSame(first, frames.getCanvas(2));
	}

	private static void drag(VisualTreeAnimationComponent comp, int x1, int x2) {
		// y 50 lies inside the cells' band; the release carries no button mask, since no button is
		// down after it.
		comp.dispatchEvent(new MouseEvent(comp, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x1, 50, 1, false, MouseEvent.BUTTON1));
		comp.dispatchEvent(new MouseEvent(comp, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK, x2, 50, 1, false, MouseEvent.BUTTON1));
		comp.dispatchEvent(new MouseEvent(comp, MouseEvent.MOUSE_RELEASED, 0, 0, x2, 50, 1, false, MouseEvent.BUTTON1));
	}
}

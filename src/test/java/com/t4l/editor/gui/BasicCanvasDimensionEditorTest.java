/*
 * Tests the canvas size editor on a 400 by 300 page holding one 20 by 10 picture. It changes the
 * size once with proportions and member scaling on, once with both off and an oversized height,
 * then undoes both. The frame, action manager and document editor are built on the event thread
 * with the canvas selected. Each editor step runs through onEDT, which waits for the queued
 * actions and then for an empty event, so the checks see the applied size. The frame is disposed
 * on the event thread in finally.
 */
package com.t4l.editor.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.swing.ApplicationFrameTest.NodeFrame;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

public class BasicCanvasDimensionEditorTest {
	NodeFrame frame;
	ActionManager am;
	final SimpleSelectionModel selection = new SimpleSelectionModel();
	final VisualCanvas canvas = new VisualCanvas(Color.white, 400, 300);
	final VisualImage picture = new VisualImage(new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB));
	BasicCanvasDimensionEditor editor;

	/**
	 * Runs the step on the event thread, waits for the actions it queued, then runs an empty task
	 * so any work those actions posted to the queue is done too.
	 */
	void onEDT(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
		am.waitForActionsToFinish();
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	/** A page resized in the dialog keeps its proportions when asked, stretches its members, and the resize undoes. */
	@Test
	public void aPageIsResizedKeepingItsProportionsWhenAsked() throws Exception {
		picture.setUntransformedBounds(new Rectangle2D.Double(100, 100, 20, 10));
		canvas.add(picture);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				frame = new NodeFrame(new ArrayList<NodeFrame>());
				am = new ActionManager(null);
				DocumentEditor e = new DocumentEditor(canvas.getDocument(), frame.getDocumentManager(), selection, am, null, null, null, null);
				am.setDocumentEditor(e);
				frame.getDocumentManager().addDocumentEditor(e);
				frame.getDocumentManager().setSelectedDocumentEditor(e);
				editor = new BasicCanvasDimensionEditor(frame);
				selection.setSingleSelection(canvas);
			}
		});
		try {
			onEDT(new Runnable() {
				public void run() {
					// updateComponents loads the canvas size into the spinners before they are
					// read.
					editor.updateComponents();
					assertEquals(400, ((Number) editor.widthSpinner.getValue()).intValue());
					editor.widthSpinner.setValue(800);
					// The height is kept at 3/4 of the width: 400 to 800 in width gives 300 to 600
					// in height.
					assertEquals(600, ((Number) editor.heightSpinner.getValue()).intValue(), "the height follows the width");
					editor.apply();
				}
			});
			assertEquals(800, canvas.getWidth());
			assertEquals(600, canvas.getHeight());
			// With scaling on, the page doubles, so the picture at 100,100 of size 20 by 10
			// becomes 200,200 of size 40 by 20.
			assertEquals(new Rectangle2D.Double(200, 200, 40, 20), picture.getBounds(), "members are stretched with the page");

			onEDT(new Runnable() {
				public void run() {
					// Both boxes are cleared before updateComponents and before the new width, so
					// the width change no longer moves the height.
					editor.proportionsCheckbox.setSelected(false);
					editor.scaleCheckbox.setSelected(false);
					editor.updateComponents();
					editor.widthSpinner.setValue(1000);
					assertEquals(600, ((Number) editor.heightSpinner.getValue()).intValue(), "without proportions the height stays");
					editor.heightSpinner.setValue(100000);
					editor.apply();
				}
			});
			assertEquals(1000, canvas.getWidth());
			assertEquals(4000, canvas.getHeight(), "sizes are held to the largest page");
			// The picture's center moves with the page center, from 400,300 to 500,2000, a shift
			// of 100 and 1700, so 200,200 becomes 300,1900 at the same 40 by 20.
			assertEquals(new Rectangle2D.Double(300, 1900, 40, 20), picture.getBounds(), "members keep their size around the center");

			onEDT(new Runnable() {
				public void run() {
					// Two undos reverse the two resizes, newest first, and bring the page and the
					// picture back to where they started.
					am.undo();
					am.undo();
				}
			});
			assertEquals(400, canvas.getWidth());
			assertEquals(300, canvas.getHeight());
			assertEquals(new Rectangle2D.Double(100, 100, 20, 10), picture.getBounds());
		} finally {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					frame.dispose();
				}
			});
		}
	}
}

/*
 * Runs an open animation window through real mouse and key input to check text editing and drawing
 * from end to end. A one-frame animation gets a text box through its action. Clicks, double-clicks
 * and key presses then enter edit mode, type, apply bold and replace a word from the right-click
 * suggestions. The pencil and shape tools then drag on the canvas. Canvas points become screen
 * points through FramesViewTest.onScreen before each click or drag, and each step waits for the
 * model to change rather than assuming input takes effect at once.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTester.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.text.BasicElement;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

public class FramesTextDrawTest {
	/**
	 * Job 26: a text box is added, typed into, made bold with its key and its misspelt word
	 * replaced from the suggestions; job 27: the pencil and the shape tool draw on the frame.
	 */
	@Test
	public void textAndDrawing() throws Exception {
		final FRWindow w = FramesFramesTest.newAnimation(1);
		final FRPreview vcp = (FRPreview) w.getVisualCanvasPanel();
		final Component content = vcp.getContentPanel();
		choose(w, w.actions.addText);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.getCanvas().getChildCount() == 1;
			}
		});
		final VisualTextBox text = (VisualTextBox) w.getCanvas().getChildAt(0);
		// A double-click may not start editing on the first try, so it is repeated up to five
		// times with half-second pauses, stopping as soon as the box reports it is editing.
		for (int i = 0; i < 5 && !text.isEditing(); i++) {
			doubleClick(content, FramesViewTest.onScreen(vcp, text.getBounds().getCenterX(), text.getBounds().getCenterY()));
			Thread.sleep(500);
		}
		// Select-all comes first so the typed text replaces whatever the new box held; the
		// assertion below expects exactly the typed words.
		press(KeyEvent.VK_A, KeyEvent.VK_CONTROL);
		type("helo world");
		// Escape ends editing, so the typed text is in the box's model when it is read just after.
		press(KeyEvent.VK_ESCAPE);
		assertEquals("helo world", text.getText());
		Point middle = FramesViewTest.onScreen(vcp, text.getBounds().getCenterX(), text.getBounds().getCenterY());
		// A single click selects the box without editing it, so the bold key acts on the box's
		// attributes, which the wait below checks.
		click(content, new Rectangle(middle.x, middle.y, 1, 1));
		press(KeyEvent.VK_B, KeyEvent.VK_CONTROL);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.TRUE.equals(text.getAttributes().getAttribute(BasicElement.Bold));
			}
		});
		// Six canvas units right of the left edge lands inside the first word, "helo"; the right
		// button opens the menu whose "hello" item is then found in the layered pane.
		Point word = FramesViewTest.onScreen(vcp, text.getBounds().getMinX() + 6, text.getBounds().getCenterY());
		click(content, new Rectangle(word.x, word.y, 1, 1), InputEvent.BUTTON3_DOWN_MASK);
		click(button(w.getLayeredPane(), "hello"));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return text.getText().equals("hello world");
			}
		});

		choose(w, w.actions.pencilTool);
		// The pencil stroke adds one shape and the shape drag another, so with the text box the
		// canvas must reach three children.
		drag(content, FramesViewTest.onScreen(vcp, 100, 100), FramesViewTest.onScreen(vcp, 300, 250));
		choose(w, w.actions.addShape);
		drag(content, FramesViewTest.onScreen(vcp, 400, 300), FramesViewTest.onScreen(vcp, 600, 500));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return w.getCanvas().getChildCount() == 3;
			}
		});
		assertTrue(w.getCanvas().getChildAt(1) instanceof VisualShape && w.getCanvas().getChildAt(2) instanceof VisualShape);
		Rectangle shape = ((VisualShape) w.getCanvas().getChildAt(2)).getBounds().getBounds();
		// The shape drag spans 400,300 to 600,500, that is 200 by 200 canvas units; a margin under
		// 10 allows for stroke and rounding.
		assertTrue(Math.abs(shape.width - 200) < 10 && Math.abs(shape.height - 200) < 10, shape.toString());
		choose(w, w.actions.closeAnimation);
		// Closing asks whether to save; the dialog is found by its localized title and dismissed
		// with the localized don't-save button, so the test leaves no file behind.
		close(com.t4l.util.Strings.Get("ApplicationFrame.SaveChangesTitle"), com.t4l.util.Strings.Get("ApplicationFrame.DontSave"));
	}
}

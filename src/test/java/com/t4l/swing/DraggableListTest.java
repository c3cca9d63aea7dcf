/*
 * Drives a DraggableList with synthetic mouse events on the event thread and checks how drag and
 * drop reorders the model. Rows are fixed at 20 pixels, so a y value maps straight to a row.
 * indicatedPosition is the insertion index shown during a drag and returns to -1 after the drop.
 */
package com.t4l.swing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class DraggableListTest {

	private static void mouse(DraggableList list, int id, int y) {
		// Each event carries the left button and a click count of 1 at x 10. It goes through
		// dispatchEvent, so no real mouse or visible window is needed.
		list.dispatchEvent(new MouseEvent(list, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 10, y,
				1, false, MouseEvent.BUTTON1));
	}

	@Test
	public void draggingASelectedRowMovesItWhereItIsDropped() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				DefaultListModel<Object> model = new DefaultListModel<Object>();
				for (String s : new String[] { "a", "b", "c", "d" })
					model.addElement(s);
				DraggableList list = new DraggableList(model);
				list.setFixedCellHeight(20);
				list.setSize(100, 80);
				list.setSelectedIndex(0);

				mouse(list, MouseEvent.MOUSE_PRESSED, 10);
				mouse(list, MouseEvent.MOUSE_DRAGGED, 30);
				mouse(list, MouseEvent.MOUSE_DRAGGED, 55);
				// Row 2 spans y 40 to 59, with its middle at 50, and 55 lies past it.
				assertEquals(3, list.indicatedPosition, "below the middle of row 2: before row 3");
				mouse(list, MouseEvent.MOUSE_RELEASED, 55);
				// Moving a from index 0 to before index 3 leaves b, c, a, because removing a first
				// shifts the later rows up by one.
				assertArrayEquals(new Object[] { "b", "c", "a", "d" }, model.toArray());
				assertEquals(2, list.getSelectedIndex(), "the moved row stays selected");
				assertEquals(-1, list.indicatedPosition);

				// a drag that starts on a row that was not selected moves nothing
				mouse(list, MouseEvent.MOUSE_PRESSED, 70);
				mouse(list, MouseEvent.MOUSE_DRAGGED, 10);
				mouse(list, MouseEvent.MOUSE_RELEASED, 10);
				assertArrayEquals(new Object[] { "b", "c", "a", "d" }, model.toArray());

				// pressing on one of several selected rows drags them all, even in steps under the threshold
				list.setSelectionInterval(0, 1);
				mouse(list, MouseEvent.MOUSE_PRESSED, 10);
				// The first steps move only 2 pixels each. The final y 75 is in row 3, past its
				// middle at 70, so b and c go after a and d.
				for (int y : new int[] { 12, 14, 30, 75 })
					mouse(list, MouseEvent.MOUSE_DRAGGED, y);
				mouse(list, MouseEvent.MOUSE_RELEASED, 75);
				assertArrayEquals(new Object[] { "a", "d", "b", "c" }, model.toArray());
			}
		});
	}
}

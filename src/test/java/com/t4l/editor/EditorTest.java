/*
 * Tests that editors follow the selection on a page and that their changes go through the action
 * manager, so undo reverses them. Before each test, code on the event thread creates a frame, an
 * action manager and a document editor for a canvas holding two pictures, then registers that
 * editor and selects it. Each step runs through onEDT, which waits for queued actions and then for
 * the event-queue work they post, so the assertions that follow see the finished state. The tests
 * cover an alternative-text editor, grouping then ungrouping then undoing both, and ungrouping two
 * groups that share one parent.
 */
package com.t4l.editor;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.action.ActionManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SimpleSelectionModel;
import com.t4l.doc.swing.ApplicationFrameTest.NodeFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.wb.editor.WBAltTagEditor;
import com.t4l.wb.editor.WBUngroupEditor;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class EditorTest {
	NodeFrame frame;
	ActionManager am;
	SimpleSelectionModel selection = new SimpleSelectionModel();
	VisualCanvas canvas = new VisualCanvas(Color.white, 400, 300);
	/**
	 * Every picture is 20 by 10 at y 10, so a spans x 10 to 30 and b spans x 100 to 120.
	 */
	VisualImage a = image("a", 10), b = image("b", 100);

	static VisualImage image(String name, double x) {
		VisualImage i = new VisualImage(new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB));
		i.setName(name);
		i.setUntransformedBounds(new Rectangle2D.Double(x, 10, 20, 10));
		return i;
	}

	/** A window showing a page with two pictures, as the programs open a document. */
	@BeforeEach
	public void open() throws Exception {
		canvas.add(a);
		canvas.add(b);
		// Swing objects are built on the event thread, and invokeAndWait returns only after the
		// frame and editor exist, so the tests can use them at once.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				frame = new NodeFrame(new ArrayList<NodeFrame>());
				am = new ActionManager(null);
				DocumentEditor e = new DocumentEditor(canvas.getDocument(), frame.getDocumentManager(), selection, am, null, null, null, null);
				// The action manager needs the editor before it can record actions, and the editor
				// is selected in the document manager so that the editors built from the frame act
				// on this document.
				am.setDocumentEditor(e);
				frame.getDocumentManager().addDocumentEditor(e);
				frame.getDocumentManager().setSelectedDocumentEditor(e);
			}
		});
	}

	@AfterEach
	public void close() throws Exception {
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				frame.dispose();
			}
		});
	}

	/** Runs on the event thread, then waits for the actions and the refreshes they cause. */
	void onEDT(final Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
		am.waitForActionsToFinish();
		// An empty task waits until everything queued earlier on the event thread has run, such as
		// refreshes posted by the actions.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	@Test
	public void anEditorFollowsTheSelectionAndAnEditIsUndone() throws Exception {
		final WBAltTagEditor editor = new WBAltTagEditor(frame);
		// The editor's component grid holds the text field at row 0, column 1, and the test drives
		// that field directly.
		final JTextField field = (JTextField) editor.getComponents()[0][1];
		onEDT(new Runnable() {
			public void run() {
				selection.setSingleSelection(a);
			}
		});
		assertTrue(editor.shouldShow());
		assertEquals("a", field.getText());
		onEDT(new Runnable() {
			public void run() {
				selection.setSingleSelection(b);
			}
		});
		assertEquals("b", field.getText());

		// an edit: the name typed becomes the picture's alternative text, as one undoable action
		onEDT(new Runnable() {
			public void run() {
				field.setText("a boat");
				// Posting the action event commits the text the way pressing Enter would, and the
				// change lands on b because b is the selection.
				field.postActionEvent();
			}
		});
		assertEquals("a boat", b.getName());
		onEDT(new Runnable() {
			public void run() {
				am.undo();
			}
		});
		assertEquals("b", b.getName());
		// After the undo the field shows b's restored name, so the editor refreshes from the model
		// and not only when the selection changes.
		assertEquals("b", field.getText());
		// a canvas is no member: the editor hides
		onEDT(new Runnable() {
			public void run() {
				selection.setSingleSelection(canvas);
			}
		});
		assertFalse(editor.shouldShow());
	}

	@Test
	public void twoMembersAreGroupedAndUngroupedAndTheUndoRestoresThem() throws Exception {
		final GroupingEditor grouping = new GroupingEditor(frame, false);
		final WBUngroupEditor ungrouping = new WBUngroupEditor(frame);
		onEDT(new Runnable() {
			public void run() {
				// The selection is given as b then a, yet the group holds a first, so grouping
				// keeps the order the members have on the canvas.
				selection.setSelection(new DocumentNode[] { b, a });
				assertTrue(grouping.shouldShow());
				assertFalse(ungrouping.shouldShow());
				grouping.group(false);
			}
		});
		assertEquals(1, canvas.getChildCount());
		final VisualGroup g = (VisualGroup) canvas.getChildAt(0);
		assertEquals(2, g.getChildCount());
		assertEquals("a", g.getChildAt(0).getName(), "the members keep their order");
		assertArrayEquals(new DocumentNode[] { g }, selection.getSelection());
		// The group bounds join a (x 10 to 30) and b (x 100 to 120): x 10, width 120 minus 10 =
		// 110, y 10, height 10.
		assertEquals(new Rectangle2D.Double(10, 10, 110, 10), g.getBounds());

		onEDT(new Runnable() {
			public void run() {
				assertTrue(ungrouping.shouldShow());
				((AbstractButton) ungrouping.getComponents()[0][1]).doClick();
			}
		});
		assertEquals(2, canvas.getChildCount());
		// After ungrouping, b is back at its own bounds, x 100 width 20, with no shift from having
		// been in the group.
		assertEquals(new Rectangle2D.Double(100, 10, 20, 10), ((VisualMember) canvas.getChildAt(1)).getBounds());
		assertEquals(2, selection.getSelectionSize());

		onEDT(new Runnable() {
			public void run() {
				// The first undo reverses the ungroup and the second reverses the grouping,
				// leaving a and b as the same objects in their first order.
				am.undo();
				am.undo();
			}
		});
		assertEquals(2, canvas.getChildCount());
		assertSame(a, canvas.getChildAt(0));
		assertSame(b, canvas.getChildAt(1));
		// clip art is not ungrouped by this grouping editor
		g.setClipArt(true);
		assertFalse(grouping.canUngroup(new DocumentNode[] { g }));
	}

	@Test
	public void twoGroupsOfOneParentAreUngroupedInTheirPlaces() throws Exception {
		final GroupingEditor grouping = new GroupingEditor(frame, false);
		onEDT(new Runnable() {
			public void run() {
				// Group g1 is made from a and b where they stand, then c, a second group of d and
				// e, and f are added in that order, so ungrouping both groups in place must give
				// abcdef.
				VisualGroup g1 = VisualGroup.factory.group(new VisualMember[] { a, b });
				canvas.add(image("c", 150));
				VisualGroup g2 = VisualGroup.factory.group(new VisualMember[] { image("d", 200), image("e", 250) });
				canvas.add(g2);
				canvas.add(image("f", 300));
				selection.setSelection(new DocumentNode[] { g1, g2 });
				grouping.ungroup();
			}
		});
		String order = "";
		for (VisualMember m : canvas.getMembers())
			order += m.getName();
		assertEquals("abcdef", order);
	}
}

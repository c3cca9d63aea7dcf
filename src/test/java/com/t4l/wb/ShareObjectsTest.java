/*
 * Drives the editor window the way a user would, adding text, pictures, shapes, tables, netcasts,
 * web content, buttons and library items to a fresh project and checking the document model after
 * each step. Each test takes a new frame from ShareApp.fresh and works through actions, menus,
 * inspector controls and dispatched mouse and key events. Results are read back through
 * ShareApp.settle or waitFor probes rather than at once. The helpers added, special and placed
 * each count the page's children first, then wait for the count to grow and take the last child as
 * the new member, so nothing else may be added to the page while they wait.
 */
package com.t4l.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.html.Hyperlink;
import com.t4l.swing.MessageDialog;
import com.t4l.text.BasicElement;
import com.t4l.swing.pm.basic.ExportSubpanel;
import com.t4l.util.Strings;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualIFrameMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualSWFMember;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualWebBrowserMember;
import com.t4l.visual.netcast.VisualNetcast;
import com.t4l.wb.editor.WBExternalWebContentEditor;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.Test;

/** Jobs 52-62: objects on a page (text, pictures, shapes, tables, buttons, links, netcasts, web content) and their editing. */
public class ShareObjectsTest {
	@Test
	public void typesAndFormatsText() throws Exception {
		final WebBlenderFrame f = ShareApp.fresh();
		// An empty runnable: the member comes from the addText action alone, and added returns the
		// new last child of the page.
		final VisualMember box = added(f, new Runnable() {
			public void run() {
			}
		}, f.actions.addText);
		// The member added may be the text box itself or may hold it, so first checks the node and
		// then searches its descendants.
		final VisualTextBox text = first(box, VisualTextBox.class);
		ShareApp.edt(new Runnable() {
			public void run() {
				// Typing goes to the content panel while the box is being edited; each character
				// is sent as KEY_TYPED, which AWT requires to carry VK_UNDEFINED as its key code
				// along with the character.
				f.setTextBoxEditing(text, true);
				Component c = f.getVisualCanvasPanel().getContentPanel();
				for (char ch : "Hello".toCharArray())
					c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, ch));
				// Editing is ended and the box made the single selection before the bold key is
				// sent; the check below reads Bold from the box's own attributes.
				f.setTextBoxEditing(text, false);
				f.getSelectionModel().setSingleSelection(text);
			}
		});
		assertEquals("Hello", text.getText());
		ShareApp.key(f, "toggleBold");
		// settle is given the expected value and a probe, and the test passes only if what it
		// returns equals TRUE, so a probe still giving null or FALSE fails.
		assertEquals(Boolean.TRUE, ShareApp.settle(Boolean.TRUE, new Callable<Object>() {
			public Object call() {
				return text.getAttributes().getAttribute(BasicElement.Bold);
			}
		}));
	}

	@Test
	public void addsPicturesDrawsShapesAndColoursThem() throws Exception {
		final WebBlenderFrame f = ShareApp.fresh();
		File png = new File(ShareApp.home, "sun.png");
		// A blank 60 by 40 RGB image is enough, since the test checks only that a VisualImage
		// appears, not what it shows.
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", png);
		final VisualCanvas page = f.getCanvas();
		// The count before the picture: the picture is expected at index n, and the optimize check
		// below counts from n as well.
		final int n = page.getChildCount();
		// the picture comes from the library's browse button (no control binds Add Image or Movie)
		ShareApp.perform(f.actions.libraryInspectorView);
		// Every library button with the Browse tooltip is clicked, and the file chooser then takes
		// the PNG.
		for (AbstractButton b : ShareApp.all(f.inspector.getLibrary(), AbstractButton.class))
			if (Strings.Get("LibraryPanel.BrowseButton").equals(b.getToolTipText()))
				ShareApp.click(b);
		ShareApp.choose(png);
		ShareApp.perform(f.actions.defaultInspectorView);
		final DocumentNode picture = ShareApp.waitFor(new Callable<DocumentNode>() {
			public DocumentNode call() {
				// The probe gives null until the page has one more child, then the child at index
				// n, the first one past the old count.
				return page.getChildCount() > n ? page.getChildAt(n) : null;
			}
		});
		assertTrue(picture instanceof VisualImage);

		ShareApp.perform(f.actions.pencilTool);
		// A pencil drag from (300,300) to (400,350) with no action: added counts the children,
		// runs the drag and returns the new last child.
		final VisualMember drawn = added(f, drag(f, 300, 300, 400, 350), null);
		assertTrue(drawn instanceof VisualShape);
		ShareApp.edt(new Runnable() {
			public void run() {
				f.getSelectionModel().setSingleSelection(drawn);
			}
		});
		// After the colour key, settle waits for the selected shape's fill to read pure red, (255,
		// 0, 0).
		ShareApp.key(f, "red");
		assertEquals(new Color(255, 0, 0), ShareApp.settle(new Color(255, 0, 0), new Callable<Object>() {
			public Object call() {
				return ((VisualShape) drawn).getFill();
			}
		}));
		// flipped by the inspector's flip button
		for (AbstractButton b : ShareApp.all(f.inspector, AbstractButton.class))
			if (b.isShowing() && Strings.Get("BasicFlipEditor.flipHorizontal").equals(b.getToolTipText()))
				ShareApp.click(b);
		assertTrue(ShareApp.settle(Boolean.TRUE, new Callable<Boolean>() {
			public Boolean call() {
				// A horizontal flip is checked only as a negative x scale in the member's
				// transform.
				return drawn.getTransform().getScaleX() < 0;
			}
		}));
		// job 66: optimized for the web, the two become one picture
		select(f, picture, drawn);
		ShareApp.choose(f.getObjectMenu(), "Optimize For Web...");
		ShareApp.answer("Optimize For Web", "OK");
		assertTrue(ShareApp.waitFor(new Callable<DocumentNode>() {
			public DocumentNode call() {
				// Before the picture the page had n children; the picture and the drawing made n +
				// 2, and one merged picture in place of both leaves n + 1, with the old picture
				// detached from the page.
				return page.getChildCount() == n + 1 && picture.getParent() == null ? page.getChildAt(n) : null;
			}
		}) instanceof VisualImage);
		// the Shape tool with no shape chosen shows its chooser and draws the first shape offered
		ShareApp.perform(f.actions.addShape);
		ShareApp.waitFor(new Callable<Object>() {
			public Object call() {
				// The chooser counts as ready once a showing inspector list has a member selected;
				// only then is the drag made.
				for (javax.swing.JList<?> l : ShareApp.all(f.inspector, javax.swing.JList.class))
					if (l.isShowing() && l.getSelectedValue() instanceof VisualMember)
						return l;
				return null;
			}
		});
		final VisualMember shaped = added(f, drag(f, 100, 100, 200, 180), null);
		assertTrue(shaped instanceof VisualShape);
		// Only the outline classes are compared, so the drawn shape passes when it is of the same
		// kind as the panel's current shape, whatever its size.
		assertEquals(f.getVisualCanvasPanel().getShape().getOutline(false).getClass(), ((VisualShape) shaped).getOutline(false).getClass());
	}

	@Test
	public void addsTablesNetcastsAndWebContentFromTheSpecialObjects() throws Exception {
		final WebBlenderFrame f = ShareApp.fresh();
		// The table object opens a dialog, answered with OK by its localized title; the netcast,
		// iframe and video pass null because they open none.
		assertTrue(special(f, "WBLibrary.special.tableObject", Strings.Get("WebBlender.tableDialog.title")) instanceof VisualTable);
		final VisualNetcast netcast = (VisualNetcast) special(f, "WBLibrary.special.podcastObject", null);
		// an episode from a sound file
		File wav = new File(ShareApp.home, "episode.wav");
		// 16000 zero bytes as signed little-endian 16-bit mono at 8000 Hz: two bytes a frame give
		// the 8000 frames declared, one second of silence.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), new AudioFormat(8000, 16, 1, true, false), 8000),
				AudioFileFormat.Type.WAVE, wav);
		select(f, netcast);
		// waitFor keeps looking until the add-episode button both exists and is showing, and only
		// then is it clicked.
		ShareApp.click(ShareApp.waitFor(new Callable<AbstractButton>() {
			public AbstractButton call() {
				AbstractButton b = ShareApp.find(f.inspector, Strings.Get("netcastChannelEditorAddEpisodeButton"));
				return b != null && b.isShowing() ? b : null;
			}
		}));
		ShareApp.choose(wav);
		// a WAVE episode will not play in iTunes: the program says so, and adds it
		ShareApp.answer(MessageDialog.getWarningTitleText(), MessageDialog.getOkText());
		// One episode in the channel shows that the warning did not stop the add.
		assertEquals(1, (int) ShareApp.settle(1, new Callable<Integer>() {
			public Integer call() {
				return netcast.getChannel().getChildCount();
			}
		}));
		assertTrue(special(f, "WBLibrary.special.iframeObject", null) instanceof VisualIFrameMember);
		final VisualWebBrowserMember.YouTube video = (VisualWebBrowserMember.YouTube) special(f, "WBLibrary.special.youtubeObject", null);
		// the address typed into the inspector is sent to the content service for the video's id
		ShareApp.edt(new Runnable() {
			public void run() {
				f.getSelectionModel().setSingleSelection(video);
			}
		});
		final JTextComponent url = ShareApp.waitFor(new Callable<JTextComponent>() {
			public JTextComponent call() {
				// Only the first WBExternalWebContentEditor on the sheet is searched; its
				// components come as rows, and the first showing, editable and enabled text
				// component found is taken as the address field.
				WBExternalWebContentEditor e = f.inspector.getEditorInspectorSheet().getEditors(WBExternalWebContentEditor.class)[0];
				for (JComponent[] row : e.getComponents())
					for (JComponent c : row)
						for (JTextComponent t : ShareApp.all(c, JTextComponent.class))
							if (t.isShowing() && t.isEditable() && t.isEnabled())
								return t;
				return null;
			}
		});
		ShareApp.edt(new Runnable() {
			public void run() {
				url.setText("https://www.youtube.com/watch?v=abcdefgh12");
			}
		});
		// The id expected is the v value from the address's query, abcdefgh12, which the video
		// member must come to report.
		assertEquals("abcdefgh12", ShareApp.settle("abcdefgh12", new Callable<String>() {
			public String call() {
				return video.getExternalID();
			}
		}));
	}

	@Test
	public void editsGroupsAndArrangesObjects() throws Exception {
		final WebBlenderFrame f = ShareApp.fresh();
		// none adds nothing itself, so added relies on the action alone.
		Runnable none = new Runnable() {
			public void run() {
			}
		};
		final VisualCanvas page = f.getCanvas();
		final VisualMember a = added(f, none, f.actions.addText), b = added(f, none, f.actions.addText);
		// n counts a, b and whatever the fresh page already held; every count below is relative to
		// it.
		final int n = page.getChildCount();
		select(f, a);
		ShareApp.perform(f.actions.copy);
		ShareApp.perform(f.actions.paste);
		// children waits for the page to reach the expected count and returns what settle gives
		// back, so any other count fails the equality.
		assertEquals(n + 1, children(page, n + 1));
		ShareApp.perform(f.actions.undo);
		assertEquals(n, children(page, n));
		ShareApp.perform(f.actions.redo);
		assertEquals(n + 1, children(page, n + 1));
		// Each step from here works on whatever is selected at that moment: duplicate adds one
		// more, and delete removes one, bringing the page back to n + 1.
		ShareApp.perform(f.actions.duplicate);
		assertEquals(n + 2, children(page, n + 2));
		ShareApp.perform(f.actions.delete);
		assertEquals(n + 1, children(page, n + 1));

		// grouping puts copies of the two in one group in their place; ungrouping takes them out again
		select(f, a, b);
		ShareApp.perform(f.actions.group);
		// Grouping takes a and b off the page and puts one group back: n + 1 - 2 + 1 = n.
		assertEquals(n, children(page, n));
		// The new group is read from the lead selection, so grouping must leave it selected.
		final VisualGroup g = (VisualGroup) f.getSelectionModel().getLeadingSelection();
		assertEquals(2, g.getChildCount());
		select(f, g);
		ShareApp.perform(f.actions.ungroup);
		// Ungrouping removes the group and puts its two members back, n - 1 + 2 = n + 1, and the
		// group is left with no parent.
		assertEquals(n + 1, children(page, n + 1));
		assertTrue(g.getParent() == null);

		// Index 0 is the first child, so moving it to the front must carry it to the last index.
		final VisualMember c = (VisualMember) page.getChildAt(0);
		arrange(f, page, c);
	}

	/** A bigger size by its key, to the front, then locked from the object menu. */
	static void arrange(final WebBlenderFrame f, final VisualCanvas page, final VisualMember a) throws Exception {
		select(f, a);
		// The width before the key is kept for comparison: the key must grow it by more than five
		// percent, for example from 100 to over 105.
		final double w = a.getWidth();
		ShareApp.key(f, "increaseSelectionSize");
		assertTrue(ShareApp.settle(Boolean.TRUE, new Callable<Boolean>() {
			public Boolean call() {
				return a.getWidth() > w * 1.05;
			}
		}));
		// The front button is found by its localized text, and front is checked as the last child
		// index, count - 1.
		ShareApp.click(ShareApp.find(f.inspector, Strings.Get("OrderEditor.front")));
		assertEquals(page.getChildCount() - 1, (int) ShareApp.settle(page.getChildCount() - 1, new Callable<Integer>() {
			public Integer call() {
				return page.getIndex(a);
			}
		}));
		ShareApp.choose(f.getObjectMenu(), Strings.Get("LockEditor.lock"));
		assertTrue(ShareApp.settle(Boolean.TRUE, new Callable<Boolean>() {
			public Boolean call() {
				return a.isLocked();
			}
		}));
	}

	@Test
	public void makesButtonsLinksAndObjectAnimations() throws Exception {
		final WebBlenderFrame f = ShareApp.fresh();
		final VisualCanvas page = f.getCanvas();
		ShareApp.perform(f.actions.pencilTool);
		// The pencil drag gives the button its shape, and the text box added next gives it a
		// label.
		VisualMember shape = added(f, drag(f, 200, 200, 280, 280), null);
		VisualMember text = added(f, new Runnable() {
			public void run() {
			}
		}, f.actions.addText);
		select(f, shape, text);
		ShareApp.choose(f.getObjectMenu(), Strings.Get("MakeButton"));
		// Make Button must put a group marked as a button at the end of the page; the probe looks
		// only at the last child.
		final VisualGroup button = ShareApp.waitFor(new Callable<VisualGroup>() {
			public VisualGroup call() {
				DocumentNode last = page.getChildAt(page.getChildCount() - 1);
				return last instanceof VisualGroup && ((VisualGroup) last).isButton() ? (VisualGroup) last : null;
			}
		});
		// its text takes a size and Bold from the button's Font editor
		select(f, button);
		final VisualTextBox label = first(button, VisualTextBox.class);
		// The Font editor's Edit button is matched by its text, where most controls here are
		// matched by tooltip.
		for (AbstractButton b : ShareApp.all(f.inspector, AbstractButton.class))
			if (b.isShowing() && Strings.Get("fontEditorEdit").equals(b.getText()))
				ShareApp.click(b);
		final javax.swing.JDialog font = ShareApp.dialog(Strings.Get("BUTTON_FONT_DISPLAY_NAME"));
		ShareApp.edt(new Runnable() {
			public void run() {
				// The first spinner in the font dialog is taken as the size; setting it to 30 must
				// show up as a label font size of 30.
				ShareApp.all(font, javax.swing.JSpinner.class).get(0).setValue(30);
			}
		});
		for (AbstractButton b : ShareApp.all(font, AbstractButton.class))
			if (Strings.Get("BasicTextStyleEditor.style_bold").equals(b.getToolTipText()))
				ShareApp.click(b);
		// Size and bold are checked together on the label, the first text box found inside the
		// button.
		assertEquals(Boolean.TRUE, ShareApp.settle(Boolean.TRUE, new Callable<Boolean>() {
			public Boolean call() {
				return label.getFont().getSize() == 30 && Boolean.TRUE.equals(label.getAttributes().getAttribute(BasicElement.Bold));
			}
		}));
		// The dialog is closed with its done button only after the check, so the values are read
		// while it is still open.
		ShareApp.answer(Strings.Get("BUTTON_FONT_DISPLAY_NAME"), Strings.Get("Editor.done"));
		// the button leads to the next page
		select(f, button);
		// The link box is recognised by a first item that reads as the next-page entry; index 0 is
		// then chosen, and the button's link must become LINK_NEXT.
		final JComboBox<?> links = ShareApp.waitFor(new Callable<JComboBox<?>>() {
			public JComboBox<?> call() {
				for (JComboBox<?> b : ShareApp.all(f.inspector, JComboBox.class))
					if (b.isShowing() && b.getItemCount() > 0 && Strings.Get("linkEditorLinkNext").equals(b.getItemAt(0)))
						return b;
				return null;
			}
		});
		ShareApp.edt(new Runnable() {
			public void run() {
				links.setSelectedIndex(0);
			}
		});
		assertEquals(Hyperlink.LINK_NEXT, ShareApp.settle(Hyperlink.LINK_NEXT, new Callable<Object>() {
			public Object call() {
				return button.getLink();
			}
		}));
		// and flies in: the object animation switched on
		ShareApp.click(ShareApp.find(f.inspector, Strings.Get("ObjectAnimationEditor.AnimateLabel")));
		assertTrue(ShareApp.settle(Boolean.TRUE, new Callable<Boolean>() {
			public Boolean call() {
				return button.getObjectAnimationSequence() != null && button.getObjectAnimationSequence().isEnabled();
			}
		}));
	}

	@Test
	public void placesSnippetsButtonsTextAndFlashFromTheLibrary() throws Exception {
		final WebBlenderFrame f = ShareApp.fresh();
		// a shape and a button, each saved from the Object menu
		ShareApp.perform(f.actions.addShape);
		final VisualShape shape = (VisualShape) added(f, drag(f, 100, 100, 200, 180), null);
		ShareApp.perform(f.actions.arrowTool);
		// exported chooses the snippet item for a shape and the button item for a group, and
		// checks that the file was written.
		File snippet = exported(f, shape, "shape.snippet");
		// The shape and a fresh text box together become the button, in the same way as in
		// makesButtonsLinksAndObjectAnimations.
		select(f, shape, added(f, new Runnable() {
			public void run() {
			}
		}, f.actions.addText));
		ShareApp.choose(f.getObjectMenu(), Strings.Get("MakeButton"));
		final VisualGroup button = ShareApp.waitFor(new Callable<VisualGroup>() {
			public VisualGroup call() {
				DocumentNode last = f.getCanvas().getChildAt(f.getCanvas().getChildCount() - 1);
				return last instanceof VisualGroup && ((VisualGroup) last).isButton() ? (VisualGroup) last : null;
			}
		});
		File buttonFile = exported(f, button, "go.button");
		File txt = new File(ShareApp.home, "notes.txt"), swf = new File(ShareApp.home, "movie.swf");
		FileWriter w = new FileWriter(txt);
		w.write("Hello from a file");
		w.close();
		// Only a few bytes are written; the test needs a file that the library places as a Flash
		// member, not a playable movie.
		new FileOutputStream(swf).write(new byte[] { 'F', 'W', 'S', 9 });

		// each placed back from the library's Browse
		VisualShape placedShape = (VisualShape) placed(f, snippet);
		// Width and height are compared within 0.01 to allow for rounding, while the stroke must
		// match exactly.
		assertEquals(shape.getWidth(), placedShape.getWidth(), 0.01);
		assertEquals(shape.getHeight(), placedShape.getHeight(), 0.01);
		assertEquals(shape.getStroke(), placedShape.getStroke());
		VisualGroup placedButton = (VisualGroup) placed(f, buttonFile);
		assertTrue(placedButton.isButton());
		// The placed button must carry the same label text as the one exported.
		assertEquals(first(button, VisualTextBox.class).getText(), first(placedButton, VisualTextBox.class).getText());
		// A plain text file must be placed as text holding the file's content, found as the first
		// text box in what was placed.
		assertEquals("Hello from a file", first(placed(f, txt), VisualTextBox.class).getText());
		final VisualSWFMember flash = (VisualSWFMember) placed(f, swf);
		// the Flash editor turns its looping off; the site holds the movie
		select(f, flash);
		ShareApp.click(ShareApp.waitFor(new Callable<AbstractButton>() {
			public AbstractButton call() {
				AbstractButton b = ShareApp.find(f.inspector, Strings.Get("animationEditorLoop"));
				return b != null && b.isShowing() ? b : null;
			}
		}));
		// One click on the loop control must leave the Flash member not looping, so settle is
		// expected to return FALSE.
		assertEquals(Boolean.FALSE, ShareApp.settle(Boolean.FALSE, new Callable<Boolean>() {
			public Boolean call() {
				return flash.isLooping();
			}
		}));
		File site = new File(ShareApp.home, "flash-site");
		// The HTML export must write the page and copy the movie into the site's resources folder
		// under its own name.
		ShareExportTest.export(f, ExportSubpanel.Type.HTML, site);
		assertTrue(ShareExportTest.written(new File(site, "Page_1.html")));
		assertTrue(ShareExportTest.written(new File(site, "resources/movie.swf")));
	}

	/** Saves the member with the Object menu's Export item. */
	static File exported(WebBlenderFrame f, VisualMember m, String name) throws Exception {
		select(f, m);
		// A group is exported with the button item and any other member with the snippet item; the
		// chooser then takes the file under ShareApp.home.
		ShareApp.choose(f.getObjectMenu(), Strings.Get(m instanceof VisualGroup ? "menuExportMemberButton" : "menuExportMemberSnippet"));
		File file = new File(ShareApp.home, name);
		ShareApp.choose(file);
		// The file is checked on disk before it is returned for placed to read back.
		assertTrue(ShareExportTest.written(file));
		return file;
	}

	/** The member the library adds to the page for a file chosen with its Browse button. */
	static VisualMember placed(final WebBlenderFrame f, final File file) throws Exception {
		return added(f, new Runnable() {
			public void run() {
				// The library's file-selected handler is called directly with the file instead of
				// going through the chooser; added then waits for the member it puts on the page.
				f.inspector.getLibrary().fileSelected(file.getName(), file, null);
			}
		}, null);
	}

	/**
	 * Replaces the selection with exactly these nodes, on the event thread.
	 */
	static void select(final WebBlenderFrame f, final DocumentNode... nodes) throws Exception {
		ShareApp.edt(new Runnable() {
			public void run() {
				f.getSelectionModel().setSelection(nodes);
			}
		});
	}

	static int children(final DocumentNode n, int expected) throws Exception {
		return ShareApp.settle(expected, new Callable<Integer>() {
			public Integer call() {
				return n.getChildCount();
			}
		});
	}

	/** Adds an object from the special objects menu of the inspector's tools. */
	static VisualMember special(final WebBlenderFrame f, String key, String dialog) throws Exception {
		final VisualCanvas page = f.getCanvas();
		final int n = page.getChildCount();
		// The inspector toolbar's popup button opens the special objects menu, and the item is
		// then found among the shown items by its localized text.
		ShareApp.click(f.inspector.inspectorToolbar.popupButton);
		ShareApp.click(ShareApp.shownItem(Strings.Get(key)));
		if (dialog != null)
			ShareApp.answer(dialog, Strings.Get("OK"));
		return ShareApp.waitFor(new Callable<VisualMember>() {
			public VisualMember call() {
				// The new member is the last child once the page has grown past the old count n.
				return page.getChildCount() > n ? (VisualMember) page.getChildAt(page.getChildCount() - 1) : null;
			}
		});
	}

	/** Presses the mouse on the page, drags it there in ten steps and lets go, as a user draws. */
	static Runnable drag(final WebBlenderFrame f, final int x0, final int y0, final int x1, final int y1) {
		return new Runnable() {
			public void run() {
				Component c = f.getVisualCanvasPanel().getContentPanel();
				mouse(c, MouseEvent.MOUSE_PRESSED, x0, y0);
				for (int i = 1; i <= 10; i++)
					mouse(c, MouseEvent.MOUSE_DRAGGED, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
				mouse(c, MouseEvent.MOUSE_RELEASED, x1, y1);
			}
		};
	}

	/**
	 * Only drags carry BUTTON1_DOWN_MASK, since the button is held during them; press and release
	 * name BUTTON1 with no modifiers, and every event has a click count of 1.
	 */
	static void mouse(Component c, int id, int x, int y) {
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_DRAGGED ? InputEvent.BUTTON1_DOWN_MASK : 0, x, y, 1, false,
				MouseEvent.BUTTON1));
	}

	/** The node or its first descendant of that type. */
	static <T> T first(DocumentNode n, Class<T> type) {
		// A pre-order search: the node itself is checked first, then each child's subtree in child
		// order, and the result is null when nothing matches.
		if (type.isInstance(n))
			return type.cast(n);
		for (DocumentNode c : n.getChildArray()) {
			T t = first(c, type);
			if (t != null)
				return t;
		}
		return null;
	}

	/** Performs the action and gives the member it adds to the page shown. */
	static VisualMember added(final WebBlenderFrame f, Runnable before, javax.swing.Action a) throws Exception {
		final VisualCanvas page = f.getCanvas();
		// The count is taken before anything runs, so the member added by the action or by before
		// is the one found.
		final int n = page.getChildCount();
		if (a != null)
			ShareApp.perform(a);
		ShareApp.edt(before);
		return ShareApp.waitFor(new Callable<VisualMember>() {
			public VisualMember call() {
				return page.getChildCount() > n ? (VisualMember) page.getChildAt(page.getChildCount() - 1) : null;
			}
		});
	}
}

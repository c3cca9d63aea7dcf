/*
 * Drives the page features of the authoring window through ShareApp helpers. It adds pages from an
 * image file, a folder and a saved project, and imports projects, including a zipped XML project
 * with rich text. It then browses, renames and deletes pages, puts text on a master page and
 * switches the master off for a page, and sets a page's fill, transition and sound. Most checks
 * read a value through ShareApp.settle with the expected value passed alongside, rather than
 * reading it once; count and shown wrap that for the page count and the current page.
 */
package com.t4l.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.audio.AudioUtilities;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualTextBox;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** Jobs 46-51: pages added, imported, browsed, master pages, page setup and page sound. */
public class SharePagesTest {
	@Test
	public void addsPagesFromPicturesAFolderAndProjectsAndImportsPages() throws Exception {
		// Every expected count is relative to n, the page count of the fresh window, so no default
		// page count is assumed.
		final WebBlenderFrame f = ShareApp.fresh();
		File folder = new File(ShareApp.home, "pictures-in");
		folder.mkdirs();
		for (String name : new String[] { "a.png", "b.png" })
			ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", new File(folder, name));
		File project = new File(ShareApp.home, "pages.s4s");
		// Saving first gives a project file holding exactly the n current pages, which later adds
		// and imports bring back.
		ShareApp.perform(f.actions.saveAsLocal);
		ShareApp.choose(project);
		int n = f.getGroup().getCanvasCount();

		// the three add-page actions are handled by the window, but the first commit binds no control to them
		ShareApp.fire(f.actions.addPageFile);
		ShareApp.choose(new File(folder, "a.png"));
		assertEquals(n + 1, count(f, n + 1));
		// The new page is appended at index n, and its first child is the picture.
		assertTrue(f.getGroup().getCanvas(n).getChildAt(0) instanceof VisualImage);
		ShareApp.fire(f.actions.addPageFolder);
		ShareApp.choose(folder);
		// The folder holds two pictures, so two pages are added: n + 1 becomes n + 3.
		assertEquals(n + 3, count(f, n + 3));
		ShareApp.fire(f.actions.addPageProjectFile);
		ShareApp.choose(project);
		// Adding the project appends its n saved pages, giving 2n + 3; importing the same project
		// then adds n more, giving 3n + 3.
		assertEquals(2 * n + 3, count(f, 2 * n + 3));
		ShareApp.perform(f.actions.importLocal);
		ShareApp.choose(project);
		assertEquals(3 * n + 3, count(f, 3 * n + 3));

		// a Wixie project's text keeps every paragraph, and a size given in points
		File wixie = new File(ShareApp.home, "story.wxi");
		// One XML entry describes a single page with a single text box; its markup is escaped so
		// the text attribute carries two paragraphs and a 30pt span.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(wixie));
		zip.putNextEntry(new ZipEntry("wixie.xml"));
		zip.write(("<wixie width='400' height='300'><page><text x='0' y='0' width='300' height='100'>&lt;p&gt;One "
				+ "&lt;span style='font-size: 30pt'&gt;big&lt;/span&gt;&lt;/p&gt;&lt;p&gt;Two&lt;/p&gt;</text></page></wixie>")
				.getBytes("UTF-8"));
		zip.close();
		ShareApp.perform(f.actions.importLocal);
		ShareApp.choose(wixie);
		assertEquals(3 * n + 4, count(f, 3 * n + 4));
		Paragraph text = null;
		// Keeps the last page whose only child is a text box, which is taken to be the imported
		// page.
		for (VisualCanvas c : f.getGroup().getCanvases())
			if (c.getChildCount() == 1 && c.getChildAt(0) instanceof VisualTextBox)
				text = ((VisualTextBox) c.getChildAt(0)).getTextBox().getParagraph();
		// The two paragraphs join with a newline. Index 5 is inside "big" ("One " covers 0 to 3, b
		// is 4, i is 5), so the 30pt size applies there.
		assertEquals("One big\nTwo", text.getText());
		assertEquals(30, text.getAttributes(5).getAttribute(BasicElement.FontSize));
	}

	@Test
	public void browsesRenamesAndDeletesPages() throws Exception {
		final WebBlenderFrame f = ShareApp.fresh();
		// Adds pages until there are at least three; with n = 3 the shown index goes 0, 1, 2, 1.
		while (f.getGroup().getCanvasCount() < 3)
			ShareApp.perform(f.actions.addPageNew);
		final int n = f.getGroup().getCanvasCount();
		// first and last page are handled by the window but bound to no control
		ShareApp.fire(f.actions.firstPage);
		assertEquals(0, shown(f, 0));
		ShareApp.perform(f.actions.nextPage);
		assertEquals(1, shown(f, 1));
		ShareApp.fire(f.actions.lastPage);
		assertEquals(n - 1, shown(f, n - 1));
		ShareApp.perform(f.actions.prevPage);
		assertEquals(n - 2, shown(f, n - 2));

		// prevPage left page n - 2 current, so the rename is expected on that page.
		ShareApp.choose(f.getObjectMenu(), Strings.Get("canvasNameEditorMenuItem") + "...");
		ShareApp.fill(Strings.Get("canvasNameEditorDialogTitle"), "Our Class");
		assertEquals("Our Class", ShareApp.settle("Our Class", new Callable<String>() {
			public String call() {
				return f.getGroup().getCanvas(n - 2).getName();
			}
		}));
		// Delete removes the renamed page: the count drops to n - 1 and no page keeps the name.
		ShareApp.perform(f.actions.delete);
		assertEquals(n - 1, count(f, n - 1));
		for (VisualCanvas c : f.getGroup().getCanvases())
			assertTrue(!"Our Class".equals(c.getName()));
	}

	@Test
	public void masterPagesShowUnderThePagesThatUseThem() throws Exception {
		final WebBlenderFrame f = ShareApp.fresh();
		final VisualCanvas background = f.getBackgroundMasterPage();
		int before = background.getChildCount();
		// With the master pages list shown and entry 0 selected, addText is expected to place the
		// text box on the background master.
		ShareApp.click(f.storyboard.statusBarControls.masterPagesButton);
		ShareApp.edt(new Runnable() {
			public void run() {
				f.storyboard.masterList.setSelectedIndex(0);
			}
		});
		ShareApp.perform(f.actions.addText);
		assertEquals(before + 1, (int) ShareApp.settle(before + 1, new Callable<Integer>() {
			public Integer call() {
				return background.getChildCount();
			}
		}));
		// The new text box is the last child, at index before.
		final DocumentNode text = background.getChildAt(before);
		ShareApp.click(f.storyboard.statusBarControls.normalPagesButton);
		final VisualCanvas page = f.getGroup().getCanvas(0);
		ShareApp.edt(new Runnable() {
			public void run() {
				f.getSelectionModel().setSingleSelection(page);
			}
		});
		// getPage(0) lists what the editor shows for page 0, which includes the master's text
		// while the master is active.
		assertTrue(Arrays.asList(f.getDocumentEditor().getPage(0)).contains(text));
		// Clicking the inspector's master page check box turns the master off for the selected
		// page, after which its text is gone from page 0.
		ShareApp.click(ShareApp.find(f.inspector, Strings.Get("masterPageEditor.checkbox")));
		assertEquals(Boolean.FALSE, ShareApp.settle(Boolean.FALSE, new Callable<Boolean>() {
			public Boolean call() {
				return page.isMasterPageActive();
			}
		}));
		assertFalse(Arrays.asList(f.getDocumentEditor().getPage(0)).contains(text));
	}

	@Test
	public void pageBackgroundTransitionAndSound() throws Exception {
		final WebBlenderFrame f = ShareApp.fresh();
		final VisualCanvas page = f.getGroup().getCanvas(0);
		ShareApp.edt(new Runnable() {
			public void run() {
				f.getSelectionModel().setSingleSelection(page);
			}
		});
		// the fill switch of the page
		final boolean filled = page.isFillActive();
		// This is a toggle, so the expected value is the opposite of what was read before,
		// whatever the default.
		ShareApp.click(ShareApp.find(f.inspector, Strings.Get("BasicGradientFillableEditor.fillCheckbox")));
		assertEquals(!filled, (boolean) ShareApp.settle(!filled, new Callable<Boolean>() {
			public Boolean call() {
				return page.isFillActive();
			}
		}));
		// a transition, chosen from the page's transitions
		final JComboBox<?> transitions = combo(f, Strings.Get("Links.None"));
		ShareApp.edt(new Runnable() {
			public void run() {
				transitions.setSelectedIndex(1);
			}
		});
		// Waits for the page's transition to equal the item selected at index 1.
		assertEquals(transitions.getItemAt(1), ShareApp.settle(transitions.getItemAt(1), new Callable<Object>() {
			public Object call() {
				return page.getPageTransition();
			}
		}));
		// a sound file, then a recording through the capture line
		File wav = new File(ShareApp.home, "bell.wav");
		// 16000 zero bytes are 8000 frames of 16-bit mono at 8000 Hz: one second of silence,
		// written as a WAVE file.
		AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(new byte[16000]), new AudioFormat(8000, 16, 1, true, false), 8000);
		AudioSystem.write(in, AudioFileFormat.Type.WAVE, wav);
		final JComboBox<?> sound = combo(f, Strings.Get("WBSoundEditor.ComboBox.FileItem"));
		// Index 2 of the sound box is chosen, and its file chooser is answered with the WAVE file.
		select(sound, 2);
		ShareApp.choose(wav);
		assertTrue(audio(page) != null);
		// Holds the file's audio object so the recording can be told apart by identity.
		final Object fromFile = audio(page);
		// Index 1 opens the capture dialog; the test records for a second, stops, then confirms
		// with OK.
		select(sound, 1);
		ShareApp.answer(Strings.Get("SimpleJavaAudioCaptureDialog.title"), Strings.Get("RecordAudioInspector.recordText"));
		Thread.sleep(1000);
		ShareApp.answer(Strings.Get("SimpleJavaAudioCaptureDialog.title"), Strings.Get("RecordAudioInspector.stopText"));
		ShareApp.answer(Strings.Get("SimpleJavaAudioCaptureDialog.title"), "OK");
		// Passes only when the page holds audio and it is a different object from the one set from
		// the file.
		assertTrue(ShareApp.settle(Boolean.TRUE, new Callable<Boolean>() {
			public Boolean call() {
				return audio(page) != null && audio(page) != fromFile;
			}
		}));
	}

	static Object audio(VisualCanvas page) {
		// A page's sound is stored as a value under the audio key; null means none.
		return page.getValue(AudioUtilities.KEY_AUDIO);
	}

	static void select(final JComboBox<?> box, final int index) throws Exception {
		// The index is set on the event thread through ShareApp.edt.
		ShareApp.edt(new Runnable() {
			public void run() {
				box.setSelectedIndex(index);
			}
		});
	}

	/** The combo box of the inspector that offers an item of that text. */
	static JComboBox<?> combo(WebBlenderFrame f, String text) {
		// Items may be labels, compared by their text, or other values, compared by
		// String.valueOf. The first box with a matching item is returned, and null if none
		// matches.
		for (JComboBox<?> b : ShareApp.all(f.inspector, JComboBox.class)) {
			for (int i = 0; i < b.getItemCount(); i++) {
				Object o = b.getItemAt(i);
				if (text.equals(o instanceof JLabel ? ((JLabel) o).getText() : String.valueOf(o)))
					return b;
			}
		}
		return null;
	}

	static int shown(final WebBlenderFrame f, int expected) throws Exception {
		// Index, within the group, of the page the window currently shows.
		return ShareApp.settle(expected, new Callable<Integer>() {
			public Integer call() {
				return f.getGroup().getIndexOfCanvas(f.getCanvas());
			}
		});
	}

	static int count(final WebBlenderFrame f, int expected) throws Exception {
		// Number of pages in the window's group.
		return ShareApp.settle(expected, new Callable<Integer>() {
			public Integer call() {
				return f.getGroup().getCanvasCount();
			}
		});
	}
}

/*
 * Runs export and print from a fresh project in the shared window that ShareApp starts. The first
 * test adds a linked text box and a page sound, then exports a site folder, a zip, an EPUB and a
 * PDF and checks what each holds. The second saves the pages as pictures and prints to a file. The
 * third makes a linked file go missing before an export and answers the dialog that asks for it.
 * The export helper opens the project menu, clicks the export item and the local button of a type,
 * then picks the target in the file chooser. The written helper waits until a file has bytes.
 */
package com.t4l.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.io.location.FileLocation;
import com.t4l.tree.DocumentNode;
import com.t4l.html.Hyperlink;
import com.t4l.visual.VisualMember;
import com.t4l.swing.T4LSaveLocationPane;
import com.t4l.swing.pm.basic.ExportSubpanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;

/** Jobs 41-45: the project exported as a web site (folder and zip), EPUB, PDF and page pictures, and printed. */
public class ShareExportTest {
	@Test
	public void exportsASiteAZipAnEpubAndAPdf() throws Exception {
		// fresh closes whatever project is open without saving and starts a new one, so each test
		// begins with an empty page.
		final WebBlenderFrame f = ShareApp.fresh();
		// a plain text box (as older projects hold, outside a scroll pane) linked in a colour of its
		// own, and a page sound named in capitals
		ShareApp.edt(new Runnable() {
			public void run() {
				VisualTextBox text = new VisualTextBox("Hello", false);
				// The 0x12, 0x34, 0x56 colour is what the site's CSS must show as #123456.
				text.setLink(new Hyperlink("http://example.com/", null, 0, false, new Color(0x12, 0x34, 0x56), false));
				f.getCanvas().add(text, true);
				// The page itself is selected, so the sound chosen next is the page's sound.
				f.getSelectionModel().setSingleSelection(f.getCanvas());
			}
		});
		File bell = new File(ShareApp.home, "BELL.WAV");
		// 16000 zero bytes at 8000 Hz, 16-bit mono, make 2 bytes per frame, so 8000 frames, one
		// second of silence.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[16000]), new AudioFormat(8000, 16, 1, true, false), 8000),
				AudioFileFormat.Type.WAVE, bell);
		// After the combo item at index 2 is selected, ShareApp.choose waits for a file chooser
		// and picks the file.
		SharePagesTest.select(SharePagesTest.combo(f, Strings.Get("WBSoundEditor.ComboBox.FileItem")), 2);
		ShareApp.choose(bell);
		File site = new File(ShareApp.home, "site"), zip = new File(ShareApp.home, "site.zip"),
				epub = new File(ShareApp.home, "book.epub"), pdf = new File(ShareApp.home, "print.pdf");
		// The same HTML type is used twice; one target is a folder and the other ends in .zip, and
		// each output is checked below.
		export(f, ExportSubpanel.Type.HTML, site);
		export(f, ExportSubpanel.Type.HTML, zip);
		export(f, ExportSubpanel.Type.EPUB, epub);
		export(f, ExportSubpanel.Type.PDF, pdf);
		// written waits up to 30 s for the file to have bytes.
		assertTrue(written(new File(site, "Page_1.html")));
		String page = read(new FileInputStream(new File(site, "Page_1.html")));
		// ">Hello</a>" shows the text inside the link element.
		assertTrue(page.contains(">Hello</a>"), "the text is live HTML text, not a picture");
		assertTrue(page.contains("A {color:#123456;"), "the link colour is a CSS colour");
		assertTrue(written(zip) && new ZipFile(zip).getEntry("Page_1.html") != null);
		assertTrue(written(epub) && new ZipFile(epub).getEntry("mimetype") != null);
		ZipFile book = new ZipFile(epub);
		// The manifest must keep the sound's name in capitals and give it the audio/wav type.
		assertTrue(read(book.getInputStream(book.getEntry("OEBPS/content.opf"))).contains("href=\"sounds/BELL.WAV\" media-type=\"audio/wav\""),
				"the manifest lists the sound");
		assertTrue(written(pdf));
		byte[] head = new byte[4];
		new FileInputStream(pdf).read(head);
		assertTrue(new String(head, "ISO-8859-1").equals("%PDF"));
	}

	@Test
	public void exportsThePagesAsPicturesAndPrintsToAFile() throws Exception {
		final WebBlenderFrame f = ShareApp.fresh();
		ShareApp.perform(f.actions.project);
		ShareApp.click(f.projectMenu.exportItem);
		click(f, ExportSubpanel.Type.IMAGE);
		// The first save location pane inside the picture export dialog.
		final T4LSaveLocationPane pane = ShareApp.all(ShareApp.dialog(Strings.Get("ImageSaveLocationPane.Title")), T4LSaveLocationPane.class).get(0);
		ShareApp.edt(new Runnable() {
			public void run() {
				// With home as the location and "pictures" as the name, the first page's picture
				// is expected at pictures/<page name>.png.
				pane.getLocationHistory().setLocation(new FileLocation(ShareApp.home));
				pane.setSaveName("pictures");
			}
		});
		ShareApp.answer(Strings.Get("ImageSaveLocationPane.Title"), Strings.Get("T4LSaveLocationPane.Save"));
		assertTrue(written(new File(ShareApp.home, "pictures/" + f.getGroup().getCanvas(0).getName() + ".png")));

		ShareApp.perform(f.actions.print);
		ShareApp.answer(Strings.Get("PrintDialog.dialogTitle"), Strings.Get("PrintDialog.PrintButton"));
		// The print dialog's button is expected to leave print.ps in the home folder, starting
		// with the PostScript marker %!.
		File ps = new File(ShareApp.home, "print.ps");
		assertTrue(written(ps));
		byte[] head = new byte[2];
		new FileInputStream(ps).read(head);
		assertEquals("%!", new String(head, "ISO-8859-1"));
	}

	@Test
	public void asksForAMissingLinkedFileBeforeExporting() throws Exception {
		final WebBlenderFrame f = ShareApp.fresh();
		// The text is written to notes, which is then renamed to found, and an empty notes is
		// created in its place. The link can point at an existing notes file, while the content
		// lives in found.
		File notes = new File(ShareApp.home, "notes.txt"), found = new File(ShareApp.home, "notes-found.txt");
		FileWriter w = new FileWriter(notes);
		w.write("our notes");
		w.close();
		notes.renameTo(found);
		new FileWriter(notes).close();
		ShareApp.perform(f.actions.addText);
		// In the fresh project, the text just added is child 0 of the page.
		final VisualMember text = (VisualMember) ShareApp.waitFor(new Callable<DocumentNode>() {
			public DocumentNode call() {
				return f.getCanvas().getChildCount() > 0 ? f.getCanvas().getChildAt(0) : null;
			}
		});
		ShareApp.edt(new Runnable() {
			public void run() {
				f.getSelectionModel().setSingleSelection(text);
			}
		});
		// the text links to the file, which then goes missing
		final JComboBox<?> links = SharePagesTest.combo(f, Strings.Get("linkEditorLinkFile"));
		SharePagesTest.select(links, 6);
		ShareApp.choose(notes);
		// settle waits up to 20 s for the link's object to equal home/notes.txt.
		assertTrue(ShareApp.settle(Boolean.TRUE, new Callable<Boolean>() {
			public Boolean call() {
				return link(text) != null && new File(ShareApp.home, "notes.txt").equals(link(text));
			}
		}));
		// With the linked file deleted, the export below must stop and ask for it.
		notes.delete();
		export(f, ExportSubpanel.Type.HTML, new File(ShareApp.home, "site2"));
		ShareApp.answer(Strings.Get("missingFileDialogTitle"), Strings.Get("missingFileDialogLocate"));
		ShareApp.choose(found); // with every file found the dialog continues by itself
		assertTrue(written(new File(ShareApp.home, "site2/Page_1.html")));
		// After the file is located, the link points at notes-found.txt.
		assertEquals(found, link(text));
	}

	/**
	 * The first link's object, or null when the member has no links.
	 */
	static Object link(VisualMember m) {
		Hyperlink[] links = m.getLinks();
		return links.length == 0 ? null : links[0].getObject();
	}

	/** Clicks the "this computer" button of the export type in the project menu and chooses the file. */
	static void export(WebBlenderFrame f, ExportSubpanel.Type type, File file) throws Exception {
		// Opens the project menu, then the export item, so the export panel's buttons are shown
		// before one is clicked.
		ShareApp.perform(f.actions.project);
		ShareApp.click(f.projectMenu.exportItem);
		click(f, type);
		ShareApp.choose(file);
	}

	/**
	 * Clicks every button whose "type" property is that enum constant and whose "dest" is "local";
	 * == is enough for an enum.
	 */
	static void click(WebBlenderFrame f, ExportSubpanel.Type type) throws Exception {
		for (AbstractButton b : ShareApp.all(f.projectMenu.exportOptions, AbstractButton.class)) {
			if (b.getClientProperty("type") == type && "local".equals(b.getClientProperty("dest")))
				ShareApp.click(b);
		}
	}

	static String read(InputStream in) {
		// The \A delimiter matches only at the start of input, so next returns the whole stream as
		// one token.
		return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
	}

	/**
	 * Returns true or fails through waitFor after 30 s; it never returns false.
	 */
	static boolean written(final File file) throws Exception {
		return ShareApp.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return file.length() > 0 ? Boolean.TRUE : null;
			}
		});
	}
}

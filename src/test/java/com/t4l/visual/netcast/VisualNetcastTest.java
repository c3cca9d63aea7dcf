/*
 * This test builds a netcast channel with two episodes made from zero-filled audio files. It
 * writes the page holding the channel into a zip through a ZipResourceManager and reads it back
 * with XMLZipReader. It then checks what the reader rebuilds: channel fields, episode values
 * derived from the files (name, MIME type, size, date), layout, selection, the subscribe table,
 * and the link set on an episode's title.
 */
package com.t4l.visual.netcast;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.awt.StyledTextBox;
import com.t4l.html.Hyperlink;
import com.t4l.text.BasicElement;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualTextBox;
import com.t4l.xml.XMLResourceWriter;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.ZipResourceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class VisualNetcastTest {
	@TempDir
	File dir;

	/**
	 * Writes a file of the given length filled with zero bytes, since only the file's name and
	 * size matter to the episodes.
	 */
	File file(String name, int length) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), new byte[length]);
		return f;
	}

	@Test
	public void channelWithTwoEpisodesIsSavedAndReadBackAsTheFeedReadsIt() throws Exception {
		VisualNetcast netcast = new VisualNetcast();
		VisualNetcastChannel channel = netcast.getChannel();
		channel.setName("Class news");
		channel.setAuthor("Room 5");
		channel.setNetcastLink("http://localhost/news");
		VisualNetcastEpisode first = new VisualNetcastEpisode(file("week one.mp3", 100));
		first.setDescription("What we did");
		channel.add(first);
		channel.add(new VisualNetcastEpisode(file("week two.wav", 50)));
		assertFalse(netcast.isPodcastAvailable()); // podcast players do not take the wave file
		DocumentNode page = new DocumentNode();
		page.add(netcast);

		File zip = new File(dir, "site.zip");
		// The page is registered as the unique resource main.xml. Flushing then writes every
		// registered resource, including the episode files, into the zip stream, which must be
		// closed before the reader opens it.
		ZipResourceManager resources = new ZipResourceManager(null, true);
		resources.addUniqueResource("main.xml", new XMLResourceWriter(page, resources, null), 4);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		resources.flush(out);
		out.close();
		// The netcast is the first child of the page that was written.
		VisualNetcast read = (VisualNetcast) new XMLZipReader(zip).read().getChildAt(0);

		assertEquals(2, read.getChildCount());
		VisualNetcastChannel c = read.getChannel();
		assertEquals("Class news", c.getName());
		assertEquals("http://localhost/news", c.getNetcastLink());
		// The publish type is never set here, so it comes back as PUBLISH_WEB.
		assertEquals(VisualNetcastChannel.PUBLISH_WEB, c.getPublishType());
		assertEquals(2, c.getChildCount());
		VisualNetcastEpisode e1 = (VisualNetcastEpisode) c.getChildAt(0), e2 = (VisualNetcastEpisode) c.getChildAt(1);
		// The episode name is the file name without its extension.
		assertEquals("week one", e1.getName());
		assertEquals("What we did", e1.getDescription());
		// No author was set on the episode, so it reads back with the channel's author.
		assertEquals("Room 5", e1.getAuthor());
		assertEquals("week one.mp3", e1.getOriginalFileName());
		assertEquals("audio/mpeg", e1.getFileType());
		// The size is kept as text, the byte count of the original file.
		assertEquals("100", e1.getFileSize());
		// The file's data travels inside the zip and comes back with the same length.
		assertEquals(100, e1.getFile().length());
		// The date must have the RFC 822 shape used by feeds: weekday, two-digit day, month,
		// four-digit year, time, and a signed four-digit zone.
		assertTrue(e1.getPubDate().matches("\\w{3}, \\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d [+-]\\d{4}"));
		assertEquals("audio/x-wav", e2.getFileType());
		assertEquals(e1.getBounds().getMaxY(), e2.getBounds().getY(), 1e-9); // listed one under the other
		// After the read, the last episode is the selected one.
		assertSame(e2, c.getSelectedEpisode());

		assertTrue(read.getSubscribeTable().getChildAt(0, 0) instanceof VisualImage);
		// The subscribe table holds an image in cell (0,0) and a text box inside cell (3,0).
		assertTrue(read.getSubscribeTable().getChildAt(3, 0).getChildAt(0) instanceof VisualTextBox);
		StyledTextBox text = e1.getTextBox(); // as the HTML export does: the title links to the published file
		// The reference to the text box was taken before this call and still shows the link
		// afterwards, so setTextBox changes that same box in place.
		e1.setTextBox("./week_one.mp3");
		Object link = text.getParagraph().getAttributes(0).getAttribute(BasicElement.Hyperlink);
		assertTrue(link instanceof Hyperlink);
	}
}

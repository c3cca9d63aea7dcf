/*
 * Checks StyledTextBox. Attribute runs must survive a text edit and a save to a zip archive that
 * XMLZipReader reads back. List labels come from each line's bullet type. Height grows as the wrap
 * width shrinks.
 */
package com.t4l.awt;

import static org.junit.jupiter.api.Assertions.*;

import com.t4l.text.BasicElement;
import com.t4l.text.ParagraphElement;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLResourceWriter;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.ZipResourceManager;

import java.awt.Color;
import java.awt.font.FontRenderContext;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.text.AttributeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class StyledTextBoxTest {
	@TempDir
	File dir;

	@Test
	public void styledRunsSurviveEditsAndSaving() throws Exception {
		StyledTextBox box = new StyledTextBox("Hello world");
		box.getParagraph().addAttribute(BasicElement.Bold, Boolean.TRUE, 0, 5);
		box.getParagraph().addAttribute(BasicElement.Foreground, Color.red, 6, 11);
		box.getParagraph().addAttribute(BasicElement.Hyperlink, "link", 6, 11);
		// The edit inserts ", big" after "Hello", which shifts the styled "world" right by 5, from
		// offset 6 to 11.
		box.setText("Hello, big world");
		DocumentNode node = new DocumentNode();
		node.setValue("text", box);

		File file = new File(dir, "doc.zip");
		ZipResourceManager resources = new ZipResourceManager(null, true);
		resources.addUniqueResource("main.xml", new XMLResourceWriter(node, resources, null), 4);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		resources.flush(out);
		out.close();
		StyledTextBox read = (StyledTextBox) new XMLZipReader(file).read().getValue("text");

		assertEquals("Hello, big world", read.getText());
		// Runs are counted after collapseDataStructure: bold "Hello, big" up to offset 10, the
		// plain space, then "world" from 11.
		read.getParagraph().collapseDataStructure();
		ParagraphElement runs = read.getParagraph().getElement();
		assertEquals(3, runs.getElementCount());
		AttributeSet hello = runs.getElement(0).getAttributes(); // ", big" took the style before it
		assertEquals(Boolean.TRUE, hello.getAttribute(BasicElement.Bold));
		AttributeSet world = runs.getElement(2).getAttributes();
		assertEquals(11, runs.getElement(2).getStartOffset());
		assertEquals(Color.red, world.getAttribute(BasicElement.Foreground));
		assertEquals("link", world.getAttribute(BasicElement.Hyperlink));
		assertTrue(BasicElement.getFont(hello).isBold());
	}

	@Test
	public void numberedLinesCountUntilAnotherLineStyleBreaksTheList() {
		StyledTextBox box = new StyledTextBox("a\nb\nc\nd\ne");
		// In "a\nb\nc\nd\ne", offsets 0 to 5 span lines a, b and c, 6 to 7 line d, and 8 to 9 line
		// e, so the plain bullet on d breaks the numbering and e restarts at 1.
		box.getParagraph().addAttribute(BasicElement.BulletType, BasicElement.BULLET_TYPE_NUMBER, 0, 5);
		box.getParagraph().addAttribute(BasicElement.BulletType, BasicElement.BULLET_TYPE_PLAIN, 6, 7);
		box.getParagraph().addAttribute(BasicElement.BulletType, BasicElement.BULLET_TYPE_NUMBER, 8, 9);
		assertArrayEquals(new String[] { "1.", "2.", "3.", StyledTextBox.BULLET, "1." }, box.getListLabels());
		box.setText(box.getText() + "\nf"); // a new line typed at the end continues the list
		assertEquals("2.", box.getListLabels()[5]);

		FontRenderContext frc = new FontRenderContext(null, true, true);
		// At width 1000 the three words fit on one line; at width 1 each word needs its own line,
		// so the height is at least three line heights.
		float oneLine = new StyledTextBox("word word word").getHeight(frc, 1000);
		assertTrue(new StyledTextBox("word word word").getHeight(frc, 1) >= 3 * oneLine); // wraps at the width
	}
}

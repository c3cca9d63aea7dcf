/*
 * Builds a temp folder of images with one subfolder and checks how FileLibraryObject lists and
 * searches it. A listing covers only the folder's direct children, sorted with folders first,
 * skips hidden files and gives previews. Searching matches words in file names, optionally through
 * subfolders. LibraryQuery options switch on whole-word matching, plural forms and spelling
 * suggestions.
 */
package com.t4l.swing.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileLibraryObjectTest {
	@TempDir
	File dir;

	private static List<String> names(ResourceObject[] objects) {
		// Sorts the caller's array in place with the library's label comparator, so later indexes
		// into it follow this order.
		Arrays.sort(objects, new LibraryFileLabelComparator());
		List<String> names = new ArrayList<String>();
		for (ResourceObject o : objects)
			names.add(o.getName());
		return names;
	}

	@Test
	public void listsAFolderOfImagesAndSearchesIt() throws Exception {
		File birds = new File(dir, "Birds");
		birds.mkdir();
		for (File f : new File[] { new File(dir, "Red Cat.png"), new File(dir, "Blue Dog.png"), new File(birds, "Red Robin.png") })
			ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", f);
		// An empty file whose name starts with a dot, which the listing must leave out.
		new File(dir, ".hidden.png").createNewFile();
		FileLibraryObject folder = new FileLibraryObject(null, dir, null);

		ResourceObject[] children = folder.listChildren(null, null);
		assertEquals(Arrays.asList("Birds", "Blue Dog", "Red Cat"), names(children), "folders first, hidden files left out");
		// children was sorted by names above, so index 2 is Red Cat.
		assertSame(folder, children[2].getParentObject());
		// The 300 by 200 image comes back 128 across.
		BufferedImage preview = ((LibraryResourceLabel) children[2].getResourceLabel()).getPreview();
		assertEquals(128, preview.getWidth(), "a picture shrunk to the preview size");

		// The third argument chooses whether to search subfolders. true also finds Red Robin in
		// Birds; false stays at the top level.
		assertEquals(Arrays.asList("Red Cat", "Red Robin"), names(folder.searchChildren(new LibraryQuery("red", folder), null, true, null)));
		assertEquals(Arrays.asList("Red Cat"), names(folder.searchChildren(new LibraryQuery("red", folder), null, false, null)));
		LibraryQuery part = new LibraryQuery("rob", folder);
		assertEquals(1, folder.searchChildren(part, null, true, null).length);
		part.setExactMatchesOnly(true);
		// rob is only part of Robin, so whole-word matching drops it.
		assertEquals(0, folder.searchChildren(part, null, true, null).length, "exact matches take whole words");
		LibraryQuery plural = new LibraryQuery("cats", folder);
		plural.setExactMatchesOnly(true);
		assertEquals(0, folder.searchChildren(plural, null, true, null).length);
		// With plural combinations on, cats also matches the singular in Red Cat.
		plural.setUsePlurizationCombinations(true);
		assertEquals(Arrays.asList("Red Cat"), names(folder.searchChildren(plural, null, true, null)));
		LibraryQuery typo = new LibraryQuery("dgo", folder);
		// Term suggestions rewrite the query itself, turning dgo into dog, as getQuery shows.
		typo.setUseTermSuggestions(true, 5, true);
		assertEquals("dog", typo.getQuery());
		assertTrue(names(folder.searchChildren(typo, null, true, null)).contains("Blue Dog"));
	}
}

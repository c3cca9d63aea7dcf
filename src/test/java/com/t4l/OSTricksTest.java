package com.t4l;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The platform helpers as the programs use them on this machine. */
public class OSTricksTest {
	@TempDir
	File dir;

	@Test
	public void diskSpaceFoldersFiltersAndImagesOfThisSystem() {
		// Keeps an application that is already set and sets one only when none is.
		if (Application.getApplicationName() == null)
			Application.setApplication("Share", "SH", "Share", 4);
		// the low-space warning reads df where there is no native call
		long free = OSTricks.getDiskFreeSpace(dir.getPath()), usable = dir.getUsableSpace();
		// Free space changes while tests run, so the gap may be 64 MiB or 5% of usable space,
		// whichever is larger: at 10 GiB usable that is 512 MiB.
		assertTrue(Math.abs(free - usable) < Math.max(64L << 20, usable / 20), free + " / " + usable);
		if (OSTricks.usingLinux)
			assertEquals(OSTricks.OperatingSystemType.LINUX, OSTricks.getOS().type);
		// a user folder is named only where it exists
		for (String folder : new String[] { SystemConfiguration.mydocuments, SystemConfiguration.desktop, SystemConfiguration.mypictures })
			assertTrue(folder == null || new File(folder).isDirectory(), folder);
		// The extension matches in upper case, and the s4s files of the WB filter are refused.
		assertTrue(Tech4Learning.getFRVBDFileFilter().accept(new File(dir, "Story.F5D")));
		assertFalse(Tech4Learning.getFRVBDFileFilter().accept(new File(dir, "Story.s4s")));
		assertTrue(Tech4Learning.getWBFileFilter().accept(new File(dir, "Site.s4s")));
		assertNotNull(Tech4Learning.getImage("wb/resources/wbabout.png"));
		assertNotNull(Tech4Learning.getIcon("resources/projectsNew.png"));
	}
}

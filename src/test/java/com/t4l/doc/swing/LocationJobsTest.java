/*
 * Tests two jobs that move a document between locations: publishing a two-page document as a
 * linked HTML site, and importing pages from a saved document file. The first test builds a canvas
 * group with two pages, links a picture on page one to page two, and publishes the pages as HTML
 * into a temporary folder. It then serves a portal folder holding an accounts file from a local
 * server, publishes HTML and XML into a project location there, reads the project back through a
 * new lookup, and parses it with the frame's document parser. The second test saves a one-page
 * document as a zipped file and replaces the frame's page importer, so the nodes the frame hands
 * over are collected in a list.
 */
package com.t4l.doc.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.t4l.doc.MetaInfo;
import com.t4l.export.LocationFolderWriterDestination;
import com.t4l.export.SitePublisher;
import com.t4l.html.Hyperlink;
import com.t4l.importFiles.DocumentPage;
import com.t4l.importFiles.ImportFilter;
import com.t4l.importFiles.PageImporter;
import com.t4l.io.location.FileLocation;
import com.t4l.io.location.cloud.K12ShareLocation;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.online.K12ShareConnection;
import com.t4l.standin.StandInServer;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLSaxDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LocationJobsTest {
	/**
	 * JUnit gives each test a new empty folder here, so the site, the portal and the saved file
	 * never meet across tests.
	 */
	@TempDir
	File folder;

	@Test
	public void aTwoPageProjectPublishesAsALinkedSiteAndOpensAgainFromThePortal() throws Exception {
		VisualCanvasGroup root = new VisualCanvasGroup(false);
		VisualCanvas one = new VisualCanvas(Color.white, 300, 200), two = new VisualCanvas(Color.yellow, 300, 200);
		one.setName("One");
		two.setName("Two");
		root.add(one);
		root.add(two);
		VisualImage picture = new VisualImage(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB));
		picture.setUntransformedBounds(new Rectangle(10, 10, 40, 30));
		// This link to the second canvas is what must come out as an href to Two.html in the
		// published first page.
		picture.setLink(new Hyperlink(two));
		one.add(picture, false);
		VisualCanvas[] pages = { one, two };
		// The frame is needed for its document parser, used to reopen the project, and it is
		// disposed at the end of the test.
		ApplicationFrameTest.NodeFrame frame = new ApplicationFrameTest.NodeFrame(new ArrayList<ApplicationFrameTest.NodeFrame>());
		SitePublisher publisher = new SitePublisher(frame, "share");

		// an HTML folder: a page a canvas, the link leading to the second page, the picture written
		File site = new File(folder, "site");
		// Only the pages and the folder destination are given here; the other arguments are left
		// null or false for a plain HTML publish.
		publisher.publishHTML(null, null, pages, new FileLocation(site), null, false);
		String html = new String(Files.readAllBytes(new File(site, "One.html").toPath()), "UTF-8");
		assertTrue(html.contains("href=\"Two.html\"") && new File(site, "Two.html").isFile(), html);
		// The single entry in the images folder is the one picture placed on page one.
		assertEquals(1, new File(site, "images").list().length);

		// the portal: the site and the document, which opens again
		File accounts = new File(folder, "portal/k12share/accounts.properties");
		// The accounts file has to exist under the portal folder before the server is built on
		// that folder, and the connection below logs in with the account written into it.
		accounts.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(accounts);
		out.write("alice.password=secret\n".getBytes("ISO-8859-1"));
		out.close();
		StandInServer server = new StandInServer(new File(folder, "portal"));
		// The port passed to start is 0, and getPort is read back to build the URL, so no fixed
		// port is written into the test.
		server.start(0);
		try {
			K12ShareConnection c = new K12ShareConnection(new URL("http://localhost:" + server.getPort() + "/"), "alice", "secret");
			K12ShareProjectLocation project = new K12ShareProjectLocation(new K12ShareLocation(c), "Trip");
			publisher.publishHTMLAndXML(null, null, pages, new XMLSaxDocumentWrapper(root), MetaInfo.EmbeddedPreviews.NONE,
					project, null, null, null, false, true, null);
			// The project is looked up again through a fresh location instead of reusing the
			// object above, so the checks see what the server stored.
			K12ShareProjectLocation again = (K12ShareProjectLocation) new K12ShareLocation(c).getChild("Trip");
			assertEquals("share.html.native", again.getExtension());
			Scanner s = new Scanner(new LocationFolderWriterDestination(again).getChildLocation("Two.html").createInputStream(), "UTF-8");
			// The delimiter \A matches only at the start of input, so next() returns the whole
			// stream as one token.
			assertTrue(s.useDelimiter("\\A").next().contains("<body"));
			s.close();
			DocumentNode opened = frame.getDocumentParser().parse(frame, again, null, false, false);
			assertEquals("Two", opened.getChildAt(1).getName());
			// The first page keeps its ID through publishing and reopening, and the second keeps
			// its name.
			assertEquals(one.getID(), opened.getChildAt(0).getID());
		} finally {
			// Stopping the server and disposing the frame in finally runs even when an assertion
			// above fails.
			server.stop();
			frame.dispose();
		}
	}

	@Test
	public void importingPagesHandsTheChosenDocumentToTheImporter() throws Exception {
		DocumentNode saved = new DocumentNode();
		DocumentNode page = new DocumentNode();
		page.setName("page");
		saved.add(page);
		File file = new File(folder, "story.f5d");
		new XMLZipWriter(file, new XMLDocumentWrapper(saved), MetaInfo.EmbeddedPreviews.NONE).run();
		final List<DocumentNode> imported = new ArrayList<DocumentNode>();
		// The anonymous subclass returns its own importer, whose importPages puts the chosen nodes
		// into the imported list instead of into a document.
		ApplicationFrameTest.NodeFrame frame = new ApplicationFrameTest.NodeFrame(new ArrayList<ApplicationFrameTest.NodeFrame>()) {
			public PageImporter getPageImporter() {
				return new PageImporter(this) {
					public void importPages(List<DocumentPage> pages, TaskDescription td) {
						DocumentPage.getNodesToImport(pages, imported, td);
					}

					public ImportFilter getImportFilter() {
						// A null filter is returned because the import here reads a file location
						// that is given directly.
						return null;
					}

					public String getImportDialogTitle() {
						return "WebBlender.importFrames";
					}
				};
			}
		};
		// The frame opens the saved file at this location and passes its pages to the overridden
		// importer.
		frame.importPages(ApplicationFrame.ImportDocumentSource.FILE, new FileLocation(file));
		assertEquals(1, imported.size());
		// The imported node is the saved root, and its first child is the page named when the file
		// was written.
		assertEquals("page", imported.get(0).getChildAt(0).getName());
		frame.dispose();
	}
}

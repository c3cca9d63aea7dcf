/*
 * Decides which file suffixes the library accepts, builds its extra folders (tutorials, special
 * objects, K12Share projects) and turns a dropped or chosen library item into a member of the open
 * document. fileSelected dispatches on the item's type: files and URLs readable as animations are
 * loaded on worker threads with a progress task, and audio goes to the frame's audio methods.
 * Special objects build their own member, and K12Share locations go through addK12ShareProject.
 * That method reads the page's HTML, parses it with MyParserCallback for a size and movie
 * parameter, and adds an iframe member on the event thread. Items no branch consumes fall through
 * to the superclass. The contextual menu is created lazily and overrides how a page fill is
 * applied.
 */
package com.t4l.wb;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.action.AddAction;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.ds.DSMiddleMan;
import com.t4l.error.ErrorManager;
import com.t4l.image.pixel.Scaling;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.UnsupportedFileException;
import com.t4l.io.location.cloud.K12ShareProjectLocation;
import com.t4l.net.AuthenticatingURL;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.K12SharePreference;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.TaskDescription;
import com.t4l.swing.library.K12ShareLibraryObject;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryPanelContextualMenu;
import com.t4l.swing.library.ResourceObject;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualIFrameMember;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualAnimationMember;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.Locale;
import java.util.Stack;

import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * The set of folders and media objects that the user can manage and drag into the document
 */
public class WebBlenderLibraryPanel extends LibraryPanel {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean isFileSuffixSupported(final String suffix) {
		// Audio is matched by bare extension; the other filters take file names, so a made-up name
		// such as "name.png" is built from the suffix and offered to each filter with a null
		// directory.
		if (WebBlender.SUPPORTED_AUDIO_FILES.acceptsExtension(suffix))
			return true;
		final String dummyName = "name." + suffix;
		if (Tech4Learning.getSnippetFileFilter().accept(null, dummyName))
			return true;
		if (Tech4Learning.getButtonFileFilter().accept(null, dummyName))
			return true;
		if (Tech4Learning.getGraphicImageMovieSWFFileFilter().accept(null, dummyName))
			return true;
		if (Tech4Learning.getTextFileFilter().accept(null, dummyName))
			return true;
		if (VisualAnimationMember.CURRENT_FILE_FILTER.accept(null, dummyName))
			return true;
		return false;
	}

	/**
	 * Same object as the inherited frame, cast once in the constructor so WebBlender-specific
	 * calls need no cast; a frame of another type makes the constructor throw ClassCastException.
	 */
	WebBlenderFrame wbFrame;

	/**
	 * Created once in the constructor and re-added on every buildSpecialFolders call, so
	 * rebuilding the tree reuses the same folder objects.
	 */
	WBSpecialObjectResourceObject specialObjectsFolder;

	ResourceObject k12ShareFolder;

	public WebBlenderLibraryPanel(final ApplicationFrame frame) {
		super(frame);
		specialObjectsFolder = new WBSpecialObjectResourceObject();
		// The K12Share folder is given the suffixes swf, mov, html and mp4.
		k12ShareFolder = new K12ShareLibraryObject.Directory(this, new String[]{"swf", "mov", "html", "mp4"});
		this.wbFrame = (WebBlenderFrame) frame;
	}

	/**
	 * Zero insets on all sides, handed out by createBorder.
	 */
	Border border = new EmptyBorder(0, 0, 0, 0);

	@Override
	protected Border createBorder() {
		return border;
	}

	/**
	 * Locale-aware strings from the tutorials' index.properties; stays null when that file is
	 * absent, unreadable or fails to load.
	 */
	Strings tutorialStrings;

	/**
	 * Set after the first attempt whether or not loading succeeded, so a failed load is not
	 * retried on later rebuilds.
	 */
	boolean tutorialStringsLoaded = false;

	/**
	 * Called to initialize the library tree
	 * 
	 * @throws Exception
	 */
	@Override
	public void buildSpecialFolders() throws Exception {
		// Runs on every build, before the superclass adds its folders.
		PreferenceManager.roaming.renameFamily("webblender.library", "library");
		super.buildSpecialFolders();
		if (LibraryPanel.Directory.TUTORIALS.isActive(frame)) {
			File t = MiscIO.getMediaDirectory("Tutorials");
			String defaultDir = "Share";
			// The properties file is read at most once per panel; later builds reuse
			// tutorialStrings.
			if (!tutorialStringsLoaded) {
				File test = new File(t, "index.properties");
				if (test.exists() && test.canRead()) {
					try {
						tutorialStrings = Strings.loadStrings(test, null);
					} catch (Exception e) {
						System.err.println("Unable to create Strings from " + test + " for file "
								+ t.getAbsolutePath());
					}
				}
				tutorialStringsLoaded = true;
			}
			// The locale is reset on each build so the lookup follows the current default locale;
			// a missing or empty "Share.Directory" value keeps "Share", while a value such as
			// "Partager" selects Tutorials/Partager instead.
			if (tutorialStrings != null) {
				tutorialStrings.setLocale(Locale.getDefault());
				String td = tutorialStrings.get(defaultDir + ".Directory");
				if (td != null && td.length() > 0)
					defaultDir = td;
			}
			File f = new File(t, defaultDir);
			// No tutorial folder is added when the chosen directory does not exist or cannot be
			// read.
			if (f != null && f.exists() && f.canRead())
				addSpecialFolder(createLibraryObject(LibraryPanel.Directory.TUTORIALS, f), false);
		}
		// Added on every build, unlike the tutorial and K12Share folders.
		addSpecialFolder(specialObjectsFolder, true);
		// K12Share needs both the global preference and the directory to be active for this frame.
		if (K12SharePreference.isEnabled() && LibraryPanel.Directory.K12SHARE_PROJECTS.isActive(frame))
			addSpecialFolder(k12ShareFolder, false);

	}

	@Override
	public File browseForFile() {
		// The plain variant always offers audio files.
		return browseForFile(true);
	}

	/**
	 * Shows a supplied file dialog, returning the File the user selected
	 * 
	 * @param includeAudio
	 *            whether audio files are offered in the dialog
	 * @return the File the user selected
	 * @throws UserCancelledException
	 *             if the user cancelled
	 */
	public File browseForFile(final boolean includeAudio) {
		// The filter is the same union of suffixes that getSupportedFilenameFilter uses, minus
		// audio when includeAudio is false.
		FilenameFilter usedFilter = createFileFilter(includeAudio);
		File file = MiscFileDialog.openFileDialog(null, this, usedFilter, Strings.Get("LibraryPanel.FileChooser"));
		// Controls are refreshed on the event thread after the dialog whether or not a file was
		// chosen.
		MiscAWT.invokeLater(new Runnable() {
			@Override
			public void run() {
				frame.updateControls();
			}
		});
		// Cancelling is reported by exception, so callers never receive null from this method.
		if (file == null)
			throw new UserCancelledException();
		return file;
	}

	@Override
	public void fileSelected(final String name, final Object obj, final Point2D p2) {
		if (obj instanceof File) {
			final File file = (File) obj;
			// Animation-readable files are loaded off the calling thread because createMember
			// reports progress through a task description and may take a while.
			if (VisualAnimationMember.supportsFile(file)) {
				Thread t = new Thread() {
					@Override
					public void run() {
						File myFile = file;
						TaskDescription td = wbFrame.createTaskDescription(0, 100, "", "Reading File");
						VisualMember m = null;
						try {
							m = VisualAnimationMember.createMember(myFile, wbFrame.getRepaintable(), td, false);
						} catch (UnsupportedFileException ufe) {
							td.finish();
							// On an unsupported file the user is asked whether to pick another;
							// choice 1 reopens the browser on the event thread and feeds the new
							// file back into fileSelected with no drop point.
							int choice = MessageDialog.showQuestionDialog(wbFrame, Strings.Get(
									"IO.UnsupportedFileErrorQuestion", file.getName()), 569);
							if (choice == 1) {
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										File f = browseForFile();
										if (f != null)
											fileSelected(f.getName(), f, null);
									}
								});
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							td.finish();
						}
						// Checked after the task is finished and before anything is added to the
						// document.
						td.checkCancellation();
						if (m != null) {
							// A non-null library name replaces whatever name the loaded member
							// carries.
							if (name != null)
								m.setName(name);
							// The member is added from the worker thread, with the original drop
							// point.
							frame.add(m, p2, AddAction.AddType.NORMAL);
						} else
							System.err.println("no VisualMember created for " + myFile.getAbsolutePath());
					}
				};
				t.start();
				return;
			} else if (WebBlender.SUPPORTED_AUDIO_FILES.accept(file)) {
				if (wbFrame.addAudio(file, name, false))
					return;
			}
		} else if (obj instanceof ExtendedURL) {
			final URL url = ((ExtendedURL) obj).getURL();
			// The type is worked out from the URL itself and then matched against animation and
			// audio types.
			String type = MiscIO.getFileType(url, true);
			if (VisualAnimationMember.supportsReadingFileType(type)) {
				Thread t = new Thread() {
					@Override
					public void run() {
						String s = url.toString();
						// The label is the text after the last '/', so "a/b/clip.mov" gives
						// "clip.mov"; with no slash, lastIndexOf returns -1 and the whole string
						// is used.
						String fileName = s.substring(s.lastIndexOf("/") + 1);
						TaskDescription td = wbFrame.createTaskDescription(0, 100, "Reading File: " + fileName,
								"Reading File");
						VisualMember m = null;
						try {
							m = VisualAnimationMember.createMember(new AuthenticatingURL(url),
									wbFrame.getRepaintable(), td, false);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							td.finish();
						}
						td.checkCancellation();

						if (m != null) {
							if (name != null)
								m.setName(name);
							frame.add(m, p2, AddAction.AddType.NORMAL);
						}
					}
				};
				t.start();
				return;
			} else if (WebBlender.SUPPORTED_AUDIO_FILES.acceptsExtension(type)) {
				wbFrame.addAudio(url, name, false);
				return;
			}
		} else if (obj instanceof WBSpecialObjectResourceObject) {
			final WBSpecialObjectResourceObject special = (WBSpecialObjectResourceObject) obj;
			// The special object creates and places its own member at the drop point.
			special.createVisualMember(wbFrame, p2);
			// on the AWT thread, show the default inspector view
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					wbFrame.inspectorTabs.defaultInspectorViewButton.doClick();
				}
			});
			return;
		} else if (obj instanceof K12ShareProjectLocation) {
			K12ShareProjectLocation loc = (K12ShareProjectLocation) obj;
			addK12ShareProject(loc, null);
			return;
		}
		super.fileSelected(name, obj, p2);
	}

	/**
	 * Retrieves the contents of an HTML file from a live web site
	 * 
	 * @param url
	 *            the URL of the HTML file
	 * @return a String object containing the HTML of the file requested, or
	 *         null if no html tag is found near the start of the file
	 */
	public static String readHTMLFile(final AuthenticatingURL url) {
		// Gives up unless "<html" appears early: each character is lower-cased and compared with
		// the next expected letter of the tag; the match position restarts on whitespace or a line
		// break. A single line over 1000 characters, more than 100 line breaks or end of stream
		// before a match yields null. Once matched, the rest is read line by line, and the
		// returned text includes everything read before the tag.
		InputStream in = null;
		try {
			// Extract the provided HTML
			in = url.openStream();
			Reader reader = new InputStreamReader(in);
			StringBuffer b = new StringBuffer();
			char[] array = {'<', 'h', 't', 'm', 'l'};
			int pos = 0;
			int chars = 0;
			int lines = 0;
			while (true) {
				int i = reader.read();
				if (i == -1)
					return null;
				++chars;
				char ch = (char) i;
				b.append(ch);
				if (ch == '\n' || ch == '\r') {
					chars = 0;
					pos = 0;
					++lines;
				} else if (Character.isWhitespace(ch))
					pos = 0;
				else if (Character.toLowerCase(ch) == array[pos]) {
					++pos;
					if (pos == array.length) {
						// Wraps the same reader, so line reading resumes right after the matched
						// tag.
						BufferedReader br = new BufferedReader(reader);
						for (String s = br.readLine(); s != null; s = br.readLine())
							b.append(s + "\n");
						return b.toString();
					}
				}
				if (chars > 1000 || lines > 100) {
					return null;
				}
			}
		}

		catch (Exception e) {
			System.err.println("Error occurred reading \"" + url.toString() + "\"");
			ErrorManager.println(e);
		}

		finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
		}

		return null;
	}

	/**
	 * A special ParserCallback for HTML that only looks for a single OBJECT
	 * element that is the first element in the BODY element.
	 */
	protected static class MyParserCallback extends HTMLEditorKit.ParserCallback {
		/**
		 * Cleared when an end tag does not match the innermost open tag; both getters then return
		 * null.
		 */
		boolean valid = true;
		boolean justProcessedBodyTag = false;
		Stack<HTML.Tag> stack = new Stack<HTML.Tag>();
		Dimension canvasSize;
		Dimension objectSize;
		String objectMovieValue = null;
		/**
		 * Null until an object or a third-level tag is seen; TRUE only when an object is the first
		 * element after body and no other third-level tag follows.
		 */
		Boolean singularObject = null;

		/**
		 * A canvas div size wins over the object's width and height attributes; the object size is
		 * used only when the object is the single such element.
		 */
		public Dimension getSize() {
			if (!valid)
				return null;
			if (canvasSize != null)
				return canvasSize;
			if (objectSize != null && Boolean.TRUE.equals(singularObject))
				return objectSize;
			return null;
		}

		public String getObjectMovieValue() {
			if (!valid)
				return null;
			if (objectMovieValue != null && Boolean.TRUE.equals(singularObject))
				return objectMovieValue;
			return null;
		}

		/**
		 * Takes the text between "width"+nameSuffix and the next valueSuffix, and likewise for
		 * height. For "width:640;height:480;" with ":" and ";" this gives 640×480. A value such as
		 * "640px" fails parseInt and yields null, as does a missing trailing ";".
		 */
		private Dimension parseCanvasSize(final String text, final String nameSuffix, final String valueSuffix) {
			String widthID = "width" + nameSuffix;
			String heightID = "height" + nameSuffix;
			int widthStart = text.indexOf(widthID);
			int widthEnd = text.indexOf(valueSuffix, widthStart);
			int heightStart = text.indexOf(heightID);
			int heightEnd = text.indexOf(valueSuffix, heightStart);
			if (widthStart != -1 && heightStart != -1 && widthEnd != -1 && heightEnd != -1) {
				try {
					String widthString = text.substring(widthStart + widthID.length(), widthEnd);
					String heightString = text.substring(heightStart + heightID.length(), heightEnd);
					int width = Integer.parseInt(widthString);
					int height = Integer.parseInt(heightString);
					return new Dimension(width, height);
				} catch (NumberFormatException e) {
					System.err.println("*****\nwidthStart=" + widthStart + " widthEnd=" + widthEnd + " heightStart="
							+ heightStart + " heightEnd=" + heightEnd + "\n" + text);
					ErrorManager.println(e);
				}
			}
			return null;
		}

		@Override
		public void handleStartTag(final HTML.Tag t, final MutableAttributeSet a, final int pos) {
			// Every start tag is pushed so end tags can be checked against it.
			stack.push(t);
			if ("body".equalsIgnoreCase(t.toString()))
				justProcessedBodyTag = true;
			else {
				if ("div".equalsIgnoreCase(t.toString())) {
					// A div whose id is exactly "canvas" supplies the canvas size from its inline
					// style.
					String idValue = (String) a.getAttribute(HTML.Attribute.ID);
					String styleValue = (String) a.getAttribute(HTML.Attribute.STYLE);
					if ("canvas".equals(idValue) && styleValue != null) {
						canvasSize = parseCanvasSize(styleValue, ":", ";");
					}
				} else if (justProcessedBodyTag && "object".equalsIgnoreCase(t.toString())) {
					singularObject = Boolean.TRUE;
					String heightValue = (String) a.getAttribute(HTML.Attribute.HEIGHT);
					String widthValue = (String) a.getAttribute(HTML.Attribute.WIDTH);
					if (heightValue != null && widthValue != null) {
						try {

							objectSize = new Dimension(Integer.parseInt(widthValue), Integer.parseInt(heightValue));
						} catch (RuntimeException e) {
							ErrorManager.println(e);
						}
					}
				} else if (stack.size() == 3) {
					singularObject = Boolean.FALSE;
				}
				// Cleared after any non-body start tag, so only the element right after body can
				// be the singular object.
				justProcessedBodyTag = false;
			}
		}

		@Override
		public void handleEndTag(final HTML.Tag t, final int pos) {
			if (stack.peek().equals(t))
				stack.pop();
			else
				valid = false;
		}

		@Override
		public void handleSimpleTag(final HTML.Tag t, final MutableAttributeSet a, final int pos) {
			// Any param named "movie", wherever it appears, is kept; a later one overwrites an
			// earlier one.
			if ("param".equalsIgnoreCase(t.toString())) {
				String nameValue = (String) a.getAttribute(HTML.Attribute.NAME);
				String valueValue = (String) a.getAttribute(HTML.Attribute.VALUE);
				if ("movie".equalsIgnoreCase(nameValue))
					objectMovieValue = valueValue;
			}
		}
	}

	/**
	 * Creates a clickable link to a live server to a K12Share project.
	 * 
	 * @param loc
	 *            A K12ShareProjectLocation object that contains the details of
	 *            the K12Share project information
	 * @param point
	 *            The point on the screen where you want to put the live site
	 *            object
	 */
	protected void addK12ShareProject(final K12ShareProjectLocation loc, final Point2D point) {
		// Network reads and parsing run on this named worker thread; the document change is passed
		// back to the event thread.
		Thread thread = new Thread("Adding K12ShareProjectLocation") {
			@Override
			public void run() {
				String urlString = loc.getURL(true).toString();
				// Create the status bar
				TaskDescription taskDescription = wbFrame.createTaskDescription(Strings
						.Get("K12ShareObject.dialogMessage"), Strings.Get("K12ShareObject.dialogTitle"));
				try {
					// A null MIME type is treated like text/html and still probed.
					String mimeType = MiscIO.getMimeType(urlString, false);

					// Check for abort
					taskDescription.checkCancellation();

					Dimension size = null;
					String alternativeURL = null;
					if ("text/html".equals(mimeType) || mimeType == null) {
						String htmlBody = readHTMLFile(new AuthenticatingURL(urlString));
						if (htmlBody != null) {
							// readHTMLFile returns text only after finding "<html" in any case, so
							// the index is found and the text before the tag is dropped.
							int i = htmlBody.toLowerCase().indexOf("<html");
							htmlBody = htmlBody.substring(i);
							// HTMLEditorKit.getParser is protected; this local subclass only
							// widens it to public so the parser can be used directly.
							class MyHTMLEditorKit extends HTMLEditorKit {
								private static final long serialVersionUID = 1L;

								@Override
								public HTMLEditorKit.Parser getParser() {
									return super.getParser();
								}
							}
							MyHTMLEditorKit kit = new MyHTMLEditorKit();
							HTMLEditorKit.Parser parser = kit.getParser();
							MyParserCallback callback = new MyParserCallback();
							// Passing true makes the parser ignore charset declarations in the
							// page.
							parser.parse(new StringReader(htmlBody), callback, true);
							size = callback.getSize();
							String objectMovieValue = callback.getObjectMovieValue();
							// The movie value is resolved against the page's folder:
							// "a/b/page.html" with "clip.swf" gives "a/b/clip.swf".
							if (objectMovieValue != null) {
								alternativeURL = urlString.substring(0, (urlString.lastIndexOf('/') + 1))
										+ objectMovieValue;
							}

						}
					}

					// Check for abort
					taskDescription.checkCancellation();

					// Create the Visual Member
					String ext = loc.getExtension();
					// When the location's extension contains a suffix, only that suffix is stored.
					if (MiscIO.getSuffix(ext).length() > 0)
						ext = MiscIO.getSuffix(ext);
					final VisualIFrameMember m = new VisualIFrameMember(urlString, loc.getThumbnail(new Dimension(50,
							50), null));
					m.setK12ShareExtension(ext);
					m.setEditable(false);
					m.setName(loc.getName());
					m.setMimeType(mimeType);
					m.setAlternativeURL(alternativeURL);
					// Without a parsed size the member keeps the bounds VisualIFrameMember gives
					// it.
					if (size != null) {
						// The parsed size is scaled proportionally against a 320×320 box before it
						// sets the member's bounds.
						Dimension scaledSize = Scaling.scaleDimensionsProportionally(size, new Dimension(320, 320));
						m.setUntransformedBounds(new Rectangle(0, 0, scaledSize.width, scaledSize.height));
					}

					// Add visual member to the canvas
					// update the display on the AWT (gui) thread
					final VisualMember member = m;
					// Adding and switching the inspector tab happen on the event thread because
					// they touch Swing components.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							wbFrame.add(member, point);

							// show the default inspector view
							wbFrame.inspectorTabs.defaultInspectorViewButton.doClick();
						}
					});
				} catch (Exception e2) {
					e2.printStackTrace();
				} finally {
					// The progress task is finished on success, failure or cancellation.
					taskDescription.finish();
				}
			}
		};

		thread.start();
	}

	@Override
	protected FilenameFilter getSupportedFilenameFilter() {
		// The library's accepted file list always includes audio.
		return createFileFilter(true);
	}

	/**
	 * Builds one suffix filter from the image, movie and flash, text and button suffixes, plus
	 * audio when asked. Animation suffixes are added only while DSMiddleMan reports DSJava
	 * working.
	 */
	protected SuffixFileFilter createFileFilter(final boolean includeAudio) {
		// supported image, flash, and movie formats
		SuffixFileFilter s = new SuffixFileFilter(Tech4Learning.getGraphicImageMovieSWFFileFilter().getSuffixes(),
				Strings.Get("Tech4Learning.SupportedFiles"));
		// supported text formats
		s.addSuffixes(Tech4Learning.getTextFileFilter().getSuffixes());
		// supported button formats
		s.addSuffixes(Tech4Learning.getButtonFileFilter().getSuffixes());
		// supported audio formats
		if (includeAudio)
			s.addSuffixes(AudioUtilities.getFilenameFilter().getSuffixes());

		if (DSMiddleMan.isDSJavaWorking())
			s.addSuffixes(SuffixFileFilter.getSuffixes(VisualAnimationMember.CURRENT_FILE_FILTER));
		return s;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Contextual Menu
	// //////////////////////////////////////////////////////////////////////////////

	LibraryPanelContextualMenu contextualMenu;

	/**
	 * The menu keeps the base items but decides page-fill visibility and how fills are applied.
	 */
	protected LibraryPanelContextualMenu createContextualMenu() {
		return new LibraryPanelContextualMenu(wbFrame, this) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void updateMenuItems() {
				super.updateMenuItems();
				// handle the page fill menu
				boolean canSetPageFill = true;
				// With the master list visible, the fill item is hidden while the canvas shows the
				// contents page or the foreground page; otherwise it is always shown.
				if (wbFrame.storyboard.isMasterListVisible() == true) {
					canSetPageFill = (wbFrame.getVisualCanvasPanel().getCanvas() != wbFrame.doc.getContentsPage() && wbFrame
							.getVisualCanvasPanel().getCanvas() != wbFrame.doc.getForegroundPage());
				} else
					canSetPageFill = true;
				setFillMenu.setVisible(canSetPageFill);
			}

			@Override
			protected boolean addImageMargins() {
				// Images used as fills are not given margins.
				return false;
			}

			@Override
			protected void doSetFill(final BufferedImage image, final File imageFile, final Dimension pageSize) {
				// The texture tile is the image at its own size, anchored at the origin.
				CachingTexturePaint newPaint = new CachingTexturePaint(image, new Rectangle(0, 0, image.getWidth(),
						image.getHeight()));

				try {
					DocumentNode[] fillables = getFillables();
					DocumentEditor docEditor = appFrame.getDocumentEditor();
					// The fill goes through the document's action manager, stamped with the
					// current time; on failure the trace is printed and nothing changes.
					SetFillAction action = new SetFillAction(docEditor.getActionManager().newActionContext(),
							fillables, newPaint, true, Long.valueOf(System.currentTimeMillis()));
					docEditor.getActionManager().perform(action);
				} catch (Exception e2) {
					e2.printStackTrace();
				}

			}
		};
	}

	@Override
	protected void showContextualMenu(final Object currentDirectory, final ResourceLabel selectedLabel, final Point loc) {
		// Created on first use and reused for every later request.
		if (contextualMenu == null)
			contextualMenu = createContextualMenu();
		contextualMenu.show(currentDirectory, selectedLabel, loc);
	}

}

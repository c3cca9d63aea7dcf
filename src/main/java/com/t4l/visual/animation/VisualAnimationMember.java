package com.t4l.visual.animation;

import com.t4l.animation.FrameImporter;
import com.t4l.awt.Repaintable;
import com.t4l.ds.DSMiddleMan;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.io.UnsupportedFileException;
import com.t4l.net.AuthenticatingURL;
import com.t4l.qt.QTKitFileConverter;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.TaskDescription;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualMember;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.Timer;

/**
 * A movie on a page: it shows its first frame, and plays (looping or not) when started. The
 * movie's file is kept in the document. Published pages show it with its controls and autoplay
 * as set; a movie made without controls plays by itself.
 */
public class VisualAnimationMember extends VisualMember {
	/** The movies that are placed on pages here: those read here, and those QuickTime or DirectShow read where they work. */
	public static final SuffixFileFilter CURRENT_FILE_FILTER = createCurrentFilter();
	/** The movies QuickTime plays, where QuickTime for Java works (else null). */
	public static final SuffixFileFilter ABSTRACT_QT_FILE_FILTER = QTMiddleMan.isQTJavaWorking() ? new SuffixFileFilter(
			QTKitFileConverter.getSupportedFiles().toArray(new String[0])) : null;
	/** The movies Windows Media plays, where DirectShow works (else null). */
	public static final MovieFileFilter ABSTRACT_DS_FILE_FILTER = DSMiddleMan.isDSJavaWorking() ? new MovieFileFilter("avi", "wmv", "asf",
			"mpg", "mpeg") : null;

	static final String DATA_KEY = "movie-data";
	static final String FILE_KEY = "movie-file";
	static final String URL_KEY = "movie-url";
	static final String LOOPING_KEY = "looping";
	static final String AUTOPLAY_KEY = "autoplay";
	static final String CONTROLS_KEY = "showing-controls";
	private static final String WRITTEN_FILE = "written-movie-file";
	private static final String PREVIEW = "movie-preview";

	/** A filter of movie suffixes that also tests paths. */
	public static class MovieFileFilter extends SuffixFileFilter {
		public MovieFileFilter(String... suffixes) {
			super(suffixes);
		}

		/** Whether the path (of a file or a URL) ends in one of the suffixes. */
		public boolean acceptsPath(String path) {
			return acceptsExtension(MiscIO.getSuffix(path, true));
		}
	}

	/** A movie kept as a file. */
	public static class SourceFile implements Serializable {
		private static final long serialVersionUID = 1L;
		private final File file;

		SourceFile(File file) {
			this.file = file;
		}

		public File getFile() {
			return file;
		}
	}

	/** A movie played from the web. */
	public static class SourceURL implements Serializable {
		private static final long serialVersionUID = 1L;
		public final URL url;

		SourceURL(URL url) {
			this.url = url;
		}
	}

	private static SuffixFileFilter createCurrentFilter() {
		SuffixFileFilter f = new SuffixFileFilter(FrameImporter.getReadableFileSuffixes());
		if (QTMiddleMan.isQTJavaWorking())
			f.addSuffixes(QTKitFileConverter.getSupportedFiles().toArray(new String[0]));
		if (DSMiddleMan.isDSJavaWorking())
			f.addSuffixes("avi", "wmv", "asf", "mpg", "mpeg");
		return f;
	}

	private transient Repaintable repaintable;
	private transient Timer timer;
	private transient FrameImporter importer;
	private transient int frameIndex;
	private transient BufferedImage frame;

	VisualAnimationMember() {
	}

	/** Whether the file is a movie placed here (a GIF only if it has several frames). */
	public static boolean supportsFile(File file) {
		if (file == null || !CURRENT_FILE_FILTER.accept(file))
			return false;
		// A GIF counts only when VisualAnimation accepts it as an animation.
		return !"gif".equals(MiscIO.getSuffix(file.getName(), true)) || VisualAnimation.isSupportedAnimation(file);
	}

	/** Whether movies of that type (a suffix, or the subtype of a MIME type) are placed here. */
	public static boolean supportsReadingFileType(String type) {
		// A GIF is refused by type alone, since a type cannot tell whether the GIF has several
		// frames.
		return type != null && !type.equals("gif") && CURRENT_FILE_FILTER.acceptsExtension(type.toLowerCase());
	}

	/**
	 * A member showing the movie file; one showing a placeholder when the file's frames cannot
	 * be read.
	 * 
	 * @param autoplay whether the movie plays by itself in playback and on published pages
	 * @throws UnsupportedFileException if the file is no movie placed here
	 */
	public static VisualMember createMember(File file, Repaintable repaintable, TaskDescription taskDescription, boolean autoplay)
			throws IOException {
		if (!supportsFile(file))
			throw new UnsupportedFileException(file);
		if (taskDescription != null)
			taskDescription.checkCancellation();
		// GIFs get the member that always loops and autoplays.
		VisualAnimationMember m = "gif".equals(MiscIO.getSuffix(file.getName(), true)) ? new VisualGIFAnimationMember()
				: new VisualAnimationMember();
		// The bytes are kept in the document, so the member still works once the file changes or
		// goes.
		m.setValue(DATA_KEY, Files.readAllBytes(file.toPath()));
		m.setValue(FILE_KEY, file);
		m.setName(MiscIO.getFileNameWithoutSuffix(file));
		// This reads the file just stored, since its length matches the data.
		BufferedImage preview = m.getPreviewImage();
		if (preview == null) {
			VisualBrokenAnimationMember broken = new VisualBrokenAnimationMember();
			broken.setValue(DATA_KEY, m.getValue(DATA_KEY));
			broken.setValue(FILE_KEY, file);
			broken.setName(m.getName());
			m = broken;
		}
		// With no preview the member is 320 by 240.
		m.setUntransformedBounds(new Rectangle2D.Double(0, 0, preview == null ? 320 : preview.getWidth(), preview == null ? 240
				: preview.getHeight()));
		m.setValue(AUTOPLAY_KEY, Boolean.valueOf(autoplay));
		// Controls are shown exactly when the movie does not autoplay.
		m.setValue(CONTROLS_KEY, Boolean.valueOf(!autoplay));
		m.setRepaintable(repaintable);
		return m;
	}

	/** A member showing the movie at the URL, read (once) from the web. */
	public static VisualMember createMember(AuthenticatingURL url, Repaintable repaintable, TaskDescription taskDescription,
			boolean autoplay) throws IOException {
		VisualMember m = createMember(MiscIO.downloadURLToTempFile(url, taskDescription), repaintable, taskDescription, autoplay);
		// Set after the file, and getSource prefers the URL over it.
		m.setValue(URL_KEY, url.getURI().toURL());
		return m;
	}

	/** Where the movie comes from: a {@link SourceURL} for a movie from the web, else a {@link SourceFile}. */
	public Object getSource() {
		URL url = (URL) getValue(URL_KEY);
		return url != null ? new SourceURL(url) : new SourceFile(getFile());
	}

	/**
	 * The movie's file: the file it was made of while it is there unchanged, else one written from
	 * the data the document keeps.
	 */
	synchronized File getFile() {
		File file = (File) getValue(FILE_KEY);
		byte[] data = (byte[]) getValue(DATA_KEY);
		// The source file is reused when it exists and its length equals the data's. Otherwise a
		// copy of the data is written.
		if (data == null || (file != null && file.isFile() && file.length() == data.length))
			return file;
		// The written copy is cached and rewritten only if it has gone.
		File written = (File) getTransientValue(WRITTEN_FILE);
		if (written == null || !written.isFile()) {
			String name = file == null ? "movie.mp4" : file.getName();
			try {
				written = FileManager.createTempFile(data.length, null, MiscIO.getFileNameWithoutSuffix(name), MiscIO.getSuffix(name), true);
				Files.write(written.toPath(), data);
			} catch (IOException e) {
				// If the copy cannot be written, the source file is returned as it is, even if it
				// is null.
				return file;
			}
			setTransientValue(WRITTEN_FILE, written);
		}
		return written;
	}

	/** The movie's first frame, or null if its frames cannot be read here. */
	public BufferedImage getPreviewImage() {
		// Only a frame that was read is cached, so a failed read is tried again on the next call.
		BufferedImage bi = (BufferedImage) getTransientValue(PREVIEW);
		if (bi == null) {
			try {
				FrameImporter i = new FrameImporter(getFile());
				try {
					bi = i.getFrame(0);
				} finally {
					i.dispose();
				}
			} catch (IOException e) {
				return null;
			} catch (RuntimeException e) {
				return null;
			}
			if (bi != null)
				setTransientValue(PREVIEW, bi);
		}
		return bi;
	}

	/** Whether the movie starts again when it ends; it does not unless set. */
	public boolean isLooping() {
		return Boolean.TRUE.equals(getValue(LOOPING_KEY));
	}

	/** Whether the movie plays by itself; it does not unless set. */
	public boolean isAutoplay() {
		return Boolean.TRUE.equals(getValue(AUTOPLAY_KEY));
	}

	/** Whether the movie shows its controls; it does unless set otherwise. */
	public boolean isShowingControls() {
		return !Boolean.FALSE.equals(getValue(CONTROLS_KEY));
	}

	/** The view repainted as the movie plays. */
	public void setRepaintable(Repaintable r) {
		repaintable = r;
	}

	/** Plays the movie from where it is (from its start if stopped). */
	public synchronized void start() {
		if (timer == null) {
			// Ticks start every 100 ms. Each frame then sets the delay for the next one.
			timer = new Timer(100, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					nextFrame();
				}
			});
			// The index is reset only for a new timer, so starting after a pause resumes where the
			// movie was.
			frameIndex = 0;
		}
		timer.start();
	}

	/** Holds the movie at the frame it shows. */
	public synchronized void pause() {
		if (timer != null)
			timer.stop();
	}

	/** Stops the movie; it shows its first frame again. */
	public synchronized void stop() {
		if (timer != null)
			timer.stop();
		// With the timer gone, a tick already queued returns at once, and the next start begins at
		// frame 0.
		timer = null;
		if (importer != null)
			importer.dispose();
		importer = null;
		frame = null;
		repaint();
	}

	private synchronized void nextFrame() {
		if (timer == null)
			return;
		try {
			if (importer == null)
				importer = new FrameImporter(getFile());
			BufferedImage bi = importer.getFrame(frameIndex);
			// The frameIndex > 0 test keeps a movie with no frames from restarting forever.
			if (bi == null && isLooping() && frameIndex > 0) {
				frameIndex = 0;
				bi = importer.getFrame(0);
			}
			if (bi == null) {
				stop();
				return;
			}
			frame = bi;
			// The delay in ms is frame length × 1000 / time scale, at least 10. For example, 1 ×
			// 1000 / 30 = 33 ms.
			timer.setDelay(Math.max(10, importer.getFrameLength(frameIndex) * 1000 / importer.getTimeScale()));
			// Advanced after the delay is set, so the delay is that of the frame now shown.
			frameIndex++;
		} catch (IOException e) {
			stop();
			return;
		}
		repaint();
	}

	private void repaint() {
		setDirty(true);
		if (repaintable != null)
			repaintable.repaint(this);
	}

	protected void paintContents(Graphics2D g, float tick) {
		Rectangle2D r = getUntransformedBounds();
		// While playing, the current frame is shown; otherwise the first frame.
		BufferedImage bi = frame != null ? frame : getPreviewImage();
		if (bi == null) {
			paintPlaceholder(g, r);
			return;
		}
		drawImage(g, bi, r, null);
		// A paused movie keeps its timer, so the button shows only when the movie is stopped.
		if (isShowingControls() && timer == null) {
			// a play button in the middle, as the movie shows before it is started
			double s = Math.min(48, Math.min(r.getWidth(), r.getHeight()) / 3);
			double x = r.getCenterX() - s / 2, y = r.getCenterY() - s / 2;
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .6f));
			g2.setColor(Color.black);
			g2.fill(new java.awt.geom.Ellipse2D.Double(x, y, s, s));
			GeneralPath play = new GeneralPath();
			// The triangle points right, a little right of centre.
			play.moveTo((float) (x + s * .38), (float) (y + s * .28));
			play.lineTo((float) (x + s * .38), (float) (y + s * .72));
			play.lineTo((float) (x + s * .75), (float) (y + s * .5));
			play.closePath();
			g2.setColor(Color.white);
			g2.fill(play);
			g2.dispose();
		}
	}

	/** A box naming the movie, for a movie that cannot be shown here. */
	static void paintPlaceholder(Graphics2D g, Rectangle2D r) {
		g.setColor(Color.darkGray);
		g.fill(r);
		g.setColor(Color.lightGray);
		g.draw(new java.awt.geom.Line2D.Double(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY()));
		g.draw(new java.awt.geom.Line2D.Double(r.getMinX(), r.getMaxY(), r.getMaxX(), r.getMinY()));
	}
}

/*
 * Renders an Animation frame by frame into a temporary MP4, MOV or GIF file, and its converter
 * re-encodes any file FrameImporter reads into an MP4. Both paths hand BufferedImages to a
 * MovieWriter, which is built once per output file, takes frames in order through write, and is
 * closed in a finally block to finish the encoder or GIF sequence and release its stream. Frame
 * rates are clamped to 1..MAX_FRAME_RATE and kept in preferences under a key built from suffix and
 * export type; showSettingsDialog writes that key and exportMovie reads it.
 */
package com.t4l.animation.export;

import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieExportException;
import com.t4l.animation.MovieToolkit;
import com.t4l.io.AbstractFileConverter;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.jcodec.api.awt.AWTSequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;

/**
 * The program's own movie toolkit: writes animations as MP4 or MOV movies of H.264 frames (through
 * jcodec) or as animated GIFs (through ImageIO), and reads frames of the files
 * {@link FrameImporter} reads.
 */
public class BricAnimationExporter implements MovieToolkit {
	/**
	 * Lowercase suffixes; MovieWriter writes "gif" through ImageIO and every other suffix as H.264
	 * through jcodec.
	 */
	private static final String[] WRITEABLE = { "mp4", "mov", "gif" };
	private static final int MAX_FRAME_RATE = 60;

	/** Converts the movies read here into MP4 movies, in this process. */
	public static AbstractFileConverter converter = new AbstractFileConverter() {
		public boolean isSupportedPlatform() {
			return true;
		}

		public void convert(File sourceFile, File destFile, String settings, TaskDescription taskDescription) throws IOException {
			FrameImporter in = new FrameImporter(sourceFile);
			try {
				BufferedImage first = in.getFrame(0);
				if (first == null)
					throw new IOException("The movie has no frames: " + sourceFile);
				// The rate comes from the first frame's length alone: a time scale of 600 and a
				// frame length of 20 give 30 fps, then it is clamped to 1..60.
				int fps = Math.max(1, Math.min(MAX_FRAME_RATE, Math.round((float) in.getTimeScale() / in.getFrameLength(0))));
				int count = in.getEstimatedFrameCount();
				if (taskDescription != null) {
					// A count of 0 or less means the importer cannot estimate it, so the progress
					// shows as indeterminate.
					taskDescription.setIndeterminate(count <= 0);
					taskDescription.setMaximum(count);
				}
				MovieWriter out = new MovieWriter(destFile, "mp4", first.getWidth(), first.getHeight(), fps);
				try {
					int i = 0;
					// The first frame is reused instead of read again, and reading stops at the
					// first null frame, so the estimated count never limits the loop.
					for (BufferedImage bi = first; bi != null; bi = in.getFrame(++i)) {
						if (taskDescription != null) {
							taskDescription.checkCancellation();
							taskDescription.setProgress(i);
						}
						out.write(bi);
					}
				} finally {
					// The writer is closed before the importer is disposed, and the nested finally
					// blocks release both even when cancellation or a write throws.
					out.close();
				}
			} finally {
				in.dispose();
			}
		}
	};

	public FrameImporter getFrameImporter(File file) {
		// Unreadable files and files that fail to open both give null rather than an exception.
		if (!FrameImporter.isReadable(file))
			return null;
		try {
			return new FrameImporter(file);
		} catch (IOException e) {
			return null;
		}
	}

	public String[] getWriteableFileSuffixes() {
		// A copy, so callers cannot change the shared array.
		return WRITEABLE.clone();
	}

	public String[] getReadableFileSuffixes() {
		return FrameImporter.getReadableFileSuffixes();
	}

	static String getFrameRateKey(String fileSuffix, ExportType type) {
		// "MP4" and "mp4" map to the same key, such as "MovieExport.mp4.<type name>.frameRate".
		return "MovieExport." + fileSuffix.toLowerCase() + "." + type.name() + ".frameRate";
	}

	/** The frame rate kept for movies of that suffix and type, or the type's own. */
	static int getFrameRate(PreferenceManager prefs, String fileSuffix, ExportType type) {
		int fps = prefs == null ? type.getFrameRate() : prefs.getInt(getFrameRateKey(fileSuffix, type), type.getFrameRate());
		// Stored values outside 1..60 are clamped as well.
		return Math.max(1, Math.min(MAX_FRAME_RATE, fps));
	}

	/** Asks for the frame rate of movies of that suffix and type. */
	public boolean showSettingsDialog(String fileSuffix, ExportType type, Component host, Animation animation, PreferenceManager prefs) {
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(getFrameRate(prefs, fileSuffix, type), 1, MAX_FRAME_RATE, 1));
		int choice = JOptionPane.showConfirmDialog(host, new Object[] { Strings.Get("MovieExport.FrameRate"), spinner },
				Strings.Get("MovieExport.SettingsTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		// On cancel, or with no preference manager, the chosen rate is dropped and false is
		// returned.
		if (choice != JOptionPane.OK_OPTION || prefs == null)
			return false;
		prefs.setInt(getFrameRateKey(fileSuffix, type), ((Number) spinner.getValue()).intValue());
		return true;
	}

	/**
	 * Draws the animation at the type's size, frame after frame at the kept frame rate, into a new
	 * temporary file.
	 */
	public File exportMovie(Animation animation, TaskDescription taskDescription, String fileSuffix, ExportType type,
			PreferenceManager prefs, Component host) throws MovieExportException {
		String suffix = fileSuffix.toLowerCase();
		int fps = getFrameRate(prefs, suffix, type);
		// At least 1 pixel wide; the height keeps the animation's aspect ratio, so width 320 for a
		// 640x480 animation gives round(320*480/640) = 240.
		int w = Math.max(1, type.getWidth(animation.getWidth()));
		int h = Math.max(1, (int) Math.round((double) w * animation.getHeight() / Math.max(1, animation.getWidth())));
		// The small epsilon keeps float error from adding a frame: 2.0 s at 30 fps gives 60
		// frames, not 61; at least one frame is written.
		int count = Math.max(1, (int) Math.ceil(animation.getDuration() * fps - 1e-6));
		if (taskDescription != null) {
			taskDescription.setIndeterminate(false);
			taskDescription.setMaximum(count);
			taskDescription.setNote(Strings.Get("MovieExport.Writing"));
		}
		File file = null;
		try {
			file = FileManager.createTempFile(-1, null, "movie", suffix, false);
			MovieWriter out = new MovieWriter(file, suffix, w, h, fps);
			try {
				// One image is reused for every frame; the white fill below clears the last frame,
				// since this RGB type has no alpha.
				BufferedImage frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				for (int i = 0; i < count; i++) {
					if (taskDescription != null) {
						taskDescription.checkCancellation();
						taskDescription.setProgress(i);
					}
					Graphics2D g = frame.createGraphics();
					g.setColor(Color.white);
					g.fillRect(0, 0, w, h);
					g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					// Maps the animation's own coordinates onto the output size.
					g.scale((double) w / animation.getWidth(), (double) h / animation.getHeight());
					// Frame i shows time i/fps, so frame 45 at 30 fps paints t = 1.5 s.
					animation.paint(g, (double) i / fps);
					g.dispose();
					out.write(frame);
				}
			} finally {
				out.close();
			}
			return file;
		} catch (IOException e) {
			// On an IOException or RuntimeException the partly written file is deleted first; only
			// IOExceptions are wrapped in MovieExportException.
			if (file != null)
				file.delete();
			throw new MovieExportException(Strings.Get("MovieExport.Error", e.getMessage()), e);
		} catch (RuntimeException e) {
			if (file != null)
				file.delete();
			throw e;
		}
	}

	/** Writes frames of one size at a steady rate into a movie or an animated GIF. */
	static class MovieWriter {
		private final int width, height, fps;
		private SeekableByteChannel channel;
		private AWTSequenceEncoder encoder;
		private ImageOutputStream gifOut;
		private ImageWriter gifWriter;
		/**
		 * Non-null only for H.264 output whose width or height is odd; it holds each frame at the
		 * next even size.
		 */
		private BufferedImage even;

		MovieWriter(File file, String suffix, int width, int height, int fps) throws IOException {
			this.width = width;
			this.height = height;
			this.fps = fps;
			if (suffix.equals("gif")) {
				gifWriter = ImageIO.getImageWritersBySuffix("gif").next();
				gifOut = ImageIO.createImageOutputStream(file);
				gifWriter.setOutput(gifOut);
				// Begins a multi-image GIF with no stream metadata; every write adds one image and
				// close ends the sequence.
				gifWriter.prepareWriteSequence(null);
			} else {
				channel = NIOUtils.writableChannel(file);
				encoder = new AWTSequenceEncoder(channel, Rational.R(fps, 1));
				// H.264 frames have even sides
				if (width % 2 != 0 || height % 2 != 0)
					even = new BufferedImage(width + width % 2, height + height % 2, BufferedImage.TYPE_INT_RGB);
			}
		}

		void write(BufferedImage frame) throws IOException {
			if (gifWriter != null) {
				ImageWriteParam param = gifWriter.getDefaultWriteParam();
				IIOMetadata m = gifWriter.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(frame), param);
				String format = m.getNativeMetadataFormatName();
				IIOMetadataNode root = (IIOMetadataNode) m.getAsTree(format);
				IIOMetadataNode gce = new IIOMetadataNode("GraphicControlExtension");
				gce.setAttribute("disposalMethod", "none");
				gce.setAttribute("userInputFlag", "FALSE");
				gce.setAttribute("transparentColorFlag", "FALSE");
				// GIF delays count hundredths of a second: 30 fps gives round(3.33) = 3, and at
				// least 1 is kept for high rates.
				gce.setAttribute("delayTime", Integer.toString(Math.max(1, Math.round(100f / fps))));
				gce.setAttribute("transparentColorIndex", "0");
				root.appendChild(gce);
				m.setFromTree(format, root);
				gifWriter.writeToSequence(new IIOImage(frame, null, m), param);
			} else if (even != null) {
				Graphics2D g = even.createGraphics();
				// The frame is stretched to the padded size rather than bordered: 321x241 becomes
				// 322x242.
				g.drawImage(frame, 0, 0, even.getWidth(), even.getHeight(), null);
				g.dispose();
				encoder.encodeImage(even);
			} else {
				// A frame of another size is scaled to width by height before encoding.
				encoder.encodeImage(frame.getWidth() == width && frame.getHeight() == height ? frame : scale(frame));
			}
		}

		private BufferedImage scale(BufferedImage frame) {
			BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			g.drawImage(frame, 0, 0, width, height, null);
			g.dispose();
			return bi;
		}

		/**
		 * Finishes the GIF sequence or the encoder, then closes the output stream or channel in
		 * finally, so the file is released even when finishing fails.
		 */
		void close() throws IOException {
			try {
				if (gifWriter != null) {
					gifWriter.endWriteSequence();
					gifWriter.dispose();
				} else {
					encoder.finish();
				}
			} finally {
				if (gifOut != null)
					gifOut.close();
				if (channel != null)
					channel.close();
			}
		}
	}
}

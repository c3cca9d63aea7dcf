package com.t4l.animation;

import com.t4l.io.MiscIO;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.jcodec.api.JCodecException;
import org.jcodec.api.awt.AWTFrameGrab;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.w3c.dom.Node;

/**
 * Reads the frames of a movie (MP4, M4V or MOV) or of an animated GIF, in order, with how long
 * each shows in units of a time scale.
 */
public class FrameImporter {
	/** The suffixes of the files read. */
	private static final String[] SUFFIXES = { "mp4", "m4v", "mov", "gif" };
	/** Movie frame lengths are counted in 600ths of a second. */
	private static final int MOVIE_TIME_SCALE = 600;
	/** GIF frame delays are given in 100ths of a second. */
	private static final int GIF_TIME_SCALE = 100;

	private final File file;
	private final boolean gif;
	private SeekableByteChannel channel;
	private AWTFrameGrab grab;
	private ImageInputStream gifIn;
	private ImageReader gifReader;
	private int estimatedCount, next;
	private final List<Integer> lengths = new ArrayList<Integer>();
	private BufferedImage gifCanvas;

	/** @throws IOException if the file is of no suffix read here, or cannot be read */
	public FrameImporter(File file) throws IOException {
		this.file = file;
		String suffix = MiscIO.getSuffix(file.getName(), true);
		gif = suffix.equals("gif");
		if (gif) {
			gifIn = ImageIO.createImageInputStream(file);
			// createImageInputStream may give null; both that and a missing reader end in the
			// IOException below.
			gifReader = gifIn == null ? null : ImageIO.getImageReadersBySuffix("gif").next();
			if (gifReader == null)
				throw new IOException("Unreadable file: " + file);
			gifReader.setInput(gifIn);
			// Passing true makes the reader go through the whole file to count frames.
			estimatedCount = gifReader.getNumImages(true);
		} else if (isReadable(file)) {
			channel = NIOUtils.readableChannel(file);
			try {
				grab = AWTFrameGrab.createAWTFrameGrab(channel);
			} catch (JCodecException e) {
				channel.close();
				throw new IOException("Unreadable movie: " + file, e);
			} catch (RuntimeException e) {
				channel.close();
				throw new IOException("Unreadable movie: " + file, e);
			}
			DemuxerTrackMeta meta = grab.getVideoTrack().getMeta();
			// Without track metadata the count is -1, and no first length is guessed.
			estimatedCount = meta == null ? -1 : meta.getTotalFrames();
			if (meta != null && estimatedCount > 0)
				lengths.add((int) Math.round(meta.getTotalDuration() / estimatedCount * MOVIE_TIME_SCALE));
		} else {
			throw new IOException("Unsupported file: " + file);
		}
	}

	public static String[] getReadableFileSuffixes() {
		return SUFFIXES.clone();
	}

	/** Whether the file has a suffix read here. */
	public static boolean isReadable(File file) {
		String suffix = MiscIO.getSuffix(file.getName(), true);
		for (String s : SUFFIXES) {
			if (s.equals(suffix))
				return true;
		}
		return false;
	}

	public File getFile() {
		return file;
	}

	/** The number of frames the file says it has, or 0 or less if it does not say. */
	public int getEstimatedFrameCount() {
		return estimatedCount;
	}

	/** The number of units in a second that frame lengths are given in. */
	public int getTimeScale() {
		return gif ? GIF_TIME_SCALE : MOVIE_TIME_SCALE;
	}

	/** How long the frame shows, in units of the time scale (the length of the last one read past the end). */
	public int getFrameLength(int index) {
		if (lengths.isEmpty())
			return getTimeScale() / 10;
		return lengths.get(Math.min(index, lengths.size() - 1));
	}

	/** Whether frames may have transparent pixels (a GIF's may, a movie's don't). */
	public boolean supportsTransparency() {
		return gif;
	}

	/**
	 * The frame at that index, or null past the last one. Frames are read fastest in order.
	 */
	public synchronized BufferedImage getFrame(int index) throws IOException {
		if (gif)
			return readGIFFrame(index);
		// Seeking happens only when frames are not read in order.
		if (index != next) {
			try {
				grab.seekToFramePrecise(index);
			} catch (JCodecException e) {
				throw new IOException(e);
			}
			next = index;
		}
		org.jcodec.api.PictureWithMetadata p = grab.getNativeFrameWithMetadata();
		if (p == null)
			return null;
		// The position moves on only when a frame was actually read.
		next++;
		// The frame's duration is in seconds and becomes units of 600ths, at least 1.
		setLength(index, (int) Math.round(p.getDuration() * MOVIE_TIME_SCALE));
		return org.jcodec.scale.AWTUtil.toBufferedImage(p.getPicture());
	}

	/**
	 * Draws the frame at that index into the image (which has the frames' size).
	 * 
	 * @return false past the last frame
	 */
	public boolean getFrame(int index, BufferedImage dest) throws IOException {
		BufferedImage bi = getFrame(index);
		if (bi == null)
			return false;
		Graphics2D g = dest.createGraphics();
		// Src replaces the destination's pixels, transparency included, instead of blending over
		// what was there.
		g.setComposite(java.awt.AlphaComposite.Src);
		g.drawImage(bi, 0, 0, dest.getWidth(), dest.getHeight(), null);
		g.dispose();
		return true;
	}

	private void setLength(int index, int length) {
		// Gaps up to the index are filled with the same length, so the list always reaches the
		// index.
		while (lengths.size() <= index)
			lengths.add(length);
		lengths.set(index, Math.max(1, length));
	}

	/** Each GIF frame is drawn over the ones before it, as a viewer shows it. */
	private BufferedImage readGIFFrame(int index) throws IOException {
		// Past the counted frames there is nothing to read.
		if (index >= estimatedCount)
			return null;
		// Going back starts again from frame 0, because each frame is drawn over the ones before
		// it.
		if (index < next)
			gifCanvas = null;
		BufferedImage result = null;
		for (int i = gifCanvas == null ? 0 : next; i <= index; i++) {
			BufferedImage frame = gifReader.read(i);
			IIOMetadata m = gifReader.getImageMetadata(i);
			Node gce = find(m, "GraphicControlExtension"), desc = find(m, "ImageDescriptor");
			// A missing delay counts as 10 hundredths; delays under 2 hundredths become 2.
			setLength(i, Math.max(2, Integer.parseInt(attribute(gce, "delayTime", "10"))));
			int x = Integer.parseInt(attribute(desc, "imageLeftPosition", "0")), y = Integer.parseInt(attribute(desc, "imageTopPosition", "0"));
			if (gifCanvas == null)
				gifCanvas = new BufferedImage(Math.max(1, gifReader.getWidth(0) + x), Math.max(1, gifReader.getHeight(0) + y),
						BufferedImage.TYPE_INT_ARGB);
			// Each step draws into a new image, so a frame already returned is not changed by
			// later reads.
			result = new BufferedImage(gifCanvas.getWidth(), gifCanvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = result.createGraphics();
			g.drawImage(gifCanvas, 0, 0, null);
			g.drawImage(frame, x, y, null);
			g.dispose();
			gifCanvas = result;
		}
		next = index + 1;
		return result;
	}

	private static Node find(IIOMetadata m, String name) {
		for (Node n = m == null ? null : m.getAsTree(m.getNativeMetadataFormatName()).getFirstChild(); n != null; n = n.getNextSibling()) {
			if (name.equals(n.getNodeName()))
				return n;
		}
		return null;
	}

	private static String attribute(Node n, String name, String defaultValue) {
		Node a = n == null ? null : n.getAttributes().getNamedItem(name);
		return a == null ? defaultValue : a.getNodeValue();
	}

	/** Closes the file. */
	public synchronized void dispose() {
		try {
			if (channel != null)
				channel.close();
			if (gifIn != null)
				gifIn.close();
		} catch (IOException e) {
			// the file was only read
		}
		if (gifReader != null)
			gifReader.dispose();
	}
}

/*
 * Keeps an animated GIF as its file's bytes and builds the frame pictures from them only on
 * demand. decode fills frames and delays and is called from the constructor, uncache and
 * paintContents, while cache drops the frames but keeps the bytes, so isSelfCached reports true
 * until the next decode. getFile writes the same bytes to a temporary file for code that needs a
 * real file.
 */
package com.t4l.visual;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;

/**
 * An animated picture (a GIF of several frames), kept as its file's bytes so it saves and exports
 * as it came. While a canvas plays, the frame for the moment is drawn; otherwise the first frame.
 */
public class VisualAnimation extends VisualMember {
	/**
	 * DATA_KEY holds the file's bytes and SUFFIX_KEY its lower-case extension; FILE is a transient
	 * value holding the temporary file made by getFile.
	 */
	static final String DATA_KEY = "animation-data";
	static final String SUFFIX_KEY = "animation-suffix";
	private static final String FILE = "animation-file";

	/**
	 * Null while cached; otherwise one full picture per frame, all the same size, with delays
	 * holding one entry per frame in the same order.
	 */
	private List<BufferedImage> frames;
	private int[] delays;

	VisualAnimation() {
	}

	/** @throws IOException if the file cannot be read or is not an animation */
	public VisualAnimation(File file) throws IOException {
		if (!isSupportedAnimation(file))
			throw new IOException(com.t4l.util.Strings.Get("IO.UnsupportedFileError", file.getName()));
		setValue(DATA_KEY, Files.readAllBytes(file.toPath()));
		setValue(SUFFIX_KEY, suffix(file));
		decode();
		// The first decoded frame already has the size of the composed canvas, so the member
		// starts at that size.
		setUntransformedBounds(new Rectangle2D.Double(0, 0, frames.get(0).getWidth(), frames.get(0).getHeight()));
		String name = file.getName();
		// Drops the extension only when the dot is not the first character: "wave.gif" becomes
		// "wave", but ".gif" stays ".gif".
		setName(name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
	}

	private static String suffix(File f) {
		String n = f.getName();
		// "Clip.GIF" gives "gif", and a name with no dot gives "".
		return n.lastIndexOf('.') == -1 ? "" : n.substring(n.lastIndexOf('.') + 1).toLowerCase();
	}

	/** Whether the file is a picture of more than one frame in a format read here (GIF). */
	public static boolean isSupportedAnimation(File file) {
		if (file == null || !file.isFile() || !"gif".equals(suffix(file)))
			return false;
		try {
			ImageInputStream in = ImageIO.createImageInputStream(file);
			try {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
				if (!readers.hasNext())
					return false;
				ImageReader r = readers.next();
				r.setInput(in);
				// Passing true makes the reader scan the whole stream to count the frames, so a
				// single-frame GIF is refused.
				return r.getNumImages(true) > 1;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	/** A file holding the animation (written once from the kept bytes). */
	public synchronized File getFile() throws IOException {
		File f = (File) getTransientValue(FILE);
		// A new file is written whenever the old one was deleted from disk.
		if (f == null || !f.exists()) {
			f = File.createTempFile("animation", "." + getValue(SUFFIX_KEY));
			f.deleteOnExit();
			Files.write(f.toPath(), (byte[]) getValue(DATA_KEY));
			setTransientValue(FILE, f);
		}
		return f;
	}

	/** Decodes the frames, each drawn over the ones before it, and their delays (in 1/100 s). */
	private synchronized void decode() throws IOException {
		if (frames != null)
			return;
		ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream((byte[]) getValue(DATA_KEY)));
		try {
			ImageReader r = ImageIO.getImageReaders(in).next();
			r.setInput(in);
			int n = r.getNumImages(true);
			List<BufferedImage> list = new ArrayList<BufferedImage>();
			int[] d = new int[n];
			BufferedImage canvas = null;
			for (int i = 0; i < n; i++) {
				BufferedImage frame = r.read(i);
				Node gce = find(r.getImageMetadata(i), "GraphicControlExtension"), desc = find(r.getImageMetadata(i), "ImageDescriptor");
				// A missing control block gives 10, and any delay below 2 is raised to 2, so a
				// delay of 0 plays as 2.
				d[i] = Math.max(2, gce == null ? 10 : Integer.parseInt(attribute(gce, "delayTime", "10")));
				int x = Integer.parseInt(attribute(desc, "imageLeftPosition", "0")), y = Integer.parseInt(attribute(desc, "imageTopPosition", "0"));
				// The canvas is sized from the first frame's offset plus its size; each frame is
				// then drawn over a copy of the previous picture, so every entry is a complete
				// picture.
				if (canvas == null)
					canvas = new BufferedImage(Math.max(1, x + frame.getWidth()), Math.max(1, y + frame.getHeight()), BufferedImage.TYPE_INT_ARGB);
				BufferedImage next = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = next.createGraphics();
				g.drawImage(canvas, 0, 0, null);
				g.drawImage(frame, x, y, null);
				g.dispose();
				list.add(canvas = next);
			}
			frames = list;
			delays = d;
		} finally {
			in.close();
		}
	}

	private static Node find(IIOMetadata m, String name) {
		if (m == null)
			return null;
		// Only the top-level children of the native metadata tree are searched.
		for (Node n = m.getAsTree(m.getNativeMetadataFormatName()).getFirstChild(); n != null; n = n.getNextSibling()) {
			if (name.equals(n.getNodeName()))
				return n;
		}
		return null;
	}

	private static String attribute(Node n, String name, String defaultValue) {
		Node a = n == null ? null : n.getAttributes().getNamedItem(name);
		return a == null ? defaultValue : a.getNodeValue();
	}

	// ---- caching ----

	public synchronized void cache() {
		// Only the decoded pictures are released; the bytes stay, so decode can rebuild them.
		frames = null;
		super.cache();
	}

	public void uncache() {
		try {
			decode();
		} catch (IOException e) {
			// uncache cannot throw IOException, so a decoding failure is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		super.uncache();
	}

	protected boolean hasCacheableData() {
		return getValue(DATA_KEY) != null;
	}

	protected synchronized boolean isSelfCached() {
		return frames == null;
	}

	// ---- painting ----

	protected void paintContents(Graphics2D g, float tick) {
		try {
			decode();
		} catch (IOException e) {
			return;
		}
		int index = 0;
		VisualCanvas canvas = getCanvas();
		// Outside playback, or with no canvas, index stays 0 and the first frame is drawn.
		if (canvas != null && VALUE_PLAYBACK_MODE_TRUE.equals(g.getRenderingHint(KEY_PLAYBACK_MODE))) {
			int total = 0;
			for (int d : delays)
				total += d;
			// The tick is scaled by the canvas duration and wrapped by the summed delays; with
			// delays {10, 20}, a t of 45 wraps to 15, which passes frame 0 (15 − 10 = 5) and stops
			// on frame 1.
			int t = (int) (tick / 100 * canvas.getDuration() * 100) % total;
			while (t >= delays[index]) {
				t -= delays[index];
				index++;
			}
		}
		drawImage(g, frames.get(index), getUntransformedBounds(), null);
	}
}

/*
 * Checks which MP4 files IsoUtils accepts for playback as they are. The helpers build small ISO
 * media files from nested boxes: ftyp, then moov with one trak per codec down to its stsd sample
 * description, then mdat. Only an H.264 video track with an AAC audio track passes. A movie with
 * no tracks, an HEVC track, or a file that is not made of boxes is rejected.
 */
package com.t4l.io;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Which movies the media player takes as they are, and which get converted first. */
class IsoUtilsTest {

	/**
	 * A box is a 4-byte big-endian length counting its own 8-byte header, the 4-character type,
	 * then its children back to back; an stsd holding one empty entry is 8+8+16 = 32 bytes.
	 */
	private static byte[] box(String type, byte[]... children) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] c : children)
			body.write(c);
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeInt(8 + body.size());
		out.writeBytes(type);
		body.writeTo(out);
		return b.toByteArray();
	}

	/** A movie with one track per codec. */
	private static File movie(File dir, String... codecs) throws IOException {
		byte[][] tracks = new byte[codecs.length][];
		for (int i = 0; i < codecs.length; i++) {
			// The stsd body starts with 4 bytes of version and flags, then an entry count of 1,
			// then one sample entry whose type is the codec.
			byte[] stsd = box("stsd", new byte[] { 0, 0, 0, 0, 0, 0, 0, 1 }, box(codecs[i], new byte[8]));
			// Each track nests mdia, minf and stbl as in a real movie, so the stsd is found only
			// by walking the box tree.
			tracks[i] = box("trak", box("mdia", box("minf", box("stbl", stsd))));
		}
		File f = new File(dir, String.join("-", codecs) + ".mp4");
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// Brand isom, then the movie header, then 100 bytes of media data that are never read.
		file.write(box("ftyp", "isom".getBytes("US-ASCII")));
		file.write(box("moov", tracks));
		file.write(box("mdat", new byte[100]));
		Files.write(f.toPath(), file.toByteArray());
		return f;
	}

	@Test
	void onlyH264AndAACPlayAsTheyAre(@TempDir File dir) throws IOException {
		assertTrue(IsoUtils.isSupportedMP4orM4V(movie(dir, "avc1", "mp4a")));
		assertFalse(IsoUtils.isSupportedMP4orM4V(movie(dir, "hvc1", "mp4a")));
		// A movie with no tracks has no codecs to play, so it is rejected.
		assertFalse(IsoUtils.isSupportedMP4orM4V(movie(dir)));
		File notAMovie = new File(dir, "broken.mp4");
		Files.write(notAMovie.toPath(), "not a movie at all".getBytes("US-ASCII"));
		// Text that is not a box structure must give false rather than an exception.
		assertFalse(IsoUtils.isSupportedMP4orM4V(notAMovie));
	}
}

package com.t4l.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the box structure of ISO base media files (MP4, M4V, M4A).
 */
public class IsoUtils {
	/** Boxes that hold other boxes on the way from the movie to its sample descriptions. */
	private static final List<String> CONTAINERS = Arrays.asList("moov", "trak", "mdia", "minf", "stbl");

	/** H.264 video and AAC audio, which the media player plays as they are. */
	private static final List<String> SUPPORTED_CODECS = Arrays.asList("avc1", "avc3", "mp4a");

	/**
	 * Whether the file is an MP4/M4V whose every track uses a supported codec (H.264 video, AAC
	 * audio). Files that cannot be read, or hold no tracks, are not supported.
	 */
	public static boolean isSupportedMP4orM4V(File file) {
		Set<String> codecs = new HashSet<String>();
		try {
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				readBoxes(in, 0, in.length(), codecs);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return false;
		}
		// An empty set means no sample description was found. Any codec outside the list, even on
		// one track, makes the file unsupported.
		return !codecs.isEmpty() && SUPPORTED_CODECS.containsAll(codecs);
	}

	/** Walks the boxes between two offsets, adding the format of every sample description. */
	private static void readBoxes(RandomAccessFile in, long start, long end, Set<String> codecs) throws IOException {
		long pos = start;
		while (pos + 8 <= end) {
			in.seek(pos);
			// The size is an unsigned 32-bit number, masked so that 0xFFFFFFFF reads as 4294967295
			// rather than -1.
			long size = in.readInt() & 0xffffffffL;
			String type = readType(in);
			int header = 8;
			// A size of 1 means a 64-bit size follows the type, making a 16-byte header. A size of
			// 0 means the box runs to the end of its container.
			if (size == 1) {
				size = in.readLong();
				header = 16;
			} else if (size == 0) {
				size = end - pos;
			}
			// A box smaller than its own header, or one running past its container, stops the
			// walk. This also ensures pos always moves forward.
			if (size < header || pos + size > end)
				throw new IOException("corrupt box " + type + " at " + pos);
			if (CONTAINERS.contains(type)) {
				readBoxes(in, pos + header, pos + size, codecs);
			} else if (type.equals("stsd")) {
				// version and flags, then the entry count, then one sample entry per codec
				in.seek(pos + header + 4);
				int count = in.readInt();
				long entry = pos + header + 8;
				// Stops at the entry count or at the end of the box, whichever comes first.
				for (int i = 0; i < count && entry + 8 <= pos + size; i++) {
					in.seek(entry);
					long entrySize = in.readInt() & 0xffffffffL;
					codecs.add(readType(in));
					// An entry smaller than its own 8-byte header would never move the walk
					// forward.
					if (entrySize < 8)
						break;
					entry += entrySize;
				}
			}
			pos += size;
		}
	}

	private static String readType(RandomAccessFile in) throws IOException {
		byte[] b = new byte[4];
		in.readFully(b);
		// ISO-8859-1 maps each byte to one character, so every type is exactly four characters.
		return new String(b, "ISO-8859-1");
	}
}

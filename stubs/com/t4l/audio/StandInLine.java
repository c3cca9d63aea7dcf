// Stand-in for a device: a microphone or speakers for machines whose javax.sound has no line. As a capture line it hands out a quiet 440 Hz tone in real time; as a playback line it takes sound at its real pace and discards it.
package com.t4l.audio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

/**
 * A data line that keeps time like a sound card: a capture line makes its frames available as
 * time passes while it runs, a playback line plays the frames written to it at the format's
 * frame rate. Frames are counted in whole frames of the format the line was opened with.
 */
public class StandInLine implements TargetDataLine, SourceDataLine {
	private final boolean capture;
	private final List<LineListener> listeners = new CopyOnWriteArrayList<LineListener>();
	private AudioFormat format;
	private int bufferFrames;
	private boolean open, running;
	/** Frames that time has made available (capture) or played (playback). */
	private long elapsedFrames;
	/** Frames read by the program (capture) or written to the line (playback). */
	private long transferredFrames;
	private long lastUpdate;

	/**
	 * @param capture true for a microphone (TargetDataLine), false for speakers (SourceDataLine)
	 */
	public StandInLine(boolean capture) {
		this.capture = capture;
	}

	private synchronized void update() {
		long now = System.nanoTime();
		if (running) {
			long advance = (long) ((now - lastUpdate) / 1e9 * format.getFrameRate());
			if (advance <= 0)
				return;
			elapsedFrames += advance;
			if (!capture && elapsedFrames > transferredFrames)
				elapsedFrames = transferredFrames;
			lastUpdate += (long) (advance * 1e9 / format.getFrameRate());
		} else {
			lastUpdate = now;
		}
	}

	private void pause() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Here, and in write, a len that is not a whole number of frames is cut down to whole frames,
	 * while javax.sound's lines throw IllegalArgumentException.
	 */
	public int read(byte[] b, int off, int len) {
		int frameSize = format.getFrameSize();
		long wanted = len / frameSize;
		long n;
		while (true) {
			update();
			synchronized (this) {
				n = Math.min(wanted, elapsedFrames - transferredFrames);
				if (n == wanted || !running || !open)
					break;
			}
			pause();
		}
		synchronized (this) {
			for (long f = 0; f < n; f++)
				writeToneFrame(b, off + (int) f * frameSize, transferredFrames + f);
			transferredFrames += n;
		}
		return (int) n * frameSize;
	}

	private void writeToneFrame(byte[] b, int off, long frame) {
		int bits = format.getSampleSizeInBits();
		boolean signed = AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding());
		double s = 0.1 * Math.sin(2 * Math.PI * 440 * frame / format.getFrameRate());
		for (int c = 0; c < format.getChannels(); c++) {
			if (bits == 16 && signed) {
				int v = (int) (s * 32767);
				b[off++] = (byte) (format.isBigEndian() ? v >> 8 : v);
				b[off++] = (byte) (format.isBigEndian() ? v : v >> 8);
			} else if (bits == 8) {
				b[off++] = (byte) ((int) (s * 127) + (signed ? 0 : 128));
			} else {
				for (int i = 0; i < format.getFrameSize() / format.getChannels(); i++)
					b[off++] = 0;
			}
		}
	}

	public int write(byte[] b, int off, int len) {
		long frames = len / format.getFrameSize();
		long done = 0;
		while (done < frames) {
			update();
			synchronized (this) {
				if (!open)
					break;
				long room = Math.min(frames - done, bufferFrames - (transferredFrames - elapsedFrames));
				if (room > 0) {
					transferredFrames += room;
					done += room;
					continue;
				}
				if (!running)
					break;
			}
			pause();
		}
		return (int) done * format.getFrameSize();
	}

	/**
	 * A stopped line returns at once here, while javax.sound's drain on a stopped line with queued
	 * data blocks until the line runs and empties.
	 */
	public void drain() {
		while (true) {
			update();
			synchronized (this) {
				if (!running || !open || elapsedFrames >= transferredFrames)
					return;
			}
			pause();
		}
	}

	/** Drops the frames not yet read (capture) or not yet played (playback). */
	public synchronized void flush() {
		transferredFrames = elapsedFrames;
	}

	/**
	 * START is fired again on a line already running, while javax.sound's start does nothing on
	 * such a line.
	 */
	public void start() {
		update();
		synchronized (this) {
			running = true;
			lastUpdate = System.nanoTime();
		}
		fire(LineEvent.Type.START);
	}

	public void stop() {
		update();
		synchronized (this) {
			running = false;
		}
		fire(LineEvent.Type.STOP);
	}

	public synchronized boolean isRunning() {
		return running;
	}

	public synchronized boolean isActive() {
		return running;
	}

	public synchronized AudioFormat getFormat() {
		return format;
	}

	public synchronized int getBufferSize() {
		return bufferFrames * format.getFrameSize();
	}

	public int available() {
		update();
		synchronized (this) {
			long frames = capture ? elapsedFrames - transferredFrames : bufferFrames - (transferredFrames - elapsedFrames);
			return (int) Math.min(Integer.MAX_VALUE, frames * format.getFrameSize());
		}
	}

	public int getFramePosition() {
		return (int) getLongFramePosition();
	}

	public long getLongFramePosition() {
		update();
		synchronized (this) {
			return elapsedFrames;
		}
	}

	public long getMicrosecondPosition() {
		return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
	}

	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	public Line.Info getLineInfo() {
		return new DataLine.Info(capture ? TargetDataLine.class : SourceDataLine.class, format);
	}

	public void open(AudioFormat format, int bufferSize) {
		synchronized (this) {
			this.format = format;
			bufferFrames = Math.max(1, bufferSize > 0 ? bufferSize / format.getFrameSize() : (int) format.getFrameRate() / 2);
			open = true;
			running = false;
			elapsedFrames = transferredFrames = 0;
		}
		fire(LineEvent.Type.OPEN);
	}

	public void open(AudioFormat format) {
		open(format, -1);
	}

	public void open() {
		open(new AudioFormat(44100, 16, capture ? 1 : 2, true, false));
	}

	public void close() {
		synchronized (this) {
			open = false;
			running = false;
		}
		fire(LineEvent.Type.CLOSE);
	}

	public synchronized boolean isOpen() {
		return open;
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("Unsupported control type: " + control);
	}

	public void addLineListener(LineListener listener) {
		listeners.add(listener);
	}

	public void removeLineListener(LineListener listener) {
		listeners.remove(listener);
	}

	private void fire(LineEvent.Type type) {
		LineEvent e = new LineEvent(this, type, getLongFramePosition());
		for (LineListener l : listeners)
			l.update(e);
	}
}

package com.t4l.util;

import java.awt.Color;
import java.awt.Paint;
import java.util.Map;
import java.util.Observable;
import java.util.WeakHashMap;

import javax.swing.JFrame;

/**
 * The paint last picked in a window (by an eyedropper or a color well). Observers hear every
 * pick, even of the same paint again.
 */
public class PaintObservable extends Observable {
	/**
	 * Weak keys: a frame no longer referenced elsewhere drops out together with its paint.
	 */
	private static final Map<JFrame, PaintObservable> byFrame = new WeakHashMap<JFrame, PaintObservable>();

	/** The paint of a window, made on first use. */
	public static PaintObservable get(JFrame frame) {
		synchronized (byFrame) {
			PaintObservable p = byFrame.get(frame);
			if (p == null) {
				p = new PaintObservable();
				byFrame.put(frame, p);
			}
			return p;
		}
	}

	private Paint paint = Color.black;

	public synchronized Paint getPaint() {
		return paint;
	}

	/** Picks a paint and tells the observers, passing them the paint. */
	public void setPaint(Paint p) {
		synchronized (this) {
			paint = p;
			// Marked changed on every pick, so observers hear a repeat of the same paint. They are
			// notified outside this lock and receive p itself, so a concurrent pick cannot change
			// what they are given.
			setChanged();
		}
		notifyObservers(p);
	}
}

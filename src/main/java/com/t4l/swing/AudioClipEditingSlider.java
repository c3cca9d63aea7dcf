package com.t4l.swing;

import com.t4l.audio.AudioEntry;
import com.t4l.i18n.LocalizedLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A slider over the length of a sound with four handles: above the track the start and stop
 * points of the part that plays, below it the points where the fade in ends and the fade out
 * begins. All points are times in seconds, kept in order (start, fade in, fade out, stop) with at
 * least the minimum gap between start and stop. Dragging a handle tells the change listeners.
 * While a preview plays, a line can show how far it has got.
 */
public class AudioClipEditingSlider extends JComponent {
	private static final long serialVersionUID = 1L;

	private static final int MARGIN = 7, TRACK_Y = 12, TRACK_HEIGHT = 10;
	/**
	 * Handle indices. They are also the values of dragging, where -1 means none.
	 */
	private static final int START = 0, STOP = 1, FADE_IN = 2, FADE_OUT = 3;

	/** duration, start, stop, fade in, fade out, in seconds */
	private double duration, start, stop, fadeIn, fadeOut;
	private double minimumGap;
	private boolean ignoreInput, showProgressBar;
	/**
	 * -1 hides the progress line.
	 */
	private double progressTime = -1;
	private int dragging = -1;

	public AudioClipEditingSlider() {
		// 200 pixels wide. The height of 34 is the track plus 12 pixels above and below for the
		// handles.
		setPreferredSize(new Dimension(200, TRACK_Y * 2 + TRACK_HEIGHT));
		MouseAdapter m = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// The handle is chosen once, at the press, and kept for the whole drag. There is
				// no drag without a sound, while input is ignored, or while disabled.
				dragging = ignoreInput || !isEnabled() || duration <= 0 ? -1 : pickHandle(e.getX(), e.getY());
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				if (dragging >= 0)
					moveHandle(dragging, timeAt(e.getX()));
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				dragging = -1;
			}
		};
		addMouseListener(m);
		addMouseMotionListener(m);
	}

	/** Shows a sound of a length with its points (in seconds); listeners are not told. */
	void setClip(double duration, double start, double stop, double fadeIn, double fadeOut) {
		// Each point is clamped between the point before it and the end, giving 0 <= start <=
		// fadeIn <= fadeOut <= stop <= duration. The minimum gap is applied only while dragging.
		// For example, duration 10, start 4, stop 2, fadeIn 1, fadeOut 9 give 4, 4, 4, 4.
		this.duration = Math.max(0, duration);
		this.start = clamp(start, 0, this.duration);
		this.stop = clamp(stop, this.start, this.duration);
		this.fadeIn = clamp(fadeIn, this.start, this.stop);
		this.fadeOut = clamp(fadeOut, this.fadeIn, this.stop);
		repaint();
	}

	/** Shows an entry's sound with its clip and fade points (null: none); listeners are not told. */
	public void setAudioEntry(AudioEntry e) {
		if (e == null)
			setClip(0, 0, 0, 0, 0);
		else
			setClip(e.getNaturalDuration(), e.getClipStartTime(), e.getClipEndTime(), e.getFadeInTime(),
					e.getFadeOutTime());
	}

	public double getStartPointValue() {
		return start;
	}

	public double getStopPointValue() {
		return stop;
	}

	public double getFadeInPointValue() {
		return fadeIn;
	}

	public double getFadeOutPointValue() {
		return fadeOut;
	}

	/** The shortest part (in seconds) the start and stop handles may leave between them. */
	public void setMinimumGap(double seconds) {
		minimumGap = Math.max(0, seconds);
	}

	/** While true, the handles can't be dragged (as while the sound plays). */
	public void setIgnoreInput(boolean b) {
		ignoreInput = b;
		if (b)
			dragging = -1;
	}

	public void setShowProgressBar(boolean b) {
		showProgressBar = b;
		repaint();
	}

	/**
	 * Shows how far a playing preview has got: a fraction (0 to 1) of the part from
	 * <code>from</code> to <code>to</code> seconds; a fraction below 0 hides the line.
	 */
	public void setProgress(double fraction, double from, double to) {
		// For example, a fraction of 0.5 from 2 to 6 puts the line at 4 s. A fraction above 1 is
		// capped at to.
		progressTime = fraction < 0 ? -1 : from + Math.min(1, fraction) * (to - from);
		repaint();
	}

	/**
	 * Labels for the two rows of handles, stacked to stand beside the slider.
	 * 
	 * @param gap the space between the labels, in pixels
	 */
	public JComponent getSliderLabel(String startStopKey, String fadeKey, int gap) {
		JPanel p = new JPanel(new GridLayout(2, 1, 0, gap));
		p.setOpaque(false);
		p.add(new LocalizedLabel(startStopKey));
		p.add(new LocalizedLabel(fadeKey));
		return p;
	}

	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l) {
		listenerList.remove(ChangeListener.class, l);
	}

	private static double clamp(double v, double min, double max) {
		return Math.max(min, Math.min(max, v));
	}

	private int xAt(double time) {
		// Maps 0..duration onto MARGIN..width-MARGIN. For example, with a width of 214 and a
		// duration of 10 s, 5 s is at 7 + 100 = 107.
		return MARGIN + (int) Math.round(duration <= 0 ? 0 : time / duration * (getWidth() - 2 * MARGIN));
	}

	private double timeAt(int x) {
		// The inverse of xAt, clamped to the sound. The divisor is at least 1, so a very narrow
		// slider doesn't divide by zero.
		return clamp((x - MARGIN) / (double) Math.max(1, getWidth() - 2 * MARGIN) * duration, 0, duration);
	}

	/** The handle nearest the point in its half of the slider, or -1 if none is near. */
	private int pickHandle(int x, int y) {
		// The upper half picks start or stop and the lower half picks the fades, matching where
		// the handles are drawn.
		boolean top = y < TRACK_Y + TRACK_HEIGHT / 2;
		int a = top ? START : FADE_IN, b = top ? STOP : FADE_OUT;
		int da = Math.abs(x - xAt(value(a))), db = Math.abs(x - xAt(value(b)));
		// at equal distance the handle that can move towards the point wins
		int best = da < db || (da == db && x < xAt(value(a))) ? a : b;
		// A handle must be within MARGIN (7 pixels) of the press.
		return Math.min(da, db) <= MARGIN ? best : -1;
	}

	private double value(int handle) {
		return handle == START ? start : handle == STOP ? stop : handle == FADE_IN ? fadeIn : fadeOut;
	}

	private void moveHandle(int handle, double t) {
		switch (handle) {
		case START:
			// Start stays at least minimumGap before stop, and the fade points are pushed right to
			// keep their order. For example, stop 5 with a gap of 1 allows start up to 4.
			start = clamp(t, 0, Math.max(0, stop - minimumGap));
			fadeIn = Math.max(fadeIn, start);
			fadeOut = Math.max(fadeOut, fadeIn);
			break;
		case STOP:
			// Math.min keeps the lower bound at or below duration, so a sound shorter than start
			// plus the gap pins stop at the end.
			stop = clamp(t, Math.min(duration, start + minimumGap), duration);
			fadeOut = Math.min(fadeOut, stop);
			// Pulls fadeIn back so that fadeIn <= fadeOut still holds.
			fadeIn = Math.min(fadeIn, fadeOut);
			break;
		case FADE_IN:
			fadeIn = clamp(t, start, fadeOut);
			break;
		default:
			fadeOut = clamp(t, fadeIn, stop);
		}
		repaint();
		ChangeEvent e = new ChangeEvent(this);
		// Listeners are told at every drag step, even when the clamped value didn't change.
		for (ChangeListener l : listenerList.getListeners(ChangeListener.class))
			l.stateChanged(e);
	}

	@Override
	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth() - 2 * MARGIN;
		g.setColor(Color.lightGray);
		g.fillRect(MARGIN, TRACK_Y, w, TRACK_HEIGHT);
		if (duration > 0) {
			int xs = xAt(start), xi = xAt(fadeIn), xo = xAt(fadeOut), xe = xAt(stop);
			// the part that plays, ramping up over the fade in and down over the fade out
			Polygon clip = new Polygon(new int[] { xs, xi, xo, xe }, new int[] { TRACK_Y + TRACK_HEIGHT, TRACK_Y,
					TRACK_Y, TRACK_Y + TRACK_HEIGHT }, 4);
			g.setColor(isEnabled() ? new Color(0x5a8fd6) : Color.gray);
			// The whole played part is drawn first. The darker shape drawn over it leaves the fade
			// ramps in the lighter colour.
			g.fillRect(xs, TRACK_Y, xe - xs, TRACK_HEIGHT);
			g.setColor(isEnabled() ? new Color(0x2f5f9f) : Color.darkGray);
			g.fill(clip);
			if (showProgressBar && progressTime >= 0) {
				g.setColor(Color.red);
				int xp = xAt(progressTime);
				g.drawLine(xp, TRACK_Y - 2, xp, TRACK_Y + TRACK_HEIGHT + 2);
			}
			g.setColor(isEnabled() ? Color.black : Color.gray);
			// Start and stop are triangles above the track pointing down. The fade handles below
			// it point up.
			for (int x : new int[] { xs, xe })
				g.fillPolygon(new int[] { x - 5, x + 5, x }, new int[] { TRACK_Y - 8, TRACK_Y - 8, TRACK_Y - 1 }, 3);
			int yb = TRACK_Y + TRACK_HEIGHT;
			for (int x : new int[] { xi, xo })
				g.fillPolygon(new int[] { x - 5, x + 5, x }, new int[] { yb + 8, yb + 8, yb + 1 }, 3);
		}
		g.setColor(Color.gray);
		g.drawRect(MARGIN, TRACK_Y, w, TRACK_HEIGHT);
		g.dispose();
	}
}

package com.t4l.swing;

import com.t4l.animation.Animation;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * Plays an animation (such as the preview of an effect), centered in the component, at about 30
 * pictures a second. Its preferred size is the animation's (100 x 75 without one).
 */
public class AnimationPanel extends JComponent {
	private static final long serialVersionUID = 1L;

	/** How long a looping animation holds its last picture before it starts again, in seconds. */
	private static final double HOLD = 1;

	private Animation animation;
	private final boolean loop;
	private final boolean autoStart;
	private long startTime;
	private double time;
	/**
	 * A Swing Timer fires on the event thread, so time is changed on the same thread that paints.
	 * 33 ms is about 30 ticks a second.
	 */
	private final Timer timer = new Timer(33, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Time comes from the clock, not from counted ticks, so late ticks skip pictures
			// instead of slowing the animation.
			time = (System.currentTimeMillis() - startTime) / 1000.0;
			double duration = animation == null ? 0 : animation.getDuration();
			// For example, a 2 s looping animation restarts at 3 s, after HOLD.
			if (loop && time >= duration + HOLD) {
				startTime = System.currentTimeMillis();
				time = 0;
			} else if (!loop && time >= duration) {
				// Stops exactly at the end, so the last picture painted is the one at the
				// animation's duration.
				time = duration;
				timer.stop();
			}
			repaint();
		}
	});

	/**
	 * @param animation the animation shown, or null
	 * @param loop true to play the animation again and again, false to stop at its end
	 * @param autoStart true to play an animation as soon as it is set, false to wait for
	 *            {@link #start()}
	 */
	public AnimationPanel(Animation animation, boolean loop, boolean autoStart) {
		this.loop = loop;
		this.autoStart = autoStart;
		setAnimation(animation);
	}

	/** Shows an animation (null: none) at its start. */
	public void setAnimation(Animation animation) {
		// Stops the timer first so that it doesn't advance the new animation from the old start
		// time.
		timer.stop();
		this.animation = animation;
		time = 0;
		revalidate();
		repaint();
		if (autoStart)
			start();
	}

	/** Plays the animation from its start. */
	public void start() {
		// Without an animation the timer stays stopped.
		if (animation == null)
			return;
		startTime = System.currentTimeMillis();
		time = 0;
		timer.restart();
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		Insets i = getInsets();
		return new Dimension((animation == null ? 100 : animation.getWidth()) + i.left + i.right,
				(animation == null ? 75 : animation.getHeight()) + i.top + i.bottom);
	}

	@Override
	protected void paintComponent(Graphics g0) {
		if (animation == null)
			return;
		Insets i = getInsets();
		int w = getWidth() - i.left - i.right, h = getHeight() - i.top - i.bottom;
		Graphics2D g = (Graphics2D) g0.create();
		g.clipRect(i.left, i.top, w, h);
		// Centers the animation. If it is larger than the component, the offsets go negative and
		// the clip crops both sides equally.
		g.translate(i.left + (w - animation.getWidth()) / 2, i.top + (h - animation.getHeight()) / 2);
		g.clipRect(0, 0, animation.getWidth(), animation.getHeight());
		animation.paint(g, time);
		g.dispose();
	}

	@Override
	public void removeNotify() {
		// Stops the timer once the panel leaves its window. Adding the panel back doesn't restart
		// it; start or setAnimation does.
		timer.stop();
		super.removeNotify();
	}
}

package com.t4l.transition;

import com.t4l.util.Strings;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * A way to go from one picture to the next: at a fraction of 0 the first picture shows, at 1 the
 * second, and between them the transition draws a mix of both. A transition is named by a string
 * key; a saved transition reads back as the registered transition of its key (see
 * {@link TransitionManager}).
 */
public abstract class Transition implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String key;
	private final String[] optionKeys;

	/**
	 * @param optionKeys the keys of this transition's options, the default first; none for a
	 *            transition without options
	 */
	protected Transition(String key, String... optionKeys) {
		this.key = key;
		this.optionKeys = optionKeys;
	}

	public String getKey() {
		return key;
	}

	/** The options a user chooses from, the default first. */
	public TransitionOption[] getOptions() {
		// New option objects are built on each call.
		TransitionOption[] o = new TransitionOption[optionKeys.length];
		for (int a = 0; a < o.length; a++)
			o[a] = new TransitionOption(optionKeys[a]);
		return o;
	}

	/** The option used when none is chosen, or null for a transition without options. */
	public TransitionOption getDefaultOption() {
		TransitionOption[] o = getOptions();
		// A transition without options has no default.
		return o.length == 0 ? null : o[0];
	}

	/**
	 * Draws the pictures' mix into the rectangle (0, 0, to.getWidth(), to.getHeight()) of the
	 * graphics; both pictures are of that size.
	 * 
	 * @param fraction from 0 (only <code>from</code> shows) to 1 (only <code>to</code> shows)
	 * @param option the option, or null for the default one
	 */
	public abstract void paint(Graphics2D g, BufferedImage from, BufferedImage to, float fraction, TransitionOption option);

	/** The transition's name in the current language. */
	public String toString() {
		return Strings.Get(key);
	}

	/**
	 * Reading back gives the registered transition of the same key, so identity checks such as
	 * those in BricTransitionRenderer still hold. An unregistered key keeps the copy that was
	 * read.
	 */
	protected Object readResolve() throws ObjectStreamException {
		Transition t = TransitionManager.getTransition(key);
		return t == null ? this : t;
	}
}

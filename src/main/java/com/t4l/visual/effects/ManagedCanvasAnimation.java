package com.t4l.visual.effects;

import java.io.Serializable;

/**
 * The pan or zoom a canvas plays over its duration: an effect name and option (as the canvas
 * effects name them) and the effect's data, such as the rectangle zoomed to, given in the
 * coordinates of a canvas of the recorded size.
 */
public class ManagedCanvasAnimation implements Serializable {
	/**
	 * Fixed, so saved instances stay readable; changing it makes earlier serialized ones fail to
	 * load.
	 */
	private static final long serialVersionUID = 1L;

	private final int width, height;
	private final String name, option;
	/**
	 * Held as Serializable so the whole animation can be serialized along with its data.
	 */
	private final Serializable data;

	/**
	 * @param width the width of the canvas the data refers to
	 * @param height the height of the canvas the data refers to
	 */
	public ManagedCanvasAnimation(int width, int height, String name, String option, Serializable data) {
		this.width = width;
		this.height = height;
		this.name = name;
		this.option = option;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public String getOption() {
		return option;
	}

	/** The effect's data (a target rectangle for a zoom), or null. */
	public Serializable getData() {
		return data;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}

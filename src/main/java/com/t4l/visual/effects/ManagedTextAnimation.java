package com.t4l.visual.effects;

import java.io.Serializable;

/**
 * The effect text plays when its page or frame shows: an effect name ("effects.fade") and its
 * option ("effects.in"), as the text effects name them.
 */
public class ManagedTextAnimation implements Serializable {
	/**
	 * Fixed, so saved instances stay readable; changing it makes earlier serialized ones fail to
	 * load.
	 */
	private static final long serialVersionUID = 1L;

	private final String name, option;

	public ManagedTextAnimation(String name, String option) {
		this.name = name;
		this.option = option;
	}

	public String getName() {
		return name;
	}

	public String getOption() {
		return option;
	}
}

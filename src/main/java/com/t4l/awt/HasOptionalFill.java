package com.t4l.awt;

/** A fillable object whose fill can be switched off. */
public interface HasOptionalFill extends Fillable {
	/**
	 * When false, the object is drawn without its fill.
	 */
	public boolean isFillActive();
}

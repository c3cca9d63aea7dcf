package com.t4l.awt;

/** A component that adds its controls to an inspector's layout. */
public interface InspectorComponent {
	/** @return true when rows were added. */
	public boolean populate(InspectorLayout layout);
}

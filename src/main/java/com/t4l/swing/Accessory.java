package com.t4l.swing;

import java.util.Map;

import javax.swing.JPanel;

/**
 * A panel of extra options shown in a save or export pane (such as "save as zip"). It reads its
 * settings from a map of options and writes them back to one; keys are the accessory's own.
 */
public abstract class Accessory extends JPanel {
	private static final long serialVersionUID = 1L;

	public Accessory() {
		// Transparent so the save or export pane's background shows through.
		setOpaque(false);
	}

	/**
	 * Sets the controls from the options; keys missing from the map (or a null map) leave each
	 * control at its default.
	 */
	public abstract void read(Map<String, Object> source);

	/** Writes the chosen options into the map. */
	public abstract void save(Map<String, Object> dest);

	/** The boolean option a key holds, or the default when the map is null or has no boolean there. */
	public static boolean getBoolean(Map<String, Object> source, String key, boolean defaultValue) {
		Object v = source == null ? null : source.get(key);
		// A value of another type under the key, such as the String "true", gives the default and
		// is not parsed.
		return v instanceof Boolean ? ((Boolean) v).booleanValue() : defaultValue;
	}
}

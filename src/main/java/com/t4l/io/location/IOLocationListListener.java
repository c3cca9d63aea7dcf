package com.t4l.io.location;

/**
 * Hears that the user chose locations in a list.
 */
public abstract class IOLocationListListener
{
	/** How the locations were chosen. */
	public enum ListSelectionType
	{
		/** a single click (or tap) */
		CLICK,
		/** a double click */
		DOUBLE_CLICK,
		/** the Enter key */
		KEY
	}

	/**
	 * @return true when the choice was acted on (a document opened); false lets the list treat it
	 *         as a move into a folder
	 */
	public abstract boolean locationChosen(IOLocation[] locations, ListSelectionType type);
}

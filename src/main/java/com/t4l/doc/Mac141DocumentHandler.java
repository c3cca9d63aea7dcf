package com.t4l.doc;

/**
 * Settings for the system's requests to open documents. On the Mac these arrive as application
 * events; elsewhere, as files handed over by a second start (see JVMConsolidator).
 */
public class Mac141DocumentHandler {
	/**
	 * Whether a request that names no document is passed on to the openers (as a null file), so a
	 * second start of the program without documents can open a window.
	 */
	public static boolean ALLOW_LAUNCH_WITH_NULL = false;
}

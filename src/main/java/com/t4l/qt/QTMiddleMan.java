package com.t4l.qt;

/** Whether QuickTime for Java is installed and opens. */
public class QTMiddleMan {
	private static Boolean working;

	/** Opens a QuickTime session once; false where QuickTime for Java is missing or fails. */
	public static synchronized boolean isQTJavaWorking() {
		if (working == null) {
			try {
				// The class is reached by reflection so this class loads without QuickTime. Any
				// failure, including a missing class, is kept as false.
				Class.forName("quicktime.QTSession").getMethod("open").invoke(null);
				working = Boolean.TRUE;
			} catch (Throwable t) {
				working = Boolean.FALSE;
			}
		}
		return working.booleanValue();
	}
}

package com.t4l.exit;

/**
 * Quits the application when the user asks to (the Exit or Quit menu item).
 */
public interface ExitHandler {
	/**
	 * Runs on each Exit, and may return with the program still running.
	 */
	public void exit();
}

package com.t4l.action;

/**
 * Hears an action being performed, undone or redone (see {@link Action#getState()}).
 */
public interface ActionManagerListener {
	/**
	 * Called on the thread that performs, undoes or redoes the action.
	 */
	public void actionPerformed(ActionManagerEvent e);
}

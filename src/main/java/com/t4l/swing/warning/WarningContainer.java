package com.t4l.swing.warning;

import com.t4l.awt.MiscAWT;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the warnings of a job, such as the filters run while a document is opened, so that
 * they are shown together in one {@link WarningDialog} when the job ends. Warnings may be added
 * from any thread.
 */
public class WarningContainer
{
	private final List<Warning> warnings = new ArrayList<Warning>();

	public synchronized void addWarning(Warning warning)
	{
		warnings.add(warning);
	}

	/**
	 * Shows the warnings gathered so far in one dialog (similar ones collapsed into one line)
	 * and forgets them, so each warning is shown once. Returns when the dialog is closed.
	 * 
	 * @param prompt the bold line above the warnings
	 * @return false when there was nothing to show
	 */
	public boolean showWarnings(final Frame parent, final String prompt)
	{
		final Warning[] shown;
		// The warnings are copied and cleared under one lock. A warning added meanwhile goes to
		// the next call, so it is neither lost nor shown twice.
		synchronized (this)
		{
			shown = warnings.toArray(new Warning[warnings.size()]);
			warnings.clear();
		}
		// Nothing was gathered, so no dialog is made.
		if (shown.length == 0)
			return false;
		// The dialog is made on the event dispatch thread, whichever thread calls this method.
		MiscAWT.runInEventDispatchThread(true, new Runnable()
		{
			public void run()
			{
				WarningDialog d = new WarningDialog(parent, prompt, shown, true);
				d.setVisible(true);
				// A new dialog is made on every call, so each one is disposed here.
				d.dispose();
			}
		});
		return true;
	}
}

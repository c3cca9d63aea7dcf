package com.t4l.swing.pm;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.swing.MessageDialog;

import java.util.Map;

import javax.swing.JComponent;

/**
 * Does what a power menu's subpanel was asked to (such as an export), with the options the
 * subpanel gathered.
 */
public abstract class SubpanelExecutor<T extends JComponent>
{
	/**
	 * Runs the job. A job the user cancelled ends quietly; any other failure is reported and
	 * shown to the user.
	 */
	public void execute(T subpanel, Map<String, Object> options)
	{
		// UserCancelledException is caught before Exception, so a cancelled job is neither logged
		// nor shown. Swapping the two catches would report a cancel as an error.
		try
		{
			doExecute(subpanel, options);
		}
		catch (UserCancelledException e)
		{
			// the user cancelled a dialog of the job
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			// When the exception has no message, its toString() is shown, so the dialog always
			// names the failure.
			MessageDialog.showErrorDialog(subpanel, e.getLocalizedMessage() == null ? e.toString() : e.getLocalizedMessage());
		}
	}

	/** Does the job; throws UserCancelledException when the user cancels. */
	protected abstract void doExecute(T subpanel, Map<String, Object> options) throws Exception;
}

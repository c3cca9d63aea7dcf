package com.t4l.io.location.sidebar;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.io.location.IOLocation;
import com.t4l.io.location.ftp.FTPLocation;
import com.t4l.io.remote.ftp.FTPCommons;
import com.t4l.io.remote.ftp.FTPFileDialog;
import com.t4l.util.Strings;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * The sidebar entry of an FTP server: it asks the user for the server and a folder on it, and
 * leads to that folder.
 */
public class FTPSidebarLocation extends SidebarLocation {
	public FTPSidebarLocation() {
		super("ftp");
		setNickname(Strings.Get("FTPSidebarLocation.Name"));
		setEditable(false);
		setDeletable(false);
		setSerializable(false);
	}

	protected FTPSidebarLocation(FTPSidebarLocation loc) {
		super(loc);
	}

	public SidebarLocation cloneLocation() {
		return new FTPSidebarLocation(this);
	}

	/**
	 * Shows the FTP dialog (on the event thread) and leads to the folder chosen there.
	 * 
	 * @throws UserCancelledException when the user closes the dialog
	 */
	public IOLocation createIOLocation(Cancellable cancellable) throws IOException {
		// A one-element array carries the dialog's result out of the runnable, because an
		// anonymous class can only read final locals.
		final FTPCommons[] result = new FTPCommons[1];
		Runnable r = new Runnable() {
			public void run() {
				Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
				// The dialog's constructor takes a Frame, so an active dialog or no active window
				// leaves it without an owner.
				FTPFileDialog d = new FTPFileDialog(active instanceof Frame ? (Frame) active : null);
				d.setDirectory(true);
				d.pack();
				d.setLocationRelativeTo(active);
				d.setVisible(true);
				result[0] = d.getResult();
			}
		};
		// EventQueue.invokeAndWait throws an Error when called from the event thread, so there the
		// dialog is run directly.
		if (EventQueue.isDispatchThread()) {
			r.run();
		} else {
			try {
				EventQueue.invokeAndWait(r);
			} catch (InterruptedException e) {
				// An interrupted wait is treated like the user closing the dialog.
				throw new UserCancelledException();
			} catch (InvocationTargetException e) {
				throw new IOException(e.getCause());
			}
		}
		// A null result means the dialog was closed without choosing a folder.
		if (result[0] == null)
			throw new UserCancelledException();
		return new FTPLocation(result[0]);
	}

	public Icon getIcon() {
		return UIManager.getIcon("FileView.computerIcon");
	}

	public boolean matches(IOLocation loc) {
		return loc instanceof FTPLocation;
	}
}

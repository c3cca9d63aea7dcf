package com.t4l.swing.warning;

import com.t4l.error.ErrorManager;
import com.t4l.io.SessionManager;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * A check box, for a dialog's footer, offering to send the session log to support. When the
 * dialog closes with the box ticked (and the component visible), the log is sent once, on another
 * thread, to the server {@link SessionManager#getUploadURL()} names.
 */
public class SubmitSessionLogComponent extends JComponent
{
	private static final long serialVersionUID = 1L;

	private final JCheckBox checkBox = new JCheckBox(Strings.Get("SubmitSessionLogComponent.send"));
	private final String subject;
	private final String description;
	private final Throwable error;
	private boolean sent;

	/**
	 * @param subject where the log is sent from, such as "Warning Dialog"
	 * @param description what the user was shown
	 * @param selected whether the box starts ticked
	 * @param error the error the log is sent about (its stack trace is sent too), or null
	 */
	public SubmitSessionLogComponent(String subject, String description, boolean selected, Throwable error)
	{
		this.subject = subject;
		this.description = description;
		this.error = error;
		setLayout(new BorderLayout());
		checkBox.setOpaque(false);
		checkBox.setSelected(selected);
		add(checkBox);
		addHierarchyListener(new HierarchyListener()
		{
			public void hierarchyChanged(HierarchyEvent e)
			{
				// This fires when the component stops showing, as when its dialog closes. It also
				// requires the component itself to be visible, the box to be ticked, the log not
				// yet sent, and uploads to be allowed.
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !isShowing() && isVisible()
						&& checkBox.isSelected() && !sent && SessionManager.canUploadSessionLog())
				{
					// The flag is set on the event thread before the upload starts, so hiding the
					// dialog again never sends a second copy, even when the upload fails.
					sent = true;
					// The upload runs on its own thread, so closing the dialog does not wait on
					// the server.
					new Thread("SubmitSessionLogComponent")
					{
						public void run()
						{
							try
							{
								submit();
							}
							catch (IOException x)
							{
								// A failure is only logged. It is not retried, because sent stays
								// true.
								ErrorManager.println(x);
							}
						}
					}.start();
				}
			}
		});
	}

	/** Posts the subject, description, error and session log as plain text. */
	void submit() throws IOException
	{
		StringWriter text = new StringWriter();
		PrintWriter w = new PrintWriter(text);
		w.println("Subject: " + subject);
		w.println("Description: " + description);
		if (error != null)
			error.printStackTrace(w);
		// A blank line separates the header from the log bytes that follow.
		w.println();
		w.flush();
		HttpURLConnection c = (HttpURLConnection) SessionManager.getUploadURL().openConnection();
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
		OutputStream out = c.getOutputStream();
		try
		{
			// The header is encoded as UTF-8, to match the Content-Type. The log file's bytes are
			// sent unchanged.
			out.write(text.toString().getBytes("UTF-8"));
			InputStream in = new FileInputStream(ErrorManager.getSessionLog());
			try
			{
				byte[] b = new byte[8192];
				for (int n = in.read(b); n != -1; n = in.read(b))
					out.write(b, 0, n);
			}
			finally
			{
				in.close();
			}
		}
		finally
		{
			out.close();
		}
		// Only 2xx responses are accepted: 204 / 100 = 2 passes, while 302 or 404 is refused. The
		// response is read after the body stream is closed.
		if (c.getResponseCode() / 100 != 2)
			throw new IOException("The session log was refused: " + c.getResponseCode() + " " + c.getResponseMessage());
	}
}

/*
 * Prompts for a web address and turns it into a web-browser member for one of three external
 * content services. getMember(type, host) picks the subclass for the type. That subclass's
 * getMember shows a text-entry dialog, then runs parseResponse on a worker thread while the
 * calling thread polls every 100 ms. Polling stops when the worker finishes, when the user cancels
 * the progress task, or after 30 seconds. parseResponse passes the address to getID, which asks
 * the server named by the externalcontent.url system property for an ID. A member is built only
 * when a non-empty ID comes back; a null result after an OK shows an error dialog.
 */
package com.t4l.wb.editor;

import com.t4l.Tech4Learning;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedTextField;
import com.t4l.io.MiscIO;
import com.t4l.swing.DialogFooter;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.QDialog;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;
import com.t4l.visual.VisualWebBrowserMember;

import java.awt.EventQueue;
import java.net.URL;
import java.net.URLEncoder;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Base class used for working with external web content sources (YouTube, etc.).
 * 
 */
public abstract class WBExternalWebContentDialog
{
	/**
	 * Thirty seconds in milliseconds. The polling loop in getMember stops waiting after this, but
	 * the worker thread is not stopped.
	 */
	private final static int EXTERNAL_CONTENT_TIMEOUT = 30 * 1000;

	/**
	 * Any type other than the three listed, including null, throws IllegalArgumentException.
	 */
	public static VisualWebBrowserMember getMember(String type, ApplicationFrame host)
	{
		if ("YouTube".equals(type))
			return new YouTube().getMember(host);

		else if ("Wixie".equals(type))
			return new Wixie().getMember(host);

		else if ("TeacherTube".equals(type))
			return new TeacherTube().getMember(host);

		throw new IllegalArgumentException("Invalid external web content type");
	}

	/**
	 * Uses the same type mapping, but builds the member with its no-argument constructor, with no
	 * dialog and no network lookup.
	 */
	public static VisualWebBrowserMember getMember(String type)
	{
		if ("YouTube".equals(type))
			return new VisualWebBrowserMember.YouTube();

		else if ("Wixie".equals(type))
			return new VisualWebBrowserMember.Wixie();

		else if ("TeacherTube".equals(type))
			return new VisualWebBrowserMember.TeacherTube();

		throw new IllegalArgumentException("Invalid external web content type");
	}

	private final String	type;
	private final String	dialogIconPath;
	private final String	dialogTitleKey;
	private final String	dialogMessageKey;

	protected WBExternalWebContentDialog(String type, String dialogIconPath, String dialogTitleKey, String dialogMessageKey)
	{
		this.type = type;
		this.dialogIconPath = dialogIconPath;
		this.dialogTitleKey = dialogTitleKey;
		this.dialogMessageKey = dialogMessageKey;
	}

	public VisualWebBrowserMember getMember(ApplicationFrame host)
	{
		// The wait loop below sleeps between checks, so running it on the event thread would block
		// the UI for up to the timeout.
		if (EventQueue.isDispatchThread())
			throw new RuntimeException("cannot call from EDT");

		final Icon icon = Tech4Learning.getIcon(dialogIconPath);
		JButton okButton = DialogFooter.createOKButton();
		JButton cancelButton = DialogFooter.createCancelButton(true);
		okButton.setText(Strings.Get("OK"));
		cancelButton.setText(Strings.Get("Cancel"));

		DialogFooter footer = new DialogFooter(new JComponent[0], new JComponent[] { okButton, cancelButton }, true, okButton);
		JTextField textField = new LocalizedTextField(10);
		JComponent content = QDialog.createContentPanel(null, Strings.Get(dialogMessageKey), textField, false);
		QDialog.showDialog(host, Strings.Get(dialogTitleKey), icon, content, footer, true, null, null);
		// Closing or cancelling the prompt returns null without showing an error message.
		if (footer.getLastSelectedComponent() != okButton)
			return null;

		final String url = textField.getText();
		// One-element arrays let the anonymous worker thread store values that this method reads
		// after the loop.
		final VisualWebBrowserMember[] result = new VisualWebBrowserMember[] { null };

		// we do this in separate thread so it can be cancelled:
		try
		{
			String dialogTitle = Strings.Get("WebBlender.ExternalWebContent.RetrievingTitle", Strings.Get(dialogTitleKey));
			String dialogBody = Strings.Get("WebBlender.ExternalWebContent.Retrieving", url);
			TaskDescription feedback = host.createTaskDescription(dialogBody, dialogTitle);
			final boolean[] complete = new boolean[] { false };
			new Thread()
			{
				public void run()
				{
					try
					{
						result[0] = parseResponse(url);
					}
					catch (Exception e)
					{
						ErrorManager.println(e);
						result[0] = null;
					}
					complete[0] = true;
				}
			}.start();

			final long startTime = System.currentTimeMillis();
			while (!complete[0] && !feedback.isCancelled())
			{
				Thread.sleep(100);
				// If the worker has not finished when the timeout hits, result[0] is still null,
				// and that null triggers the error dialog below.
				if ((System.currentTimeMillis() - startTime) > EXTERNAL_CONTENT_TIMEOUT)
				{
					System.out.println("Timing out on external content: " + url);
					break;
				}
			}

			feedback.finish();
			// A cancelled task returns null silently and skips the error dialog.
			if (feedback.isCancelled())
				return null;
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			result[0] = null;
		}

		if (result[0] == null)
		{
			MessageDialog.showErrorDialog(host, Strings.Get("WebBlender.ExternalWebContent.RetrievingError", textField.getText()));
		}

		return result[0];
	}

	/**
	 * Catches anything thrown during the lookup, so callers only ever see a member or null.
	 */
	protected final VisualWebBrowserMember parseResponse(String response)
	{
		try
		{
			VisualWebBrowserMember member = parseResponse(response, this.type);
			if (member == null)
			{
				return null;
			}
			return member;
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			return null;
		}
	}

	protected final VisualWebBrowserMember parseResponse(String response, String type)
	{
		if ("YouTube".equals(type))
			return YouTube.parseYouTubeResponse(response);

		else if ("Wixie".equals(type))
			return Wixie.parseWixieResponse(response);

		else if ("TeacherTube".equals(type))
			return TeacherTube.parseTeacherTubeResponse(response);

		return null;
	}

	public static String getID(String type, String response)
	{
		String id = null;
		try
		{
			// The pasted address is trimmed and URL-encoded into the url parameter. The path is
			// appended directly to the property value, so that value must end with a slash. If the
			// property is unset, the string starts with "null", the URL constructor throws, and
			// the catch leaves id null.
			URL src = new URL(System.getProperty("externalcontent.url") + "external_content_interface/index.php?type=" + type + "&url="
					+ URLEncoder.encode(response.trim()));
			StringBuffer ret = MiscIO.readFile(src);
			// The whole response body, trimmed, is taken as the ID.
			id = ret.toString().trim();
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
		}
		
		// An empty body is treated as no ID, the same as a failed request.
		if (id != null && id.length() <= 0)
		{
			id = null;
		}
		
		return id;
	}

	public static class YouTube extends WBExternalWebContentDialog
	{
		public YouTube()
		{
			super("YouTube", "wb/resources/youtubeicon.png", "WebBlender.addYouTube", "WebBlender.addYouTubePrompt");
		}

		protected static VisualWebBrowserMember parseYouTubeResponse(String response)
		{
			String id = WBExternalWebContentDialog.getID("YouTube", response);
			if (id == null)
				return null;
			
			// The member keeps both the original address and the ID returned by the server.
			return new VisualWebBrowserMember.YouTube(response, id);
		}
	}

	public static class Wixie extends WBExternalWebContentDialog
	{
		public Wixie()
		{
			super("Wixie", "wb/resources/wixieicon.png", "WebBlender.addWixie", "WebBlender.addWixiePrompt");
		}

		protected static VisualWebBrowserMember parseWixieResponse(String response)
		{
			String id = getID("Wixie", response);
			if (id == null)
				return null;
			
			return new VisualWebBrowserMember.Wixie(response, id);
		}
	}

	public static class TeacherTube extends WBExternalWebContentDialog
	{
		public TeacherTube()
		{
			super("TeacherTube", "wb/resources/teachertubeicon.png", "WebBlender.addTeacherTube",
					"WebBlender.addTeacherTubePrompt");
		}

		protected static VisualWebBrowserMember parseTeacherTubeResponse(String response)
		{
			String id = getID("TeacherTube", response);
			if (id == null)
				return null;
			
			return new VisualWebBrowserMember.TeacherTube(response, id);
		}
	}
}

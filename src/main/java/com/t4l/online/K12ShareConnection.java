package com.t4l.online;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;
import com.t4l.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;

/**
 * A user's session with the online portal. Every request carries the user name and password (HTTP
 * basic authentication); the portal answers with properties text. A project's files are written
 * in a save session: the portal keeps what they replaced until the session is committed, and a
 * cancelled session puts it back.
 * <p>
 * The portal's address is the setting {@link #PORTAL_KEY}: the system property of that name, else
 * the roaming preference.
 */
public class K12ShareConnection
{
	public static final String PORTAL_KEY = "k12share.url";

	/**
	 * Used for both connecting and reading, in milliseconds, so a silent portal fails a request
	 * after 30 seconds instead of hanging it.
	 */
	private static final int TIMEOUT = 30000;

	private final URL portal;
	private final String userName;
	private final String password;
	/**
	 * Filled by the first successful getUser call and kept, guarded by this object's lock.
	 */
	private User user;

	/**
	 * @param portal the portal's address, such as "http://localhost:8765/"
	 * @param password null when the user has not signed in yet: every request then throws a
	 *            CredentialsException
	 */
	public K12ShareConnection(URL portal, String userName, String password)
	{
		this.portal = portal;
		this.userName = userName;
		this.password = password;
	}

	/** The portal's address from the setting, or null when none is set. */
	public static URL getPortalURL()
	{
		String s = System.getProperty(PORTAL_KEY);
		// An empty system property counts as unset, so the roaming preference still applies; that
		// preference is skipped when roaming is null.
		if ((s == null || s.length() == 0) && PreferenceManager.roaming != null)
			s = PreferenceManager.roaming.getString(PORTAL_KEY, null);
		if (s == null || s.trim().length() == 0)
			return null;
		s = s.trim();
		try
		{
			return new URL(s.endsWith("/") ? s : s + "/");
		}
		catch (MalformedURLException e)
		{
			// A malformed setting is treated like no setting.
			return null;
		}
	}

	public URL getPortal()
	{
		return portal;
	}

	public String getUserName()
	{
		return userName;
	}

	/** Whether a password was given; it may still be refused. */
	public boolean hasCredentials()
	{
		return password != null;
	}

	/** The account, asked of the portal once: this is how signing in is checked. */
	public synchronized User getUser() throws IOException
	{
		// Only a successful answer is kept; a refusal throws before user is set, so the next call
		// asks the portal again.
		if (user == null)
		{
			Properties p = readProperties(request("GET", "user", null, null));
			user = new User(p.getProperty("id"), p.getProperty("name"), p.getProperty("publicKey"));
		}
		return user;
	}

	public List<Project> listProjects() throws IOException
	{
		Properties p = readProperties(request("GET", "projects", null, null));
		// Each project's properties carry its index as a prefix ("0.title", "1.title", up to count
		// - 1); a missing count means no projects.
		int count = Integer.parseInt(p.getProperty("count", "0"));
		List<Project> list = new ArrayList<Project>();
		for (int i = 0; i < count; i++)
			list.add(readProject(p, i + "."));
		return list;
	}

	/**
	 * @param extension the kind of project, such as "share.html"
	 * @param isDefault true to make it the account's default project
	 */
	public Project createProject(String title, String extension, boolean isDefault) throws IOException
	{
		// The flag goes as "true" or "false"; title and extension are URL-encoded, and a null one
		// is sent as empty.
		String form = "title=" + encode(title) + "&extension=" + encode(extension) + "&default=" + isDefault;
		// The answer describes the one new project under the prefix "0.".
		return readProject(readProperties(request("POST", "projects", form.getBytes("UTF-8"), null)), "0.");
	}

	public void deleteProject(Project project) throws IOException
	{
		close(request("DELETE", projectPath(project), null, null));
	}

	/** Keeps what the current save session wrote. */
	public void commitSaveSession(Project project) throws IOException
	{
		// An empty array rather than null makes request write a body, so the POST carries a
		// Content-Type and zero-length content.
		close(request("POST", projectPath(project) + "/commit", new byte[0], null));
	}

	/** Takes back what the current save session wrote: replaced files return, new ones go. */
	public void cancelSaveSession(Project project) throws IOException
	{
		close(request("POST", projectPath(project) + "/cancel", new byte[0], null));
	}

	/** Ends the use of a project; a save session still open is committed. */
	public void closeProject(Project project) throws IOException
	{
		close(request("POST", projectPath(project) + "/close", new byte[0], null));
	}

	/**
	 * Writes a file of a project, replacing it; the stream is read to its end but not closed.
	 * 
	 * @param path the file's path in the project, such as "images/photo.jpg"
	 * @param length the number of bytes, for the progress shown in the task
	 * @throws OnlineDiskQuotaException when the account has no room for it
	 */
	public void upload(Project project, String path, InputStream in, long length, TaskDescription task)
			throws IOException
	{
		HttpURLConnection c = open("PUT", filePath(project, path));
		c.setDoOutput(true);
		// A known length is streamed as it is written instead of being buffered whole in memory; a
		// negative, unknown length goes in 8 KB chunks.
		if (length >= 0)
			c.setFixedLengthStreamingMode(length);
		else
			c.setChunkedStreamingMode(8192);
		if (task != null)
		{
			task.setMaximum(100);
			// A zero or unknown length gives no fraction to show.
			task.setIndeterminate(length <= 0);
		}
		OutputStream out = c.getOutputStream();
		try
		{
			byte[] b = new byte[8192];
			long done = 0;
			for (int n = in.read(b); n >= 0; n = in.read(b))
			{
				if (task != null)
				{
					// Cancellation is checked once per block, before that block is written.
					task.checkCancellation();
					if (length > 0)
						task.setProgress((int) (100 * done / length));
				}
				out.write(b, 0, n);
				done += n;
			}
		}
		finally
		{
			// The request stream must be closed before the status is read; the caller's stream
			// stays open.
			out.close();
		}
		// The response is read only for its status; a refusal throws from check.
		close(check(c));
	}

	/** Reads a file of a project. */
	public InputStream download(Project project, String path) throws IOException
	{
		// The caller must close the stream; a refusal throws here, before any bytes are read.
		return request("GET", filePath(project, path), null, null);
	}

	public void deleteFile(Project project, String path) throws IOException
	{
		close(request("DELETE", filePath(project, path), null, null));
	}

	private Project readProject(Properties p, String prefix)
	{
		// An empty or missing preview becomes null, as getPreviewURL promises.
		String preview = p.getProperty(prefix + "preview", "");
		return new Project(p.getProperty(prefix + "id"), p.getProperty("account", userName),
				p.getProperty(prefix + "title"), p.getProperty(prefix + "description", ""),
				preview.length() == 0 ? null : preview, p.getProperty(prefix + "modified"),
				p.getProperty(prefix + "size", "0"), new Language(p.getProperty(prefix + "language", "en")),
				p.getProperty(prefix + "url"), Boolean.valueOf(p.getProperty(prefix + "default")).booleanValue(),
				p.getProperty(prefix + "extension"));
	}

	private static String projectPath(Project project)
	{
		return "projects/" + project.getID();
	}

	private static String filePath(Project project, String path) throws UnsupportedEncodingException
	{
		StringBuilder sb = new StringBuilder(projectPath(project)).append("/files");
		// Each segment is encoded on its own so the slashes between them stay; empty segments from
		// doubled, leading or trailing slashes are dropped. URLEncoder writes a space as "+",
		// which in a path is a literal plus, so "my photo.jpg" must become "my%20photo.jpg".
		for (String part : path.split("/"))
		{
			if (part.length() > 0)
				sb.append('/').append(encode(part).replace("+", "%20"));
		}
		return sb.toString();
	}

	private static String encode(String s) throws UnsupportedEncodingException
	{
		return URLEncoder.encode(s == null ? "" : s, "UTF-8");
	}

	private HttpURLConnection open(String method, String path) throws IOException
	{
		// Checked before any connection is opened, so no request goes out without a password.
		if (password == null)
			throw new CredentialsException(Strings.Get("K12ShareConnection.SignInNeeded"));
		HttpURLConnection c = (HttpURLConnection) new URL(portal, "k12share/" + path).openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		c.setUseCaches(false);
		String credentials = userName + ":" + password;
		// Basic authentication: "name:password" in UTF-8, Base64-encoded, on every request.
		c.setRequestProperty("Authorization", "Basic " + Base64.encodeBase64String(credentials.getBytes("UTF-8")));
		return c;
	}

	private InputStream request(String method, String path, byte[] body, String contentType) throws IOException
	{
		HttpURLConnection c = open(method, path);
		if (body != null)
		{
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType == null ? "application/x-www-form-urlencoded" : contentType);
			OutputStream out = c.getOutputStream();
			out.write(body);
			// The body must be written and closed before check asks for the response code.
			out.close();
		}
		return check(c);
	}

	/** The response body, or the portal's refusal as an exception. */
	private static InputStream check(HttpURLConnection c) throws IOException
	{
		int code = c.getResponseCode();
		// Every code below 400 counts as success.
		if (code < 400)
			return c.getInputStream();
		String message = c.getResponseMessage();
		InputStream err = c.getErrorStream();
		if (err != null)
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			for (int n = err.read(b); n >= 0; n = err.read(b))
				bytes.write(b, 0, n);
			err.close();
			// A non-empty error body, trimmed, replaces the status line's message in the
			// exception.
			if (bytes.size() > 0)
				message = bytes.toString("UTF-8").trim();
		}
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED)
			throw new CredentialsException(Strings.Get("K12ShareConnection.SignInRefused"));
		// 507 Insufficient Storage: the account has no room left.
		if (code == 507)
			throw new OnlineDiskQuotaException();
		throw new IOException(Strings.Get("K12ShareConnection.Refused", code, message));
	}

	private static Properties readProperties(InputStream in) throws IOException
	{
		Properties p = new Properties();
		try
		{
			p.load(in);
		}
		finally
		{
			in.close();
		}
		return p;
	}

	private static void close(InputStream in) throws IOException
	{
		in.close();
	}
}

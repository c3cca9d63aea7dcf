/*
 * Stand-in for the online services the programs reach (the online project portal, the media
 * server catalogues and templates, the update check, session-log upload, the log reports and the
 * external-content id service). It is not the real service: a small local HTTP server that keeps
 * everything in a folder it is given, for runs and tests on this machine. The programs reach it
 * through their settings (system properties or roaming preferences), e.g. on port 8080:
 * "k12share.url" http://localhost:8080/, "mediaserver.url" http://localhost:8080/media/ (its
 * folder "Templates" holds the new-project templates), "pics4learning.url", "updates.url"
 * http://localhost:8080/updates?app={0}&major={1}&version={2}, "sessionLog.uploadURL"
 * http://localhost:8080/sessionlog, "externalcontent.url" and "logreport.url" http://localhost:8080/.
 *
 * Start (after the build): java -cp target/classes com.t4l.standin.StandInServer <folder> <port>
 *
 * Each service is one handler on its own path (see start); add a service by adding a handler.
 *
 * Folder layout:
 *   k12share/accounts.properties     <user>.password, <user>.name, <user>.quota (bytes, optional),
 *                                    <user>.publicKey (made on first use)
 *   k12share/projects/<user>/<id>/   project.properties, files/ (the project's files),
 *                                    session/ (what the open save session replaced or added)
 *   media/                           folders and files of the media catalogues; a catalogue's folder
 *                                    may name categories by number in categories.properties
 *                                    (299=Backgrounds); media/Templates/ the new-project templates
 *   updates/<app>.properties         version (the newest), notes, file (a file in updates/ to fetch)
 *   logs/<n>.txt, logs/<n>.properties  the session logs sent, numbered from 1, and their header
 *   site/                            other pages (home pages, project ideas), index.html for a folder
 */
package com.t4l.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInServer {
	private final File root;
	private HttpServer server;

	public StandInServer(File root) {
		this.root = root;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: StandInServer <folder> <port>");
			System.exit(1);
		}
		StandInServer s = new StandInServer(new File(args[0]));
		s.start(Integer.parseInt(args[1]));
		System.out.println("Stand-in online services on http://localhost:" + s.getPort() + "/ serving " + args[0]);
	}

	/** Starts serving on localhost; port 0 takes a free port. */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/k12share/", new PortalHandler());
		server.createContext("/media/", new MediaHandler());
		server.createContext("/updates", new UpdatesHandler());
		server.createContext("/sessionlog", new SessionLogHandler());
		server.createContext("/logs/", new LogsHandler());
		server.createContext("/external_content_interface/", new ExternalContentHandler());
		server.createContext("/", new SiteHandler());
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** A request refused with an HTTP status and a message. */
	static class Refusal extends IOException {
		private static final long serialVersionUID = 1L;
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** Answers a request through handle; a Refusal becomes its status, other failures 500. */
	abstract class Handler implements HttpHandler {
		public void handle(HttpExchange x) throws IOException {
			try {
				synchronized (StandInServer.this) {
					handle(x, x.getRequestURI().getPath().substring(x.getHttpContext().getPath().length()));
				}
			} catch (Refusal r) {
				send(x, r.status, r.getMessage().getBytes("UTF-8"), "text/plain; charset=UTF-8");
			} catch (Exception e) {
				send(x, 500, String.valueOf(e).getBytes("UTF-8"), "text/plain; charset=UTF-8");
			} finally {
				x.close();
			}
		}

		/** @param path the request's path after the handler's own, decoded */
		abstract void handle(HttpExchange x, String path) throws IOException;
	}

	/**
	 * The media catalogues: a folder lists its entries one a line (folders end in "/"). A query on
	 * a folder, "?function=F[&category=ID][&recursive=true]", answers as a catalogue: F names a
	 * subfolder when there is one; the categories are its folders, by path or by the number
	 * "categories.properties" in it gives them (299=Backgrounds); each entry is a line
	 * "kind TAB id TAB name": "self" (the category asked for), "category", or "file" with its path
	 * from the folder queried.
	 */
	class MediaHandler extends Handler {
		void handle(HttpExchange x, String path) throws IOException {
			File f = resolve(new File(root, "media"), path);
			if (f.isDirectory() && x.getRequestURI().getRawQuery() != null) {
				catalogue(x, f);
			} else if (f.isDirectory()) {
				StringBuilder sb = new StringBuilder();
				String[] names = f.list();
				Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
				for (String n : names) {
					if (!n.startsWith("."))
						sb.append(n).append(new File(f, n).isDirectory() ? "/" : "").append('\n');
				}
				send(x, 200, sb.toString().getBytes("UTF-8"), "text/plain; charset=UTF-8");
			} else {
				sendFile(x, f);
			}
		}
	}

	void catalogue(HttpExchange x, File folder) throws IOException {
		Properties q = query(x);
		File functionFolder = new File(folder, q.getProperty("function", ""));
		if (q.getProperty("function", "").length() == 0 || !functionFolder.isDirectory())
			functionFolder = folder;
		Properties ids = load(new File(functionFolder, "categories.properties"));
		String category = q.getProperty("category");
		File dir = category == null ? functionFolder : resolve(functionFolder, ids.getProperty(category, category));
		if (!dir.isDirectory())
			throw new Refusal(404, "no category " + category);
		StringBuilder sb = new StringBuilder();
		if (category != null)
			sb.append("self\t").append(category).append('\t').append(dir.getName()).append('\n');
		listCatalogue(folder, functionFolder, dir, ids, Boolean.parseBoolean(q.getProperty("recursive")), sb);
		send(x, 200, sb.toString().getBytes("UTF-8"), "text/plain; charset=UTF-8");
	}

	private static void listCatalogue(File folder, File functionFolder, File dir, Properties ids, boolean recursive,
			StringBuilder sb) {
		String[] names = dir.list();
		Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
		for (String n : names) {
			File f = new File(dir, n);
			if (n.startsWith(".") || n.equals("categories.properties"))
				continue;
			if (f.isDirectory()) {
				String id = relativePath(functionFolder, f);
				for (String key : ids.stringPropertyNames()) {
					if (ids.getProperty(key).equals(id))
						id = key;
				}
				sb.append("category\t").append(id).append('\t').append(n).append('\n');
				if (recursive)
					listCatalogue(folder, functionFolder, f, ids, true, sb);
			} else {
				sb.append("file\t").append(relativePath(folder, f)).append('\t').append(n).append('\n');
			}
		}
	}

	private static String relativePath(File folder, File f) {
		return folder.toURI().relativize(f.toURI()).getPath().replaceAll("/$", "");
	}

	/**
	 * The online project portal. "user" and "projects..." need the account's name and password
	 * (basic authentication); "view/<user>/<id>/<path>?authKey=KEY" shows a project to anyone
	 * with the account's public key.
	 */
	class PortalHandler extends Handler {
		void handle(HttpExchange x, String path) throws IOException {
			String method = x.getRequestMethod();
			if (path.startsWith("view/")) {
				view(x, path.substring(5));
				return;
			}
			String user = authenticate(x);
			Properties accounts = accounts();
			File home = new File(root, "k12share/projects/" + user);
			if (path.equals("user")) {
				Properties p = new Properties();
				p.setProperty("id", user);
				p.setProperty("name", accounts.getProperty(user + ".name", user));
				p.setProperty("publicKey", publicKey(user));
				p.setProperty("quota", accounts.getProperty(user + ".quota", "-1"));
				p.setProperty("used", String.valueOf(used(home)));
				sendProperties(x, p);
			} else if (path.equals("projects") && method.equals("GET")) {
				Properties p = new Properties();
				p.setProperty("account", user);
				int i = 0;
				for (File dir : projects(home))
					describe(x, user, dir, p, (i++) + ".");
				p.setProperty("count", String.valueOf(i));
				sendProperties(x, p);
			} else if (path.equals("projects") && method.equals("POST")) {
				sendProperties(x, create(x, user, home));
			} else if (path.startsWith("projects/")) {
				String[] parts = path.substring(9).split("/", 3);
				File dir = resolve(home, parts[0]);
				if (!new File(dir, "project.properties").isFile())
					throw new Refusal(404, "no project " + parts[0]);
				if (parts.length == 1 && method.equals("DELETE")) {
					delete(dir);
					send(x, 200, new byte[0], "text/plain");
				} else if (parts.length == 2 && method.equals("POST")) {
					endSession(dir, !parts[1].equals("cancel"));
					send(x, 200, new byte[0], "text/plain");
				} else if (parts.length == 3 && parts[1].equals("files")) {
					file(x, user, home, dir, parts[2]);
				} else {
					throw new Refusal(400, "unknown request " + method + " " + path);
				}
			} else {
				throw new Refusal(404, "unknown request " + path);
			}
		}

		private String authenticate(HttpExchange x) throws IOException {
			String auth = x.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.startsWith("Basic ")) {
				String s = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8");
				int colon = s.indexOf(':');
				if (colon > 0) {
					String user = s.substring(0, colon);
					String password = accounts().getProperty(user + ".password");
					if (password != null && password.equals(s.substring(colon + 1)))
						return user;
				}
			}
			x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"portal\"");
			throw new Refusal(401, "The user name or password is not right.");
		}

		private Properties create(HttpExchange x, String user, File home) throws IOException {
			Properties form = new Properties();
			for (String pair : new String(readAll(x.getRequestBody()), "UTF-8").split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					form.setProperty(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			String title = form.getProperty("title", "").trim();
			if (title.length() == 0)
				throw new Refusal(400, "a project needs a title");
			int id = 1;
			for (File dir : projects(home)) {
				if (title.equalsIgnoreCase(load(new File(dir, "project.properties")).getProperty("title")))
					throw new Refusal(409, "There is already a project named " + title + ".");
				id = Math.max(id, Integer.parseInt(dir.getName()) + 1);
			}
			boolean isDefault = Boolean.valueOf(form.getProperty("default")).booleanValue();
			if (isDefault) {
				for (File dir : projects(home)) {
					Properties p = load(new File(dir, "project.properties"));
					p.setProperty("default", "false");
					store(p, new File(dir, "project.properties"));
				}
			}
			File dir = new File(home, String.valueOf(id));
			new File(dir, "files").mkdirs();
			Properties p = new Properties();
			p.setProperty("title", title);
			p.setProperty("extension", form.getProperty("extension", "share.html"));
			p.setProperty("default", String.valueOf(isDefault));
			p.setProperty("description", form.getProperty("description", ""));
			p.setProperty("language", form.getProperty("language", "en"));
			p.setProperty("modified", String.valueOf(System.currentTimeMillis() / 1000));
			store(p, new File(dir, "project.properties"));
			Properties answer = new Properties();
			describe(x, user, dir, answer, "0.");
			return answer;
		}

		private void describe(HttpExchange x, String user, File dir, Properties out, String prefix)
				throws IOException {
			Properties p = load(new File(dir, "project.properties"));
			String url = "http://" + x.getRequestHeaders().getFirst("Host") + "/k12share/view/" + encode(user) + "/"
					+ dir.getName();
			out.setProperty(prefix + "id", dir.getName());
			out.setProperty(prefix + "title", p.getProperty("title"));
			out.setProperty(prefix + "description", p.getProperty("description", ""));
			out.setProperty(prefix + "extension", p.getProperty("extension"));
			out.setProperty(prefix + "default", p.getProperty("default", "false"));
			out.setProperty(prefix + "language", p.getProperty("language", "en"));
			out.setProperty(prefix + "modified", p.getProperty("modified"));
			out.setProperty(prefix + "size", String.valueOf(size(new File(dir, "files"))));
			out.setProperty(prefix + "url", url);
			out.setProperty(prefix + "preview", new File(dir, "files/preview.png").isFile() ? url + "/preview.png" : "");
		}

		/** Reads, writes or deletes a project's file, keeping what the save session replaces. */
		private void file(HttpExchange x, String user, File home, File dir, String path) throws IOException {
			File files = new File(dir, "files");
			File f = resolve(files, path);
			String method = x.getRequestMethod();
			if (method.equals("GET") || method.equals("HEAD")) {
				sendFile(x, f);
				return;
			}
			if (!method.equals("PUT") && !method.equals("DELETE"))
				throw new Refusal(405, method + " is not allowed");
			File incoming = null;
			if (method.equals("PUT")) {
				incoming = new File(dir, "incoming.tmp");
				copy(x.getRequestBody(), incoming);
				long quota = Long.parseLong(accounts().getProperty(user + ".quota", "-1"));
				long used = used(home) - (f.isFile() ? f.length() : 0) + incoming.length();
				if (quota >= 0 && used > quota) {
					incoming.delete();
					throw new Refusal(507, "The account's storage space is full.");
				}
			} else if (!f.isFile()) {
				throw new Refusal(404, "no file " + path);
			}
			File session = new File(dir, "session");
			File added = new File(session, "added.list");
			List<String> addedPaths = readLines(added);
			File old = resolve(new File(session, "old"), path);
			if (f.isFile()) {
				if (!addedPaths.contains(path) && !old.exists()) {
					old.getParentFile().mkdirs();
					copy(new FileInputStream(f), old);
				}
				f.delete();
			} else if (!old.exists() && !addedPaths.contains(path)) {
				session.mkdirs();
				FileWriter w = new FileWriter(added, true);
				w.write(path + "\n");
				w.close();
			}
			if (incoming != null) {
				f.getParentFile().mkdirs();
				if (!incoming.renameTo(f))
					throw new IOException("cannot store " + path);
			}
			touch(dir);
			send(x, 200, new byte[0], "text/plain");
		}

		/** Shows a project's files, or the account's projects, to holders of the public key. */
		private void view(HttpExchange x, String path) throws IOException {
			String[] parts = path.split("/", 3);
			String user = parts[0];
			String query = x.getRequestURI().getRawQuery();
			String key = null;
			for (String pair : (query == null ? "" : query).split("&")) {
				if (pair.startsWith("authKey="))
					key = URLDecoder.decode(pair.substring(8), "UTF-8");
			}
			if (accounts().getProperty(user + ".password") == null || !publicKey(user).equals(key))
				throw new Refusal(403, "This project is not shared with you.");
			File home = new File(root, "k12share/projects/" + user);
			if (parts.length == 1 || parts[1].length() == 0) {
				StringBuilder sb = new StringBuilder("<html><body><ul>\n");
				for (File dir : projects(home)) {
					sb.append("<li><a href=\"").append(dir.getName()).append("/?authKey=").append(encode(key))
							.append("\">").append(load(new File(dir, "project.properties")).getProperty("title"))
							.append("</a></li>\n");
				}
				send(x, 200, sb.append("</ul></body></html>").toString().getBytes("UTF-8"), "text/html; charset=UTF-8");
				return;
			}
			File files = new File(resolve(home, parts[1]), "files");
			String rest = parts.length < 3 || parts[2].length() == 0 ? "index.html" : parts[2];
			sendFile(x, resolve(files, rest));
		}
	}

	/**
	 * The update check: "?app=A&major=M&version=V" answers a page saying whether updates/A.properties
	 * names a newer version than V (with its notes and a link to its file); other paths give the
	 * files of updates/.
	 */
	class UpdatesHandler extends Handler {
		void handle(HttpExchange x, String path) throws IOException {
			File folder = new File(root, "updates");
			if (path.length() > 1) {
				sendFile(x, resolve(folder, path));
				return;
			}
			Properties q = query(x);
			String app = q.getProperty("app", "");
			Properties p = load(resolve(folder, app + ".properties"));
			if (app.length() == 0 || p.getProperty("version") == null)
				throw new Refusal(404, "No updates are known for " + app + ".");
			String newest = p.getProperty("version"), yours = q.getProperty("version", "0");
			StringBuilder sb = new StringBuilder("<html><body><h1>").append(escape(app)).append("</h1>\n");
			if (compareVersions(newest, yours) > 0) {
				sb.append("<p>Version ").append(escape(newest)).append(" is available (you have ").append(escape(yours))
						.append(").</p>\n<p>").append(escape(p.getProperty("notes", ""))).append("</p>\n");
				if (p.getProperty("file") != null)
					sb.append("<p><a href=\"updates/").append(encode(p.getProperty("file"))).append("\">Download</a></p>\n");
			} else {
				sb.append("<p>You have the newest version (").append(escape(yours)).append(").</p>\n");
			}
			send(x, 200, sb.append("</body></html>").toString().getBytes("UTF-8"), "text/html; charset=UTF-8");
		}
	}

	/** Compares dotted version numbers: "5.10" is newer than "5.9". */
	static int compareVersions(String a, String b) {
		String[] x = a.trim().split("\\."), y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Long.signum(number(x, i) - number(y, i));
			if (d != 0)
				return d;
		}
		return 0;
	}

	private static long number(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
		return digits.length() == 0 ? 0 : Long.parseLong(digits);
	}

	/**
	 * Session-log upload: a POST's text is kept as logs/<n>.txt, and what it tells of itself (the
	 * "Session started" line, the description and the error the sender names) as logs/<n>.properties
	 * with the date and sender; the answer is n.
	 */
	class SessionLogHandler extends Handler {
		void handle(HttpExchange x, String path) throws IOException {
			if (!x.getRequestMethod().equals("POST"))
				throw new Refusal(405, "Send a session log with POST.");
			File folder = new File(root, "logs");
			folder.mkdirs();
			int n = 1;
			for (String name : folder.list()) {
				if (name.matches("\\d+\\.txt"))
					n = Math.max(n, Integer.parseInt(name.substring(0, name.length() - 4)) + 1);
			}
			File log = new File(folder, n + ".txt");
			copy(x.getRequestBody(), log);
			Properties header = new Properties();
			header.setProperty("Date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			header.setProperty("IP", x.getRemoteAddress().getAddress().getHostAddress());
			Pattern started = Pattern.compile(".*Session started: (.+) (\\S+), Java (\\S+), (.+)");
			boolean afterDescription = false;
			for (String line : readLines(log)) {
				Matcher m = started.matcher(line);
				if (m.matches() && header.getProperty("Application") == null) {
					header.setProperty("Application", m.group(1));
					header.setProperty("Version", m.group(2));
					header.setProperty("JRE", m.group(3));
					header.setProperty("Platform", m.group(4));
				} else if (line.startsWith("Description: ")) {
					header.setProperty("Message", line.substring(13));
					afterDescription = true;
					continue;
				} else if (afterDescription && line.matches("[\\w.$]+(Exception|Error)(: .*)?")) {
					header.setProperty("Type", line);
				}
				afterDescription = false;
			}
			store(header, new File(folder, n + ".properties"));
			send(x, 200, String.valueOf(n).getBytes("UTF-8"), "text/plain; charset=UTF-8");
		}
	}

	/**
	 * The log reports: "index.php?id=N" answers a page whose table holds the header of log N (bold
	 * key, value), followed by the log's lines; a log that was never sent gives an empty table.
	 */
	class LogsHandler extends Handler {
		void handle(HttpExchange x, String path) throws IOException {
			if (!path.equals("index.php"))
				throw new Refusal(404, "unknown request " + path);
			String id = query(x).getProperty("id", "");
			if (!id.matches("\\d+"))
				throw new Refusal(400, "no log id");
			File folder = new File(root, "logs");
			Properties header = load(new File(folder, id + ".properties"));
			StringBuilder sb = new StringBuilder("<html><body><table>\n");
			List<String> keys = new ArrayList<String>(header.stringPropertyNames());
			Collections.sort(keys);
			if (!keys.isEmpty())
				sb.append("<tr><td><b>Index:</b></td><td>").append(id).append("</td></tr>\n");
			for (String key : keys)
				sb.append("<tr><td><b>").append(key).append(":</b></td><td>").append(header.getProperty(key)).append("</td></tr>\n");
			sb.append("</table>\n");
			for (String line : readLines(new File(folder, id + ".txt")))
				sb.append(line).append('\n');
			send(x, 200, sb.toString().getBytes("UTF-8"), "text/html; charset=UTF-8");
		}
	}

	/**
	 * The external-content id service: "index.php?type=T&url=U" answers the id of the video or
	 * project the address (or embed code) U names on the service T (YouTube, Wixie, TeacherTube),
	 * or nothing when U is not an address of that service.
	 */
	class ExternalContentHandler extends Handler {
		void handle(HttpExchange x, String path) throws IOException {
			if (!path.equals("index.php"))
				throw new Refusal(404, "unknown request " + path);
			Properties q = query(x);
			String id = externalID(q.getProperty("type", ""), q.getProperty("url", ""));
			send(x, 200, (id == null ? "" : id).getBytes("UTF-8"), "text/plain; charset=UTF-8");
		}
	}

	static String externalID(String type, String text) {
		String[] patterns;
		if (type.equals("YouTube")) {
			patterns = new String[] { "youtube(?:-nocookie)?\\.com\\S*?(?:[?&]v=|/embed/|/v/)([\\w-]{6,})",
					"youtu\\.be/([\\w-]{6,})" };
		} else if (type.equals("Wixie") || type.equals("TeacherTube")) {
			String host = type.toLowerCase(Locale.ENGLISH) + "\\.com/";
			patterns = new String[] { host + "[^\\s\"'<>]*?[?&](?:\\w*_)?id=([\\w-]+)", host + "[^\\s\"'<>?]*?(\\d+)/?(?:[\\s\"'<>?]|$)" };
		} else {
			return null;
		}
		for (String p : patterns) {
			Matcher m = Pattern.compile(p, Pattern.CASE_INSENSITIVE).matcher(text);
			if (m.find())
				return m.group(1);
		}
		return null;
	}

	/** Other pages (home pages, project ideas) from the folder site/; a folder gives its index.html. */
	class SiteHandler extends Handler {
		void handle(HttpExchange x, String path) throws IOException {
			File f = resolve(new File(root, "site"), path);
			sendFile(x, f.isDirectory() ? new File(f, "index.html") : f);
		}
	}

	static Properties query(HttpExchange x) throws IOException {
		Properties q = new Properties();
		String raw = x.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				q.setProperty(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Keeps (commit) or takes back (cancel) what a project's save session wrote. */
	void endSession(File dir, boolean commit) throws IOException {
		File session = new File(dir, "session");
		if (!commit && session.isDirectory()) {
			File files = new File(dir, "files");
			for (String path : readLines(new File(session, "added.list")))
				resolve(files, path).delete();
			restore(new File(session, "old"), files);
		}
		delete(session);
		touch(dir);
	}

	private static void restore(File from, File to) throws IOException {
		File[] list = from.listFiles();
		if (list == null)
			return;
		for (File f : list) {
			File target = new File(to, f.getName());
			if (f.isDirectory()) {
				restore(f, target);
			} else {
				target.getParentFile().mkdirs();
				target.delete();
				if (!f.renameTo(target))
					throw new IOException("cannot restore " + target);
			}
		}
	}

	Properties accounts() throws IOException {
		return load(new File(root, "k12share/accounts.properties"));
	}

	String publicKey(String user) throws IOException {
		Properties accounts = accounts();
		String key = accounts.getProperty(user + ".publicKey");
		if (key == null) {
			byte[] b = new byte[12];
			new SecureRandom().nextBytes(b);
			key = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
			accounts.setProperty(user + ".publicKey", key);
			store(accounts, new File(root, "k12share/accounts.properties"));
		}
		return key;
	}

	static List<File> projects(File home) {
		List<File> list = new ArrayList<File>();
		File[] dirs = home.listFiles();
		if (dirs != null) {
			for (File d : dirs) {
				if (new File(d, "project.properties").isFile())
					list.add(d);
			}
		}
		Collections.sort(list, new Comparator<File>() {
			public int compare(File a, File b) {
				return Integer.parseInt(a.getName()) - Integer.parseInt(b.getName());
			}
		});
		return list;
	}

	/** The bytes the account's projects take. */
	static long used(File home) {
		long n = 0;
		for (File d : projects(home))
			n += size(new File(d, "files"));
		return n;
	}

	static long size(File f) {
		if (f.isFile())
			return f.length();
		long n = 0;
		File[] list = f.listFiles();
		if (list != null) {
			for (File c : list)
				n += size(c);
		}
		return n;
	}

	static void touch(File dir) throws IOException {
		File pf = new File(dir, "project.properties");
		Properties p = load(pf);
		p.setProperty("modified", String.valueOf(System.currentTimeMillis() / 1000));
		store(p, pf);
	}

	/** A path inside a folder; ".." is refused. */
	static File resolve(File folder, String path) throws Refusal {
		File f = folder;
		for (String part : path.split("/")) {
			if (part.equals(".."))
				throw new Refusal(403, "no such path");
			if (part.length() > 0 && !part.equals("."))
				f = new File(f, part);
		}
		return f;
	}

	static void delete(File f) {
		File[] list = f.listFiles();
		if (list != null) {
			for (File c : list)
				delete(c);
		}
		f.delete();
	}

	static Properties load(File f) throws IOException {
		Properties p = new Properties();
		if (f.isFile()) {
			InputStream in = new FileInputStream(f);
			try {
				p.load(in);
			} finally {
				in.close();
			}
		}
		return p;
	}

	static void store(Properties p, File f) throws IOException {
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		try {
			p.store(out, null);
		} finally {
			out.close();
		}
	}

	static List<String> readLines(File f) throws IOException {
		List<String> lines = new ArrayList<String>();
		if (f.isFile()) {
			BufferedReader r = new BufferedReader(new FileReader(f));
			try {
				for (String s = r.readLine(); s != null; s = r.readLine())
					lines.add(s);
			} finally {
				r.close();
			}
		}
		return lines;
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n = in.read(b); n >= 0; n = in.read(b))
			out.write(b, 0, n);
		return out.toByteArray();
	}

	static void copy(InputStream in, File f) throws IOException {
		OutputStream out = new FileOutputStream(f);
		try {
			byte[] b = new byte[8192];
			for (int n = in.read(b); n >= 0; n = in.read(b))
				out.write(b, 0, n);
		} finally {
			out.close();
			in.close();
		}
	}

	static String encode(String s) throws IOException {
		return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
	}

	static void sendProperties(HttpExchange x, Properties p) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		p.store(out, null);
		send(x, 200, out.toByteArray(), "text/plain; charset=ISO-8859-1");
	}

	static void sendFile(HttpExchange x, File f) throws IOException {
		if (!f.isFile())
			throw new Refusal(404, "not found");
		x.getResponseHeaders().set("Content-Type", contentType(f.getName()));
		if (x.getRequestMethod().equals("HEAD")) {
			x.sendResponseHeaders(200, -1);
			return;
		}
		x.sendResponseHeaders(200, f.length());
		InputStream in = new FileInputStream(f);
		try {
			byte[] b = new byte[8192];
			for (int n = in.read(b); n >= 0; n = in.read(b))
				x.getResponseBody().write(b, 0, n);
		} finally {
			in.close();
		}
	}

	static String contentType(String name) {
		String t = URLConnection.guessContentTypeFromName(name);
		return t == null ? "application/octet-stream" : t;
	}

	static void send(HttpExchange x, int status, byte[] body, String type) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		if (x.getRequestMethod().equals("HEAD")) {
			x.sendResponseHeaders(status, -1);
			return;
		}
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			x.getResponseBody().write(body);
	}
}

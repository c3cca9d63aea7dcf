package com.t4l.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;
import java.util.Properties;

/**
 * A table of localized texts. The English table holds every key; a locale's
 * table (<code>name_lang.properties</code> beside it) is consulted first where
 * one exists, and any key it lacks falls back to English.
 * <p>
 * Texts may hold placeholders <code>{0}</code>, <code>{1}</code>... that the
 * lookups with arguments fill in.
 */
public class Strings {

	/** The application's table: <code>strings.properties</code> in this package. */
	public static final Strings DEFAULT = new Strings(Strings.class.getResource("strings.properties"));
	static {
		// Runs after DEFAULT is built. A missing strings.properties makes the constructor throw,
		// and then every use of this class fails.
		DEFAULT.setLocale(Locale.getDefault());
	}

	/** The English table, then the table of the current locale (or null). */
	private final Properties english;
	/**
	 * Volatile, so get reads without the lock while setLocale switches tables.
	 */
	private volatile Properties localized;
	/**
	 * The locale in effect: English when no table was found for the requested one. requested may
	 * therefore differ, for example for a language with no table.
	 */
	private volatile Locale locale = Locale.ENGLISH;
	/** The locale last asked for, so repeated calls don't read the tables again. */
	private volatile Locale requested = Locale.ENGLISH;
	/** The URL of the English table; locale tables are looked up beside it. */
	private final URL source;

	/**
	 * A table that cannot be read fails at construction; the English table is never null
	 * afterwards.
	 */
	private Strings(URL source) {
		this.source = source;
		english = read(source);
		if (english == null)
			throw new IllegalArgumentException("The strings table " + source + " could not be read.");
	}

	public static Strings getDefaultStrings() {
		return DEFAULT;
	}

	/**
	 * Reads a table from a properties file.
	 * 
	 * @param file the English table
	 * @param locale the locale to switch to at once, or null to stay in English
	 */
	public static Strings loadStrings(File file, Locale locale) throws IOException {
		Strings s = new Strings(file.toURI().toURL());
		if (locale != null)
			s.setLocale(locale);
		return s;
	}

	/** The default table's text for a key, or the key itself when no table holds it. */
	public static String Get(String key) {
		String s = DEFAULT.get(key);
		return s == null ? key : s;
	}

	/** The default table's text for a key with its placeholders filled by <code>args</code>. */
	public static String Get(String key, Object... args) {
		return DEFAULT.get(key, args);
	}

	/** The locale of the default table. */
	public static Locale GetLocale() {
		return DEFAULT.locale;
	}

	/** Switches the default table to a locale. */
	public static void updateLocale(Locale l) {
		DEFAULT.setLocale(l);
	}

	/** The text for a key, or null when neither this locale's table nor the English one holds it. */
	public String get(String key) {
		// Read once, so a concurrent setLocale cannot swap the table between the check and the
		// lookup.
		Properties p = localized;
		String s = p == null ? null : p.getProperty(key);
		return s != null ? s : english.getProperty(key);
	}

	/**
	 * The text for a key with its placeholders filled by <code>args</code>; the key
	 * itself (with the arguments) when no table holds it.
	 */
	public String get(String key, Object... args) {
		String s = get(key);
		if (s == null) {
			// A missing key yields the key and its arguments, space-separated: "saved" with (3,
			// "x") gives "saved 3 x".
			StringBuilder sb = new StringBuilder(key);
			for (Object arg : args)
				sb.append(' ').append(arg);
			return sb.toString();
		}
		return format(s, args);
	}

	static String format(String text, Object[] args) {
		StringBuilder sb = new StringBuilder(text.length() + 16);
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			// Only "{n}" with n a valid argument index is replaced; "{}", "{x}" and out-of-range
			// indexes stay literal. With ("a"), "{0} of {1}" gives "a of {1}". Unlike
			// MessageFormat, single quotes are kept as written.
			int end = c == '{' ? text.indexOf('}', i) : -1;
			if (end > i + 1) {
				String n = text.substring(i + 1, end);
				int index = -1;
				try {
					index = Integer.parseInt(n);
				} catch (NumberFormatException e) {
				}
				if (index >= 0 && index < args.length) {
					sb.append(String.valueOf(args[index]));
					// Skips past the placeholder, so inserted argument text is never scanned
					// again.
					i = end + 1;
					continue;
				}
			}
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	/**
	 * Switches to a locale: its table (language and country, else language
	 * alone) is read where one exists beside the English table; otherwise
	 * English is used.
	 */
	public synchronized void setLocale(Locale l) {
		if (l == null)
			l = Locale.ENGLISH;
		// Compared with requested, not locale, so asking again for a locale without a table does
		// not reread.
		if (l.equals(requested))
			return;
		Properties p = null;
		// For fr_CA this tries strings_fr_CA.properties, then strings_fr.properties. English skips
		// the language-only lookup because the English table is the base, but en_GB is still
		// tried.
		if (l.getCountry().length() > 0)
			p = read(sibling(l.getLanguage() + "_" + l.getCountry()));
		if (p == null && !l.getLanguage().equals("en"))
			p = read(sibling(l.getLanguage()));
		localized = p;
		locale = p == null ? Locale.ENGLISH : l;
		requested = l;
	}

	private URL sibling(String suffix) {
		String s = source.toString();
		// Inserts the suffix before the last dot: ".../strings.properties" becomes
		// ".../strings_fr.properties".
		int dot = s.lastIndexOf('.');
		try {
			return new URL(s.substring(0, dot) + "_" + suffix + s.substring(dot));
		} catch (IOException e) {
			return null;
		}
	}

	/** Reads a UTF-8 properties table, or returns null where none can be read. */
	private static Properties read(URL url) {
		if (url == null)
			return null;
		InputStream in = null;
		try {
			in = "file".equals(url.getProtocol()) ? new FileInputStream(new File(url.toURI())) : url.openStream();
			Properties p = new Properties();
			// Read as UTF-8, not as the ISO-8859-1 of Properties.load(InputStream), so tables can
			// hold any text directly.
			p.load(new InputStreamReader(in, "UTF-8"));
			return p;
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}
}

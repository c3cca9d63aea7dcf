package com.t4l.awt;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Helpers for fonts. */
public class FontUtilities {
	private static final List<String> SYMBOL_FONTS = Arrays.asList("symbol", "wingdings", "wingdings 2", "wingdings 3", "webdings");
	/**
	 * Maps lower-case family name to installed name. It is built on the first lookup and never
	 * refreshed.
	 */
	private static Map<String, String> installed;

	/**
	 * Finds the font for a CSS <code>font-family</code> value, a comma-separated list of
	 * families tried in order. The generic families map to Java's logical fonts; when nothing
	 * matches, the first family is returned as named (which Java draws with its default font).
	 * The font is plain, 12 points.
	 */
	public static Font findFont(String familyList) {
		String first = null;
		for (String s : familyList.split(",")) {
			// Strips one quote from each end and the spaces inside it: ' "Times New Roman" ' gives
			// Times New Roman.
			String name = s.trim().replaceAll("^[\"']|[\"']$", "").trim();
			// Empty entries, as from a trailing comma, are skipped.
			if (name.length() == 0)
				continue;
			if (first == null)
				first = name;
			// Lower-casing with the English locale keeps the match independent of the default
			// locale, where some languages case "I" differently.
			String key = name.toLowerCase(Locale.ENGLISH);
			String family = key.equals("serif") ? Font.SERIF : key.equals("sans-serif") ? Font.SANS_SERIF
					: key.equals("monospace") ? Font.MONOSPACED : getInstalledFamilies().get(key);
			if (family != null)
				return new Font(family, Font.PLAIN, 12);
		}
		// When no entry matches, the first named family is used. An empty or all-comma list gives
		// Dialog. A null list throws NullPointerException.
		return new Font(first == null ? Font.DIALOG : first, Font.PLAIN, 12);
	}

	private static synchronized Map<String, String> getInstalledFamilies() {
		if (installed == null) {
			installed = new HashMap<String, String>();
			for (String f : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames())
				installed.put(f.toLowerCase(Locale.ENGLISH), f);
		}
		return installed;
	}

	/**
	 * Symbol fonts (Symbol, Wingdings, Webdings) keep their glyphs at U+F020-U+F0FF, where Java
	 * reads them; documents elsewhere (HTML) address the same glyphs at U+0020-U+00FF. For such a
	 * font this moves the characters of that range down; other text is returned unchanged.
	 */
	public static String shiftString(Font font, String s) {
		// Both the family and the font name are checked, so either one naming a symbol font is
		// enough.
		if (font == null || s == null || !SYMBOL_FONTS.contains(font.getFamily(Locale.ENGLISH).toLowerCase(Locale.ENGLISH))
				&& !SYMBOL_FONTS.contains(font.getName().toLowerCase(Locale.ENGLISH)))
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int a = 0; a < s.length(); a++) {
			char c = s.charAt(a);
			// Only U+F020-U+F0FF moves: U+F041 becomes U+0041, while U+0041 itself stays.
			sb.append(c >= 0xF020 && c <= 0xF0FF ? (char) (c - 0xF000) : c);
		}
		return sb.toString();
	}
}

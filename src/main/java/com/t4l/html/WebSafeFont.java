package com.t4l.html;

/**
 * The fonts every browser can show, with the names a style sheet lists after them as fallbacks.
 */
public enum WebSafeFont {
	/**
	 * Declaration order matters: an alternative several fonts share resolves to the first, so
	 * "Helvetica" gives ARIAL and "Geneva" gives TAHOMA.
	 */
	ARIAL("Arial", "sans-serif", "Helvetica"),
	ARIAL_BLACK("Arial Black", "sans-serif", "Gadget"),
	COMIC_SANS_MS("Comic Sans MS", "cursive"),
	COURIER_NEW("Courier New", "monospace", "Courier"),
	GEORGIA("Georgia", "serif"),
	IMPACT("Impact", "sans-serif", "Charcoal"),
	LUCIDA_CONSOLE("Lucida Console", "monospace", "Monaco"),
	PALATINO("Palatino Linotype", "serif", "Book Antiqua", "Palatino"),
	TAHOMA("Tahoma", "sans-serif", "Geneva"),
	TIMES_NEW_ROMAN("Times New Roman", "serif", "Times"),
	TREBUCHET_MS("Trebuchet MS", "sans-serif", "Helvetica"),
	VERDANA("Verdana", "sans-serif", "Geneva");

	private final String name;
	private final String type;
	private final String[] alternatives;

	private WebSafeFont(String name, String type, String... alternatives) {
		this.name = name;
		this.type = type;
		this.alternatives = alternatives;
	}

	/** The family name a style sheet gives for this font. */
	public String getFontFamily() {
		return name;
	}

	/** The name of this font as font menus show it. */
	public String getFontName() {
		return name;
	}

	/** The generic CSS family (serif, sans-serif, monospace or cursive) that ends a font list. */
	public String getFontType() {
		return type;
	}

	/** Other family names a browser may use in place of this font; never null. */
	public String[] getHTMLAlternatives() {
		// A copy, so callers can't change the array the constant shares.
		return alternatives.clone();
	}

	/**
	 * The web-safe font a family name stands for, matching the font's name or one of its
	 * alternatives (ignoring case), or null if the family is not web safe.
	 */
	public static WebSafeFont getWebSafeFont(String family) {
		if (family == null)
			return null;
		// Trimmed, so " arial " matches ARIAL.
		String f = family.trim();
		for (WebSafeFont w : values()) {
			if (w.name.equalsIgnoreCase(f))
				return w;
		}
		// Alternatives are searched only after every name, so a font's own name always wins over
		// another font's alternative.
		for (WebSafeFont w : values()) {
			for (String alt : w.alternatives) {
				if (alt.equalsIgnoreCase(f))
					return w;
			}
		}
		return null;
	}
}

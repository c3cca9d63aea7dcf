package com.t4l.spell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Checks English words against the word list beside this class (words.txt: lower-case American
 * English words, one a line, taken from the Debian package wamerican) and suggests words of the
 * list near a misspelt one.
 */
public class SpellCheck {
	private static final int MAX_DISTANCE = 2, MAX_SUGGESTIONS = 5;

	/**
	 * wordList keeps the file's order, which sets the order of suggestions. words serves lookups.
	 * initialize sets both together.
	 */
	private static String[] wordList;
	private static Set<String> words;

	/** Loads the word list, if not loaded yet. */
	public static synchronized void initialize() {
		if (words != null)
			return;
		List<String> list = new ArrayList<String>();
		try {
			InputStream in = SpellCheck.class.getResourceAsStream("words.txt");
			if (in == null)
				throw new IOException("The word list words.txt is missing.");
			BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				for (String line; (line = r.readLine()) != null;) {
					if (line.length() > 0)
						list.add(line);
				}
			} finally {
				r.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// Both fields are set only after the whole list has been read. A failed load leaves words
		// null, and the next call tries again.
		wordList = list.toArray(new String[list.size()]);
		words = new HashSet<String>(list);
	}

	private static synchronized Set<String> getWords() {
		initialize();
		return words;
	}

	/**
	 * The word as looked up: in lower case, without a possessive ' or 's. Null for what is not
	 * checked: single letters, words with digits or other signs, words all in capitals.
	 */
	private static String normalize(String word) {
		// The typographic apostrophe becomes ' so that both forms of "John's" check the same.
		String w = word.replace('\u2019', '\'');
		if (w.endsWith("'s"))
			w = w.substring(0, w.length() - 2);
		else if (w.endsWith("'"))
			w = w.substring(0, w.length() - 1);
		// For example, "a" and "NASA" are skipped, while "don't" is checked as "don't".
		if (w.length() < 2 || !w.matches("\\p{L}[\\p{L}']*") || w.equals(w.toUpperCase(Locale.ENGLISH)))
			return null;
		return w.toLowerCase(Locale.ENGLISH);
	}

	/** Whether the word is not in the word list (case is ignored). */
	public static boolean isMisspelled(String word) {
		String w = normalize(word);
		return w != null && !getWords().contains(w);
	}

	/**
	 * Words of the list at most two edits (a letter added, dropped or changed, two letters
	 * swapped) from the word, nearest first, at most five, capitalized as the word is. Of words
	 * equally near, those of the same letters come first.
	 */
	public static String[] getSuggestions(String word) {
		String w = normalize(word);
		if (w == null)
			return new String[0];
		// Loads the list so that wordList is set before the loop reads it.
		getWords();
		List<List<String>> byDistance = new ArrayList<List<String>>();
		for (int d = 0; d <= MAX_DISTANCE; d++)
			byDistance.add(new ArrayList<String>());
		for (String candidate : wordList) {
			// A word more than two letters longer or shorter needs more than two edits, so it is
			// skipped without computing the distance.
			if (Math.abs(candidate.length() - w.length()) <= MAX_DISTANCE) {
				int d = distance(w, candidate);
				// at each distance, words of the same letters (swapped ones) come first
				if (d > 0 && d <= MAX_DISTANCE)
					byDistance.get(d).add(sameLetters(w, candidate) ? 0 : byDistance.get(d).size(), candidate);
			}
		}
		List<String> suggestions = new ArrayList<String>();
		// Uses the word as given. It can't be empty here, because normalize returned non-null.
		boolean upper = Character.isUpperCase(word.charAt(0));
		for (List<String> list : byDistance) {
			// Lists are taken nearest first, and collection stops at five. The list at distance 0
			// stays empty, because exact matches are not added.
			for (int i = 0; i < list.size() && suggestions.size() < MAX_SUGGESTIONS; i++) {
				String s = list.get(i);
				suggestions.add(upper ? Character.toUpperCase(s.charAt(0)) + s.substring(1) : s);
			}
		}
		return suggestions.toArray(new String[suggestions.size()]);
	}

	private static boolean sameLetters(String a, String b) {
		char[] x = a.toCharArray(), y = b.toCharArray();
		Arrays.sort(x);
		Arrays.sort(y);
		return Arrays.equals(x, y);
	}

	/** The number of edits from one word to the other; more than MAX_DISTANCE is not exact. */
	private static int distance(String a, String b) {
		// Edit distance that also counts swapping two neighbouring letters as one edit. For
		// example, distance("form", "from") is 1.
		int[][] d = new int[a.length() + 1][b.length() + 1];
		for (int i = 0; i <= a.length(); i++)
			d[i][0] = i;
		for (int j = 0; j <= b.length(); j++)
			d[0][j] = j;
		for (int i = 1; i <= a.length(); i++) {
			int rowMin = Integer.MAX_VALUE;
			for (int j = 1; j <= b.length(); j++) {
				int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
				int v = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cost);
				if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1))
					v = Math.min(v, d[i - 2][j - 2] + 1);
				d[i][j] = v;
				rowMin = Math.min(rowMin, v);
			}
			// Stops once every cell of a row exceeds MAX_DISTANCE. The value returned then only
			// says that the words are too far apart.
			if (rowMin > MAX_DISTANCE)
				return rowMin;
		}
		return d[a.length()][b.length()];
	}
}

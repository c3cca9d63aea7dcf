package com.t4l.io;

import java.util.Comparator;

/**
 * Orders objects by their text in natural order: runs of digits compare by value, so "Page 2"
 * comes before "Page 10". Letters compare without regard to case; equal texts that differ only in
 * case or leading zeros are ordered by plain comparison, so the order is total.
 */
public class NaturalStringComparator implements Comparator<Object> {

	public int compare(Object o1, Object o2) {
		return compare(String.valueOf(o1), String.valueOf(o2), true);
	}

	static int compare(String a, String b, boolean ignoreCase) {
		int i = 0, j = 0;
		while (i < a.length() && j < b.length()) {
			char c1 = a.charAt(i), c2 = b.charAt(j);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				// Skips leading zeros but keeps the last digit: "007" compares as "7", and "0"
				// stays "0".
				int s1 = i, s2 = j;
				while (s1 < a.length() - 1 && a.charAt(s1) == '0' && Character.isDigit(a.charAt(s1 + 1))) s1++;
				while (s2 < b.length() - 1 && b.charAt(s2) == '0' && Character.isDigit(b.charAt(s2 + 1))) s2++;
				int e1 = s1, e2 = s2;
				while (e1 < a.length() && Character.isDigit(a.charAt(e1))) e1++;
				while (e2 < b.length() && Character.isDigit(b.charAt(e2))) e2++;
				// more significant digits means a larger number; equal lengths compare digit by digit
				if (e1 - s1 != e2 - s2) return (e1 - s1) - (e2 - s2);
				int k = a.substring(s1, e1).compareTo(b.substring(s2, e2));
				if (k != 0) return k;
				i = e1;
				j = e2;
			} else {
				if (ignoreCase) {
					// Folding through both cases matches letters that agree in only one of them.
					c1 = Character.toLowerCase(Character.toUpperCase(c1));
					c2 = Character.toLowerCase(Character.toUpperCase(c2));
				}
				if (c1 != c2) return c1 - c2;
				i++;
				j++;
			}
		}
		// The text with more left over sorts later; a full tie falls back to compareTo, so "a01"
		// and "a1" still differ.
		int k = (a.length() - i) - (b.length() - j);
		return k != 0 ? k : a.compareTo(b);
	}
}

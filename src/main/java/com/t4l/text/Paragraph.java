package com.t4l.text;

import java.io.Serializable;
import java.util.ArrayList;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Styled text: a string and the runs of attributes ({@link BasicElement}s) that cover it, in
 * order and without gaps. Editing the text keeps the styles of the text that stays; inserted text
 * takes the style of the character before it. Line breaks ('\n') separate the lines of a text box,
 * and a line's list style is the {@link BasicElement#BulletType} of its first character.
 * <p>
 * Paragraphs are serializable, so a document saves them as they are.
 */
public class Paragraph implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	String text;
	ArrayList<BasicElement> runs = new ArrayList<BasicElement>();

	public Paragraph(String text) {
		this.text = text == null ? "" : text;
		// A paragraph always has at least one run, even when its text is empty; runs.get(0) and
		// indexAt rely on this.
		runs.add(new BasicElement(0, this.text.length(), SimpleAttributeSet.EMPTY));
	}

	public String getText() {
		return text;
	}

	public int getLength() {
		return text.length();
	}

	/**
	 * Replaces the text, changing only the part that differs: the styles of the unchanged start and
	 * end stay where they were.
	 */
	public void setText(String s) {
		if (s == null)
			s = "";
		// Only the part that differs is replaced. For example, "abcd" to "abXd" gives prefix 2 and
		// suffix 1, so "c" is deleted and "X" is inserted at offset 2.
		int prefix = 0, max = Math.min(s.length(), text.length());
		while (prefix < max && s.charAt(prefix) == text.charAt(prefix))
			prefix++;
		int suffix = 0;
		// The suffix is limited to max - prefix, so it never overlaps the prefix. For example,
		// "aa" to "aaa" gives prefix 2 and suffix 0, so one "a" is inserted at offset 2.
		while (suffix < max - prefix && s.charAt(s.length() - 1 - suffix) == text.charAt(text.length() - 1 - suffix))
			suffix++;
		delete(prefix, text.length() - suffix);
		insert(prefix, s.substring(prefix, s.length() - suffix));
	}

	/** Inserts text at the offset in the style of the character before it (or the first one). */
	public void insert(int offset, String s) {
		offset = clamp(offset);
		if (s == null || s.length() == 0)
			return;
		text = text.substring(0, offset) + s + text.substring(offset);
		boolean grown = false;
		for (BasicElement e : runs) {
			if (grown) {
				e.start += s.length();
				e.end += s.length();
			} else if (e.end >= offset && (e.start < offset || offset == 0)) {
				e.end += s.length();
				grown = true;
			}
		}
	}

	/** Removes the text from start to end; runs left empty go. */
	public void delete(int start, int end) {
		start = clamp(start);
		end = clamp(end);
		if (end <= start)
			return;
		int n = end - start;
		// This run is chosen before the offsets change. If every run ends up empty, the run of the
		// first deleted character survives and keeps its style for typed text.
		BasicElement kept = runs.get(indexAt(start));
		for (BasicElement e : runs) {
			// Offsets inside the deleted range collapse to start, and offsets after it move back
			// by n. For example, delete(2, 5) turns the run [3,8) into [2,5).
			e.start = e.start <= start ? e.start : e.start >= end ? e.start - n : start;
			e.end = e.end <= start ? e.end : e.end >= end ? e.end - n : start;
		}
		text = text.substring(0, start) + text.substring(end);
		removeEmptyRuns(kept);
	}

	/**
	 * Adds the attributes to the text from start to end, keeping its other attributes; a null value
	 * removes that attribute. In an empty paragraph they become the style of text typed into it.
	 */
	public void setAttributes(AttributeSet attributes, int start, int end) {
		start = clamp(start);
		end = clamp(end);
		// In an empty paragraph the single run's attributes change and become the style of the
		// next insert.
		if (text.length() == 0) {
			merge(runs.get(0).attributes, attributes);
			return;
		}
		if (end <= start)
			return;
		// Splitting at both ends makes every run wholly inside or wholly outside the range.
		split(start);
		split(end);
		for (BasicElement e : runs) {
			if (e.start >= start && e.end <= end)
				merge(e.attributes, attributes);
		}
	}

	public void addAttribute(Object key, Object value, int start, int end) {
		SimpleAttributeSet set = new SimpleAttributeSet();
		// A null value is stored as the NULL marker, which merge reads as "remove this key".
		set.addAttribute(key, value == null ? NULL : value);
		setAttributes(set, start, end);
	}

	/**
	 * This marker is private and compared by identity, so no caller's value can be mistaken for
	 * it.
	 */
	private static final Object NULL = new Object();

	private static void merge(SimpleAttributeSet target, AttributeSet attributes) {
		for (java.util.Enumeration<?> en = attributes.getAttributeNames(); en.hasMoreElements();) {
			Object key = en.nextElement();
			Object value = attributes.getAttribute(key);
			if (value == null || value == NULL)
				target.removeAttribute(key);
			else
				target.addAttribute(key, value);
		}
	}

	/** The attributes of the character at the offset (at the end: of the last character). */
	public AttributeSet getAttributes(int offset) {
		// A copy is returned, so callers cannot change the run's attributes.
		return new SimpleAttributeSet(runs.get(indexAt(clamp(offset))).attributes);
	}

	/** Joins neighbouring runs with equal attributes and drops empty runs. */
	public void collapseDataStructure() {
		// Empty runs are dropped first, so equal runs on either side of an empty one can join. The
		// loop runs backwards, so a removal does not skip the next pair.
		removeEmptyRuns(runs.get(0));
		for (int i = runs.size() - 1; i > 0; i--) {
			BasicElement a = runs.get(i - 1), b = runs.get(i);
			if (a.attributes.isEqual(b.attributes)) {
				a.end = b.end;
				runs.remove(i);
			}
		}
	}

	/** The runs of this paragraph, in order. */
	public ParagraphElement getElement() {
		return new ParagraphElement(runs);
	}

	public Object clone() {
		try {
			Paragraph p = (Paragraph) super.clone();
			// The runs are copied along with their attributes, so editing the clone leaves this
			// paragraph unchanged. The text String is shared, since Strings never change.
			p.runs = new ArrayList<BasicElement>();
			for (BasicElement e : runs)
				p.runs.add(new BasicElement(e.start, e.end, e.attributes));
			return p;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString() {
		return "Paragraph[\"" + text + "\" " + runs + "]";
	}

	private int clamp(int offset) {
		return Math.max(0, Math.min(offset, text.length()));
	}

	/** The index of the run holding the character at the offset, or the last run at the end. */
	private int indexAt(int offset) {
		for (int i = 0; i < runs.size(); i++) {
			if (offset < runs.get(i).end)
				return i;
		}
		// An offset at the end of the text, or beyond the last run, maps to the last run.
		return runs.size() - 1;
	}

	/** Makes a run boundary at the offset. */
	private void split(int offset) {
		int i = indexAt(offset);
		BasicElement e = runs.get(i);
		// If the offset is already on a run boundary, no new run is made.
		if (offset > e.start && offset < e.end) {
			runs.add(i + 1, new BasicElement(offset, e.end, e.attributes));
			e.end = offset;
		}
	}

	private void removeEmptyRuns(BasicElement keepIfAllEmpty) {
		ArrayList<BasicElement> list = new ArrayList<BasicElement>();
		for (BasicElement e : runs) {
			if (e.end > e.start)
				list.add(e);
		}
		// Runs are never left empty, so the paragraph always keeps a style for typed text.
		if (list.isEmpty())
			list.add(keepIfAllEmpty);
		runs = list;
	}
}

/*
 * Lays out and paints styled text inside a rectangle. layout copies each run's font, colour,
 * underline and super- or subscript into an AttributedString, splits the text at line feeds, and
 * wraps each part at the bounds width less any list indent. The result is a list of Line records,
 * each with a TextLayout, an x offset, ascent, height and optional label. getListLabels supplies
 * each part's bullet or number, and line works out the alignment offset. paint and getHeight walk
 * the same Line list, so the painted height equals the measured one.
 */
package com.t4l.awt;

import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.text.ParagraphElement;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.AttributeSet;

/**
 * Styled text laid out in a rectangle: a {@link Paragraph} whose lines wrap at the width of the
 * bounds, aligned left, centred, right or justified. Lines whose first character has a bullet type
 * are indented behind a bullet or a number; numbered lines count 1, 2, 3... and any line that is
 * not numbered starts the count again.
 */
public class StyledTextBox implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public static final int ALIGN_LEFT = 0, ALIGN_CENTER = 1, ALIGN_RIGHT = 2, ALIGN_JUSTIFIED = 3;
	static final String BULLET = "\u2022";

	Paragraph paragraph;
	/**
	 * getBounds hands out a copy and setBounds copies its argument, so changing a rectangle a
	 * caller holds never moves the box.
	 */
	Rectangle2D bounds = new Rectangle2D.Double();
	int alignment = ALIGN_LEFT;
	boolean deleteTextWhenEditingBegins = false;
	boolean spellcheck = true;

	public StyledTextBox(String text) {
		paragraph = new Paragraph(text);
	}

	public Paragraph getParagraph() {
		return paragraph;
	}

	public void setParagraph(Paragraph p) {
		// A null paragraph becomes an empty one, so other methods use paragraph without a null
		// check.
		paragraph = p == null ? new Paragraph("") : p;
	}

	public String getText() {
		return paragraph.getText();
	}

	public void setText(String s) {
		paragraph.setText(s);
	}

	/** ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT or ALIGN_JUSTIFIED. */
	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public Rectangle2D getBounds() {
		return (Rectangle2D) bounds.clone();
	}

	public void setBounds(Rectangle2D r) {
		bounds = new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight());
	}

	/** Whether the text is a placeholder that goes when the user starts typing. */
	public boolean isDeleteTextWhenEditingBegins() {
		return deleteTextWhenEditingBegins;
	}

	public void setDeleteTextWhenEditingBegins(boolean b) {
		deleteTextWhenEditingBegins = b;
	}

	/** Turns the spell check of this text on or off (exports turn it off while they read the text). */
	public void shouldRunSpellcheck(boolean b) {
		spellcheck = b;
	}

	public boolean shouldRunSpellcheck() {
		return spellcheck;
	}

	/** The height of the text laid out at that width. */
	public float getHeight(FontRenderContext frc, double width) {
		float h = 0;
		// Adds the same heights that paint steps y by, so a box this tall fits every painted line.
		for (Line line : layout(frc, (float) width))
			h += line.height;
		return h;
	}

	public void paint(Graphics2D g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		float y = (float) bounds.getY();
		for (Line line : layout(g2.getFontRenderContext(), (float) bounds.getWidth())) {
			float baseline = y + line.ascent;
			if (line.label != null) {
				g2.setColor(line.labelColor);
				g2.setFont(line.labelFont);
				// The label starts indent to the left of the text, so under centre or right
				// alignment it moves with the line's slack.
				g2.drawString(line.label, (float) bounds.getX() + line.x - line.indent, baseline);
			}
			if (line.layout != null)
				line.layout.draw(g2, (float) bounds.getX() + line.x, baseline);
			y += line.height;
		}
		g2.dispose();
	}

	public Object clone() {
		try {
			StyledTextBox copy = (StyledTextBox) super.clone();
			// The paragraph and bounds are copied so that edits to the copy leave this box
			// unchanged.
			copy.paragraph = (Paragraph) paragraph.clone();
			copy.bounds = getBounds();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The list label of each line ('\n' ends a line): null, a bullet, or "1.", "2."... for
	 * consecutive numbered lines.
	 */
	String[] getListLabels() {
		// The -1 limit keeps trailing empty strings, so there is one label per line feed plus one,
		// matching the parts layout walks.
		String[] lines = paragraph.getText().split("\n", -1);
		String[] labels = new String[lines.length];
		int offset = 0, number = 0;
		for (int i = 0; i < lines.length; i++) {
			Object type = paragraph.getAttributes(offset).getAttribute(BasicElement.BulletType);
			// Any line that is not numbered resets the count; e.g. numbered, numbered, plain,
			// numbered gives "1.", "2.", bullet, "1.".
			number = BasicElement.BULLET_TYPE_NUMBER.equals(type) ? number + 1 : 0;
			labels[i] = number > 0 ? number + "." : BasicElement.BULLET_TYPE_PLAIN.equals(type) ? BULLET : null;
			// The extra 1 steps over the '\n', so offset lands on the next line's first character,
			// whose attributes decide its type.
			offset += lines[i].length() + 1;
		}
		return labels;
	}

	static class Line {
		TextLayout layout;
		float x, indent, ascent, height;
		String label;
		Font labelFont;
		Color labelColor;
	}

	private static Map<TextAttribute, Object> getTextAttributes(AttributeSet set) {
		Map<TextAttribute, Object> map = new HashMap<TextAttribute, Object>();
		Font font = BasicElement.getFont(set);
		// Superscript wins when both flags are set.
		if (Boolean.TRUE.equals(set.getAttribute(BasicElement.Superscript)))
			font = font.deriveFont(java.util.Collections.singletonMap(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUPER));
		else if (Boolean.TRUE.equals(set.getAttribute(BasicElement.Subscript)))
			font = font.deriveFont(java.util.Collections.singletonMap(TextAttribute.SUPERSCRIPT, TextAttribute.SUPERSCRIPT_SUB));
		map.put(TextAttribute.FONT, font);
		map.put(TextAttribute.FOREGROUND, getColor(set));
		if (Boolean.TRUE.equals(set.getAttribute(BasicElement.Underline)))
			map.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		return map;
	}

	private static Color getColor(AttributeSet set) {
		Object c = set.getAttribute(BasicElement.Foreground);
		return c instanceof Color ? (Color) c : Color.black;
	}

	private List<Line> layout(FontRenderContext frc, float width) {
		String text = paragraph.getText();
		AttributedString as = new AttributedString(text);
		ParagraphElement runs = paragraph.getElement();
		for (int i = 0; i < runs.getElementCount(); i++) {
			BasicElement e = runs.getElement(i);
			// Zero-length runs are skipped because AttributedString rejects an empty attribute
			// range.
			if (e.getEndOffset() > e.getStartOffset())
				as.addAttributes(getTextAttributes(e.getAttributes()), e.getStartOffset(), e.getEndOffset());
		}
		String[] labels = getListLabels();
		List<Line> lines = new ArrayList<Line>();
		int start = 0;
		for (int i = 0; i < labels.length; i++) {
			int end = text.indexOf('\n', start);
			if (end == -1)
				end = text.length();
			AttributeSet first = paragraph.getAttributes(start);
			Font font = BasicElement.getFont(first);
			// List lines are indented 1.5 times the font size of their first character; e.g. 12 pt
			// gives 18, leaving 182 of a 200 wide box. When the width does not exceed the indent,
			// the line is not wrapped.
			float indent = labels[i] == null ? 0 : font.getSize2D() * 1.5f;
			float available = width > indent ? width - indent : Float.MAX_VALUE;
			int firstIndex = lines.size();
			// An empty line gets no layout, since LineBreakMeasurer needs text; a one-space layout
			// in the line's font gives it its height.
			if (end == start) {
				TextLayout blank = new TextLayout(" ", font, frc);
				lines.add(line(null, indent, available, blank.getAscent(), blank.getAscent() + blank.getDescent() + blank.getLeading()));
			} else {
				LineBreakMeasurer measurer = new LineBreakMeasurer(as.getIterator(null, start, end), frc);
				while (measurer.getPosition() < end) {
					TextLayout layout = measurer.nextLayout(available);
					// Only lines that end by wrapping are justified; each paragraph's last line,
					// and lines without a bounded width, keep natural spacing.
					if (alignment == ALIGN_JUSTIFIED && measurer.getPosition() < end && available < Float.MAX_VALUE)
						layout = layout.getJustifiedLayout(available);
					lines.add(line(layout, indent, available, layout.getAscent(), layout.getAscent() + layout.getDescent() + layout.getLeading()));
				}
			}
			// Every paragraph adds at least one Line, so firstIndex is valid and the label goes on
			// its first wrapped line only.
			Line firstLine = lines.get(firstIndex);
			if (labels[i] != null) {
				firstLine.label = labels[i];
				firstLine.labelFont = font.deriveFont(Font.PLAIN);
				firstLine.labelColor = getColor(first);
			}
			// Skips the '\n'; after the final part the loop ends because labels has no more
			// entries.
			start = end + 1;
		}
		return lines;
	}

	private Line line(TextLayout layout, float indent, float available, float ascent, float height) {
		Line line = new Line();
		line.layout = layout;
		line.indent = indent;
		line.ascent = ascent;
		line.height = height;
		// Slack is the width left after the visible advance, which ignores trailing spaces; e.g.
		// available 182 and advance 100 give 82, so centred text starts at indent + 41 and
		// right-aligned at indent + 82.
		float slack = layout == null || available == Float.MAX_VALUE ? 0 : available - layout.getVisibleAdvance();
		line.x = indent + (alignment == ALIGN_CENTER ? slack / 2 : alignment == ALIGN_RIGHT ? slack : 0);
		return line;
	}
}

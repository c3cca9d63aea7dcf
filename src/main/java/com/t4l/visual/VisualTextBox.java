package com.t4l.visual;

import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.StyledTextBox;
import com.t4l.export.Exportable;
import com.t4l.html.Hyperlink;
import com.t4l.html.WebSafeFont;
import com.t4l.spell.SpellCheck;
import com.t4l.text.BasicElement;
import com.t4l.text.HasText;
import com.t4l.text.Paragraph;
import com.t4l.text.ParagraphElement;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.text.TextRules;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.AttributedString;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingConstants;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Styled text on a canvas: a {@link StyledTextBox} laid out inside the member's bounds (less the
 * insets), aligned left, centred, right or justified and placed at the top, middle or bottom
 * (SwingConstants TOP, CENTER, BOTTOM). The text is drawn in its own colours, or filled with one
 * paint (a gradient or texture); a background fill may lie behind it. Outside a table the box's
 * height follows its text.
 * <p>
 * A text box may be a template's name box (the student's name), which exports and prints may
 * leave out: painting skips it when the graphics carry KEY_INCLUDE_NAME_TEXT_BOX set to
 * VALUE_INCLUDE_NAME_TEXT_BOX_FALSE.
 */
public class VisualTextBox extends VisualMember implements HasText, HasOptionalFill, BackgroundFillable, Exportable {
	private static class Key extends RenderingHints.Key {
		Key() {
			// RenderingHints.Key lets only one instance of a subclass exist per integer, so a
			// second Key(100) would throw; 100 tells this key apart within this class only.
			super(100);
		}

		public boolean isCompatibleValue(Object val) {
			// Graphics2D rejects a value this key finds incompatible, so the hint must be a String
			// such as VALUE_INCLUDE_NAME_TEXT_BOX_FALSE.
			return val instanceof String;
		}
	}

	/** Whether name text boxes are painted (they are unless this hint is VALUE_INCLUDE_NAME_TEXT_BOX_FALSE). */
	public static final RenderingHints.Key KEY_INCLUDE_NAME_TEXT_BOX = new Key();
	public static final Object VALUE_INCLUDE_NAME_TEXT_BOX_FALSE = "exclude name text box";

	static final String TEXT_BOX_KEY = "text-box";
	static final String VERTICAL_ALIGNMENT_KEY = "vertical-alignment";
	static final String FILL_KEY = "fill";
	static final String BACKGROUND_FILL_KEY = "background-fill";
	static final String BACKGROUND_FILL_ACTIVE_KEY = "background-fill-active";
	/** Marks a template's box for the student's name. */
	static final String NAME_TEXT_BOX_KEY = "name-text-box";
	private static final String EDITING = "editing";
	private static final String SELECTION = "selection";
	private static final String MISSPELLED = "misspelled";
	static final double DEFAULT_WIDTH = 200;
	private static final Insets INSETS = new Insets(4, 4, 4, 4);
	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	public VisualTextBox() {
		this("", false);
	}

	/**
	 * @param deleteTextWhenEditingBegins true if the text is a placeholder ("Type here") that goes
	 *            when the user starts typing
	 */
	public VisualTextBox(String text, boolean deleteTextWhenEditingBegins) {
		StyledTextBox tb = new StyledTextBox(text);
		tb.setDeleteTextWhenEditingBegins(deleteTextWhenEditingBegins);
		setValue(TEXT_BOX_KEY, tb);
		// The text box is set first because fitHeight does nothing without it. The super call sets
		// width 200 and height 0, and fitHeight then grows the height to the text.
		super.setUntransformedBounds(new Rectangle2D.Double(0, 0, DEFAULT_WIDTH, 0));
		fitHeight();
	}

	// ---- name text boxes ----

	/** Whether the object is a template's name box. */
	public static boolean isNameTextBox(Exportable exportable) {
		// A name box may sit inside a scroll pane as its first child.
		if (exportable instanceof VisualScrollPane)
			exportable = (Exportable) ((VisualScrollPane) exportable).getChildAt(0);
		return exportable instanceof VisualTextBox && Boolean.TRUE.equals(((VisualTextBox) exportable).getValue(NAME_TEXT_BOX_KEY));
	}

	/**
	 * The name box on the canvas, or null.
	 * 
	 * @param recursive true to look inside groups and tables too, not just at the canvas's members
	 *            (and the scroll panes holding them)
	 */
	public static VisualTextBox getNameTextBox(VisualCanvas canvas, boolean recursive) {
		return findNameTextBox(canvas, recursive);
	}

	private static VisualTextBox findNameTextBox(DocumentNode node, boolean recursive) {
		for (DocumentNode child : node.getChildArray()) {
			if (child instanceof Exportable && isNameTextBox((Exportable) child))
				return child instanceof VisualTextBox ? (VisualTextBox) child : (VisualTextBox) child.getChildAt(0);
			// Depth first: the first match in child order wins.
			if (recursive) {
				VisualTextBox t = findNameTextBox(child, true);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	// ---- text ----

	/** The styled text and its layout settings (the object itself: changes to it are kept). */
	public StyledTextBox getTextBox() {
		return (StyledTextBox) getValue(TEXT_BOX_KEY);
	}

	private Paragraph getParagraph() {
		return getTextBox().getParagraph();
	}

	public String getText() {
		return getTextBox().getText();
	}

	public void setText(String text) {
		getTextBox().setText(text);
		changed();
	}

	public int getTextLength() {
		return getParagraph().getLength();
	}

	public boolean isDeleteTextWhenEditingBegins() {
		return getTextBox().isDeleteTextWhenEditingBegins();
	}

	/** StyledTextBox.ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT or ALIGN_JUSTIFIED. */
	public int getAlignment() {
		return getTextBox().getAlignment();
	}

	public void setAlignment(int alignment) {
		getTextBox().setAlignment(alignment);
		changed();
	}

	/** SwingConstants.TOP (the default), CENTER or BOTTOM. */
	public int getVerticalAlignment() {
		Number n = (Number) getValue(VERTICAL_ALIGNMENT_KEY);
		return n == null ? SwingConstants.TOP : n.intValue();
	}

	public void setVerticalAlignment(int alignment) {
		if (alignment != SwingConstants.TOP && alignment != SwingConstants.CENTER && alignment != SwingConstants.BOTTOM)
			throw new IllegalArgumentException("Vertical alignment must be TOP, CENTER or BOTTOM: " + alignment);
		// TOP, the default, is stored as no value.
		setValue(VERTICAL_ALIGNMENT_KEY, alignment == SwingConstants.TOP ? null : Integer.valueOf(alignment));
		setDirty(true);
	}

	/** The space between the bounds and the text. */
	public Insets getInsets() {
		// A clone, so callers cannot change the shared insets.
		return (Insets) INSETS.clone();
	}

	/** The font of the first character. */
	public Font getFont() {
		return BasicElement.getFont(getParagraph().getAttributes(0));
	}

	// ---- editing ----

	/** Whether the text is being typed into on the canvas. */
	public boolean isEditing() {
		return Boolean.TRUE.equals(getTransientValue(EDITING));
	}

	public void setEditing(boolean b) {
		setTransientValue(EDITING, b ? Boolean.TRUE : null);
		if (!b)
			setTransientValue(SELECTION, null);
	}

	/**
	 * The selected text while editing: {start, end}, or {caret, -1} when nothing is selected; the
	 * whole text when not editing.
	 */
	public int[] getSelection() {
		int[] s = (int[]) getTransientValue(SELECTION);
		// Outside editing any stored selection is ignored.
		if (s == null || !isEditing())
			return new int[] { 0, getTextLength() };
		return s.clone();
	}

	/** Sets the selection while editing; end -1 stands for a caret at start. */
	public void setSelection(int start, int end) {
		setTransientValue(SELECTION, new int[] { start, end });
	}

	/** The range {@link #setAttributes(AttributeSet)} and {@link #getAttributes()} apply to. */
	private int[] getTargetRange() {
		int[] s = getSelection();
		// s is a copy, so turning a caret into an empty range at the caret leaves the stored
		// selection as it is.
		if (isEditing() && s[1] == -1)
			s[1] = s[0];
		return s;
	}

	/** The attributes at the start of the selection (of the first character when not editing). */
	public AttributeSet getAttributes() {
		return getParagraph().getAttributes(getTargetRange()[0]);
	}

	/**
	 * Applies the attributes to the selection while editing, else to the whole text (a null value
	 * removes that attribute). Font sizes are held to the default text rules.
	 */
	public void setAttributes(AttributeSet attributes) {
		SimpleAttributeSet set = new SimpleAttributeSet(attributes);
		Object size = set.getAttribute(BasicElement.FontSize);
		if (size instanceof Number)
			set.addAttribute(BasicElement.FontSize, Integer.valueOf(Math.round(TextRules.getDefault().constrainFontSize(((Number) size).floatValue()))));
		int[] r = getTargetRange();
		if (r[0] == r[1] && !isEditing())
			r = new int[] { 0, getTextLength() };
		getParagraph().setAttributes(set, r[0], r[1]);
		getParagraph().collapseDataStructure();
		changed();
	}

	/**
	 * Whether text from start to end has a value for the attribute.
	 * 
	 * @param anywhere true if one character having it is enough, false if every character must
	 *            (an empty range looks at the character at start)
	 */
	public boolean isAttributeDefined(int start, int end, Object key, boolean anywhere) {
		int length = getTextLength();
		// Clamping to the text: with length 10, start -3 and end 20 become 0 and 10, and an end
		// before start becomes start.
		start = Math.max(0, Math.min(start, length));
		end = Math.max(start, Math.min(end, length));
		if (start == end)
			return getParagraph().getAttributes(start).getAttribute(key) != null;
		ParagraphElement runs = getParagraph().getElement();
		for (int i = 0; i < runs.getElementCount(); i++) {
			BasicElement e = runs.getElement(i);
			// A run that only touches the range at an end is not in it.
			if (e.getEndOffset() <= start || e.getStartOffset() >= end)
				continue;
			boolean has = e.getAttributes().getAttribute(key) != null;
			if (has && anywhere)
				return true;
			if (!has && !anywhere)
				return false;
		}
		// No run decided the answer, so every run had the attribute (every-character mode) or none
		// did (anywhere mode).
		return !anywhere;
	}

	// ---- fills ----

	/** The paint the text is filled with: the fill set, else the colour of the first character. */
	public Paint getFill() {
		Paint p = (Paint) getValue(FILL_KEY);
		if (p != null)
			return p;
		Object c = getParagraph().getAttributes(0).getAttribute(BasicElement.Foreground);
		return c instanceof Color ? (Color) c : Color.black;
	}

	/**
	 * Fills the text: a colour becomes the colour of every character; another paint (a gradient or
	 * texture) fills the text as a whole.
	 */
	public void setFill(Paint p) {
		// A colour goes into the characters' attributes, not FILL_KEY. Null removes a fancy fill
		// and leaves the characters' colours as they are.
		if (p instanceof Color || p == null) {
			setValue(FILL_KEY, null);
			if (p != null)
				getParagraph().addAttribute(BasicElement.Foreground, p, 0, getTextLength());
		} else {
			setValue(FILL_KEY, p);
		}
		setDirty(true);
	}

	public boolean isFillActive() {
		return true;
	}

	/** Whether the text is filled with a paint other than plain colours. */
	public boolean hasFancyFills() {
		Object p = getValue(FILL_KEY);
		return p != null && !(p instanceof Color);
	}

	public Paint getBackgroundFill() {
		return (Paint) getValue(BACKGROUND_FILL_KEY);
	}

	public void setBackgroundFill(Paint p) {
		setValue(BACKGROUND_FILL_KEY, p);
		setDirty(true);
	}

	public boolean isBackgroundFillActive() {
		return Boolean.TRUE.equals(getValue(BACKGROUND_FILL_ACTIVE_KEY)) && getBackgroundFill() != null;
	}

	public void setBackgroundFillActive(boolean b) {
		setValue(BACKGROUND_FILL_ACTIVE_KEY, b ? Boolean.TRUE : null);
		setDirty(true);
	}

	// ---- links ----

	/** The links in the text, each once, in the order they come (links of type none are left out). */
	public Hyperlink[] getLinks() {
		List<Hyperlink> list = new ArrayList<Hyperlink>();
		ParagraphElement runs = getParagraph().getElement();
		for (int i = 0; i < runs.getElementCount(); i++) {
			Object link = runs.getElement(i).getAttributes().getAttribute(BasicElement.Hyperlink);
			// contains uses equals, so equal links are listed once.
			if (link instanceof Hyperlink && ((Hyperlink) link).getType() != Hyperlink.TYPE_NONE && !list.contains(link))
				list.add((Hyperlink) link);
		}
		return list.toArray(new Hyperlink[list.size()]);
	}

	/** The link of the text when the whole text has one link, else null. */
	public Hyperlink getLink() {
		Hyperlink[] links = getLinks();
		// Exactly one distinct link, and every character carries a link.
		if (links.length == 1 && isAttributeDefined(0, getTextLength(), BasicElement.Hyperlink, false))
			return links[0];
		return null;
	}

	/** Links the whole text; null or a link of type none removes the text's links. */
	public void setLink(Hyperlink link) {
		boolean none = link == null || link.getType() == Hyperlink.TYPE_NONE;
		getParagraph().addAttribute(BasicElement.Hyperlink, none ? null : link, 0, getTextLength());
		getParagraph().collapseDataStructure();
		setDirty(true);
	}

	/** Points links to files that are keys of the table at the files they map to. */
	public void replaceLinks(Map<?, ?> fixedLinks) {
		ParagraphElement runs = getParagraph().getElement();
		for (int i = 0; i < runs.getElementCount(); i++) {
			BasicElement e = runs.getElement(i);
			Object link = e.getAttributes().getAttribute(BasicElement.Hyperlink);
			if (link instanceof Hyperlink && ((Hyperlink) link).getObject() instanceof File
					&& fixedLinks.containsKey(((Hyperlink) link).getObject())) {
				// The link is cloned so that the old link object keeps its old target.
				Hyperlink fixed = ((Hyperlink) link).clone();
				fixed.setObject(fixedLinks.get(fixed.getObject()));
				getParagraph().addAttribute(BasicElement.Hyperlink, fixed, e.getStartOffset(), e.getEndOffset());
			}
		}
		setDirty(true);
	}

	// ---- web safety ----

	/** Whether every font of the text is one every browser shows. */
	public boolean isWebSafe() {
		ParagraphElement runs = getParagraph().getElement();
		for (int i = 0; i < runs.getElementCount(); i++) {
			Object family = runs.getElement(i).getAttributes().getAttribute(BasicElement.FontFamily);
			if (family != null && WebSafeFont.getWebSafeFont(family.toString()) == null)
				return false;
		}
		return true;
	}

	/**
	 * Puts a web-safe font in place of each font that is not (a serif font for serif text, a
	 * monospaced font for monospaced text, else Arial) and a plain colour in place of a fancy fill.
	 */
	public void makeWebSafe() {
		ParagraphElement runs = getParagraph().getElement();
		for (int i = 0; i < runs.getElementCount(); i++) {
			BasicElement e = runs.getElement(i);
			Object family = e.getAttributes().getAttribute(BasicElement.FontFamily);
			if (family == null || WebSafeFont.getWebSafeFont(family.toString()) != null)
				continue;
			String f = family.toString().toLowerCase();
			// && binds tighter than ||, so serif means "serif" without "sans", or "times". Mono is
			// tested first, so "DejaVu Sans Mono" gets Courier New.
			WebSafeFont w = f.contains("mono") || f.contains("courier") ? WebSafeFont.COURIER_NEW
					: f.contains("serif") && !f.contains("sans") || f.contains("times") ? WebSafeFont.TIMES_NEW_ROMAN : WebSafeFont.ARIAL;
			getParagraph().addAttribute(BasicElement.FontFamily, w.getFontFamily(), e.getStartOffset(), e.getEndOffset());
		}
		if (hasFancyFills()) {
			Paint p = getFill();
			// A gradient keeps its first colour; any other fancy paint becomes black.
			setFill(p instanceof java.awt.GradientPaint ? ((java.awt.GradientPaint) p).getColor1() : Color.black);
		}
		getParagraph().collapseDataStructure();
		changed();
	}

	// ---- spelling ----

	/**
	 * Checks the words of the text against the spelling dictionary, unless the text's spell check
	 * is turned off; the misspelled words are kept for {@link #getMisspelledRanges()}.
	 */
	public void checkSpelling() {
		List<int[]> ranges = new ArrayList<int[]>();
		// Placeholder text is not checked.
		if (getTextBox().shouldRunSpellcheck() && !isDeleteTextWhenEditingBegins()) {
			String text = getText();
			BreakIterator words = BreakIterator.getWordInstance();
			words.setText(text);
			int start = words.first();
			// The break iterator yields every segment, spaces and punctuation too; segments are
			// never empty.
			for (int end = words.next(); end != BreakIterator.DONE; start = end, end = words.next()) {
				String word = text.substring(start, end);
				// Only segments starting with a letter count as words.
				if (Character.isLetter(word.charAt(0)) && SpellCheck.isMisspelled(word))
					ranges.add(new int[] { start, end });
			}
		}
		// An empty result is stored too, so ranges from an earlier check go away.
		setTransientValue(MISSPELLED, ranges.toArray(new int[ranges.size()][]));
	}

	/** The {start, end} ranges of the words the last spell check found misspelled. */
	public int[][] getMisspelledRanges() {
		int[][] r = (int[][]) getTransientValue(MISSPELLED);
		return r == null ? new int[0][] : r.clone();
	}

	// ---- layout ----

	/** The height of the text laid out at the box's width, plus the insets. */
	public double getPreferredHeight() {
		// The layout width is kept at least 1 so a box narrower than its insets still lays out.
		double w = Math.max(1, getUntransformedBounds().getWidth() - INSETS.left - INSETS.right);
		return getTextBox().getHeight(FRC, w) + INSETS.top + INSETS.bottom;
	}

	/** Sets the bounds; outside a table the height then follows the text. */
	public void setUntransformedBounds(Rectangle2D r) {
		super.setUntransformedBounds(r);
		fitHeight();
	}

	private void fitHeight() {
		DocumentNode p = getParent();
		// A table sizes its own cells. The null check covers calls made before the constructor has
		// set the text box.
		if (p instanceof VisualTable || getValue(TEXT_BOX_KEY) == null)
			return;
		Rectangle2D r = getUntransformedBounds();
		double h = getPreferredHeight();
		if (p instanceof VisualScrollPane)
			h = Math.max(h, ((VisualScrollPane) p).getViewport().getHeight());
		// The tolerance keeps rounding differences from setting the bounds again.
		if (Math.abs(h - r.getHeight()) > 1e-6)
			super.setUntransformedBounds(new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), h));
	}

	private void changed() {
		fitHeight();
		setDirty(true);
		// The scroll pane lays out again because the box's height may have changed.
		if (getParent() instanceof VisualScrollPane)
			((VisualScrollPane) getParent()).layoutContents();
	}

	/**
	 * This text as a shape (the outlines of its letters) filled with the text's paint, for pictures
	 * made of text; the shape has the box's place and transform.
	 */
	public VisualMember toShape() {
		Rectangle2D inner = getInnerBounds();
		Paragraph p = getParagraph();
		GeneralPath path = new GeneralPath();
		String text = p.getText();
		float y = (float) inner.getY(), width = (float) inner.getWidth();
		int start = 0;
		// The <= lets a trailing newline, or empty text, give a last empty line: "a\n" makes the
		// line "a" and then a blank line.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1)
				end = text.length();
			if (end == start) {
				// A blank line is 1.2 times its font size tall: 10 pt gives 12.
				y += BasicElement.getFont(p.getAttributes(start)).getSize2D() * 1.2f;
			} else {
				AttributedString as = new AttributedString(text.substring(start, end));
				ParagraphElement runs = p.getElement();
				for (int i = 0; i < runs.getElementCount(); i++) {
					BasicElement e = runs.getElement(i);
					// Run offsets count from the start of the whole text, so they are clipped to
					// this line and shifted to start at 0.
					int s = Math.max(e.getStartOffset(), start), t = Math.min(e.getEndOffset(), end);
					if (s < t)
						as.addAttribute(TextAttribute.FONT, BasicElement.getFont(e.getAttributes()), s - start, t - start);
				}
				LineBreakMeasurer m = new LineBreakMeasurer(as.getIterator(), FRC);
				// The measurer's position counts from the start of this line, not of the text.
				while (m.getPosition() < end - start) {
					TextLayout layout = m.nextLayout(width);
					float slack = width - layout.getVisibleAdvance();
					int a = getAlignment();
					// ALIGN_JUSTIFIED takes no offset here, so its lines start at the left edge.
					float x = (float) inner.getX() + (a == StyledTextBox.ALIGN_CENTER ? slack / 2 : a == StyledTextBox.ALIGN_RIGHT ? slack : 0);
					// The baseline lies one ascent below the top of the line; descent and leading
					// come after the glyphs.
					y += layout.getAscent();
					path.append(layout.getOutline(AffineTransform.getTranslateInstance(x, y)), false);
					y += layout.getDescent() + layout.getLeading();
				}
			}
			start = end + 1;
		}
		VisualShape shape = new VisualShape();
		shape.setShape(path, false);
		shape.setFill(getFill());
		shape.setStrokeActive(false);
		AffineTransform t = getTransform();
		// The transform is copied only when it is not the identity.
		if (!t.isIdentity())
			shape.setTransform(t);
		shape.setName(getName());
		return shape;
	}

	private Rectangle2D getInnerBounds() {
		Rectangle2D r = getUntransformedBounds();
		return new Rectangle2D.Double(r.getX() + INSETS.left, r.getY() + INSETS.top, Math.max(1, r.getWidth() - INSETS.left - INSETS.right),
				Math.max(0, r.getHeight() - INSETS.top - INSETS.bottom));
	}

	// ---- copying ----

	public VisualMember cloneNode() {
		VisualTextBox copy = (VisualTextBox) super.cloneNode();
		// The copy gets its own text box, so editing one does not change the other.
		copy.setValue(TEXT_BOX_KEY, getTextBox().clone());
		return copy;
	}

	/** Takes the saved state, with a text of its own (not shared with the saved node). */
	public void revertTo(DocumentNode saved) {
		super.revertTo(saved);
		// The reverted node takes a clone so it does not share the saved node's text box.
		setValue(TEXT_BOX_KEY, getTextBox().clone());
	}

	// ---- painting ----

	public void paint(float tick, Graphics2D g, boolean topLeft) {
		// Only a name box is skipped, and only when the hint asks for that.
		if (VALUE_INCLUDE_NAME_TEXT_BOX_FALSE.equals(g.getRenderingHint(KEY_INCLUDE_NAME_TEXT_BOX))
				&& Boolean.TRUE.equals(getValue(NAME_TEXT_BOX_KEY)))
			return;
		super.paint(tick, g, topLeft);
	}

	protected void paintContents(Graphics2D g, float tick) {
		Rectangle2D r = getUntransformedBounds();
		if (isBackgroundFillActive()) {
			g.setPaint(getBackgroundFill());
			g.fill(r);
		}
		Rectangle2D inner = getInnerBounds();
		StyledTextBox tb = getTextBox();
		// Measured with the graphics' render context, which may differ from the one fitHeight
		// used.
		double h = tb.getHeight(g.getFontRenderContext(), inner.getWidth());
		double y = inner.getY();
		int v = getVerticalAlignment();
		// Centred: inner height 100 and text height 40 move the text down 30. Text taller than the
		// box gives a negative offset, so it rises above the top.
		if (v == SwingConstants.CENTER)
			y += (inner.getHeight() - h) / 2;
		else if (v == SwingConstants.BOTTOM)
			y += inner.getHeight() - h;
		tb.setBounds(new Rectangle2D.Double(inner.getX(), y, inner.getWidth(), h));
		Paint fill = (Paint) getValue(FILL_KEY);
		// No fancy fill: the text paints in its own colours.
		if (fill == null) {
			tb.paint(g);
			return;
		}
		// Fancy fills: the text is drawn as a mask that the paint fills.
		int x0 = (int) Math.floor(r.getX()), y0 = (int) Math.floor(r.getY());
		int w = (int) Math.ceil(r.getMaxX()) - x0, hh = (int) Math.ceil(r.getMaxY()) - y0;
		// The mask resolution follows the device scale: at 2x zoom the determinant is 4 and k is
		// 2, so a 100x50 box gets a 200x100 mask. k is never below 1.
		double k = Math.max(1, Math.sqrt(Math.abs(g.getTransform().getDeterminant())));
		int iw = (int) Math.ceil(w * k), ih = (int) Math.ceil(hh * k);
		// Empty bounds give no mask and nothing is drawn.
		if (iw <= 0 || ih <= 0)
			return;
		BufferedImage mask = new BufferedImage(iw, ih, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = mask.createGraphics();
		g2.setRenderingHints(qualityHints);
		g2.scale(k, k);
		g2.translate(-x0, -y0);
		tb.paint(g2);
		// SrcIn keeps the paint only where the text left alpha, so the paint takes the letters'
		// shape.
		g2.setComposite(AlphaComposite.SrcIn);
		g2.setPaint(fill);
		g2.fill(r);
		g2.dispose();
		// The mask goes back over the whole-pixel bounds in user space, undoing the scale k.
		drawImage(g, mask, new Rectangle2D.Double(x0, y0, w, hh), null);
	}
}

/*
 * Converts a Swing HTMLDocument into a VisualTextBox holding one Paragraph. The p elements found
 * by a depth-first search are concatenated into that paragraph, and their attributes and those of
 * content elements are mapped by filterSupportedAttributes onto the text model's keys and applied
 * over offset ranges. The first align attribute met sets the box's alignment, and trailing line
 * breaks and spaces are trimmed from the text.
 */
package com.t4l.wixie;

import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

/**
 * HTMLDocUtils
 *
 */
public class HTMLDocUtils
{
	/**
	 * convertToVisualTextBox
	 *
	 * @param doc HTMLDocument
	 * @param primaryFormat Hashtable
	 */
	public static VisualTextBox convertToVisualTextBox(HTMLDocument doc,
		java.util.Hashtable<String, Object> primaryFormat)
	{
		Element root = doc.getDefaultRootElement();

		VisualTextBox vtb = null;
		Paragraph paragraph = null;
		String textAlignment = null;

		try
		{
			//walk the tree of html elements ...
			Vector paragraphs = findElements(root, "p", null);
			for (Enumeration e = paragraphs.elements(); e.hasMoreElements();)
			{
				Element p = (Element)e.nextElement();

				final int pStart = p.getStartOffset();
				final int pEnd = p.getEndOffset();
				final String text = doc.getText(pStart, pEnd - pStart);
				AttributeSet pAttribs = p.getAttributes();
				// Only the first align value found, whether on a paragraph or a content element,
				// is kept.
				if (textAlignment == null &&
					pAttribs.getAttribute(HTML.Attribute.ALIGN) != null)
				{
					textAlignment = pAttribs.getAttribute(HTML.Attribute.ALIGN).
						toString();
				}

				pAttribs = filterSupportedAttributes(pAttribs);

				int start = pStart;
				// A paragraph starting at offset 1 is treated as starting at 0, so its attribute
				// range also covers the first position.
				if (start == 1)
					start = 0;

				if (paragraph == null)
				{
					// The first paragraph creates the result; later ones append their text and add
					// their attributes over their own document offsets.
					paragraph = new Paragraph(text);
					paragraph.setAttributes(pAttribs, start, pEnd);
				}
				else
				{
					//a paragraph may have contents
					paragraph.setText(paragraph.getText() + text);

					for (Enumeration en = pAttribs.getAttributeNames();
						en.hasMoreElements(); )
					{
						Object key = en.nextElement();
						Object value = pAttribs.getAttribute(key);

						paragraph.addAttribute(key, value, start, pEnd);
					}
				}

				//walk the content elements...
				Vector contents = findElements(root, "content", null);
				for (Enumeration en = contents.elements(); en.hasMoreElements(); )
				{
					Element c = (Element)en.nextElement();
					final int cStart = c.getStartOffset() - 1;
					final int cEnd = c.getEndOffset();

					AttributeSet cAttribs = c.getAttributes();

					if (textAlignment == null &&
						cAttribs.getAttribute(HTML.Attribute.ALIGN) != null)
					{
						textAlignment = cAttribs.getAttribute(HTML.Attribute.
							ALIGN).toString();
					}

					cAttribs = filterSupportedAttributes(cAttribs);

					for (Enumeration sub = cAttribs.getAttributeNames();
						sub.hasMoreElements(); )
					{
						Object key = sub.nextElement();
						Object value = cAttribs.getAttribute(key);

						paragraph.addAttribute(key, value, cStart, cEnd);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, such as an offset rejected by getText, is printed and the box is still
			// built from what was gathered.
			e.printStackTrace();
		}

		vtb = new VisualTextBox();

		if (textAlignment != null)
		{
			// 0 = left, 1 = centered, 2 = right, 3 = justified
			int alignment = 1;
			if (textAlignment.equals("left"))
				alignment = 0;
			else if (textAlignment.equals("right"))
				alignment = 2;
			else if (textAlignment.equals("center"))
				alignment = 1;
			else if (textAlignment.equals("justified"))
				alignment = 3;

			vtb.setAlignment(alignment);
		}
		// With no p element found, the box is returned without text, though it may still carry an
		// alignment.
		if (paragraph != null)
		{
			String str = paragraph.getText();
			int end = str.length();
			// Walks back from the end past newlines, carriage returns and space characters; for
			// "Hi\n \n" end drops from 5 to 2.
			for (int i = end; i > 0; --i)
			{
				char c = str.charAt(i - 1);
				int cp = str.codePointAt(i - 1);

				if (c != '\n' && c != '\r' && Character.isSpaceChar(cp) == false)
					break;
				--end;
			}

			if (end != paragraph.getLength())
			{
				paragraph.delete(end, paragraph.getLength());
			}

			vtb.getTextBox().setParagraph(paragraph);
		}


		return vtb;
	}

	private static AttributeSet filterSupportedAttributes(AttributeSet set)
	{
		if (set instanceof MutableAttributeSet == false)
		{
			set = new SimpleAttributeSet(set);
		}
		SimpleAttributeSet filtered = new SimpleAttributeSet();

		for (Enumeration em = set.getAttributeNames(); em.hasMoreElements(); )
		{
			Object key = em.nextElement();
			Object value = set.getAttribute(key);

			String name = key.toString();

			// CSS names are mapped to the text model's keys; other keys pass through unchanged and
			// survive only if BasicElement supports them.
			if (name.equals("color"))
			{
				key = BasicElement.Foreground;
				String v = value.toString();
				if (v.indexOf("#") == 0)
					v = v.substring(1);
				if (v.length() > 6)
				{
					// Only the last six hex digits are kept, so "#FF00FF00" becomes "00FF00" and
					// decodes to green.
					v = v.substring(v.length() - 6);
				}
				// A color that is not in hex, such as "red", is dropped.
				try
				{
					value = Color.decode("#" + v);
				}
				catch (NumberFormatException e)
				{
					value = null;
				}
			}
			else if (name.equals("font-family"))
			{
				key = BasicElement.FontFamily;
				java.awt.Font f = com.t4l.awt.FontUtilities.findFont(value.
					toString());
				value = f.getFamily();
			}
			else if (name.equals("font-size"))
			{
				key = BasicElement.FontSize;
				// A size in points or pixels keeps its number, as in "12pt"; a size that is no
				// whole number, such as "large", is dropped.
				try
				{
					value = Integer.parseInt(value.toString().replaceFirst("(pt|px)$", ""));
				}
				catch (NumberFormatException e)
				{
					value = null;
				}
			}
			else if (name.equals("font-weight"))
			{
				key = BasicElement.Bold;
				// Only the exact word sets the flag; any other value, such as "700", gives false.
				if (value.toString().equals("bold"))
					value = Boolean.TRUE;
				else
					value = Boolean.FALSE;
			}
			else if (name.equals("text-decoration"))
			{
				key = BasicElement.Underline;
				if (value.toString().equals("underline"))
					value = Boolean.TRUE;
				else
					value = Boolean.FALSE;
			}
			else if (name.equals("font-style"))
			{
				key = BasicElement.Italic;
				if (value.toString().equals("italic"))
					value = Boolean.TRUE;
				else
					value = Boolean.FALSE;
			}

			// A value set to null by a failed conversion is dropped here.
			if (BasicElement.supportsAttribute(key) && value != null)
				filtered.addAttribute(key, value);
		}

		return BasicElement.filter(filtered);
	}

	private static Vector<Element> findElements(Element e, String type, Vector<Element>
		elements)
	{
		// Callers pass null to start a new list; the same vector is returned and passed through
		// every recursive call.
		if (elements == null)
			elements = new Vector();

		String name = e.getName();
		// A matching element's children are not searched, so a match nested inside another match
		// is not collected.
		if (name.equals(type))
		{
			// Every match is appended, so the elements stay in document order.
			elements.add(e);
			return elements;
		}

		int count = e.getElementCount();
		for (int i = 0; i < count; ++i)
		{
			elements = findElements(e.getElement(i), type, elements);
		}

		return elements;
	}
}

package com.t4l.text;

import java.util.ArrayList;
import java.util.List;

/**
 * The runs of a {@link Paragraph} at the time it was asked for them, in order.
 */
public class ParagraphElement {
	private final List<BasicElement> elements;

	ParagraphElement(List<BasicElement> elements) {
		// Copies the list, so later changes to the paragraph's runs leave this element as it was.
		this.elements = new ArrayList<BasicElement>(elements);
	}

	public int getElementCount() {
		return elements.size();
	}

	public BasicElement getElement(int index) {
		return elements.get(index);
	}
}

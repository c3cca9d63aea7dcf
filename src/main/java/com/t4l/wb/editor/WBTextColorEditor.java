/*
 * Decides which selected nodes the text color fill applies to, and gives the superclass the text
 * boxes to recolor. accepts recurses through groups, unwraps a bubble to its second child and a
 * scroll pane to its first child, and takes only text boxes whose parent group is absent or not a
 * button. getFillableSelection gathers text boxes from the current selection through
 * VisualMemberUtils.
 */
package com.t4l.wb.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.gui.BasicFillableEditor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.swing.ColorWell;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.util.Locale;
import java.util.Vector;

public class WBTextColorEditor extends BasicFillableEditor {
	public WBTextColorEditor(ApplicationFrame f) {
		super(f, false);
	}

	public LocalizedLabel getFillLabel() {
		return label;
	}

	public ColorWell[] getColorWell() {
		return super.getColorWell();
	}

	public boolean acceptsObject(DocumentNode obj) {
		return accepts(obj);
	}

	/** Accepts text boxes (also inside bubbles, scroll panes and groups) that are not part of a button. */
	public static boolean accepts(DocumentNode obj) {
		if(obj instanceof VisualGroup) {
			// A group passes only if every child passes; an empty group passes because the loop
			// never runs.
			for(int a = 0; a < obj.getChildCount(); a++) if(!accepts(obj.getChildAt(a))) return false;
			return true;
		}

		// The bubble is unwrapped to child index 1 before the scroll-pane test, so a bubble that
		// holds a scroll pane reaches its text box through both steps.
		if(obj instanceof VisualBubble) obj = obj.getChildAt(1);
		if(obj instanceof VisualScrollPane) obj = obj.getChildAt(0);

		if(obj instanceof VisualTextBox) {
			VisualGroup g = ((VisualTextBox)obj).getParentGroup(obj);
			// A text box with no parent group is accepted.
			return (g == null) || !g.isButton();
		}
		return false;
	}

	public boolean shouldShow() {
		return acceptsLeafNodesInSelection(true);
	}

	/** Return the fillable object in the current selection. */
	public DocumentNode[] getFillableSelection() {
		DocumentNode[] nodes = getSelectionModel().getSelection();
		Vector processed = new Vector();

		VisualMemberUtils.getTextBoxes(nodes, processed);
		return (DocumentNode[])(DocumentNode[])processed.toArray(new DocumentNode[processed.size()]);
	}

	public java.lang.String getFillLabelText() {
		// The default strings are switched to the JVM default locale before the lookup, so the
		// label follows Locale.getDefault() at the time of the call.
		Strings.getDefaultStrings().setLocale(Locale.getDefault());
		String text = Strings.Get("textColorLabel");
		return text;
	}

	public boolean isFillRequired() {
		return true;
	}
}

/*
 * Builds toggle buttons for five text styles and four alignments, plus check-box menu items for
 * the first three styles, and turns each click into an undoable action on the text boxes of the
 * selection. One shared listener maps the event source back to its index in the parallel STYLES
 * and ALIGNMENTS arrays. setStyle builds an attribute set that perform wraps in a SetFontAction,
 * and setAlignment wraps the alignment in a SetAlignmentAction. updateComponents copies the first
 * text box's state into the controls, raising the adjusting counter so that its setSelected calls
 * do not fire new actions.
 */
package com.t4l.editor.gui;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.StyledTextBox;
import com.t4l.awt.action.SetFontAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.text.BasicElement;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetAlignmentAction;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * The style of the selected text (bold, italic, underlined, and where enabled subscript and
 * superscript) and its alignment (left, centred, right or justified).
 */
public class BasicTextStyleEditor extends Editor {
	/** Whether new editors offer subscript and superscript, unless their subclass says otherwise. */
	public static boolean includeSubscriptDefault = true, includeSuperscriptDefault = true;

	/**
	 * Index i of STYLES matches index i of STYLE_NAMES, which names the icon, tip key and menu
	 * key. updateComponents counts on bold and italic sitting at 0 and 1, and on subscript and
	 * superscript sitting at 3 and 4.
	 */
	private static final Object[] STYLES = { BasicElement.Bold, BasicElement.Italic, BasicElement.Underline, BasicElement.Subscript,
			BasicElement.Superscript };
	private static final String[] STYLE_NAMES = { "bold", "italic", "underline", "subscript", "superscript" };
	/**
	 * Kept parallel to ALIGNMENT_NAMES in the same way, so button i applies ALIGNMENTS[i].
	 */
	private static final int[] ALIGNMENTS = { StyledTextBox.ALIGN_LEFT, StyledTextBox.ALIGN_CENTER, StyledTextBox.ALIGN_RIGHT,
			StyledTextBox.ALIGN_JUSTIFIED };
	private static final String[] ALIGNMENT_NAMES = { "left", "center", "right", "justified" };

	/**
	 * Read from the static defaults when each editor is built, so a later change to the defaults
	 * reaches only editors created after it.
	 */
	private final boolean includeSubscript = includeSubscriptDefault, includeSuperscript = includeSuperscriptDefault;
	private final LocalizedLabel styleLabel = new LocalizedLabel("BasicTextStyleEditor.styleLabel");
	private final LocalizedLabel alignmentLabel = new LocalizedLabel("BasicTextStyleEditor.alignmentLabel");
	private final JToolBar styleToolbar = new JToolBar(), alignmentToolbar = new JToolBar();
	private final LocalizedToggleButton[] styleButtons = new LocalizedToggleButton[STYLES.length];
	private final LocalizedToggleButton[] alignmentButtons = new LocalizedToggleButton[ALIGNMENTS.length];
	/**
	 * There are menu items only for the first three styles: bold, italic and underline. The
	 * listener and updateComponents test i < menuItems.length to skip the rest.
	 */
	private final LocalizedCheckBoxMenuItem[] menuItems = new LocalizedCheckBoxMenuItem[3];
	/**
	 * Above zero while updateComponents is setting the controls. The listener ignores events in
	 * that time, so a refresh never turns into an action.
	 */
	private int adjusting = 0;

	public BasicTextStyleEditor(ApplicationFrame<?> frame) {
		super(frame);
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0)
					return;
				for (int i = 0; i < STYLES.length; i++) {
					// A style button or its menu item passes its own selected state as the new
					// value. Swing flips a toggle's state before it fires, so clicking an already
					// selected Bold turns bold off.
					if (e.getSource() == styleButtons[i] || (i < menuItems.length && e.getSource() == menuItems[i]))
						setStyle(STYLES[i], ((AbstractButton) e.getSource()).isSelected());
				}
				for (int i = 0; i < ALIGNMENTS.length; i++) {
					if (e.getSource() == alignmentButtons[i])
						setAlignment(ALIGNMENTS[i]);
				}
			}
		};
		for (JToolBar t : new JToolBar[] { styleToolbar, alignmentToolbar }) {
			t.setFloatable(false);
			t.setOpaque(false);
		}
		for (int i = 0; i < STYLES.length; i++) {
			// For example, index 0 gives the icon editor/gui/resources/style_bold.png and the tip
			// key BasicTextStyleEditor.style_bold.
			styleButtons[i] = button("style_" + STYLE_NAMES[i], l);
			styleToolbar.add(styleButtons[i]);
			if (i < menuItems.length) {
				menuItems[i] = new LocalizedCheckBoxMenuItem("BasicTextStyleEditor.style_" + STYLE_NAMES[i]);
				menuItems[i].addActionListener(l);
			}
		}
		// Only the alignment buttons share a group, so at most one of them shows as selected.
		// Style buttons stay ungrouped because several styles can combine.
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < ALIGNMENTS.length; i++) {
			alignmentButtons[i] = button("align_" + ALIGNMENT_NAMES[i], l);
			group.add(alignmentButtons[i]);
			alignmentToolbar.add(alignmentButtons[i]);
		}
	}

	private static LocalizedToggleButton button(String name, ActionListener l) {
		LocalizedToggleButton b = new LocalizedToggleButton(Tech4Learning.getIcon("editor/gui/resources/" + name + ".png"));
		b.setToolTipText(new LocalizedString.Basic("BasicTextStyleEditor." + name));
		b.addActionListener(l);
		return b;
	}

	public LocalizedLabel getStyleLabel() {
		return styleLabel;
	}

	public JToolBar getStyleToolbar() {
		return styleToolbar;
	}

	public LocalizedLabel getAlignmentLabel() {
		return alignmentLabel;
	}

	public JToolBar getAlignmentToolbar() {
		return alignmentToolbar;
	}

	/** Whether the alignment buttons get a row of their own, rather than follow the style buttons. */
	protected boolean isAlignmentOnSeparateRow() {
		return true;
	}

	/** Text runs keep no strike-through, so none is offered. */
	public boolean isStrikeThroughEnabled() {
		return false;
	}

	public boolean isSubscriptEnabled() {
		return includeSubscript;
	}

	public boolean isSuperscriptEnabled() {
		return includeSuperscript;
	}

	public JComponent[][] getComponents() {
		// Each inner array is one row of controls. If a subclass returns false here, both toolbars
		// share one left-aligned panel behind the style label, and the alignment label is not
		// used.
		if (isAlignmentOnSeparateRow())
			return new JComponent[][] { { styleLabel, styleToolbar }, { alignmentLabel, alignmentToolbar } };
		JPanel both = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
		both.setOpaque(false);
		both.add(styleToolbar);
		both.add(alignmentToolbar);
		return new JComponent[][] { { styleLabel, both } };
	}

	public UpdateModel createUpdateModel() {
		// The update model is given the two action classes this editor performs.
		return new DefaultUpdateModel(this, new Class[] { SetFontAction.class, SetAlignmentAction.class });
	}

	/** Text boxes, and the text of bubbles and scroll panes. */
	public boolean acceptsObject(DocumentNode obj) {
		return VisualMemberUtils.isTextOrTextBubble(obj);
	}

	/** The texts styled: the text boxes of the selection. */
	@SuppressWarnings("unchecked")
	public HasText[] getHasTexts() {
		Vector<HasText> v = new Vector<HasText>();
		VisualMemberUtils.getTextBoxes(getSelection(), v);
		return v.toArray(new HasText[v.size()]);
	}

	/** The font of the first text styled, or null. */
	public Font getSelectedFont() {
		HasText[] t = getHasTexts();
		return t.length == 0 ? null : t[0].getFont();
	}

	private VisualTextBox[] getTextBoxes() {
		List<VisualTextBox> list = new ArrayList<VisualTextBox>();
		for (HasText t : getHasTexts()) {
			// Only texts that are VisualMembers holding a text box are kept, so this list can be
			// shorter than the one from getHasTexts.
			VisualTextBox b = t instanceof VisualMember ? VisualMemberUtils.getTextBox((VisualMember) t) : null;
			if (b != null)
				list.add(b);
		}
		return list.toArray(new VisualTextBox[list.size()]);
	}

	public void updateComponents() {
		VisualTextBox[] boxes = getTextBoxes();
		// With no text box, the empty attribute set leaves every style off, apart from the font
		// fallback below.
		AttributeSet a = boxes.length == 0 ? new SimpleAttributeSet() : boxes[0].getAttributes();
		Font f = getSelectedFont();
		adjusting++;
		try {
			for (int i = 0; i < STYLES.length; i++) {
				boolean on = Boolean.TRUE.equals(a.getAttribute(STYLES[i]));
				// When texts were found but none gave a VisualTextBox, bold and italic (indices 0
				// and 1) come from the first text's font instead.
				if (f != null && boxes.length == 0 && i < 2)
					on = i == 0 ? f.isBold() : f.isItalic();
				styleButtons[i].setSelected(on);
				if (i < menuItems.length)
					menuItems[i].setSelected(on);
			}
			// Indices 3 and 4 are subscript and superscript. A disabled one is hidden but stays in
			// the toolbar, so the indices do not shift.
			styleButtons[3].setVisible(isSubscriptEnabled());
			styleButtons[4].setVisible(isSuperscriptEnabled());
			// Only the first box's alignment is shown. With no boxes, all four buttons are left
			// unselected.
			for (int i = 0; i < ALIGNMENTS.length; i++)
				alignmentButtons[i].setSelected(boxes.length > 0 && boxes[0].getAlignment() == ALIGNMENTS[i]);
		} finally {
			adjusting--;
		}
	}

	public void updateObjectMenu(JMenu objectMenu) {
		// Refreshed first so the check marks match the current selection before the items are
		// shown.
		updateComponents();
		// A separator is added only when the menu already has items, so an empty menu does not
		// start with one.
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		for (LocalizedCheckBoxMenuItem item : menuItems)
			objectMenu.add(item);
	}

	/** Turns a style (BasicElement.Bold, Italic, Underline, Subscript, Superscript) on or off for the selected text. */
	public void setStyle(Object style, boolean on) {
		SimpleAttributeSet set = new SimpleAttributeSet();
		set.addAttribute(style, Boolean.valueOf(on));
		// Subscript and superscript exclude each other. Turning one on also sets the other to
		// false in the same set, so both changes go into one action. Turning either one off
		// touches only that style.
		if (on && style == BasicElement.Subscript)
			set.addAttribute(BasicElement.Superscript, Boolean.FALSE);
		if (on && style == BasicElement.Superscript)
			set.addAttribute(BasicElement.Subscript, Boolean.FALSE);
		perform(set);
	}

	private void perform(AttributeSet set) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualTextBox[] boxes = getTextBoxes();
		// Does nothing when there is no document editor or no text box. A LockedException is
		// passed to ErrorManager rather than thrown.
		if (docEditor == null || boxes.length == 0)
			return;
		try {
			Action action = new SetFontAction(docEditor.getActionManager().newActionContext(), boxes, set, null, eventKey);
			// The same nodes are selected once the action is done.
			action.setSelectionAfterAction(getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/** Aligns the selected text: StyledTextBox.ALIGN_LEFT, ALIGN_CENTER, ALIGN_RIGHT or ALIGN_JUSTIFIED. */
	public void setAlignment(int alignment) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualTextBox[] boxes = getTextBoxes();
		// Works the same way as perform: it stops early with no document editor or no boxes, and
		// it logs a LockedException.
		if (docEditor == null || boxes.length == 0)
			return;
		try {
			Action action = new SetAlignmentAction(docEditor.getActionManager().newActionContext(), boxes, alignment);
			action.setSelectionAfterAction(getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/**
	 * Shortcuts for callers that want a fixed alignment without going through the buttons.
	 */
	public void setLeftAlignment() {
		setAlignment(StyledTextBox.ALIGN_LEFT);
	}

	public void setCenterAlignment() {
		setAlignment(StyledTextBox.ALIGN_CENTER);
	}

	public void setRightAlignment() {
		setAlignment(StyledTextBox.ALIGN_RIGHT);
	}
}

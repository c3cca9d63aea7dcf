package com.t4l.editor.gui;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.FontList;
import com.t4l.awt.action.SetFontAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.html.WebSafeFont;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedSpinner;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.FontComboBox;
import com.t4l.swing.LabeledSlider;
import com.t4l.text.BasicElement;
import com.t4l.text.HasText;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.text.TextRules;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.SimpleAttributeSet;

/**
 * The font of the selected text: its family from a list of fonts, and its size from a slider, a
 * spinner, and (where included) buttons making it a step bigger or smaller. Bold, italic and
 * underline toggle from the keyboard.
 */
public class BasicFontEditor extends Editor {
	private final boolean includeSpinner, includeSizeButtons;
	private final LocalizedLabel fontLabel = new LocalizedLabel("BasicFontEditor.fontLabel");
	private final LocalizedLabel sizeLabel = new LocalizedLabel("BasicFontEditor.sizeLabel");
	protected final FontComboBox comboBox;
	protected final LabeledSlider slider;
	private final LocalizedSpinner sizeSpinner;
	private final LocalizedButton biggerButton = new LocalizedButton(new LocalizedString.Basic("BasicFontEditor.bigger"), null);
	private final LocalizedButton smallerButton = new LocalizedButton(new LocalizedString.Basic("BasicFontEditor.smaller"), null);
	private int adjusting = 0;

	/**
	 * @param includeSpinner whether a spinner shows the size beside the slider
	 * @param includeSizeButtons whether buttons make the size a step bigger or smaller
	 */
	public BasicFontEditor(ApplicationFrame<?> frame, boolean includeSpinner, boolean includeSizeButtons) {
		super(frame);
		this.includeSpinner = includeSpinner;
		this.includeSizeButtons = includeSizeButtons;
		comboBox = createFontComboBox();
		slider = getLabeledSlider();
		// The spinner holds whole sizes between the text rules' bounds, rounded, and starts at 12
		// until a text is selected.
		sizeSpinner = new LocalizedSpinner(new SpinnerNumberModel(12, Math.round(TextRules.getFontMin()), Math.round(TextRules.getFontMax()), 1),
				"BasicFontEditor.sizeTip");
		for (LocalizedButton b : new LocalizedButton[] { biggerButton, smallerButton }) {
			// With the default size of 14, each button is 22 by 18 pixels.
			Dimension d = new Dimension(getBigButtonSize() + 8, getBigButtonSize() + 4);
			b.setPreferredSize(d);
			b.setToolTipText(b == biggerButton ? "BasicFontEditor.biggerTip" : "BasicFontEditor.smallerTip");
		}
		comboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object family = comboBox.getSelectedItem();
				// Only a family name is applied; the null selected when no text is selected is
				// skipped, as is any change made by updateComponents.
				if (adjusting == 0 && family instanceof String)
					setFontFamily(getHasTexts(), (String) family, eventKey, false);
			}
		});
		ChangeListener sizeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting > 0)
					return;
				// Only a slider drag is buffered, so its steps undo as one; a spinner step is its
				// own change.
				float size = e.getSource() == slider ? slider.getValue() : ((Number) sizeSpinner.getValue()).floatValue();
				changeSize(size, e.getSource() == slider);
			}
		};
		slider.addChangeListener(sizeListener);
		sizeSpinner.addChangeListener(sizeListener);
		installListeners(slider, EnumSet.of(ComponentListenerType.EVENT_KEY, ComponentListenerType.ACTION_BUFFERING));
		installEventKeyListeners(sizeSpinner);
		ActionListener buttons = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Font f = getSelectedFont();
				// A step is 2 from the first text's size, kept within the rules by changeSize: 12
				// becomes 14 or 10.
				if (f != null)
					changeSize(f.getSize2D() + (e.getSource() == biggerButton ? 2 : -2), false);
			}
		};
		biggerButton.addActionListener(buttons);
		smallerButton.addActionListener(buttons);
	}

	/** The list of fonts offered. */
	protected FontComboBox createFontComboBox() {
		// Recent fonts are listed before the basic ones.
		return new FontComboBox("fontEditor.SelectFontTip", new FontList[] { FontList.recentFontList, FontList.basicFontList });
	}

	/** The size slider, over the sizes the text rules allow. */
	protected LabeledSlider getLabeledSlider() {
		return new LabeledSlider(TextRules.getFontMin(), TextRules.getFontMax(), false);
	}

	/** The side of the bigger and smaller buttons' icons, in pixels. */
	protected int getBigButtonSize() {
		return 14;
	}

	public LocalizedLabel getFontLabel() {
		return fontLabel;
	}

	public FontComboBox getFontComboBox() {
		return comboBox;
	}

	public LocalizedLabel getSizeLabel() {
		return sizeLabel;
	}

	public LabeledSlider getSizeSlider() {
		return slider;
	}

	public LocalizedSpinner getSizeSpinner() {
		return sizeSpinner;
	}

	public JComponent[][] getComponents() {
		List<JComponent[]> rows = new ArrayList<JComponent[]>();
		rows.add(new JComponent[] { fontLabel, comboBox });
		rows.add(includeSpinner ? new JComponent[] { sizeLabel, slider, sizeSpinner } : new JComponent[] { sizeLabel, slider });
		// The null leaves the first column empty, so the buttons sit under the slider.
		if (includeSizeButtons)
			rows.add(new JComponent[] { null, createPanel(smallerButton, biggerButton) });
		return rows.toArray(new JComponent[rows.size()][]);
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] { SetFontAction.class, com.t4l.visual.action.SetNetcastAction.class });
	}

	/** Text boxes, and the text of bubbles and scroll panes. */
	public boolean acceptsObject(DocumentNode obj) {
		return VisualMemberUtils.isTextOrTextBubble(obj);
	}

	/** The texts whose font is edited: the text boxes of the selection. */
	@SuppressWarnings("unchecked")
	public HasText[] getHasTexts() {
		Vector<HasText> v = new Vector<HasText>();
		VisualMemberUtils.getTextBoxes(getSelection(), v);
		return v.toArray(new HasText[v.size()]);
	}

	/** The font of the first text edited, or null. */
	public Font getSelectedFont() {
		HasText[] t = getHasTexts();
		return t.length == 0 ? null : t[0].getFont();
	}

	public void updateComponents() {
		Font f = getSelectedFont();
		// Counted rather than flagged, and undone in finally, so the listeners skip the events
		// fired while the controls are set.
		adjusting++;
		try {
			comboBox.setSelectedItem(f == null ? null : f.getFamily());
			if (f != null) {
				slider.setValue(f.getSize2D());
				// The spinner's model holds integers, so the size is rounded: 10.5 shows as 11.
				sizeSpinner.setValue(Integer.valueOf(Math.round(f.getSize2D())));
			}
		} finally {
			adjusting--;
		}
	}

	/** Brings the controls to a new locale. */
	public void updateLocale(Locale locale) {
		updateEditorLocale(locale);
	}

	/** The texts, each once, in their order. */
	public HasText[] removeDuplicates(HasText[] texts) {
		List<HasText> list = new ArrayList<HasText>();
		for (HasText t : texts) {
			// Null texts are dropped and only the first of equal ones is kept, in their order.
			if (t != null && !list.contains(t))
				list.add(t);
		}
		return list.toArray(new HasText[list.size()]);
	}

	/** The texts that are document nodes. */
	public DocumentNode[] convert(HasText[] texts) {
		List<DocumentNode> list = new ArrayList<DocumentNode>();
		for (HasText t : texts) {
			if (t instanceof DocumentNode)
				list.add((DocumentNode) t);
		}
		return list.toArray(new DocumentNode[list.size()]);
	}

	/** Whether a change to the texts is to be made: some are there, and none is locked. */
	protected boolean postEvent(HasText[] texts) {
		DocumentNode[] nodes = convert(texts);
		if (nodes.length == 0)
			return false;
		for (DocumentNode n : nodes) {
			// One locked text blocks the whole change rather than changing only the others.
			if (n.isLocked())
				return false;
		}
		return true;
	}

	/**
	 * Performs the action in the document.
	 * 
	 * @return the action's ID
	 */
	public String execute(DocumentEditor docEditor, Action action) {
		docEditor.getActionManager().perform(action);
		return action.getActionID();
	}

	private void changeSize(float size, boolean bufferLocally) {
		Font f = getSelectedFont();
		// With no text selected nothing happens; otherwise the size is kept within the text rules
		// before it is applied.
		if (f != null)
			setFontSize(getHasTexts(), f.getSize2D(), TextRules.getDefault().constrainFontSize(size), eventKey, bufferLocally);
	}

	/**
	 * Gives the texts the size.
	 * 
	 * @param bufferLocally true while a slider is dragged: the changes until it is let go undo as one
	 * @return the ID of the action made, or null if none was made
	 */
	public String setFontSize(HasText[] texts, float oldSize, float newSize, Object eventKey, boolean bufferLocally) {
		SimpleAttributeSet set = new SimpleAttributeSet();
		// Sizes are stored as whole numbers: 13.6 is set as 14.
		set.addAttribute(BasicElement.FontSize, Integer.valueOf(Math.round(newSize)));
		return setAttributes(removeDuplicates(texts), set, eventKey, bufferLocally);
	}

	/**
	 * Gives the texts the font family, and puts it first among the recent fonts.
	 * 
	 * @param ignoreOutOfTheBox true to use the web-safe font standing for the family, if there is one
	 */
	public void setFontFamily(HasText[] texts, String family, Object eventKey, boolean ignoreOutOfTheBox) {
		if (ignoreOutOfTheBox) {
			WebSafeFont wsf = WebSafeFont.getWebSafeFont(family);
			// Without a web-safe match the family is kept as given.
			if (wsf != null)
				family = wsf.getFontFamily();
		}
		if (family == null)
			return;
		// The family becomes recent and the document's current family before, and whether or not,
		// any text is changed.
		FontList.recentFontList.add(family);
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor != null)
			docEditor.set("currentText.fontFamily", family);
		SimpleAttributeSet set = new SimpleAttributeSet();
		set.addAttribute(BasicElement.FontFamily, family);
		setAttributes(removeDuplicates(texts), set, eventKey, false);
	}

	private String setAttributes(HasText[] texts, SimpleAttributeSet set, Object eventKey, boolean bufferLocally) {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null || !postEvent(texts))
			return null;
		try {
			// Texts that are not document nodes are left out of the action.
			Action action = new SetFontAction(docEditor.getActionManager().newActionContext(), convert(texts), set, null, eventKey);
			action.setBufferedLocally(bufferLocally);
			action.setSelectionAfterAction(getSelection());
			return execute(docEditor, action);
		} catch (LockedException e) {
			ErrorManager.println(e);
			return null;
		}
	}

	private void toggle(Object style) {
		HasText[] texts = getHasTexts();
		// The first text must be a text box, since its attribute decides the value given to every
		// text.
		if (texts.length == 0 || !(texts[0] instanceof VisualTextBox))
			return;
		SimpleAttributeSet set = new SimpleAttributeSet();
		// A missing or false attribute turns the style on; only an explicit true turns it off.
		set.addAttribute(style, Boolean.valueOf(!Boolean.TRUE.equals(((VisualTextBox) texts[0]).getAttributes().getAttribute(style))));
		setAttributes(texts, set, null, false);
	}

	/** Makes the selected text bold, or not bold if the first text is. */
	public void toggleBold() {
		toggle(BasicElement.Bold);
	}

	public void toggleItalic() {
		toggle(BasicElement.Italic);
	}

	public void toggleUnderline() {
		toggle(BasicElement.Underline);
	}
}

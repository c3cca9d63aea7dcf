package com.t4l.editor.gui;

import com.t4l.Tech4Learning;
import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.action.ReplaceAction;
import com.t4l.awt.action.SetBackgroundFillAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.TextBoxEditor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedImageIcon;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.swing.ColorWell;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JToolBar;

/**
 * The kind of the selected text boxes: a plain box, a scrolling box, or a bubble (square, round,
 * cloud or flow), and, where included, the background behind the text. A box changes kind by being
 * replaced with a box of the new kind holding the same text.
 */
public class BasicTextBoxEditor extends Editor {
	/**
	 * The icons load once, when the class loads, and are shared by every editor.
	 */
	public static final LocalizedImageIcon boxIcon = icon("box"), scrollIcon = icon("scroll"), squareIcon = icon("square"),
			circleIcon = icon("circle"), cloudIcon = icon("cloud"), flowIcon = icon("flow");

	/** The kinds the bubble buttons give: bubble type << 8 | tail type. */
	static final int SQUARE = (VisualBubble.RECTANGLE << 8) + VisualBubble.TAIL_WEDGE, CIRCLE = (VisualBubble.OVAL << 8) + VisualBubble.TAIL_WEDGE,
			CLOUD = (VisualBubble.CLOUD << 8) + VisualBubble.TAIL_THOUGHT, FLOW = (VisualBubble.CAPSULE << 8) + VisualBubble.TAIL_NONE;

	private static LocalizedImageIcon icon(String name) {
		return Tech4Learning.getIcon("editor/gui/resources/textbox_" + name + ".png");
	}

	/** Whether text boxes sit in scroll panes (a plain box is a pane without scroll bars). */
	protected final boolean scrollPanes;
	private final boolean includeBackground;
	protected final LocalizedLabel label = new LocalizedLabel("BasicTextBoxEditor.label");
	private final LocalizedToggleButton boxButton = button(boxIcon, "box"), scrollButton = button(scrollIcon, "scroll"),
			squareButton = button(squareIcon, "square"), circleButton = button(circleIcon, "circle"), cloudButton = button(cloudIcon, "cloud"),
			flowButton = button(flowIcon, "flow");
	protected final JToolBar toolbar = new JToolBar();
	private final LocalizedCheckBox backgroundCheckbox = new LocalizedCheckBox("BasicTextBoxEditor.background");
	private final ColorWell backgroundWell = new ColorWell(Color.white);
	/**
	 * This is above zero while updateComponents sets the controls. The listener then ignores the
	 * events those calls fire, so showing the selection never changes the document. It is a
	 * counter so nested updates stay safe.
	 */
	private int adjusting = 0;

	private static LocalizedToggleButton button(LocalizedImageIcon icon, String name) {
		LocalizedToggleButton b = new LocalizedToggleButton(icon);
		b.setToolTipText(new LocalizedString.Basic("TextBoxEditor." + name + ".buttonTip"));
		return b;
	}

	/**
	 * @param scrollPanes whether text boxes sit in scroll panes, so a box may scroll
	 * @param includeBackground whether the background controls are shown
	 */
	public BasicTextBoxEditor(ApplicationFrame<?> frame, boolean scrollPanes, boolean includeBackground) {
		super(frame);
		this.scrollPanes = scrollPanes;
		this.includeBackground = includeBackground;
		toolbar.setFloatable(false);
		toolbar.setOpaque(false);
		ButtonGroup group = new ButtonGroup();
		for (LocalizedToggleButton b : new LocalizedToggleButton[] { boxButton, scrollButton, squareButton, circleButton, cloudButton, flowButton }) {
			// Without scroll panes, the scroll button joins neither the group nor the toolbar. It
			// never shows, though it still gets the listener.
			if (b == scrollButton && !scrollPanes)
				continue;
			group.add(b);
			toolbar.add(b);
		}
		backgroundWell.setToolTipText(Strings.Get("BasicTextBoxEditor.backgroundTip"));
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Events fired while updateComponents sets the buttons, checkbox or well end here.
				if (adjusting > 0)
					return;
				Object src = e.getSource();
				try {
					if (src == boxButton || src == scrollButton)
						doPlainTextBox(src == scrollButton);
					else if (src == squareButton)
						doBubble(SQUARE);
					else if (src == circleButton)
						doBubble(CIRCLE);
					else if (src == cloudButton)
						doBubble(CLOUD);
					else if (src == flowButton)
						doBubble(FLOW);
					else if (src == backgroundCheckbox)
						setBackground(backgroundCheckbox.isSelected() ? backgroundWell.getColor() : null, Boolean.valueOf(backgroundCheckbox.isSelected()));
					else if (src == backgroundWell)
						setBackground(backgroundWell.getColor(), Boolean.TRUE);
				} catch (LockedException x) {
					// On a locked document the error is logged and nothing changes.
					ErrorManager.println(x);
				}
			}
		};
		for (LocalizedToggleButton b : new LocalizedToggleButton[] { boxButton, scrollButton, squareButton, circleButton, cloudButton, flowButton })
			b.addActionListener(l);
		backgroundCheckbox.addActionListener(l);
		backgroundWell.addActionListener(l);
		installEventKeyListeners(backgroundWell);
	}

	public LocalizedLabel getLabel() {
		return label;
	}

	public LocalizedToggleButton getBoxButton() {
		return boxButton;
	}

	public LocalizedToggleButton getScrollButton() {
		return scrollButton;
	}

	public LocalizedToggleButton getSquareBubbleButton() {
		return squareButton;
	}

	public LocalizedCheckBox getBackgroundCheckbox() {
		return backgroundCheckbox;
	}

	public ColorWell getBackgroundColorWell() {
		return backgroundWell;
	}

	public JComponent[][] getComponents() {
		if (!includeBackground)
			return new JComponent[][] { { label, toolbar } };
		return new JComponent[][] { { label, toolbar }, { backgroundCheckbox, backgroundWell } };
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] { ReplaceAction.class, SetBackgroundFillAction.class });
	}

	/** Text boxes, scroll panes of text and bubbles, but not the text of buttons or table cells. */
	public boolean acceptsObject(DocumentNode obj) {
		// Text in a table cell never changes kind, and neither does text whose group is a button.
		if (!VisualMemberUtils.isTextOrTextBubble(obj) || obj.isDescendantOf(VisualTable.class))
			return false;
		VisualGroup g = ((VisualMember) obj).getParentGroup(obj);
		return g == null || !g.isButton();
	}

	/** The node that holds a text and changes kind: the bubble or scroll pane around it, or the text box. */
	static VisualMember getOuter(DocumentNode n) {
		DocumentNode p = n.getParent();
		// A text box in a scroll pane changes kind as its pane. If that pane, or a bare box, sits
		// in a bubble, the bubble is what changes.
		if (n instanceof VisualTextBox && p instanceof VisualScrollPane) {
			n = p;
			p = n.getParent();
		}
		return (VisualMember) (p instanceof VisualBubble ? p : n);
	}

	/** The selected texts, each by the node that changes kind. */
	protected VisualMember[] getOuters() {
		List<VisualMember> list = new ArrayList<VisualMember>();
		for (DocumentNode n : getSelection()) {
			// A bubble and its text may both be selected and give the same outer node. Each outer
			// node is kept once, in the order it was first met.
			if (acceptsObject(n) && !list.contains(getOuter(n)))
				list.add(getOuter(n));
		}
		return list.toArray(new VisualMember[list.size()]);
	}

	/** The kind of a text: TextBoxEditor.TYPE_PLAIN, TYPE_SCROLL_PANE, or a bubble's kind. */
	static int getKind(VisualMember outer) {
		if (outer instanceof VisualBubble)
			return ((VisualBubble) outer).getBubble();
		// A pane without a vertical scroll bar counts as a plain box.
		if (outer instanceof VisualScrollPane && ((VisualScrollPane) outer).isVerticalScrollBarVisible())
			return TextBoxEditor.TYPE_SCROLL_PANE;
		return TextBoxEditor.TYPE_PLAIN;
	}

	private int getLeadKind() {
		VisualMember[] m = getOuters();
		// -1 when nothing is selected, so no kind button matches and all are deselected.
		return m.length == 0 ? -1 : getKind(m[0]);
	}

	/** The bubble type of the first selected text (VisualBubble.RECTANGLE...), or -1 if it is no bubble. */
	public int getBubbleType() {
		int k = getLeadKind();
		// Kinds above TYPE_SCROLL_PANE are bubbles, packed as bubble type << 8 | tail type. For
		// example, kind (2 << 8) + 1 = 513 gives 513 >> 8 = 2 and 513 & 0xff = 1.
		return k > TextBoxEditor.TYPE_SCROLL_PANE ? k >> 8 : -1;
	}

	/** The tail type of the first selected bubble (VisualBubble.TAIL_NONE...), or -1 if it is no bubble. */
	public int getAnchorType() {
		int k = getLeadKind();
		return k > TextBoxEditor.TYPE_SCROLL_PANE ? k & 0xff : -1;
	}

	public void updateComponents() {
		int k = getLeadKind();
		VisualTextBox[] texts = getTextBoxes();
		adjusting++;
		try {
			boxButton.setSelected(k == TextBoxEditor.TYPE_PLAIN);
			scrollButton.setSelected(k == TextBoxEditor.TYPE_SCROLL_PANE);
			squareButton.setSelected(k > 1 && k >> 8 == VisualBubble.RECTANGLE);
			circleButton.setSelected(k > 1 && k >> 8 == VisualBubble.OVAL);
			cloudButton.setSelected(k > 1 && k >> 8 == VisualBubble.CLOUD);
			flowButton.setSelected(k > 1 && k >> 8 == VisualBubble.CAPSULE);
			// The checkbox and the well show the first text box only.
			boolean active = texts.length > 0 && texts[0].isBackgroundFillActive();
			backgroundCheckbox.setSelected(active);
			Paint p = texts.length == 0 ? null : texts[0].getBackgroundFill();
			// Only a plain Color can show in the well. Any other paint leaves the well at its last
			// colour.
			if (p instanceof Color)
				backgroundWell.setColor((Color) p);
		} finally {
			adjusting--;
		}
	}

	/** Brings the controls to a new locale. */
	public void updateLocale(Locale locale) {
		updateEditorLocale(locale);
	}

	@SuppressWarnings("unchecked")
	private VisualTextBox[] getTextBoxes() {
		Vector<VisualTextBox> v = new Vector<VisualTextBox>();
		VisualMemberUtils.getTextBoxes(getOuters(), v);
		return v.toArray(new VisualTextBox[v.size()]);
	}

	/** Makes the selected texts plain boxes, or boxes that scroll. */
	public void doPlainTextBox(boolean scroll) throws LockedException {
		// Without scroll panes, asking for a scrolling box gives a plain one.
		change(scroll && scrollPanes ? TextBoxEditor.TYPE_SCROLL_PANE : TextBoxEditor.TYPE_PLAIN);
	}

	/** Puts the selected texts in bubbles of that bubble type (VisualBubble.RECTANGLE...) and tail type (VisualBubble.TAIL_NONE...). */
	public void doBubbleType(int bubbleType, int anchorType) throws LockedException {
		// anchorType must fit in the low 8 bits, or it spills into the bubble type.
		change((bubbleType << 8) + anchorType);
	}

	private void doBubble(int kind) throws LockedException {
		change(kind);
	}

	/** A new node of the kind holding a copy of the outer node's text, dressed as the outer node was. */
	VisualMember create(VisualMember outer, int kind) {
		VisualTextBox text = (VisualTextBox) VisualMemberUtils.getTextBox(outer).cloneNode();
		VisualScrollPane oldPane = outer instanceof VisualScrollPane ? (VisualScrollPane) outer : null;
		if (kind <= TextBoxEditor.TYPE_SCROLL_PANE) {
			// Without scroll panes, a plain kind is the bare copied text box.
			if (!scrollPanes)
				return text;
			VisualScrollPane pane = VisualScrollPane.create(text, false, kind == TextBoxEditor.TYPE_SCROLL_PANE, null);
			// Only the border of an old scroll pane carries over. A new pane made from a bubble or
			// a bare box keeps its own defaults.
			if (oldPane != null) {
				pane.setStroke(oldPane.getStroke());
				pane.setStrokePaint(oldPane.getStrokePaint());
				pane.setStrokeActive(oldPane.isStrokeActive());
			}
			return pane;
		}
		VisualBubble bubble = VisualBubble.createBubble(text);
		bubble.setBubble(kind);
		// Leaving one bubble for another keeps its fill, border stroke and tail position. A bubble
		// made from a box starts with its defaults.
		if (outer instanceof VisualBubble) {
			VisualBubble old = (VisualBubble) outer;
			bubble.getBubbleBorder().setFill(old.getBubbleBorder().getFill());
			bubble.getBubbleBorder().setStroke(old.getBubbleBorder().getStroke());
			bubble.setBubbleAnchor(old.getBubbleAnchor());
		}
		return bubble;
	}

	/** Gives the selected texts the kind, as one undoable step. */
	protected void change(int kind) throws LockedException {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			return;
		Vector<Action> actions = new Vector<Action>();
		List<DocumentNode> after = new ArrayList<DocumentNode>();
		for (VisualMember outer : getOuters()) {
			// Texts already of the kind are left alone but stay in the selection. Without scroll
			// panes, a plain-kind scroll pane is still replaced, by a bare text box.
			if (getKind(outer) == kind && (scrollPanes || !(outer instanceof VisualScrollPane))) {
				after.add(outer);
				continue;
			}
			VisualMember replacement = create(outer, kind);
			// Each text gets its own ReplaceAction, and execute joins them into one undo step.
			actions.add(new ReplaceAction(docEditor.getActionManager().newActionContext(), outer, replacement));
			after.add(replacement);
		}
		// When nothing changes, no action is performed and no undo step is added.
		if (actions.size() > 0)
			execute(actions, after.toArray(new DocumentNode[after.size()]));
	}

	/**
	 * Performs the actions as one undo step (those after the first join it), each selecting the
	 * nodes given once done.
	 * 
	 * @return the actions performed
	 */
	protected Action[] execute(Vector<Action> actions, DocumentNode[] postSelection) throws LockedException {
		Action[] array = actions.toArray(new Action[actions.size()]);
		for (int i = 0; i < array.length; i++) {
			// Every action carries the same selection, so after the last one the replacements and
			// the untouched texts are selected.
			array[i].setSelectionAfterAction(postSelection);
			// Every action after the first is transparent, so it joins the first as one undo step.
			if (i > 0)
				array[i].setTransparent(true);
			getDocumentEditor().getActionManager().perform(array[i]);
		}
		return array;
	}

	/**
	 * Sets the background behind the selected texts.
	 * 
	 * @param paint the new paint, or null to keep each one's
	 * @param active whether the background shows, or null to leave that alone
	 */
	public void setBackground(Paint paint, Boolean active) throws LockedException {
		DocumentEditor docEditor = getDocumentEditor();
		VisualTextBox[] texts = getTextBoxes();
		if (docEditor == null || texts.length == 0)
			return;
		Vector<Action> actions = new Vector<Action>();
		// When the checkbox is cleared, paint is null: only the fill is turned off, and each text
		// keeps its colour.
		if (paint != null)
			actions.add(new SetBackgroundFillAction(docEditor.getActionManager().newActionContext(), texts, paint, eventKey));
		if (active != null)
			actions.add(new SetBackgroundFillAction(docEditor.getActionManager().newActionContext(), texts, active.booleanValue()));
		// The selection stays as it was, since no nodes are replaced.
		execute(actions, getSelection());
	}
}

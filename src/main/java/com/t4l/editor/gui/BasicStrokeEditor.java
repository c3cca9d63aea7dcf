/*
 * Edits the outline of the selected members: whether it is drawn, its paint, and its stroke. Every
 * control goes through change. If the leading selection is a shape still being drawn, change sets
 * the value directly. Otherwise it builds a StrokeAction on the stroke nodes of the accepted
 * members, where a bubble contributes its border. updateComponents shows the lead node's outline
 * while the adjusting count silences the listeners. StrokeAction.set dispatches on node type. Its
 * doWork records three values per node on the first run, and undoWork writes them back. Successive
 * changes of the same kind to the same nodes merge into one undo step.
 */
package com.t4l.editor.gui;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.HasStroke;
import com.t4l.awt.InspectorGridBagLayout;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedCheckBoxMenuItem;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.ColorWell;
import com.t4l.swing.LabeledSlider;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.TaskDescription;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualBox;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The outline of the selected members: on or off, its colour and width, and in a panel the edit
 * button shows, its width and dashes. A bubble's outline is the outline of its border. While a
 * shape is being drawn (not in the document yet) it is changed directly.
 */
public class BasicStrokeEditor extends Editor {
	/** The dash styles offered: solid, dashed, dotted. */
	static final int SOLID = 0, DASHED = 1, DOTTED = 2;

	/**
	 * includeWidth adds the second row in getComponents. includeDashes adds the dash combo box to
	 * the detailed panel.
	 */
	private final boolean includeWidth, includeDashes;
	protected final LocalizedCheckBox checkbox;
	protected final ColorWell colorWell = new ColorWell(Color.black);
	protected final LocalizedButton editButton = new LocalizedButton("BasicStrokeEditor.edit");
	private final LocalizedLabel widthLabel = new LocalizedLabel("BasicStrokeEditor.widthLabel");
	private final LabeledSlider widthSlider = new LabeledSlider(1, 20, false);
	/**
	 * Lives in the detailed panel and shares widthListener with widthSlider. updateComponents sets
	 * both sliders to the same width.
	 */
	private final LabeledSlider detailedWidthSlider = new LabeledSlider(0, 40, false);
	private final LocalizedComboBox<LocalizedString> dashComboBox = new LocalizedComboBox<LocalizedString>("BasicStrokeEditor.dashTip",
			new LocalizedString[] { new LocalizedString.Basic("BasicStrokeEditor.solid"), new LocalizedString.Basic("BasicStrokeEditor.dashed"),
					new LocalizedString.Basic("BasicStrokeEditor.dotted") });
	private final JPanel detailedPanel = new JPanel(new GridBagLayout());
	/**
	 * Mirrors the checkbox, and both call setStrokeActive.
	 */
	private final LocalizedCheckBoxMenuItem menuItem = new LocalizedCheckBoxMenuItem("BasicStrokeEditor.menuItem");
	/**
	 * Raised while updateComponents writes to the controls. The listeners ignore events while it
	 * is above zero.
	 */
	private int adjusting = 0;

	public BasicStrokeEditor(ApplicationFrame<?> frame) {
		// Each public constructor delegates to the private one, with true for every flag it does
		// not take.
		this(frame, null, true, true, true);
	}

	public BasicStrokeEditor(ApplicationFrame<?> frame, ScrollablePreview.WorkspaceMode[] modes) {
		this(frame, modes, true, true, true);
	}

	/** @param includeDashes whether the dash styles are offered */
	public BasicStrokeEditor(ApplicationFrame<?> frame, boolean includeDashes) {
		this(frame, null, true, includeDashes, true);
	}

	/**
	 * @param includeWidth whether the width slider is shown
	 * @param includeDashes whether the dash styles are offered
	 * @param includeEditButton whether the edit button (and its panel) is shown
	 */
	public BasicStrokeEditor(ApplicationFrame<?> frame, boolean includeWidth, boolean includeDashes, boolean includeEditButton) {
		this(frame, null, includeWidth, includeDashes, includeEditButton);
	}

	private BasicStrokeEditor(ApplicationFrame<?> frame, ScrollablePreview.WorkspaceMode[] modes, boolean includeWidth, boolean includeDashes,
			boolean includeEditButton) {
		super(frame, null, modes);
		this.includeWidth = includeWidth;
		this.includeDashes = includeDashes;
		// The texts come from overridable key methods, so a subclass can relabel the checkbox.
		checkbox = new LocalizedCheckBox(getStrokeLabelKey());
		checkbox.setToolTipText(new LocalizedString.Basic(getCheckboxToolTipKey()));
		colorWell.setToolTipText(Strings.Get("BasicStrokeEditor.colorTip"));
		// Without the edit button it is only hidden; getComponents still returns it in the first
		// row.
		editButton.setVisible(includeEditButton);
		InspectorGridBagLayout layout = new InspectorGridBagLayout(detailedPanel);
		detailedPanel.setOpaque(false);
		layout.addRow(new LocalizedLabel("BasicStrokeEditor.widthLabel"), detailedWidthSlider, true);
		if (includeDashes)
			layout.addRow(new LocalizedLabel("BasicStrokeEditor.dashLabel"), dashComboBox, true);
		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				// Tested before the adjusting guard, so the panel always opens with refreshed
				// values.
				if (src == editButton) {
					updateComponents();
					showSubpanel(detailedPanel, "BasicStrokeEditor.title");
				} else if (adjusting > 0) {
					return;
				} else if (src == checkbox || src == menuItem) {
					// The cast covers both the checkbox and the menu item.
					setStrokeActive(((javax.swing.AbstractButton) src).isSelected());
				} else if (src == colorWell) {
					setStrokePaint(colorWell.getColor());
				} else if (src == dashComboBox) {
					// Keeps the lead's width and changes only the dash. The combo index matches
					// SOLID, DASHED and DOTTED, and -1 falls through to solid in createStroke.
					setStroke(createStroke(getLeadStroke().getLineWidth(), dashComboBox.getSelectedIndex()));
				}
			}
		};
		checkbox.addActionListener(actionListener);
		editButton.addActionListener(actionListener);
		menuItem.addActionListener(actionListener);
		dashComboBox.addActionListener(actionListener);
		colorWell.addActionListener(actionListener);
		ChangeListener widthListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Takes the width from whichever slider moved and keeps the lead's dash style.
				if (adjusting == 0)
					setStroke(createStroke(((LabeledSlider) e.getSource()).getValue(), getDash(getLeadStroke())));
			}
		};
		widthSlider.addChangeListener(widthListener);
		detailedWidthSlider.addChangeListener(widthListener);
		installListeners(widthSlider, EnumSet.of(ComponentListenerType.EVENT_KEY, ComponentListenerType.ACTION_BUFFERING));
		installListeners(detailedWidthSlider, EnumSet.of(ComponentListenerType.EVENT_KEY, ComponentListenerType.ACTION_BUFFERING));
		installEventKeyListeners(colorWell);
	}

	/** The key of the checkbox's text. */
	protected String getStrokeLabelKey() {
		return "BasicStrokeEditor.label";
	}

	/** The key of the checkbox's tooltip. */
	public String getCheckboxToolTipKey() {
		return "BasicStrokeEditor.checkboxTip";
	}

	public JComponent[][] getComponents() {
		List<JComponent[]> rows = new ArrayList<JComponent[]>();
		rows.add(new JComponent[] { checkbox, colorWell, editButton });
		if (includeWidth)
			rows.add(new JComponent[] { widthLabel, widthSlider });
		return rows.toArray(new JComponent[rows.size()][]);
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] { StrokeAction.class });
	}

	/** Members with an outline: shapes, scroll panes, tables, boxes and bubbles. */
	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof HasStroke || obj instanceof VisualBubble;
	}

	public DocumentNode getLeadingSelection() {
		// Reads the leading node straight from the inherited selection model.
		return selectionModel.getLeadingSelection();
	}

	/** The members whose outline is edited: the selected ones this editor accepts. */
	protected VisualMember[] getHasStrokes() {
		List<VisualMember> list = new ArrayList<VisualMember>();
		for (DocumentNode n : getSelection()) {
			if (n instanceof VisualMember && acceptsObject(n))
				list.add((VisualMember) n);
		}
		return list.toArray(new VisualMember[list.size()]);
	}

	/** The node holding a member's outline: the member, or a bubble's border. */
	static DocumentNode getStrokeNode(DocumentNode n) {
		// Example: a selected bubble is edited through its border node, while any other node is
		// edited itself.
		return n instanceof VisualBubble ? ((VisualBubble) n).getBubbleBorder() : n;
	}

	private DocumentNode getLead() {
		DocumentNode lead = getLeadingSelection();
		// The leading selection is used only if it has an outline. Otherwise the first accepted
		// member is used, or null when there is none.
		if (lead == null || !(lead instanceof HasStroke || lead instanceof VisualBubble)) {
			VisualMember[] m = getHasStrokes();
			lead = m.length == 0 ? null : m[0];
		}
		return lead == null ? null : getStrokeNode(lead);
	}

	/** The stroke of the leading member, or a stroke one pixel wide. */
	protected BasicStroke getLeadStroke() {
		DocumentNode lead = getLead();
		Object s = lead == null ? null : lead.getValue("stroke");
		// A VisualShape's stroke comes from getStroke, not from its "stroke" value. A missing or
		// non-BasicStroke value gives a stroke one pixel wide.
		if (lead instanceof VisualShape)
			s = ((VisualShape) lead).getStroke();
		return s instanceof BasicStroke ? (BasicStroke) s : new BasicStroke(1);
	}

	public void updateComponents() {
		DocumentNode lead = getLead();
		BasicStroke stroke = getLeadStroke();
		// A paint that is not a Color is shown as black.
		Object paint = lead == null ? null : lead.getValue("stroke-paint");
		// With no lead, the outline shows as off and the controls it guards are disabled.
		boolean active = lead != null && StrokeAction.isActive(lead);
		adjusting++;
		try {
			checkbox.setSelected(active);
			menuItem.setSelected(active);
			colorWell.setColor(paint instanceof Color ? (Color) paint : Color.black);
			widthSlider.setValue(stroke.getLineWidth());
			detailedWidthSlider.setValue(stroke.getLineWidth());
			dashComboBox.setSelectedIndex(getDash(stroke));
			// The checkbox stays enabled so the outline can be turned back on. The dash box and
			// the detailed width slider are not disabled here.
			for (JComponent c : new JComponent[] { colorWell, widthSlider, editButton })
				c.setEnabled(active);
		} finally {
			adjusting--;
		}
	}

	/** Adds an item turning the outline of the selection on and off. */
	public void updateObjectMenu(JMenu objectMenu) {
		// A separator is added only when the menu already has items.
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		objectMenu.add(menuItem);
	}

	/** Brings the controls, the panel and the menu item to a new locale. */
	public void updateLocale(Locale locale) {
		updateEditorLocale(locale);
		Localization.update(detailedPanel, locale);
		menuItem.updateLocale(locale);
	}

	static int getDash(BasicStroke s) {
		// Example: a width of 4 dashed gives {12, 8}, so DASHED. Dotted gives {0.1, 8}, so DOTTED.
		// A null array or one with a single entry counts as SOLID, and equal first entries count
		// as DOTTED.
		float[] d = s.getDashArray();
		if (d == null || d.length < 2)
			return SOLID;
		return d[0] > d[1] ? DASHED : DOTTED;
	}

	/** A stroke of the width and dash style (SOLID, DASHED or DOTTED). */
	static BasicStroke createStroke(float width, int dash) {
		// w keeps the dash lengths based on a width of at least 1, while the line keeps the width
		// it was given. Example: width 0 dashed draws a line of width 0 with dashes {3, 2}.
		float w = Math.max(1, width);
		if (dash == DASHED)
			return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10, new float[] { 3 * w, 2 * w }, 0);
		if (dash == DOTTED)
			return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10, new float[] { .1f, 2 * w }, 0);
		return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	}

	public void setStroke(BasicStroke stroke) {
		change(StrokeAction.STROKE, stroke);
	}

	public void setStrokePaint(Paint paint) {
		change(StrokeAction.PAINT, paint);
	}

	public void setStrokeActive(boolean active) {
		change(StrokeAction.ACTIVE, Boolean.valueOf(active));
	}

	private void change(int what, Object value) {
		DocumentNode lead = getLeadingSelection();
		// Only the leading shape is changed here, and the change bypasses the undo history.
		if (lead instanceof VisualShape && !((VisualShape) lead).isFinished()) {
			// a shape being drawn is not in the document yet: no undo step
			StrokeAction.set(lead, what, value);
			refreshLater();
			return;
		}
		DocumentEditor docEditor = getDocumentEditor();
		VisualMember[] members = getHasStrokes();
		if (docEditor == null || members.length == 0)
			return;
		// The action runs on the stroke nodes, so a bubble's change lands on its border.
		DocumentNode[] nodes = new DocumentNode[members.length];
		for (int i = 0; i < nodes.length; i++)
			nodes[i] = getStrokeNode(members[i]);
		try {
			Action action = new StrokeAction(docEditor.getActionManager().newActionContext(), nodes, what, value, eventKey);
			// The current selection is kept after the action.
			action.setSelectionAfterAction(getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}

	/**
	 * Sets the stroke, its paint, or whether it is drawn, of outlined members; undo gives each its
	 * old outline.
	 */
	static class StrokeAction extends Action {
		private static final long serialVersionUID = 1L;
		/**
		 * Each constant is also the index of its key in KEYS.
		 */
		static final int STROKE = 0, PAINT = 1, ACTIVE = 2;
		private static final String[] KEYS = { "stroke", "stroke-paint", "stroke-active" };

		private final int what;
		private final transient Object value;
		/**
		 * old[i][k] holds node i's value for KEYS[k] as it was before the first doWork.
		 */
		private transient Object[][] old;

		StrokeAction(InitiatingActionContext context, DocumentNode[] nodes, int what, Object value, Object eventKey) throws LockedException {
			super(context, nodes, eventKey);
			this.what = what;
			this.value = value;
		}

		/**
		 * Shapes, scroll panes and tables keep their own flag. Any other node counts as outlined
		 * when its "stroke" value is not null.
		 */
		static boolean isActive(DocumentNode n) {
			if (n instanceof VisualShape)
				return ((VisualShape) n).isStrokeActive();
			if (n instanceof VisualScrollPane)
				return ((VisualScrollPane) n).isStrokeActive();
			if (n instanceof VisualTable)
				return ((VisualTable) n).isStrokeActive();
			return n.getValue("stroke") != null;
		}

		static void set(DocumentNode n, int what, Object value) {
			Object paint = n.getValue("stroke-paint");
			// The paint is read before any change. The stroke is the new value for STROKE, and the
			// node's current "stroke" otherwise.
			BasicStroke stroke = (BasicStroke) (what == STROKE ? value : n.getValue("stroke"));
			if (n instanceof VisualShape) {
				VisualShape s = (VisualShape) n;
				if (what == STROKE)
					s.setStroke(stroke);
				else if (what == PAINT)
					s.setStrokePaint((Paint) value);
				else
					s.setStrokeActive((Boolean) value);
			} else if (n instanceof VisualScrollPane) {
				VisualScrollPane s = (VisualScrollPane) n;
				if (what == STROKE)
					s.setStroke(stroke);
				else if (what == PAINT)
					s.setStrokePaint((Paint) value);
				else
					s.setStrokeActive((Boolean) value);
			} else if (n instanceof VisualTable) {
				VisualTable t = (VisualTable) n;
				if (what == STROKE)
					t.setStroke(stroke);
				else if (what == PAINT)
					t.setGridColor(value instanceof Color ? (Color) value : Color.black);
				else
					t.setStrokeActive((Boolean) value);
			} else if (n instanceof VisualBox) {
				// A box has no separate flag: off means a null stroke. Example: turning on a box
				// with no stroke gives a stroke one pixel wide, painted black when no paint is
				// stored. Nodes of any other type are left unchanged.
				boolean off = what == ACTIVE ? !(Boolean) value : stroke == null;
				((VisualBox) n).setStroke(off ? null : stroke == null ? new BasicStroke(1) : stroke,
						what == PAINT ? (Paint) value : paint == null ? Color.black : (Paint) paint);
			}
		}

		protected boolean concatenateAfter(ActionContext context, Action earlierAction) {
			// Merges with an earlier action only when it changed the same kind of value on equal
			// nodes in the same order, as happens when a width slider is dragged.
			return ((StrokeAction) earlierAction).what == what && Arrays.equals(earlierAction.getChangedObjects(context), getChangedObjects(context));
		}

		protected void doWork(ActionContext context, TaskDescription taskDescription) {
			DocumentNode[] nodes = getChangedObjects(context);
			// Recorded on the first run only. undoWork restores exactly these values.
			if (old == null) {
				old = new Object[nodes.length][KEYS.length];
				for (int i = 0; i < nodes.length; i++) {
					for (int k = 0; k < KEYS.length; k++)
						old[i][k] = nodes[i].getValue(KEYS[k]);
				}
			}
			for (DocumentNode n : nodes)
				set(n, what, value);
		}

		protected void undoWork(ActionContext context, TaskDescription taskDescription) {
			DocumentNode[] nodes = getChangedObjects(context);
			for (int i = 0; i < nodes.length; i++) {
				for (int k = 0; k < KEYS.length; k++)
					nodes[i].setValue(KEYS[k], old[i][k]);
				if (nodes[i] instanceof VisualMember)
					((VisualMember) nodes[i]).setDirty(true);
			}
		}
	}
}

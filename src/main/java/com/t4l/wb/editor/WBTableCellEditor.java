/*
 * Builds the property panel that sets horizontal alignment, vertical alignment and relative size
 * for cells inside a VisualTable. getCellChildren turns the current selection into the list of
 * cells that sit under a table, and every setter acts on that list through one action sent to the
 * document editor's action manager. Cells that are text boxes get text-style alignment actions,
 * and all other cells get the "tableHAlign", "tableVAlign" or "tableCellSize" values.
 * updateComponents reads those values back from the first cell into the buttons and slider, and
 * raises the adjusting counter so the slider listener does not write them straight back.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.VisualTextBoxEditor;
import com.t4l.editor.gui.BasicTextStyleEditor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.math.LinearFunction;
import com.t4l.swing.FloatSlider;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTable;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.SetAlignmentAction;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.action.TextVerticalAlignmentAction;
import com.t4l.visual.animation.VisualAnimationMember;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.StyleConstants;

public class WBTableCellEditor extends Editor {
	/**
	 * The icons are found relative to the BasicTextStyleEditor and VisualTextBoxEditor classes, so
	 * the image files must sit in resources folders beside those classes.
	 */
	static ImageIcon vTopAlignIcon = new ImageIcon(BasicTextStyleEditor.class.getResource("resources/valign_top.png"));
	static ImageIcon vCenterAlignIcon = new ImageIcon(BasicTextStyleEditor.class.getResource("resources/valign_center.png"));
	static ImageIcon vBottomAlignIcon = new ImageIcon(BasicTextStyleEditor.class.getResource("resources/valign_bottom.png"));

	static ImageIcon leftAlignIcon = new ImageIcon(VisualTextBoxEditor.class.getResource("resources/leftalign.png"));
	static ImageIcon centerAlignIcon = new ImageIcon(VisualTextBoxEditor.class.getResource("resources/centeralign.png"));
	static ImageIcon rightAlignIcon = new ImageIcon(VisualTextBoxEditor.class.getResource("resources/rightalign.png"));

	LocalizedLabel hLabel = new LocalizedLabel("tableCellAlignment");
	LocalizedLabel vLabel = new LocalizedLabel("tableCellPlacement");
	LocalizedToggleButton leftAlign = new LocalizedToggleButton(leftAlignIcon);
	LocalizedToggleButton centerAlign = new LocalizedToggleButton(centerAlignIcon);
	LocalizedToggleButton rightAlign = new LocalizedToggleButton(rightAlignIcon);
	LocalizedToggleButton vTopAlign = new LocalizedToggleButton(vTopAlignIcon);
	LocalizedToggleButton vCenterAlign = new LocalizedToggleButton(vCenterAlignIcon);
	LocalizedToggleButton vBottomAlign = new LocalizedToggleButton(vBottomAlignIcon);
	JToolBar hToolbar = new JToolBar();
	JToolBar vToolbar = new JToolBar();

	/**
	 * Nesting counter, not a flag. While it is above zero, programmatic slider moves made in
	 * updateComponents are not turned back into size actions.
	 */
	int adjusting = 0;

	LocalizedLabel sizeLabel = new LocalizedLabel("tableCellSize");
	FloatSlider sizeSlider = new FloatSlider();

	/**
	 * Maps each toggle button to a SwingConstants value. Each of the six buttons has this
	 * listener.
	 */
	ActionListener buttonListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			final Object src = e.getSource();
			if (src == leftAlign)
				setHorizontalAlignment(SwingConstants.LEFT);
			else if (src == rightAlign)
				setHorizontalAlignment(SwingConstants.RIGHT);
			else if (src == centerAlign)
				setHorizontalAlignment(SwingConstants.CENTER);
			else if (src == vTopAlign)
				setVerticalAlignment(SwingConstants.TOP);
			else if (src == vCenterAlign)
				setVerticalAlignment(SwingConstants.CENTER);
			else if (src == vBottomAlign)
				setVerticalAlignment(SwingConstants.BOTTOM);
		}
	};

	// Maps the slider position [0, 1] to a cell size in [.1, 1]
	static LinearFunction sliderFunction = new LinearFunction(0., .1, 1., 1.);
	/**
	 * Writes one size value to every selected cell as a single undoable action, and tags it with
	 * eventKey so the buffered slider events can be grouped. If the document is locked, the stack
	 * trace is printed and nothing changes.
	 */
	public void setCellSize(float z, Object eventKey) {
		Float value = new Float(z);
		try {
			DocumentEditor docEditor = getDocumentEditor();
			VisualMember [] cells = getCellChildren();
			SetValueAction action = new SetValueAction(docEditor.getActionManager().newActionContext(),
					cells, "tableCellSize", value, eventKey);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}

	}

	private VisualTextBox [] getTextBoxes(VisualMember [] v) {
		return (VisualTextBox []) DocumentNodeUtils.isolateInstancesOf(v, VisualTextBox.class);
	}

	/**
	 * Text boxes are found with isolateInstancesOf and then removed from a copy of the input,
	 * which keeps the other members in their original order.
	 */
	private VisualMember [] getNonTextBoxes(VisualMember [] v) {
		ArrayList<DocumentNode> a = new ArrayList<DocumentNode>();
		a.addAll(Arrays.asList(v));
		VisualTextBox [] textBoxes = getTextBoxes(v);
		a.removeAll(Arrays.asList(textBoxes));

		return (VisualMember []) DocumentNodeUtils.toDocumentNodeArray(a, VisualMember.class);
	}

	/**
	 * LEFT, CENTER and RIGHT become 0, 0.5 and 1 for the "tableHAlign" value, and the matching
	 * StyleConstants paragraph alignment is used for text. Any other input throws before anything
	 * is changed.
	 */
	public void setHorizontalAlignment(int i) {

		Float floatAlignment;
		int textStyleAlignment; // for text format


		if (i == SwingConstants.LEFT) {
			floatAlignment = new Float(0.0f);
			textStyleAlignment = StyleConstants.ALIGN_LEFT;
		} else if (i == SwingConstants.RIGHT) {
			floatAlignment = new Float(1.0f);
			textStyleAlignment = StyleConstants.ALIGN_RIGHT;
		} else if (i == SwingConstants.CENTER) {
			floatAlignment = new Float(0.5f);
			textStyleAlignment = StyleConstants.ALIGN_CENTER;
		} else
			throw new IllegalArgumentException("This must be LEFT, RIGHT, or CENTER");

		try {
			DocumentEditor docEditor = getDocumentEditor();
			VisualMember [] cells = getCellChildren();

			VisualMember [] nonTextBoxes = getNonTextBoxes(cells);

			Action action = new SetValueAction(docEditor.getActionManager().newActionContext(),
					nonTextBoxes, "tableHAlign", floatAlignment, null);

			// A length mismatch means at least one cell is a text box, so both changes go into one
			// CombinedAction and are undone together.
			if (nonTextBoxes.length != cells.length) {
				VisualTextBox [] textBoxes = getTextBoxes(cells);
				action = new CombinedAction(docEditor.getActionManager().newActionContext(), action,
						new SetAlignmentAction(docEditor.getActionManager().newActionContext(),
																textBoxes, textStyleAlignment));
				// After the action the selection is set back to the selection as it is now, so the
				// panel keeps the same targets.
				action.setSelectionAfterAction(getSelectionModel().getSelection());
			}
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * TOP, CENTER and BOTTOM become 0, 0.5 and 1. Text boxes get the SwingConstants value itself
	 * through TextVerticalAlignmentAction instead of the float.
	 */
	public void setVerticalAlignment(int i) {

		Float floatAlignment;

		if (i == SwingConstants.TOP)
			floatAlignment = new Float(0.0f);
		else if (i == SwingConstants.BOTTOM)
			floatAlignment = new Float(1.0f);
		else if (i == SwingConstants.CENTER)
			floatAlignment = new Float(0.5f);
		else
			throw new IllegalArgumentException("This must be TOP, BOTTOM, or CENTER");

		try {
			DocumentEditor docEditor = getDocumentEditor();
			VisualMember [] cells = getCellChildren();

			VisualMember [] nonTextBoxes = getNonTextBoxes(cells);

			Action action = new SetValueAction(docEditor.getActionManager().newActionContext(),
					nonTextBoxes, "tableVAlign", floatAlignment, null);
			if (nonTextBoxes.length != cells.length) {
				action = new CombinedAction(docEditor.getActionManager().newActionContext(), action,
						new TextVerticalAlignmentAction(docEditor.getActionManager().newActionContext(),
																getTextBoxes(cells), i));
				// Unlike the horizontal case, the selection afterwards is the cell list, so a
				// selected scroll pane is left selected as its inner text box.
				action.setSelectionAfterAction(cells);
			}
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null, not an empty array, when nothing is selected or no selected member has a
	 * VisualTable ancestor. Callers check for that, as updateComponents does.
	 */
	public VisualMember [] getCellChildren() {

		DocumentNode [] selection = getSelectionModel().getSelection();
		if ((selection == null) || (selection.length == 0))
			return null;

		Vector list = null;

		for (int i = 0; i < selection.length; i++) {
			if (!(selection[i] instanceof VisualMember))
				continue;
			// A scroll pane wrapping a text box stands for the text box itself
			if ((selection[i] instanceof VisualScrollPane) && (selection[i].getChildAt(0) instanceof VisualTextBox))
					selection[i] = selection[i].getChildAt(0);

			// The search goes through all ancestors, so cells nested inside groups within a table
			// still count.
			DocumentNode parent = selection[i].getParent();
			while ((parent != null) && !(parent instanceof VisualTable))
				parent = parent.getParent();

			if (parent instanceof VisualTable) {
				if (list == null)
					list = new Vector();
				// The Vector's contains check drops duplicates, for example a scroll pane and its
				// own text box both selected.
				if (!list.contains(selection[i]))
					list.add(selection[i]);
			}
		}
		if (list == null)
			return null;

		VisualMember [] children = new VisualMember [list.size()];

		return (VisualMember []) list.toArray(children);
	}

	public WBTableCellEditor(ApplicationFrame f) {
		super(f);

		leftAlign.setToolTipText(new LocalizedString.Basic("tableCellLeftTip"));
		centerAlign.setToolTipText(new LocalizedString.Basic("tableCellCenterTip"));
		rightAlign.setToolTipText(new LocalizedString.Basic("tableCellRightTip"));
		vTopAlign.setToolTipText(new LocalizedString.Basic("tableCellTopTip"));
		vCenterAlign.setToolTipText(new LocalizedString.Basic("tableCellCenterTip"));
		vBottomAlign.setToolTipText(new LocalizedString.Basic("tableCellBottomTip"));

		// The size slider is registered for action buffering and event keys, which is what gives
		// sizeListener the eventKey it passes on.
		installListeners(sizeSlider, EnumSet.of(Editor.ComponentListenerType.ACTION_BUFFERING,
				Editor.ComponentListenerType.EVENT_KEY));

		hToolbar.add(leftAlign);
		hToolbar.add(centerAlign);
		hToolbar.add(rightAlign);

		vToolbar.add(vTopAlign);
		vToolbar.add(vCenterAlign);
		vToolbar.add(vBottomAlign);

		// Each ButtonGroup makes its three buttons mutually exclusive. The second group is a new
		// object, so the horizontal and vertical rows stay independent.
		ButtonGroup group = new ButtonGroup();

		group.add(leftAlign);
		group.add(centerAlign);
		group.add(rightAlign);

		group = new ButtonGroup();

		group.add(vCenterAlign);
		group.add(vTopAlign);
		group.add(vBottomAlign);

		vTopAlign.addActionListener(buttonListener);
		vCenterAlign.addActionListener(buttonListener);
		vBottomAlign.addActionListener(buttonListener);

		centerAlign.addActionListener(buttonListener);
		rightAlign.addActionListener(buttonListener);
		leftAlign.addActionListener(buttonListener);

		ChangeListener sizeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Skips events caused by updateComponents setting the slider.
				if (adjusting > 0)
					return;
				FloatSlider slider = (FloatSlider) e.getSource();

				// Normalises the slider position to a value from 0 to 1. For example, with a range
				// of 0 to 100, position 50 gives 0.5, which sliderFunction maps to a size of 0.55.
				float ratio = (float) (slider.getValue() - slider.getMinimum());
				ratio /= (float) (slider.getMaximum() - slider.getMinimum());
				setCellSize((float) sliderFunction.evaluate(ratio), eventKey);
			}
		};
		sizeSlider.addChangeListener(sizeListener);
	}

	@Override
	public UpdateModel createUpdateModel() {
		// Names the two text-alignment action types and the three cell value keys this editor
		// writes, so the update model can react to changes to them.
		return new DefaultUpdateModel(this, new Class [] {
				com.t4l.visual.action.TextVerticalAlignmentAction.class,
				com.t4l.visual.action.SetAlignmentAction.class },
				new String[] { "tableCellSize", "tableHAlign", "tableVAlign"});
	}

	@Override
	public boolean acceptsSelection() {
		// Images, groups, shapes and animation members must each pass acceptsObject and are
		// counted. Text boxes, and scroll panes holding one, are skipped. Any other leaf type
		// rejects the whole selection.
		int numAccept = 0;
		DocumentNode [] leaves = getSelectionModel().getLeafObjects();
		for (int i = 0; i < leaves.length; i++) {
			if ((leaves[i] instanceof VisualImage) || (leaves[i] instanceof VisualGroup) || (leaves[i] instanceof VisualShape)
				|| (leaves[i] instanceof com.t4l.visual.animation.VisualAnimationMember)){
				if (!acceptsObject(leaves[i]))	
					return false;
				else			
					numAccept++;
			} else if ((leaves[i] instanceof VisualTextBox) || ((leaves[i] instanceof VisualScrollPane) &&
					((VisualScrollPane) leaves[i]).getChildAt(0) instanceof VisualTextBox)) {
				continue;
			} else 
				return false;
		}
		// At least one non-text cell is needed, so a selection made only of text boxes is
		// rejected.
		boolean result = numAccept >= 1 ? true : false;
		
		return result;
	}

	@Override
	public boolean acceptsObject(DocumentNode obj) {
		if (!(obj instanceof VisualMember))
			return false;

		VisualMember member = (VisualMember) obj;
		// A scroll pane that wraps a text box is refused here, as acceptsSelection skips those
		// leaves.
		if (member instanceof VisualScrollPane) {
			member = (VisualMember) ((VisualScrollPane) member).getChildAt(0);
			if (member instanceof VisualTextBox)
				return false;
		}


		member = (VisualMember) obj;

		VisualComponent c = member;

		// Walks up while the parents are VisualComponents. An object that is itself a VisualTable
		// is accepted, and reaching a parent that is not a VisualComponent stops with false.
		while (c != null) {
			if (c instanceof VisualTable)
				return true;
			if (!(c.getParent() instanceof VisualComponent))
				return false;
			c = (VisualComponent) c.getParent();
		}
		return false;
	}

	@Override
	public JComponent [][] getComponents() {
		// Each inner array is one row of the panel: a label and then its control.
		JComponent [][] result = {{hLabel, hToolbar}, {vLabel, vToolbar}, {sizeLabel, sizeSlider}};
		return result;
	}

	@Override
	public void updateComponents() {
		// Raised before any early return, and the finally block always lowers it again.
		adjusting++;
		try {
			VisualMember [] v = getCellChildren();

			if ((v == null) || (v.length == 0))
				return;

			// Only the first cell's values are shown. A missing value counts as centred (0.5).
			Number n = (Number) v[0].getValue("tableHAlign");
			float f = .5f;
			if (n != null)
				f = n.floatValue();

			// Values are grouped into buttons with thresholds: below 0.3 is left, above 0.7 is
			// right, and anything else, such as 0.5, is centre.
			if (f < 0.3f) {
				leftAlign.setSelected(true);
				centerAlign.setSelected(false);
				rightAlign.setSelected(false);
			} else if (f > 0.7f) {
				leftAlign.setSelected(false);
				centerAlign.setSelected(false);
				rightAlign.setSelected(true);
			} else {
				leftAlign.setSelected(false);
				centerAlign.setSelected(true);
				rightAlign.setSelected(false);
			}

			n = (Number) v[0].getValue("tableVAlign");
			f = .5f;
			if (n != null)
				f = n.floatValue();

			if (f < 0.3f) {
				vTopAlign.setSelected(true);
				vCenterAlign.setSelected(false);
				vBottomAlign.setSelected(false);
			} else if (f > 0.7f) {
				vTopAlign.setSelected(false);
				vCenterAlign.setSelected(false);
				vBottomAlign.setSelected(true);
			} else {
				vTopAlign.setSelected(false);
				vCenterAlign.setSelected(true);
				vBottomAlign.setSelected(false);
			}

			// Size only applies to non-text cells, so the slider and its label are hidden when any
			// selected cell is a text box.
			if (getTextBoxes(v).length > 0) {
				sizeLabel.setVisible(false);
				sizeSlider.setVisible(false);

			} else {
				sizeLabel.setVisible(true);
				sizeSlider.setVisible(true);

				n = (Number) v[0].getValue("tableCellSize");
				f = 1f;
				if (n != null)
					f = n.floatValue();

				// A missing size counts as 1, whose inverse is 1, so the slider is placed at its
				// maximum. A size of 0.55 gives 0.5, the middle of the range.
				f = (float) sliderFunction.evaluateInverse(f);

				sizeSlider.setValue((int)(f*(sizeSlider.getMaximum() - sizeSlider.getMinimum())) + sizeSlider.getMinimum());
			}

		} finally {
			adjusting--;
		}
	}


}

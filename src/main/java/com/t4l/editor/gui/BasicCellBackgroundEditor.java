package com.t4l.editor.gui;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedString;
import com.t4l.swing.ColorWell;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTable;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.netcast.VisualNetcast;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * The colour painted behind the selected table cells (their "cell background" value), turned on
 * and off by a checkbox.
 */
public class BasicCellBackgroundEditor extends Editor {
	/** The value of a table cell that holds its background colour. */
	static final String KEY = "cell background";

	private final LocalizedCheckBox checkbox = new LocalizedCheckBox("BasicCellBackgroundEditor.label");
	private final ColorWell well = new ColorWell(Color.white);
	/**
	 * Above zero while updateComponents writes the controls, so their events are ignored.
	 */
	private int adjusting = 0;

	public BasicCellBackgroundEditor(ApplicationFrame<?> frame) {
		super(frame);
		checkbox.setToolTipText(new LocalizedString.Basic("BasicCellBackgroundEditor.tip"));
		well.setToolTipText(Strings.Get("BasicCellBackgroundEditor.wellTip"));
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjusting > 0)
					return;
				// Picking a colour turns the background on, so the pick takes effect at once.
				if (e.getSource() == well)
					checkbox.setSelected(true);
				// A cleared checkbox stores null, which takes the cell's background away.
				setCellBackground(checkbox.isSelected() ? well.getColor() : null);
			}
		};
		checkbox.addActionListener(l);
		well.addActionListener(l);
		installEventKeyListeners(well);
	}

	/** The cell a node is or lies in: a child of a table, or the scroll pane holding the node in one. */
	static DocumentNode getCell(DocumentNode node) {
		DocumentNode p = node == null ? null : node.getParent();
		// A text in a scroll pane inside a table has the scroll pane as its cell.
		if (p instanceof VisualScrollPane && p.getParent() instanceof VisualTable)
			return p;
		return p instanceof VisualTable ? node : null;
	}

	public boolean acceptsObject(DocumentNode obj) {
		// Cells inside a netcast are never edited here.
		return getCell(obj) != null && !obj.isDescendantOf(VisualNetcast.class);
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { checkbox, well } };
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new String[] { KEY });
	}

	/** The selected cells, once each. */
	protected DocumentNode[] getCells() {
		List<DocumentNode> cells = new ArrayList<DocumentNode>();
		for (DocumentNode n : getSelection()) {
			DocumentNode c = getCell(n);
			// Two selected nodes in one cell give that cell only once.
			if (c != null && !cells.contains(c))
				cells.add(c);
		}
		return cells.toArray(new DocumentNode[cells.size()]);
	}

	public void updateComponents() {
		DocumentNode[] cells = getCells();
		// The first cell decides. Its value must be a Color or absent.
		Color c = cells.length == 0 ? null : (Color) cells[0].getValue(KEY);
		adjusting++;
		try {
			checkbox.setSelected(c != null);
			if (c != null)
				well.setColor(c);
		} finally {
			adjusting--;
		}
	}

	/** Paints the selected cells with the colour, or, with null, takes their background away. */
	public void setCellBackground(Color color) {
		DocumentEditor docEditor = getDocumentEditor();
		DocumentNode[] cells = getCells();
		if (docEditor == null || cells.length == 0)
			return;
		try {
			SetValueAction action = new SetValueAction(docEditor.getActionManager().newActionContext(), cells, KEY, color, eventKey);
			action.setSelectionAfterAction(getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}
}

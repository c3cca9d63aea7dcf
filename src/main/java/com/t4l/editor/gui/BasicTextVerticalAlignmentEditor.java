/*
 * Offers three grouped toggle buttons that set where text sits vertically (top, centre or bottom)
 * inside the text boxes of the selection. Each click performs one TextVerticalAlignmentAction. The
 * buttons flag decides which selections are accepted: nodes in buttons when true, text outside
 * buttons when false. updateComponents shows the first box's placement, and the adjusting counter
 * keeps its setSelected calls from firing actions.
 */
package com.t4l.editor.gui;

import com.t4l.Tech4Learning;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.TextVerticalAlignmentAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Places the text of the selected text boxes at the top, middle or bottom of their boxes: the
 * text of plain text boxes, or, for the button editors, the text of the selected buttons.
 */
public class BasicTextVerticalAlignmentEditor extends Editor {
	/**
	 * Parallel to NAMES. Index i gives the icon valign_<name>.png and the tip key
	 * TextVerticalAlignmentEditor.<name>.
	 */
	private static final int[] ALIGNMENTS = { SwingConstants.TOP, SwingConstants.CENTER, SwingConstants.BOTTOM };
	private static final String[] NAMES = { "top", "center", "bottom" };

	private final boolean buttons;
	private final LocalizedLabel placementLabel = new LocalizedLabel("TextVerticalAlignmentEditor.label");
	private final JToolBar placementToolbar = new JToolBar();
	private final LocalizedToggleButton[] placementButtons = new LocalizedToggleButton[3];
	private int adjusting = 0;

	/**
	 * @param buttons true to place the text of selected buttons, false for text boxes that are not
	 *            part of a button
	 */
	public BasicTextVerticalAlignmentEditor(ApplicationFrame<?> frame, boolean buttons) {
		super(frame);
		this.buttons = buttons;
		placementToolbar.setFloatable(false);
		placementToolbar.setOpaque(false);
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < 3; i++) {
			// Copied into a final local so that each anonymous listener keeps its own alignment
			// value.
			final int alignment = ALIGNMENTS[i];
			placementButtons[i] = new LocalizedToggleButton(Tech4Learning.getIcon("editor/gui/resources/valign_" + NAMES[i] + ".png"));
			placementButtons[i].setToolTipText(new LocalizedString.Basic("TextVerticalAlignmentEditor." + NAMES[i]));
			placementButtons[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Clicks are ignored while updateComponents is setting the buttons.
					if (adjusting == 0)
						setVerticalAlignment(alignment);
				}
			});
			group.add(placementButtons[i]);
			placementToolbar.add(placementButtons[i]);
		}
	}

	public LocalizedLabel getPlacementLabel() {
		return placementLabel;
	}

	public JToolBar getPlacementToolbar() {
		return placementToolbar;
	}

	public JComponent[][] getComponents() {
		return new JComponent[][] { { placementLabel, placementToolbar } };
	}

	public UpdateModel createUpdateModel() {
		return new DefaultUpdateModel(this, new Class[] { TextVerticalAlignmentAction.class });
	}

	public boolean acceptsObject(DocumentNode obj) {
		if (buttons) {
			// In button mode, a member inside a group is judged by its parent group. Selecting a
			// button's text therefore counts the same as selecting the button.
			if (obj instanceof VisualMember && ((VisualMember) obj).getParentGroup(obj) != null)
				obj = ((VisualMember) obj).getParentGroup(obj);
			return VisualGroup.isButtonOrGroupOfButtons(obj);
		}
		if (!VisualMemberUtils.isTextOrTextBubble(obj))
			return false;
		VisualGroup g = ((VisualMember) obj).getParentGroup(obj);
		// Outside button mode, text whose parent group is a button is refused, so the two kinds of
		// editor never take the same text.
		return g == null || !g.isButton();
	}

	/** The text boxes in the selection (inside selected buttons, bubbles and scroll panes). */
	@SuppressWarnings("unchecked")
	protected VisualTextBox[] getTextBoxes() {
		Vector<VisualTextBox> v = new Vector<VisualTextBox>();
		VisualMemberUtils.getTextBoxes(getSelection(), v);
		return v.toArray(new VisualTextBox[v.size()]);
	}

	public void updateComponents() {
		VisualTextBox[] boxes = getTextBoxes();
		adjusting++;
		try {
			// Shows only the first box's placement. With no boxes, all three buttons are cleared.
			for (int i = 0; i < 3; i++)
				placementButtons[i].setSelected(boxes.length > 0 && boxes[0].getVerticalAlignment() == ALIGNMENTS[i]);
		} finally {
			adjusting--;
		}
	}

	/** Places the text of the selected text boxes: SwingConstants TOP, CENTER or BOTTOM. */
	public void setVerticalAlignment(int alignment) {
		DocumentEditor docEditor = getDocumentEditor();
		VisualTextBox[] boxes = getTextBoxes();
		// Does nothing when there is no document editor or no text box. A LockedException is
		// logged rather than thrown.
		if (docEditor == null || boxes.length == 0)
			return;
		try {
			TextVerticalAlignmentAction action = new TextVerticalAlignmentAction(docEditor.getActionManager().newActionContext(), boxes, alignment);
			action.setSelectionAfterAction(getSelection());
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			ErrorManager.println(e);
		}
	}
}

/*
 * Bullet and numbered-list controls for text: a check box and two toggle buttons in a toolbar that
 * turn a click into an action on the selected text. Clicks go through actionListener to
 * setBulletType, which either edits the caret's paragraph in the text box being edited, via
 * SetFontAction, or applies SetBulletsAction to all selected text boxes. updateComponents reads
 * the bullet attribute back from the first text box in the selection and sets the controls, while
 * the adjusting counter keeps the listener quiet. A document-manager listener refreshes the
 * controls after each SetBulletsAction that is performed.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.awt.action.SetFontAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedToggleButton;
import com.t4l.plaf.EmptyButtonUI;
import com.t4l.text.BasicElement;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualBubble;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMemberUtils;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.wb.WebBlender;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

public class WBTextListEditor extends Editor {
	static ImageIcon numberIcon = new ImageIcon(WebBlender.class.getResource("resources/text_list_numbers.png"));
	static ImageIcon bulletsIcon = new ImageIcon(WebBlender.class.getResource("resources/text_list_bullets.png"));

	LocalizedToggleButton numbersButton = new LocalizedToggleButton(numberIcon);
	LocalizedToggleButton bulletsButton = new LocalizedToggleButton(bulletsIcon);
	JToolBar toolbar = new JToolBar();
	LocalizedCheckBox checkBox = new LocalizedCheckBox("TextListEditor.Bullets");
	/**
	 * While above zero, actionListener ignores events, which guards against events raised while
	 * updateComponents sets the controls.
	 */
	private int adjusting = 0;

	public WBTextListEditor(ApplicationFrame f) {
		super(f);

		numbersButton.setUI(new EmptyButtonUI(true));
		bulletsButton.setUI(new EmptyButtonUI(true));
		numbersButton.setOpaque(false);
		bulletsButton.setOpaque(false);

		toolbar.setFloatable(false);
		toolbar.add(bulletsButton);
		toolbar.add(numbersButton);

		checkBox.addActionListener(actionListener);
		numbersButton.addActionListener(actionListener);
		bulletsButton.addActionListener(actionListener);

		// Only SetBulletsAction triggers a refresh here; paragraph edits made through
		// SetFontAction are not matched by this test.
		f.getDocumentManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent e) {
				Action action = e.getSourceAction();
				if(action instanceof SetBulletsAction) {
					updateComponents();
				}
			}
		});

		numbersButton.setToolTipText(new LocalizedString.Basic("TextListEditor.numbersButtonTip"));
		bulletsButton.setToolTipText(new LocalizedString.Basic("TextListEditor.bulletsButtonTip"));

		/* Register this editor in the shared "font editor ptr" list. */
		Vector v = (Vector)getDocumentManager().get("font editor ptr", null);
		if(v == null) {
			v = new Vector();
			getDocumentManager().set("font editor ptr", v);
		}
		v.add(this);
	}

	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			if(adjusting > 0) return;
			// The buttons set a type directly; the check box maps checked to plain bullets and
			// unchecked to no bullets, so unchecking it also removes numbering.
			if(e.getSource() == numbersButton) {
				setBulletType(BasicElement.BULLET_TYPE_NUMBER);
			}
			else
			if(e.getSource() == bulletsButton) {
				setBulletType(BasicElement.BULLET_TYPE_PLAIN);
			}
			else
			if(e.getSource() == checkBox) {
				if(checkBox.isSelected()) {
					setBulletType(BasicElement.BULLET_TYPE_PLAIN);
				}
				else {
					setBulletType(BasicElement.BULLET_TYPE_NONE);
				}
			}
		}
	};

	private static boolean isLineBreak(char c) {
		return (c == '\n') || (c == '\r');
	}

	protected void setBulletType(Object bulletType) {
		try {
			DocumentEditor docEditor = getDocumentEditor();
			// One context is created up front and serves whichever action is built below,
			// including the selection lookup before perform.
			Action.InitiatingActionContext actionContext = docEditor.getActionManager().newActionContext();
			// The chosen type is stored on the document editor under currentText.bulletType before
			// either action is built, whichever one runs.
			docEditor.set("currentText.bulletType", bulletType);

			com.t4l.action.Action action = null;
			VisualTextBox vtb = getTextBox();
			if(vtb != null && vtb.isEditing()) {
				final int[] selection = vtb.getSelection();
				// A second selection value of -1 is treated as a bare caret, so only the caret's
				// paragraph is edited; with a range selected, or with no box editing, action stays
				// null and the code falls through to SetBulletsAction.
				if(selection[1] == -1) {
					/* the whole paragraph has to be edited. create a selection with the paragraph text only. */
					int[] phrase = new int[]{Math.max(selection[0] - 1, 0), selection[0]};
					String text = vtb.getText();
					while(phrase[0] > 0 && !isLineBreak(text.charAt(phrase[0]))) phrase[0]--;
					// This moves from the break to the first character of the paragraph; a
					// paragraph that starts at 0 keeps 0. For "ab\ncd" with the caret at 4 the
					// range is 3 to 5.
					if(phrase[0] < selection[0] && isLineBreak(text.charAt(phrase[0]))) phrase[0]++;

					while(phrase[1] < text.length() && !isLineBreak(text.charAt(phrase[1]))) phrase[1]++;

					/* Set paragraph attribute. */
					SimpleAttributeSet attributes = new SimpleAttributeSet();
					attributes.addAttribute(BasicElement.BulletType, bulletType);

					/* Use set font editor to edit attribute in selected portion. */
					action = new SetFontAction(actionContext, new DocumentNode[]{vtb},
							attributes,
							new int[]{phrase[0], phrase[1]},
							null);
				}
			}
			if(action == null) {
				VisualTextBox[] boxes = getTextBoxes();
				action = new SetBulletsAction(actionContext, boxes, bulletType);
			}
			// The selection recorded before the action is set as its selection after, so the
			// action is told to keep the selection it started with.
			action.setSelectionAfterAction(action.getSelectionBeforeAction(actionContext));
			docEditor.getActionManager().perform(action);
		}
		catch(LockedException e) {
			e.printStackTrace();
		}
	}

	public UpdateModel createUpdateModel() {
		// Lists the two action classes this editor itself performs.
		UpdateModel updateModel = new DefaultUpdateModel(this, new Class[]{SetFontAction.class, SetBulletsAction.class});
		return updateModel;
	}

	protected VisualTextBox getTextBox() {
		DocumentNode[] nodes = getSelectionModel().getSelection();
		for(int a = 0; a < nodes.length; a++) {
			// Unwrapping matches acceptsObject (bubble to child 1, scroll pane to child 0); the
			// first node that yields a text box is returned, later ones are ignored, and groups
			// are not searched.
			if(nodes[a] instanceof VisualBubble) nodes[a] = nodes[a].getChildAt(1);
			if(nodes[a] instanceof VisualScrollPane) nodes[a] = nodes[a].getChildAt(0);
			if(nodes[a] instanceof VisualTextBox) return (VisualTextBox)nodes[a];
		}
		return null;
	}

	protected VisualTextBox[] getTextBoxes() {
		DocumentNode[] nodes = getSelectionModel().getSelection();
		Vector processed = new Vector();

		VisualMemberUtils.getTextBoxes(nodes, processed);
		return (VisualTextBox[])(VisualTextBox[])processed.toArray(new VisualTextBox[processed.size()]);
	}

	public boolean acceptsObject(DocumentNode obj) {
		// Unlike WBTextColorEditor.accepts, text boxes inside button groups are accepted here.
		if(obj instanceof VisualGroup) {
			for(int a = 0; a < obj.getChildCount(); a++) if(!acceptsObject(obj.getChildAt(a))) return false;
			return true;
		}

		if(obj instanceof VisualBubble) obj = obj.getChildAt(1);
		if(obj instanceof VisualScrollPane) obj = obj.getChildAt(0);

		return obj instanceof VisualTextBox;
	}

	public JComponent[][] getComponents() {
		// A single row holding the check box and then the toolbar.
		return new JComponent[][]{{checkBox, toolbar}};
	}

	public boolean acceptsSelection() {
		return acceptsLeafNodesInSelection(true);
	}

	public void updateComponents() {
		// Incremented around the whole update and decremented in finally, so an exception still
		// lets actionListener respond again.
		adjusting++;
		try {
			VisualTextBox tb = getTextBox();
			// With no text box in the selection the controls keep their previous state.
			if(tb != null) {
				AttributeSet set = tb.getAttributes();
				Object bulletType = set.getAttribute(BasicElement.BulletType);
				// Numbers tick the check box and the numbers button, plain bullets tick the check
				// box and the bullets button, and any other value, null included, clears all
				// three.
				if(BasicElement.BULLET_TYPE_NUMBER.equals(bulletType)) {
					bulletsButton.setSelected(false);
					numbersButton.setSelected(true);
					checkBox.setSelected(true);
				}
				else
				if(BasicElement.BULLET_TYPE_PLAIN.equals(bulletType)) {
					bulletsButton.setSelected(true);
					numbersButton.setSelected(false);
					checkBox.setSelected(true);
				}
				else {
					bulletsButton.setSelected(false);
					numbersButton.setSelected(false);
					checkBox.setSelected(false);
				}
			}
		}
		finally {
			adjusting--;
		}
	}


}

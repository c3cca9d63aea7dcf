/*
 * Adds a checkbox that turns master pages on or off for the selected pages. Unchecking and
 * checking it records an undoable SetValueAction on the "masterPagesActive" value of every
 * selected VisualCanvas. A listener on the document manager refreshes the checkbox whenever a
 * SetValueAction is performed, so undo and redo are reflected too. The inner
 * InstructionalTextEditor takes over for pages in the master group and shows read-only text
 * describing the background, foreground or contents page.
 */
package com.t4l.wb.editor;

import com.t4l.action.Action;
import com.t4l.action.ActionManagerEvent;
import com.t4l.action.ActionManagerListener;
import com.t4l.action.LockedException;
import com.t4l.awt.InspectorLayout;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedString;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.SetValueAction;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.wb.WebBlenderFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

public class WBMasterPageEditor extends Editor {
	WebBlenderFrame appFrame;
	LocalizedCheckBox checkbox = new LocalizedCheckBox("masterPageEditor.checkbox");
	
	public WBMasterPageEditor(WebBlenderFrame appFrame) {
		super(appFrame);
		this.appFrame = appFrame;
		checkbox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setMasterPagesActive(checkbox.isSelected());
			}
		});
		
		// Reacts to every SetValueAction, whatever property it changed, and re-reads the state
		// from the canvas.
		appFrame.getDocumentManager().addActionListener(new ActionManagerListener() {
			public void actionPerformed(ActionManagerEvent evt) {
				Action action = evt.getSourceAction();
				if (action instanceof SetValueAction)
					updateComponents();
			}
		});
	}

	public Editor.UpdateModel createUpdateModel() {
		// Names the single property this editor depends on, for the base class's update model.
		return new Editor.DefaultUpdateModel (this, new String[] {"masterPagesActive"});
	}

	public void setMasterPagesActive(boolean masterPagesActive) {
		DocumentEditor docEditor = getDocumentEditor();
    	try {
	    	Action.InitiatingActionContext actionContext = docEditor.getActionManager().newActionContext();
			DocumentNode[] canvases = docEditor.getSelectionModel().getSelection(VisualCanvas.class);
			SetValueAction action = new SetValueAction (actionContext, canvases,
					"masterPagesActive", new Boolean(masterPagesActive), null);
			// Keeps the selection the same before and after the action, so undoing or redoing it
			// does not change which pages are selected.
			action.setSelectionAfterAction(action.getSelectionBeforeAction(actionContext));
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// If the action manager is locked, the stack trace is printed and nothing is changed.
			e.printStackTrace();
		}
	}

	public boolean acceptsObject(DocumentNode obj) {
		// Normal pages are handled only while the master list is hidden, and only canvases that
		// are in the document's main group.
		if (appFrame.getStoryboard().isMasterListVisible()) return false;
		if (!(obj instanceof VisualCanvas)) return false;
		return appFrame.getDocument().getGroup().getIndex(obj) != -1;
	}

	public JComponent[][] getComponents() {
		// Leaves the first column of the row empty and puts the checkbox in the second.
		return new JComponent[][] {{null, checkbox}};
	}

	public boolean acceptsSelection() {
		return acceptsAllInSelection(true);
	}

	public void updateComponents() {
		VisualCanvasPanel vcp = getVisualCanvasPanel();
		VisualCanvas canvas = vcp != null ? vcp.getCanvas() : null;
		// Falls back to checked when there is no canvas panel or canvas to read from.
		boolean useMasterPages = canvas != null ? canvas.isMasterPageActive() : true;
		checkbox.setSelected(useMasterPages);
	}

	public Editor createInstructionalText() {
		return new InstructionalTextEditor((WebBlenderFrame)appFrame);
	}
	
	private class InstructionalTextEditor extends Editor {
		/**
		 * Starts with no text; updateComponents fills it in from the selection.
		 */
		LocalizedTextArea instructionalTextBox = new LocalizedTextArea ((LocalizedString.Basic)null);

		public InstructionalTextEditor(WebBlenderFrame appFrame) {
			super(appFrame);
			instructionalTextBox.setEditable(false);
			instructionalTextBox.setWrapStyleWord(true);
			instructionalTextBox.setLineWrap(true);
			instructionalTextBox.setFocusable(false);
			instructionalTextBox.setBorder(new EmptyBorder(4, 4, 4, 4));
		}

		public Editor.UpdateModel createUpdateModel() {
			// Reuses the outer editor's update model for this editor, so both refresh on the same
			// property.
			return ((Editor.DefaultUpdateModel)WBMasterPageEditor.this.createUpdateModel()).
		            clone(this);
		}

		public int getEditingPanelAlignment() {
			return 3;
		}

		public boolean acceptsObject(DocumentNode obj) {
			// Only canvases whose direct parent is the document's master group are accepted.
			if (obj instanceof VisualCanvas)
				return obj.getParent() == ((WebBlenderFrame)appFrame).getDocument().getMasterGroup();
			return false;
		}

		public JComponent[][] getComponents() {
			return new JComponent[][]{{instructionalTextBox}};
		}

		public boolean addToInspector(InspectorLayout layout) {
			layout.addRow(instructionalTextBox, 0, true);
			return true;
		}

		public boolean acceptsSelection() {
			return acceptsAllInSelection(true);
		}

		public void updateComponents() {
			DocumentNode[] selection = getSelection();
			// Text is shown only for a single selection that is the background, foreground or
			// contents page; any other selection clears the box.
			if (selection.length == 1 && selection[0] ==
					((WebBlenderFrame)appFrame).getDocument().getBackgroundPage())
				instructionalTextBox.setText(new LocalizedString.Basic("WebBlender.masterPageInspectorDescription.background"));
			else if (selection.length == 1 && selection[0] ==
					((WebBlenderFrame)appFrame).getDocument().getForegroundPage())
				instructionalTextBox.setText(new LocalizedString.Basic("WebBlender.masterPageInspectorDescription.foreground"));
			else if (selection.length == 1 && selection[0] ==
					((WebBlenderFrame)appFrame).getDocument().getContentsPage())
				instructionalTextBox.setText(new LocalizedString.Basic("WebBlender.masterPageInspectorDescription.contents"));
			else
				instructionalTextBox.setText((LocalizedString.Basic)null);
		}
	}
}

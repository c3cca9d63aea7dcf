package com.t4l.editor.gui;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.i18n.LocalizedButton;
import com.t4l.i18n.LocalizedTextArea;
import com.t4l.swing.ScrollablePreview;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

/**
 * Shown for the select tool while no object is selected: how to select objects, and a button
 * selecting them all.
 */
public class SelectionToolEditor extends Editor {
	private final LocalizedTextArea hint = new LocalizedTextArea("SelectionToolEditor.hint");
	private final LocalizedButton selectAllButton = new LocalizedButton("SelectionToolEditor.selectAll");

	public SelectionToolEditor(ApplicationFrame<?> frame) {
		// Only the default workspace mode.
		super(frame, null, new ScrollablePreview.WorkspaceMode[] { VisualCanvasPanel.DEFAULT_MODE });
		hint.setEditable(false);
		hint.setLineWrap(true);
		hint.setWrapStyleWord(true);
		hint.setFocusable(false);
		hint.setOpaque(false);
		hint.setBorder(new EmptyBorder(4, 4, 4, 4));
		selectAllButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				appFrame.selectAll();
			}
		});
	}

	public JComponent[][] getComponents() {
		// null leaves the first cell of the second row empty.
		return new JComponent[][] { { hint }, { null, selectAllButton } };
	}

	public UpdateModel createUpdateModel() {
		return null;
	}

	/** Anything but a member: a page or nothing is selected. */
	public boolean acceptsObject(DocumentNode obj) {
		return !(obj instanceof VisualMember);
	}

	/** Shown while no member is selected, nothing selected included. */
	public boolean acceptsSelection() {
		// A single member in the selection hides this editor. An empty selection passes the loop.
		for (DocumentNode n : getSelection()) {
			if (!acceptsObject(n))
				return false;
		}
		// Hidden in capture mode, and while there is no document editor.
		return !appFrame.isCaptureMode() && appFrame.getDocumentEditor() != null;
	}

	public void updateComponents() {
		// The button is disabled when there is no canvas or the canvas has no members.
		selectAllButton.setEnabled(appFrame.getCanvas() != null && appFrame.getCanvas().getMembers().length > 0);
	}
}

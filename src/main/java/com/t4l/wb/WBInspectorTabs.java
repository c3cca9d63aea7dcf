/*
 * Two-button tab bar that switches the inspector between its default view and its library view.
 * Both buttons are built from the frame's actions. updateControls runs on every inspector change
 * and syncs which tab is selected and which buttons are enabled.
 */
package com.t4l.wb;

import com.t4l.doc.DocumentEditor;
import com.t4l.swing.AbstractT4LToolbar;
import com.t4l.swing.ToolbarButton;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WBInspectorTabs extends AbstractT4LToolbar {

	private static final long serialVersionUID = 1L;

	ToolbarButton libraryInspectorViewButton;

	ToolbarButton defaultInspectorViewButton;

	WebBlenderFrame frame;
	
	public WBInspectorTabs(WebBlenderFrame frame){
		
		super(true);
		
		this.frame = frame;
		
		libraryInspectorViewButton = frame.actions.makeToolbarButton(
				frame.actions.libraryInspectorView, false, false, true);

		defaultInspectorViewButton = frame.actions.makeToolbarButton(
				frame.actions.defaultInspectorView, false, false, true);

		add(defaultInspectorViewButton, 0, 0, true);
		add(libraryInspectorViewButton, 0, 0, true);

		// Listening to the inspector keeps the tab selection right even when the mode is changed
		// elsewhere.
		frame.inspector.addChangeListener(new ChangeListener(){

			public void stateChanged(ChangeEvent e) {
				updateControls();
			}
			
		});
	}
	
	public void updateControls() {

		DocumentEditor documentEditor = frame.getDocumentEditor();
		
		libraryInspectorViewButton.setEnabled(documentEditor != null);

		defaultInspectorViewButton.setEnabled(documentEditor != null);
		
		// Library is selected only in LIBRARY mode and default in any other mode, so exactly one
		// tab is selected.
		libraryInspectorViewButton.setSelected(WebBlenderInspector.Mode.LIBRARY.equals(frame.inspector
				.getMode()));

		defaultInspectorViewButton.setSelected(!libraryInspectorViewButton
				.isSelected());
		
		// This pass overrides the enabled states set above: each button is enabled only when its
		// action is enabled and the project menu is hidden.
		for (int i = 0; i < getComponentCount(); i ++){
			if (getComponent(i) instanceof AbstractButton){
				AbstractButton b = (AbstractButton)getComponent(i);
				Action action = b.getAction();
				 b.setEnabled(action.isEnabled() && !frame.projectMenu.isVisible());
			}
		}

	}

}

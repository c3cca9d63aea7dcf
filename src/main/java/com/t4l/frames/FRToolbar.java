/*
 * Builds the main window toolbar from buttons produced by the window's action set and keeps their
 * visibility and enabled state in step with the selection and playback. The constructor creates
 * every button, adds a popup indicator to the project button's icon, and then calls installUI,
 * which places the buttons in gap-separated groups. updateControls reads the current selection and
 * player state, shows one of each pair group/ungroup and play/stop, and enables or disables the
 * matching actions.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.awt.CompositeIcon;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrameToolbar;
import com.t4l.plaf.EmptyButtonUI;
import com.t4l.swing.ToolbarButton;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

public class FRToolbar extends ApplicationFrameToolbar {
	private static final long serialVersionUID = 1L;

    /**
     * Shown only when Frames.screenSizeWrong is set; clicking it runs the screen check again
     * against a 1024×768 minimum.
     */
    JButton warningButton = new JButton(new ImageIcon(Tech4Learning.class.getResource("resources/warning.gif")));

	final FRWindow frame;
	final AbstractButton projectButton;
	
	final ToolbarButton saveButton;
	
	final ToolbarButton playButton;
	final ToolbarButton stopButton;
	final ToolbarButton rewindButton;
	
	final ToolbarButton newBlankButton;
	final ToolbarButton cloneButton;
	final ToolbarButton duplicateButton;
	final ToolbarButton groupButton;
	final ToolbarButton ungroupButton;
	final ToolbarButton sceneButton;
	final ToolbarButton unsceneButton;
	final ToolbarButton copyButton;
	final ToolbarButton pasteButton;
	final ToolbarButton undoButton;	
	
	/**
	 * Every button must be assigned here because the fields are final and installUI, called last,
	 * adds them all.
	 */
	public FRToolbar(final FRWindow frame) {
		super(frame, true);
		this.frame = frame;

		warningButton.setUI(new EmptyButtonUI(true));
		warningButton.setVisible(Frames.screenSizeWrong);
		warningButton.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				Frames.checkScreenRequirements(frame, new Dimension(1024, 768),  "Frames", false, false, false);
			}
			
		});
		
		saveButton = frame.actions.makeToolbarButton(frame.actions.saveAnimation, false, false);

		projectButton = frame.actions.makeToolbarButton(frame.actions.project, false, true);
		
		copyButton = frame.actions.makeToolbarButton(frame.actions.copy , false, false);
		pasteButton = frame.actions.makeToolbarButton(frame.actions.paste, false, false);
		undoButton = frame.actions.makeToolbarButton(frame.actions.undo, false, false);
		
		duplicateButton = frame.actions.makeToolbarButton(frame.actions.duplicate, false, false);
		groupButton = frame.actions.makeToolbarButton(frame.actions.group, false, false);
		ungroupButton = frame.actions.makeToolbarButton(frame.actions.ungroup, false, false);
			
		playButton = frame.actions.makeToolbarButton(frame.actions.play, false, true);
		stopButton = frame.actions.makeToolbarButton(frame.actions.stop, false, true);
		rewindButton = frame.actions.makeToolbarButton(frame.actions.rewind, false, false);
		
		sceneButton = frame.actions.makeToolbarButton(frame.actions.scene, false, false);
		unsceneButton = frame.actions.makeToolbarButton(frame.actions.unscene, false, false);
		cloneButton = frame.actions.makeToolbarButton(frame.actions.clone, false, false);		
		newBlankButton = frame.actions.makeToolbarButton(frame.actions.addFrameBlank, false, false);
		
		// The project button's icon is wrapped with the popup indicator, and its tooltip is kept
		// as the composite's description.
		Icon projectIcon = projectButton.getIcon();
		projectIcon = new CompositeIcon(projectIcon, ToolbarButton.normalPopup,  projectButton.getToolTipText());
		projectButton.setIcon(projectIcon);
			
		installUI();
	}
	
	/**
	 * Buttons are grouped as file, playback, frame creation, and editing, with 45-pixel gaps
	 * between groups; the order of the add calls is the left-to-right order.
	 */
	protected void installUI() {
		
		add(projectButton, 3, 0,  false);
		add(saveButton, 0,  0,  false);	
		
		addGap(45);
		add(playButton,   0,  0,  false);
		add(stopButton,   0, 0,  false);
		add(rewindButton, 0,  0,  false);
		addGap(45);
		add(newBlankButton, 0,  0,  false);
		add(cloneButton, 0,  0,  false);
		add(sceneButton, 0, 0,  false);		
		add(unsceneButton, 0, 0,  false);
		addGap(45);
		add(duplicateButton, 0,  0,  false);
		add(groupButton, 0,  0,  false);
		add(ungroupButton, 0, 0,  false);
		add(copyButton, 0,  0,  false);
		add(pasteButton, 0,  0,  false);
		add(undoButton, 0,  0,  false);		
		addGap();
		add(warningButton, 0,  0,  false);
		
		addSeparator();

	}

	/**
	 * With no document editor the selection is treated as empty, so the counts are zero and the
	 * group checks receive an empty array.
	 */
	public void updateControls() {
		
		DocumentEditor docEditor = frame.getDocumentEditor();
		DocumentNode selection[] = docEditor == null ? new DocumentNode[0] : docEditor.getSelectionModel().getSelection();
		
		
		int canvasCount = 0, canvasGroupCount = 0;
		for(int i = 0; i< selection.length; i++) {
			if(selection[i] instanceof VisualCanvas) {
				canvasCount++;
			} else if(selection[i] instanceof VisualCanvasGroup) {
				canvasGroupCount++;
			}
		}
		
		// Ungrouping a scene is offered when any group is selected; the scene button is hidden
		// only when groups are selected and no single canvas is.
		unsceneButton.setVisible(canvasGroupCount > 0);
		sceneButton.setVisible(!(canvasGroupCount > 0 && canvasCount < 1));
		
		// Exactly one of group and ungroup is visible at a time; when neither applies, the group
		// button stays visible but both actions are disabled.
		if(frame.frameTree.groupEditor.canGroup(selection)) {
			groupButton.setVisible(true);
			ungroupButton.setVisible(false);
			frame.actions.group.setEnabled(true);
			frame.actions.ungroup.setEnabled(false);
		} else if(frame.frameTree.groupEditor.canUngroup(selection)) {
			groupButton.setVisible(false);
			ungroupButton.setVisible(true);
			frame.actions.group.setEnabled(false);
			frame.actions.ungroup.setEnabled(true);
		} else {
			groupButton.setVisible(true);
			ungroupButton.setVisible(false);
			frame.actions.ungroup.setEnabled(false);
			frame.actions.group.setEnabled(false);
		}

		// With no document root, playback is shown as stopped and all three playback buttons are
		// disabled. Otherwise, play and stop swap visibility according to the playing state, and
		// both stay enabled.
		if(frame.getDocumentNodeRoot() == null) {
			stopButton.setVisible(false);
			playButton.setVisible(true);
			playButton.setSelected(false);
			stopButton.setSelected(false);
			playButton.setEnabled(false);
			stopButton.setEnabled(false);
			rewindButton.setEnabled(false);
		} else {
			boolean playing = frame.controller.isPlaying();
			stopButton.setVisible(playing);
			playButton.setVisible(!playing);
			playButton.setSelected(false);
			stopButton.setSelected(false);
			playButton.setEnabled(true);
			stopButton.setEnabled(true);
			rewindButton.setEnabled(true);
		}
	}
	

	
}

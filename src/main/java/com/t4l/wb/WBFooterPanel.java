/*
 * Bottom toolbar of the frame: a team button, then a view label with edit, playback and fullscreen
 * buttons, all built from the frame's actions. updateControls keeps their visibility, enabled and
 * selected states in step with the frame's canvas panel.
 */
package com.t4l.wb;

import com.t4l.i18n.LocalizedLabel;
import com.t4l.swing.AbstractT4LToolbar;
import com.t4l.swing.ScrollablePreview;
import com.t4l.visual.swing.VisualCanvasPanel;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;

public class WBFooterPanel extends AbstractT4LToolbar {

	private static final long serialVersionUID = 1L;

	LocalizedLabel viewLabel = new LocalizedLabel("WebBlender.statusBar.viewLabel");

	WebBlenderFrame frame;

	AbstractButton showTeamButton;

	AbstractButton editButton;

	AbstractButton playbackButton;

	AbstractButton fullscreenButton;

	public WBFooterPanel(WebBlenderFrame frame) {

		super(true);

		this.frame = frame;

		// The team button is a plain button; the three view buttons are made as toggles.
		showTeamButton = makeButton(frame.actions.showTeam, false);
		editButton = makeButton(frame.actions.modeEdit, true);
		playbackButton = makeButton(frame.actions.modePlayback, true);
		fullscreenButton = makeButton(frame.actions.modeFullscreen, true);

		addSeparator();

		add(showTeamButton, 0, 0, false);

		addGap(90);

		add(viewLabel, 8, 8, false);

		add(editButton, 3, 0, false);

		add(playbackButton, 0, 0, false);

		add(fullscreenButton, 0, 0, false);

		addSeparator();
	}

	private AbstractButton makeButton(AbstractAction action, boolean toggle) {

		return frame.actions.makeToolbarButton(action, false, toggle, true);

	}

	public void updateControls() {

		// The team button is shown only while it is enabled.
		showTeamButton.setVisible(showTeamButton.isEnabled());

		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();

		// Without a canvas panel the view buttons are disabled, and the edit and playback buttons
		// keep their previous selection.
		editButton.setEnabled(vcp != null);
		playbackButton.setEnabled(vcp != null);
		fullscreenButton.setEnabled(vcp != null);

		if (vcp != null) {

			ScrollablePreview.WorkspaceMode mode = vcp.getMode();

			// Edit and playback are mutually exclusive: playback is selected only in
			// PLAYBACK_MODE, and edit is selected otherwise.
			playbackButton.setSelected(VisualCanvasPanel.PLAYBACK_MODE.equals(mode));
			editButton.setSelected(!playbackButton.isSelected());
		}

		// Fullscreen is always shown as not selected.
		fullscreenButton.setSelected(false);

	}
}

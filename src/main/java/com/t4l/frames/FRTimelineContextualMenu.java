/*
 * Builds a popup menu of timeline editing actions from the window's shared action set. Items are
 * created in one order and added in menu order, starting with cut, copy and paste. Scene and
 * unscene items are shown only when enabled and when the toolbar's matching button is both visible
 * and enabled.
 */
package com.t4l.frames;

import java.awt.Component;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class FRTimelineContextualMenu extends JPopupMenu {
	private static final long serialVersionUID = 1L;
	
	protected JMenuItem copyMenuItem, deleteMenuItem, pasteMenuItem, selectAllMenuItem, duplicateMenuItem;
	protected JMenuItem sceneMenuItem, unsceneMenuItem, cutMenuItem;
	protected FRWindow window;

	public FRTimelineContextualMenu (FRWindow w) {
		this.window = w;

		copyMenuItem = w.actions.makeContextualMenuItem(w.actions.copy, false);
		deleteMenuItem = w.actions.makeContextualMenuItem(w.actions.delete, false);
		pasteMenuItem = w.actions.makeContextualMenuItem(w.actions.paste, false);
		selectAllMenuItem = w.actions.makeContextualMenuItem(w.actions.selectAll, false);
		duplicateMenuItem = w.actions.makeContextualMenuItem(w.actions.duplicate, false);
		sceneMenuItem = w.actions.makeContextualMenuItem(w.actions.scene, false);
		unsceneMenuItem = w.actions.makeContextualMenuItem(w.actions.unscene, false);
		cutMenuItem = w.actions.makeContextualMenuItem(w.actions.cut, false);
		
		this.add(cutMenuItem);
		this.add(copyMenuItem);
		this.add(pasteMenuItem);
		this.add(deleteMenuItem);
		this.add(duplicateMenuItem);
		this.add(selectAllMenuItem);
		this.add(sceneMenuItem);
		this.add(unsceneMenuItem);
	}

	@Override
	public void show(Component invoker, int x, int y) {
		// Visibility is recomputed every time the menu opens, so it follows the toolbar's state at
		// that moment.
		sceneMenuItem.setVisible(sceneMenuItem.isEnabled() && 
				(window.toolbar.sceneButton.isVisible() && window.toolbar.sceneButton.isEnabled()));
		unsceneMenuItem.setVisible(unsceneMenuItem.isEnabled() && 
				(window.toolbar.unsceneButton.isVisible() && window.toolbar.unsceneButton.isEnabled()));
		super.show(invoker, x, y);
	}
}

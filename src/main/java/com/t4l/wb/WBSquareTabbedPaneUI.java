/*
 * Tab pane UI that replaces the superclass's four tab shading colors with its own packed RGB
 * values. On platforms other than Mac it adds a listener that, on each change event, sets the
 * selected tab's text to white and every other tab's text to black.
 */
package com.t4l.wb;

import com.t4l.OSTricks;
import com.t4l.plaf.SquareTabbedPaneUI;

import java.awt.Color;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WBSquareTabbedPaneUI extends SquareTabbedPaneUI {

	public WBSquareTabbedPaneUI(JTabbedPane tp, Color bottomRightShadow) {
		super(tp, bottomRightShadow);

		unselectedLight = new Color(14803425);
		unselectedDark = new Color(16777215);
		selectedLight = new Color(7566195);
		selectedDark = new Color(9605778);
		if (!OSTricks.usingMac) {
			tabPane.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					System.out.println(e);
					// Walks every tab on each change, so tabs added later are colored on the next
					// change event.
					for (int i = 0; i < tabPane.getTabCount(); i++) {

						if (tabPane.getSelectedIndex() == i) {
							tabPane.setForegroundAt(i, Color.white);
						} else {
							tabPane.setForegroundAt(i, Color.black);
						}
					}
				}
			});
		}
	}
}

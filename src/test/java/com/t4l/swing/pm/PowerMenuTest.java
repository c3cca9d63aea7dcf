/*
 * Drives a PowerMenuWindow through its toggle-button trigger on the Swing event thread. Opening
 * the menu shows the default panel together with the footer controls tied to it. An item given a
 * panel swaps that panel in without running its action. An item without a panel runs its action,
 * closes the menu and deselects the trigger. Each opening calls updateControls once, which an
 * overriding subclass counts.
 */
package com.t4l.swing.pm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class PowerMenuTest {

	/**
	 * Counts action runs across every item built by item. It is a one-element array so the
	 * anonymous action can change it, and it is static, so it is shared by the whole test class.
	 */
	private static final int[] commands = new int[1];

	private static JMenuItem item(String name) {
		return new JMenuItem(new AbstractAction(name) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				commands[0]++;
			}
		});
	}

	@Test
	public void itemsShowTheirPanelsAndCommandsCloseTheMenu() throws Exception {
		// All Swing work, the asserts included, runs inside invokeAndWait so components are built
		// and clicked on the event thread. A failing assert reaches the test thread wrapped in an
		// InvocationTargetException.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				JToggleButton trigger = new JToggleButton("Project");
				frame.add(trigger);
				frame.pack();
				frame.setVisible(true);
				final int[] updates = new int[1];
				PowerMenuWindow menu = new PowerMenuWindow(frame, trigger) {
					protected void updateControls() {
						updates[0]++;
					}
				};
				JPanel recent = new JPanel(), blank = new JPanel();
				JMenuItem open = item("Open"), create = item("New"), share = item("Share");
				JButton browse = new JButton("Browse");
				menu.setDefaultPanel(recent);
				menu.addMenuItem(open, recent);
				menu.addMenuItem(create, blank);
				menu.addMenuSeparator();
				menu.addMenuItem(share);
				// browse is tied to recent, so it shows only while recent is the panel on view, as
				// the asserts after each click check.
				menu.addFooterControl(browse, SwingConstants.RIGHT, recent);

				trigger.doClick();
				assertTrue(menu.isVisible());
				assertEquals(1, updates[0]);
				assertTrue(recent.isVisible() && browse.isVisible(), "the default panel with its control");

				create.doClick();
				assertTrue(blank.isVisible());
				assertFalse(recent.isVisible() || browse.isVisible());
				assertEquals(0, commands[0], "an item with a panel runs no command");

				share.doClick();
				assertEquals(1, commands[0]);
				assertFalse(menu.isVisible() || trigger.isSelected(), "a command closes the menu");

				// blank was the last panel shown, yet reopening shows recent again, so each
				// opening resets the menu to its default panel.
				trigger.doClick();
				assertTrue(recent.isVisible(), "the menu opens on its default panel again");
				assertEquals(2, updates[0]);
				// A second click on the selected trigger closes the menu without a command.
				trigger.doClick();
				assertFalse(menu.isVisible());
				frame.dispose();
			}
		});
	}
}

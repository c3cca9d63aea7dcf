/*
 * Builds the debug menu: a check box for each of the two logging masks, tied both ways to that
 * mask's stored state, then items that dump all threads, start a bug report for the window holding
 * this menu, and switch debugging off, each run from its action listener when chosen.
 */
package com.t4l.debug;

import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The menu shown while debugging: the logging masks, a thread dump, a new bug report, and the
 * way to stop debugging (which removes this menu from the windows).
 */
public class DebugMenu extends JMenu {

    private static final long serialVersionUID = 1L;

    public DebugMenu() {
        super(Strings.Get("DebugMenu.title"));
        for (final Debugger.Mask mask : new Debugger.Mask[] { Debugger.Mask.LOG_CLIPBOARD_ACTIVITY, Debugger.Mask.LOG_SSB }) {
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(Strings.Get("DebugMenu." + mask.name()));
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Stores the mask's roaming preference and fires its change listeners when the
                    // store reports a change; throws IllegalStateException if the roaming
                    // preferences are not initialized yet.
                    mask.setActive(item.isSelected());
                }
            });
            // the masks may change elsewhere, so the check marks are read each time the menu opens
            addMenuListener(new MenuListener() {
                public void menuSelected(MenuEvent e) {
                    // isActive is false whenever debugging is off, so the box shows unchecked then
                    // even if its preference is set.
                    item.setSelected(mask.isActive());
                }

                public void menuDeselected(MenuEvent e) {
                }

                public void menuCanceled(MenuEvent e) {
                }
            });
            add(item);
        }
        addSeparator();
        add(createItem("DebugMenu.dumpThreads", new Runnable() {
            public void run() {
                ThreadSafetyMonitor.dumpAllThreads();
            }
        }));
        add(createItem("DebugMenu.newBug", new Runnable() {
            public void run() {
                // The window is looked up when the item is chosen rather than in the constructor,
                // where the menu has no ancestor yet; it may still be null.
                Debugger.createNewBug(SwingUtilities.getWindowAncestor(DebugMenu.this));
            }
        }));
        add(createItem("DebugMenu.stopDebugging", new Runnable() {
            public void run() {
                Debugger.setDebugging(false);
            }
        }));
    }

    private static JMenuItem createItem(String key, final Runnable r) {
        final JMenuItem item = new JMenuItem(Strings.Get(key));
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                r.run();
            }
        });
        return item;
    }
}

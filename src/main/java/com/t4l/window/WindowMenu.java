/*
 * Builds a Window menu for one frame and rebuilds its window list from
 * WindowManager.getVisibleFrames each time the menu is selected, so titles and the checked entry
 * match the windows open at that moment. The Minimize and Zoom items are created once, re-added on
 * every rebuild, and share one listener that tells them apart by event source.
 */
package com.t4l.window;

import com.t4l.i18n.LocalizedMenu;
import com.t4l.i18n.LocalizedMenuItem;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The Window menu of a document window: Minimize and Zoom for that window, then every open
 * document window by its title (the menu's own checked); choosing one brings it to the front.
 */
public class WindowMenu
{
	private WindowMenu()
	{
	}

	public static JMenu createJMenu(final Frame frame)
	{
		final JMenu menu = new LocalizedMenu("WindowMenu.title");
		final LocalizedMenuItem minimize = new LocalizedMenuItem("WindowMenu.minimize");
		final LocalizedMenuItem zoom = new LocalizedMenuItem("WindowMenu.zoom");
		ActionListener listener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Any source other than minimize is Zoom. Minimize ORs in ICONIFIED and keeps the
				// other state bits. Zoom switches between fully maximized and NORMAL, so a frame
				// maximized in only one direction becomes fully maximized.
				if (e.getSource() == minimize)
					frame.setExtendedState(frame.getExtendedState() | Frame.ICONIFIED);
				else
					frame.setExtendedState(frame.getExtendedState() == Frame.MAXIMIZED_BOTH ? Frame.NORMAL
							: Frame.MAXIMIZED_BOTH);
			}
		};
		minimize.addActionListener(listener);
		zoom.addActionListener(listener);
		// Filled once here so the menu has content before it is first opened.
		fill(menu, frame, minimize, zoom);
		menu.addMenuListener(new MenuListener()
		{
			public void menuSelected(MenuEvent e)
			{
				fill(menu, frame, minimize, zoom);
			}

			public void menuDeselected(MenuEvent e)
			{
			}

			public void menuCanceled(MenuEvent e)
			{
			}
		});
		return menu;
	}

	/** Lists the items, with the document windows open now. */
	private static void fill(JMenu menu, Frame frame, JMenuItem minimize, JMenuItem zoom)
	{
		// Clears the previous window items and the shared items, which are re-added next, so
		// rebuilds never add duplicates.
		menu.removeAll();
		menu.add(minimize);
		menu.add(zoom);
		menu.addSeparator();
		for (final Frame f : WindowManager.getVisibleFrames())
		{
			// Compared by identity, so only the frame that owns this menu is checked.
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(f.getTitle(), f == frame);
			item.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Clears only ICONIFIED, so a minimized frame comes back with its maximized
					// bits intact before it is raised.
					if ((f.getExtendedState() & Frame.ICONIFIED) != 0)
						f.setExtendedState(f.getExtendedState() & ~Frame.ICONIFIED);
					f.toFront();
					f.requestFocus();
				}
			});
			menu.add(item);
		}
	}
}

package com.t4l.swing.pm;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * A power menu in a window of its own, below the button that opens and closes it. It closes
 * when the user clicks outside it or another window takes the focus.
 */
public abstract class PowerMenuWindow extends PowerMenu
{
	private final JWindow window;

	/**
	 * @param frame the window the menu belongs to
	 * @param trigger the button that opens and closes the menu
	 */
	public PowerMenuWindow(Frame frame, AbstractButton trigger)
	{
		super(trigger);
		window = new JWindow(frame);
		window.getContentPane().add(getContent());
		window.addWindowFocusListener(new WindowAdapter()
		{
			public void windowLostFocus(WindowEvent e)
			{
				// This walks up the owners of the window that took the focus. If the walk reaches
				// this menu window, the focus went to a window the menu owns, and the menu stays
				// open.
				Window w = e.getOppositeWindow();
				while (w != null && w != window)
					w = w.getOwner();
				// The menu also stays open when the focus goes back to its owner frame. It never
				// closes here while setInvisibleOnLostFocus is false.
				if (setInvisibleOnLostFocus && w == null && e.getOppositeWindow() != window.getOwner())
					setVisible(false);
			}
		});
		trigger.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setVisible(!isVisible());
			}
		});
	}

	public boolean isVisible()
	{
		return window.isVisible();
	}

	public void setVisible(boolean b)
	{
		if (b != window.isVisible())
		{
			if (b)
			{
				prepareToShow();
				// The window is packed first, so its size is known when its position is clamped.
				window.pack();
				Point p = new Point();
				// If the trigger is not showing, the window is placed at the screen origin (0, 0).
				if (trigger.isShowing())
				{
					p.y = trigger.getHeight();
					SwingUtilities.convertPointToScreen(p, trigger);
					Rectangle screen = trigger.getGraphicsConfiguration().getBounds();
					// The window is kept wholly on the trigger's screen. For example, with a
					// screen 1440 wide, a window 300 wide and the trigger at x = 1300, x becomes
					// 1140.
					p.x = Math.max(screen.x, Math.min(p.x, screen.x + screen.width - window.getWidth()));
					p.y = Math.max(screen.y, Math.min(p.y, screen.y + screen.height - window.getHeight()));
				}
				window.setLocation(p);
				window.setVisible(true);
				shown();
			}
			else
			{
				window.setVisible(false);
				hidden();
			}
		}
		// The trigger's selected state follows b even when the visibility did not change.
		trigger.setSelected(b);
	}

	/** Adds controls to the footer, at the end alignment (SwingConstants.LEFT or RIGHT) names. */
	public void addFooterControls(JComponent[] controls, int alignment)
	{
		for (JComponent c : controls)
			addFooterControl(c, alignment);
	}
}

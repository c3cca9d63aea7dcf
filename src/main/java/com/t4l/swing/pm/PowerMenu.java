package com.t4l.swing.pm;

import com.t4l.awt.MiscAWT;
import com.t4l.i18n.LocalizedString;
import com.t4l.prefs.PreferenceManager;

import java.awt.AWTEvent;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A menu of a program's project commands that shows more than a menu can: a column of items,
 * where an item may lead to a panel (a subpanel) shown beside the column instead of running its
 * command, and a footer of controls below. {@link PowerMenuPanel} shows it over its window's
 * contents, {@link PowerMenuWindow} in a window of its own below the button that opens it.
 * Each time the menu opens, {@link #updateControls()} runs and the default panel is shown.
 */
public abstract class PowerMenu
{
	/** What the section of a folder the user added shows when it holds no document. */
	public static final LocalizedString.Basic CUSTOM_DIR_EMPTY = new LocalizedString.Basic("PowerMenu.customDirEmpty");

	/** The roaming preferences "projectMenu.customDoc0" ... keep the folders the user added. */
	static final String CUSTOM_DIR_KEY = "projectMenu.customDoc";
	/**
	 * The number of such keys, customDoc0 to customDoc49.
	 */
	static final int CUSTOM_DIR_COUNT = 50;

	/** Forgets the folder the user added at an index, when its section is removed. */
	public static class RemoveListener implements ActionListener
	{
		private final int index;

		public RemoveListener(int index)
		{
			this.index = index;
		}

		public void actionPerformed(ActionEvent e)
		{
			if (PreferenceManager.roaming != null)
				PreferenceManager.roaming.setString(CUSTOM_DIR_KEY + index, null);
		}
	}

	private static class FooterControl
	{
		final JComponent component;
		final JPanel panel;
		final MiscAWT.Invocation<Boolean> condition;

		FooterControl(JComponent component, JPanel panel, MiscAWT.Invocation<Boolean> condition)
		{
			this.component = component;
			this.panel = panel;
			this.condition = condition;
		}
	}

	protected final AbstractButton trigger;
	/** Whether a click outside the menu (and outside its trigger) closes it. */
	protected boolean setInvisibleOnLostFocus = true;
	/** The row of controls below the items and the panel. */
	protected final JPanel footer = new JPanel(new GridBagLayout());

	private final JPanel footerLeft = new JPanel(new FlowLayout(FlowLayout.LEFT));
	private final JPanel footerRight = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	private final JPanel content = new JPanel(new GridBagLayout());
	private final JPanel cards = new JPanel(new CardLayout());
	private final Map<JPanel, JMenuItem> panelItems = new IdentityHashMap<JPanel, JMenuItem>();
	private final Map<JPanel, String> panelNames = new IdentityHashMap<JPanel, String>();
	private final List<FooterControl> footerControls = new ArrayList<FooterControl>();
	private JPanel defaultPanel, selectedPanel;
	private boolean rolloverTriggersSelection = true;
	private int itemCount;

	private final JPanel items = new JPanel(new GridBagLayout())
	{
		private static final long serialVersionUID = 1L;

		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);
			// The item of the shown panel stays highlighted even after the pointer leaves it.
			JMenuItem item = selectedPanel == null ? null : panelItems.get(selectedPanel);
			if (item != null && item.isVisible())
			{
				Color c = UIManager.getColor("List.selectionBackground");
				// Keeps the selection colour's RGB and sets its alpha to 0x60, so the item shows
				// through.
				g.setColor(new Color(c == null ? 0x3366cc : c.getRGB() & 0xffffff | 0x60000000, true));
				Rectangle r = item.getBounds();
				g.fillRect(r.x, r.y, r.width, r.height);
			}
		}
	};

	private final AWTEventListener outsideClickListener = new AWTEventListener()
	{
		public void eventDispatched(AWTEvent e)
		{
			// Only presses count. Presses inside the menu, on the trigger or in a popup do not
			// close it.
			if (e.getID() == MouseEvent.MOUSE_PRESSED && isOutside(((MouseEvent) e).getComponent()))
				setVisible(false);
		}
	};

	protected PowerMenu(AbstractButton trigger)
	{
		this.trigger = trigger;
		items.setBackground(MiscAWT.getDarkenedBackgroundColor());
		items.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));
		GridBagConstraints c = new GridBagConstraints();
		// Items take rows 0, 1, 2 and so on. Row 1000 keeps the filler, which takes the spare
		// height, below up to 1000 items.
		c.gridy = 1000;
		c.weighty = 1;
		JPanel filler = new JPanel();
		filler.setOpaque(false);
		items.add(filler, c);

		footerLeft.setOpaque(false);
		footerRight.setOpaque(false);
		footer.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.gray));
		c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		footer.add(footerLeft, c);
		// footerRight takes the spare width, pushing its controls to the right end.
		c.weightx = 1;
		c.anchor = GridBagConstraints.EAST;
		footer.add(footerRight, c);

		c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;
		// The item column keeps its own width, and the panels take the spare width.
		content.add(items, c);
		c.gridx = 1;
		c.weightx = 1;
		content.add(cards, c);
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		c.weightx = 1;
		c.weighty = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		content.add(footer, c);
		content.setBorder(BorderFactory.createLineBorder(Color.gray));
		// Escape closes the menu from anywhere in its window.
		content.registerKeyboardAction(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}

	public abstract boolean isVisible();

	/** Opens or closes the menu. */
	public abstract void setVisible(boolean b);

	/** The whole menu: items, panels and footer. */
	protected JComponent getContent()
	{
		return content;
	}

	/** Called each time the menu opens, to bring its controls up to date. */
	protected void updateControls()
	{
	}

	/** Adds an item that runs its command (and closes the menu). */
	public void addMenuItem(JMenuItem item)
	{
		addItem(item);
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
	}

	/** Adds an item that shows a panel instead of running its command. */
	public void addMenuItem(final JMenuItem item, final JPanel panel)
	{
		addItem(item);
		if (item.getAction() != null)
		{
			// removing its action listener takes the action off the item: keep its label
			String text = item.getText();
			Icon icon = item.getIcon();
			// Without this, clicking the item would also run its action. Now the item only shows
			// its panel.
			item.removeActionListener(item.getAction());
			item.setText(text);
			item.setIcon(icon);
		}
		addPanel(panel);
		panelItems.put(panel, item);
		item.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				select(panel);
			}
		});
		item.getModel().addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				// Rollover arms the item. Checking the panel shown avoids selecting again on every
				// change of the model.
				if (rolloverTriggersSelection && item.isArmed() && item.isEnabled() && selectedPanel != panel)
					select(panel);
			}
		});
	}

	public JSeparator addMenuSeparator()
	{
		JSeparator s = new JSeparator();
		addItem(s);
		return s;
	}

	private void addItem(JComponent c)
	{
		c.setOpaque(false);
		GridBagConstraints gbc = new GridBagConstraints();
		// Rows follow the order items are added.
		gbc.gridy = itemCount++;
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = c instanceof JSeparator ? new Insets(4, 6, 4, 6) : new Insets(0, 0, 0, 0);
		items.add(c, gbc);
	}

	private void addPanel(JPanel panel)
	{
		// A panel is added to the cards only once, even if it is both the default and an item's
		// panel. The names run panel0, panel1 and so on.
		if (!panelNames.containsKey(panel))
		{
			String name = "panel" + panelNames.size();
			panelNames.put(panel, name);
			cards.add(panel, name);
		}
	}

	/** The panel shown when the menu opens. */
	public void setDefaultPanel(JPanel panel)
	{
		defaultPanel = panel;
		addPanel(panel);
	}

	/** Whether pointing at an item (without clicking) shows its panel; true unless set. */
	public void setRolloverTriggersSelection(boolean b)
	{
		rolloverTriggersSelection = b;
	}

	/** The panel shown now, or null. */
	JPanel getSelectedPanel()
	{
		return selectedPanel;
	}

	/** Shows a panel of this menu. */
	void select(JPanel panel)
	{
		selectedPanel = panel;
		// A null panel (no default set) leaves the card shown before, highlights no item, and
		// hides the controls tied to a panel.
		if (panel != null)
			((CardLayout) cards.getLayout()).show(cards, panelNames.get(panel));
		items.repaint();
		updateFooter();
	}

	/**
	 * @param alignment SwingConstants.LEFT or RIGHT: the end of the footer the control goes to
	 */
	public void addFooterControl(JComponent control, int alignment)
	{
		addFooterControl(control, alignment, null, null);
	}

	/** Adds a control shown only while a panel is. */
	public void addFooterControl(JComponent control, int alignment, JPanel panel)
	{
		addFooterControl(control, alignment, panel, null);
	}

	/**
	 * Adds a control shown only while a panel (null: any) is, and only when a condition
	 * (null: none), checked each time, holds.
	 */
	public void addFooterControl(JComponent control, int alignment, JPanel panel, MiscAWT.Invocation<Boolean> condition)
	{
		(alignment == SwingConstants.LEFT ? footerLeft : footerRight).add(control);
		// Any alignment but LEFT goes to the right. Controls with neither a panel nor a condition
		// are never hidden by updateFooter.
		footerControls.add(new FooterControl(control, panel, condition));
		updateFooter();
	}

	private void updateFooter()
	{
		for (FooterControl f : footerControls)
		{
			if (f.panel != null || f.condition != null)
				f.component.setVisible((f.panel == null || f.panel == selectedPanel)
						&& (f.condition == null || Boolean.TRUE.equals(f.condition.invoke())));
		}
		footer.revalidate();
	}

	/** Brings the menu up to date before it opens: its controls, and the default panel shown. */
	protected void prepareToShow()
	{
		// The controls are updated before select runs, so updateFooter checks their conditions
		// against fresh state.
		updateControls();
		select(defaultPanel);
	}

	/** To be called once the menu shows. */
	protected void shown()
	{
		if (setInvisibleOnLostFocus)
			Toolkit.getDefaultToolkit().addAWTEventListener(outsideClickListener, AWTEvent.MOUSE_EVENT_MASK);
	}

	/** To be called once the menu is hidden. */
	protected void hidden()
	{
		// Removing the listener when shown() never added it has no effect.
		Toolkit.getDefaultToolkit().removeAWTEventListener(outsideClickListener);
		// Clears the armed item, so no item stays armed when the menu next opens.
		MenuSelectionManager.defaultManager().clearSelectedPath();
	}

	/** Whether a click on a component is outside the menu, its trigger and their popups. */
	protected boolean isOutside(Component c)
	{
		// A null component never counts as outside, so it never closes the menu.
		return c != null && !SwingUtilities.isDescendingFrom(c, content) && !SwingUtilities.isDescendingFrom(c, trigger)
				&& SwingUtilities.getAncestorOfClass(JPopupMenu.class, c) == null;
	}
}

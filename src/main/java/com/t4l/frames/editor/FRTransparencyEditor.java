/*
 * Offers transparency editing only through an object menu item, not through inline inspector
 * components. Choosing the item opens a dialog showing the current transparency as a whole
 * percentage from 0 to 100. Saving the dialog writes back that percentage divided by 100 as the
 * new transparency.
 */
package com.t4l.frames.editor;

import com.t4l.editor.TransparencyEditor;
import com.t4l.frames.FRWindow;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class FRTransparencyEditor extends TransparencyEditor
{
	FRWindow frw;
	public FRTransparencyEditor( FRWindow frame )
	{
		super(frame);
		frw = frame;
	}

	/**
	 * A single empty row, so this editor puts no controls into the inspector.
	 */
	public JComponent[][] getComponents() { return new JComponent[][] { new JComponent[0] }; }
	public void updateComponents() {}

	class DialogPanel extends SaveablePanel
	{
		FloatPanel opacityField = new FloatPanel(3, 0f, 100f, 20f, 1.0f);
		JLabel opacityLabel = new JLabel(Strings.Get("TRANSPARENCY_LABEL"));
		JLabel percentLabel = new JLabel(Strings.Get("TRANSPARENCY_PERCENT_LABEL"));

		public DialogPanel()
		{
			setLayout(new GridBagLayout());

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 1.0;
			c.insets = new Insets(3, 3, 3, 3);

			add( opacityLabel, c );
			c.gridx++;
			add( opacityField, c );
			c.gridx++;
			add( percentLabel, c );
			c.gridx++;
			c.weightx = 1.0;
			add( new JPanel(), c);
		}

		protected String getRevertText() { return null; }

		public void load()
		{
			// Rounds to the nearest whole percent and then clamps to 0..100, e.g. 0.456 becomes
			// 45.6 + 0.5 = 46.1 and truncates to 46.
			int i = (int)( getTransparency() * 100 + 0.5);

			if( i < 0 ) i = 0;
			if( i > 100 ) i = 100;

			opacityField.setFloat(i);
		}

		public boolean isDirty()
		{
			// the field holds a percentage, the transparency a fraction
			return opacityField.getFloat() / 100f != getTransparency();
		}

		public boolean save()
		{
			// The null second argument is passed straight to the inherited setTransparency.
			setTransparency(opacityField.getFloat() / 100f, null);
			return true;
		}
	}

	JMenuItem menuItem;
	public void updateObjectMenu(JMenu objectMenu)
	{
		// A separator is added only when other items precede this one, so the menu never starts
		// with a separator.
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		// The menu item and its listener are built once and then re-added each time the menu is
		// rebuilt.
		if( menuItem == null )
		{
			menuItem = new JMenuItem( Strings.Get("TRANSPARENCY_MENU_ITEM"));

			menuItem.addActionListener(new ActionListener()
			{
				DialogPanel dp;
				public void actionPerformed(ActionEvent e)
				{
					// The dialog panel is created on first use and reused, but load runs every
					// time so it shows the current transparency.
					if( dp == null ) dp = new DialogPanel();
					dp.load();
					dp.showDialog(frw, Strings.Get("TRANSPARENCY_DIALOG_TITLE"));
				}
			} );
		}
		objectMenu.add(menuItem);
	}
}

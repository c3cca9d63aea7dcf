package com.t4l.prefs.general;

import com.t4l.i18n.Localizable;
import com.t4l.i18n.LocalizedCheckBox;
import com.t4l.i18n.LocalizedComboBox;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import com.t4l.swing.ColorWell;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A preference panel of controls that each show and store one roaming preference: check boxes,
 * choices and text fields, one a row. A value is stored only when the user changed it, so a value
 * never set keeps following its default.
 */
abstract class KeyedPreference extends Preference
{
	private final String titleKey;
	private final JPanel panel = new JPanel(new GridBagLayout());
	private final GridBagConstraints c = new GridBagConstraints();
	/**
	 * load, isDirty and save walk the controls in the order they were added.
	 */
	private final List<Control> controls = new ArrayList<Control>();

	/** One control and the preference it stores. */
	private abstract static class Control
	{
		final String key;
		final String defaultValue;

		Control(String key, String defaultValue)
		{
			this.key = key;
			this.defaultValue = defaultValue;
		}

		abstract String getValue();

		abstract void setValue(String value);

		String getStored()
		{
			// This needs PreferenceManager.roaming to be set; unlike the static getters below, it
			// has no fallback for null.
			return PreferenceManager.roaming.getString(key, defaultValue);
		}
	}

	KeyedPreference(String titleKey, PreferenceGroup group)
	{
		super(Strings.Get(titleKey), group);
		this.titleKey = titleKey;
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		// Rows take the full width but sit at its left edge.
		c.weightx = 1;
	}

	/** Adds a row of components. */
	void addRow(JComponent... components)
	{
		JPanel row = new JPanel(new GridBagLayout());
		GridBagConstraints rc = new GridBagConstraints();
		// Leaves 6 pixels to the right of each component in a row.
		rc.insets = new Insets(0, 0, 0, 6);
		for (JComponent comp : components)
			row.add(comp, rc);
		panel.add(row, c);
		c.gridy++;
	}

	LocalizedCheckBox addCheckBox(String labelKey, String tipKey, String key, boolean defaultValue)
	{
		final LocalizedCheckBox box = new LocalizedCheckBox(labelKey);
		if (tipKey != null)
			box.setToolTipText(tipKey);
		controls.add(new Control(key, String.valueOf(defaultValue))
		{
			String getValue()
			{
				return String.valueOf(box.isSelected());
			}

			void setValue(String value)
			{
				// Any stored text but "true" leaves the box unchecked.
				box.setSelected(Boolean.valueOf(value).booleanValue());
			}
		});
		addRow(box);
		return box;
	}

	/**
	 * Adds a choice among values, each shown by its label key.
	 */
	LocalizedComboBox<String> addChoice(String labelKey, String key, final String[] values, String[] labelKeys,
			String defaultValue)
	{
		final LocalizedComboBox<String> box = new LocalizedComboBox<String>(null, labelKeys);
		controls.add(new Control(key, defaultValue)
		{
			String getValue()
			{
				int i = box.getSelectedIndex();
				// With nothing selected, the default is returned, so isDirty sees no change.
				return i < 0 ? defaultValue : values[i];
			}

			void setValue(String value)
			{
				for (int i = 0; i < values.length; i++)
				{
					if (values[i].equals(value))
						box.setSelectedIndex(i);
				}
			}
		});
		addRow(new LocalizedLabel(labelKey), box);
		return box;
	}

	JTextField addTextField(String labelKey, String key, int columns)
	{
		final JTextField field = new JTextField(columns);
		controls.add(new Control(key, "")
		{
			String getValue()
			{
				return field.getText().trim();
			}

			void setValue(String value)
			{
				field.setText(value);
			}
		});
		addRow(new LocalizedLabel(labelKey), field);
		return field;
	}

	/** Adds a color well; the color is stored as PreferenceManager.setColor stores it. */
	ColorWell addColor(String labelKey, String key, Color defaultValue)
	{
		final ColorWell well = new ColorWell(defaultValue);
		// The default is written the way setColor writes a color, so it compares equal to a stored
		// value of the same color.
		controls.add(new Control(key, Integer.toHexString(defaultValue.getRGB()))
		{
			String getValue()
			{
				return Integer.toHexString(well.getColor().getRGB());
			}

			void setValue(String value)
			{
				// The hex is parsed as a long and cast, as in getColor, since opaque colors pass
				// the int range; text that is not hex makes load throw.
				well.setColor(new Color((int) Long.parseLong(value, 16), true));
			}
		});
		addRow(new LocalizedLabel(labelKey), well);
		return well;
	}

	/** Fills the rest of the panel, so the rows stay at its top. */
	void finishPanel()
	{
		// The filler takes all spare height, so the rows keep their own height.
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		panel.add(new JPanel(), c);
	}

	public JPanel getPanel()
	{
		return panel;
	}

	public void load() throws Exception
	{
		for (Control control : controls)
			control.setValue(control.getStored());
	}

	public boolean isDirty()
	{
		for (Control control : controls)
		{
			// A control showing its default matches getStored and is not dirty.
			if (!control.getValue().equals(control.getStored()))
				return true;
		}
		return false;
	}

	public boolean save() throws Exception
	{
		for (Control control : controls)
		{
			// Only changed values are stored, and each store is saved and told to listeners on its
			// own.
			if (!control.getValue().equals(control.getStored()))
				PreferenceManager.roaming.setString(control.key, control.getValue());
		}
		return true;
	}

	public void updatePreferenceLocale(Locale l)
	{
		// The shared strings locale is set before the title is read again.
		Strings.updateLocale(l);
		name = Strings.Get(titleKey);
		updateLocale(panel, l);
	}

	private static void updateLocale(Container container, Locale l)
	{
		for (Component comp : container.getComponents())
		{
			if (comp instanceof Localizable)
				((Localizable) comp).updateLocale(l);
			// The recursion reaches the controls inside the row panels that addRow makes.
			if (comp instanceof Container)
				updateLocale((Container) comp, l);
		}
	}

	/**
	 * Change listeners of one roaming preference, told (with a source of the caller's choosing)
	 * whenever the preference is stored, from the preferences dialog or elsewhere.
	 */
	static final class KeyListeners implements PropertyChangeListener
	{
		private final String key;
		private final Object source;
		/**
		 * Copy-on-write, so a listener may remove itself while fire walks the list.
		 */
		private final List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();
		private PreferenceManager hooked;

		KeyListeners(String key, Object source)
		{
			this.key = key;
			this.source = source;
		}

		synchronized void add(ChangeListener l)
		{
			// The manager is hooked at the first add after roaming exists, and hooked again at the
			// next add if roaming is replaced. Listeners added before then hear nothing until that
			// add.
			if (PreferenceManager.roaming != null && hooked != PreferenceManager.roaming)
			{
				hooked = PreferenceManager.roaming;
				hooked.addPropertyChangeListener(this);
			}
			listeners.add(l);
		}

		void remove(ChangeListener l)
		{
			listeners.remove(l);
		}

		public void propertyChange(PropertyChangeEvent e)
		{
			// Every key's changes arrive here; only this key is passed on.
			if (key.equals(e.getPropertyName()))
				fire();
		}

		void fire()
		{
			ChangeEvent e = new ChangeEvent(source);
			for (ChangeListener l : listeners)
				l.stateChanged(e);
		}
	}

	/** A roaming boolean, or its default where there are no preferences. */
	static boolean getBoolean(String key, boolean defaultValue)
	{
		// Before initialize, every getter returns its default.
		return PreferenceManager.roaming == null ? defaultValue : PreferenceManager.roaming.getBoolean(key, defaultValue);
	}

	/** A roaming text, or the default where there are no preferences. */
	static String getString(String key, String defaultValue)
	{
		return PreferenceManager.roaming == null ? defaultValue : PreferenceManager.roaming.getString(key, defaultValue);
	}
}

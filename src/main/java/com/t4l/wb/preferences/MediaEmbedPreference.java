/*
 * A general preference page with one checkbox bound to the roaming boolean "embed.media", which
 * counts as true when unset. load copies the stored value into the box, isDirty compares the box
 * with the stored value, and save writes the box back and returns true. updatePreferenceLocale
 * relabels the page, the checkbox and its tooltip.
 */
package com.t4l.wb.preferences;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class MediaEmbedPreference extends Preference
{
		static Strings strings=Strings.getDefaultStrings();
	
		JPanel panel;
		
		JCheckBox box=new JCheckBox(
						strings.get("MediaEmbedPreference.Embed"));
		
		public MediaEmbedPreference()
		{
			super(strings.get("MediaEmbedPreference"),PreferenceGroup.GENERAL_GROUP);
			box.setToolTipText(strings.get("MediaEmbedPreference.EmbedTooltip"));
			panel=new JPanel(new GridBagLayout());
			GridBagConstraints c=new GridBagConstraints();
			c.anchor=GridBagConstraints.WEST;
			c.insets=new Insets(3,3,3,3);
			c.gridx=c.gridy=0;
			c.weightx=c.weighty=0.0;
			c.fill=GridBagConstraints.NONE;
			panel.add(box,c);
			
			// c.gridy is incremented twice, so the filler panel goes to row 2 and its weights push
			// the checkbox to the top-left.
			c.gridx=0;
			c.gridwidth=GridBagConstraints.REMAINDER;
			c.gridy++;
			c.weightx=1.0;
			c.gridy++;
			c.fill=GridBagConstraints.BOTH;
			c.weighty=1.0;
			panel.add(new JPanel(),c);
		}

		public JPanel getPanel()
		{
			return panel;
		}
		
		public void load() throws Exception
		{
			// The default of true must match the one in isDirty, or an unset preference would read
			// as changed.
			boolean b=PreferenceManager.roaming.getBoolean("embed.media",true);
			box.setSelected(b);
		}
		
		public boolean isDirty()
		{
			boolean b=PreferenceManager.roaming.getBoolean("embed.media",true);
			// This returns true when the checkbox differs from the stored value.
			return box.isSelected()!=b;
		}

		public boolean save() throws Exception
		{
			PreferenceManager.roaming.setBoolean("embed.media",
				box.isSelected());
			// Unlike the site pages, this save returns true once the value is written.
			return true;
		}
		
		public void updatePreferenceLocale(Locale l)
		{
			// strings is static and shared by every instance, so this locale change applies to all
			// of them.
			strings.setLocale(l);
			name=strings.get("MediaEmbedPreference");
			box.setText(strings.get("MediaEmbedPreference.Embed"));
			box.setToolTipText(strings.get("MediaEmbedPreference.EmbedTooltip"));
		}
}

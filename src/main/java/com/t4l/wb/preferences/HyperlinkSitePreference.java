/*
 * A preference page with one checkbox that mirrors the hyperlink colour-states value stored on the
 * canvas group of the frame's current canvas panel. load, isDirty and save each fetch that group
 * again. They do nothing when no canvas panel is open, and isDirty then returns false. A missing
 * stored value counts as true in both load and isDirty, so those two agree on an untouched
 * document.
 */
package com.t4l.wb.preferences;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.html.Links;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class HyperlinkSitePreference extends Preference
{
		ApplicationFrame frame;
		
		/**
		 * strings is static, so one Strings object serves every instance, and a locale change made
		 * by one instance shows in all of them.
		 */
		static Strings strings=Strings.getDefaultStrings();
	
		JPanel panel;
		
		JCheckBox hyperlinkColors=new JCheckBox
						(strings.get("sitePrefHyperlinkColorStates"));
			
		public HyperlinkSitePreference(ApplicationFrame frame)
		{
			super(strings.get("sitePrefHyperlink"),
					new PreferenceGroup(strings,"sitePrefStyle"));
			this.frame=frame;
			panel=new JPanel(new GridBagLayout());
			GridBagConstraints c=new GridBagConstraints();
			c.anchor=GridBagConstraints.WEST;
			c.insets=new Insets(3,3,3,3);
			c.gridx=c.gridy=0;
			c.weightx=c.weighty=0.0;
			c.fill=GridBagConstraints.NONE;
			panel.add(hyperlinkColors,c);
			
			// c.gridy is incremented twice, so the filler panel lands in row 2. Its full weights
			// push the checkbox to the top-left.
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
			VisualCanvasPanel vcp=frame.getVisualCanvasPanel();
			if(vcp!=null){
				VisualCanvasGroup vcg=vcp.getCanvas().getCanvasGroup();
				Object o=vcg.getValue(Links.HYPERLINK_COLOR_STATES);
				// An unset value reads as checked; this default must match the one in isDirty, or
				// an unset document would report a change.
				if(o==null)o=Boolean.TRUE;
				hyperlinkColors.setSelected(((Boolean)o).booleanValue());
			}
		}
		
		public boolean isDirty()
		{
			VisualCanvasPanel vcp=frame.getVisualCanvasPanel();
			if(vcp!=null){
				VisualCanvasGroup vcg=vcp.getCanvas().getCanvasGroup();
				Object o=vcg.getValue(Links.HYPERLINK_COLOR_STATES);
				if(o==null)o=Boolean.TRUE;
				// This returns true when the checkbox differs from the stored value.
				return hyperlinkColors.isSelected()!=((Boolean)o).booleanValue();
			}else{
				return false;
			}
		}

		public boolean save() throws Exception
		{
			VisualCanvasPanel vcp=frame.getVisualCanvasPanel();
			if(vcp!=null){
				VisualCanvasGroup vcg=vcp.getCanvas().getCanvasGroup();
				// The box state is written whether or not it changed; save returns false either
				// way.
				Boolean b=new Boolean(hyperlinkColors.isSelected());
                vcg.setValue(Links.HYPERLINK_COLOR_STATES,b);
			}
			return false;
		}
		
		public void updatePreferenceLocale(Locale l)
		{
			strings.setLocale(l);
			name=strings.get("sitePrefHyperlink");
			group.updateLocale(l);
			hyperlinkColors.setText(strings.get("sitePrefHyperlinkColorStates"));
		}
}

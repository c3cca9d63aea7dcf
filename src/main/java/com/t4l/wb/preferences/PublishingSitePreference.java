/*
 * Shows a publishing options pane with a publish checkbox and an HTML page scaling choice, both
 * kept as values on the canvas group of the frame's current visual canvas panel. load fills the
 * widgets from those values, isDirty compares them with the widgets and save writes them back,
 * each looking the panel up afresh. The combo box holds localized labels, which load and save map
 * to and from the stored tokens scale.to.fit, scale.to.width and scale.none.
 */
package com.t4l.wb.preferences;

import com.t4l.doc.swing.ApplicationFrame;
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
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PublishingSitePreference extends Preference
{
	JPanel panel;
	JCheckBox cBox = new JCheckBox(Strings.Get("prefsPublishing"));

	JLabel pageScaling = new JLabel(Strings.Get("prefsPublishingHTMLScalingLabel"));
	JComboBox pageScalingComboBox = new JComboBox();

	/**
	 * Localized labels that serve as the combo box items and that save matches the selection
	 * against, so they must equal the items exactly.
	 */
	String scaleToFit = Strings.Get("prefsPublishingHTMLScaleToFit");
	String scaleToWidth = Strings.Get("prefsPublishingHTMLScaleToWidth");
	String doNotScale = Strings.Get("prefsPublishingHTMLNoScale");

	ApplicationFrame frame;

	public PublishingSitePreference(ApplicationFrame frame)
	{
		super(Strings.Get("prefsPublishingOptions"), new PreferenceGroup(
				Strings.getDefaultStrings(), "sitePrefStyle"));
		this.frame = frame;

		pageScalingComboBox.addItem(scaleToFit);
		pageScalingComboBox.addItem(scaleToWidth);
		pageScalingComboBox.addItem(doNotScale);
		panel = new JPanel(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(3, 3, 3, 3);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = c.weighty = 0;

		// The checkbox spans the whole first row; the label below it is then indented by a wider
		// left inset.
		c.gridwidth = GridBagConstraints.REMAINDER;

		panel.add(cBox, c);

		c.insets = new Insets(3, 12, 3, 3);
		c.gridy++;
		c.gridwidth = 1;

		panel.add(pageScaling, c);

		c.gridx ++;
		c.insets = new Insets(3, 3, 3, 3);
		panel.add(pageScalingComboBox, c);

		c.gridx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridy++;
		c.weightx = 1;

		c.gridy++;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 1;

		// An empty panel with full weight in both directions takes up the extra space, so the
		// controls stay packed at the top left.
		panel.add(new JPanel(), c);
	}

	public JPanel getPanel()
	{
		return panel;
	}

	public void load() throws Exception
	{
		// Stays false, leaving the checkbox clear, when there is no canvas panel or the stored
		// publish value is missing or not a Boolean.
		boolean b = false;
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp != null)
		{
			VisualCanvasGroup vcg = vcp.getCanvas().getCanvasGroup();

			String scaleType = (String)vcg.getValue("html.canvas.scale");
			// A missing value counts as no scaling; a value matching none of the three tokens
			// leaves the current selection unchanged.
			if (scaleType == null || scaleType.equals("scale.none"))
				pageScalingComboBox.setSelectedItem(doNotScale);
			else if (scaleType.equals("scale.to.fit"))
				pageScalingComboBox.setSelectedItem(scaleToFit);
			else if (scaleType.equals("scale.to.width"))
				pageScalingComboBox.setSelectedItem(scaleToWidth);

			Object obj = vcg.getValue("PublishingPreference.publish");

			if (obj != null && obj instanceof Boolean)
				b = ((Boolean)obj).booleanValue();
		}
		else
		{
			pageScalingComboBox.setSelectedItem(scaleToFit);
		}

		cBox.setSelected(b);
	}

	public boolean isDirty()
	{
		String sc = (String)pageScalingComboBox.getSelectedItem();
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp != null)
		{
			VisualCanvasGroup vcg = vcp.getCanvas().getCanvasGroup();

			String scaleType = (String)vcg.getValue("html.canvas.scale");
			if (scaleType == null)
				scaleType = scaleToFit;

			Object obj = vcg.getValue("PublishingPreference.publish");
			boolean b = obj instanceof Boolean && ((Boolean)obj).booleanValue();
			if (b != cBox.isSelected())
				return true;

			// Reached only when the publish flag matches the checkbox; the result then depends on
			// whether the stored scale value equals the selected item's text.
			return scaleType.equals(sc) == false;
		}
		return false;
	}

	public boolean save() throws Exception
	{
		String sc = (String)pageScalingComboBox.getSelectedItem();
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp != null)
		{
			VisualCanvasGroup vcg = vcp.getCanvas().getCanvasGroup();

			// Each label maps to its token; a selection matching none of them leaves the stored
			// scale value as it was.
			if (sc.equals(scaleToFit))
				vcg.setValue("html.canvas.scale", "scale.to.fit");
			if (sc.equals(scaleToWidth))
				vcg.setValue("html.canvas.scale", "scale.to.width");

			if (sc.equals(doNotScale))
				vcg.setValue("html.canvas.scale", "scale.none");

			vcg.setValue("PublishingPreference.publish", new Boolean(cBox.isSelected()));
		}

		return true;
	}

	/**
	 * updatePreferenceLocale
	 *
	 * @param l Locale
	 */
	public void updatePreferenceLocale(Locale l)
	{
		Strings.getDefaultStrings().setLocale(l);

		name = Strings.Get("prefsPublishingOptions");
		group.updateLocale(l);

		cBox.setText(Strings.Get("prefsPublishing"));

		pageScaling.setText(Strings.Get("prefsPublishingHTMLScalingLabel"));
		scaleToFit = Strings.Get("prefsPublishingHTMLScaleToFit");
		scaleToWidth = Strings.Get("prefsPublishingHTMLScaleToWidth");
		doNotScale = Strings.Get("prefsPublishingHTMLNoScale");

		// Rebuilding the list drops the previous selection, and the model selects the first item
		// added, so load must run again to show the stored choice.
		pageScalingComboBox.removeAllItems();
		pageScalingComboBox.addItem(doNotScale);
		pageScalingComboBox.addItem(scaleToFit);
		pageScalingComboBox.addItem(scaleToWidth);

	}
}

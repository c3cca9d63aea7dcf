/*
 * Opacity editor built from one panel holding a label and a 0 to 100 slider. updateComponents
 * copies the leading selection's alpha into the slider, and slider moves call setTransparency with
 * the value divided by 100, together with eventKey. The adjustingControls flag stops the slider's
 * own change events from writing back while updatePanel sets it.
 */
package com.t4l.wb.editor;

import com.t4l.awt.HasTransparency;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.Editor;
import com.t4l.editor.TransparencyEditor;
import com.t4l.i18n.LocalizedLabel;
import com.t4l.swing.BetterSlider;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class WBTransparencyEditor extends TransparencyEditor {
	/**
	 * Declared before simplePanel, so field initialization order has already built it when the
	 * SimplePanel constructor adds it.
	 */
	JLabel label = new LocalizedLabel("OPACITY_LABEL");

	public WBTransparencyEditor(ApplicationFrame f) {
		super(f);
	}

	SimplePanel simplePanel = new SimplePanel();

	class SimplePanel extends JPanel {
		private boolean adjustingControls = false;
		JSlider slider;

		public SimplePanel() {
			super(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 1.0;
			c.insets = Editor.normalInsets;

			add(label, c);

			c.insets = new Insets(0, 5, 0, 0);
			c.gridx++;
			c.fill = GridBagConstraints.BOTH;
			slider = new BetterSlider(0, 100);
			installEventKeyListeners(slider);
			Dimension d = slider.getPreferredSize();
			// Only the preferred width is cut to 40; with weightx 1 and fill BOTH the layout still
			// stretches the slider into spare width.
			d.width = 40;
			slider.setPreferredSize(d);
			c.weightx = 1.0;
			add(slider, c);
			slider.addChangeListener(changeListener);
		}

		public void updatePanel() {
			adjustingControls = true;

			Object leading = selectionModel.getLeadingSelection();
			// If the leading selection is null or has no transparency, the slider keeps its last
			// value.
			if(leading != null) {
				if(leading instanceof HasTransparency) {
					float alpha = ((HasTransparency)leading).getAlpha();

					// Adding 0.5 before the int cast rounds to the nearest step for non-negative
					// alpha: 0.736 gives 74.1, which becomes 74.
					slider.setValue((int)(alpha * 100 + 0.5));
				}
			}

			adjustingControls = false;
		}

		ChangeListener changeListener = new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if(adjustingControls) return;
				if(e.getSource() == slider) {
					// Dividing by 100.0f maps 0 to 100 back to 0.0 to 1.0; a slider value of 45
					// becomes 0.45.
					float newAlpha = slider.getValue() / 100.0f;
					setTransparency(newAlpha, eventKey);
				}
			}
		};
	}

	/**
	 * Return the user interface components.
	 */
	public JComponent[][] getComponents() {
		return new JComponent[][]{
			{simplePanel}
		};
	}

	public void updateComponents() {
		simplePanel.updatePanel();
	}
}

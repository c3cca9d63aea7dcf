/*
 * Builds a Swing panel of controls for a Chromakey filter and writes each change back into the
 * filter before notifying the inherited listeners. updatePanel copies the filter's settings into
 * the controls while the inherited adjusting counter is raised, so the listeners below ignore the
 * events that copying causes. The eyedropper button changes nothing itself; it only fires a change
 * whose source is the string "eyedropperButton" for the host to act on. The controls do nothing
 * while the edited filter is not a Chromakey.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.Chromakey;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Edits a {@link Chromakey}: keying on or off, the key colour (chosen from a colour chooser, or
 * picked from the image with the eyedropper button), the tolerance, and whether the key applies
 * to the whole project.
 */
public class ChromakeyEditor extends ImageFilterEditor {
	final JPanel panel = new JPanel(new GridBagLayout());
	final JCheckBox keyingBox = new JCheckBox(Strings.Get("FILTER_CHROMA_LABEL"));
	/**
	 * The icon reads the key colour each time it paints, so repainting the button is enough to
	 * show a new colour.
	 */
	final JButton colorButton = new JButton(new Icon() {
		public int getIconWidth() {
			return 24;
		}

		public int getIconHeight() {
			return 16;
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(getChromakey() == null ? Color.gray : getChromakey().getChromaKeyColor());
			g.fillRect(x, y, 24, 16);
			g.setColor(Color.darkGray);
			// drawRect covers one pixel more than its width and height, so 23 by 15 outlines the
			// 24 by 16 fill exactly.
			g.drawRect(x, y, 23, 15);
		}
	});
	final JButton eyedropperButton = new JButton(Strings.Get("FILTER_CHROMA_EYEDROPPER_LABEL"));
	/**
	 * The slider's value is the chroma range in hundredths; for example, the starting value -50
	 * becomes a range of -0.5.
	 */
	final JSlider toleranceSlider = new JSlider(-100, 100, -50);
	final JCheckBox globalBox = new JCheckBox(Strings.Get("FILTER_CHROMA_GLOBAL_LABEL"));

	public ChromakeyEditor() {
		panel.setOpaque(false);
		keyingBox.setOpaque(false);
		globalBox.setOpaque(false);
		toleranceSlider.setOpaque(false);
		keyingBox.setToolTipText(Strings.Get("FILTER_CHROMA_LABEL_TIP"));
		eyedropperButton.setToolTipText(Strings.Get("FILTER_CHROMA_COLOR_TIP"));
		toleranceSlider.setToolTipText(Strings.Get("FILTER_CHROMA_TOLERANCE_TIP"));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 3;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 2, 2, 2);
		panel.add(keyingBox, c);
		c.gridy++;
		c.gridwidth = 1;
		panel.add(new JLabel(Strings.Get("FILTER_CHROMA_COLOR_LABEL")), c);
		c.gridx++;
		panel.add(colorButton, c);
		c.gridx++;
		panel.add(eyedropperButton, c);
		c.gridy++;
		c.gridx = 0;
		panel.add(new JLabel(Strings.Get("FILTER_CHROMA_TOLERANCE_LABEL")), c);
		c.gridx++;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		panel.add(toleranceSlider, c);
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 3;
		panel.add(globalBox, c);

		ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Chromakey k = getChromakey();
				// Skips events caused while updatePanel sets the controls, and all events while no
				// Chromakey is being edited.
				if (adjusting > 0 || k == null)
					return;
				if (e.getSource() == eyedropperButton) {
					fireStateChanged("eyedropperButton");
					return;
				}
				if (e.getSource() == colorButton) {
					Color color = JColorChooser.showDialog(panel, Strings.Get("FILTER_CHROMA_COLOR_LABEL"), k.getChromaKeyColor());
					// A cancelled chooser returns null, which leaves the filter unchanged.
					if (color == null)
						return;
					k.setChromaKeyColor(color);
					k.setChromaKeying(true);
				}
				// Picking a colour always turns keying on; otherwise keying follows the check box,
				// and the global flag is read again on every action.
				k.setChromaKeying(e.getSource() == colorButton || keyingBox.isSelected());
				k.setGlobalKey(globalBox.isSelected());
				// Brings the check box and the slider's enabled state in line with keying, for
				// example after a colour pick.
				updatePanel();
				fireStateChanged(e.getSource());
			}
		};
		keyingBox.addActionListener(actionListener);
		colorButton.addActionListener(actionListener);
		eyedropperButton.addActionListener(actionListener);
		globalBox.addActionListener(actionListener);
		toleranceSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Chromakey k = getChromakey();
				if (adjusting > 0 || k == null)
					return;
				k.setChromaRange(toleranceSlider.getValue() / 100f);
				fireStateChanged(toleranceSlider);
			}
		});
	}

	Chromakey getChromakey() {
		// Any other filter, or none, gives null, which the listeners and updatePanel treat as
		// nothing to edit.
		return filter instanceof Chromakey ? (Chromakey) filter : null;
	}

	public JPanel getPanel() {
		return panel;
	}

	public void updatePanel() {
		Chromakey k = getChromakey();
		if (k == null)
			return;
		// Without the raised counter, setting the slider would fire stateChanged and write the
		// rounded value back into the filter; the finally block lowers the counter even if a
		// setter throws.
		adjusting++;
		try {
			keyingBox.setSelected(k.isChromaKeying());
			toleranceSlider.setValue(Math.round(k.getChromaRange() * 100));
			toleranceSlider.setEnabled(k.isChromaKeying());
			globalBox.setSelected(k.isGlobalKey());
			colorButton.repaint();
		} finally {
			adjusting--;
		}
	}
}

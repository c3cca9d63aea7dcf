/*
 * Checks that the new-document panel reports page sizes to its action listener. The letter button
 * gives 612 by 792. A custom 5 by 4 size, in the unit at index 1, gives 360 by 288.
 */
package com.t4l.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.t4l.awt.MeasuredDimension2D;
import com.t4l.wb.WBNewDocumentSubpanel;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

public class NewDocumentSubpanelTest {
	@Test
	public void aPresetPageOrACustomSizeInTheChosenUnitGivesTheNewPageItsSizeInPixels() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// the specialty page options of the Share project menu
				WBNewDocumentSubpanel panel = new WBNewDocumentSubpanel() {
					private static final long serialVersionUID = 1L;

					protected JComponent[] getPageButtons() {
						return new JComponent[] { letterButton, a4Button };
					}

					protected boolean getShowCustomSize() {
						return true;
					}
				};
				final List<Dimension> made = new ArrayList<Dimension>();
				panel.addActionListener(new NewDocumentSubpanel.BlankDocActionListener(panel) {
					protected void doStuff(MeasuredDimension2D d) {
						// Adding .5 before the cast rounds each side to the nearest whole number,
						// so fractional results still compare equal.
						made.add(new Dimension((int) (d.getWidth() + .5), (int) (d.getHeight() + .5)));
					}
				});
				// At index 1, 5 by 4 becomes 360 by 288, which is 72 per unit. The letter preset
				// comes out the same either way.
				panel.unitsComboBox.setSelectedIndex(1);
				panel.letterButton.doClick();
				panel.widthSpinner.setValue(5.0);
				panel.heightSpinner.setValue(4.0);
				panel.createCustomButton.doClick();
				assertEquals(new Dimension(612, 792), made.get(0));
				assertEquals(new Dimension(360, 288), made.get(1));
			}
		});
	}
}

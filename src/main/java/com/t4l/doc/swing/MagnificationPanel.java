package com.t4l.doc.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.swing.ScrollablePreview;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The zoom controls of a window: zoom out and in buttons, an optional slider, and the zoom shown as
 * a percentage, which opens a menu of zooms (and of the zoom actions given). They act on the view
 * of the document shown.
 */
public class MagnificationPanel extends javax.swing.JPanel {
	private static final long serialVersionUID = 1L;
	/** The zooms the buttons step through and the menu offers. */
	private static final double[] LEVELS = { .1, .25, .5, .75, 1, 1.5, 2, 3, 4, 8 };
	private static final int SLIDER_STEPS = 1000;

	private final ApplicationFrame<?> frame;
	private final JSlider slider;
	private final JButton percentButton = new JButton();
	private final JPopupMenu menu = new JPopupMenu();
	/**
	 * True while refresh moves the slider, so the slider's listener doesn't set the zoom back from
	 * its rounded position.
	 */
	private boolean adjusting;

	/**
	 * @param menuActions zoom actions (such as zoom to fit) listed first in the menu
	 * @param useSlider whether a slider is shown between the buttons
	 */
	public MagnificationPanel(ApplicationFrame<?> frame, AbstractButton zoomInButton, AbstractButton zoomOutButton, Action[] menuActions,
			boolean useSlider) {
		super(new FlowLayout(FlowLayout.CENTER, 2, 0));
		this.frame = frame;
		setOpaque(false);
		slider = useSlider ? new JSlider(0, SLIDER_STEPS) : null;
		add(zoomOutButton);
		if (slider != null) {
			slider.setOpaque(false);
			slider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					ScrollablePreview view = getView();
					if (!adjusting && view != null) {
						double[] range = view.getMagnificationRange();
						// The zoom grows geometrically along the slider: min × (max / min)^(value
						// / 1000). For a range of 0.1 to 10, the value 500 gives 0.1 × 100^0.5 =
						// 1. The minimum must be above 0.
						view.setZoom(range[0] * Math.pow(range[1] / range[0], slider.getValue() / (double) SLIDER_STEPS));
					}
				}
			});
			add(slider);
		}
		add(percentButton);
		add(zoomInButton);
		for (Action a : menuActions)
			menu.add(new JMenuItem(a));
		if (menuActions.length > 0)
			menu.addSeparator();
		for (final double level : LEVELS) {
			// Labels are rounded percentages: .25 gives "25%".
			JMenuItem item = new JMenuItem(Math.round(level * 100) + "%");
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					zoomTo(level);
				}
			});
			menu.add(item);
		}
		percentButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				menu.show(percentButton, 0, percentButton.getHeight());
			}
		});
		frame.addVCPPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if ("zoom".equals(e.getPropertyName()))
					refresh();
			}
		});
		frame.getDocumentManager().addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// After a document change the refresh is put off through MiscAWT.invokeLater, not
				// run inside the listener.
				MiscAWT.invokeLater(new Runnable() {
					public void run() {
						refresh();
					}
				});
			}
		});
		refresh();
	}

	private ScrollablePreview getView() {
		Component c = frame.getWorkspaceView();
		return c instanceof ScrollablePreview ? (ScrollablePreview) c : null;
	}

	/** Zooms in to the next zoom of the menu. */
	public void zoomIn() {
		ScrollablePreview view = getView();
		if (view == null)
			return;
		for (double level : LEVELS) {
			// The tolerance keeps a zoom within rounding of a level from landing on that same
			// level. At 1.0000001 the next zoom is 1.5. At 8 or more nothing changes.
			if (level > view.getZoom() + 1e-6) {
				zoomTo(level);
				return;
			}
		}
	}

	/** Zooms out to the zoom of the menu before the one shown. */
	public void zoomOut() {
		ScrollablePreview view = getView();
		if (view == null)
			return;
		for (int i = LEVELS.length - 1; i >= 0; i--) {
			// At 0.1 or less nothing changes.
			if (LEVELS[i] < view.getZoom() - 1e-6) {
				zoomTo(LEVELS[i]);
				return;
			}
		}
	}

	private void zoomTo(double level) {
		ScrollablePreview view = getView();
		if (view != null)
			view.setZoom(level);
	}

	/** Shows the zoom of the view. */
	private void refresh() {
		ScrollablePreview view = getView();
		percentButton.setEnabled(view != null);
		// The zoom is rounded for display: 0.333 shows as "33%".
		percentButton.setText(view == null ? "" : Math.round(view.getZoom() * 100) + "%");
		if (slider != null) {
			slider.setEnabled(view != null);
			if (view != null) {
				double[] range = view.getMagnificationRange();
				adjusting = true;
				// The opposite of the slider's mapping. A zoom of 1 in a range of 0.1 to 10 puts
				// the slider at 500.
				slider.setValue((int) Math.round(SLIDER_STEPS * Math.log(view.getZoom() / range[0]) / Math.log(range[1] / range[0])));
				adjusting = false;
			}
		}
	}
}

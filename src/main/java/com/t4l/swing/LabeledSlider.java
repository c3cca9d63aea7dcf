package com.t4l.swing;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A slider over a range of whole numbers with a label beside it showing its value. Subclasses
 * choose the side of the label through {@link #labelOrientation()}.
 */
public class LabeledSlider extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JSlider slider;
	private final JLabel label = new JLabel();

	/**
	 * @param min the smallest value (rounded to a whole number)
	 * @param max the largest value (rounded to a whole number)
	 * @param vertical true for an upright slider
	 */
	public LabeledSlider(float min, float max, boolean vertical) {
		super(new BorderLayout(4, 4));
		slider = new JSlider(vertical ? JSlider.VERTICAL : JSlider.HORIZONTAL, Math.round(min), Math.round(max),
				Math.round(min));
		slider.setOpaque(false);
		setOpaque(false);
		add(slider, BorderLayout.CENTER);
		// labelOrientation runs inside this constructor, before a subclass's own fields are set,
		// so an override must not read them.
		switch (labelOrientation()) {
		case SwingConstants.RIGHT:
			add(label, BorderLayout.EAST);
			break;
		case SwingConstants.TOP:
			add(label, BorderLayout.NORTH);
			break;
		case SwingConstants.BOTTOM:
			add(label, BorderLayout.SOUTH);
			break;
		default:
			add(label, BorderLayout.WEST);
		}
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				updateLabel();
				ChangeEvent e2 = new ChangeEvent(LabeledSlider.this);
				// Passes the slider's change on with this panel as the source, to listeners kept
				// in this panel's own list.
				for (ChangeListener l : listenerList.getListeners(ChangeListener.class))
					l.stateChanged(e2);
			}
		});
		updateLabel();
	}

	/**
	 * The side of the slider the label is on: SwingConstants.LEFT, RIGHT, TOP or BOTTOM. This is
	 * LEFT; it is read while the slider is being built.
	 */
	protected int labelOrientation() {
		return SwingConstants.LEFT;
	}

	private void updateLabel() {
		label.setText(Integer.toString(slider.getValue()));
	}

	/**
	 * Always a whole number, as the slider holds ints.
	 */
	public float getValue() {
		return slider.getValue();
	}

	/** Moves to the nearest whole value; values outside the range go to its end. */
	public void setValue(float f) {
		// Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
		slider.setValue(Math.round(f));
	}

	/** The label showing the value. */
	public JLabel getLabel() {
		return label;
	}

	/** Listeners hear each new value, with this component as the event source. */
	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		slider.setEnabled(b);
		label.setEnabled(b);
	}
}

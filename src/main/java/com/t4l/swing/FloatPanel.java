package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.ParseException;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * A field for a number with a fraction, kept within a range, with arrows that step it. Change
 * listeners hear each new value and action listeners hear Return in the field; both get this
 * panel as the event source.
 */
public class FloatPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	protected final float min, max;
	protected final JSpinner spinner;
	private DecimalFormat format;

	/**
	 * @param columns the width of the field in characters
	 * @param value the value shown first
	 * @param step how much the arrows add or take away
	 */
	public FloatPanel(int columns, float min, float max, float value, float step) {
		this(columns, min, max, value, step, true);
	}

	FloatPanel(int columns, float min, float max, float value, float step, boolean showArrows) {
		super(new BorderLayout());
		this.min = min;
		this.max = max;
		// The first value is clamped because SpinnerNumberModel refuses one outside min..max. All
		// bounds are Floats, so the model keeps Float values.
		spinner = new JSpinner(new SpinnerNumberModel(Float.valueOf(clamp(value)), Float.valueOf(min),
				Float.valueOf(max), Float.valueOf(step)));
		getTextField().setColumns(columns);
		if (!showArrows) {
			for (Component c : spinner.getComponents()) {
				if (c instanceof JButton) {
					// The arrows are hidden and given zero size, so they take no room.
					c.setPreferredSize(new Dimension(0, 0));
					c.setVisible(false);
				}
			}
		}
		add(spinner);
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Listeners see this panel as the source, not the inner spinner.
				ChangeEvent e2 = new ChangeEvent(FloatPanel.this);
				for (ChangeListener l : listenerList.getListeners(ChangeListener.class))
					l.stateChanged(e2);
			}
		});
		getTextField().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The typed text is committed first, so action listeners reading getFloat see it.
				commit();
				ActionEvent e2 = new ActionEvent(FloatPanel.this, ActionEvent.ACTION_PERFORMED, e.getActionCommand());
				for (ActionListener l : listenerList.getListeners(ActionListener.class))
					l.actionPerformed(e2);
			}
		});
	}

	protected JFormattedTextField getTextField() {
		return ((JSpinner.DefaultEditor) spinner.getEditor()).getTextField();
	}

	private float clamp(float f) {
		return Math.max(min, Math.min(max, f));
	}

	public float getFloat() {
		return ((Number) spinner.getValue()).floatValue();
	}

	/** Shows a value, put within the range. */
	public void setFloat(float f) {
		// SpinnerNumberModel.setValue does not check the bounds, so the range is kept here.
		spinner.setValue(Float.valueOf(clamp(f)));
	}

	public float getMinimum() {
		return min;
	}

	/** Takes the text being typed as the value; a text that is no number is thrown away. */
	public void commit() {
		try {
			spinner.commitEdit();
		} catch (ParseException e) {
			// Text that cannot be taken brings back the model's current value.
			getTextField().setValue(spinner.getValue());
		}
	}

	/** Shows the value in a format, such as "#.##". */
	public void setNumberFormat(DecimalFormat f) {
		format = f;
		NumberFormatter formatter = new NumberFormatter(f);
		// A Float value class keeps committed values the same type as the model's. With these
		// bounds, typing 5 in a 0..1 field is refused and reverted on commit.
		formatter.setValueClass(Float.class);
		formatter.setMinimum(Float.valueOf(min));
		formatter.setMaximum(Float.valueOf(max));
		getTextField().setFormatterFactory(new DefaultFormatterFactory(formatter));
	}

	protected DecimalFormat getNumberFormat() {
		return format;
	}

	public void addChangeListener(ChangeListener l) {
		listenerList.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l) {
		listenerList.remove(ChangeListener.class, l);
	}

	public void addActionListener(ActionListener l) {
		listenerList.add(ActionListener.class, l);
	}

	public void removeActionListener(ActionListener l) {
		listenerList.remove(ActionListener.class, l);
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		// Disabling a panel does not disable its children, so the spinner is disabled as well.
		spinner.setEnabled(b);
	}

	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		// The spinner is null only while the superclass constructor runs.
		if (spinner != null)
			getTextField().setToolTipText(text);
	}
}

package com.t4l.swing;

import com.t4l.math.Length;
import com.t4l.prefs.PreferenceManager;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Hashtable;

import javax.swing.AbstractSpinnerModel;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultFormatterFactory;

/**
 * A spinner of a {@link Length}, such as "0.5 in". Each unit has its own bounds and step; the
 * user may type a length in any unit the spinner knows ("1.2 cm"), and a plain number is read in
 * the unit shown. Values out of bounds go to the nearest bound.
 */
public class LengthSpinner extends JSpinner {
	private static final long serialVersionUID = 1L;

	private final Hashtable<Length.Unit, Length> min, max, step;
	private final DecimalFormat format;

	/**
	 * @param value the starting value, in <code>defaultUnit</code>
	 * @param min the smallest length for each unit
	 * @param max the largest length for each unit
	 * @param step how much the arrows change the length, for each unit
	 * @param format how the number is shown, or null for up to two decimals
	 * @param preferenceKey a roaming preference that keeps the value, or null
	 */
	public LengthSpinner(double value, Hashtable<Length.Unit, Length> min, Hashtable<Length.Unit, Length> max,
			Hashtable<Length.Unit, Length> step, Length.Unit defaultUnit, DecimalFormat format,
			final String preferenceKey) {
		this.min = min;
		this.max = max;
		this.step = step;
		// "0.##" shows up to two decimals: 2 as "2", 1.5 as "1.5", 1.256 as "1.26".
		this.format = format != null ? format : new DecimalFormat("0.##");
		Length start = new Length(value, defaultUnit);
		if (preferenceKey != null && PreferenceManager.roaming != null) {
			// An empty or unreadable saved text parses to null, so the starting value stands.
			Length saved = parse(PreferenceManager.roaming.getString(preferenceKey, ""), defaultUnit);
			if (saved != null)
				start = saved;
		}
		// A saved value is clamped too, so it is kept within the bounds given now.
		setModel(new LengthModel(clamp(start)));
		DefaultEditor editor = new DefaultEditor(this);
		JFormattedTextField field = editor.getTextField();
		field.setEditable(true);
		field.setColumns(5);
		field.setFormatterFactory(new DefaultFormatterFactory(new JFormattedTextField.AbstractFormatter() {
			private static final long serialVersionUID = 1L;

			@Override
			public Object stringToValue(String text) throws ParseException {
				// A bare number takes the unit currently shown.
				Length l = parse(text, ((Length) getValue()).getUnit());
				if (l == null)
					throw new ParseException(text, 0);
				return clamp(l);
			}

			@Override
			public String valueToString(Object value) {
				return value == null ? "" : toText((Length) value);
			}
		}));
		// Puts the starting value in the field before the editor is installed.
		field.setValue(getValue());
		setEditor(editor);
		if (preferenceKey != null) {
			addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (PreferenceManager.roaming != null)
						PreferenceManager.roaming.setString(preferenceKey, toText((Length) getValue()));
				}
			});
		}
	}

	private String toText(Length l) {
		return format.format(l.getValue(l.getUnit())) + " " + l.getUnit();
	}

	/** Reads "1.5", "1.5 cm" or "1.5cm"; null if the text is no length. */
	private Length parse(String text, Length.Unit defaultUnit) {
		text = text.trim();
		ParsePosition pos = new ParsePosition(0);
		// The format reads the number part, so its separator rules apply. pos stops where the
		// number ends, such as before "cm" in "1.5cm".
		Number n = format.parse(text, pos);
		if (n == null)
			return null;
		String unitText = text.substring(pos.getIndex()).trim();
		if (unitText.length() == 0)
			return new Length(n.doubleValue(), defaultUnit);
		// Only units that are keys of min are known. A unit missing there makes the text
		// unreadable.
		for (Length.Unit u : min.keySet()) {
			if (u.toString().equalsIgnoreCase(unitText))
				return new Length(n.doubleValue(), u);
		}
		return null;
	}

	private Length clamp(Length l) {
		Length.Unit u = l.getUnit();
		double v = l.getValue(u);
		// A unit with no entry in min or max is unbounded on that side.
		if (min.get(u) != null)
			v = Math.max(v, min.get(u).getValue(u));
		if (max.get(u) != null)
			v = Math.min(v, max.get(u).getValue(u));
		return new Length(v, u);
	}

	public int getColumns() {
		return ((DefaultEditor) getEditor()).getTextField().getColumns();
	}

	public void setColumns(int columns) {
		((DefaultEditor) getEditor()).getTextField().setColumns(columns);
		revalidate();
	}

	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		if (getEditor() instanceof DefaultEditor)
			((DefaultEditor) getEditor()).getTextField().setToolTipText(text);
	}

	private class LengthModel extends AbstractSpinnerModel {
		private static final long serialVersionUID = 1L;

		private Length value;

		LengthModel(Length value) {
			this.value = value;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object o) {
			if (!(o instanceof Length))
				throw new IllegalArgumentException("not a Length: " + o);
			Length l = clamp((Length) o);
			// The same unit and number again fire no change event, so the preference is not
			// rewritten.
			if (value != null && l.getUnit() == value.getUnit()
					&& l.getValue(l.getUnit()) == value.getValue(value.getUnit()))
				return;
			value = l;
			fireStateChanged();
		}

		public Object getNextValue() {
			return add(1);
		}

		public Object getPreviousValue() {
			return add(-1);
		}

		/** The value moved a step, or null past a bound. */
		private Length add(int direction) {
			Length.Unit u = value.getUnit();
			// A unit with no step gets no arrow movement.
			Length s = step.get(u);
			if (s == null)
				return null;
			double v = value.getValue(u) + direction * s.getValue(u);
			Length bound = direction > 0 ? max.get(u) : min.get(u);
			// The 1e-9 slack lets float sums reach the bound: 0.1 stepped three times is
			// 0.30000000000000004 and still fits a max of 0.3. Past the bound, null stops the
			// arrow instead of clamping.
			if (bound != null && (direction > 0 ? v > bound.getValue(u) + 1e-9 : v < bound.getValue(u) - 1e-9))
				return null;
			return new Length(v, u);
		}
	}
}

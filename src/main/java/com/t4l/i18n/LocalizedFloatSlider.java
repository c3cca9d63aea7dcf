package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.JSlider;

/**
 * A slider over a range of floats, in a number of equal steps; its tooltip is read from the
 * strings table by key.
 */
public class LocalizedFloatSlider extends JSlider implements Localizable
{
    private static final long serialVersionUID = 1L;
    private final float min, max;
    private final Localization.Keys keys;

    /** A horizontal slider in 100 steps, starting in the middle of the range. */
    public LocalizedFloatSlider(float min, float max, String tipKey)
    {
        // Example: min 0 and max 10 start at 5, on step 50 of 100.
        this(HORIZONTAL, min, max, (min + max) / 2, 100, tipKey);
    }

    public LocalizedFloatSlider(int orientation, float min, float max, float value, int steps, String tipKey)
    {
        // The int range runs from 0 to steps, and float values are mapped onto it.
        super(orientation, 0, steps, 0);
        this.min = min;
        this.max = max;
        keys = new Localization.Keys(Strings.getDefaultStrings(), null);
        keys.setTip(this, keys.key(tipKey));
        setFloatValue(value);
    }

    public float getFloatValue()
    {
        // Example: min 0, max 1, 100 steps and value 25 give 0.25. With steps of 0 this gives NaN.
        return min + (max - min) * (getValue() - getMinimum()) / (getMaximum() - getMinimum());
    }

    /** Moves to the step nearest <code>f</code>; values outside the range go to its end. */
    public void setFloatValue(float f)
    {
        // Example: with min 0, max 1 and 100 steps, f 0.254 goes to step 25. If min equals max,
        // this divides by zero.
        setValue(getMinimum() + Math.round((f - min) / (max - min) * (getMaximum() - getMinimum())));
    }

    /**
     * Like {@link #setFloatValue(float)}, but leaves the knob alone while the user drags it, and
     * ignores NaN.
     */
    public void setFloatValueSafely(float f)
    {
        // Math.round(NaN) is 0, so a NaN would move the knob to the start.
        if(!getValueIsAdjusting() && !Float.isNaN(f))
        {
            setFloatValue(f);
        }
    }

    public void updateLocale(Locale l)
    {
        keys.apply(this);
    }
}

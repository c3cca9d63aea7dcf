package com.t4l.math;

import com.t4l.util.Strings;

import java.util.Locale;

/**
 * The units a canvas is measured in, their names in a language, and conversion between them.
 * Pixels are converted at a given resolution (dots per inch); a percentage is relative to a
 * size the caller knows, so it converts only to itself.
 */
public class UnitConversion {

    public enum Unit {
        PIXELS("Pixel", "Pixels", "px"), INCHES("Inch", "Inches", "in"), CENTIMETERS("Centimeter", "Centimeters", "cm"), PERCENTAGE("Percent", "Percent", "%");

        final String[] englishNames;

        Unit(String singular, String plural, String abbreviation) {
            englishNames = new String[] { singular, plural, abbreviation };
        }
    }

    /** Names in English, whatever the language of the program. */
    public static final UnitConversion english = new UnitConversion(Locale.ENGLISH);

    /** Names in the program's language; replaced when the language changes. */
    public static UnitConversion global = new UnitConversion(Locale.getDefault());

    private static final String[] KEY_SUFFIXES = { "", ".plural", ".abbreviation" };

    private final Locale locale;

    public UnitConversion(Locale locale) {
        this.locale = locale;
    }

    public String getUnitsName(Unit unit, boolean plural) {
        return getName(unit, plural ? 1 : 0);
    }

    public String getAbbreviatedUnitsName(Unit unit) {
        return getName(unit, 2);
    }

    /**
     * The strings table gives the names while it is in this object's language; English names are
     * used otherwise.
     */
    private String getName(Unit unit, int kind) {
        if (!locale.getLanguage().equals("en") && locale.getLanguage().equals(Strings.GetLocale().getLanguage())) {
            final String s = Strings.getDefaultStrings().get("UnitConversion." + unit.name() + KEY_SUFFIXES[kind]);
            if (s != null) {
                return s;
            }
        }
        return unit.englishNames[kind];
    }

    /**
     * Converts a measure from one unit to another, pixels at <code>dpi</code> dots per inch.
     * 
     * @throws IllegalArgumentException if only one of the units is PERCENTAGE
     */
    public static double convert(double value, Unit from, Unit to, double dpi) {
        if (from == to) {
            return value;
        }
        if (from == Unit.PERCENTAGE || to == Unit.PERCENTAGE) {
            throw new IllegalArgumentException("A percentage cannot be converted to " + (from == Unit.PERCENTAGE ? to : from) + " without a reference size.");
        }
        return value * getInches(from, dpi) / getInches(to, dpi);
    }

    private static double getInches(Unit u, double dpi) {
        return u == Unit.PIXELS ? 1.0 / dpi : u == Unit.CENTIMETERS ? 1.0 / 2.54 : 1.0;
    }
}

package com.t4l.math;

/**
 * A physical length: a value in a unit. Changing the unit converts the value, so the length
 * stays the same.
 */
public class Length {

    /** A unit of length, known by its abbreviation. */
    public static class Unit {

        private final String abbreviation;

        private final double inches;

        Unit(String abbreviation, double inches) {
            this.abbreviation = abbreviation;
            this.inches = inches;
        }

        public String toString() {
            return abbreviation;
        }
    }

    public static final Unit INCH = new Unit("in", 1.0);

    public static final Unit CENTIMETER = new Unit("cm", 1.0 / 2.54);

    private double value;

    private Unit unit;

    public Length(double value, Unit unit) {
        if (unit == null) {
            throw new NullPointerException();
        }
        this.value = value;
        this.unit = unit;
    }

    public Unit getUnit() {
        return unit;
    }

    /** Expresses this length in another unit; 1 inch becomes 2.54 cm. */
    public void setUnit(Unit newUnit) {
        value = getValue(newUnit);
        unit = newUnit;
    }

    /** This length measured in the given unit. */
    public double getValue(Unit u) {
        return u == unit ? value : value * unit.inches / u.inches;
    }

    public String toString() {
        return value + " " + unit;
    }
}

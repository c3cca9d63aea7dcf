/*
 * Checks UnitConversion between pixels, inches and centimetres at a given resolution, that it
 * refuses to convert into percentages, and that a Length keeps its size when its unit changes.
 */
package com.t4l.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.t4l.math.UnitConversion.Unit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

public class UnitConversionTest {

    @Test
    public void convertsAtTheResolutionAndRefusesPercentages() {
        // 144 pixels at 144 per inch is one inch, which is 2.54 cm.
        assertEquals(2.54, UnitConversion.convert(144, Unit.PIXELS, Unit.CENTIMETERS, 144.0), 1e-9);
        assertEquals(300, UnitConversion.convert(1, Unit.INCHES, Unit.PIXELS, 300), 1e-9);
        // Percentage to percentage passes through unchanged, but pixels to percentage throws
        // IllegalArgumentException.
        assertEquals(50, UnitConversion.convert(50, Unit.PERCENTAGE, Unit.PERCENTAGE, 72), 0);
        assertThrows(IllegalArgumentException.class, new Executable() {
            public void execute() {
                UnitConversion.convert(10, Unit.PIXELS, Unit.PERCENTAGE, 72);
            }
        });
        final Length margin = new Length(1, Length.INCH);
        // Changing the unit of a 1-inch length keeps the length: it reads 2.54 cm, and still 1
        // inch, so times 72 gives 72.
        margin.setUnit(Length.CENTIMETER);
        assertEquals(2.54, margin.getValue(Length.CENTIMETER), 1e-9);
        assertEquals(72, margin.getValue(Length.INCH) * 72, 1e-9);
    }
}

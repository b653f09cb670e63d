/*
 * Checks AstroCalc.computeSunDirection at the full moon and the new moon that the test names give:
 * the returned lit fraction is above 0.98 or below 0.02, and the value written into the
 * one-element out array is 4 or 0.
 */
package de.meldaza.personalcalendar.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AstroCalcTest {

    @Test
    public void fullMoonOf25January2024IsLitAndOpposite() {
        int[] dir = new int[1];
        double lit = AstroCalc.computeSunDirection(18, 25, 1, 2024, dir);
        assertTrue("lit " + lit, lit > 0.98);
        assertEquals(4, dir[0]);
    }

    @Test
    public void newMoonOf11January2024IsDark() {
        int[] dir = new int[1];
        double lit = AstroCalc.computeSunDirection(12, 11, 1, 2024, dir);
        assertTrue("lit " + lit, lit < 0.02);
        assertEquals(0, dir[0]);
    }
}

/*
 * Checks ValueAxis's linear price-to-pixel mapping, its inverse, and refitting to a
 * RangeAccumulator's range.
 */
package app.study;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ValueAxisTest {

    @Test
    public void pricesMapLinearlyOntoPixelsAndBack() {
        // price 200 at the top pixel 0, price 100 at the bottom pixel 400
        ValueAxis axis = new ValueAxis(200, 100, 0, 400, true);
        // 150 is halfway from 200 to 100, so it lands at pixel 200. 210 lies 10 above the top, at
        // −10 × 4 = −40.
        assertEquals(200, axis.toPixel(150));
        assertEquals(150, axis.valueAt(200));
        assertEquals(-40, axis.toPixel(210));
        assertEquals(4.0f, axis.getBarWidth(), 0.0001f);

        RangeAccumulator range = new RangeAccumulator();
        range.extend(120, 130);
        range.extend(110, 125);
        ValueAxis fitted = axis.apply(range);
        assertEquals(0, fitted.toPixel(130));
        assertEquals(400, fitted.toPixel(110));
    }
}

/*
 * Checks NumberUtils formatting and parsing, PriceValue formatting of large prices, and how
 * UrlParams builds a query string.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class NumberFormattingTest {

    @Test
    public void formatsWithGroupingAndFixedDecimals() {
        assertEquals("1,234.50", NumberUtils.format(1234.5, 2));
        // -0.125 becomes -0.13, so the halfway case rounds away from zero.
        assertEquals("-0.13", NumberUtils.format(-0.125, 2));
        // Without a decimal count, only the needed decimals are shown.
        assertEquals("1,234.5", NumberUtils.format(1234.5));
        assertEquals("", NumberUtils.format((Double) null));
        // 7 is padded with zeros to a width of three.
        assertEquals("007", NumberUtils.padWithZeros(7, 3));
        // a price past 21 million keeps its whole part when scaled by its two decimals
        assertEquals("25000000.50", new control.PriceValue(25000000.5).formatValue(false));
    }

    @Test
    public void parsesGroupedNumbersAndRejectsOthers() {
        // Surrounding spaces and grouping commas are accepted.
        assertEquals(1234.5, NumberUtils.parseNumber(" 1,234.5 "), 0);
        // Two decimal points make the text unreadable, giving null rather than a partial number.
        assertNull(NumberUtils.parseNumber("1.2.3"));
        assertNull(NumberUtils.parseNumber(""));
        assertEquals(Long.valueOf(42), NumberUtils.toLong("42"));
        // An unreadable long gives 0 instead of throwing.
        assertEquals(0, NumberUtils.parseLong("x"));
    }

    @Test
    public void queryParametersOpenWithQuestionMarkThenJoinWithAmpersand() {
        StringBuilder url = new StringBuilder("https://host/page");
        UrlParams.appendParam(url, "a", "1");
        UrlParams.appendTextParam(url, "name", "A&B C");
        UrlParams.appendFlag(url, "off", Boolean.FALSE);
        // The first parameter opens with "?" and later ones with "&"; text is URL-encoded, "&" as
        // %26 and the space as "+", and a FALSE flag adds nothing.
        assertEquals("https://host/page?a=1&name=A%26B+C", url.toString());
        assertEquals(true, UrlParams.hasParam(url, "name="));
    }
}

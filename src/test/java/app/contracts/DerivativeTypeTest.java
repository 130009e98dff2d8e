/*
 * Checks DerivativeType lookup: codes match regardless of case and null parses to UNKNOWN. An
 * unknown code yields a type named by that code, and rootSymbol drops the leading space and keeps
 * the first word.
 */
package app.contracts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DerivativeTypeTest {

    @Test
    public void codesNameTheirTypeAndUnknownCodesStandForThemselves() {
        assertSame(DerivativeType.FOP, DerivativeType.fromCode("fop"));
        assertSame(DerivativeType.UNKNOWN, DerivativeType.parse(null));
        DerivativeType other = DerivativeType.fromCode("XYZ");
        assertEquals("XYZ", other.getCode());
        assertEquals("XYZ", other.getName());
        assertEquals("ES", DerivativeType.rootSymbol(" ES MAR 24"));
    }
}

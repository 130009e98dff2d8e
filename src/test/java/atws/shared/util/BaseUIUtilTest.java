/*
 * Tests static helpers that read displayed numbers, pick the debit or credit tip for a combo
 * price, and mask logins in logged strings.
 */
package atws.shared.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseUIUtilTest {

    @Test
    public void displayedNumbersAreReadWithTheirSign() {
        // The value wrapped in directional isolate marks is still read as negative, and so is a
        // value in parentheses, which parses to -1200.
        assertTrue(BaseUIUtil.isNegative("\u2068-12.5%\u2069"));
        assertTrue(BaseUIUtil.isNegative("(1,200)"));
        assertFalse(BaseUIUtil.isNegative("+3"));
        assertEquals(-1200.0, BaseUIUtil.parseDoubleSafe("(1,200)"), 0);
        // A K suffix scales by a thousand: 1.5K gives 1500.
        assertEquals(1500.0, BaseUIUtil.parseDoubleSafe("1.5K"), 0);
        assertTrue(BaseUIUtil.isNotNumeric("N/A"));
        assertEquals(0.0, BaseUIUtil.parsePosition(""), 0);
        // Counts over 99 show as 99+, and a zero count shows nothing.
        assertEquals("99+", BaseUIUtil.clampCount(120));
        assertEquals("", BaseUIUtil.clampCount("0"));
    }

    @Test
    public void comboPriceTipFollowsSideAndSign() {
        // B with a positive price is a debit and a negative price turns it into a credit; S with a
        // positive price is a credit; a null price gives no tip.
        assertEquals(BaseUIUtil.DebitCreditTip.DEBIT, BaseUIUtil.getDebitCreditTip('B', 1.25));
        assertEquals(BaseUIUtil.DebitCreditTip.CREDIT, BaseUIUtil.getDebitCreditTip('B', -1.25));
        assertEquals(BaseUIUtil.DebitCreditTip.CREDIT, BaseUIUtil.getDebitCreditTip('S', 1.25));
        assertEquals(BaseUIUtil.DebitCreditTip.NONE, BaseUIUtil.getDebitCreditTip('S', null));
    }

    @Test
    public void loginsAreMaskedInLogs() {
        // addStickyLogin keeps the login in shared state, so later buildLoginsString calls mask
        // it, keeping only the first and last characters, until clearStickyLogins empties it.
        BaseUIUtil.addStickyLogin("jdoe42");
        assertEquals("url?u=j****2", BaseUIUtil.buildLoginsString("url?u=jdoe42"));
        BaseUIUtil.clearStickyLogins();
        assertEquals("url?u=jdoe42", BaseUIUtil.buildLoginsString("url?u=jdoe42"));
    }
}

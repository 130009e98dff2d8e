/*
 * Checks the shared AllowedFeatures instance. Before any bitmap, privacyMode is allowed when the
 * default passed in is true. handleRedirect takes a hex bitmap and allows a feature whose bit is
 * set, and its listeners hear a change.
 */
package control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AllowedFeaturesTest {

    @Test
    public void bitmapAllowsItsFeaturesAndTellsListeners() {
        AllowedFeatures features = AllowedFeatures.instance();
        // The instance is shared, so reset clears anything left by an earlier test.
        features.reset();
        assertTrue("default before load", AllowedFeatures.privacyMode.isAllowed(true));

        AtomicInteger once = new AtomicInteger();
        features.addListener(new FeatureListener() {
            @Override
            public void onFeaturesChanged(AllowedFeatures f, boolean notify) {
                once.incrementAndGet();
            }

            @Override
            public boolean isPersistent() {
                return false;
            }
        });

        int bit = AllowedFeatures.privacyMode.getBit();
        // This is the hex of 1 shifted by the feature's bit, so bit 5 would give "20". Only that
        // bit is set, so ssoFaq stays refused even with a true default.
        features.handleRedirect(java.math.BigInteger.ONE.shiftLeft(bit).toString(16));
        assertTrue(AllowedFeatures.privacyMode.isAllowed(false));
        assertFalse(AllowedFeatures.ssoFaq.isAllowed(true));

        // Text that is not hex leaves privacyMode refused even with a true default, and no
        // listener call follows, so the count stays 1.
        features.handleRedirect("not hex");
        assertFalse(AllowedFeatures.privacyMode.isAllowed(true));
        assertEquals(1, once.get());
    }
}

/*
 * Checks the shared FeaturesHelper: features text from apply switches flags and sets values,
 * waiting callbacks run once it arrives, and reset clears it all.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class FeaturesHelperTest {

    @Test
    public void abFeaturesTextSwitchesFeaturesAndCarriesValues() {
        FeaturesHelper features = FeaturesHelper.instance();
        // The instance is shared, so it is reset first to drop state from earlier tests.
        features.reset();
        AtomicInteger ready = new AtomicInteger();
        // The callback is held until features arrive, so it has not run yet.
        features.whenReady(ready::incrementAndGet);
        assertEquals(0, ready.get());

        // Entries are split on ";" and ","; a bare name switches a feature on, and name=value sets
        // a value.
        features.apply("trade_push_adv; LABEL_VARIANT=2, homepage_threshold=x");

        assertEquals(1, ready.get());
        assertTrue(features.isTradePushAdvEnabled());
        assertFalse(features.isUnlimitedTradesEnabled());
        assertEquals(Integer.valueOf(2), features.getLabelVariant());
        assertTrue(features.hasHomepageThreshold());
        // A threshold that is not a number still counts as present, but its value is null.
        assertNull(features.homepageThreshold());

        features.reset();
        assertFalse(features.isTradePushAdvEnabled());
        assertFalse(features.isEnabled());
    }
}

/*
 * Builds the default intro set: seven fractional descriptors in a fixed order. Only FRAC_SHARES is
 * flagged fractional, so it can never be enabled.
 */
package intro;

import java.util.Arrays;

/**
 * Default intro set.
 */
public class DefaultIntroList extends IntroArrayList {
    public DefaultIntroList() {
        // Arrays.asList wraps the array, and ArrayList's collection constructor copies it into the
        // list.
        super(Arrays.asList(new FractionalIntroDescriptor[]{
                new FractionalIntroDescriptor("CASH_QTY"),
                new FractionalIntroDescriptor("CASH_QTY_BLINK"),
                new FractionalIntroDescriptor("FRAC_SHARES", true),
                new FractionalIntroDescriptor("TRADE_WORLDWIDE"),
                new FractionalIntroDescriptor("EVENT_TRADER"),
                new FractionalIntroDescriptor("RECURRING_INVESTMENTS"),
                new FractionalIntroDescriptor("NEWS_AND_RESEARCH")
        }));
    }
}

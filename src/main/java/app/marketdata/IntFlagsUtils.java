package app.marketdata;

import java.util.HashSet;

/**
 * Comparisons of flag sets.
 */
public final class IntFlagsUtils {

    private IntFlagsUtils() {
    }

    /** Whether the two sets hold other values, whatever their order; null counts as empty. */
    public static boolean flagsDiffer(IntFlags a, IntFlags b) {
        HashSet left = new HashSet(a != null ? a.getValues() : new HashSet());
        HashSet right = new HashSet(b != null ? b.getValues() : new HashSet());
        return !left.equals(right);
    }
}

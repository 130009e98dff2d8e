/*
 * Returns the larger or smaller of two longs, ignoring any value that Logger2.isInvalid flags.
 */
package app.study;

import utils.Logger2;

public abstract class NumberUtil {
    public static long maxValid(long x1, long x2) {
        // If only x1 is invalid, x2 wins; if both are invalid, x1 comes back as is, so the result
        // may still be invalid.
        if( Logger2.isInvalid(x2) || Logger2.isInvalid(x1)) {
            if( !Logger2.isInvalid(x2)) {
                x1 = x2; // only x2 is valid
            }
        } else {
            x1 = Math.max(x2, x1);
        }
        return x1;
    }

    public static long minValid(long x1, long x2) {
        if( Logger2.isInvalid(x2) || Logger2.isInvalid(x1)) {
            if( !Logger2.isInvalid(x2)) {
                x1 = x2; // only x2 is valid
            }
        } else {
            x1 = Math.min(x2, x1);
        }
        return x1;
    }
}

/*
 * Small lookups shared by the scanner data classes.
 */
package scannerdata;

import java.util.List;

public class ScannerUtils {
    /** The index of the entry (SubscriptionEntry) with the code, or -1. */
    public static int indexOfCode(List entries, String code) {
        // A null list or a null code finds nothing; otherwise the first entry whose code matches
        // wins.
        if (entries == null || code == null) {
            return -1;
        }
        for (int i = 0; i < entries.size(); i++) {
            if (code.equals(((SubscriptionEntry) entries.get(i)).getCode())) {
                return i;
            }
        }
        return -1;
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}

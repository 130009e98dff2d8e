/*
 * Replaces digits with X, building the result one index at a time through IndexedStringBuilder and
 * maskCharAt.
 */
package atws.shared.util;

import strings.IndexedStringBuilder;

public abstract class StringMaskUtils {

    public static String maskString(String strToMask) {
        return IndexedStringBuilder.build(index -> {
            return maskCharAt(strToMask, index);
        });
    }

    public static String maskCharAt(String strToMask, Integer index) {

        // Returns null past the end; for example, "1234-56" becomes "XXXX-56".
        if (index >= strToMask.length()) return null;

        String charAsString = strToMask.substring(index, index + 1);

        // mask digits, leaving the last two characters visible
        return Character.isDigit(strToMask.charAt(index)) && index < strToMask.length() - 2 ? "X" : charAsString;
    }
}

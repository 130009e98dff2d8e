package utils;

import text.StringUtils;

/**
 * The name a position shows.
 */
public final class NameFormatter {

    private NameFormatter() {
    }

    /** The display key without surrounding blanks; without a key, the security type. */
    public static String format(String secType, String displayKey) {
        return StringUtils.isNotEmpty(displayKey) && !displayKey.trim().isEmpty() ? displayKey.trim() : secType;
    }
}

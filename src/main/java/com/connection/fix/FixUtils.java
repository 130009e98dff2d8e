package com.connection.fix;

/**
 * Separators used inside the values of message fields (see messages.FixMessage for the wire
 * format). Nested lists use the ASCII separator characters, which never occur in text a user
 * types, from the outermost (record) to the innermost (unit) level.
 */
public class FixUtils {
    /** Between the values of a simple list inside one field. */
    public static final String SEPARATOR = ";";
    public static final String DELIMITER = SEPARATOR;
    /** Between records. */
    public static final String RECORD_SEPARATOR = "\u001e";
    public static final String RECORD_DELIMITER = RECORD_SEPARATOR;
    public static final String RECORD_SEP = RECORD_SEPARATOR;
    /** Between the groups of a record. */
    public static final String GRP_SEP = "\u001d";
    /** Between the entries of a list. */
    public static final String LIST_SEPARATOR = "\u001c";
    public static final String LIST_DELIMITER = LIST_SEPARATOR;
    public static final String ENTRY_SEPARATOR = LIST_SEPARATOR;
    /** Between the fields of one record or entry. */
    public static final String FIELD_SEPARATOR = "\u001f";
    public static final String FIELD_DELIMITER = FIELD_SEPARATOR;
    /** Between key=value pairs, and between a key and its value. */
    public static final String PAIR_SEPARATOR = FIELD_SEPARATOR;
    public static final String PAIR_DELIMITER = FIELD_SEPARATOR;
    public static final String VALUE_SEPARATOR = "=";
    public static final String KEY_VALUE_SEPARATOR = "=";
    /** The value sent for "no value". */
    public static final String EMPTY_VALUE = "";

    /**
     * Right-pads with spaces to the width; a longer or equal value, or a width of 0 or less, is
     * returned unchanged. Null counts as empty.
     */
    public static String pad(String value, int width) {
        StringBuilder sb = new StringBuilder(value == null ? "" : value);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }
}

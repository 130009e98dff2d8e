/*
 * Keeps string entries in insertion order and turns them to and from one text: encode joins key,
 * separator and value per entry with the delimiter, and decode splits such text back, replacing
 * all content. Keys and values go through escape and unescape only when both the format's escaped
 * flag and mode() allow it. A subclass that overrides getFormat, mode or getDelimiter changes the
 * text both ways. Typed setters store numbers and booleans as their decimal or true/false text.
 * The int-key overloads use the key's decimal text, so 5 and "5" name the same entry.
 */
package vb;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A string map that persists as one text: entries "key=value" joined by the delimiter. In the
 * escaped mode '%', '=' and the delimiter inside keys and values are written as %XX, so any text
 * round-trips; the plain mode and format write them as they are. Subclasses pick the format, the
 * mode and the delimiter.
 */
public class MessageHolder extends LinkedHashMap<String, String> implements PersistentItem, Encodable {

    /** The entry delimiter; repeated, it builds the delimiters of nested lists. */
    public static final String DELIMITER = "\u001F";
    public static final String SEPARATOR = "\u001E";

    /** How entries are written. */
    public static class MessageFormat2 {
        public final String name;
        /**
         * Decoding splits each entry at its first occurrence, so in plain mode a '=' inside a
         * value survives but one inside a key moves the split.
         */
        public final String keyValueSeparator;
        public final boolean escaped;

        public MessageFormat2(String name, String keyValueSeparator, boolean escaped) {
            this.name = name;
            this.keyValueSeparator = keyValueSeparator;
            this.escaped = escaped;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A format (MessageFormat2) under its other name. */
    public static class MessageFormat extends MessageFormat2 {
        public MessageFormat(String name, String keyValueSeparator, boolean escaped) {
            super(name, keyValueSeparator, escaped);
        }
    }

    /**
     * DEFAULT_FORMAT and MAP_FORMAT write the same text and differ only in the name toString
     * gives.
     */
    public static final MessageFormat DEFAULT_FORMAT = new MessageFormat("default", "=", true);
    public static final MessageFormat MAP_FORMAT = new MessageFormat("map", "=", true);
    public static final MessageFormat PLAIN_FORMAT = new MessageFormat("plain", "=", false);

    /** Whether separators inside keys and values are escaped. */
    public enum Mode {
        ESCAPED,
        PLAIN
    }

    public static final Mode ESCAPED = Mode.ESCAPED;
    public static final Mode PLAIN = Mode.PLAIN;

    public MessageHolder() {
    }

    /** A holder filled from an encoded text. */
    public MessageHolder(String encoded) {
        // decode calls the overridable getFormat, mode and getDelimiter here, before any subclass
        // field initializers have run.
        decode(encoded);
    }

    public MessageFormat2 getFormat() {
        return DEFAULT_FORMAT;
    }

    public String getDelimiter() {
        return DELIMITER;
    }

    public Mode mode() {
        return ESCAPED;
    }

    private boolean escaped() {
        // PLAIN_FORMAT or a PLAIN mode each turn escaping off.
        return getFormat().escaped && mode() == ESCAPED;
    }

    @Override
    public String encode() {
        MessageFormat2 format = getFormat();
        boolean escaped = escaped();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : entrySet()) {
            // The delimiter goes between entries only, so an empty map encodes to "" and a single
            // entry has no delimiter.
            if (sb.length() > 0) {
                sb.append(getDelimiter());
            }
            // Example with escaping: {a="x=y", b="1"} becomes a=x%003Dy, then the delimiter, then
            // b=1.
            sb.append(escaped ? escape(e.getKey()) : e.getKey()).append(format.keyValueSeparator);
            // A null value is written as empty, so it decodes back as "" rather than null.
            String value = e.getValue() == null ? "" : e.getValue();
            sb.append(escaped ? escape(value) : value);
        }
        return sb.toString();
    }

    public String serialize() {
        return encode();
    }

    /** Replaces the content with the entries of an encoded text; null or empty gives none. */
    @Override
    public void decode(String encoded) {
        clear();
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        MessageFormat2 format = getFormat();
        boolean escaped = escaped();
        String delimiter = getDelimiter();
        int start = 0;
        // Uses <= so that text ending in a delimiter still reaches its last, empty piece, which is
        // then skipped; the loop ends once start passes the length.
        while (start <= encoded.length()) {
            int end = encoded.indexOf(delimiter, start);
            if (end < 0) {
                end = encoded.length();
            }
            String entry = encoded.substring(start, end);
            int sep = entry.indexOf(format.keyValueSeparator);
            // An entry with no separator becomes a key with an empty value, and an empty piece
            // between two delimiters adds nothing. A repeated key keeps the value found last.
            if (sep >= 0) {
                String key = entry.substring(0, sep);
                String value = entry.substring(sep + format.keyValueSeparator.length());
                put(escaped ? unescape(key) : key, escaped ? unescape(value) : value);
            } else if (!entry.isEmpty()) {
                put(escaped ? unescape(entry) : entry, "");
            }
            start = end + delimiter.length();
        }
    }

    public void load(String encoded) {
        decode(encoded);
    }

    /** '%', the key-value separator and delimiter characters become "%" and four hex digits. */
    private String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        // Each character of a multi-character delimiter is escaped on its own. '%' is included so
        // that unescape can tell escapes from text; for example, '%' becomes %0025.
        String special = "%" + getFormat().keyValueSeparator + getDelimiter();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (special.indexOf(c) >= 0) {
                sb.append('%').append(String.format("%04X", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Needs four characters after the '%'; a shorter tail is copied as it is, and four
            // non-hex characters make parseInt throw NumberFormatException.
            if (c == '%' && i + 4 < s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public String getString(String key) {
        return get(key);
    }

    public String getString(String key, String defaultValue) {
        String value = get(key);
        // The default applies only to an absent key or a stored null.
        return value != null ? value : defaultValue;
    }

    public void setString(String key, String value) {
        // Removing instead of storing null keeps later getString calls falling back to their
        // default.
        if (value == null) {
            remove(key);
        } else {
            put(key, value);
        }
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = get(key);
        // Boolean.parseBoolean accepts only "true", in any case; other text, such as "1", reads as
        // false rather than as the default.
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }

    public void setBoolean(String key, boolean value) {
        put(key, Boolean.toString(value));
    }

    public void putBoolean(String key, boolean value) {
        setBoolean(key, value);
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int defaultValue) {
        try {
            String value = get(key);
            // Text that is not a decimal int, such as "abc" or a number past the int range, gives
            // the default instead of throwing.
            return value != null ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void putInt(String key, int value) {
        put(key, Integer.toString(value));
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        try {
            String value = get(key);
            // As in getInt, unparsable or out-of-range text gives the default.
            return value != null ? Long.parseLong(value) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setLong(String key, long value) {
        put(key, Long.toString(value));
    }

    public String put(Object key, String value) {
        // A non-String key, such as a Long id, is stored under its String.valueOf text; a null key
        // becomes "null".
        return put(String.valueOf(key), value);
    }

    public String put(int key, String value) {
        return put(String.valueOf(key), value);
    }

    public String getString(int key) {
        return getString(String.valueOf(key));
    }

    public void setString(int key, String value) {
        setString(String.valueOf(key), value);
    }

    public boolean getBoolean(int key) {
        return getBoolean(String.valueOf(key));
    }

    public void setBoolean(int key, boolean value) {
        setBoolean(String.valueOf(key), value);
    }

    public void putBoolean(int key, boolean value) {
        putBoolean(String.valueOf(key), value);
    }

    public int getInt(int key) {
        return getInt(String.valueOf(key));
    }

    public void putInt(int key, int value) {
        putInt(String.valueOf(key), value);
    }

    public long getLong(int key) {
        return getLong(String.valueOf(key));
    }

    public void setLong(int key, long value) {
        setLong(String.valueOf(key), value);
    }
}

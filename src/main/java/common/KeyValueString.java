package common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values kept by key in one text: "key=value" pairs separated by ';'. Keys and values must not
 * hold '=' or ';'.
 */
public class KeyValueString {

    private static Map<String, String> parse(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split(";")) {
                int idx = pair.indexOf('=');
                if (idx > 0) {
                    map.put(pair.substring(0, idx), pair.substring(idx + 1));
                }
            }
        }
        return map;
    }

    /** The value of the key, or null. */
    public static String getValue(String text, String key) {
        return parse(text).get(key);
    }

    /** The text with the key set to the value (a null value removes the key). */
    public static String putValue(String text, String key, String value) {
        Map<String, String> map = parse(text);
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}

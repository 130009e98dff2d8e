package atws.shared.app;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the attributes of a certificate's distinguished name for the certificate page.
 */
public final class PageConfigListener {

    private PageConfigListener() {
    }

    /**
     * "CN=a, O=b\, c, OU=\"d, e\"" gives CN=a, O=b, c and OU=d, e: attributes split at commas that are neither
     * escaped nor quoted; the keys upper case, the values trimmed. A repeated key keeps its first value.
     */
    public static Map<String, String> parseDistinguishedName(String name) {
        Map<String, String> result = new HashMap<>();
        if (name == null) {
            return result;
        }
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i <= name.length(); i++) {
            char c = i < name.length() ? name.charAt(i) : ',';
            if (c == '\\' && i + 1 < name.length()) {
                part.append(name.charAt(++i));
            } else if (c == '"') {
                quoted = !quoted;
            } else if ((c == ',' || c == ';') && !quoted) {
                int eq = part.indexOf("=");
                if (eq > 0) {
                    String key = part.substring(0, eq).trim().toUpperCase();
                    if (!result.containsKey(key)) {
                        result.put(key, part.substring(eq + 1).trim());
                    }
                }
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        return result;
    }
}

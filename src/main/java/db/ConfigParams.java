package db;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The user settings of one settings change, by the short keys the backend knows them under (for
 * example "ipv" position values in base currency, "fxp" FX precision, "pfxo" precise FX orders,
 * "c" combo positions, "ct" colour theme). Kept in the order they were put.
 */
public class ConfigParams {

    private final Map<String, Object> m_values = new LinkedHashMap<>();

    public ConfigParams putString(String key, String value) {
        m_values.put(key, value);
        return this;
    }

    public ConfigParams putBoolean(String key, boolean value) {
        m_values.put(key, value);
        return this;
    }

    public String getString(String key) {
        Object value = m_values.get(key);
        return value != null ? value.toString() : null;
    }

    /** The boolean under the key; null when none was put. */
    public Boolean getBoolean(String key) {
        Object value = m_values.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null ? Boolean.valueOf(value.toString()) : null;
    }

    public boolean has(String key) {
        return m_values.containsKey(key);
    }

    public Set<String> keys() {
        return Collections.unmodifiableSet(m_values.keySet());
    }

    public boolean isEmpty() {
        return m_values.isEmpty();
    }

    /** The values by key (booleans as Boolean, the rest as String). */
    public Map<String, Object> asMap() {
        return Collections.unmodifiableMap(m_values);
    }

    @Override
    public String toString() {
        return "ConfigParams" + m_values;
    }
}

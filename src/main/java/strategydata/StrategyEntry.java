package strategydata;

import java.util.EnumMap;
import java.util.Map;

/**
 * One built strategy: its key and its values by field.
 */
public class StrategyEntry {
    private final String m_key;
    private final Map<StrategyField, String> m_values = new EnumMap<>(StrategyField.class);

    public StrategyEntry(String key) {
        m_key = key;
    }

    public String getKey() {
        return m_key;
    }

    /** The field's value, null when the entry has none. */
    public String getValue(StrategyField field) {
        return m_values.get(field);
    }

    public void setValue(StrategyField field, String value) {
        m_values.put(field, value);
    }
}

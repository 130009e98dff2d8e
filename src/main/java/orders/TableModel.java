package orders;

/**
 * The key part of an order record as the order messages carry it: the key field names, the key
 * values and the label. A local record knows only its key field names.
 */
public class TableModel {
    private final String m_keyFields;
    private final String m_values;
    private final String m_label;

    public TableModel(String keyFields, String values, String label) {
        m_keyFields = keyFields;
        m_values = values;
        m_label = label;
    }

    public TableModel(String keyFields) {
        this(keyFields, null, null);
    }

    public String getKeyFields() { return m_keyFields; }

    public String getValues() { return m_values; }

    public String getLabel() { return m_label; }

    @Override
    public String toString() {
        return "TableModel[keys=" + m_keyFields + ", values=" + m_values + ", label=" + m_label + "]";
    }
}

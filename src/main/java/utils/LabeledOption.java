package utils;

/**
 * A choice: the key the code uses (first) and the label the user sees (second, also its text form). A pair, as the
 * close-all panel's key-value fields (app.orders.cap.KeyValueField) read their values.
 */
public class LabeledOption extends Pair {

    public LabeledOption(Object key, String label) {
        super(key, label);
    }

    public Object getKey() {
        return first();
    }

    public String getLabel() {
        return (String) second();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LabeledOption && java.util.Objects.equals(((LabeledOption) o).first(), first());
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(first());
    }

    @Override
    public String toString() {
        return getLabel();
    }
}

package utils;

/**
 * A choice: the key the code uses and the label the user sees (its text form).
 */
public class LabeledOption {

    public final Object key;
    public final String label;

    public LabeledOption(Object key, String label) {
        this.key = key;
        this.label = label;
    }

    public Object getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LabeledOption && java.util.Objects.equals(((LabeledOption) o).key, key);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return label;
    }
}

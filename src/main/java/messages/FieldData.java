package messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The fields of one message: a map from tag to its values in the order they came, beside the
 * fields themselves in wire order. A tag may occur more than once (rows, lists, groups).
 */
public class FieldData extends LinkedHashMap<Integer, List<String>> {
    private final List<FixField> fields = new ArrayList<FixField>();

    public FieldData() {
    }

    public FieldData(List fields) {
        for (Object f : fields) {
            add(f instanceof FixField ? (FixField) f : new FixField(FixField.tagOf(f), FixField.textOf(f)));
        }
    }

    public void add(FixField field) {
        fields.add(field);
        List<String> values = get(field.getTag());
        if (values == null) {
            values = new ArrayList<String>(1);
            put(field.getTag(), values);
        }
        values.add(field.getValue());
    }

    public void add(int tag, String value) {
        add(new FixField(tag, value));
    }

    /**
     * The fields in the order they were added.
     */
    public List<FixField> getFields() {
        return Collections.unmodifiableList(fields);
    }

    /**
     * The first value of the tag, or null when the tag is absent.
     */
    public String getString(int tag) {
        List<String> values = get(tag);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * All values of the tag in order, or null when the tag is absent.
     */
    public List getValues(Integer tag) {
        return get(tag);
    }

    public List getList(int tag) {
        return get(tag);
    }

    public List getFieldList(int tag) {
        return get(tag);
    }

    public boolean containsTag(int tag) {
        return containsKey(tag);
    }
}

package app.tagging;

/**
 * A field with the value that its text stands for in the kind of its tag (a number, a flag, a
 * character or the text itself).
 */
public class ValueFieldNode extends StringFieldNode {

    private final Object m_value;

    public ValueFieldNode(FieldTags.FieldTagType tag, String text, Object value) {
        super(tag, text);
        m_value = value;
    }

    @Override
    public Object getValue() {
        return m_value;
    }
}

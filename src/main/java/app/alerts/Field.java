package app.alerts;

import app.tagging.FieldTags;

/**
 * One field of an alert command's reply: a label for logs and the tag it is read by.
 */
public class Field {
    private final String m_label;
    private final FieldTags.FieldTagType<?> m_tag;

    public Field(String label, FieldTags.FieldTagType<?> tag) {
        m_label = label;
        m_tag = tag;
    }

    public String getLabel() {
        return m_label;
    }

    public FieldTags.FieldTagType<?> getTag() {
        return m_tag;
    }

    /** The text of this field in the reply, or null. */
    public String read(Object reply) {
        return reply == null ? null : m_tag.getString(reply);
    }

    @Override
    public String toString() {
        return m_label + "(" + m_tag + ")";
    }
}

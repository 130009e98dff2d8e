package app.tagging;

/**
 * One field of a message: its tag and the text that it carries. Booleans travel as 1 and 0.
 */
public class ContractParser {

    private static final String TRUE_TEXT = "1";
    private static final String FALSE_TEXT = "0";

    private final FieldTags.FieldTagType m_tag;
    private final String m_text;

    public ContractParser(FieldTags.FieldTagType tag, String text) {
        m_tag = tag;
        m_text = text;
    }

    public FieldTags.FieldTagType getTag() {
        return m_tag;
    }

    /** Fields are looked up in a message by their tag. */
    public FieldTags.FieldTagType getKey() {
        return m_tag;
    }

    public String getText() {
        return m_text;
    }

    public Object getValue() {
        return m_text;
    }

    /** The symbol that this field names: its text where it is a symbol field, else null. */
    public String getSymbol() {
        return m_tag == FieldTags.SYMBOL ? m_text : null;
    }

    /** Writes the field: "tag=value" and the field end, or with an indent one "NAME=value" line. */
    public void writeTo(StringBuffer buffer, String indent) {
        writeField(buffer, m_text, indent);
    }

    protected void writeField(StringBuffer buffer, String value, String indent) {
        if (value == null) {
            return;
        }
        if (indent == null) {
            buffer.append(m_tag.getTag()).append(FieldTags.TAG_SEPARATOR).append(value).append(FieldTags.FIELD_END);
        } else {
            buffer.append(indent).append(m_tag.getName()).append(FieldTags.TAG_SEPARATOR).append(value).append('\n');
        }
    }

    @Override
    public String toString() {
        return (m_tag == null ? "?" : m_tag.getName()) + FieldTags.TAG_SEPARATOR + m_text;
    }

    // ---------- booleans on the wire

    /** True for 1, true, t, y and yes in any case; false for anything else. */
    public static boolean parseBoolean(String text) {
        if (text == null) {
            return false;
        }
        String value = text.trim();
        return TRUE_TEXT.equals(value) || "true".equalsIgnoreCase(value) || "t".equalsIgnoreCase(value)
                || "y".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value);
    }

    /** As parseBoolean, with null for a missing or empty text. */
    public static Boolean parseBool(String text) {
        return text == null || text.trim().length() == 0 ? null : Boolean.valueOf(parseBoolean(text));
    }

    public static String formatBool(Boolean value) {
        return value == null ? null : booleanToString(value.booleanValue());
    }

    public static String booleanToString(boolean value) {
        return value ? TRUE_TEXT : FALSE_TEXT;
    }
}

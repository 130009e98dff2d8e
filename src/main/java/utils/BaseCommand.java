package utils;

import app.tagging.ContractParser;
import app.tagging.FieldTags;

/**
 * A named message field: its name and the tag it travels under, and the parser of its text.
 */
public class BaseCommand implements FieldParser {

    private final String m_name;
    private final FieldTags.FieldTagType m_key;

    public BaseCommand(String name, FieldTags.FieldTagType key) {
        m_name = name;
        m_key = key;
    }

    public String getName() {
        return m_name;
    }

    public FieldTags.FieldTagType getKey() {
        return m_key;
    }

    /** The tag number, by which the fields of a message are looked up. */
    public int getTag() {
        return m_key.getTag();
    }

    /** A null text gives no field. */
    @Override
    public ContractParser parse(String value) {
        return value == null ? null : new ContractParser(m_key, value);
    }

    @Override
    public String toString() {
        return m_name;
    }
}

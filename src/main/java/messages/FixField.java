package messages;

import app.tagging.ContractParser;

/**
 * One tag=value pair of a message. The value is kept as the text that travels on the wire.
 */
public class FixField {
    public final int tag;
    public final String value;

    public FixField(int tag, String value) {
        this.tag = tag;
        this.value = value;
    }

    public int getTag() {
        return tag;
    }

    public String getValue() {
        return value;
    }

    /**
     * Writes "tag=value" and the field delimiter; a null value writes an empty value.
     */
    public void writeTo(StringBuilder sb) {
        sb.append(tag).append('=').append(value == null ? "" : value).append(FixMessage.SOH);
    }

    /**
     * The tag of a field the app built: a FixField, or a field node made by app.tagging.FieldTags.
     */
    public static int tagOf(Object field) {
        return field instanceof FixField ? ((FixField) field).getTag() : ((ContractParser) field).getTag().getTag();
    }

    public static String textOf(Object field) {
        return field instanceof FixField ? ((FixField) field).getValue() : ((ContractParser) field).getText();
    }

    /**
     * Writes either kind of field; a field node with no text writes nothing, as it does itself.
     */
    public static void write(Object field, StringBuilder sb) {
        if (field instanceof FixField) {
            ((FixField) field).writeTo(sb);
        } else if (textOf(field) != null) {
            new FixField(tagOf(field), textOf(field)).writeTo(sb);
        }
    }

    @Override
    public String toString() {
        return tag + "=" + value;
    }
}

package app.tagging;

/**
 * A field whose value is its text.
 */
public class StringFieldNode extends ContractParser {

    public StringFieldNode(FieldTags.FieldTagType tag, String text) {
        super(tag, text);
    }

    /** The text that is written for this field. */
    protected String fieldValue() {
        return getText();
    }
}

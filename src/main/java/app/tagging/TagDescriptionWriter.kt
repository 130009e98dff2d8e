/*
 * Writes a tag description node by passing its field value and indent to writeField.
 */
package app.tagging

class TagDescriptionWriter(tagDescription: FieldTags.FieldTagType<*>, text: String?) : StringFieldNode(tagDescription, text) {
    public override fun writeTo(buffer: StringBuffer, indent: String?) {
        writeField(buffer, fieldValue(), indent)
    }
}

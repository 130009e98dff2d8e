/*
 * Builds an "sp" request carrying one structured-property string, written as a single C0 field;
 * createRequest returns it already initialized.
 */
package text.structured

import app.tagging.FieldTags
import messages.BaseRequest

class StructuredPropertyNode(private val value: String) : BaseRequest("sp") {

    override fun writeTo(buffer: StringBuffer) {
        FieldTags.C0.write(buffer, value)
    }

    companion object {
        fun createRequest(structuredProperty: String): BaseRequest = StructuredPropertyNode(structuredProperty).apply { initialize() }
    }
}

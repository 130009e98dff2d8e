/*
 * Holds the clarification result, read once in the constructor from the reply's
 * CLARIFICATION_RESULT field.
 */
package app.clarification;

import app.tagging.FieldTags;

import messages.FixMessage;

public class ClarificationResponse
{
    public final String value;

    public ClarificationResponse(FixMessage message) {
        this.value = FieldTags.CLARIFICATION_RESULT.stringValue(message.getFields());
    }

    public String getValue()
    {
        return value;
    }

}

/*
 * Turns each reply to a structured property request into one call on the callback. An error text,
 * a malformed payload or a transport failure all go to onError, and anything else goes to
 * onResponse with the parsed annotation.
 */
package atws.shared.structuredproperty;

import app.tagging.FieldTags;
import messages.FixMessage;
import messaging.HeartbeatCallback;
import structured.StructuredPropertyCallback;

import org.json.JSONException;

/**
 * Hears the reply to a structured property request ('sp'): ERROR_TEXT fails it, else its JSON_PAYLOAD is the
 * annotation (StructuredPropertyResponse) handed to the callback.
 */
public class PageConfigListener implements HeartbeatCallback {
    private final StructuredPropertyCallback m_callback;

    public PageConfigListener(StructuredPropertyCallback callback) {
        m_callback = callback;
    }

    @Override
    public void onMessage(FixMessage message) {
        String error = FieldTags.ERROR_TEXT.getString(message.getFields());
        // An empty error text counts as no error, so the reply is parsed as a payload.
        if (error != null && !error.isEmpty()) {
            m_callback.onError(error);
            return;
        }
        String json = FieldTags.JSON_PAYLOAD.getString(message.getFields());
        try {
            // A missing payload is parsed as "{}", so the callback gets an empty response with no
            // FAQ and no rows instead of an error.
            m_callback.onResponse(StructuredPropertyResponse.parse(json != null ? json : "{}"));
        } catch (JSONException e) {
            m_callback.onError("bad structured property reply: " + e.getMessage());
        }
    }

    @Override
    public void onFail(String reason) {
        m_callback.onError(reason);
    }
}

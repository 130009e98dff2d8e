package optionchain;

import org.json.JSONException;
import org.json.JSONObject;

import app.tagging.FieldTags;
import messages.FixMessage;

/**
 * Hears the combination that the backend made of the legs of a ComboLegsRequest (the reply's JSON payload), or why
 * it failed.
 */
public interface ComboIdentifierCallback extends handlers.HeartbeatCallback {
    void onComboIdentifier(ComboIdentifier comboIdentifier);

    @Override
    void onFail(String reason);

    @Override
    default void onReply(FixMessage reply) {
        String payload = reply.getValue(FieldTags.JSON_PAYLOAD.getTag());
        try {
            onComboIdentifier(ComboIdentifier.fromJson(new JSONObject(payload == null ? "{}" : payload)));
        } catch (JSONException e) {
            onFail("bad reply: " + e.getMessage());
        }
    }
}

package handlers;

import org.json.JSONException;
import org.json.JSONObject;

import app.tagging.FieldTags;
import messages.FixMessage;
import utils.Logger2;

/**
 * A reply handler whose replies carry a JSON payload (FieldTags.JSON_PAYLOAD): onResponse gets
 * the parsed payload (null when the reply has none) with the message. A failed request, or a
 * payload that is not JSON, ends in onError and onFailure.
 */
public abstract class ResponseHandler implements messaging.HeartbeatCallback {

    public abstract void onResponse(JSONObject json, FixMessage message);

    /** A text the server sent about the request. */
    public void onMessage(String message) {
        Logger2.log(getClass().getSimpleName() + ": " + message);
    }

    public void onFailure() {
    }

    public void onError(String message) {
        Logger2.err(getClass().getSimpleName() + " failed: " + message);
        onFailure();
    }

    @Override
    public void onMessage(FixMessage message) {
        String payload = FieldTags.JSON_PAYLOAD.getString(message.getFields());
        if (payload == null || payload.isEmpty()) {
            onResponse(null, message);
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(payload);
        } catch (JSONException e) {
            onError("invalid JSON payload: " + e.getMessage());
            return;
        }
        onResponse(json, message);
    }

    @Override
    public void onFail(String reason) {
        onError(reason);
    }
}

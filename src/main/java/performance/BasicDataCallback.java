/*
 * Turns a basic performance reply into a PerformanceBasicData for onData; an ERROR_TEXT,
 * unparsable JSON and a transport failure (onFail) all end in onError instead.
 */
package performance;

import app.tagging.FieldTags;

import messages.FixMessage;
import messaging.HeartbeatCallback;

import org.json.JSONException;
import org.json.JSONObject;

/** Hears the reply to a basic performance request: its JSON_PAYLOAD as PerformanceBasicData, or an ERROR_TEXT or failure. */
public abstract class BasicDataCallback implements HeartbeatCallback {
    public abstract void onError(String msg);

    public abstract void onData(PerformanceBasicData data);

    @Override
    public void onMessage(FixMessage message) {
        String error = FieldTags.ERROR_TEXT.getString(message.getFields());
        // A non-empty ERROR_TEXT wins over any payload; an empty one counts as no error.
        if (error != null && !error.isEmpty()) {
            onError(error);
            return;
        }
        String json = FieldTags.JSON_PAYLOAD.getString(message.getFields());
        try {
            // A missing payload is read as {}, so onData gets an object whose getters all return
            // null.
            onData(new PerformanceBasicData(new JSONObject(json != null ? json : "{}")));
        } catch (JSONException e) {
            onError("bad performance reply: " + e.getMessage());
        }
    }

    @Override
    public void onFail(String reason) {
        onError(reason);
    }
}

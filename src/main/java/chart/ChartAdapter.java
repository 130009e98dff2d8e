package chart;

import org.json.JSONException;
import org.json.JSONObject;

import app.tagging.FieldTags;
import messages.FixMessage;
import messaging.HeartbeatCallback;
import text.StringUtils;

/**
 * A reply handler for requests whose reply carries JSON (FieldTags.JSON_PAYLOAD): onResult gets the
 * parsed payload with the reply. A reply with an ERROR text, one without a payload or with a payload
 * that is not JSON, a failed request and a timeout end in fail.
 */
public abstract class ChartAdapter implements HeartbeatCallback {

    public abstract void fail(String msg);

    public abstract void onResult(JSONObject json, FixMessage message);

    @Override
    public void onMessage(FixMessage message) {
        String error = FieldTags.ERROR.getString(message.getFields());
        if (StringUtils.isNotEmpty(error)) {
            fail(error);
            return;
        }
        String payload = FieldTags.JSON_PAYLOAD.getString(message.getFields());
        if (StringUtils.isEmpty(payload)) {
            fail("reply has no JSON payload");
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(payload);
        } catch (JSONException e) {
            fail("invalid JSON payload: " + e.getMessage());
            return;
        }
        onResult(json, message);
    }

    @Override
    public void onFail(String reason) {
        fail(reason);
    }
}

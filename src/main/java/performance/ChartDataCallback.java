/*
 * Parses a performance chart reply into PerformancePoint objects, in payload order, plus an
 * optional note, and passes both to onData; an ERROR_TEXT, bad JSON or a transport failure ends in
 * onError, and onData is then not called.
 */
package performance;

import app.tagging.FieldTags;

import java.util.ArrayList;
import java.util.List;

import messages.FixMessage;
import messaging.HeartbeatCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hears the reply to a performance chart request: JSON_PAYLOAD {"points": [{"price": p, "profit": v}, ...], "note": text}
 * as PerformancePoints and the note, or an ERROR_TEXT or failure.
 */
public abstract class ChartDataCallback implements HeartbeatCallback {
    public abstract void onError(String msg);

    public abstract void onData(List points, String note);

    @Override
    public void onMessage(FixMessage message) {
        String error = FieldTags.ERROR_TEXT.getString(message.getFields());
        if (error != null && !error.isEmpty()) {
            onError(error);
            return;
        }
        String json = FieldTags.JSON_PAYLOAD.getString(message.getFields());
        try {
            // A missing payload is read as {}, giving an empty point list and a null note, which
            // PerformanceListener passes on as no trades and no reason.
            JSONObject reply = new JSONObject(json != null ? json : "{}");
            JSONArray array = reply.optJSONArray("points");
            List<PerformancePoint> points = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject point = array.getJSONObject(i);
                // Each point needs a numeric price and profit; one missing value throws
                // JSONException and drops the whole list, so onData never sees a partial curve.
                points.add(new PerformancePoint(point.getDouble("price"), point.getDouble("profit")));
            }
            onData(points, reply.optString("note", null));
        } catch (JSONException e) {
            onError("bad performance chart reply: " + e.getMessage());
        }
    }

    @Override
    public void onFail(String reason) {
        onError(reason);
    }
}

package requests;

import org.json.JSONArray;
import org.json.JSONException;

import app.tagging.FieldTags;
import messages.BaseRequest;
import messages.FixMessage;

/**
 * Asks for the filters a scanner offers ("SF", SCANNER_CODE = the scanner's id). The reply's
 * JSON_PAYLOAD is a JSON array of filters (each with its options); an ERROR_TEXT reply fails.
 */
public class FiltersRequest extends BaseRequest {

    public interface FilterListener {
        void onFailure(String reason);

        void onSuccess(JSONArray filterJsonArray);
    }

    public FiltersRequest(String scannerId) {
        super("SF");
        add(FieldTags.SCANNER_CODE.create(scannerId));
    }

    /** Hands a reply to the listener. */
    public static void deliver(FixMessage reply, FilterListener listener) {
        String error = FieldTags.ERROR_TEXT.getString(reply.getFields());
        if (error != null) {
            listener.onFailure(error);
            return;
        }
        try {
            listener.onSuccess(payloadArray(reply));
        } catch (JSONException e) {
            listener.onFailure("bad reply: " + e.getMessage());
        }
    }

    /** The reply's JSON_PAYLOAD as an array; empty without one. */
    static JSONArray payloadArray(FixMessage reply) throws JSONException {
        String text = FieldTags.JSON_PAYLOAD.getString(reply.getFields());
        return new JSONArray(text != null ? text : "[]");
    }
}

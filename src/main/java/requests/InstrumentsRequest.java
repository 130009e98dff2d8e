package requests;

import org.json.JSONArray;
import org.json.JSONException;

import app.tagging.FieldTags;
import messages.BaseRequest;
import messages.FixMessage;

/**
 * Runs a scanner ("SI", SCANNER_CODE = the scanner's id, a SCANNER_FILTER per chosen filter
 * option). Each reply's JSON_PAYLOAD is the JSON array of the instruments found; an ERROR_TEXT
 * reply fails.
 */
public class InstrumentsRequest extends BaseRequest {

    public interface InstrumentsListener {
        void onFailure(String reason);

        void onSuccess(JSONArray instrumentJsonArray);
    }

    public InstrumentsRequest(String scannerId, String[] filters) {
        super("SI");
        add(FieldTags.SCANNER_CODE.create(scannerId));
        if (filters != null) {
            for (String filter : filters) {
                add(FieldTags.SCANNER_FILTER.create(filter));
            }
        }
    }

    /** Hands a reply to the listener. */
    public static void deliver(FixMessage reply, InstrumentsListener listener) {
        String error = FieldTags.ERROR_TEXT.getString(reply.getFields());
        if (error != null) {
            listener.onFailure(error);
            return;
        }
        try {
            listener.onSuccess(FiltersRequest.payloadArray(reply));
        } catch (JSONException e) {
            listener.onFailure("bad reply: " + e.getMessage());
        }
    }
}

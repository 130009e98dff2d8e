package history;

import app.tagging.FieldTags;

import java.util.List;

import messages.BaseRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the backend for the user's chart studies converted for the TradingView chart ("CT", JSON_PAYLOAD {"barSizes":
 * [the bar sizes the studies are wanted for]}); the reply's STUDIES_JSON is the "indicators" message for the web app.
 */
public class ConvertRequest extends BaseRequest {

    private ConvertRequest() {
        super("CT");
    }

    public static ConvertRequest create(List barSizes) {
        ConvertRequest request = new ConvertRequest();
        JSONArray sizes = new JSONArray();
        for (Object barSize : barSizes) {
            sizes.put(String.valueOf(barSize));
        }
        try {
            request.add(FieldTags.JSON_PAYLOAD.create(new JSONObject().put("barSizes", sizes).toString()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return request;
    }
}

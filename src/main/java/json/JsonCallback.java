package json;

import org.json.JSONObject;

import net.ResponseInfo;

/**
 * Receives a JSON reply, or the error text of a failed request.
 */
public interface JsonCallback {

    void onJson(JSONObject object, ResponseInfo info);

    void onError(String error);
}

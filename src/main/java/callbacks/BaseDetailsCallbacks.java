package callbacks;

import messages.FixMessage;

import org.json.JSONObject;

/**
 * Receives the answer to a details request: the details as JSON with the message that carried
 * them, a note that there are none, or a status text (an error or progress).
 */
public abstract class BaseDetailsCallbacks {

    public abstract void onStatus(String message);

    public abstract void onNoData();

    public abstract void onDetails(JSONObject details, FixMessage message);

    /** Hands on a reply: empty details (null or {}) mean there are none. */
    public void deliver(JSONObject details, FixMessage message) {
        if (details == null || details.length() == 0) {
            onNoData();
        } else {
            onDetails(details, message);
        }
    }
}

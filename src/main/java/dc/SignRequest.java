package dc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A string that the backend signs for the cloud storage (the string to sign of a storage request,
 * ConnectionController.sendDcRequest); encrypted: the object's data is encoded.
 */
public class SignRequest {
    private final String m_requestString;
    private final boolean m_encrypted;

    public SignRequest(String requestString, boolean encrypted) {
        m_requestString = requestString;
        m_encrypted = encrypted;
    }

    /** As the DC request carries it: {"string", "encrypted"}. */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("string", m_requestString).put("encrypted", m_encrypted);
    }
}

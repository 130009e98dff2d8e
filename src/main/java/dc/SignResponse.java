package dc;

import org.json.JSONObject;

/** The backend's signature of one SignRequest: the signature and its expiry (s), or why it could not sign. */
public class SignResponse {
    private final String m_signature;
    private final long m_expires;
    private final String m_error;

    public SignResponse(String signature, long expires, String error) {
        m_signature = signature;
        m_expires = expires;
        m_error = error;
    }

    /** From the DC reply's {"signature", "expires", "error"}. */
    public static SignResponse fromJson(JSONObject json) {
        return new SignResponse(json.optString("signature", null), json.optLong("expires"), json.optString("error", null));
    }

    public String getSignature() {
        return m_signature;
    }

    public long getExpires() {
        return m_expires;
    }

    public String getError() {
        return m_error;
    }
}

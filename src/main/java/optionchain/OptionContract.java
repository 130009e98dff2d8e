package optionchain;

import org.json.JSONObject;

/**
 * One strike of an expiration: the strike and the conid@exchange of its call and of its put (empty where the chain has
 * none).
 */
public class OptionContract {
    private final String m_strike;
    private final String m_call;
    private final String m_put;

    public OptionContract(String strike, String call, String put) {
        m_strike = strike;
        m_call = call;
        m_put = put;
    }

    static OptionContract fromJson(JSONObject json) {
        return new OptionContract(json.optString("strike"), json.optString("call"), json.optString("put"));
    }

    public String getStrike() {
        return m_strike;
    }

    public String strike() {
        return m_strike;
    }

    /** The strike as a number (NaN when it is none). */
    public Number strikeNum() {
        try {
            return Double.valueOf(m_strike.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return Double.NaN;
        }
    }

    public String getCall() {
        return m_call;
    }

    public String getPut() {
        return m_put;
    }

    public String getCallConid() {
        return m_call;
    }

    public String getPutConid() {
        return m_put;
    }

    @Override
    public String toString() {
        return m_strike + " C " + m_call + " P " + m_put;
    }
}

package request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.marketdata.MarketDataFlags;
import app.tagging.FieldTags;
import instrument.Right;
import messages.BaseRequest;
import messages.FieldDataFactory;
import messages.FixMessage;
import utils.DelimitedVector;

/**
 * A request of the option chain ("OC"): REQUEST_TYPE names its kind, JSON_PAYLOAD holds its
 * parameters by name (nulls left out). The reply (same request id) holds an ERROR_TEXT (with
 * ERROR_CODE) on failure, else a JSON_PAYLOAD whose keys are the parameter names of the matching
 * ResponseCallback method; a leg details reply then lists its contracts, each a group of fields
 * starting at CONIDEX.
 */
public class ComboRequest extends BaseRequest {

    public static final String TYPE = "OC";

    public enum Kind {
        COMBO, LEG_DETAILS, STRIKES, INITIAL
    }

    private final Kind m_kind;
    private final JSONObject m_params = new JSONObject();

    private ComboRequest(Kind kind) {
        super(TYPE);
        m_kind = kind;
    }

    public Kind kind() {
        return m_kind;
    }

    /** Validates the combo of the legs in comboKey (a conid@exchange with legs). */
    public static ComboRequest forCombo(String comboKey, MarketDataFlags fields) {
        return new ComboRequest(Kind.COMBO).param("comboKey", comboKey).fields("fields", fields).finish(null);
    }

    /** The contracts of one expiry and right at the strikes given (null ones: all); with the quotes of fields. */
    public static ComboRequest forLegDetails(String legsAccountId, String accountId, String productType,
                                             MarketDataFlags fields, MarketDataFlags extraFields, String expiry,
                                             Right right, DelimitedVector strikes) {
        ComboRequest r = new ComboRequest(Kind.LEG_DETAILS).param("legsAccountId", legsAccountId)
                .param("accountId", accountId).param("productType", productType).fields("fields", fields)
                .fields("extraFields", extraFields).param("expiry", expiry)
                .param("right", right != null ? right.code() : null);
        return r.finish(strikes != null ? join(strikes) : null);
    }

    /** The strikes of one expiry: how many (strikes) or within how many standard deviations. */
    public static ComboRequest forStrikes(String legsAccountId, String accountId, String productType, String expiry,
                                          MarketDataFlags fields, MarketDataFlags extraFields, String strikes,
                                          String standardDeviation) {
        return new ComboRequest(Kind.STRIKES).param("legsAccountId", legsAccountId).param("accountId", accountId)
                .param("productType", productType).param("expiry", expiry).fields("fields", fields)
                .fields("extraFields", extraFields).param("strikes", strikes)
                .param("standardDeviation", standardDeviation).finish(null);
    }

    /** The chain of comboKey: its expiries, rights, strikes, exchanges and underlyings. */
    public static ComboRequest forInitial(String comboKey, String accountId, String productType, MarketDataFlags fields,
                                          MarketDataFlags extraFields, String exchange, String timePeriod,
                                          String tradingClass) {
        return new ComboRequest(Kind.INITIAL).param("comboKey", comboKey).param("accountId", accountId)
                .param("productType", productType).fields("fields", fields).fields("extraFields", extraFields)
                .param("exchange", exchange).param("timePeriod", timePeriod).param("tradingClass", tradingClass)
                .finish(null);
    }

    private ComboRequest param(String name, Object value) {
        try {
            m_params.putOpt(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(name, e);
        }
        return this;
    }

    private ComboRequest fields(String name, MarketDataFlags flags) {
        return flags != null ? param(name, MarketDataFlags.toWireString(flags)) : this;
    }

    private ComboRequest finish(String strikes) {
        param("strikeIds", strikes);
        add(FieldTags.REQUEST_TYPE.create(m_kind.name()));
        add(FieldTags.JSON_PAYLOAD.create(m_params.toString()));
        initialize();
        return this;
    }

    private static String join(DelimitedVector items) {
        StringBuilder sb = new StringBuilder();
        for (Object item : items) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /** Hands one reply of this request to the callback's method of its kind. */
    public void deliver(FixMessage reply, ResponseCallback callback) {
        String error = FieldTags.ERROR_TEXT.getString(reply.getFields());
        if (error != null) {
            Integer code = FieldTags.ERROR_CODE.get(reply.getFields());
            callback.fail(error, code != null ? code : 0);
            return;
        }
        JSONObject p;
        try {
            String payload = FieldTags.JSON_PAYLOAD.getString(reply.getFields());
            p = new JSONObject(payload != null ? payload : "{}");
        } catch (JSONException e) {
            callback.fail("bad option chain reply: " + e.getMessage(), 0);
            return;
        }
        switch (m_kind) {
            case COMBO:
                callback.onValidCombo(s(p, "conidEx"), s(p, "description"), s(p, "description3"), s(p, "description4"),
                        s(p, "extraInfo"), s(p, "comboMultiplier"));
                break;
            case LEG_DETAILS:
                callback.onLegDetailsResponse(s(p, "comboKey"), s(p, "expiry"), s(p, "strike"), s(p, "right"),
                        contracts(reply));
                break;
            case STRIKES:
                callback.onStrikesResponse(s(p, "comboKey"), s(p, "expiries"), s(p, "rights"), s(p, "callStrikes"),
                        s(p, "putStrikes"), s(p, "atmStrike"), s(p, "desc1"), s(p, "desc2"));
                break;
            default:
                callback.onInitialResponse(s(p, "comboKey"), s(p, "expiries"), s(p, "rights"), s(p, "strikeList"),
                        s(p, "regularExpiry"), s(p, "exchangeChoices"), s(p, "underlyings"), s(p, "futUnderlyings"));
        }
    }

    private static String s(JSONObject o, String key) {
        return o.isNull(key) ? null : o.optString(key);
    }

    private static SimpleContracts contracts(FixMessage reply) {
        BaseRequest all = new BaseRequest(reply.getType());
        for (Object f : reply.getRawFields()) {
            all.add(f);
        }
        SimpleContracts result = new SimpleContracts();
        List groups = new ArrayList(FieldDataFactory.subMessages(FieldTags.CONIDEX.getTag(), all));
        for (Object g : groups) {
            result.add(new SimpleContract((BaseRequest) g));
        }
        return result;
    }
}

package optionchain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.tagging.FieldTags;
import control.ConnectionController;
import messages.BaseRequest;
import messages.FixMessage;

/**
 * The option chain of an underlying (by symbol or conid@exchange) on an exchange (null: the default one). load asks the
 * backend for the expirations ("OCE"; the reply's JSON payload names the chain's exchange and lists the expirations);
 * each expiration gets a page that loads its strikes.
 */
public class OptionChainDataModel {
    private final String m_symbol;
    private final String m_conidEx;
    private final String m_secType;
    private final String m_exchange;
    private volatile List<OptionExpiration> m_expirations = Collections.emptyList();
    private volatile List<OptionChainPage> m_pages = Collections.emptyList();
    private volatile OptionExpiration m_selectedExpiry;
    private volatile String m_underlying;

    public OptionChainDataModel(String symbol, String conidEx, String secType, String exchange) {
        m_symbol = symbol;
        m_conidEx = conidEx;
        m_secType = secType;
        m_exchange = exchange;
        m_underlying = exchange;
    }

    interface ReplyReader {
        void read(JSONObject json) throws JSONException;
    }

    /** Sends the request; the reply's JSON payload goes to the reader, then the callback hears of success or failure. */
    static void send(BaseRequest request, OptionChainCallback callback, ReplyReader reader) {
        ConnectionController.getInstance().sendWithCallback(request, new handlers.HeartbeatCallback() {
            @Override
            public void onReply(FixMessage reply) {
                String payload = reply.getValue(FieldTags.JSON_PAYLOAD.getTag());
                try {
                    reader.read(new JSONObject(payload == null ? "{}" : payload));
                } catch (JSONException e) {
                    callback.onError("bad reply: " + e.getMessage());
                    return;
                }
                callback.onSuccess();
            }

            @Override
            public void onFail(String reason) {
                callback.onError(reason);
            }
        });
    }

    void addChainFields(BaseRequest request) {
        if (m_symbol != null) {
            request.add(FieldTags.SYMBOL.create(m_symbol));
        }
        if (m_conidEx != null) {
            request.add(FieldTags.CONIDEX.create(m_conidEx));
        }
        request.add(FieldTags.SEC_TYPE.create(m_secType));
        if (m_underlying != null) {
            request.add(FieldTags.EXCHANGE.create(m_underlying));
        }
    }

    /** Loads the expirations; for a roll the expiration of the rolled contract comes selected ("selected" in the reply). */
    public void load(boolean forRoll, OptionChainCallback callback) {
        BaseRequest request = new BaseRequest("OCE");
        addChainFields(request);
        send(request, callback, json -> {
            String exchange = json.optString("exchange", null);
            if (exchange != null) {
                m_underlying = exchange;
            }
            List<OptionExpiration> expirations = new ArrayList<>();
            List<OptionChainPage> pages = new ArrayList<>();
            JSONArray list = json.optJSONArray("expirations");
            for (int i = 0; list != null && i < list.length(); i++) {
                OptionExpiration expiration = OptionExpiration.fromJson(list.getJSONObject(i));
                expirations.add(expiration);
                pages.add(new OptionChainPage(this, expiration));
            }
            String selected = forRoll ? json.optString("selected", null) : null;
            m_selectedExpiry = null;
            for (OptionExpiration expiration : expirations) {
                if (expiration.getId().equals(selected)) {
                    m_selectedExpiry = expiration;
                }
            }
            m_expirations = expirations;
            m_pages = pages;
        });
    }

    public List<OptionExpiration> getExpirations() {
        return m_expirations;
    }

    public List<OptionExpiration> expirations() {
        return m_expirations;
    }

    /** One page per expiration, in the same order. */
    public List<OptionChainPage> getPages() {
        return m_pages;
    }

    public OptionExpiration getSelectedExpiry() {
        return m_selectedExpiry;
    }

    /** The exchange of the chain. */
    public String getUnderlying() {
        return m_underlying;
    }

    public String getSymbol() {
        return m_symbol;
    }
}

package optionchain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.tagging.FieldTags;
import control.ConnectionController;
import messages.BaseRequest;

/**
 * The strikes of one expiration of a chain, loaded from the backend on demand ("OCS": the underlying, exchange and
 * expiration; the reply's JSON payload holds the currency and the strikes in ascending order).
 */
public class OptionChainPage {
    private final OptionChainDataModel m_chain;
    private final OptionExpiration m_expiration;
    private volatile List<OptionContract> m_contracts;
    private volatile String m_currency;

    OptionChainPage(OptionChainDataModel chain, OptionExpiration expiration) {
        m_chain = chain;
        m_expiration = expiration;
    }

    public OptionExpiration getExpiration() {
        return m_expiration;
    }

    public String getCurrency() {
        return m_currency;
    }

    /** The strikes; null until loaded. */
    public List<OptionContract> getContracts() {
        return m_contracts;
    }

    public List<OptionContract> contractsData() {
        List<OptionContract> contracts = m_contracts;
        return contracts != null ? contracts : new ArrayList<>();
    }

    public void load(OptionChainCallback callback) {
        loadContracts(callback);
    }

    public void loadContracts(OptionChainCallback callback) {
        BaseRequest request = new BaseRequest("OCS");
        m_chain.addChainFields(request);
        request.add(FieldTags.EXPIRY.create(m_expiration.getId()));
        OptionChainDataModel.send(request, callback, json -> {
            m_currency = json.optString("currency", null);
            List<OptionContract> contracts = new ArrayList<>();
            JSONArray strikes = json.optJSONArray("strikes");
            for (int i = 0; strikes != null && i < strikes.length(); i++) {
                contracts.add(OptionContract.fromJson(strikes.getJSONObject(i)));
            }
            m_contracts = contracts;
        });
    }
}

package logic;

import app.tagging.FieldTags;

import control.ConnectionController;

import messages.BaseRequest;
import messages.FixMessage;
import messaging.HeartbeatCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import scannerdata.ScannerTypeEntry;

import utils.Logger2;

/**
 * Runs the scanner of a results table while the table shows: it asks the backend ("SS" with
 * JSON_PAYLOAD {"scanner": the type entry's definition} or {"blob": the scanner's text}) and hands
 * each reply's contracts ({"ids": [conid@exchange, ...], "sizeTitle", "priceTitle"}) to the table;
 * a reply with ERROR_TEXT shows as the table's error. The scanner stops when the table goes.
 */
public class ScannerTableHelper {

    private final ScannerTableOwner m_owner;
    private volatile Long m_requestId;
    private volatile String m_sizeTitle;
    private volatile String m_priceTitle;
    private volatile String m_selectedKey;

    public ScannerTableHelper(ScannerTableOwner owner) {
        m_owner = owner;
    }

    /** The key of the row expanded last, so that a table built again expands it again; null when none. */
    public String getSelectedKey() {
        return m_selectedKey;
    }

    public void setSelectedKey(String key) {
        m_selectedKey = key;
    }

    /** The title of the size column, as the scanner names it (null: the default). */
    public String getSizeTitle() {
        return m_sizeTitle;
    }

    /** The title of the price column, as the scanner names it (null: the default). */
    public String getPriceTitle() {
        return m_priceTitle;
    }

    /** The table shows: the scanner starts (again). */
    public void onHide() {
        stop();
        ConnectionController controller = ConnectionController.getInstance();
        if (controller == null) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            ScannerTypeEntry details = m_owner.getDetails();
            if (details != null) {
                payload.put("scanner", details.getDefinition());
            } else {
                payload.put("blob", m_owner.getDescription());
            }
        } catch (JSONException e) {
            Logger2.logError("ScannerTableHelper: bad scanner", e);
            return;
        }
        BaseRequest request = new BaseRequest("SS");
        request.add(FieldTags.JSON_PAYLOAD.create(payload.toString()));
        request.initialize();
        final Long requestId = request.getRequestId();
        m_requestId = requestId;
        controller.sendMessage(request, new HeartbeatCallback() {
            @Override
            public void onMessage(FixMessage message) {
                if (!requestId.equals(m_requestId)) {
                    return;
                }
                String error = FieldTags.ERROR_TEXT.getString(message.getFields());
                if (error != null) {
                    onFail(error);
                    return;
                }
                try {
                    JSONObject reply = new JSONObject(FieldTags.JSON_PAYLOAD.getString(message.getFields()));
                    JSONArray ids = reply.optJSONArray("ids");
                    String[] result = new String[ids != null ? ids.length() : 0];
                    for (int i = 0; i < result.length; i++) {
                        result[i] = ids.getString(i);
                    }
                    m_sizeTitle = reply.optString("sizeTitle", null);
                    m_priceTitle = reply.optString("priceTitle", null);
                    m_owner.refresh();
                    m_owner.shareData(result);
                } catch (JSONException | RuntimeException e) {
                    Logger2.logError("ScannerTableHelper: bad reply " + message, e);
                }
            }

            @Override
            public void onFail(String reason) {
                if (!requestId.equals(m_requestId)) {
                    return;
                }
                m_owner.getModel().setListState(amc.table.ListState.ERROR, reason);
            }
        });
    }

    /** The table went: the scanner stops. */
    public void onDispose() {
        stop();
    }

    private void stop() {
        Long id = m_requestId;
        m_requestId = null;
        ConnectionController controller = ConnectionController.getInstance();
        if (id != null && controller != null) {
            controller.sendFyi(String.valueOf(id));
        }
    }
}

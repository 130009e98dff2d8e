package storage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.tagging.FieldTags;
import control.ConnectionController;
import messages.BaseRequest;
import messages.FixMessage;
import messaging.HeartbeatCallback;
import utils.StringList;

/**
 * The price levels of one contract's book trader for one account. The connection fills it
 * (setRows, updateRow, fail) for the source set by the screen: a source asks the backend for its
 * book ("BT", wire in stubs/backend/WIRE.md), whose levels come under the request's id until the
 * source changes or the storage closes; the listener hears each change. A new source starts empty.
 */
public class BookTraderStorage {

    /** Bid and ask colours of the light themes (ARGB). */
    public static final int DEFAULT_BID_COLOR = 0xFF1565C0;
    public static final int DEFAULT_ASK_COLOR = 0xFFC62828;

    private final String m_name;
    private final List<BookTraderRow> m_rows = new ArrayList<>();
    private StorageListener m_listener;
    private String m_account;
    private Integer m_conid;
    private String m_exchange;
    private boolean m_closed;
    /** The running book request of the source; null: none. */
    private String m_request;
    /** Counts the sources set; a request's levels apply only while its source is current. */
    private int m_generation;

    public BookTraderStorage(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public int getDefaultBidColumn() {
        return DEFAULT_BID_COLOR;
    }

    public int getDefaultAskColumn() {
        return DEFAULT_ASK_COLOR;
    }

    public synchronized void setListener(StorageListener listener) {
        m_listener = listener;
    }

    /** Null values detach the storage from any source. */
    public void setSource(String account, Integer conid, String exchange) {
        final int generation;
        synchronized (this) {
            generation = ++m_generation;
            m_account = account;
            m_conid = conid;
            m_exchange = exchange;
            m_rows.clear();
            m_closed = false;
        }
        endRequest();
        notifyListener(null, true, true, -1, false);
        ConnectionController controller = ConnectionController.getInstance();
        if (account != null && conid != null && controller != null) {
            BaseRequest request = new BaseRequest("BT");
            request.add(FieldTags.ACCOUNT.create(account));
            request.add(FieldTags.CONIDEX.create(exchange == null ? conid.toString() : conid + "@" + exchange));
            String id = controller.sendMessage(request, new HeartbeatCallback() {
                @Override
                public void onMessage(FixMessage message) {
                    if (!isCurrent(generation)) {
                        return;
                    }
                    String error = FieldTags.ERROR_TEXT.getString(message.getFields());
                    if (error != null) {
                        fail(error);
                        return;
                    }
                    try {
                        setRows(levels(new JSONObject(FieldTags.JSON_PAYLOAD.getString(message.getFields())).getJSONArray("levels")));
                    } catch (JSONException | RuntimeException e) {
                        fail("bad book: " + e.getMessage());
                    }
                }

                @Override
                public void onFail(String reason) {
                    if (isCurrent(generation)) {
                        fail(reason);
                    }
                }
            });
            synchronized (this) {
                if (isCurrent(generation)) {
                    m_request = id;
                }
            }
        }
    }

    /** Whether the source of the given generation is still the current one. */
    private synchronized boolean isCurrent(int generation) {
        return m_generation == generation;
    }

    /** The rows of the book's levels: {"price", "bidSize", "askSize", "buyOrders": [ids], "sellOrders": [ids], "focused"}. */
    private static List<BookTraderRow> levels(JSONArray levels) throws JSONException {
        List<BookTraderRow> rows = new ArrayList<>();
        for (int i = 0; i < levels.length(); i++) {
            JSONObject level = levels.getJSONObject(i);
            BookTraderRow row = new BookTraderRow(level.getString("price"), orders(level.optJSONArray("buyOrders")),
                    orders(level.optJSONArray("sellOrders")), null, null, level.optBoolean("focused"));
            row.setBidSize(level.optString("bidSize", null));
            row.setAskSize(level.optString("askSize", null));
            rows.add(row);
        }
        return rows;
    }

    /** The ids of a side's orders at a level; null: none. */
    private static StringList orders(JSONArray ids) throws JSONException {
        if (ids == null || ids.length() == 0) {
            return null;
        }
        StringList orders = new StringList();
        for (int i = 0; i < ids.length(); i++) {
            orders.add(ids.getString(i));
        }
        return orders;
    }

    /** Ends the running book request: its levels stop coming. */
    private void endRequest() {
        String id;
        synchronized (this) {
            id = m_request;
            m_request = null;
        }
        ConnectionController controller = ConnectionController.getInstance();
        if (id != null && controller != null) {
            controller.sendFyi(id);
        }
    }

    public synchronized String getAccount() {
        return m_account;
    }

    public synchronized Integer getConid() {
        return m_conid;
    }

    public synchronized String getExchange() {
        return m_exchange;
    }

    public synchronized int getRowCount() {
        return m_rows.size();
    }

    /** Null for an index out of range. */
    public synchronized BookTraderRow getRow(int index) {
        return index >= 0 && index < m_rows.size() ? m_rows.get(index) : null;
    }

    /** All levels arrived anew; the first focused one is kept in view. */
    public void setRows(List<BookTraderRow> rows) {
        int focused = -1;
        synchronized (this) {
            if (m_closed) {
                return;
            }
            m_rows.clear();
            m_rows.addAll(rows);
            for (int i = 0; i < m_rows.size() && focused < 0; i++) {
                if (m_rows.get(i).isFocused()) {
                    focused = i;
                }
            }
        }
        notifyListener(null, true, false, focused, !rows.isEmpty());
    }

    /** One level changed; an index out of range is ignored. */
    public void updateRow(int index, BookTraderRow row) {
        synchronized (this) {
            if (m_closed || index < 0 || index >= m_rows.size()) {
                return;
            }
            m_rows.set(index, row);
        }
        notifyListener(new int[]{index}, false, false, row.isFocused() ? index : -1, true);
    }

    public void fail(String error) {
        StorageListener listener;
        synchronized (this) {
            listener = m_closed ? null : m_listener;
        }
        if (listener != null) {
            listener.onFail(error);
        }
    }

    /** No more updates reach a closed storage. */
    public void close() {
        synchronized (this) {
            m_closed = true;
            m_rows.clear();
        }
        endRequest();
    }

    private void notifyListener(int[] indices, boolean reset, boolean clearSelection, int focused, boolean hasRows) {
        StorageListener listener;
        synchronized (this) {
            listener = m_closed ? null : m_listener;
        }
        if (listener != null) {
            listener.onUpdate(indices == null ? new int[0] : indices, reset, clearSelection, focused, hasRows);
        }
    }
}

package fyi;

import app.tagging.FieldTags;

import callbacks.DisclaimerCallback;

import control.ConnectionController;

import feature.fyi.lib.model.FYINotification;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import messages.BaseRequest;
import messages.FixMessage;
import messaging.HeartbeatCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger2;

/**
 * The FYI notifications of the user and their settings, as the backend keeps them. Each request
 * is an "FY" message whose JSON_PAYLOAD names its "op" (with the device type and the push id of
 * the device): "list" (a page: "offset", "size"; reply {"items": [notifications], "more", "unread"}),
 * "active" and "all" (the user's and every offered configuration; reply {"items": [FyiItem json]}),
 * "save" ({"items"}), "push" ({"token", "enabled"}), "disclaimer" ({"id"}: marks it read) and
 * "subscribe" ({"id"}: the replies then carry new notifications, {"items", "logIds"}), "details" ({"id"}: reply
 * {"disclaimer", "html"}, the texts of a notification). A reply
 * with ERROR_TEXT failed. While FYI is off nothing is asked and each request fails at once.
 */
public class FyiDataService {

    private final int m_deviceType;
    private final int m_pageSize;
    private final List<FyiListener> m_listeners = new CopyOnWriteArrayList<>();
    private final Map<String, FYINotification> m_notifications = new LinkedHashMap<>();
    private volatile String m_pushId = "-1";
    private volatile boolean m_enabled = true;
    private volatile boolean m_more = true;
    private volatile Object m_introController;

    public FyiDataService(int deviceType, int pageSize) {
        m_deviceType = deviceType;
        m_pageSize = pageSize;
    }

    /** The device's push id that requests carry ("-1": no push to this device). */
    public void setPushId(String pushId) {
        m_pushId = pushId;
    }

    public void setFyiEnabled(boolean enabled) {
        m_enabled = enabled;
    }

    public void setIntroController(Object controller) {
        m_introController = controller;
    }

    public Object getIntroController() {
        return m_introController;
    }

    public void addListener(FyiListener listener) {
        if (!m_listeners.contains(listener)) {
            m_listeners.add(listener);
        }
    }

    public void removeListener(FyiListener listener) {
        m_listeners.remove(listener);
    }

    /** Drops the loaded notifications (logout); the listeners hear of it. */
    public void clear() {
        synchronized (m_notifications) {
            m_notifications.clear();
        }
        m_more = true;
        for (FyiListener l : m_listeners) {
            l.onCleared();
        }
    }

    /** The first page of notifications, which the listener and the service's listeners get. */
    public void requestFyiList(ActiveConfigListener listener) {
        synchronized (m_notifications) {
            m_notifications.clear();
        }
        m_more = true;
        requestPage(0, listener);
    }

    /** More pages follow the loaded ones. */
    public boolean canLoadMore() {
        return m_enabled && m_more;
    }

    /** The next page, for the service's listeners. */
    public void loadMore() {
        int offset;
        synchronized (m_notifications) {
            offset = m_notifications.size();
        }
        requestPage(offset, null);
    }

    private void requestPage(int offset, final ActiveConfigListener listener) {
        JSONObject o = new JSONObject();
        try {
            o.put("offset", offset).put("size", m_pageSize);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        send("list", o, new Reply(listener) {
            @Override
            void onReply(int id, JSONObject reply) throws JSONException {
                List page = notifications(reply);
                m_more = reply.optBoolean("more", page.size() >= m_pageSize);
                for (FyiListener l : m_listeners) {
                    l.onNotificationsLoaded(page);
                    if (reply.has("unread")) {
                        l.onCountChanged(reply.getInt("unread"));
                    }
                }
                if (listener != null) {
                    listener.onResult(id, page);
                    listener.onComplete(id);
                }
            }
        });
    }

    /** New notifications of the kind of the given one come to the listeners as they arrive. */
    public void subscribeFyi(FYINotification notification) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", notification != null ? notification.getId() : null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        send("subscribe", o, new Reply(null) {
            @Override
            void onReply(int id, JSONObject reply) throws JSONException {
                List logIds = new ArrayList();
                JSONArray ids = reply.optJSONArray("logIds");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    logIds.add(ids.getString(i));
                }
                for (Object n : notifications(reply)) {
                    for (FyiListener l : m_listeners) {
                        l.onNotificationReceived((FYINotification) n, logIds);
                    }
                }
            }
        });
    }

    /** Keeps the changed notification (e.g. now read) in place of the loaded one. */
    public void updateRecord(FYINotification notification) {
        if (notification != null) {
            synchronized (m_notifications) {
                m_notifications.put(notification.getId(), notification);
            }
        }
    }

    /** The user's configuration (FyiItem list). */
    public void requestActiveConfig(ActiveConfigListener listener) {
        requestConfig("active", listener);
    }

    public void requestActiveConfiguration(ActiveConfigListener listener) {
        requestActiveConfig(listener);
    }

    /** The user's configuration, for the settings the caller looks up in it. */
    public void requestSettings(FyiCallback callback) {
        requestActiveConfig(callback);
    }

    /** Every configuration the backend offers. */
    public void requestAllConfiguration(AllConfigListener listener) {
        requestConfig("all", listener);
    }

    private void requestConfig(String op, final ActiveConfigListener listener) {
        send(op, new JSONObject(), new Reply(listener) {
            @Override
            void onReply(int id, JSONObject reply) throws JSONException {
                List items = new ArrayList();
                JSONArray array = reply.optJSONArray("items");
                for (int i = 0; array != null && i < array.length(); i++) {
                    items.add(FyiItem.fromJson(array.getJSONObject(i)));
                }
                listener.onResult(id, items);
                listener.onComplete(id);
            }
        });
    }

    /** Saves the user's configuration (FyiItem list). */
    public void saveConfiguration(List items, DisclaimerCallback callback) {
        JSONObject o = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (Object item : items) {
                array.put(((FyiItem) item).toJson());
            }
            o.put("items", array);
        } catch (JSONException e) {
            callback.onError(e.getMessage());
            return;
        }
        send("save", o, done(callback));
    }

    /** Sends whether notifications are pushed to the device with the token (the push switch was oldPushChecked). */
    public void savePushSettings(String token, boolean oldPushChecked, DisclaimerCallback callback) {
        JSONObject o = new JSONObject();
        try {
            o.putOpt("token", token).put("enabled", oldPushChecked);
        } catch (JSONException e) {
            callback.onError(e.getMessage());
            return;
        }
        send("push", o, done(callback));
    }

    /**
     * The texts of a notification that the list loads when asked: its disclaimer and its extended (HTML) text; the
     * listener gets them as the two items of its result, empty when the notification has none.
     */
    public void requestDetails(String fyiId, final ActiveConfigListener listener) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", fyiId);
        } catch (JSONException e) {
            listener.onError(e.getMessage());
            return;
        }
        send("details", o, new Reply(listener) {
            @Override
            void onReply(int id, JSONObject reply) {
                List texts = new ArrayList();
                texts.add(reply.optString("disclaimer", ""));
                texts.add(reply.optString("html", ""));
                listener.onResult(id, texts);
                listener.onComplete(id);
            }
        });
    }

    /** Marks the disclaimer read for the user. */
    public void markDisclaimerRead(DisclaimerId id, DisclaimerCallback callback) {
        JSONObject o = new JSONObject();
        try {
            o.put("id", id != null ? id.getCode() : null);
        } catch (JSONException e) {
            callback.onError(e.getMessage());
            return;
        }
        send("disclaimer", o, done(callback));
    }

    private Reply done(final DisclaimerCallback callback) {
        return new Reply(callback) {
            @Override
            void onReply(int id, JSONObject reply) {
                callback.onSuccess(id);
                callback.onComplete(reply.optInt("code", 0));
            }
        };
    }

    private List notifications(JSONObject reply) throws JSONException {
        List result = new ArrayList();
        JSONArray array = reply.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            FYINotification n = FYINotification.fromJson(array.getJSONObject(i));
            synchronized (m_notifications) {
                m_notifications.put(n.getId(), n);
            }
            result.add(n);
        }
        return result;
    }

    private void send(String op, JSONObject payload, Reply reply) {
        ConnectionController controller = ConnectionController.getInstance();
        if (!m_enabled || controller == null) {
            reply.onFail(!m_enabled ? "FYI is off" : "not connected");
            return;
        }
        try {
            payload.put("op", op).put("device", m_deviceType).put("pushId", m_pushId);
        } catch (JSONException e) {
            reply.onFail(e.getMessage());
            return;
        }
        BaseRequest request = new BaseRequest("FY");
        request.add(FieldTags.JSON_PAYLOAD.create(payload.toString()));
        request.initialize();
        reply.id = request.getRequestId().intValue();
        controller.sendMessage(request, reply);
    }

    /** The configuration of the kind code in the list (FyiItem items), or null. */
    public static FyiItem findByCode(List items, String code) {
        if (items != null) {
            for (Object o : items) {
                FyiItem item = (FyiItem) o;
                if (item.getType() != null && item.getType().getCode().equals(code)) {
                    return item;
                }
            }
        }
        return null;
    }

    public static FyiItem findByType(List items, String code) {
        return findByCode(items, code);
    }

    /**
     * Adds to target each configuration of source whose kind target lacks (so both lists then
     * hold every kind).
     */
    public static void mergeConfigurations(List target, List source) {
        if (target == null || source == null) {
            return;
        }
        for (Iterator it = source.iterator(); it.hasNext(); ) {
            FyiItem item = (FyiItem) it.next();
            if (findByCode(target, item.getType().getCode()) == null) {
                target.add(item);
            }
        }
    }

    private abstract static class Reply implements HeartbeatCallback {
        final DisclaimerCallback target;
        int id;

        Reply(DisclaimerCallback target) {
            this.target = target;
        }

        abstract void onReply(int id, JSONObject reply) throws JSONException;

        @Override
        public void onMessage(FixMessage message) {
            String error = FieldTags.ERROR_TEXT.getString(message.getFields());
            if (error != null) {
                onFail(error);
                return;
            }
            try {
                String payload = FieldTags.JSON_PAYLOAD.getString(message.getFields());
                onReply(id, payload != null ? new JSONObject(payload) : new JSONObject());
            } catch (JSONException e) {
                Logger2.logError("FyiDataService: bad reply " + message, e);
                onFail("bad reply");
            }
        }

        @Override
        public void onFail(String reason) {
            if (target instanceof ActiveConfigListener) {
                ((ActiveConfigListener) target).onFailure(id);
            }
            if (target != null) {
                target.onError(reason);
            }
        }
    }
}

package com.ibpush.service;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.connection.connect.ConnectLogic;
import com.connection.connect.Connection;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ConnectionType;
import com.connection.connect.DisconnectError;

import app.tagging.FieldTags;
import messages.BaseRequest;
import messages.FixMessage;

/**
 * The push channel: its own connection to the push server (the host of getConnectionLogic), on
 * which the device registers with its SST token and then receives notifications.
 * <p>
 * Messages (format of messages.FixMessage): out "PR" register (FARM_ID, TOKEN_INFO the SST token
 * in Base64, KEY the composite key, MAC_ADDRESS the device id, DEVICE_STATS, FARM_ID once more for
 * each stored farm after the first); in "PA" registered, "PF" the farms to keep (FARM_ID each),
 * "PM" a notification (JSON_PAYLOAD), "PE" refused (ERROR_CODE, ERROR_TEXT; code
 * {@link #NO_SUCH_FARM} means the farm is gone).
 */
public abstract class BasePushConnectionHandler implements PushService, Connection.Listener {
    public static final int NO_SUCH_FARM = 404;
    public static final String LOG_TAG = "PushConnectionHandler:";
    private static volatile BasePushConnectionHandler s_current;

    /** How long the channel waits after the server reported that the farm is gone. */
    public long suppressIntervalMillis = TimeUnit.HOURS.toMillis(12);

    private final Context context;
    private final Map<String, String> values = new ConcurrentHashMap<String, String>();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "IbPush");
        t.setDaemon(true);
        return t;
    });
    private volatile Connection connection;
    private volatile boolean stopped;
    private ScheduledFuture pending;

    public BasePushConnectionHandler(Context ctx) {
        context = ctx;
        s_current = this;
    }

    /** The handler made last, which the scheduled job starts. */
    public static BasePushConnectionHandler current() {
        return s_current;
    }

    public Context getContext() {
        return context;
    }

    /** A value of the channel's state for the debug screens: "state", "farm", "lastError", "lastEvent". */
    public String getValue(String key) {
        return values.get(key);
    }

    public boolean isConnected() {
        Connection c = connection;
        return c != null && c.isConnected();
    }

    @Override
    public void handleEvent(PushEvent event) {
        values.put("lastEvent", String.valueOf(event));
        switch (event) {
            case START:
                if (!isConnected()) {
                    connect();
                }
                break;
            case RECONNECT:
                reconnectIn(0L);
                break;
            default:
                stop();
        }
    }

    /** Connects and registers in the background. */
    public void connect() {
        stopped = false;
        executor.execute(this::doConnect);
    }

    /** Drops the connection and connects again after the delay. */
    public synchronized void reconnectIn(long delayMillis) {
        closeConnection();
        stopped = false;
        cancelPending();
        pending = executor.schedule(this::doConnect, delayMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void stop() {
        stopped = true;
        cancelPending();
        closeConnection();
        values.put("state", "stopped");
    }

    private void cancelPending() {
        if (pending != null) {
            pending.cancel(false);
            pending = null;
        }
    }

    private void closeConnection() {
        Connection c = connection;
        connection = null;
        if (c != null) {
            c.close();
        }
    }

    /**
     * Registers unless connecting is suspended (then onNoSuchFarmTimeout comes when the time is
     * over) or there is no SST token to register with.
     */
    public void doConnect() {
        if (stopped || isConnected()) {
            return;
        }
        initialize();
        PushConnectParams p = createPushRegistration();
        long wait = p.suppressTime - System.currentTimeMillis();
        if (p.suppressTime > 0 && wait > 0) {
            logEvent("connect suspended for " + wait + "ms", true);
            synchronized (this) {
                cancelPending();
                pending = executor.schedule(this::onNoSuchFarmTimeout, wait, TimeUnit.MILLISECONDS);
            }
            return;
        }
        if (p.sstToken == null || p.sstToken.getTokenBytes().isEmpty()) {
            logEvent("connect: no SST token", true);
            values.put("state", "no token");
            return;
        }
        String hostPort = getConnectionLogic().currentHost(ConnectionType.PAID);
        Connection c = new Connection(ConnectionParams.forHostPort(p.farm, hostPort), this);
        try {
            c.open();
        } catch (IOException e) {
            onDisconnected(new DisconnectError("connect", hostPort + ": " + e, true));
            return;
        }
        synchronized (this) {
            if (stopped) {
                c.close();
                return;
            }
            connection = c;
        }
        values.put("state", "connected");
        values.put("farm", String.valueOf(p.farm));
        c.send(registration(p, getStoredFarms()));
    }

    public static BaseRequest registration(PushConnectParams p, List farms) {
        BaseRequest r = new BaseRequest("PR");
        r.add(FieldTags.FARM_ID.of(p.farm));
        r.add(FieldTags.TOKEN_INFO.of(Base64.encodeToString(p.sstToken.getTokenBytes().getBytes(), Base64.NO_WRAP)));
        r.add(FieldTags.KEY.of(p.compositeKey));
        r.add(FieldTags.MAC_ADDRESS.of(p.deviceId));
        r.add(FieldTags.DEVICE_STATS.of(p.deviceStats));
        for (Object farm : farms == null ? java.util.Collections.emptyList() : farms) {
            if (!String.valueOf(farm).equals(p.farm)) {
                r.add(FieldTags.FARM_ID.of(farm));
            }
        }
        return r;
    }

    @Override
    public void onMessage(FixMessage message) {
        String type = message.getType();
        if ("PA".equals(type)) {
            values.put("state", "registered");
            onAuthCompleted();
        } else if ("PF".equals(type)) {
            storeFarmList(FieldTags.FARM_ID.texts(message.getFields()));
        } else if ("PM".equals(type)) {
            onPushMessage(FieldTags.JSON_PAYLOAD.getString(message.getFields()));
        } else if ("PE".equals(type)) {
            String text = FieldTags.ERROR_TEXT.getString(message.getFields());
            values.put("lastError", String.valueOf(text));
            if (FieldTags.ERROR_CODE.getInt(message.getFields()) == NO_SUCH_FARM) {
                onNoSuchFarm();
            } else {
                onAuthError(text);
            }
        }
    }

    /** Unless stopped, the connection is tried again after the retry delay. */
    @Override
    public void onDisconnected(DisconnectError error) {
        connection = null;
        values.put("state", "disconnected");
        values.put("lastError", String.valueOf(error));
        onDisconnect(String.valueOf(error));
        if (!stopped && getConnectionLogic().isAutoConnect()) {
            reconnectIn(getConnectionLogic().getRetryDelay());
        }
    }

    public void logEvent(String text, boolean important) {
        PushJobSchedulerService.log(text, important, LOG_TAG);
    }

    public abstract void initialize();

    public abstract void storeFarmList(List farms);

    public abstract ConnectLogic getConnectionLogic();

    /** The job service that PushJobSchedulerService schedules. */
    public abstract Class getServiceClass();

    public abstract void onNoSuchFarm();

    public abstract void onNoSuchFarmTimeout();

    public abstract void onAuthError(String txt);

    public abstract void onAuthCompleted();

    public abstract void onDisconnect(String msg);

    public abstract PushConnectParams createPushRegistration();

    public abstract void onPushMessage(String json);

    public abstract List getStoredFarms();
}

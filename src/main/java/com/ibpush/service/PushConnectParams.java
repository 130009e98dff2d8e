/*
 * Carries what BasePushConnectionHandler.doConnect and registration read. Each fluent setter
 * assigns one public field and returns this same object, so a caller can chain the values into one
 * expression; the fields stay public and can also be set directly.
 */
package com.ibpush.service;

import java.text.SimpleDateFormat;
import java.util.Locale;

import com.connection.auth2.TokenData;

/**
 * What the push channel registers with: the farm, the SST token of the device, its ids and
 * statistics, and the time before which it must not connect (0: none).
 */
public class PushConnectParams {
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public String farm;
    public TokenData sstToken;
    public String compositeKey;
    public String deviceId;
    public String deviceStats;
    /**
     * Compared with System.currentTimeMillis() in doConnect, so it is in epoch milliseconds. With
     * a value 5000 ms ahead of now, doConnect schedules onNoSuchFarmTimeout in 5000 ms; 0 or a
     * past time connects at once.
     */
    public long suppressTime;

    public PushConnectParams farm(String farm) {
        this.farm = farm;
        return this;
    }

    public PushConnectParams sstToken(TokenData sstToken) {
        this.sstToken = sstToken;
        return this;
    }

    public PushConnectParams compositeKey(String compositeKey) {
        this.compositeKey = compositeKey;
        return this;
    }

    public PushConnectParams deviceId(String deviceId) {
        this.deviceId = deviceId;
        return this;
    }

    public PushConnectParams deviceStats(String deviceStats) {
        this.deviceStats = deviceStats;
        return this;
    }

    public PushConnectParams suppressTime(long suppressTime) {
        this.suppressTime = suppressTime;
        return this;
    }

    @Override
    public String toString() {
        // Shows only whether a token is present, never its bytes.
        return "PushConnectParams[farm=" + farm + " device=" + deviceId + " sst=" + (sstToken != null) + " suppress=" + suppressTime + "]";
    }
}

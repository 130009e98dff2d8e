/*
 * Keeps the parsed CQE service list in memory and in AppConfig as JSON together with its save
 * time, and treats it as expired one day after saving. The lazily created singleton loads any
 * stored copy in its constructor. ServicesResponseCallback calls store with each fresh server
 * response, and CqeManager reads getServices, which returns null once the list is expired or
 * empty. clear drops both the in-memory and the stored copy.
 */
package cqe;

import atws.shared.persistent.AppConfig;

import text.Logger;
import text.StringUtils;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import utils.Logger2;
import utils.NamedLogger;

/**
 * Stores {@link ServiceDescriptor} for later use in {@link CqeManager}
 */
public class CqeCacheManager {

    public static CqeCacheManager instance;
    /**
     * Age limit for both the in-memory and the stored list, 86,400,000 ms; a list saved at time T
     * is returned until T plus 24 hours and is null from then on.
     */
    public static long cacheTtlMillis = TimeUnit.DAYS.toMillis(1);

    public final Logger defaultLogger = new NamedLogger("CQECacheManager");
    public Logger customLogger = null;
    public Set services;
    /**
     * Save time in epoch millis. 0 means nothing is loaded, and it always fails the age check in
     * getServices.
     */
    public long timestamp = 0;

    public static synchronized CqeCacheManager getInstance() {
        if (instance == null) {
            instance = new CqeCacheManager();
        }
        return instance;
    }

    public void clear() {
        getLogger().debug("cleanup");
        this.services = null;
        this.timestamp = 0;
        // The stored copy is removed as well, so a later loadFromStorage finds nothing to restore.
        AppConfig.INSTANCE.setCqeCache(null);
    }

    public CqeCacheManager() {
        loadFromStorage();
    }

    public void setLogger(Logger logger) {
        this.customLogger = logger;
    }

    public Set getServices() {
        // Gives a read-only view only while the list is fresh and non-empty, and null otherwise
        // rather than an empty set; callers check for emptiness before using it.
        if ((System.currentTimeMillis() - timestamp) < cacheTtlMillis && !Logger2.isEmpty(services)) {
            return Collections.unmodifiableSet(services);
        }
        return null;
    }

    public final void loadFromStorage() {
        final String cachedData = AppConfig.INSTANCE.getCqeCache();
        getLogger().debug("loadCachedData cachedData: " + cachedData);
        if (!StringUtils.isEmpty(cachedData)) {
            JSONObject cache;
            try {
                cache = new JSONObject(cachedData);
                final long cacheTimeStamp = cache.getLong("timestamp");
                // Stored data older than the age limit is ignored and the fields keep their
                // current values; a JSON error leaves them unchanged too.
                if ((System.currentTimeMillis() - cacheTimeStamp) < cacheTtlMillis) {
                    JSONObject data = cache.getJSONObject("data");
                    services = ServiceDescriptor.parseArray(data);
                    // Keeps the stored save time rather than now, so the age limit still counts
                    // from the original save and is not extended by a restart.
                    this.timestamp = cacheTimeStamp;
                    getLogger().debug("loadCachedData success");
                }
            } catch (JSONException e) {
                getLogger().err("loadCachedData. Can't load cache. Error: " + e.getMessage());
            }
        }
    }

    public Logger getLogger() {
        return customLogger != null ? customLogger : defaultLogger;
    }

    public void store(final String data) throws JSONException {
        // Parsing runs before save, so malformed data throws before anything changes, leaving the
        // previous list and the stored copy in place.
        services = ServiceDescriptor.parse(data);
        save(data);
    }

    public final void save(String data) throws JSONException {
        timestamp = System.currentTimeMillis();
        JSONObject cache = new JSONObject();
        // Stored layout is an object with timestamp and data keys, the same keys loadFromStorage
        // reads back; data holds the raw services JSON, not the parsed set.
        cache.put("timestamp", timestamp);
        cache.put("data", new JSONObject(data));
        String cacheJsonString = cache.toString(2);
        getLogger().debug("serialize JSON data\n" + cacheJsonString);
        AppConfig.INSTANCE.setCqeCache(cacheJsonString);
    }
}

/*
 * Contract for the app's main persistent store, extending AppStateStore with settings by key,
 * flags, scroll state, a stored version, SSL statuses by host, data availability lookups and
 * separate demo, live, current and read-only token storages. Callers change values through the put
 * and remove methods and persist them with commit, save, saveAsync or flushPending.
 */
package atws.shared.persistent;

import atws.shared.app.MiscUrlsChecker;
import atws.shared.ui.ScrollablePricePanel;

import java.util.Map;

public interface AppPersistentStore extends AppStateStore 
{

    void setScrollState(ScrollablePricePanel.ScrollState state);
    ScrollablePricePanel.ScrollState getScrollState();
    void commit();
    void resetVersion();
    boolean isEnabledFor(String featureName);
    void refresh();
    void remove(String arg0);
    String getLastLogin();
    void putString(String key, String value);
    String getString(String key);
    ReadOnlyTokenStorage getReadOnlyTokenStorage();
    void setVersion(int version);
    void updateSslStatus(long timestamp, String name, MiscUrlsChecker.SslStatus status);
    int getVersion();
    boolean hasReadOnlyUser();
    boolean hasKey(String key);
    void removeSetting(String key);
    void putFlag(String arg0, String arg1, boolean arg2);
    Map loadCloseAllPositions();
    void putAll(Map urls);
    void flushPending();
    SslStatusStorage.SslStatusItem findSslStatus(String name);
    /** The stored SSL statuses by host name. */
    Map getSslStatuses();
    boolean isMatch(String arg0, String arg1);
    DataAvailabilityItem getDataAvailability(String arg0, String arg1);
    /**
     * Redeclaring save() here makes it abstract again for this interface, so implementers must
     * supply it instead of inheriting the AppStateStore default that calls flush.
     */
    void save();
    void saveAsync();
    String getUpgradeState();
    TokenStorage getDemoTokenStorage();
    TokenStorage getLiveTokenStorage();
    TokenStorage getTokenStorage();
    void removeKey(String key);

    void clearAll();
    /** Forgets the permanent (read-only access) key. */
    void clearPermanentData();
    /** Forgets the read-only access: its key, user name and login switch. */
    void clearReadOnlyData();
    PreferencesWrapper getPrefs();
}

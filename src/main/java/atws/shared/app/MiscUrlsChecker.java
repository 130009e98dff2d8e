/*
 * Decides whether the connection host's SSL status needs another check and, if so, runs that check
 * through MiscUrlService or the misc-URL updater, then records the answer. Both check entry points
 * build connection params for the host and ask isCheckSkipped whether a stored check is recent
 * enough. If it is not, they hand a MiscUrlCallback to the service. The callback turns the
 * response into an SslStatus, stores it with a timestamp, puts the response entries into the
 * shared persistent store, then runs any pendingCallback and finally the caller's continuation.
 * The static checkInProgress and pendingCallback fields are shared by all checks.
 */
package atws.shared.app;

import com.connection.connect.BaseConnectLogic;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ConnectionType;

import java.util.Map;

import atws.shared.persistent.AppConfig;
import atws.shared.persistent.AppPersistentStore;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.SslStatusStorage;

import control.ConnectionController;

import vb.MessageHolder;

import miscurls.MiscUrlService;

import app.navigation.NavigationHub;

import text.HostPort;
import text.StringUtils;

import utils.Logger2;
import utils.MacAddressProvider;

public abstract class MiscUrlsChecker {

    /**
     * Callback for one check: onSuccess runs only while no check is marked in progress, and
     * onFailure runs on timeout.
     */
    public static class MiscUrlCallback implements MiscUrlService.Callback {

        public final String hostPort;
        public final Runnable onSuccess;
        public final Runnable onFailure;

        public MiscUrlCallback(String hostPort, Runnable checkInternetQualityNow, Runnable onFailure, AppEventsBase appEvents) {
            this.hostPort = hostPort;
            this.onSuccess = checkInternetQualityNow;
            this.onFailure = onFailure;
        }

        public MiscUrlCallback(String hostPort, Runnable checkInternetQualityNow, Runnable onFailure) {
            this(hostPort, checkInternetQualityNow, onFailure, null);
        }

        @Override
        public void onDone() {
            logSslStatus("DONE " + hostPort);
            // Completion without an SSL answer still runs the success action when no check is in
            // progress.
            if (!isCheckInProgress()) {
                runIfNotNull(onSuccess);
            }
        }

        @Override
        public void onSslResponse(Map params) {
            // A value of "1" under the SSL property maps to ENABLED, and any other value or a
            // missing key maps to DISABLED; UNKNOWN never comes from here because the boxed
            // argument is never null.
            final SslStatus sslStatus = SslStatus.fromBoolean("1".equals(params.get(SSL_CUSTOM_PROPERTY_NAME)));
            logInfo("SSL status:" + sslStatus + " :" + params);
            onSslStatus(hostPort, sslStatus);
            getStore().putAll(params);
            // pendingCallback runs on every SSL response and is not cleared here.
            if (pendingCallback != null) {
                pendingCallback.run();
            }
            if (!isCheckInProgress()) {
                runIfNotNull(onSuccess);
            }
        }

        @Override
        public void onTimeout() {
            if (onFailure != null) {
                onFailure.run();
            }
        }
    }

    /**
     * Key read from the response map; checkConmanSslForHost also requests it as one of the misc
     * URLs.
     */
    private static final String SSL_CUSTOM_PROPERTY_NAME = "nossl";

    /**
     * Set from outside; every MiscUrlCallback.onSslResponse runs it when it is not null.
     */
    public static Runnable pendingCallback;
    /**
     * Both check entry points reset it to false; while it is true, MiscUrlCallback skips its
     * success action.
     */
    public static boolean checkInProgress = false;

    public static boolean isCheckInProgress() {
        return checkInProgress;
    }

    public static void logInfo(String msg) {
        logMiscUrl(msg);
    }

    public static AppPersistentStore getStore() {
        return getPersistentStoreInstance();
    }

    public static void runIfNotNull(Runnable checkInternetQualityNow) {
        if (checkInternetQualityNow != null) {
            checkInternetQualityNow.run();
        }
    }

    public static AppConfig getPersistentSettings() {
        return AppConfig.instance;
    }

    public static void logError(String msg, Exception e) {
        Logger2.err("AMiscUrls: " + msg, e);
    }

    /**
     * Resets checkInProgress, then tests the host against the timestamp of its stored SSL status
     * entry. The continuation is passed as both the success and the failure action, and it also
     * runs when the check is skipped or the service throws.
     */
    public static void checkConmanSslWithParams(String hostPort, boolean force, final Runnable checkInternetQualityNow) {
        logMiscUrl("checkConmanSSL() anotherHostPort=" + hostPort);
        checkInProgress = false;
        final ConnectionParams connParams = lookupConnectionParams(hostPort);
        final String forCheck = connParams.getHost();

        // without a stored entry there is no last check time
        final SslStatusStorage.SslStatusItem latestEntry = getPersistentStoreInstance().findSslStatus(forCheck);
        Long lastCheck = null;
        if (latestEntry != null) {
            lastCheck = latestEntry.getTimestamp();
        }
        if (isCheckSkipped(forCheck, force, lastCheck)) {
            runIfNotNull(checkInternetQualityNow);
            return;
        }
        MiscUrlCallback mCallback = new MiscUrlCallback(forCheck, checkInternetQualityNow, checkInternetQualityNow);
        try {
            MiscUrlService.getInstance().checkSsl(connParams, mCallback);
        } catch (Exception e) {
            logError("Exception during MiscUrl check", e);
            runIfNotNull(checkInternetQualityNow);
        }
    }

    /**
     * Like checkConmanSslWithParams, but it takes the misc-URL update time from AppConfig as the
     * last check and fetches the listed misc URLs together with the SSL property. On timeout it
     * falls back to checkConmanSsl for the same host and force flag, which runs the direct SSL
     * check.
     */
    public static void checkConmanSslForHost(String hostPort, boolean force, final Runnable checkInternetQualityNow) {
        logMiscUrl("checkConmanSSL() anotherHostPort=" + hostPort);
        checkInProgress = false;
        final ConnectionParams connParams = lookupConnectionParams(hostPort);
        final String forCheck = connParams.getHost();
        if (isCheckSkipped(forCheck, force, AppConfig.instance.getMiscUrlsUpdateTime())) {
            runIfNotNull(checkInternetQualityNow);
            return;
        }
        MiscUrlCallback mCallback = new MiscUrlCallback(forCheck, checkInternetQualityNow,
                () -> checkConmanSsl(hostPort, force, checkInternetQualityNow), null);
        try {
            MiscUrlsUpdater.updateMiscUrls(mCallback, "whyib", "sign_up", "pass_reset", "pass_reset_dir",
                    "promo", "faq_tag", "demo", "log_upload", "continue_application",
                    "ibroker_auth", SSL_CUSTOM_PROPERTY_NAME);
        } catch (Exception e) {
            logError("Exception during MiscUrl check", e);
            runIfNotNull(checkInternetQualityNow);
        }
    }

    public static void setCheckInProgress(boolean checkInProgress) {
        MiscUrlsChecker.checkInProgress = checkInProgress;
    }

    public static AppPersistentStore getPersistentStoreInstance() {
        return SharedPersistentStorage.getInstance();
    }

    /**
     * Runs only when MacAddressProvider reports secure. Feeds the holder straight into a callback
     * for the main connection host, as if the service had answered, with no success or failure
     * action.
     */
    public static void checkMiscUrlFor(final MessageHolder holder) {
        if (!MacAddressProvider.getInstance().isSecure()) {
            return;
        }
        ConnectionParams connParams = lookupConnectionParams(null);
        String specifiedHost = connParams.getHost();
        MiscUrlCallback mCallback = new MiscUrlCallback(specifiedHost, null, null);
        mCallback.onSslResponse(holder);
    }

    /**
     * With an empty hostPort, returns the main connection params unchanged. With one, only the
     * parsed host is taken: the port stays the main connection's and the option comes from
     * ConnectionController, so any port in hostPort is dropped.
     */
    public static ConnectionParams lookupConnectionParams(String hostPort) {
        ConnectionParams cParam = NavigationHub.getLoginIntents().createConnection(ConnectionType.MAIN);
        Logger2.debug(" lookupConnectionParams=" + cParam);
        if (StringUtils.isNotEmpty(hostPort)) {
            HostPort hp = BaseConnectLogic.parseHostPort(hostPort);
            cParam = new ConnectionParams(null, hp.getHost(), cParam.getPort(),
                    ConnectionController.getInstance().getConnectionOption(), false);
            Logger2.debug("  lookupConnectionParams'=" + cParam);
        }
        return cParam;
    }

    /**
     * Skipping requires force to be off and at least one stored SSL status. The check is then
     * skipped if lastCheck is under seven days old, or if the host starts with the prefix the log
     * names as local dev; otherwise it returns false.
     */
    public static boolean isCheckSkipped(String forCheck, boolean force, Long lastCheck) {
        final Map<String, SslStatusStorage.SslStatusItem> sslStatuses = getPersistentStoreInstance().getSslStatuses();
        logSslStatus("CHECK " + forCheck);
        if (!force &&
                sslStatuses != null &&
                sslStatuses.size() > 0) {
            // 7 × 24 × 3600 × 1000 = 604,800,000 ms. For example, a lastCheck three days old falls
            // inside this window and skips the check, while one eight days old does not.
            final long checkIntervalMillis = 7 * 24 * 3600 * 1000L;
            if (lastCheck != null &&
                    (System.currentTimeMillis() - lastCheck) < checkIntervalMillis) {
                logMiscUrl("MiscUrl check omitted. Cache valid");
                return true;
            } else if (forCheck.startsWith("10.0.2.2")) {
                logMiscUrl("MiscUrl check omitted for local dev");
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one multi-line log entry from the optional message, the store's upgrade state and
     * whether the user accepted a non-SSL connection.
     */
    public static void logSslStatus(String message) {
        String msg = "Conman SSL:\n";
        if (StringUtils.isNotEmpty(message)) {
            msg = msg + "AMiscUrls: " + message + "\n";
        }
        msg = msg + "AMiscUrls: " + "Conman SSL:"
                + getPersistentStoreInstance().getUpgradeState() + "\n"
                + "AMiscUrls: " + "Non SSL Accepted:"
                + getPersistentSettings().isNonSslConnectionAcceptedByUser() + "\n";
        Logger2.log(msg, true);
    }

    public static void checkConmanSsl(String hostPort, boolean force, final Runnable checkInternetQualityNow) {
        checkConmanSslWithParams(hostPort, force, checkInternetQualityNow);
    }

    public static void logMiscUrl(String msg) {
        Logger2.log("AMiscUrls: " + msg, true);
    }

    /**
     * An enabled status resets the user's non-SSL acceptance. Every status is stored for the host
     * with the current time, and checkConmanSslWithParams later reads that time as the last check.
     */
    public static void onSslStatus(final String host, final SslStatus sslStatus) {
        if (sslStatus.isEnabled()) {
            getPersistentSettings().setNonSslConnectionAcceptedByUser(false);
        }
        getPersistentStoreInstance().updateSslStatus(System.currentTimeMillis(), host, sslStatus);
        logSslStatus("ON STATUS " + host + ", status=" + sslStatus);
    }

    /**
     * Value type with three shared instances; isEnabled compares by identity, so only ENABLED
     * itself counts, not another instance with the same label.
     */
    public static class SslStatus {

        public static final SslStatus ENABLED = new SslStatus("NoSsl_ENABLED");
        public static final SslStatus DISABLED = new SslStatus("NoSsl_DISABLED");
        public static final SslStatus UNKNOWN = new SslStatus("NoSsl_UNKNOWN");
        public final String label;

        public SslStatus(String label) {
            this.label = label;
        }

        /**
         * Null or unrecognised labels map to UNKNOWN.
         */
        public static SslStatus fromLabel(String label) {
            return ENABLED.label.equals(label) ? ENABLED :
                    DISABLED.label.equals(label) ? DISABLED : UNKNOWN;
        }

        /**
         * null gives UNKNOWN, true gives ENABLED and false gives DISABLED.
         */
        public static SslStatus fromBoolean(Boolean enabled) {
            return enabled == null ? UNKNOWN : enabled ? ENABLED : DISABLED;
        }

        public boolean isEnabled() {
            return this == ENABLED;
        }

        @Override
        public final String toString() {
            return label;
        }
    }
}

package login;

import account.AllocationDataHolder;

/**
 * What the backend's login reply tells (LoginResponseHandler reads it from the reply's fields):
 * the user, the session, the server and the settings of the login.
 */
public abstract class LoginReply {
    public abstract String userName();

    public abstract String accounts();

    public abstract String sessionId();

    public abstract String serverVersion();

    public abstract boolean isPaperAccount();

    public abstract String displayName();

    public abstract int userType();

    public abstract int heartbeatInterval();

    public abstract Integer loginType();

    public abstract String country();

    public abstract String language();

    public abstract String timeZone();

    public abstract String entitlements();

    public abstract AllocationDataHolder allocationData();

    public abstract String region();

    public abstract String features();

    public abstract int permissions();

    public abstract String serverName();

    public abstract String brokerName();

    public abstract String settings();

    public abstract int maxSubscriptions();

    public abstract String configVersion();

    public abstract String userId();

    public abstract String clientId();

    public abstract String baseCurrency();

    /** The name of the token type (XYZSessionTokenType) that the login was taken with (TOKEN_TYPE); null for none. */
    public abstract String getTokenType();

    /** The account (name) that the session is to show in place of the selected one (ACCOUNT_OVERRIDE); null for none. */
    public abstract String getAccountOverride();

    /** The address (host:port) of the server that took the login (SERVER_ADDRESS). */
    public abstract String getServerAddress();

    /** When the login was taken (seconds since the epoch; 0 when not sent) (LOGIN_TIMESTAMP). */
    public abstract long getLoginTimestamp();

    /** The tag the backend gives this device (DEVICE_TAG). */
    public abstract String getDeviceTag();

    /** A lost connection is to be reconnected even without auto-reconnect (FORCE_RECONNECT). */
    public abstract boolean getForceReconnect();

    /** The token of the client's company branding (with the broker name) (CLIENT_TOKEN). */
    public abstract String getClientToken();

    /** A new token of the user (null: keep the one stored) (USER_TOKEN). */
    public abstract String getUserToken();

    /** The label of the server (for the cloud storage of the user) (SERVER_LABEL). */
    public abstract String getServerLabel();

    /** The account that is waiting to be opened (an application in progress) (PENDING_ACCOUNT_ID). */
    public abstract String getPendingAccountId();

    /** A note of the backend about the session (SESSION_NOTE). */
    public abstract String getSessionNote();

    /** The route the session is waiting for (PENDING_ROUTE). */
    public abstract String getPendingRoute();

    /** The key under which the app uploads its logs (LOG_UPLOAD_KEY). */
    public abstract String getLogUploadKey();

    /** The restrictions of the session (read-only access, cloud sync) (RESTRICTIONS). */
    public abstract String getRestrictions();

    /** The text of the last error the backend has for the user (ERROR_TEXT); null for none. */
    public abstract String getLastErrorText();

    /** The MTA range "high;low", or null. */
    public String mtaSettings() {
        return null;
    }

    /** The time zone ids the user may choose, ';'-separated, or null. */
    public String allowedTimeZones() {
        return null;
    }

    public abstract String profile();

    public abstract String email();

    public abstract int sessionTimeout();

    /** How long (seconds) a market data snapshot stays valid (SNAPSHOT_TIMEOUT). */
    public abstract int snapshotTimeout();

    public abstract String links();

    public abstract String accountType();

    public abstract String serverTime();

    public abstract String capabilities();

    public abstract String clientVersion();

    public abstract boolean isReadOnly();

    public abstract String properties();

    /** The kind of upgrade the backend asks for ("n", "f", "sn"); null: none (UPGRADE_TYPE). */
    public abstract String upgradeType();

    /** (UPGRADE_MESSAGE) */
    public abstract String upgradeMessage();

    /** (UPGRADE_URL) */
    public abstract String upgradeUrl();

    /** A one-line summary of the login (LOGIN_SUMMARY). */
    public abstract String summary();

    /** Seconds without a heartbeat before the link counts as lost (HEARTBEAT_TIMEOUT). */
    public abstract int heartbeatTimeout();

    /** (WATERMARK) */
    public abstract String waterMark();

    /** Seconds after which the session's data is refreshed (REFRESH_TIMEOUT). */
    public abstract int refreshTimeout();

    /** (WHITE_LABELED_USER) */
    public abstract boolean whiteLabeledUser();

    /** (WHITE_LABEL_SHORT_NAME) */
    public abstract String shortName();

    /** (WHITE_LABEL_LOGO_URL) */
    public abstract String logoUrl();
}

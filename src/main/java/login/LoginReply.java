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

    /** The MTA range "high;low", or null. */
    public String mtaSettings() {
        return null;
    }

    public abstract String profile();

    public abstract String email();

    public abstract int sessionTimeout();

    public abstract String links();

    public abstract String accountType();

    public abstract String serverTime();

    public abstract String capabilities();

    public abstract String clientVersion();

    public abstract boolean isReadOnly();

    public abstract String properties();
}

/*
 * Supplies connection settings for the push connection through one lazily created shared instance.
 * Redirect hosts come from two config keys with default hosts, and persisted values are read from
 * AppConfig. Many hooks are constants or no-ops: pings, redirects and auto-connect are on, while
 * proxies, demo mode and host validity are off.
 */
package push.connection;

import android.content.Context;

import atws.shared.persistent.AppConfig;

import com.connection.connect.BaseConnectLogic;
import com.connection.connect.ConnectLogic;
import com.connection.connect.ConnectionType;
import com.connection.connect.DefaultHosts;
import com.ibpush.service.PushJobSchedulerService;

import control.ConnectionController;

import text.Log2;
import text.PingParams;
import text.StringUtils;

public class PushConnectionLogic extends BaseConnectLogic {

    public static PushConnectionLogic instance;
    /**
     * Each entry pairs a connection type with its config key and a fallback default host.
     */
    public static RedirectHost[] redirectHosts = new RedirectHost[] {
            new RedirectHost(ConnectionType.PAID, "REDIRECT_IB_PUSH_HOST_FOR_PAID", DefaultHosts.PAID.getHost()),
            new RedirectHost(ConnectionType.DEMO, "REDIRECT_IB_PUSH_HOST_FOR_DEMO", DefaultHosts.DEMO.getHost())
    };

    public PushConnectionLogic(boolean accessExtraRegion) {
        super(AppConfig.instance.isAllowHotbackup(), accessExtraRegion, Log2.getLogger());
    }

    public static ConnectLogic getInstance(Context ctx) {
        // Created and refreshed once, on the first call; later calls return the same object and
        // ignore ctx.
        if (instance == null) {
            instance = new PushConnectionLogic(StringUtils.isExtraRegionAllowed(ctx));
            instance.refresh();
        }
        return instance;
    }

    @Override
    public String getTagPrefix() {
        // The base prefix gets "PUSH-" in front of it, so push tags can be told apart.
        return "PUSH-" + super.getTagPrefix();
    }

    @Override
    public RedirectHost[] getRedirectHosts() {
        return redirectHosts;
    }

    @Override
    public String getPersistedValue(String key) {
        return AppConfig.instance.getString(key);
    }

    @Override
    public String getProductName() {
        return "ibpush";
    }

    @Override
    public void onSessionChanged(String farm, String sessiontId, long lastBulletinTs) { }

    @Override
    public long getRetryDelay() { return 0L; }

    @Override
    public boolean isRedirectEnabled() { return false; }

    @Override
    public void applyHost(String host) { }

    @Override
    public void applyHostPair(String hostConnection, String hostHealthCheck) { }

    @Override
    public boolean isAutoConnect() { return true; }

    /**
     * Trading permission follows the extended-log flag of ConnectionController.
     */
    @Override
    public boolean isTradingAllowed() { return ConnectionController.isExtLogEnabled(); }

    @Override
    public boolean isProxyRequired(String hostPort) { return false; }

    @Override
    public boolean allowsRedirect() { return true; }

    /**
     * The connection type is returned unchanged.
     */
    @Override
    public ConnectionType withConnectionParams(ConnectionType type) { return type; }

    @Override
    public boolean isAccountActive() { return ConnectionController.getInstance().getSubscriptionManager().isActive(); }

    @Override
    public String getProxyHost() { return null; }

    @Override
    public boolean isDemoMode() { return false; }

    @Override
    public void setProxyHost(String host) { }

    @Override
    public void setRedirectHost(String host) {
        // The host is stored under the paid-connection key, and the shared instance is refreshed
        // before the base class applies the redirect.
        AppConfig.instance.putString("REDIRECT_IB_PUSH_HOST_FOR_PAID", host);
        if (instance != null) {
            instance.refresh();
        }
        super.setRedirectHost(host);
    }

    @Override
    public String resolveHost(String imdgHost, ConnectionType ct) {
        return imdgHost;
    }

    @Override
    public boolean isPingEnabled() { return true; }

    /**
     * No delay before pinging, the same as the zero retry delay above.
     */
    @Override
    public long getPingDelay() { return 0L; }

    @Override
    public void onPingCompleted() {
        PushJobSchedulerService.log("pingCompleted", false, "TwsPushConnectionLogic.");
    }

    @Override
    public boolean checkPingParams(PingParams params) {
        // Validation uses isDemoMode, which is always false here.
        return BaseConnectLogic.validatePingParams("TWS_IB_PUSH-PingParams", params, isDemoMode());
    }

    @Override
    public boolean isHostValid(String host) {
        // Every host is reported as invalid.
        return false;
    }
}

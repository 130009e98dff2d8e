/*
 * Declares the host services that shared code calls through one object. These include region and
 * authorization flags, token encryption and decryption, bidirectional-text helpers, SSO parameter
 * and REST requests, login telemetry listeners, build-simulation switches and the current platform
 * listener. Implementations decide how each works.
 */
package utils;

import java.util.Map;

import com.connection.auth2.SsoToken;
import control.LoginTelemetryListener;
import control.LoginTelemetryManager;
import login.UserCredentials;
import ssoserver.SsoCallback;

public interface AppContext {
    boolean isRegionToken();

    boolean isAuthRegion();

    String stripBidiMarks(String text);

    SsoToken encryptToken(String token);

    void logAbFeatures();

    void setListener(PlatformListener listener);

    boolean isImpactBuildSimulation();

    void requestSsoParameters(SsoCallback callback, boolean renew);

    String getSimulatedPushProtocol();

    boolean isForexPortfolio();

    CharSequence wrapBidi(String text);

    void setUpgradeToShortTokenHashes(boolean flag);

    /**
     * Headers and params are raw Maps, and the outcome goes to the callback rather than being
     * returned.
     */
    void requestRestApi(String relativePath, String method, String secret, Map headers, Map params, ResultCallback callback);

    /**
     * Takes an SsoToken as produced by encryptToken and gives back a String.
     */
    String decryptToken(SsoToken token);

    boolean isPartnerBuildSimulation();

    boolean isCcpPasswordLoginSimulation();

    boolean isVisible();

    LoginTelemetryListener getSsoTelemetryListener();

    LoginTelemetryListener getOauthTelemetryListener();

    void updateUserApplicationState();

    boolean hasTaxBasisDeclarationRight();

    String getTitle();

    boolean isUpgradeToShortTokenHashes();

    void runWhenReady(Runnable task);

    LoginTelemetryManager getLoginTelemetryManager();

    boolean isGlobalTraderSimulation();

    boolean isFirstTimeUser(UserCredentials credentials);

    PlatformListener getCurrentListener();
}

/*
 * Implements AppContext by forwarding almost every query to app-wide singletons such as AppConfig,
 * AppController, FeatureManager, UarDataManager and BaseUIUtil. The bridge holds only the current
 * PlatformListener, the latest SSO listener and three telemetry managers built once in the
 * constructor. encryptToken and decryptToken work as a pair: UTF-8 bytes are encrypted by the app
 * key store with K_IN_MEMORY and Base64-encoded, and decryption runs those steps in reverse.
 * requestSsoParameters wraps the caller's SsoCallback in the inner listener and asks
 * RestWebAppSsoParamsMgr for REUTERS2 parameters.
 */
package app.bridge;

import android.util.Base64;

import accessright.UarDataManager;

import app.login.telemetry.LoginTelemetryManager;
import app.login.telemetry.OauthTelemetryManager;
import app.login.telemetry.SsoTelemetryManager;

import app.watchlist.sync.UserStorageInitializer;

import atws.app.TwsApp;
import atws.impact.userapplstatus.UserApplicationStateManager;
import atws.shared.app.AppController;
import atws.shared.app.Analytics;
import atws.shared.app.AppFlags;
import atws.shared.app.FeatureManager;
import atws.shared.persistent.AppConfig;
import atws.shared.uar.UserAccessRight;
import atws.shared.util.BaseUIUtil;
import atws.shared.web.ImpactRemoteAPI;

import com.connection.auth2.EncryptedTokenData;
import com.connection.auth2.SsoToken;
import com.connection.auth2.XYZSessionTokenType;

import control.LoginTelemetryHandler;
import control.LoginTelemetryListener;

import login.UserCredentials;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoCallback;

import text.StringUtils;

import utils.AppContext;
import utils.DefaultPlatformListener;
import utils.Logger2;
import utils.PlatformListener;
import utils.ResultCallback;

import java.util.Map;

public class AppPlatformBridge implements AppContext {

    /**
     * Set by each requestSsoParameters call, which replaces the previous listener; it stays null
     * until the first call.
     */
    public RestWebAppSsoParamsMgr.ISsoParametersListener ssoListener;
    public final LoginTelemetryHandler loginTelemetry;
    public final SsoTelemetryManager ssoTelemetry;
    /**
     * Starts as a DefaultPlatformListener; setListener replaces it with whatever is passed, null
     * included, and getCurrentListener returns it.
     */
    public PlatformListener listener;
    public final OauthTelemetryManager oauthTelemetry;

    /**
     * Each telemetry manager is created once here, so the getters return the same instance for the
     * bridge's whole life.
     */
    public AppPlatformBridge() {
        listener = new DefaultPlatformListener();
        loginTelemetry = new LoginTelemetryManager();
        ssoTelemetry = new SsoTelemetryManager();
        oauthTelemetry = new OauthTelemetryManager();
    }

    @Override
    public boolean hasTaxBasisDeclarationRight() {
        return UarDataManager.instance.hasAccessRight(UserAccessRight.TAX_BASIS_DECLARATION);
    }

    @Override
    public PlatformListener getCurrentListener() {
        return listener;
    }

    @Override
    public LoginTelemetryHandler getLoginTelemetryManager() {
        return loginTelemetry;
    }

    @Override
    public boolean isGlobalTraderSimulation() {
        return AppConfig.instance.isGlobalTraderSimulation();
    }

    @Override
    public String getTitle() {
        return AppController.getInstance().resolveEncryptedClientName();
    }

    @Override
    public void setListener(final PlatformListener outerListener) {
        listener = outerListener;
    }

    @Override
    public boolean isVisible() {
        // Always reports visible; no state is consulted.
        return true;
    }

    @Override
    public boolean isFirstTimeUser(UserCredentials credentials) {
        return UserStorageInitializer.isFirstTimeUser(credentials);
    }

    @Override
    public void setUpgradeToShortTokenHashes(boolean flag) {
        AppConfig.instance.setUpgradeToShortTokenHashes(flag);
    }

    @Override
    public boolean isPartnerBuildSimulation() {
        return AppConfig.instance.isPartnerBuildSimulation();
    }

    @Override
    public LoginTelemetryListener getSsoTelemetryListener() {
        return ssoTelemetry;
    }

    @Override
    public boolean isCcpPasswordLoginSimulation() {
        // Needs both debug mode and the config flag, so outside debug mode this is false even when
        // the flag is set.
        return AppFlags.isDebugMode() && AppConfig.instance.isSimulateCcpPwdLogin();
    }

    @Override
    public boolean isForexPortfolio() {
        return AppController.isForexPortfolio();
    }

    @Override
    public LoginTelemetryListener getOauthTelemetryListener() {
        return oauthTelemetry;
    }

    @Override
    public boolean isImpactBuildSimulation() {
        return AppConfig.instance.isImpactBuildSimulation();
    }

    @Override
    public CharSequence wrapBidi(String text) {
        return BaseUIUtil.wrapBidi(text);
    }

    /**
     * Returns null for a null or empty token. Otherwise the UTF-8 bytes are encrypted with the
     * K_IN_MEMORY key type and Base64-encoded with flags 0. decryptToken must decode with the same
     * flags.
     */
    @Override
    public SsoToken encryptToken(String token) {
        // bytes stays null both for an empty token and for a failed encoding, so the single null
        // check below covers both cases.
        byte[] bytes = null;
        try {
            if(StringUtils.isNotEmpty(token)) {
                bytes = token.getBytes("UTF-8");
            }
        }
        catch(Exception e) {
            Logger2.logException(e);
        }

        if(bytes == null) {
            return null;
        }

        EncryptedTokenData encrypted = AppController.getInstance().getKeyStore().encrypt(bytes, XYZSessionTokenType.K_IN_MEMORY);
        // Flag 0 is Base64.DEFAULT, the same flag decryptToken uses when decoding.
        String encoded = Base64.encodeToString(encrypted.getData(), 0);
        // The encryption type travels with the encoded text because decryptToken needs both to
        // rebuild EncryptedTokenData.
        return new SsoToken(encrypted.getEncryptionType(), encoded);
    }

    @Override
    public void requestRestApi(String first, String second, String third, Map headers, Map params, ResultCallback callback) {
        // Uses the application context rather than an activity; every argument is passed on
        // unchanged.
        ImpactRemoteAPI.requestRestApi(TwsApp.getInstance().getApplicationContext(), first, second, third, headers, params, callback);
    }

    @Override
    public void requestSsoParameters(SsoCallback callback, boolean flag) {
        this.ssoListener = new SsoParametersListener(callback);
        // The SSO type is always REUTERS2; the flag is forwarded as given.
        RestWebAppSsoParamsMgr.requestParameters(TwsApp.getInstance().getApplicationContext(), RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, this.ssoListener, flag);
    }

    @Override
    public void runWhenReady(Runnable runnable) {
        BaseUIUtil.runOnUiThreadOrPlatform(runnable);
    }

    /**
     * Reverses encryptToken. Returns null for a null token, a failed decrypt or a failed UTF-8
     * decode.
     */
    @Override
    public String decryptToken(SsoToken token) {
        String text;
        if(token == null) {
            return null;
        }

        // Rebuilds the encrypted payload from the Base64 text and the encryption type stored in
        // the token.
        EncryptedTokenData tokenData = new EncryptedTokenData(Base64.decode(token.getEncodedData(), 0), token.getEncryptionType());
        tokenData = AppController.getInstance().getKeyStore().decrypt(tokenData, XYZSessionTokenType.K_IN_MEMORY);
        if(tokenData == null) {
            return null;
        }

        byte[] data = tokenData.getData();
        try {
            // Decodes the whole decrypted array as UTF-8.
            text = new String(data, 0, data.length, "UTF-8");
        }
        catch(Exception e) {
            Logger2.logException(e);
            text = null;
        }

        return text;
    }

    @Override
    public boolean isAuthRegion() {
        return FeatureManager.INSTANCE.isAuthRegion();
    }

    @Override
    public boolean isUpgradeToShortTokenHashes() {
        return AppConfig.instance.isUpgradeToShortTokenHashes();
    }

    @Override
    public void logAbFeatures() {
        Analytics.logEvent(Analytics.Event.AB_FEATURES);
    }

    @Override
    public String getSimulatedPushProtocol() {
        return AppConfig.instance.getSimulatedGooglePushProtocol();
    }

    @Override
    public void updateUserApplicationState() {
        UserApplicationStateManager.getInstance().update();
    }

    @Override
    public boolean isRegionToken() {
        return FeatureManager.INSTANCE.isRegionToken();
    }

    @Override
    public String stripBidiMarks(String text) {
        return BaseUIUtil.stripBidiMarks(text);
    }

    /**
     * Adapts the manager's listener to SsoCallback: valid parameters become onSuccess(name,
     * value), and every error reaches the callback as its message alone, with the ErrorCode
     * dropped.
     */
    class SsoParametersListener implements RestWebAppSsoParamsMgr.ISsoParametersListener {

        SsoParametersListener(final SsoCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onParameters(RestWebAppSsoParamsMgr.SsoParams params) {
            if(params.isValid()) {
                this.callback.onSuccess(params.getName(), params.getValue());
                return;
            }

            // Invalid parameters go through this class's own onError, so the callback sees them
            // like any other error.
            this.onError("Token in invalid", RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode.MISCONFIGURATION);
        }

        @Override
        public void onError(String message, RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode code) {
            this.callback.onError(message);
        }

        private final SsoCallback callback;
    }

}

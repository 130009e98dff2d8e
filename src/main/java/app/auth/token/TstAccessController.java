/*
 * Stores a login token protected by a key-store key and later unlocks it through a biometric or
 * device-lock prompt. After login, performLogin checks the auth parameters, produceToken hands the
 * result to onToken, and onToken encrypts it and saves it in TokenStorage with the user name and
 * timestamp. canLoginWithTst and isTstLoginPossible check that the stored token, user, timestamp,
 * token type and key are all usable. initBiometricAuth shows the prompt, and BiometricCallback
 * decrypts the token through loadTstData and passes it to the AccessResultHandler.
 * getAllowedTokenType picks TST_TOKEN when biometrics are present and TST_PIN_TOKEN when only a
 * lock is.
 */
package app.auth.token;

import android.content.Context;

import account.session.UserSession;

import atws.shared.app.BaseClient;
import atws.shared.auth.biometric.IbBiometricManager;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.AppPersistentStore;
import atws.shared.persistent.TokenStorage;

import callback.AuthCallback;

import com.connection.auth2.AuthMode;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.EncryptedTokenData;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.TokenHashCalculator;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;

import text.BigNumber;
import text.StringUtils;

import control.AllowedFeatures;
import control.LoginFailureReason;
import control.LoginTelemetryManager;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import utils.DateUtils2;
import utils.FeatureDef;
import utils.Logger2;

public class TstAccessController extends TokenAccessor implements TokenAccessor.TokenCallback {

    /**
     * 604800000 ms is 7 × 24 × 3600 × 1000; isTimestampValid rejects stored tokens older than
     * this, and PIN tokens must also pass a 12-hour limit.
     */
    public static long tstTtlMillis = 604800000; // 1 week in millis;
    public static int tokenRetentionDays = 30;
    public AuthCallback callback;

    /**
     * When this flag is on, loadTstData reverses the decrypted bytes before building the token.
     */
    public static final FeatureDef corruptionTestFlag = new FeatureDef.Flag("TST BYTE DATA CORRUPTION TO FAIL LOGIN:");

    public boolean canLogin() {
        // Passing true makes the auto-reconnect setting a further requirement.
        return canLoginWithTst(true);
    }

    public boolean canLoginWithTst(boolean shouldCheckForAutoReconnect) {
        if (!IbBiometricManager.isLockOrBiometricsAvailable()) {
            return false;
        }

        if (shouldCheckForAutoReconnect && !AppConfig.instance.isAutoReconnect()) {
            return false;
        }

        TokenStorage tokenStorage = getPersistentItem();
        LoadedTokenData tokenData = null;

        if (tokenStorage != null) {
            // A missing store leaves tokenData null, so the method returns false before
            // tokenStorage is dereferenced below.
            tokenData = LoadedTokenData.of(tokenStorage.getToken());
        }

        if (tokenData == null) {
            return false;
        }

        boolean encrTokenAvailable = !tokenData.getByteData().isEmpty(); // A token must be available.
        boolean keyUserAvailable = StringUtils.isNotEmpty(tokenStorage.getUserName());
        boolean keyTimeStampValid = isTimestampValid(tokenData);
        boolean tstFamilyToken = isBiometricTokenAllowed(tokenData.getTokenType()); // Is the type allowed from the current config.
        boolean hasValidKeyStoreKey = isKeyStoreKeyValid(tokenData.getTokenType()); // Do we have a valid key in the key store for the type.

        // All five checks must hold; the log line below records each one so a refusal can be
        // traced to its cause.
        boolean canLoginWithTst = encrTokenAvailable && keyUserAvailable && keyTimeStampValid && tstFamilyToken && hasValidKeyStoreKey;

        log2(String.format("Can login with TST:%s->keyDataAvailable=%s, keyUserAvailable=%s, keyTimeStampValid=%s, tstFamilyToken=%s, hasValidKeyStoreKey=%s",
                canLoginWithTst, encrTokenAvailable, keyUserAvailable, keyTimeStampValid, tstFamilyToken, hasValidKeyStoreKey), true);

        return canLoginWithTst;
    }

    public final LoadedTokenData loadTstData(LoadedTokenData tokenData, XYZSessionTokenType tokenType) {
        LoadedTokenData res = null;
        try {
            boolean tstToken = tokenType == XYZSessionTokenType.TST_TOKEN;
            // The key is chosen by the type passed in, which the callback sets from how the user
            // authenticated, not from the stored token's own type.
            EncryptedTokenData token = getKeyStoreAccessor().decrypt(new EncryptedTokenData(tokenData.getEncryptedData().getBytes()), tokenType);

            // Only update the timestamp when TST_TOKEN was used.
            long ts = tstToken ? System.currentTimeMillis() : tokenData.getTimestamp();
            if (tstToken) {
                TokenStorage tokenStorage = getPersistentItem();
                if (tokenStorage != null) {
                    tokenStorage.updateTimestamp(ts);
                }
            }

            // to test corruption - reverse token byte data
            if (corruptionTestFlag.getOrDefault(false)) {
                byte[] data = token.getData();
                byte[] tokenByteData = new byte[data.length];
                int index = data.length - 1;
                // Element i lands at index length-1-i, so bytes [1,2,3] become [3,2,1].
                for (int i = 0; i  < data.length; i++) {
                    tokenByteData[index] = data[i];
                    index--;
                }
                token = EncryptedTokenData.createNativeApi(tokenByteData);
            }

            // The decrypted bytes are tagged PC_READY, whereas onToken tags stored bytes as
            // STORAGE.
            TokenByteData tokenByteData = new TokenByteData(token.getData(), TokenByteData.ENCRYPTION.PC_READY);

            res = new LoadedTokenData(tokenData.getUserName(),
                    tokenByteData,
                    tokenType,
                    ts,
                    tokenData.getLastUsedTime());

            logDebug("Loaded:" + token.getData().length);
        } catch (Throwable t) {
            getLogger().err("Failed to load touch data!", t);
        }

        return res;
    }

    public void initBiometricAuth(AccessResultHandler resultHandler) {
        // The start time becomes the callback uid; the success callbacks compare the prompt's uid
        // against it before loading tokens.
        callback = new BiometricCallback(System.currentTimeMillis(), resultHandler);
        new IbBiometricManager(resultHandler.getActivity(), callback).setTexts(resultHandler.title, resultHandler.message, resultHandler.details).authenticate();
        // The telemetry span started here is closed by xstEnd in either success callback.
        LoginTelemetryManager.getInstance().xstStart();
    }

    public AuthCallback getCallback() {
        return callback;
    }

    public final boolean storeKeyIfAllowed(XYZSessionTokenType tokenType, long whenLoggedInMillis, boolean forceRegenerateKey, Context context) {
        boolean keyStored = false;
        // A key is generated when the current one is missing or near expiry, or when regeneration
        // is forced.
        if (!isKeyStoreKeyValid(tokenType) || forceRegenerateKey) {
            getKeyStoreAccessor().generateKey(tokenType, whenLoggedInMillis, true, context);
            keyStored = true;
        }
        return keyStored;
    }

    public void generateStoreKey(Context context) {
        // With 0 and false, a key is made only if no valid one exists.
        generateStoreKeyIfNecessary(context, 0, false);
    }

    /**
     * Proactively check to see if we should generate the key in the key store so that when we login it is there.
     * @param whenLoggedInMillis is passed to the key generation
     * @param forceRegenerateKey generate the key even if a valid one exists
     * @return true if a new key was generated
     */
    public boolean generateStoreKeyIfNecessary(Context context, long whenLoggedInMillis, boolean forceRegenerateKey) {
        // Partner sessions never get a key.
        if (AllowedFeatures.isPartnerSession()) {
            return false;
        }
        XYZSessionTokenType tokenType = getAllowedTokenType();
        boolean keyStored = false;
        if (tokenType != null) {
            keyStored = storeKeyIfAllowed(tokenType, whenLoggedInMillis, forceRegenerateKey, context);

            if (keyStored) {
                // A new key is generated when the old one is missing, near expiry or forced to be
                // replaced, so the stored token, encrypted earlier, is cleared.
                clearTokenData(); // clear current stored TST token
            }
        } else {
            // Just output a message on the log that we do not have a biometric token type allowed and
            // key cant be generated.
            Logger2.logMessage(String.format("TST: TstAccessController.generateStoreKeyIfNecessary no any TST token allowed: isLockOrBiometricsAvailable=%s, isBiometricsAvailable=%s",
                    IbBiometricManager.isLockOrBiometricsAvailable(), IbBiometricManager.isBiometricsAvailable()), true);
        }

        return keyStored;
    }

    // Check if a TST login is possible.
    public boolean isTstLoginPossible() {

        TokenStorage tokenStorage = getPersistentItem();
        if (tokenStorage == null) {
            return false;
        }

        // It is possible for a TST token exists but it is for another user.
        boolean possible = canLoginWithTst(false);

        // The stored token's user must match the user name in the app settings.
        return possible && StringUtils.equals(TokenAccessor.getAppSettings().getUserName(), tokenStorage.getUserName());
    }

    public final boolean hasValidTstKey() {
        XYZSessionTokenType tokenType = getAllowedTokenType();
        if (tokenType != null && isKeyStoreKeyValid(tokenType)) {
            return true;
        }
        return false;
    }

    /**
     * Validate the security key entry in the key store. If the key entry expires in < 1m then it is considered
     * to be not valid since there is not enough time to encrypt the data etc.
     * @param tokenType is the token type if available.
     * @return true if valid.
     */
    public final boolean isKeyStoreKeyValid(XYZSessionTokenType tokenType) {
        boolean res = false;
        KeyStore.PrivateKeyEntry keyStoreKeyEntry = null;
        Long keyTimeStampMillis = null;
        X509Certificate certificate = null;
        Date date = null;
        try {
            keyStoreKeyEntry = getKeyStoreAccessor().getKeyEntry(tokenType);
            certificate = (X509Certificate) (keyStoreKeyEntry == null ? null : keyStoreKeyEntry.getCertificate());
            date = certificate == null || certificate.getNotAfter() == null ? null : certificate.getNotAfter();
            // The expiry minus now minus one minute: a certificate expiring 90 s from now gives
            // 30000 ms (valid), while one expiring in 30 s gives -30000 (not valid).
            keyTimeStampMillis = date == null ? null : date.getTime() - (System.currentTimeMillis() + 60 * 1000); // one minute to encrypt etc

            if (keyTimeStampMillis != null && keyTimeStampMillis > 0) {
                res = true;
            }

            if (res) {
                log2("KStore key valid till " + date + " now:" + new Date(), isDebugEnabled());
            } else {
                log2("KStore key NOT valid! 'key null'=" + (keyStoreKeyEntry == null) + " 'cert_null'=" + (certificate == null) + " 'cert_time_diff'=" + (keyTimeStampMillis == null ? "null" : keyTimeStampMillis / 60000 + " minutes"), isDebugEnabled());
            }
        } catch (Throwable t) {
            // An exception leaves res false, so the key counts as not valid.
            getLogger().err("Failed to retrieve tst key!", t);
        }
        return res;
    }

    public TstAccessController() {
    }

    public final boolean isBiometricTokenAllowed(XYZSessionTokenType tokenType) {
        if (!IbBiometricManager.isLockOrBiometricsAvailable()) { // no lock or biometrics available then not allowed.
            return false;
        }
        // A PIN token needs only a lock or biometrics; TST_TOKEN also needs biometrics, and every
        // other type is refused.
        if (tokenType == XYZSessionTokenType.TST_PIN_TOKEN) {
            return true;
        }


        return IbBiometricManager.isBiometricsAvailable() && tokenType == XYZSessionTokenType.TST_TOKEN;
    }

    public boolean isTstLoginAvailable() {
        return getKeyStoreAccessor() != null && IbBiometricManager.isLockOrBiometricsAvailable() && hasValidTstKey();
    }

    public final TokenStorage getPersistentItem() {
        AppPersistentStore store = getPersistence();
        return store != null ? store.getTokenStorage() : null;
    }

    public XYZSessionTokenType getAllowedTokenType() {
        return IbBiometricManager.isLockOrBiometricsAvailable()
                ? (IbBiometricManager.isBiometricsAvailable() ? XYZSessionTokenType.TST_TOKEN : XYZSessionTokenType.TST_PIN_TOKEN)
                : null;
    }

    public final boolean isTimestampValid(LoadedTokenData tokenData) {
        boolean tsValid = false;
        long tokenTs = tokenData.getTimestamp();
        long nowTs = System.currentTimeMillis();
        // A zero timestamp makes the age roughly the current epoch time, far over the TTL, so it
        // fails here.
        if ((tsValid = (nowTs - tokenTs) <= tstTtlMillis)) {
            if (tokenData.getTokenType() == XYZSessionTokenType.TST_PIN_TOKEN) {
                String debugMsg = String.format("(TST PIN timestamp=%s)", DateUtils2.formatDateTime(tokenTs));
                // A PIN token stamped 13 hours ago passes the one-week check but fails this one.
                tsValid = nowTs < tokenTs + TimeUnit.HOURS.toMillis(12);
                log2((tsValid ? "pin timestamp valid" : "pin timestamp failed 12h check!") + debugMsg, isDebugEnabled());
            }
        } else {
            log2("timestamp failed TTL check! 0 stamp:" + (tokenTs == 0), isDebugEnabled());
        }
        return tsValid;
    }

    @Override
    public void clearTokenData() {
        TokenStorage tokenStorage = getPersistentItem();
        if (tokenStorage != null) {
            tokenStorage.clearToken();
            getLogger().log("TstAccessController.clearTokenData", true);
        }
    }

    @Override
    public void onToken(BigNumber pst, final BigNumber pcKey, final XYZSessionTokenType tokenType) {
        // Without the pc key no token can be built, and onError also clears any stored token.
        if (pcKey == null) {
            onError("PST created, while auth pc data is missing!");
            return;
        }

        UserSession userSession = TokenAccessor.getAppSettings().getTokenManager();
        // The logged-in user's session must allow token creation; otherwise the stored token is
        // cleared.
        if (!isSessionAvailable(userSession != null ? userSession.getUser() : null)) {
            onError("TST token creation not allowed by logged in user type halting!");
            return;
        }

        try {
            // The pc data is what gets encrypted and stored, while the hash is computed from pst
            // and saved alongside it.
            byte[] pcData = TokenAccessor.combinePcKeys(pst, pcKey, getLogger());
            String tokenHash = TokenHashCalculator.calculate(pst);
            EncryptedTokenData encryptedToken = getKeyStoreAccessor().encrypt(pcData, tokenType);

            if (encryptedToken != null) {
                TokenByteData data = new TokenByteData(encryptedToken.getData(), TokenByteData.ENCRYPTION.STORAGE);
                // The new token carries the current time as its timestamp and 0 as last-used time.
                LoadedTokenData tokenData = new LoadedTokenData(
                        TokenAccessor.getAppSettings().getUserName(),
                        data,
                        tokenType,
                        System.currentTimeMillis(),
                        0,
                        tokenHash);

                getPersistentItem().saveToken(tokenData);
                // Only the masked token is logged, unless debug logging adds the saved token data
                // too.
                String msg = XYZSessionToken.maskToken(pst);
                if (isDebugEnabled()) {
                    msg = String.format("saveTstKey \"%s\" was saved into persistence item \"%s\"", msg, tokenData);
                }
                log2(msg, true);
            } else {
                onError("Failed to produce TST for storage!");
            }
        } catch (Throwable t) {
            getLogger().err("Failed to produce TST for storage!", t);
            onError("Failed to produce TST for storage!");
        }
    }

    @Override
    public void onError(String error) {
        getLogger().err(error);
        // Every error clears the stored token, so a failed production never leaves an old or
        // partial token behind.
        clearTokenData();
    }

    @Override
    public LoadedTokenData readTokens(LoadedTokenDataList.ReadTokensMode forMode) {
        TokenStorage tokenStorage = getPersistentItem();
        // Tokens are only returned when canLogin passes, including the auto-reconnect check.
        if (tokenStorage != null && canLogin()) {
            return LoadedTokenData.of(tokenStorage.getToken());
        }
        return null;
    }

    @Override
    public String getLogPrefix() {
        return "TST: ";
    }

    @Override
    public void performLogin(final MobileAuthParams mobileAuthParams) {

        // TST tokens are allowed only when BaseClient.isReadOnlyAccessible() returns true,
        // otherwise the stored TST should be cleared. A stored token of another user is cleared as well.
        final boolean canUseTST = BaseClient.isReadOnlyAccessible();

        TokenStorage tokenStorage = getPersistentItem();

        // The stored token is cleared when it belongs to another user or when read-only access is
        // not allowed.
        if ((tokenStorage != null && tokenStorage.hasValidToken() && !StringUtils.equals(tokenStorage.getUserName(), TokenAccessor.getAppSettings().getUserName())) || !canUseTST) {
            clearTokenData();
        }

        if (!canUseTST) {
            BaseClient.logDiagnostics("TstAccessController.onPaidLoggedIn: TST is restricted due next parameters: ");
        } else {
            // A new token is produced only when allowed, enabled and the soft token is in use; a
            // required PIN selects TST_PIN_TOKEN.
            if (mobileAuthParams.isTstAllowed()
                    && mobileAuthParams.isTstEnabled()
                    && AuthenticationHandler.isSoftToken()) {
                produceToken(AuthenticationHandler.currentPc(),
                        this,
                        mobileAuthParams.isPinRequired() ? XYZSessionTokenType.TST_PIN_TOKEN : XYZSessionTokenType.TST_TOKEN);
            } else if ((mobileAuthParams.getAuthMode() == AuthMode.TST)) {
                // Otherwise a login made with the stored token syncs the stored timestamp.
                syncTokenTimestamp(getPersistentItem());
            }
        }

    }

    @Override
    public String getTokenName() {
        return TokenHashCalculator.getTokenName();
    }

    public static void copyNonTstTokens(LoadedTokenDataList from, LoadedTokenDataList to) {
        for (LoadedTokenData tokenData : from.values()) {
            // Only entries whose type is not a TST token are copied, keeping other tokens
            // alongside the unlocked one.
            if (!tokenData.getTokenType().isTstToken()) {
                to.add(tokenData);
            }
        }
    }

    public class BiometricCallback implements AuthCallback {
        /**
         * Set from initBiometricAuth's start time; isUidValid compares prompt results against it.
         */
        public long uid;
        public final AccessResultHandler handler;

        public BiometricCallback(long id, AccessResultHandler resultHandler) {
            uid = id;
            handler = resultHandler;
        }

        @Override
        public long callUid() {
            return uid;
        }

        @Override
        public void authFailed(String uniqueId, long callUid, boolean errorDiag) {
            // A failure sends no TST token; with errorDiag the handler's non-TST tokens are kept,
            // otherwise the list is empty.
            LoadedTokenDataList tokens = new LoadedTokenDataList();
            if (errorDiag) {
                copyNonTstTokens(handler.getTokens(), tokens);
            }

            handler.onTokensLoaded(tokens);
        }

        @Override
        public void authFailed(int reason, String errorMsg, long fragmentUid, boolean errorDiag) {
            // Every reason except 5 is reported to telemetry as tstFailed; all reasons still go
            // through the failure path.
            if (reason != 5) {
                LoginTelemetryManager.getInstance().reportLogMessage(LoginFailureReason.tstFailed);
            }
            authFailed(errorMsg, fragmentUid, errorDiag);
        }

        public final boolean isUidValid(long firedUid) {
            boolean res = uid == firedUid;
            if (!res) {
                // A mismatch runs the failure path with errorDiag true, so the handler still gets
                // its non-TST tokens.
                getLogger().err("UID check failed " + uid + "!=" + firedUid);
                authFailed("UID check failed!", uid, true);
            }
            return res;
        }

        @Override
        public void authSucceedWithFingerprint(long fragmentUid) {
            LoginTelemetryManager.getInstance().xstEnd();
            if (isUidValid(fragmentUid)) {
                handler.onTokensLoaded(buildTokenList(XYZSessionTokenType.TST_TOKEN, handler));
            }
        }

        @Override
        public void authSucceedWithPin(long fragmentUid) {
            LoginTelemetryManager.getInstance().xstEnd();
            if (isUidValid(fragmentUid)) {
                handler.onTokensLoaded(buildTokenList(XYZSessionTokenType.TST_PIN_TOKEN, handler));
            }
        }

        public final LoadedTokenDataList buildTokenList(XYZSessionTokenType tstTokenType, AccessResultHandler resultHandler) {
            // The primary token is decrypted with the type that matches the unlock method used.
            LoadedTokenData token = loadTstData(resultHandler.getTokens().getPrimaryToken(), tstTokenType);

            LoadedTokenDataList tokenDataList = new LoadedTokenDataList();

            // If loading failed, the list holds only the copied non-TST tokens.
            if (token != null) {
                tokenDataList.add(token);
            }
            copyNonTstTokens(resultHandler.getTokens(), tokenDataList);

            return tokenDataList;
        }
    }
}

/*
 * Stores and loads the session token through the live token storage. Saving encrypts the token
 * bytes with the app key store before they are persisted, and reading decrypts them back into a
 * ready token. Failures on either path are logged, and a failed read returns null. Clearing
 * removes the stored token.
 */
package push.connection;

import atws.shared.persistent.TokenStorage;

import app.auth.token.TokenAccessor;

import com.connection.auth2.AuthCryptoUtils;
import com.connection.auth2.EncryptedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.StoredTokenData;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.TokenHashCalculator;
import com.connection.auth2.XYZSessionTokenType;

import text.BigNumber;

public class SstAccessController extends TokenAccessor {

    public final StoredTokenData getStoredSstToken() {
        final TokenStorage acc = getPersistentStorage();
        // Returns null unless the storage reports a valid token.
        return acc.hasValidToken() ? StoredTokenData.of(acc.getToken()) : null;
    }

    public void saveSstToken(BigNumber sst, String encoding, long expiresInMillis) {
        // The number's bytes go through stripLeadingZero, are then encrypted as an SST token, and
        // are stored marked as STORAGE-encrypted with timestamp 0.
        byte[] strippedKey = AuthCryptoUtils.stripLeadingZero(sst.toByteArray());
        EncryptedTokenData _encK = TokenAccessor.getAppSettings().getKeyStore().encrypt(strippedKey, XYZSessionTokenType.SST_TOKEN);
        TokenByteData _tokenData = new TokenByteData(_encK.getData(), TokenByteData.ENCRYPTION.STORAGE);
        StoredTokenData data = new StoredTokenData(encoding, _tokenData, XYZSessionTokenType.SST_TOKEN, expiresInMillis, 0L, "");
        try {
            getPersistentStorage().saveToken(data);
        } catch (Throwable e) {
            getLogger().err("saveSstKey failed to save: " + e, e);
        }
    }

    public final TokenStorage getPersistentStorage() {
        return TokenAccessor.getPersistence().getLiveTokenStorage();
    }

    @Override
    public void clearTokenData() {
        getPersistentStorage().clearToken();
        getLogger().log("SstAccessController.clearTokenData", true);
    }

    @Override
    public StoredTokenData readTokens(LoadedTokenDataList.ReadTokensMode mode) {
        StoredTokenData storedToken = getStoredSstToken();
        // Returns null when there is no valid stored token, or when decryption throws or yields
        // null.
        if (storedToken == null) {
            return null;
        }
        EncryptedTokenData _encK = null;
        try {
            _encK = getKeyStoreAccessor().decrypt(new EncryptedTokenData(storedToken.getTokenBytes().getBytes()), storedToken.getTokenType());
        } catch (Throwable e) {
            getLogger().err("loadInitialTokenData failed to decrypt " + storedToken, e);
        }

        if (_encK == null) {
            return null;
        }

        // The decrypted bytes are wrapped again as PC_READY, keeping the stored encoding, type,
        // expiry and timestamp.
        TokenByteData _tokenData = new TokenByteData(_encK.getData(), TokenByteData.ENCRYPTION.PC_READY);
        StoredTokenData res = new StoredTokenData(storedToken.getEncoding(), _tokenData, storedToken.getTokenType(), storedToken.getExpiresIn(), storedToken.getTimestamp(), "");
        // The token is logged only when extended logging is enabled.
        if (getLogger().extLogEnabled()) {
            getLogger().log(String.format("loadInitialTokenData \"%s\" was retrieved from persistence ", res));
        }
        return res;
    }

    @Override
    public void performLogin(MobileAuthParams mobileAuthParams) {
    }

    @Override
    public String getLogPrefix() {
        return "SST: ";
    }

    @Override
    public String getTokenName() {
        return TokenHashCalculator.getTokenName();
    }
}

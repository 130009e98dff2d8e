/*
 * Encrypts and decrypts token bytes with an Android key store key chosen by token type. For token
 * types that allow it, encryption falls back to a text cipher keyed by the device password. Token
 * types map onto two aliases, and TST tokens get their own key with a TST expiry. The class
 * implements CryptoCallbacks, giving the base class alias, expiry, persistence, logging and date
 * formatting through Object-typed methods that cast to XYZSessionTokenType. Key preparation is
 * done by the base prepareKeyStore before each encryption.
 */
package atws.shared.auth.token;

import android.content.Context;
import android.util.Base64;

import atws.shared.app.AppController;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.AppConfig;

import com.connection.auth2.AuthState;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.EncryptedTokenData;
import com.connection.auth2.XYZSessionTokenType;

import diagnostics.LogSink;

import java.util.Date;

import keystore.BaseKeyStoreAccessor;
import keystore.KeyAlias;

import logging.Logger;

import app.navigation.NavigationHub;

import text.CryptoCallbacks;
import text.StringUtils;
import text.TextCipher;

import app.auth.token.TstAccessController;

import utils.DateUtils2;
import utils.MacAddressProvider;

public class KeyStoreAccessor extends BaseKeyStoreAccessor implements CryptoCallbacks {

    /**
     * Only when the MAC address provider reports secure, a configured alias string that matches an
     * enum value replaces the static BaseKeyStoreAccessor.keyAlias, which affects every instance;
     * an empty or unmatched value changes nothing.
     */
    public KeyStoreAccessor() {
        if (MacAddressProvider.getInstance().isSecure()) {
            STORE_KEY_ALIAS override = STORE_KEY_ALIAS.fromAlias(AppConfig.instance.getGenerateKeysFatalErrorSimulation());
            if (override != null) {
                BaseKeyStoreAccessor.keyAlias = override;
            }
        }
    }

    /**
     * Six token types share the common alias, and TST_TOKEN and TST_PIN_TOKEN share the TST alias.
     * Any other type gets null plus a warning, and callers treat null as "no key".
     */
    public static String getKeyStoreAliasFor(XYZSessionTokenType tokenType, LogSink logger) {
        String alias = null;
        if (tokenType == XYZSessionTokenType.NONE ||
                tokenType == XYZSessionTokenType.K_IN_MEMORY ||
                tokenType == XYZSessionTokenType.SOFT_TOKEN ||
                tokenType == XYZSessionTokenType.PERM_TOKEN ||
                tokenType == XYZSessionTokenType.SST_TOKEN ||
                tokenType == XYZSessionTokenType.ZENITH_KEY) {
            alias = STORE_KEY_ALIAS.COMMON_NONE_EXPIRED_KEY_STORE_ALIAS.alias();
        } else if (tokenType == XYZSessionTokenType.TST_TOKEN || tokenType == XYZSessionTokenType.TST_PIN_TOKEN) {
            alias = STORE_KEY_ALIAS.FINGERPRINT_TST_KEY_STORE_ALIAS.alias();
        }
        if (alias == null) {
            logger.logWarning("Failed to provide keystore alias for token:" + tokenType);
        }
        return alias;
    }

    /**
     * Prepares the key for NONE, which is the common alias.
     */
    public void resetKeyStore(Context ctx) {
        prepareKeyStore(XYZSessionTokenType.NONE, ctx);
    }

    public String getKeyStoreAlias(XYZSessionTokenType tokenType) {
        return getKeyStoreAliasFor(tokenType, getLogger());
    }

        /**
     * Makes the key of the token type: a TST key is valid for the TST time to live from now. With
     * replace, a key that exists is dropped first, so a new one is made.
     */
    public void generateKey(XYZSessionTokenType tokenType, long whenLoggedInMillis, boolean replace, Context context) {
        // A null alias skips the drop, but prepareKeyStore still runs.
        String alias = getKeyStoreAlias(tokenType);
        if (replace && alias != null) {
            try {
                java.security.KeyStore store = java.security.KeyStore.getInstance("AndroidKeyStore");
                // AndroidKeyStore must be loaded with a null parameter before any lookup or
                // delete.
                store.load(null);
                if (store.containsAlias(alias)) {
                    store.deleteEntry(alias);
                }
            } catch (Exception e) {
                // A failed drop is only logged, and key preparation still goes ahead.
                logError(".generateKey failed to drop key " + alias, e);
            }
        }
        prepareKeyStore(tokenType, context);
    }

/** The key pair entry of the token type in the key store; null when there is none (or no key pair). */
    public java.security.KeyStore.PrivateKeyEntry getKeyEntry(XYZSessionTokenType tokenType) throws Exception {
        String alias = getKeyStoreAlias(tokenType);
        if (alias == null) {
            return null;
        }
        java.security.KeyStore store = java.security.KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // A secret-key entry or a missing entry both end as null below.
        java.security.KeyStore.Entry entry = store.getEntry(alias, null);
        return entry instanceof java.security.KeyStore.PrivateKeyEntry ? (java.security.KeyStore.PrivateKeyEntry) entry : null;
    }

    /**
     * Only TST_TOKEN gets an expiry; TST_PIN_TOKEN and every other type get 0. For example, with a
     * TTL of one hour the result is the current time plus 3600000 ms.
     */
    public long getExpiryTime(XYZSessionTokenType tokenType) {
        if (tokenType == XYZSessionTokenType.TST_TOKEN) {
            return System.currentTimeMillis() + TstAccessController.tstTtlMillis;
        }
        return 0L;
    }

    public void persistTokenType(XYZSessionTokenType sessionToken) {
        // Null is ignored, and the flag is set only once the platform is initialized, otherwise
        // nothing is stored.
        if (sessionToken == null) {
            return;
        }
        BaseTwsPlatform instance = BaseTwsPlatform.getInstance();
        if (instance != null && instance.isInitialized()) {
            AppController.getInstance().setTokenFlag(AuthState.forId(sessionToken.id()), true);
        }
    }

    @Override
    public EncryptedTokenData encrypt(byte[] dataIn, XYZSessionTokenType tokenType) {
        EncryptedTokenData dataOut = null;
        // The key is prepared on every call, using the application context reached through
        // NavigationHub.
        prepareKeyStore(tokenType, NavigationHub.getPortfolioIntents().getContext().getApplicationContext());
        try {
            dataOut = EncryptedTokenData.createNativeApi(encryptWithKey(tokenType, dataIn)).requireUserAuth(tokenType.isTstToken());
        } catch (Throwable e) {
            getLogger().logError(String.format(".encryptData failed to encrypt data by key=%s", tokenType), e);
        }
        if (dataOut == null) {
            if (tokenType.isFallbackEncryptionAllowed()) {
                try {
                    byte[] base64encoded = Base64.encode(dataIn, Base64.DEFAULT);
                    String base64EncodedStr = new String(base64encoded, "UTF-8");
                    String crypto = TextCipher.encrypt(base64EncodedStr, MacAddressProvider.getInstance().getPassword().getBytes());
                    dataOut = EncryptedTokenData.createFallback(crypto.getBytes("UTF-8"));
                    getLogger().logDebug(String.format(".encryptData %s encrypted by fallback case", tokenType));
                } catch (Throwable e) {
                    getLogger().logError(String.format(".encryptData failed to fallback-encrypt data by key=%s", tokenType), e);
                }
            }
        }
        return dataOut;
    }

    /** Decrypts stored token bytes, which do not keep how they were encrypted: by the key first, else (where the type allows it) the fallback way. */
    public EncryptedTokenData decrypt(com.connection.auth2.TokenByteData dataIn, XYZSessionTokenType tokenType) {
        EncryptedTokenData out = decrypt(EncryptedTokenData.createNativeApi(dataIn.getBytes()), tokenType);
        // For example, if the key fails and fallback is allowed, the same bytes are tried as
        // fallback data; if fallback is not allowed, the result is null.
        return out != null || !tokenType.isFallbackEncryptionAllowed() ? out : decrypt(EncryptedTokenData.createFallback(dataIn.getBytes()), tokenType);
    }

    @Override
    public EncryptedTokenData decrypt(EncryptedTokenData dataIn, XYZSessionTokenType tokenType) {
        byte[] dataOut = null;
        if (dataIn.isNativeApi()) {
            try {
                dataOut = decryptWithKey(tokenType, dataIn.getData());
            } catch (Exception e) {
                getLogger().logError(String.format(".decryptData Failed to decrypt dataIn by key=%s", tokenType), e);
            }
        } else {
            try {
                String str = new String(dataIn.getData(), "UTF-8");
                byte[] base64endoded = TextCipher.decrypt(str, MacAddressProvider.getInstance().getPassword().getBytes()).getBytes("UTF-8");
                dataOut = Base64.decode(base64endoded, Base64.DEFAULT);
            } catch (Throwable e) {
                getLogger().logWarning(String.format(".decryptData failed to fallback-decrypt data by key=%s", tokenType));
            }
        }
        return dataOut != null ? new EncryptedTokenData(dataOut, dataIn.getEncryptionType()) : null;
    }

    @Override
    public LogSink createLogger() {
        return new Logger("KeyStoreAccessor");
    }

    @Override
    public void logError(String message, Throwable t) {
        getLogger().logError(message, t);
    }

    @Override
    public String formatDate(Date date) {
        return DateUtils2.formatTimestamp(date);
    }

    @Override
    public String getAlias(Object tokenType) {
        // The cast throws ClassCastException when given anything other than an
        // XYZSessionTokenType; the same holds for getExpiry and persist.
        return getKeyStoreAlias((XYZSessionTokenType)tokenType);
    }

    @Override
    public boolean isOverrideActive() {
        return AuthenticationHandler.isOverrideActive();
    }

    @Override
    public long getExpiry(Object tokenType) {
        return getExpiryTime((XYZSessionTokenType)tokenType);
    }

    @Override
    public void persist(Object tokenType) {
        persistTokenType((XYZSessionTokenType)tokenType);
    }

    /**
     * The default key is the NONE type's key, which is the common alias.
     */
    public EncryptedTokenData decryptWithDefaultKey(EncryptedTokenData dataIn) {
        return decrypt(dataIn, XYZSessionTokenType.NONE);
    }

    public EncryptedTokenData encryptWithDefaultKey(byte[] dataIn) {
        return encrypt(dataIn, XYZSessionTokenType.NONE);
    }


    /**
     * The two aliases under which keys are kept; toString returns the alias string itself.
     */
    public enum STORE_KEY_ALIAS implements KeyAlias {
        FINGERPRINT_TST_KEY_STORE_ALIAS("TST"),
        COMMON_NONE_EXPIRED_KEY_STORE_ALIAS("COMMON_NONE_EXPIRED_KEY"),
        ;

        private final String m_alias;

        STORE_KEY_ALIAS(String alias) {
            m_alias = alias;
        }

        public static STORE_KEY_ALIAS fromAlias(String value) {
            return findByAlias(value);
        }

        /**
         * Returns null for an empty value or when no enum's alias string matches.
         */
        private static STORE_KEY_ALIAS findByAlias(String value) {
            if (StringUtils.isEmpty(value)) {
                return null;
            }
            for(STORE_KEY_ALIAS e: STORE_KEY_ALIAS.values()) {
                if (StringUtils.equals(e.m_alias, value)) {
                    return e;
                }
            }
            return null;
        }

        @Override
        public String alias() {
            return m_alias;
        }

        @Override
        public String toString() {
            return m_alias;
        }
    }
}

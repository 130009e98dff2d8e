/*
 * Persists the current session token in encrypted form and restores it until it expires.
 * saveStoredToken combines the token number with the current pc, encrypts the pair through the key
 * store, and saves a record whose expiry is lifetimeMillis ahead. readTokens loads that record,
 * decrypts it, and rebuilds a TokenData whose bytes are ready for use. Both paths put the usable
 * token into the base-class cache, keyed by the hash of the stored record, so a cached read skips
 * decryption while the record stays unchanged. Several failure paths, and a token of the wrong
 * type, clear both storage and cache.
 */
package app.auth.token;

import atws.shared.app.AppController;
import atws.shared.app.BaseClient;
import atws.shared.auth.token.KeyStoreAccessor;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.AppPersistentStore;
import atws.shared.persistent.TokenStorage;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.EncryptedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.TokenData;
import com.connection.auth2.TokenHashCalculator;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;

import control.AllowedFeatures;

import login.UserCredentials;

import account.session.UserSession;

import text.BigNumber;

import utils.Logger;

/**
 * Stores the current session token encrypted in persistence and reads it back while it has not expired.
 */
public class StoredTokenAccessor extends TokenAccessor {
  /**
   * Set by the static block: 10 minutes in Zenith mode, 45 otherwise; AuthDialogController also
   * shows it to the user.
   */
  public static int lifetimeMinutes;
  /**
   * Same lifetime in milliseconds, e.g. 45 × 60000 = 2700000; it is added to the save time to get
   * the expiry.
   */
  public static long lifetimeMillis;
  public static String logPrefix;
  public final Logger stLogger = new Logger(getLogPrefix());

  static {
    // token lifetime depends on the session mode
    int minutes;
    // The mode is read once, at class load, so the lifetime stays fixed for the process.
    if (AllowedFeatures.isZenithMode()) {
      minutes = 10;
    } else {
      minutes = 45;
    }
    lifetimeMinutes = minutes;
    lifetimeMillis = minutes * 60000L;
    logPrefix = "ST: ";
  }

  public static boolean matchesTokenType(XYZSessionToken sessionToken) {
    // In Zenith mode only Zenith tokens qualify, otherwise only soft ones; saveStoredToken clears
    // storage when the check fails.
    return AllowedFeatures.isZenithMode() ? sessionToken.getType().isZenith() : sessionToken.getType().isSoft();
  }

  /**
   * @param removeIfExpired clears an expired token from the storage
   * @return the stored token if it has not expired
   */
  public final TokenData loadStoredToken(boolean removeIfExpired) {
    // Without auto-reconnect any stored token is ignored, so hasStoredToken and readTokens report
    // none; storage is not cleared here.
    if (!AppConfig.instance.isAutoReconnect()) {
      return null;
    }
    TokenStorage tokenStorage = getStoredTokenItem();
    if (tokenStorage != null && tokenStorage.hasValidToken()) {
      TokenData stToken = tokenStorage.getToken();
      // An expiry equal to the current time still counts as valid; only a strictly earlier expiry
      // is expired.
      boolean isExpired = stToken.getExpireTime() < System.currentTimeMillis();
      // Removal is optional: hasStoredToken checks without side effects, while readTokens passes
      // true.
      if (isExpired && removeIfExpired) {
        tokenStorage.clearToken();
      }
      if (!isExpired) {
        return stToken;
      }
    }
    return null;
  }

  public boolean hasStoredToken() {
    return loadStoredToken(false) != null;
  }

  public final void saveStoredToken() {
    XYZSessionToken ourToken = AuthenticationHandler.currentSessionToken();
    if (ourToken == null) {
      stLogger.err("saveStKey failed due 'K' isn't available.");
      return;
    }
    if (!matchesTokenType(ourToken)) {
      stLogger.log(String.format("saveStKey failed due current 'K' is %s", ourToken.getType()), true);
      clearTokenData();
      return;
    }

    BaseClient app = getAppSettings();
    final XYZSessionTokenType kType = ourToken.getType();
    byte[] combinedPair = null;
    String clientToken = "";
    // A failure while combining leaves combinedPair null, which leads to the clear-and-log branch
    // below; a failure only while hashing leaves clientToken empty.
    try {
      final BigNumber pc = ourToken.getTokenNumber();
      final BigNumber kc = AuthenticationHandler.currentPc();
      combinedPair = combinePcKeys(pc, kc, stLogger);
      clientToken = TokenHashCalculator.calculate(pc);
    } catch (Throwable t) {
      stLogger.err(String.format("saveStKey failed due broken store-token producing %s", ourToken.describe()), t);
    }
    // Encryption is keyed by the token type, and readTokens passes the stored type back when
    // decrypting.
    final EncryptedTokenData encryptedToken = combinedPair != null ? getKeyStoreAccessor().encrypt(combinedPair, kType) : null;

    if (encryptedToken != null) {
      final TokenByteData tokenData = new TokenByteData(encryptedToken.getData(), TokenByteData.ENCRYPTION.STORAGE);
      final long createTime = System.currentTimeMillis();
      final long expireTime = createTime + lifetimeMillis;
      long kFlags = ourToken.getFlags();
      // Toggles bit 0x10 only when hasKTokenFlag reports the flag, so in that case the stored
      // flags differ from the live token's.
      if (XYZSessionToken.hasKTokenFlag(kFlags)) {
        kFlags = kFlags ^ 0x10L;
      }
      TokenData mStoredToken;
      // Zenith records also carry the account name of the user's loaded ZENITH_KEY token, or null
      // when the session, user or token is missing.
      if (kType.isZenith()) {
        final UserSession userSession = app.getTokenManager();
        UserCredentials user = userSession != null ? userSession.getUser() : null;
        TokenData userToken = user != null ? user.getLoadedTokenDataList().findByType(XYZSessionTokenType.ZENITH_KEY) : null;
        mStoredToken = new TokenData(app.getUserName(), tokenData, kType, expireTime, kFlags, clientToken, userToken != null ? userToken.getAccountName() : null);
      } else {
        mStoredToken = new TokenData(app.getUserName(), tokenData, kType, expireTime, kFlags, clientToken);
      }

      try {
        getStoredTokenItem().saveToken(mStoredToken);
        if (stLogger.extLogEnabled()) {
          stLogger.log(String.format("saveStKey \"%s\" was saved into persistence item \"%s\"", ourToken.describe(), mStoredToken));
        }
        // The cache gets the unencrypted pair marked PC_READY, keyed by the encrypted record just
        // saved, so the next cached read skips decryption.
        TokenByteData partialData = new TokenByteData(combinedPair, TokenByteData.ENCRYPTION.PC_READY);
        TokenData partialToken = new TokenData(app.getUserName(), partialData, kType, expireTime, kFlags, clientToken, mStoredToken.getAccountName());
        cacheToken(partialToken, mStoredToken);
      } catch (Throwable t) {
        stLogger.err("saveStKey failed to save \"K\"=" + ourToken.describe(), t);
      }
    } else {
      clearTokenData();
      stLogger.err("saveStKey failed to save \"K\"=" + ourToken.describe());
    }
  }

  public final TokenStorage getStoredTokenItem() {
    AppPersistentStore persistentStore = getPersistence();
    return persistentStore != null ? persistentStore.getDemoTokenStorage() : null;
  }

  public void saveTokenIfEnabled() {
    // Acts only while the authorized flag is set: a busy app saves the token, otherwise any stored
    // token is dropped.
    if (getControlInstance().isAuthorizedFlag()) {
      if (getAppSettings().isBusy()) {
        saveStoredToken();
      } else {
        clearTokenData();
      }
    }
  }

  @Override
  public void clearTokenData() {
    // Storage and cache are cleared together, so a cached token cannot outlive its record; the
    // cache is cleared even without storage.
    TokenStorage storage = getStoredTokenItem();
    if (storage != null) {
      storage.clearToken();
      getLogger().log("StAccessController.clearTokenData", true);
    }
    clearCache();
  }

  @Override
  public String getLogPrefix() {
    return logPrefix;
  }

  @Override
  public void performLogin(MobileAuthParams params) {
    // NOP
  }

  @Override
  public String getTokenName() {
    // produceToken passes this empty name to generateToken, and syncTokenTimestamp uses it in its
    // message.
    return "";
  }

  /**
   * Tries to obtain the token from the cache first.
   *
   * @return the cached token or the one restored from persistence, null if none is available
   */
  @Override
  public TokenData readTokens(LoadedTokenDataList.ReadTokensMode readTokensMode) {
    // Passing true removes an expired record; the auto-reconnect and expiry checks run before any
    // cache lookup.
    TokenData storedToken = loadStoredToken(true);
    if (storedToken == null) {
      return null;
    } else {
      // The cache answers only in UseCacheTokens mode and only for this record's hash, so
      // readTokensFromPersistence always decrypts.
      TokenData cachedToken = getCachedToken(readTokensMode, storedToken);
      if (cachedToken != null) {
        return cachedToken;
      } else {
        EncryptedTokenData encryptedTokenData = null;
        try {
          KeyStoreAccessor keyStore = getKeyStoreAccessor();
          // Any exception is logged and yields null, leaving the stored record in place.
          encryptedTokenData = keyStore.decrypt(new EncryptedTokenData(storedToken.getTokenData().getBytes()), storedToken.getType());
        } catch (Throwable t) {
          stLogger.err("loadInitialTokenData failed to decrypt" + storedToken, t);
        }
        if (encryptedTokenData != null) {
          // Every field but the payload is copied from the stored record; the payload is now the
          // decrypted pair marked PC_READY.
          final TokenByteData kPkCbd = new TokenByteData(encryptedTokenData.getData(), TokenByteData.ENCRYPTION.PC_READY);
          final TokenData retrievedToken =
            new TokenData(storedToken.getUserId(),
                       kPkCbd,
                       storedToken.getType(),
                       storedToken.getExpireTime(),
                       storedToken.getFlags(),
                       storedToken.getClientToken(),
                       storedToken.getAccountName());
          if (stLogger.extLogEnabled()) {
            stLogger.log(String.format("loadInitialTokenData \"%s\" was retrieved from persistence ", retrievedToken));
          }
          cacheToken(retrievedToken, storedToken);
          return retrievedToken;
        } else {
          return null;
        }
      }
    }
  }
}

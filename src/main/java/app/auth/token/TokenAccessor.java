/*
 * Shared base for token accessors. It reaches app singletons, persistence and the key store
 * through static helpers, and keeps a one-entry cache pairing a stored record's hash with the
 * token derived from it. Subclasses supply reading, clearing, login and the token name. tokenType,
 * hasToken and isValid all go through readTokensFromPersistence, so they read in persistence mode
 * and bypass the cache. produceToken asks AuthenticationHandler for a new token and reports
 * through TokenCallback.
 */
package app.auth.token;

import android.app.Activity;
import android.util.Pair;

import atws.shared.app.AppController;
import atws.shared.app.BaseClient;
import atws.shared.app.AppFlags;
import atws.shared.auth.token.KeyStoreAccessor;
import atws.shared.persistent.AppPersistentStore;
import atws.shared.persistent.TokenStorage;

import com.connection.auth2.AuthCryptoUtils;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.TokenData;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;

import control.ConnectionController;

import java.util.Date;

import login.UserCredentials;

import app.navigation.DialogFactory;
import app.navigation.NavigationHub;

import text.BigNumber;

import utils.DateUtils2;
import utils.Logger;

/**
 * Base for token accessors: produces tokens and caches the last decrypted token.
 */
public abstract class TokenAccessor {
  /**
   * getLogPrefix is called while the base part is being built, before subclass instance fields are
   * set; StoredTokenAccessor returns a static field, which is already assigned.
   */
  public final Logger logger = new Logger(getLogPrefix());
  /**
   * Single cache entry: first is the stored record's hashCode, second the usable token; null when
   * empty.
   */
  public Pair<Integer, TokenData> cachedPair;

  public static ConnectionController getControlInstance() {
    return ConnectionController.getInstance();
  }

  public static BaseClient getAppSettings() {
    return AppController.getInstance();
  }

  public static AppPersistentStore getPersistence() {
    return NavigationHub.getPersistentStore();
  }

  public static byte[] combinePcKeys(BigNumber pc, BigNumber kc, Logger logger) throws SessionCoding.CodingException {
    // Both numbers lose a leading zero byte before SessionCoding combines them; the combine step
    // may throw CodingException to the caller.
    final byte[] pcBytes = AuthCryptoUtils.stripLeadingZero(pc.toByteArray());
    final byte[] kcBytes = AuthCryptoUtils.stripLeadingZero(kc.toByteArray());
    // The kc value is logged in hex only while an override is active.
    if (AuthenticationHandler.isOverrideActive()) {
      logger.log("pc:" + kc.toString(16));
    }
    return SessionCoding.combine(pcBytes, kcBytes);
  }

  public static Activity getActivity() {
    return DialogFactory.getCurrentActivity();
  }

  /**
   * @param cachedToken the stored token the cache entry is keyed by; must not be null
   * @return null if cannot be handled with cache
   */
  public TokenData getCachedToken(LoadedTokenDataList.ReadTokensMode readTokensMode, TokenData cachedToken) {
    Pair<Integer, TokenData> pair = cachedPair;
    // Any mode other than UseCacheTokens bypasses the cache.
    if (pair != null && readTokensMode == LoadedTokenDataList.ReadTokensMode.UseCacheTokens) {
      Integer key = pair.first;
      // The Integer is unboxed and compared with an int, so a match rests on equal hash codes
      // alone.
      if (key == cachedToken.hashCode()) {
        return pair.second;
      }
    }
    return null;
  }

  public void clearCache() {
    cachedPair = null;
  }

  /**
   * Caches ourToken keyed by the hash of cachedToken; does nothing if either is null.
   */
  public void cacheToken(TokenData ourToken, TokenData cachedToken) {
    if (ourToken != null && cachedToken != null) {
      cachedPair = new Pair<>(cachedToken.hashCode(), ourToken);
    }
  }

  public abstract void clearTokenData();

  public void resetTokens() {
    clearTokenData();
  }

  /** The type of the token in storage; null without one. */
  public XYZSessionTokenType tokenType() {
    // readTokensFromPersistence goes through readTokens, which in StoredTokenAccessor also removes
    // an expired record.
    TokenData token = readTokensFromPersistence();
    return token != null ? token.getType() : null;
  }

  /** A token is in storage (it may have expired). */
  public boolean hasToken() {
    return readTokensFromPersistence() != null;
  }

  /** The token in storage has not expired. */
  public boolean isValid() {
    TokenData token = readTokensFromPersistence();
    // The result is null-checked and its expiry tested again at the current time.
    return token != null && !token.isExpired(System.currentTimeMillis());
  }

  /** Drops the stored token and the cached one. */
  public void clear() {
    clearTokenData();
  }

  public boolean isSessionAvailable(UserCredentials uc) {
    // Credentials must be non-empty and the login must not be an invalid user name.
    return !UserCredentials.isNullOrEmpty(uc) && !UserCredentials.isInvalidUserName(uc.getLogin());
  }

  public KeyStoreAccessor getKeyStoreAccessor() {
    return getAppSettings().getKeyStore();
  }

  public interface TokenCallback {
    void onToken(BigNumber token, BigNumber tokenKey, XYZSessionTokenType tokenType);

    void onError(String msg);
  }

  /**
   * Reads the token from persistence without using the cache.
   */
  public TokenData readTokensFromPersistence() {
    return readTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);
  }

  public abstract TokenData readTokens(LoadedTokenDataList.ReadTokensMode useCacheTokens);

  public Logger getLogger() {
    return logger;
  }

  public void logDebug(String message) {
    logger.log(message, isDebugEnabled());
  }

  public void log2(String message, boolean info) {
    logger.log(message, info);
  }

  public abstract String getLogPrefix();

  /**
   * check for overrides and debugging
   */
  public boolean isDebugEnabled() {
    return AuthenticationHandler.isOverrideActive() || AppFlags.isDebugMode();
  }

  public void onLogin(final MobileAuthParams params) {
    // A busy app runs the subclass login and clears tokens if it throws; otherwise tokens are
    // cleared without any login.
    if (AppController.getInstance().isBusy()) {
      try {
        performLogin(params);
      } catch (Throwable e) {
        getLogger().err("onLogin: failed to access", e);
        clearTokenData();
      }
    } else {
      clearTokenData();
    }
  }

  public abstract void performLogin(MobileAuthParams params);

  public abstract String getTokenName();

  /**
   * Derives a token for the given pc and hands it to the callback, or reports an error.
   */
  public void produceToken(final BigNumber pc, final TokenCallback callback, final XYZSessionTokenType supportedType) {
    XYZSessionToken token = AuthenticationHandler.currentSessionToken();
    BigNumber tokenNumber = token != null ? token.getTokenNumber() : null;
    // A missing session token or token number ends in onError before any generation.
    if (tokenNumber == null) {
      callback.onError("Token produce requested while authorization data is missing!");
      return;
    }

    BigNumber kc;
    try {
      // Only IllegalStateException is turned into onError; other exceptions reach the caller.
      kc = AuthenticationHandler.generateToken(getTokenName(), supportedType);
    } catch (IllegalStateException ex) {
      callback.onError(ex.getMessage());
      return;
    }
    // The generated kc goes in as the first argument and the given pc as the second.
    callback.onToken(kc, pc, supportedType);
  }

  public void produceTokenFromPc(final String pcStr, final TokenCallback callback, final XYZSessionTokenType supportedType) {
    // Parses pcStr as base 10, using the given text as the failure message.
    BigNumber pc = AuthCryptoUtils.parseBigNumber(pcStr, 10, "Failed to parse pc:" + pcStr);
    produceToken(pc, callback, supportedType);
  }

  public void syncTokenTimestamp(TokenStorage tokenStorage) {
    if (tokenStorage != null) {
      TokenData mToken = tokenStorage.getToken();
      try {
        // prolong yields a record with a later expiry, which is saved over the old one; any
        // failure is logged.
        TokenData mStoredToken = mToken.prolong();
        tokenStorage.saveToken(mStoredToken);
        log2(String.format("token timestamp prolonged from \"%s\" to \"%s\"", DateUtils2.formatTimestamp(new Date(mToken.getExpireTime())), DateUtils2.formatTimestamp(new Date(mStoredToken.getExpireTime()))), true);
      } catch (Throwable t) {
        getLogger().err("Failed to save tst key!", t);
      }
    } else {
      // Without storage nothing is prolonged; only an error naming the token is logged.
      getLogger().err(String.format("Failed to sync %s token, storage is not available", getTokenName()));
    }
  }
}

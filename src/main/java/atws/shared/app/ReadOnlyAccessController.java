/*
 * Builds on TokenAccessor to handle the permanent read-only token (PST). savePermTokenInternal
 * combines the token with the pc key, encrypts the result through the key store and puts it into
 * ReadOnlyTokenStorage; readTokens returns a cached copy or decrypts the stored one.
 * ReadOnlyLoginCallback receives the outcome of a read-only login request. On success it saves the
 * new token; on failure it clears stored data and, on the owner activity, swaps progress dialog 45
 * for error dialog 46. The text for that error dialog is kept in errorInfo.
 */
package atws.shared.app;

import android.app.Activity;

import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.EncryptedTokenData;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.TokenHashCalculator;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;

import java.security.InvalidParameterException;

import atws.shared.persistent.AppConfig;
import atws.shared.persistent.AppPersistentStore;
import atws.shared.persistent.ReadOnlyTokenStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.TokenStorage;

import control.AllowedFeatures;
import control.ConnectionController;

import app.resources2.ResourceStrings;

import login.LoginCallback;
import login.UserCredentials;

import app.navigation.NavigationHub;

import resources.StringIds;

import account.session.UserSession;

import text.BigNumber;
import text.StringUtils;

import app.auth.token.TokenAccessor;

import utils.ErrorInfo;
import utils.Logger;
import utils.Logger2;

/**
 * Stores, restores and regenerates the permanent read-only session token (PST).
 */
public class ReadOnlyAccessController extends TokenAccessor {

  /**
   * Forms the "PST: " prefix returned by getLogPrefix.
   */
  private static final String READ_ONLY_TOKEN_COMMAND = "PST";

  /**
   * Written by ReadOnlyLoginCallback.onError on the UI thread just before dialog 46 is requested;
   * null until the first failure.
   */
  public ErrorInfo errorInfo;

  /**
   * Lower bound checked in performLogin against the controller's client id.
   */
  public static Integer minServerVersion = 1;
  public static Integer maxServerVersion = 2;

  /**
   * Reports the controller's client id only while the app settings report busy, and null
   * otherwise.
   */
  public Integer getServerVersion() {
    if (TokenAccessor.getAppSettings().isBusy()) {
      return TokenAccessor.getControlInstance().getClientId();
    } else {
      return null;
    }
  }

  @Override
  public String getTokenName() {
    return TokenHashCalculator.getTokenName();
  }

  /**
   * Final, so retries and regeneration through this controller always request a PERM_TOKEN.
   */
  public final XYZSessionTokenType getTokenType() {
    return XYZSessionTokenType.PERM_TOKEN;
  }

  public static ReadOnlyTokenStorage getTokenStorage() {
    return getPersistence().getReadOnlyTokenStorage();
  }


  /**
   * Inner class, so it can save through its controller. When activity is null, no dialog is shown
   * or removed; onSuccess may be null too.
   */
  public class ReadOnlyLoginCallback implements LoginCallback, TokenCallback {
    public final Runnable onSuccess;
    public final Activity activity;

    public ReadOnlyLoginCallback(Runnable onSuccess, Activity activity) {
      this.onSuccess = onSuccess;
      this.activity = activity;
    }

    @Override
    public void onCancel() {
    }

    /**
     * Routes to onError, so both report paths clear the stored PST.
     */
    @Override public void onError2(String message) {
      onError(message);
    }

    /**
     * Asks for a new token from the pc with this same callback, so the result arrives again in
     * onToken or onError.
     */
    @Override
    public void retry(String retry) {
      requestPermTokenRegen(ReadOnlyAccessController.this, retry, this, readTokenType(ReadOnlyAccessController.this));
    }

    /**
     * Removes the progress dialog first, on the UI thread, even if the token data then proves
     * unusable; any error dialog from onError comes after that.
     */
    @Override
    public void onToken(final BigNumber b1f, final BigNumber b1f0, final XYZSessionTokenType sessionTokenType) {
      Activity owner = ReadOnlyLoginCallback.this.activity;
      if (owner != null) {
        owner.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // read-only progress dialog
            activityOf(ReadOnlyLoginCallback.this).removeDialog(45);
          }
        });
      }
      // Without the pc part nothing is saved, and onError clears any stored PST.
      if (b1f0 == null) {
        onError("Read Only access arrived, while auth pc data is missing!");
        return;
      }
      // The pc is made current before saving and stays current even if saving throws.
      AuthenticationHandler.setCurrentPc(b1f0);
      try {
        savePermTokenStatic(ReadOnlyAccessController.this, b1f, b1f0);
        // onSuccess runs only after the save returns; coding and parameter failures skip it and go
        // to onError.
        if (onSuccess != null) {
          onSuccess.run();
        }
      } catch (SessionCoding.CodingException e) {
        Logger2.err("pst fail", e);
        onError("pst fail");
      } catch (InvalidParameterException ex) {
        Logger2.err("pst fail", ex);
        onError("pst fail");
      }
    }

    @Override
    public long getTimeoutMs() {
      // 30000 ms, that is 30 seconds, for a read-only login request.
      return 30000;
    }

    @Override
    public void onError(final String message) {
      Logger2.error("RO failed: " + message);
      // Stored read-only data is cleared and tokens are logged out on every failure, with or
      // without an activity.
      clearStoredPst();
      final Activity owner = activity;
      if (owner != null) {
        owner.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // replaces the progress dialog (45) with the error dialog (46)
            activityOf(ReadOnlyLoginCallback.this).removeDialog(45);
            // The error info is set before dialog 46 is requested.
            setErrorInfo(ReadOnlyAccessController.this, new ErrorInfo(ResourceStrings.getString(StringIds.read_only_error_title), message));
            activityOf(ReadOnlyLoginCallback.this).showDialog(46);
          }
        });
      }
    }

    /**
     * Posts dialog 45 on the owner's UI thread; runReadOnlyIn calls this before sending the login
     * request.
     */
    public void showProgressDialog() {
      final Activity owner = activity;
      if (owner != null) {
        owner.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            activityOf(ReadOnlyLoginCallback.this).showDialog(45);
          }
        });
      }
    }
  }

  private static void setErrorInfo(ReadOnlyAccessController readOnlyAccessController, ErrorInfo errorInfo) {
    readOnlyAccessController.errorInfo = errorInfo;
  }

  /**
   * Returns the combined bytes from savePermTokenInternal, or null when saving was skipped or
   * failed before combining.
   */
  private static byte[] savePermTokenStatic(ReadOnlyAccessController ac, BigNumber b1f1, BigNumber b1f2)
      throws SessionCoding.CodingException {
    return ac.savePermTokenInternal(b1f1, b1f2);
  }

  private static XYZSessionTokenType readTokenType(ReadOnlyAccessController ac) {
    return ac.getTokenType();
  }

  private static void logMessage(ReadOnlyAccessController ac, String message, boolean exterior) {
    ac.log2(message, exterior);
  }

  private static BaseClient getStoredTokenItem() {
    return TokenAccessor.getAppSettings();
  }

  private static void requestPermTokenRegen(ReadOnlyAccessController ac, String retry, TokenCallback tokenCallback,
                                            XYZSessionTokenType tokenType) {
    ac.produceTokenFromPc(retry, tokenCallback, tokenType);
  }

  /** Runs the task on the app's worker thread, where the session's work runs. */
  public void execute(Runnable task) {
    AppWorkerThread.getInstance().execute(task);
  }

  /**
   * Returns null for null bytes. Otherwise the bytes are encrypted by the key store as a
   * PERM_TOKEN and wrapped as STORAGE-encrypted data stamped with the current time.
   */
  public LoadedTokenData createTokenData(byte[] bytesToStore, String userName, String tokenMapping) {
    LoadedTokenData tData = null;
    if (bytesToStore != null) {
      XYZSessionTokenType tokenType = XYZSessionTokenType.PERM_TOKEN;
      EncryptedTokenData encriptedRet = getKeyStoreAccessor().encrypt(bytesToStore, tokenType);
      TokenByteData data = new TokenByteData(encriptedRet.getData(), TokenByteData.ENCRYPTION.STORAGE);
      // Config is 4 when the encryption needs user authentication and 0 otherwise; readTokens
      // copies it back unchanged.
      long config = encriptedRet.isUserAuthRequired() ? 4L : 0L;
      tData = new LoadedTokenData(userName, data, tokenType, System.currentTimeMillis(), config, tokenMapping);
    }
    return tData;
  }

  public ErrorInfo getErrorInfo() {
    return errorInfo;
  }

  /**
   * Runs the full failure path on the current activity: the PST is cleared, the progress dialog
   * removed and the error dialog shown, with no success action.
   */
  public void reportFailure(String message) {
    new ReadOnlyLoginCallback(null, TokenAccessor.getActivity()).onError(message);
  }

  /** The user goes on read-only at the second factor: the processor's key makes the read-only token (generateB2fro). */
  public void continueReadOnly(AuthProcessor processor) {
    generateB2fro(processor);
  }

  /**
   * Runs on the app worker thread. The current pc is read before the processor computes its key; a
   * null key only logs an error and saves nothing.
   */
  public void generateB2fro(final AuthProcessor processor) {
    AppWorkerThread.getInstance().execute(new Runnable() {
      @Override public void run() {
        logMessage(ReadOnlyAccessController.this, "On B2FRO click processing!", true);
        BigNumber currentKey = AuthenticationHandler.currentPc();
        BigNumber computedKey = processor.computeKey();
        if (computedKey == null) {
          Logger2.error("B2FRO failed to generate!");
        } else {
          byte[] storedSession = null;
          try {
            storedSession = savePermTokenStatic(ReadOnlyAccessController.this, computedKey, currentKey);
            BaseClient settings = getStoredTokenItem();
            // The credentials receive the bytes from the save, which are null when the save was
            // skipped; exceptions here are logged and dropped.
            settings.updateUserCredentials(storedSession);
          } catch (Exception e) {
            Logger2.err("Failed to save B2FRO!", e);
          }
        }
      }});
  }

  /**
   * Decides what happens to the PST after login. A server-side restriction clears it. Otherwise,
   * if the user has read-only access or read-only login is enabled, the ad is marked as shown. A
   * live user on paper then has read-only data cleared. Failing that, the PST is regenerated only
   * when the params ask for it and a soft token is in use.
   */
  @Override
  public void performLogin(MobileAuthParams params) {
    // ad is true when read-only access is not available, or when StringUtils.isGreater reports
    // minServerVersion greater than the client id.
    boolean ad = !BaseClient.isReadOnlyAccessible()
        || StringUtils.isGreater(minServerVersion, getControlInstance().getClientId());
    if (ad) {
      Logger2.log("ReadOnlyAccessController:onPaidLoggedIn: Read-Only(PST) has been restricted on server side.", true);
    }
    if (ad) {
      clearStoredPst();
    } else {
      boolean noAds = hasSessionAccess() || AppConfig.instance.isEnableReadOnlyLogin();
      if (noAds) {
        AppConfig.instance.setReadOnlyAccessAdShown(true);
      }
      UserSession session = NavigationHub.getLoginIntents().getTokenManager();
      boolean listEIA = session != null && UserCredentials.isLiveUserOnPaper(session.getUser());
      if (noAds || listEIA) {
        if (listEIA) {
          getPersistence().clearReadOnlyData();
        } else if (params != null && params.shouldRegeneratePst() && AuthenticationHandler.isSoftToken()) {
          // Regeneration uses the current pc and reports failures through a callback with no
          // activity, so a failure clears the PST without showing any dialog.
          produceToken(AuthenticationHandler.currentPc(), new TokenCallback() {
            @Override
            public void onToken(BigNumber b1f, BigNumber b1f0, final XYZSessionTokenType sessionTokenType) {
              try {
                savePermTokenStatic(ReadOnlyAccessController.this, b1f, b1f0);
                Logger2.log("ReadOnlyAccessController.onPaidLoggedIn: PST was regenerated successfully", true);
              } catch (SessionCoding.CodingException e) {
                onError(e.getMessage());
              }
            }

            @Override
            public void onError(String message) {
              new ReadOnlyLoginCallback(null, null).onError2(message);
              Logger2.error(message);
            }
          }, getTokenType());
        }
      }
    }
  }

  /**
   * Clears persisted read-only data when a store exists, then logs out the client's tokens in
   * every case.
   */
  public static void clearStoredPst() {
    AppPersistentStore persistence = getPersistence();
    if (persistence != null) {
      persistence.clearReadOnlyData();
    }
    BaseClient.getInstance().logoutTokens();
  }

  /**
   * Clears through the SharedPersistentStorage singleton rather than getPersistence, and then
   * drops the cached token.
   */
  @Override
  public void clearTokenData() {
    SharedPersistentStorage persistence = SharedPersistentStorage.getInstance();
    if (persistence != null) {
      persistence.clearReadOnlyData();
    }
    getLogger().log("ReadOnlyAccessController.clearTokenData", true);
    clearCache();
  }

  public void runReadOnly(Runnable onSuccess) {
    runReadOnlyIn(onSuccess, TokenAccessor.getActivity());
  }

  /**
   * There are three cases. With no current session token, it fails at once. When the storage is
   * not marked for removal, it shows progress and sends a login request whose answer arrives in
   * the callback. Otherwise the token is restored locally, and onSuccess runs only if that yields
   * data.
   */
  public void runReadOnlyIn(Runnable onSuccess, Activity activity) {
    ReadOnlyLoginCallback callback = new ReadOnlyLoginCallback(onSuccess, activity);
    if (AuthenticationHandler.currentSessionToken() == null) {
      callback.onError("Read only access requested, while auth data is missing!");
    } else if (!getTokenStorage().isMarkedForRemoval()) {
      callback.showProgressDialog();
      ConnectionController.getInstance().sendLoginRequest(callback);
    } else {
      LoadedTokenData token = LoadedTokenData.of(getTokenStorage().restoreToken());
      if (token != null && onSuccess != null) {
        onSuccess.run();
      }
    }
  }

  /**
   * Saves only when the session is available for the user and either the authorized flag is off or
   * read-only access is allowed. An unavailable session clears read-only data and logs the reason
   * for a live user on paper or the default shared user; a restriction clears the data and logs
   * diagnostics.
   */
  public final byte[] savePermTokenInternal(BigNumber b2fro, BigNumber b2fro0) {
    byte[] storedSession = null;
    BaseClient settings = getAppSettings();
    UserSession tokenManager = settings.getTokenManager();
    UserCredentials user = tokenManager != null ? tokenManager.getUser() : null;
    if (!isSessionAvailable(user)) {
      getPersistence().clearReadOnlyData();
      if (UserCredentials.isLiveUserOnPaper(user)) {
        Logger2.log("mapProdToPaper-ReadOnlyAccessController: Ignored to save Permanent token/pc due PROD login with PAPER mode", true);
      } else if (UserCredentials.isSameAsDefault(user)) {
        Logger2.log("modDemoUser-ReadOnlyAccessController: Ignored to save Permanent token/pc due login with SHARED DEMO user", true);
      }
    } else if (!ConnectionController.getInstance().isAuthorizedFlag() || BaseClient.isReadOnlyAccessible()) {
      String tokenShortName = XYZSessionToken.maskToken(b2fro);
      Logger logger = getLogger();
      try {
        // storedSession is set before encryption and storage, so the combined bytes are returned
        // even if a later step throws.
        storedSession = combinePcKeys(b2fro, b2fro0, logger);
        String login = BaseClient.getInstance().getUserName();
        LoadedTokenData tData = createTokenData(storedSession, login, TokenHashCalculator.calculate(b2fro));
        if (tData != null) {
          getTokenStorage().saveToken(tData);
          // The login name is recorded as the read-only user only after the token is saved.
          AppConfig.instance.setRoUname(login);
          logger.log(String.format("savePstKey:Latest pst saved \"%s\" into persistence item \"%s\"", tokenShortName, tData));
        } else {
          // createTokenData returns null only for null bytes; in that case cached data is cleared
          // as well.
          clearTokenData();
        }
      } catch (SessionCoding.CodingException e) {
        logger.err(String.format("saveStKey:Failed due broken store-token producing \"%s\"", tokenShortName), e);
      } catch (Throwable e) {
        logger.err("savePstKey:Failed to save \"PST\"=" + tokenShortName, e);
      }
    } else {
      getPersistence().clearReadOnlyData();
      BaseClient.logDiagnostics("ReadOnlyAccessController.savePst: PST is restricted due:");
    }
    return storedSession;
  }

  @Override
  public String getLogPrefix() {
    return READ_ONLY_TOKEN_COMMAND + ": ";
  }

  /**
   * Returns null when storage holds no valid token. Otherwise a cached copy for this mode wins.
   * Failing that, the stored token is decrypted and re-wrapped as PC_READY, keeping its user,
   * type, time, config and mapping. The result, which is null if decryption threw, is passed to
   * cacheToken.
   */
  @Override
  public LoadedTokenData readTokens(LoadedTokenDataList.ReadTokensMode readTokensMode) {
    TokenStorage tokenStorage = getTokenStorage();
    if (!tokenStorage.hasValidToken()) {
      log2("ReadOnlyAccessController.loadInitialTokenData: Key data is missing", true);
      // no data has been persisted so far.
      return null;
    } else {
      LoadedTokenData sesKey = LoadedTokenData.of(tokenStorage.getToken());
      LoadedTokenData restored = LoadedTokenData.of(getCachedToken(readTokensMode, sesKey));
      if (restored != null) {
        return restored;
      }

      Logger logger = getLogger();
      EncryptedTokenData encriptedRet = null;
      try {
        encriptedRet = getKeyStoreAccessor().decrypt(sesKey.getTokenData(), sesKey.getTokenType());
      } catch (Throwable e) {
        logger.err("loadInitialTokenData failed to decrypt" + sesKey, e);
      }
      restored = null;
      if (encriptedRet != null) {
        TokenByteData data = new TokenByteData(encriptedRet.getData(), TokenByteData.ENCRYPTION.PC_READY);
        restored = new LoadedTokenData(sesKey.getUserName(), data, sesKey.getTokenType(), sesKey.getCreationTime(),
            sesKey.getConfig(), sesKey.getTokenMapping());
        if (logger.extLogEnabled()) {
          logger.log(String.format("loadInitialTokenData \"%s\" was retrieved from persistence ", restored));
        }
      }
      cacheToken(restored, sesKey);
      return restored;
    }
  }

  /**
   * True when a store exists and either it has a read-only user or the build is an impact build.
   */
  public boolean hasSessionAccess() {
    AppPersistentStore persistence = getPersistence();
    return persistence != null && (persistence.hasReadOnlyUser() || AllowedFeatures.isImpactBuild());
  }


  /**
   * Marks the stored token for removal instead of deleting it, which sends runReadOnlyIn down its
   * restore branch; the client's tokens are then logged out.
   */
  public static void clearTokenState() {
    getTokenStorage().markTokenForRemoval();
    BaseClient.getInstance().logoutTokens();
  }

  /**
   * The credentials' tokens are cleared before they become the session user.
   */
  public void setLoginState(UserCredentials loginCredentials) {
    loginCredentials.clearTokens();
    BaseClient loginSession = getAppSettings();
    loginSession.setUser(loginCredentials);
  }

  /**
   * Callers run inside Runnables posted through that same activity, so it is non-null there.
   */
  private static Activity activityOf(ReadOnlyLoginCallback readOnlyLoginCallback) {
    return readOnlyLoginCallback.activity;
  }
  
}

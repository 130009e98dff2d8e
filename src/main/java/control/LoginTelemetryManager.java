/*
 * Collects timestamped checkpoints during a login attempt and uploads them as JSON telemetry.
 * initLoginTelemetry starts an attempt: it clears the list, takes the user, farm and timestamp
 * from the session, sets the end point and adds socket_start. Checkpoints are added only while the
 * end point is non-empty. Many public event methods hand their work to TelemetryHelper.submit. The
 * reporting methods add a last checkpoint, wrap the list in a LoginTelemetryDataHolder and call
 * uploadHolder, which builds the payload, sends it through the session's telemetry service when
 * ready or otherwise over HTTP with a fallback URL, and then clears the list. ScreenFlags gates a
 * one-off screen report on the login flags.
 */
package control;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import atws.shared.app.BaseClient;
import com.connection.auth2.AuthenticationHandler;
import login.UserCredentials;
import net.HttpRequest;
import net.IndexedStringBuilder;
import account.session.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import text.BitFlags;
import text.LogMessage;
import text.StringUtils;
import utils.AlertManager;
import utils.ConnectionConfig;
import utils.DateUtils2;
import utils.Logger;
import utils.Logger2;
import utils.MacAddressProvider;
import utils.TextUtils;

public abstract class LoginTelemetryManager extends TelemetryHelper {

  /**
   * Millisecond time format pinned to the EST5EDT zone. It is used for every checkpoint tr value
   * and for the time stamps in the payload.
   */
  public final static SimpleDateFormat timeFormat = createTimeFormat();
  public final Logger logger;
  /**
   * The formatted session timestamp, or null when the session has none; it is also pushed to the
   * session tracker.
   */
  public String userSession;
  public String serverName;
  /**
   * The session timestamp in seconds; buildTelemetryJson sends it as sstm unless it is undefined.
   */
  public long timestamp;
  public boolean powerSave;
  /**
   * A non-empty end point switches recording on. addCheckPoint does nothing while it is null or
   * empty, and resetSession sets it to null.
   */
  public String endPoint;
  public long startTime;
  /**
   * Set together with startTime by markStartTime. resetSession clears only startTime, so the
   * payload's time_stamp keeps the last attempt's start.
   */
  public long timeStamp;
  /**
   * A copy-on-write list: buildCheckPointJson iterates a snapshot, so checkpoints added during an
   * upload do not throw ConcurrentModificationException.
   */
  public final List checkPoints = new CopyOnWriteArrayList();
  public int port;
  /**
   * The try number of the attempt; resetSession sets it to -1.
   */
  public int attempt;
  public final ScreenFlags screenFlags = new ScreenFlags();
  public boolean newUser;
  /**
   * Milliseconds when the user tapped login, or 0 when unset. For LOGIN payloads
   * buildCheckPointJson substitutes the current time and stores it back here.
   */
  public long loginTapTime;
  public String host;
  /**
   * The primary upload URL. initLoginTelemetry replaces an empty value with the built-in default.
   */
  public String telemetryUrl;
  public boolean biometryUsed;
  public boolean screenReaderOn;

  public LoginTelemetryManager(String tag) {
    logger = new Logger(tag);
  }

  /**
   * Takes the millisecond format from DateUtils2 and pins it to EST5EDT, so the times read the
   * same whatever the device zone is.
   */
  public static SimpleDateFormat createTimeFormat() {
    SimpleDateFormat f2 = DateUtils2.createMillisTimeFormat();
    f2.setTimeZone(TimeZone.getTimeZone("EST5EDT"));
    return f2;
  }

  /**
   * Host and locale are joined with no separator; e.g. host h1 and locale en give h1en after the
   * colon.
   */
  public static String buildAppIdentifier() {
    MacAddressProvider maca = MacAddressProvider.getInstance();
    AppType appType = AppType.currentApp();
    return appType.nameForExternalService() + ":" + StringUtils.notNull(maca.getHost()) + StringUtils.notNull(maca.getLocale());
  }

  public abstract boolean isSecureLogin();

  public abstract String getAdvertisingId();

  public abstract String getPreLoginSid();

  public abstract void setPreLoginSidValue(String sid);

  public abstract void onLoginFinished();

  public abstract String getClientVersion();

  public abstract void onLoginReset();

  public abstract void onSessionFinish();

  public abstract void onXstReset();

  /**
   * The two-argument overload below passes forced as false.
   */
  public abstract void sendTelemetry(JSONObject checkPoint, String url, boolean forced);

  public void sendTelemetry(JSONObject checkPoint, String url) {
    sendTelemetry(checkPoint, url, false);
  }

  public static LoginTelemetryManager getInstance() {
    return AlertManager.getTelemetryManager();
  }

  public static LoginTelemetryManager instance() {
    return getInstance();
  }

  public static SimpleDateFormat getTimeFormat() {
    return timeFormat;
  }

  public static void putVersion(JSONObject json) throws JSONException {
    json.put("version", MacAddressProvider.getInstance().getVersion());
  }

  /**
   * Writes the body in one POST and returns true only for HTTP 200. resCode stays 0 unless a
   * response code was read, so any exception while opening, writing or reading is logged and gives
   * false. The response is logged only when forced or when the secure flag is on, but a non-200
   * code is always logged as an error. Try-with-resources closes the stream before the request.
   */
  public static boolean uploadToRest(byte[] messageStr, Map headers, String telemetryUrl, Logger log, boolean forced) {
    int resCode = 0;
    try (
        HttpRequest conn = HttpRequest.open(telemetryUrl, "POST", headers);
        OutputStream wr = conn.getOutputStream()
    ) {
      wr.write(messageStr);
      wr.flush();

      resCode = conn.getResponseCode();
      String responseMsg = conn.getResponseMessage();
      if (forced || MacAddressProvider.getInstance().isSecure()) {
        log.log(String.format("uploadToRestImpl:API=%s respCode=%s, respMsg=%s", telemetryUrl, resCode, responseMsg), true);
      }

      if (resCode != 200) {
        log.err(String.format("uploadToRestImpl:FAILED , API=%s respCode=%s, respMsg=%s", telemetryUrl, resCode, responseMsg));
      }
    } catch (Throwable t) {
      log.err(String.format("uploadToRestImpl:FAILED , API=%s , errorMsg=%s", telemetryUrl, t.getMessage()), t);
    }
    return resCode == 200;
  }

  /**
   * Defers initLoginTelemetry to TelemetryHelper.submit, capturing the arguments as finals for the
   * Runnable.
   */
  public void initSession(final String endPoint, final int port, final int tryNumber, final UserSession session, final String telemetryUrl, final boolean connectionPowerSave) {
    TelemetryHelper.submit(new Runnable() {
      @Override
      public void run() {
        initLoginTelemetry(session, telemetryUrl, connectionPowerSave, endPoint, port, tryNumber);
      }
    });
  }

  public void setBiometryUsed(boolean flag) {
    biometryUsed = flag;
  }


  /**
   * host holds whatever is passed in. initLoginTelemetry passes the encoded user name, which
   * uploadHolder decodes for the payload's user field.
   */
  public void onServerMessage(String host) {
    this.host = host;
  }

  /**
   * Order matters: the list is cleared first, and setEndPoint must run before addCheckPoint, or
   * socket_start is dropped. A null session leaves the host and server name null. tryNumber
   * becomes attempt.
   */
  public final void initLoginTelemetry(UserSession s, String telemetryUrl, boolean powerSave, String endPoint, int port, int tryNumber) {
    clearCheckPoints();

    UserCredentials uc = (s != null) ? s.getUser() : null;
    String newHost = (uc != null) ? UserCredentials.encode(uc.getUserName()) : null;
    onServerMessage(newHost);

    serverName = (s != null) ? s.getFarm() : null;

    // A null or empty URL falls back to the built-in default endpoint.
    this.telemetryUrl = !StringUtils.isNotEmpty(telemetryUrl) ? "https://api.service.example/proxy/telemetry/noAuthAdd" : telemetryUrl;
    this.powerSave = powerSave;
    updateServerTimeInfo(s);
    setEndPoint(endPoint);
    this.port = port;
    this.attempt = tryNumber;
    setServerName((s != null) ? s.getFarm() : null);
    markStartTime();
    this.newUser = AlertManager.isNewUser(uc);
    addCheckPoint("socket_start");
  }

  /**
   * A null session substitutes Long.MAX_VALUE before the Logger2.isUndefined check. A defined
   * stamp in milliseconds gives timestamp in seconds, e.g. 1700000000123 gives 1700000000. The
   * formatted stamp, or null, is then stored and handed to the session tracker.
   */
  public final void updateServerTimeInfo(UserSession s) {
    long userSessionStamp = (s != null) ? s.getTimestamp() : Long.MAX_VALUE;
    if (!Logger2.isUndefined(userSessionStamp)) {
      timestamp = userSessionStamp / 1000L;
      userSession = IndexedStringBuilder.format(userSessionStamp);
    }

    userSession = !Logger2.isUndefined(userSessionStamp) ? IndexedStringBuilder.format(userSessionStamp) : null;
    AlertManager.getSessionTracker().setUserSession(userSession);
  }

  public void setServerName(String serverName) {
    this.serverName = serverName;
  }

  public void setEndPoint(String endPoint) {
    this.endPoint = endPoint;
  }

  /**
   * Clearing the end point stops all checkpoint recording until initLoginTelemetry runs again; the
   * list itself is not cleared here.
   */
  public final void resetSession() {
    setEndPoint(null);
    attempt = -1;
    startTime = 0;
  }

  public void markStartTime() {
    // Both fields get the same clock reading.
    startTime = timeStamp = System.currentTimeMillis();
  }

  /**
   * With a zero tap time, buildCheckPointJson falls back to the current time on the next LOGIN
   * payload.
   */
  public void resetLoginState() {
    biometryUsed = false;
    loginTapTime = 0;
  }

  public void resetState() {
    TelemetryHelper.submit(new Runnable() {
      @Override
      public void run() {
        resetSession();
      }
    });
  }

  public void sendSecondFactorType(final String type) {
    TelemetryHelper.submit(new Runnable() {
      @Override
      public void run() {
        addSecondFactorStart(type);
      }
    });
  }

  /**
   * Adds the second factor start checkpoint with its type
   */
  public final void addSecondFactorStart(String eventType) {
    // Null when no end point is set, and the type is then dropped. JSON failures are ignored,
    // which leaves the checkpoint without a type.
    CheckPoint cp = addCheckPoint("second_factor_start");
    if (cp != null) {
      try {
        JSONObject json = cp.getJson();
        json.put("type", eventType);
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Second factor authentication finished.
   */
  public void endSecondFactor() {
    recordCheckPointAsync("second_factor_end");
  }

  /**
   * Goes through reportCheckPoint, so unlike endSecondFactor it uploads the whole list as a
   * failure.
   */
  public void cancelSecondFactor() {
    // fail
    reportCheckPoint("second_factor_cancel", false, "interrupted by user");
  }

  /**
   * The synchronous form used inside the submitted tasks; the returned checkpoint is discarded.
   */
  public final void recordCheckPoint(String a) {
    addCheckPoint(a);
  }

  /**
   * Adds a checkpoint asynchronously without uploading it to the backend
   */
  public final void recordCheckPointAsync(final String a) {
    TelemetryHelper.submit(new Runnable() {
      @Override
      public void run() {
        recordCheckPoint(a);
      }
    });
  }

  /**
   * Adds checkpoint and then uploads collected list to the backend
   */
  public final void reportCheckPoint(final String a, final boolean success, final String reason) {
    TelemetryHelper.submit(new Runnable() {
      @Override
      public void run() {
        // Nothing is added or uploaded when the list or the end point is empty; see
        // addCheckPointAndUpload.
        addCheckPointAndUpload(a, success, reason);
      }
    });
  }


  /**
   * Sends a standalone list with a single checkpoint, but uploadHolder clears the shared
   * checkpoint list afterwards as well.
   */
  public final void reportScreen(final String a, final String screen) {
    TelemetryHelper.submit(new Runnable() {
      @Override
      public void run() {
        addCheckPointAndUploadSingle(a, screen);
      }
    });
  }

  /**
   * Marks the login as finished and reports the pending screen
   */
  public void loginFinished() {
    // The finish flag is set before the pending screen is checked, because the screen is released
    // only against the combined login flag mask.
    screenFlags.set(ScreenFlags.LOGIN_FINISH);
    logger.log("loginFinished!");

    reportScreenFlags();
  }

  public final void reportScreenFlags() {
    // Returns the stored screen only when the combined LOGIN, LOGIN_SENT and LOGIN_FINISH mask
    // passes isSet. A returned screen clears the flags and the screen, so each screen is reported
    // once.
    String screen = screenFlags.getScreenForReportAndClear();
    if (screen != null) {
      reportScreen("response", screen);
    }
  }

  /**
   * User cancelled the login
   */
  public void userCancel() {
    // Submits a plain fail checkpoint first, then user_cancel together with the upload.
    recordCheckPointAsync("fail");
    reportCheckPoint("user_cancel", false, "interrupted by user");
  }

  /**
   * LOGIN_MESSAGE_RESP is received
   */
  public void loginMessageResp() {
    recordCheckPointAsync("login_message_resp");
  }

  /**
   * Records the login message response checkpoint with the given tokens
   */
  public void postLoginMessageResp(final long currentToken, final long msgToken) {
    TelemetryHelper.submit(new Runnable() {
      @Override
      public void run() {
        addLoginMessageResp(currentToken, msgToken);
      }
    });
  }

  /**
   * Records the login start checkpoint with the given tokens
   */
  public void postLoginStart(boolean concurrent, final long tokens, final boolean resume) {
    // The checkpoint name is chosen on the calling thread; concurrent logins get
    // login_start_concurrent.
    final String checkPointName = concurrent ? "login_start_concurrent" : "login_start";
    TelemetryHelper.submit(new Runnable() {
      @Override
      public void run() {
        addLoginStart(checkPointName, tokens, resume);
      }
    });
  }

  /**
   * Login request has been sent
   */
  public void loginSent() {
    // Sets LOGIN_SENT, then reports any pending screen once the flags allow it.
    screenFlags.set(ScreenFlags.LOGIN_SENT);
    Logger2.log("LoginTelemetryManager loginSent!");
    reportScreenFlags();
  }

  /**
   * NS_FIX START is received
   */
  public void nsFixStart() {
    recordCheckPointAsync("ns_fix_start");
  }

  /**
   * Links request started
   */
  public void getLinksStart() {
    recordCheckPointAsync("get_links_start");
  }

  /**
   * Links response received
   */
  public void getLinksEnd() {
    recordCheckPointAsync("get_links_end");
  }

  /**
   * WLB icon download started
   */
  public void downloadWlbIconStart() {
    recordCheckPointAsync("download_wlb_icon_start");
  }

  /**
   * WLB icon download finished
   */
  public void downloadWlbIconEnd() {
    recordCheckPointAsync("download_wlb_icon_end");
  }

  /**
   * Socket connection with server established
   */
  public void socketEnd() {
    recordCheckPointAsync("socket_end");
  }

  /**
   * xyz exchange started
   */
  public void xyzStart() {
    recordCheckPointAsync("xyz_start");
  }

  /**
   * xyz exchange finished
   */
  public void xyzEnd() {
    recordCheckPointAsync("xyz_end");
  }

  /**
   * xst exchange started
   */
  public void xstStart() {
    recordCheckPointAsync("xst_start");
  }

  /**
   * xst exchange finished
   */
  public void xstEnd() {
    recordCheckPointAsync("xst_end");
  }

  /**
   * Reports a login failure with the given reason
   */
  public void reportFailure(String reason) {
    // fail
    reportCheckPoint("fail", false, !StringUtils.isNotEmpty(reason) ? "internal error" : reason);
  }

  public void reportLogMessage(LogMessage logMess) {
    // A null message reports internal error, the same reason that reportFailure uses for an empty
    // string; otherwise the short message is the reason.
    reportFailure(logMess != null ? logMess.getShortMessage() : "internal error");
  }

  /**
   * Column descriptor receiving started.
   */
  public void columnsDescriptorStart() {
    recordCheckPointAsync("columns_descriptor_start");
  }

  /**
   * Column descriptor receiving finished.
   */
  public void columnsDescriptorEnd() {
    recordCheckPointAsync("columns_descriptor_end");
  }

  /**
   * Reports a server redirect.
   */
  public void reportRedirect() {
    // Works like userCancel: a fail checkpoint first, then an uploaded conman_redirect failure
    // with the reason redirect.
    recordCheckPointAsync("fail");
    reportCheckPoint("conman_redirect", false, "redirect");
  }

  /**
   * Reports a successful login finish.
   */
  public void finishLogin() {
    // finish
    reportCheckPoint("finish", true, null);
    // Runs after the finish report is submitted. loginFinished sets the finish flag and may
    // release a pending screen.
    loginFinished();
  }

  /**
   * The second factor's challenge is shown: its start checkpoint, with the challenge as its type.
   */
  public void onAuthChallenge(String challenge) {
    sendSecondFactorType(challenge);
  }

  /**
   * The start ended in a logout: the telemetry of its login stops.
   */
  public void onStartupComplete() {
    resetState();
  }

  /**
   * The first screen after the login is tracked while the login's telemetry runs (it has an end point).
   */
  public boolean isTrackingNavigation() {
    return endPoint != null;
  }

  /**
   * The first screen after the login: whether it is the portfolio.
   */
  public void setPortfolioStart(final boolean portfolio) {
    TelemetryHelper.submit(new Runnable() {
      @Override
      public void run() {
        // Dropped when no end point is set. The portfolio flag is added to the checkpoint JSON
        // afterwards.
        CheckPoint cp = addCheckPoint("first_screen");
        if (cp != null) {
          try {
            cp.getJson().put("portfolio", portfolio);
          } catch (Exception ignored) {
          }
        }
      }
    });
  }

  /**
   * Home page preload started
   */
  public void homePagePreloadStart() {
    recordCheckPointAsync("home_page_preload_start");
  }

  /**
   * Home page preload finished
   */
  public void homePagePreloadEnd() {
    recordCheckPointAsync("home_page_preload_end");
  }

  public abstract void onConnectionState(boolean connected);


  public abstract void resetTelemetry();

  public void setScreenReaderOn(boolean screenReaderOn) {
    this.screenReaderOn = screenReaderOn;
  }

  /**
   * Marks the time when the user starts the login; runs on the calling thread.
   */
  public void markLoginTapTime() {
    loginTapTime = System.currentTimeMillis();
  }

  public void submitAuthConfig(final String authConfig) {
    TelemetryHelper.submit(new Runnable() {
      @Override
      public void run() {
        parseAuthConfig(authConfig);
      }
    });
  }

  /**
   * authConfig is split on semicolons, with field index 3 as the second-factor list and index 4 as
   * the token. A short or unparsable config logs the error and keeps token 0; e.g. "a;b;c;sms"
   * gives token 0 and second_factor_list sms, while "a;b;c;sms;42" gives token 42.
   */
  public final void parseAuthConfig(String authConfig) {
    CheckPoint cp = addCheckPoint("auth_config");
    if (cp != null) {
      List l = TextUtils.tokenize(authConfig, ";");
      // Token may be absent, default value is 0.
      long token = 0;
      try {
        token = Long.parseLong((String) l.get(4));
      } catch (Exception e) {
        logger.err("Failed to parse:" + authConfig, e);
      }
      String secondFactorsList = l.size() > 3 ? (String) l.get(3) : null;
      try {
        cp.getJson().put("token", token);
        if (StringUtils.isNotEmpty(secondFactorsList)) {
          cp.getJson().put("second_factor_list", secondFactorsList);
        }
      } catch (Exception ignored) {}
    }
  }

  /**
   * When the list or the end point is empty it does nothing, not even add the checkpoint, so a
   * report without a prior initLoginTelemetry or after resetSession is dropped.
   */
  public final void addCheckPointAndUpload(String pointName, boolean success, String reason) {
    if (!checkPoints.isEmpty() && StringUtils.isNotEmpty(endPoint)) {
      addCheckPoint(pointName);
      LoginTelemetryDataHolder holder = new LoginTelemetryDataHolder()
          .withSuccess(success)
          .withReason(reason)
          .withCheckPoints(checkPoints);
      uploadHolder(holder);
    }
  }

  /**
   * Errors while building the checkpoint are logged, and the completion message is logged either
   * way.
   */
  public final void addCheckPointAndUploadSingle(String pointName, String screen) {
    try {
      List l = new CopyOnWriteArrayList();
      CheckPoint cp = new CheckPoint(pointName);
      l.add(cp);
      LoginTelemetryDataHolder holder = new LoginTelemetryDataHolder()
          .withType(LoginTelemetryDataHolder.TelemetryType.SCREEN)
          .withSuccess(true)
          .withScreen(screen)
          .withCheckPoints(l);
      uploadHolder(holder);
    } catch (Exception e) {
      logger.err("Failed addCheckPointAndUploadSingle", e);
    }
    logger.log("addCheckPointAndUploadSingle:" + pointName);
  }

  /**
   * The central gate: it returns null and records nothing unless the end point is non-empty, so
   * callers check for null before adding fields. A JSON failure in the CheckPoint constructor also
   * yields null after logging.
   */
  public final CheckPoint addCheckPoint(String a) {
    CheckPoint res = null;
    if (!StringUtils.isEmpty(endPoint)) {
      try {
        res = new CheckPoint(a);
        checkPoints.add(res);
      } catch (Exception e) {
        logger.err("Failed", e);
      }
      logger.log("addCheckPoint:" + a);
    }
    return res;
  }

  public final void clearCheckPoints() {
    checkPoints.clear();
  }

  /**
   * Always records resume as the string true, unlike addLoginStart, which takes it from the
   * caller.
   */
  public final void addLoginMessageResp(long a, long b) {
    CheckPoint cp = addCheckPoint("login_message_resp");
    if (cp != null) {
      try {
        JSONObject json = cp.getJson();
        json.put("resume", String.valueOf(true));
        json.put("cur_token", a);
        json.put("resp_token", b);
      } catch (Exception e) {
      }
    }
  }

  public final void addLoginStart(String a, long propertyToken, boolean resume) {
    CheckPoint cp = addCheckPoint(a);
    if (cp != null) {
      try {
        JSONObject json = cp.getJson();
        json.put("tokens", propertyToken);
        json.put("resume", String.valueOf(resume));
      } catch (Exception e) {
        logger.err("Failed", e);
      }
    }
  }

  /**
   * @param full when true, the login flag stays cleared after the reset
   */
  public void clearPostLoginData(boolean full) {
    Logger2.log("LoginTelemetryManager clearPostLoginData()");
    screenFlags.clearScreen(!full);
  }

  /**
   * True while the LOGIN flag is set; setLoginFlag and clearPostLoginData change it.
   */
  public boolean canSendLogin() {
    return screenFlags.isSet(ScreenFlags.LOGIN);
  }

  public void setLoginFlag(boolean loginFlag) {
    if (loginFlag) {
      screenFlags.set(ScreenFlags.LOGIN);
    } else {
      screenFlags.clear(ScreenFlags.LOGIN);
    }
  }

  /**
   * Stores the screen and reports it at once if the flags already allow it. Otherwise loginSent or
   * loginFinished triggers the report later.
   */
  public void setScreenForReport(String screen) {
    screenFlags.setScreen(screen);

    reportScreenFlags();
  }

  /**
   * Main method which creates json, adds all checkpoints and finally sends it to the backend
   */
  public void uploadHolder(LoginTelemetryDataHolder holder) {
    // A build failure leaves json null, so nothing is sent, and the list is still cleared at the
    // end.
    JSONObject json = null;
    try {
      json = buildCheckPointJson(holder);
    } catch (Throwable t) {
      logger.err("Failed", t);
    }

    if (json != null) {
      // When ready, sends only the checkpoint JSON through the session's telemetry service, with
      // the holder type's action as the event name. Otherwise it wraps the JSON with user and
      // device info and posts it over HTTP.
      if (isReady()) {
        String type = holder.getType().action();
        session().telemetryService().send(type, null, json);
      } else {
        try {
          // host holds the encoded user name set at init, and decoding restores the plain name for
          // the user field.
          String userName = UserCredentials.decode(host);
          JSONObject completeJson = buildTelemetryJson(holder, userName);
          uploadJson(completeJson, userName);
        } catch (JSONException e) {
          logger.err("Failed to upload telemetry", e);
        }
      }
    }
    // The list is cleared after every upload attempt, successful or not, so each attempt starts a
    // fresh list.
    clearCheckPoints();
  }

  /**
   * Top-level keys describe the attempt: action, start time, signal URI, server and session, power
   * save and formatted time stamp. Everything else goes under check_point, and optional strings
   * are added only when non-empty.
   */
  public final JSONObject buildCheckPointJson(LoginTelemetryDataHolder holder) throws JSONException {
    JSONObject json = new JSONObject();
    json.put("a", holder.getType().action());
    json.put("t", String.valueOf(startTime));
    MacAddressProvider maca = MacAddressProvider.getInstance();
    json.put("signal", maca.getUri());
    if (StringUtils.isNotEmpty(serverName)) {
      json.put("server_name", serverName);
    }

    if (!StringUtils.isEmpty(userSession)) {
      json.put("user_session", userSession);
    }

    json.put("power_save", String.valueOf(powerSave));
    json.put("time_stamp", timeFormat.format(timeStamp));

    JSONObject cpJson = new JSONObject();
    json.put("check_point", cpJson);
    cpJson.put("end_point", endPoint);

    // SSO payloads leave out port and attempt.
    if (holder.getType() != LoginTelemetryDataHolder.TelemetryType.SSO) {
      cpJson.put("port", port);
      cpJson.put("attempt", attempt);
    }

    cpJson.put("pre_login_sid", getPreLoginSid());

    JSONObject extId = new JSONObject();
    extId.put("adid", getAdvertisingId());
    cpJson.put("ext_id", extId);

    cpJson.put("success", Boolean.toString(holder.isSuccess()));
    if (StringUtils.isNotEmpty(holder.getReason())) {
      cpJson.put("reason", holder.getReason());
    }

    if (StringUtils.isNotEmpty(holder.getScreen())) {
      cpJson.put("screen", holder.getScreen());
    }

    if (StringUtils.isNotEmpty(holder.getSso())) {
      cpJson.put("sso", holder.getSso());
    }

    if (StringUtils.isNotEmpty(holder.getAuthInfo())) {
      // The auth info string is parsed as JSON here, so malformed text throws JSONException to the
      // caller.
      cpJson.put("auth_info", new JSONObject(holder.getAuthInfo()));
    }

    putVersion(cpJson);

    // Only LOGIN payloads get the user flags and the tap time.
    if (StringUtils.areEqual(holder.getType(), LoginTelemetryDataHolder.TelemetryType.LOGIN)) {
      cpJson.put("new_user", newUser);

      long tapTime = loginTapTime;
      // A zero tap time falls back to now and is written back, so later LOGIN payloads of the same
      // attempt reuse that time.
      if (tapTime <= 0) {
        tapTime = System.currentTimeMillis();
      }

      // Set next time to be not zero.
      loginTapTime = tapTime;
      cpJson.put("login_tap_tr", timeFormat.format(tapTime));
      cpJson.put("is_biometry", biometryUsed);
      cpJson.put("is_screen_reader_on", screenReaderOn);
    }

    // Each checkpoint's JSON object is copied into the array in insertion order.
    if (!Logger2.isEmpty(holder.getCheckPoints())) {
      JSONArray cpArray = new JSONArray();
      cpJson.put("list", cpArray);
      for (CheckPoint cp : (List<CheckPoint>) holder.getCheckPoints()) {
        cpArray.put(cp.getJson());
      }
    }

    ConnectionConfig connectionConfig = MacAddressProvider.getInstance().getConnectionConfig();
    // Vulnerability details go only into payloads without a screen, and each field goes in only
    // when present.
    if (StringUtils.isEmpty(holder.getScreen()) && connectionConfig != null && connectionConfig.hasVulnerabilities()) {
      JSONObject vulnJson = new JSONObject();
      cpJson.put("vulnerability", vulnJson);
      if (connectionConfig.isCrashlyticsRooted()) {
        vulnJson.put("crashlytics_rooted", true);
      }

      String buildProp = connectionConfig.buildProp();
      if (StringUtils.isNotEmpty(buildProp)) {
        vulnJson.put("build_prop", buildProp);
      }
      String apk = connectionConfig.rootedApk();
      if (StringUtils.isNotEmpty(apk)) {
        vulnJson.put("rooted_apk", apk);
      }
      String suBin = connectionConfig.suBinaries();
      if (StringUtils.isNotEmpty(suBin)) {
        vulnJson.put("su_binaries", suBin);
      }
    }
    return json;
  }

  public void uploadJson(JSONObject json, String username) {
    uploadJsonPayload(json, username, false);
  }

  public void uploadJsonPayload(JSONObject json, String username, boolean forced) {
    // The UTF-8 bytes are built once, so Content-Length matches the body that is sent.
    byte[] messageStr = json.toString().getBytes(StandardCharsets.UTF_8);
    Map headers = new Hashtable();
    headers.put("Accept", "application/json");
    headers.put("Content-Type", "application/json");
    headers.put("User-Agent", "Mozilla/5.0");
    headers.put("Content-Length", Integer.toString(messageStr.length));

    String currentTelemetryUrl = telemetryUrl;

    // The logged copy replaces the plain user name with its encoded form unless an authentication
    // override is active; the bytes sent are unchanged.
    if (forced || MacAddressProvider.getInstance().isSecure()) {
      // imitate JSON string from what we'll upload
      String msg = !AuthenticationHandler.isOverrideActive() && StringUtils.isNotEmpty(username) ? json.toString().replace(username, UserCredentials.encode(username)) : json.toString();
      logger.log(String.format("uploadToRestImpl:sendMsg=%s", msg), true);
    }

    // Falls back to the default URL when the current URL is empty, or when the upload to it failed
    // and it is not already the default, so the default is never tried twice. e.g. a custom URL
    // answering 500 leads to a second POST to the default.
    if (StringUtils.isEmpty(currentTelemetryUrl)
        || (!uploadToRest(messageStr, headers, currentTelemetryUrl, logger, forced)
        && !Logger2.areEqual(currentTelemetryUrl, "https://api.service.example/proxy/telemetry/noAuthAdd"))) {
      uploadToRest(messageStr, headers, "https://api.service.example/proxy/telemetry/noAuthAdd", logger, forced);
    }
  }

  /**
   * An empty user becomes noname. sstm is timestamp in seconds, or the current epoch seconds when
   * timestamp is undefined. prod is 0 when the token manager's user is paper trading, or, with no
   * user, when isSecureLogin is true; otherwise it is 1.
   */
  public final JSONObject buildTelemetryJson(LoginTelemetryDataHolder holder, String user2) throws JSONException {
    JSONObject json = new JSONObject();
    json.put("user", StringUtils.isEmpty(user2) ? "noname" : user2);
    json.put("sstm", !Logger2.isUndefined(timestamp) ? timestamp : System.currentTimeMillis() / 1000);

    JSONObject info = new JSONObject();
    json.put("info", info);
    UserSession session = BaseClient.getInstance().getTokenManager();
    UserCredentials userCredentials = (session != null) ? session.getUser() : null;
    boolean staging = userCredentials != null ? userCredentials.isPaperTrading() : isSecureLogin();
    info.put("prod", staging ? 0 : 1);
    info.put("lang", getClientVersion());
    info.put("device", buildAppIdentifier());
    putVersion(info);

    json.put("data", buildCheckPointJson(holder));
    return json;
  }

  public void setUserSession(String userSessionDate) {
    this.userSession = userSessionDate;
  }

  /**
   * One event: its name under a and its EST5EDT-formatted time under tr, taken at construction.
   * Callers add extra keys to the same JSON.
   */
  public static class CheckPoint {
    public final JSONObject json = new JSONObject();

    public CheckPoint(String addr) throws JSONException {
      json.put("a", addr);
      String time = getTimeFormat().format(System.currentTimeMillis());
      json.put("tr", time);
    }

    public JSONObject getJson() {
      return json;
    }

    @Override
    public String toString() {
      return StringUtils.notNull(json.toString());
    }
  }

  /**
   * Bit flags guarded by the BitFlags lock. LOGIN allows reporting, LOGIN_SENT and LOGIN_FINISH
   * follow the login's progress, and screen holds the pending screen name.
   */
  public static class ScreenFlags extends BitFlags {
    // login allowed
    private final static long LOGIN = 1;

    // login request sent
    private final static long LOGIN_SENT = 2;

    // login finished
    private final static long LOGIN_FINISH = 4;
    public String screen;

    public ScreenFlags() {
    }

    /**
     * @param fullClear when true, the login flag is set again after clearing
     */
    public void clearScreen(boolean fullClear) {
      // The screen and the flags are cleared under one lock, so a concurrent report never sees a
      // half-cleared state.
      synchronized (getLock()) {
        screen = null;
        clearAll();
        if (fullClear) {
          set(LOGIN);
        }
      }
    }

    public String getScreenForReportAndClear() {
      String res = null;
      String flags;
      synchronized (getLock()) {
        if (isSet(LOGIN | LOGIN_SENT | LOGIN_FINISH)) {
          res = screen;
        }
        // The flags text is captured inside the lock and logged outside it.
        flags = toString();
        if (res != null) {
          // clearScreen(false) drops LOGIN as well. It is set again only by setLoginFlag(true) or
          // clearPostLoginData(false).
          clearScreen(false);
        }
      }
      Logger2.log("ScreenFlags.getScreenForReportAndClear() " + flags);
      return res;
    }

    public void setScreen(String screen) {
      synchronized (getLock()) {
        this.screen = screen;
      }
    }

    @Override
    public String toString() {
      return "ScrTelemetryFlags{" +
          "screen='" + screen + '\'' +
          ", allow='" + isSet(LOGIN) + '\'' +
          ", login_sent='" + isSet(LOGIN_SENT) + '\'' +
          ", login_finished='" + isSet(4) + '\'' +
          '}';
    }
  }

}

/*
 * Handles login session callbacks, passing most events to the controller's login handler, logger
 * or state setters. A login reply goes through setLoginInfoCallback, possibly queued behind the
 * controller's post-login task, into scheduleLogin. That installs the reply's allocation data and
 * either completes the login at once or, if the previously selected account is missing, snoozes
 * completion for 1500 ms on a daemon timer. The snoozeTimer and snoozeTask fields are shared with
 * AllocationUpdateTask, which may cancel the timer and complete early. Completion copies the
 * reply's session settings into the controller and ends by notifying the login handler.
 */
package control;

import account.Account;
import account.AllocationDataHolder;
import account.AllocationDetailsHolder;

import app.study.ChartSettings;
import app.tagging.FieldTags;

import atws.shared.app.BaseClient;
import atws.shared.chart.ChartAdapter;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.AppSettings;

import branding.CompanyInfo;

import messaging.HeartbeatCallback;

import cloud.CloudStorage;

import com.connection.auth2.AuthCallbackBase;
import com.connection.auth2.AuthHandler;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthState;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.SessionCoding;
import com.connection.auth2.ProtocolConfigRequest;
import com.connection.auth2.ShortTokenHashes;
import com.connection.auth2.TokenHashCalculator;
import com.connection.auth2.TokenSelectAuthProcessor;
import com.connection.auth2.UserUpdate;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;

import features.FeatureFlags;

import messages.FixMessage;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import login.LoginMessage;
import login.LoginProcessor;
import login.LoginReply;
import login.LoginSessionListener;
import login.ReadOnlyModeListener;
import login.UserCredentials;

import text.LogMessage;
import text.StringUtils;

import tokens.TokenChoice;

import utils.AlertManager;
import utils.Logger2;
import utils.MacAddressProvider;

/**
 * Calls into LoginProcessor explicitly only from onServerResponse, startSession and
 * onLoginFailure; the other overrides shown here do not call super.
 */
public class ControlLoginHandler
    extends LoginProcessor implements session.LoginSession
{
    /**
     * Controller whose state every callback reads or writes, mostly through ConnectionController's
     * static helpers that take it as their first argument.
     */
    public final ConnectionController controller;
    /**
     * Credentials of the user logging in; completeLogin may overwrite their token and display name
     * from the login reply.
     */
    public final UserCredentials credentials;
    /**
     * Daemon timer that fires the snoozed login; non-null only while completion waits for the
     * previously selected account, and cancelled and cleared by scheduleLogin and cancelSnooze.
     */
    public Timer snoozeTimer;
    /**
     * Task created for each scheduled login; AllocationUpdateTask reads it through getSnoozeTask
     * to complete early, and cancelSnooze sets it back to null once completion runs.
     */
    public SnoozedLoginTask snoozeTask;

    @Override
    public UserCredentials credentials()
    {
        return credentials;
    }

    /**
     * Static accessor used by AllocationUpdateTask; yields null before any login has been
     * scheduled and after the last one has completed.
     */
    public static SnoozedLoginTask getSnoozeTask(ControlLoginHandler handler)
    {
        return handler.snoozeTask;
    }

    /**
     * Reconnect is allowed exactly when the controller's login handler reports being logged in.
     */
    @Override
    public boolean isReconnectAllowed()
    {
        return ConnectionController.getLoginHandler(controller).isLoggedIn();
    }

    @Override
    public LoadedTokenDataList getTokenList()
    {
        return ConnectionController.getLoginHandler(controller).readTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);
    }

    @Override
    public void onLoginAborted()
    {
        onLoginFailure(LoginFailureReason.aborted);
    }

    /**
     * Resets the connect time to zero before the token is inspected, then hands the possibly
     * rewritten token to the base class.
     */
    @Override
    public void onServerResponse(String steamingToken, Map preferences, String host, Integer port) {
        ConnectionController.setConnectTime(controller, 0L);
        String cookies = steamingToken;
        // In simulation mode the third and fifth auth fields are forced to "1" and "0"
        if (AlertManager.isSimulationMode())
        {
            String simulationAuth[] = steamingToken.split(";");
            // Needs at least five semicolon-separated fields, since indexes 2 and 4 are written.
            // For example a;b;0;c;d becomes a;b;1;c;0 and a warning is logged, while a token whose
            // third field is already 1 passes unchanged even if its fifth field is not 0.
            if (!StringUtils.areEqual(simulationAuth[2], "1"))
            {
                simulationAuth[2] = "1";
                simulationAuth[4] = "0";
                cookies = Arrays.stream(simulationAuth).collect(Collectors.joining(";"));
                Logger2.warning(String.format("Control.authParams->simulation: replaced auth params \"%s\" by \"%s\"", new Object[] {
                    steamingToken, cookies
                }));
            }
        }
        super.onServerResponse(cookies, preferences, host, port);
    }

    @Override
    public void onTokenReceived(AuthProcessor authprocessor) {
        ConnectionController.getLoginHandler(controller).setCredentials(authprocessor);
    }

    @Override
    public void setLoginInfoCallback(LoginReply sessionCoder)
    {
        // The reply's token type name; telemetry records a transition between token types only
        // when hashes were sent in the request and the reply names a type.
        String tokensHash = sessionCoder.getTokenType();
        if (StringUtils.isNotEmpty(getMobileAuthParams().getSentTokenHashes()) && StringUtils.isNotEmpty(tokensHash))
        {
            XYZSessionTokenType tokenType = XYZSessionTokenType.byName(tokensHash);
            // An unknown type name, or no current session token below, counts as mask id 0, so
            // telemetry always receives two numbers on this branch.
            long hashId = tokenType == null ? 0L : tokenType.xyzMaskId();
            XYZSessionToken token = AuthenticationHandler.currentSessionToken();
            long prevHashId = token == null ? 0L : token.getType().xyzMaskId();
            LoginTelemetryManager.getInstance().postLoginMessageResp(prevHashId, hashId);
        } else
        {
            LoginTelemetryManager.getInstance().loginMessageResp();
        }
        // Scheduling is wrapped so it can either wait in the controller's post-login queue or run
        // right away on this thread when no queue exists.
        Runnable afterLoginRunnable = () -> {
            scheduleLogin(sessionCoder);
        };
        if (ConnectionController.getPostLoginTask(controller) != null)
        {
            ConnectionController.getPostLoginTask(controller).enqueue(afterLoginRunnable);
        } else
        {
            afterLoginRunnable.run();
        }
        // The saved challenge is cleared as soon as scheduling has been run or queued, so it is
        // gone even while the login itself may still be snoozed.
        clearSavedChallenge();
    }

    /**
     * Drops the challenge recorded by onChallenge by resetting the controller's last status to
     * null and its last disconnect time to 0.
     */
    public final void clearSavedChallenge()
    {
        ConnectionController.setLastStatus(controller, null);
        ConnectionController.setLastDisconnect(controller, 0L);
    }

    /**
     * A timer left from an earlier reply is cancelled first so its snoozed task can no longer fire
     * and complete a stale login.
     */
    public final void scheduleLogin(LoginReply sessionCoder)
    {
        if (snoozeTimer != null)
        {
            snoozeTimer.cancel();
            snoozeTimer = null;
        }
        // The task is built before allocations are applied: its constructor captures the read-only
        // state before the reply's restrictions change it, and applyAccountsAndCheckSelection
        // stores changed accounts into it.
        snoozeTask = new SnoozedLoginTask(sessionCoder);
        boolean hasExpectedSelectedAccount = applyAccountsAndCheckSelection(sessionCoder.allocationData(), sessionCoder.getAccountOverride(), snoozeTask);
        if (hasExpectedSelectedAccount)
        {
            snoozeTask.completeLogin();
        } else
        {
            // When allocation is enabled, AllocationRequestTask is handed to the login handler's
            // runAfterLogin so models and group profiles are requested while completion is
            // snoozed.
            if (controller.getSubscriptionManager().isAllocationEnabled())
                ConnectionController.getLoginHandler(controller).runAfterLogin(new AllocationRequestTask(this));
            // Give the previously selected account time to arrive before completing the login
            snoozeTimer = new Timer("Previously selected account snooze", true);
            // After 1500 ms the task's run method completes the login even if the account never
            // arrives; AllocationUpdateTask can complete it sooner by cancelling the task first.
            snoozeTimer.schedule(snoozeTask, 1500L);
        }
    }

    /**
     * Returns false only when an account was selected before and is absent from the new account
     * list; with no previous selection the default account is selected and the result is true.
     */
    public final boolean applyAccountsAndCheckSelection(AllocationDataHolder allocationDataHolder, String accountOverride, SnoozedLoginTask snoozedTask)
    {
        // The previous account items are copied before setAllocationData replaces the data, so
        // account states can be compared afterwards.
        List prevAccountDetails = ConnectionController.getAllocationData(controller).getDetails(AllocationDetailsHolder.AllocationType.ACCOUNT);
        List prevAccounts = null;
        if (!Logger2.isEmpty(prevAccountDetails))
            prevAccounts = new ArrayList(((AllocationDetailsHolder)prevAccountDetails.get(0)).getItems());
        ConnectionController.getAllocationData(controller).setAllocationData(allocationDataHolder);
        Account prevSelectedAccount = ConnectionController.getCurrentAccountOf(controller);
        boolean currentFound = true;
        if (prevSelectedAccount == null)
        {
            ConnectionController.setSelectedAccount(controller, ConnectionController.getAllocationData(controller).getDefaultAccount());
        } else
        {
            // Relies on Account equality, as does the indexOf lookup below that pairs each new
            // account with its previous entry.
            currentFound = ConnectionController.getAllocationData(controller).getAccounts().indexOf(ConnectionController.getCurrentAccountOf(controller)) >= 0;
            if (!currentFound)
                Logger2.warning((new StringBuilder()).append("Previously selected account [").append(ConnectionController.getCurrentAccountOf(controller)).append("] is not arrived in new account list. Maybe it will arrive later.").toString());
        }
        // An account override from the reply wins over both the previous and the default
        // selection, but does not change the returned flag.
        if (StringUtils.isNotEmpty(accountOverride))
        {
            ConnectionController.setSelectedAccount(controller, AllocationDataHolder.search(accountOverride, AllocationDetailsHolder.SearchBy.NAME));
        }
        // With no previous accounts, as on a first login, the task's account list stays null and
        // completeLogin notifies nothing.
        if (!Logger2.isEmpty(prevAccounts))
        {
            List changedAccounts = new ArrayList();
            List accounts = allocationDataHolder.getAccounts();
            for (int i = 0; i < accounts.size(); i++)
            {
                Account acct = (Account)accounts.get(i);
                int index = prevAccounts.indexOf(acct);
                Account prevAcct = null;
                if (index >= 0)
                    prevAcct = (Account)prevAccounts.get(index);
                // Only accounts present in both lists whose state differs are collected; new and
                // removed accounts are ignored. For example previous [A state 1, B state 1] and
                // new [A state 2, B state 1, C] gives [A].
                if (prevAcct != null && prevAcct.getState() != acct.getState())
                {
                    changedAccounts.add(acct);
                }
            }

            // Set even when nothing changed, in which case completeLogin iterates an empty list.
            snoozedTask.setAccounts(changedAccounts);
        }
        return currentFound;
    }

    @Override
    public void startSession(String host, Map prefs)
    {
        // If the controller is already authorized and less than one ping interval has passed since
        // the last seamless authentication, the session is not started and a silent login failure
        // is reported instead.
        if (ConnectionController.isAuthorizedOf(controller))
        {
            long timeSinceSeamless = BaseClient.elapsedSinceSeamless();
            if (timeSinceSeamless < ConnectionController.getPingInterval())
            {
                ConnectionController.getLogger(controller).log((new StringBuilder()).append("collapse to the login screen. ").append(timeSinceSeamless).append("ms passed from seamless auth").toString(), true);
                onLoginFailure(LoginFailureReason.silent);
                return;
            }
        }
        super.startSession(host, prefs);
    }

    /**
     * Order matters: base class first, then the error log, then the login handler with the current
     * auth params, and last the saved challenge is dropped.
     */
    @Override
    public void onLoginFailure(LogMessage logmessage)
    {
        super.onLoginFailure(logmessage);
        ConnectionController.getLogger(controller).err(logmessage);
        ConnectionController.getLoginHandler(controller).onServiceError(logmessage, getMobileAuthParams());
        clearSavedChallenge();
    }

    @Override
    public void onDisconnected()
    {
        ConnectionController.getLoginHandler(controller).onDisconnected();
    }

    @Override
    public void onReconnect()
    {
        // The active login command is the heartbeat callback sent along with the login message at
        // the end.
        HeartbeatCallback heartbeatcallback = ConnectionController.getActiveLoginCommand(controller);
        LoginTelemetryManager.getInstance().nsFixStart();
        MobileAuthParams mobileauthparams = getMobileAuthParams();
        XYZSessionToken XYZSessionToken = AuthenticationHandler.currentSessionToken();
        // A TST token may be converted to a soft token first, so the hashes below are computed for
        // the token that will be used.
        XYZSessionToken stToken = this.produceStFromTst(XYZSessionToken);
        if (stToken != null)
        {
            XYZSessionToken = stToken;
        }
        String s = null;
        // Hashes are added only with a session token and the token-hashes feature flag on;
        // otherwise the login message is created with a null hash string.
        if (XYZSessionToken != null && FeatureFlags.isTokenHashesEnabled())
        {
            // Each token type is hashed only if its mask bit is set in the mask from the auth
            // params; for example a mask with just the soft and perm bits yields two hashes and no
            // TST hash.
            long zMask = this.getMobileAuthParams().getTokenMask();
            ShortTokenHashes shortTokenHashes = ShortTokenHashes.create();
            if ((XYZSessionTokenType.SOFT_TOKEN.xyzMaskId() & zMask) > 0L)
            {
                shortTokenHashes.putHash(XYZSessionTokenType.SOFT_TOKEN, TokenHashCalculator.calculate(XYZSessionToken, XYZSessionTokenType.SOFT_TOKEN));
            }

            if ((XYZSessionTokenType.PERM_TOKEN.xyzMaskId() & zMask) > 0L)
            {
                shortTokenHashes.putHash(XYZSessionTokenType.PERM_TOKEN, TokenHashCalculator.calculate(XYZSessionToken, XYZSessionTokenType.PERM_TOKEN));
            }

            if ((zMask & XYZSessionTokenType.TST_TOKEN.xyzMaskId()) > 0L)
            {
                shortTokenHashes.putHash(XYZSessionTokenType.TST_TOKEN, TokenHashCalculator.calculate(XYZSessionToken, XYZSessionTokenType.TST_TOKEN));
            }
            s = shortTokenHashes.toHashString();
        }
        LoginMessage loginmessage = LoginMessage.create(mobileauthparams, s);
        controller.sendMessage(loginmessage, heartbeatcallback);
    }

    /**
     * Returns null for a null or non-TST token, when publishing was not requested, or when
     * conversion fails; otherwise it returns the converted soft token whether or not an override
     * is active, since the override only decides whether the conversion is logged.
     */
    public final XYZSessionToken produceStFromTst(XYZSessionToken tstToken)
    {
        XYZSessionToken newToken = null;
        if (tstToken != null && tstToken.getType().isTstToken())
        {
            MobileAuthParams mobileParams = getMobileAuthParams();
            // Missing auth params are treated like a publish request.
            if (mobileParams == null || mobileParams.isPublishRequested())
            {
                // The soft token is derived with the device composite key plus the soft token's
                // hardware suffix; the same composite key is what getClientIdValue returns.
                newToken = tstToken.toTstSoftToken((new StringBuilder()).append(MacAddressProvider.getInstance().getCompositeKey()).append(XYZSessionTokenType.SOFT_TOKEN.hardwareInfoSuffix()).toString());
                if (newToken == null)
                {
                    ConnectionController.getLogger(controller).err("Control.produceStFromTst: failed to Produced ST on TST");
                } else
                if (AuthenticationHandler.isOverrideActive())
                {
                    ConnectionController.getLogger(controller).log(String.format("Produced ST on TST: originalToken=%s newToken=%s", new Object[] { tstToken, newToken }), true);
                    return newToken;
                }
            }
            else
            {
                ConnectionController.getLogger(controller).err((new StringBuilder()).append("Control.produceStFromTst skipped since was no request to publish. MobileAuthParams:").append(mobileParams).toString());
            }
        }
        return newToken;
    }

    @Override
    public void onReconnectDelay(long millis)
    {
        // The days until the password expires go to the login handler, and any saved challenge is discarded.
        ConnectionController.getLoginHandler(controller).onPasswordExpiry(millis);
        clearSavedChallenge();
    }

    /**
     * Resets the connection state through ConnectionController.getInstance() rather than this
     * handler's controller, then asks the login handler to reconnect.
     */
    @Override
    public void onAuthReset()
    {
        ConnectionController.getInstance().getConnectionValue().getState().reset();
        ConnectionController.getLoginHandler(controller).reconnect();
    }

    /**
     * The keep-alive flag is logged first either way; with keep-alive on, the competing session is
     * handed to the login handler, otherwise the login fails with concurrentSession.
     */
    @Override
    public void onNotice(String s)
    {
        ConnectionController.getLogger(controller).log((new StringBuilder()).append("Allow competition: ").append(ConnectionController.isKeepAlive(controller)).toString(), true);
        if (ConnectionController.isKeepAlive(controller))
        {
            ConnectionController.getLoginHandler(controller).onCompetition(s);
        } else
        {
            ConnectionController.getLogger(controller).err("Concurrent it the middle of app session detected! Closing session.");
            onLoginFailure(LoginFailureReason.concurrentSession);
        }
    }

    @Override
    public void onWarning(String s)
    {
        ConnectionController.setLoginOverride(controller, s);
    }

    @Override
    public void onUserUpdate(UserUpdate userUpdate)
    {
        ConnectionController.getLoginHandler(controller).setAuthResponseHandler(userUpdate);
    }

    @Override
    public void showSecondFactorSelection(TokenSelectAuthProcessor tokenselectauthprocessor)
    {
        ConnectionController.getLoginHandler(controller).onFactorSelection(tokenselectauthprocessor);
    }

    /**
     * An empty partial-update field means a complete allocation snapshot, which replaces the data
     * through AllocationUpdateTask; any value there means an incremental message applied by
     * ApplyAllocationTask. Either task goes into the same post-login queue as login scheduling
     * when one exists, otherwise it runs at once.
     */
    @Override
    public void onLoginResponse(FixMessage fixmessage)
    {
        Runnable r;
        if (StringUtils.isEmpty(FieldTags.PARTIAL_UPDATE.getValue(fixmessage.getBody())))
        {
            AllocationDataHolder allocationDataHolder = new AllocationDataHolder(fixmessage);
            r = new AllocationUpdateTask(this, allocationDataHolder);
        } else
        {
            r = new ApplyAllocationTask(this, fixmessage);
        }
        if (ConnectionController.getPostLoginTask(controller) != null)
        {
            ConnectionController.getPostLoginTask(controller).enqueue(r);
        } else
        {
            r.run();
        }
    }

    /**
     * Calls sendAuthToken with a log prefix before reporting the failure; the saved challenge is
     * dropped last, as in onLoginFailure.
     */
    @Override
    public void onAuthError(String fixmessage)
    {
        sendAuthToken("Auth error while k set:");
        ConnectionController.getLoginHandler(controller).onAuthFailure(fixmessage, getMobileAuthParams());
        clearSavedChallenge();
    }

    @Override
    public void onChallenge(AuthCallbackBase callbackData)
    {
        List choices = callbackData.getChoices();
        if (choices != null)
        {
            // Only the first SDSA choice counts: its challenge and the current time are saved, for
            // clearSavedChallenge to drop later, and the loop stops.
            for (Iterator it = choices.iterator(); it.hasNext();)
            {
                TokenChoice choice = (TokenChoice)it.next();
                if (choice.equals(TokenChoice.SDSA))
                {
                    String lastStatus = callbackData.getChallenge();
                    ConnectionController.getLogger(controller).err((new StringBuilder()).append("save last sdsa challenge: ").append(lastStatus).toString());
                    ConnectionController.setLastStatus(controller, lastStatus);
                    ConnectionController.setLastDisconnect(controller, System.currentTimeMillis());
                    break;
                }
            }

        }
        // Server info is forwarded whether or not a choice list or an SDSA choice was present.
        ConnectionController.getLoginHandler(controller).setServerInfo(callbackData);
    }

    @Override
    public void requestProtocolConfig(ProtocolConfigRequest sessionData)
    {
        ConnectionController.getLoginHandler(controller).handleSessionData(sessionData);
    }

    @Override
    public void onTokenMessage(AuthProcessor authprocessor, AuthenticationMessageSWTK.Payload authmessage)
    {
        ConnectionController.getLoginHandler(controller).onSecondFactorAuth(authprocessor, authmessage);
    }

    /**
     * Resolves the credentials to log in with through the controller instead of returning the
     * stored credentials directly.
     */
    @Override
    public UserCredentials getUser()
    {
        return ConnectionController.resolveLoginTarget(controller, credentials);
    }

    @Override
    public void onCompetingState(int cloudTarget)
    {
        ConnectionController.getLoginHandler(controller).addLoginProgress(cloudTarget);
    }

    /**
     * The device composite key also seeds the soft token built in produceStFromTst.
     */
    @Override
    public String getClientIdValue()
    {
        return MacAddressProvider.getInstance().getCompositeKey();
    }

    @Override
    public void onProtocolParams(com.connection.auth2.ConnectParams authParams)
    {
        ConnectionController.getLoginHandler(controller).setAuthListener(authParams);
    }

    /**
     * Returns the keep-alive flag, so reconnect counts as disabled exactly when keep-alive is on.
     */
    @Override
    public boolean isReconnectDisabled()
    {
        return ConnectionController.isKeepAlive(controller);
    }

    /**
     * The redirect is logged only with extended logging enabled, but is always forwarded to the
     * login handler.
     */
    @Override
    public void onRedirect(String hostname)
    {
        if (ConnectionController.getLogger(controller).extLogEnabled())
        {
            ConnectionController.getLogger(controller).log(String.format("redirect: host/port=%s", new Object[] {
                hostname
            }));
        }
        ConnectionController.getLoginHandler(controller).redirect(hostname);
    }

    @Override
    public void onMobileAuthParams(MobileAuthParams mobileAuthParams)
    {
        // Demo and free-trial users get only a warning and no login failure. Otherwise the reason
        // defaults to generalLoginFailed, also when the params or their result are null, and a
        // wrong-password flag takes precedence over the TST and read-only error codes.
        if (!credentials.isDemo() && !credentials.isFreeTrial())
        {
            AuthHandler.AuthResult serverResponse = mobileAuthParams != null? mobileAuthParams.getAuthResult(): null;
            LoginFailureReason reason = LoginFailureReason.generalLoginFailed;
            if (serverResponse != null)
            {
                int errorCode = serverResponse.getErrorCode();
                if (serverResponse.isWrongPassword())
                {
                    reason = LoginFailureReason.invalidCredentials;
                } else
                if (errorCode == AuthState.TST_ERROR.getCode())
                {
                    reason = LoginFailureReason.tstFailed;
                } else
                if (errorCode == AuthState.READ_ONLY_ERROR.getCode())
                {
                    reason = LoginFailureReason.readOnlyFailed;
                }
            }
            onLoginFailure(reason);
        } else
        {
            Logger2.warning("wrongPassword but user is DEMO or FREE - ignoring");
        }
    }

    public ControlLoginHandler(ConnectionController connectioncontroller, UserCredentials usercredentials)
    {
        controller = connectioncontroller;
        credentials = usercredentials;
    }

    /**
     * Timer task holding one login reply; its constructor applies the reply's restrictions and
     * reloads settings at once, while the rest of the reply is applied only when completeLogin
     * runs, from the timer, the post-login queue through CompleteLoginTask, scheduleLogin or
     * AllocationUpdateTask.
     */
    public class SnoozedLoginTask extends TimerTask
    {
        /**
         * Both flags are captured before the reply's restrictions are applied: wasReadOnly means
         * read-only mode was supported, wasReadWrite means it was not active, which lets
         * completeLogin detect a mode switch.
         */
        public final boolean wasReadOnly;
        public final boolean wasReadWrite;
        public final LoginReply loginData;
        /**
         * Accounts whose state changed between the previous and this reply; stays null when there
         * was no previous account list.
         */
        public List accounts;

        /**
         * Returns true only when the persisted token of the named type exists and updating it
         * threw no coding exception; every other path records a reason, reports it as an auth
         * failure and returns false. For example an unknown name X gives the reason token X is
         * unknown.
         */
        public final boolean updateTokenOnResumeIfNeededOrLogoutIfFailed(String hash)
        {
            ConnectionController.getLogger(controller).log((new StringBuilder()).append("updateTokenOnResumeIfNeededOrLogoutIfFailed:").append(hash).toString(), true);
            LoginSessionListener LoginHandler = ConnectionController.getLoginHandler(controller);
            String failureReason = null;
            AbstractMap validTokens = null;

            if (LoginHandler != null)
            {
                validTokens = LoginHandler.readTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);
            }

            if (!StringUtils.isEmptyMap(validTokens))
            {
                XYZSessionTokenType tokenType = XYZSessionTokenType.byName(hash);
                if (tokenType != null)
                {
                    LoadedTokenData tokenData = (LoadedTokenData)validTokens.get(tokenType);
                    if (tokenData != null)
                    {
                        try {
                            AuthenticationHandler.updateKonResumeIfNeeded(tokenData);
                        }
                        catch (SessionCoding.CodingException e) {
                            ConnectionController.getLogger(controller).err("Control.onLogin", e);
                            failureReason = String.format("failed to set %s", new Object[] {
                                hash
                            });
                        }
                    } else
                    {
                        failureReason = String.format("token %s not found", new Object[] {
                            hash
                        });
                    }
                } else
                {
                    failureReason = String.format("token %s is unknown", new Object[] {
                        hash
                    });
                }
            } else
            {
                failureReason = "available tokens list is empty";
            }
            if (StringUtils.isNotEmpty(failureReason))
            {
                LoginHandler.onAuthFailure(failureReason, getMobileAuthParams());
            }
            return StringUtils.isEmpty(failureReason);
        }

        /**
         * Discards the result; completeLogin hands this call to TelemetryHelper instead of calling
         * it inline.
         */
        public final void updateTokenOnResume(String hash)
        {
            updateTokenOnResumeIfNeededOrLogoutIfFailed(hash);
        }

        /**
         * Runs on the timer thread; when a post-login queue exists, completion is enqueued as
         * CompleteLoginTask instead of running on that thread.
         */
        @Override
        public void run()
        {
            if (ConnectionController.getPostLoginTask(controller) != null)
            {
                ConnectionController.getPostLoginTask(controller).enqueue(new CompleteLoginTask(this));
            } else
            {
                completeLogin();
            }
        }

        public void completeLogin()
        {
            UserCredentials currentLogin;
            Runnable afterLoginTask;
            String hash = loginData.getTokenType();
            // The token update is attempted only when the reply names a token type.
            if (StringUtils.isNotEmpty(hash))
                TelemetryHelper.submit(() -> updateTokenOnResume(hash));

            if (accounts != null)
            {
                Account account;
                // notifyAccountSelected sits in the loop's update step, so each changed account is
                // notified once, right after it is read.
                for (Iterator it = accounts.iterator(); it.hasNext(); ConnectionController.notifyAccountSelected(controller, account))
                    account = (Account)it.next();

            }
            afterLoginTask = null;
            // The controller's disconnect task runs now unless a subscription restore is in
            // progress.
            if (!controller.getSubscriptionManager().isRestoring())
                afterLoginTask = ConnectionController.getDisconnectTask(controller);
            if (afterLoginTask != null)
                afterLoginTask.run();

            ConnectionController.refreshListeners(controller);
            ConnectionController.setConnectTime(controller, 0L);
            ConnectionController.setAuthorized(controller, true);
            ConnectionController.setActiveFlag(controller, false);
            controller.setServerAddress(loginData.getServerAddress());
            controller.setSecondaryServer(loginData.serverVersion());
            ConnectionController.setMtaSettings(controller, mta.MtaSettings.parse(loginData.mtaSettings()));
            ConnectionController.setLogBuffer(controller, loginData.allowedTimeZones());
            AppConfig.instance.setServerBuildAndRev(loginData.serverVersion());
            ConnectionController.setUsername(controller, loginData.userName());
            Application2.instance().setChartSettings(new ChartSettings(loginData.settings()));
            ConnectionController.setSessionName(controller, loginData.sessionId());
            ConnectionController.setClientId(controller, loginData.clientId());
            // Timestamps and timeouts in the reply are in seconds and are stored in milliseconds;
            // for example a session timeout of 900 becomes 900000.
            ConnectionController.setLoginTimestamp(controller, loginData.getLoginTimestamp() * 1000);
            ConnectionController.setIdleTimeout(controller, loginData.sessionTimeout() * 1000);
            ConnectionController.setSnapshotTimeout(controller, loginData.snapshotTimeout() * 1000);
            // A heartbeat interval of zero or less keeps the controller's current interval.
            int pingInterval = loginData.heartbeatInterval();
            if (pingInterval > 0)
                ConnectionController.setHeartbeatInterval(controller, pingInterval * 1000);
            ConnectionController.setMaxSubscriptions(controller, loginData.maxSubscriptions());
            // Pinging starts only after the login timestamp it reads has been set above.
            ConnectionController.startPinging(controller, ConnectionController.getLoginTimestamp(controller), ConnectionController.getLastHeartbeat(controller), "HB", controller.isSecureSession());
            ConnectionController.setDeviceTag(controller, loginData.getDeviceTag());
            ConnectionController.setAccountLabel(controller, loginData.brokerName());
            ConnectionController.setForceReconnect(controller, loginData.getForceReconnect());
            ConnectionController.setClientToken(controller, loginData.getClientToken());
            // A non-empty account label is applied to company info together with the client token;
            // a warning is logged first unless this is a debug build without the mobile brand
            // flag.
            if (StringUtils.isNotEmpty(ConnectionController.getAccountLabel(controller)))
            {
                if (!ConnectionController.isDebugBuild() || ConnectionController.isMobileBrandFlag())
                    Logger2.warning((new StringBuilder()).append("Unexpected company name sent on logon: ").append(ConnectionController.getAccountLabel(controller)).toString());
                CompanyInfo.apply(ConnectionController.getAccountLabel(controller), ConnectionController.getClientToken(controller));
            }
            ConnectionController.setClientVersion(controller, loginData.clientVersion());
            controller.getConnectionValue().getState().clear();
            controller.getServerEventsInstance().parse(String.valueOf(loginData.userType()));
            currentLogin = ConnectionController.resolveLoginTarget(controller, credentials);
            String token = loginData.getUserToken();
            // The read-only token is regenerated only after a new user token has been stored in
            // the credentials.
            if (StringUtils.isNotEmpty(token))
            {
                credentials.setToken(token);
                regenerateReadOnlyToken();
            }
            // A TST session token is replaced by the derived soft token whenever produceStFromTst
            // yields one.
            XYZSessionToken resumeToken = produceStFromTst(AuthenticationHandler.currentSessionToken());
            if (resumeToken != null)
                AuthenticationHandler.setCurrentSessionToken(resumeToken);
            String userDisplay = loginData.displayName();
            if (StringUtils.isNotEmpty(userDisplay))
                credentials.setDisplayName(userDisplay);
            // Cloud session state is created only when cloud sync is on, the controller is not yet
            // ready, the user is neither demo nor free trial, and the MAC address is not a
            // fallback or the app is in the background.
            if (ConnectionController.getContractHalts(controller).isCloudSyncEnabled() && !ConnectionController.isReadyOf(controller) && !currentLogin.isDemo() && !currentLogin.isFreeTrial() && (!MacAddressProvider.getInstance().isFallback() || controller.isAppInBackground()))
            {
                ConnectionController.setServerLabel(controller, loginData.getServerLabel());
                ConnectionController.setServerName(controller, loginData.serverName());
                ConnectionController.setLastErrorText(controller, loginData.getLastErrorText());
                ConnectionController.setSessionState(controller, CloudStorage.create(currentLogin.getUserName(), controller.getServerName(), controller.getServerLabel(), controller.getLastErrorText()));
            }
            controller.getOrderCache().refresh();
            LoginTelemetryManager.getInstance().loginSent();
            ConnectionController.setSecureSession(controller, false);
            ConnectionController.setAllowNoSwitch(controller, false);
            // Mode switches are checked only if read-only mode was supported before the update.
            // Read-write before and read-only now reports a switch to read-only, the reverse
            // reports a switch to read-write, and an unchanged mode reports nothing.
            if (wasReadOnly)
            {
                ReadOnlyModeListener loginListener = ConnectionController.getLoginListener(controller);
                if (wasReadWrite && ConnectionController.getContractHalts(controller).isReadOnly())
                {
                    ConnectionController.getLogger(controller).log("RO switch received via login msg", true);
                    if (loginListener != null)
                        loginListener.onModeSwitch(true, true);
                } else
                if (!wasReadWrite && !ConnectionController.getContractHalts(controller).isReadOnly())
                {
                    ConnectionController.getLogger(controller).log("RW switch received via login msg", true);
                    if (loginListener != null)
                        loginListener.onModeSwitch(false, false);
                }
            }
            ConnectionController.getCachedLinksOf(controller).clear();
            ConnectionController.setPendingAccountId(controller, loginData.getPendingAccountId());
            ConnectionController.setSessionNote(controller, loginData.getSessionNote());
            ConnectionController.setAccountChanging(controller, false);
            ConnectionController.setPendingRoute(controller, loginData.getPendingRoute());
            AppConfig.instance.setLogUploadKey(loginData.getLogUploadKey());
            controller.clearSettings();
            // Clears the snooze fields so AllocationUpdateTask no longer sees a pending task and
            // any timer stops, before the login handler hears of the login.
            cancelSnooze();
            controller.getOrCreateWebSocket().onUserLoggedIn();
            // The login handler is notified last, after all controller state for the session is
            // set.
            ConnectionController.getLoginHandler(controller).onLogin(loginData, getMobileAuthParams());
        }

        public void setAccounts(List list)
        {
            accounts = list;
        }

        /**
         * Clears the outer handler's fields, not this task's own; cancelling the Timer also
         * discards any tasks still scheduled on it.
         */
        public final void cancelSnooze()
        {
            snoozeTask = null;
            if (snoozeTimer != null)
            {
                snoozeTimer.cancel();
                snoozeTimer = null;
            }
        }

        public SnoozedLoginTask(LoginReply reply)
        {
            loginData = reply;
            // Read before update() below, so both flags reflect the state before this reply's
            // restrictions.
            wasReadOnly = ConnectionController.getContractHalts(controller).supportsReadOnly();
            wasReadWrite = !ConnectionController.getContractHalts(controller).isReadOnly();
            AppSettings.reload();
            ChartAdapter.registerUpgradeListener();
            ConnectionController.getContractHalts(controller).update(reply.getRestrictions());
            AppConfig.instance.applyLiteProFlags();
        }
    }
}

/*
 * Runs the app's login session as a set of subscription states. The auth layer calls the AppHost
 * callbacks (second-factor challenges, token auth, login replies, errors, logout), and each
 * callback hands the work to an inner state object that shows a dialog, screen or progress on the
 * current activity. A successful login runs on the worker thread through startPostLoginChecks,
 * startLoginFlow, LoginStep2Task, checkMobileTour and preloadHomepageWebApp to navigateAfterLogin,
 * which begins FinishLoginState. initStates must run before most callbacks, because they
 * dereference the state fields it creates. loginInProgress, logoutInProgress, loginModel and
 * connectionMode are shared by the UI thread, the worker thread and the reconnect paths.
 */
package app.bridge;

import account.AccountDataManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import alerts.AlertsCache;

import app.auth.token.AccessResultHandler;
import app.auth.token.AuthCode;
import app.auth.token.TstAccessController;
import app.links.LinkItem;
import app.links.LinksCallback;
import app.watchlist.sync.TimeoutGuard;
import app.watchlist.sync.WatchlistSyncHelper;

import atws.activity.account.AccountFragment;
import atws.activity.base.ActivityCollapser;
import atws.activity.base.BaseActivity;
import atws.activity.base.TwsActivity;
import atws.activity.config.LoginOptionsActivity;
import atws.activity.lorvavia.challenge.LorvaViaChallengeActivity;
import atws.activity.lorvavia.landing.LorvaViaLandingActivity;
import atws.activity.image.WelcomeActivity;
import atws.activity.login.AuthActivity;
import atws.activity.login.AuthenticationAwareActivity;
import atws.activity.login.BaseFullAccessLoginActivity;
import atws.activity.login.BaseMainLoginActivity;
import atws.activity.login.LoginActivity;
import atws.activity.login.PaperLoginErrorDialog;
import atws.activity.login.UnsupportedAccountBottomSheetDialog;
import atws.activity.main.RootContainerActivity;
import atws.activity.navmenu.NavMenuBlankActivity;
import atws.activity.navmenu.NavMenuConfigProvider;
import atws.activity.partitions.CymeRexFragment;
import atws.activity.pdf.PdfContractActivity;
import atws.activity.portfolio.PortfolioContainerActivity;
import atws.activity.portfolio.PortfolioContainerFragment;
import atws.activity.portfolio.PortfolioFragment;
import atws.activity.melneno.restapiwebapp.lens.LensStatesManager;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.login.HsbcLoginActivity;
import atws.impact.login.ImpactLoginActivity;
import atws.impact.login.ImpactLoginHelpActivity;
import atws.impact.userapplstatus.UserApplicationStateManager;
import atws.shared.activity.base.ActivitySubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ConfigMigrationState;
import atws.shared.activity.config.AutoReconnectActivity;
import atws.shared.activity.login.AccountCheckListener;
import atws.shared.activity.login.AccountInfoLoader;
import atws.shared.activity.login.AuthHost;
import atws.shared.activity.login.LoginModels;
import atws.shared.activity.login.LanguageManager;
import atws.shared.app.Analytics;
import atws.shared.app.AppHost;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.AppWorkerThread;
import atws.shared.app.AuthHelper;
import atws.shared.app.AutoLogoutMgr;
import atws.shared.app.BaseClient;
import ui.dialog.BaseDialog;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.CertificateProblemHandler;
import atws.shared.app.FeatureIntroManager;
import atws.shared.app.LoginCancellation;
import atws.shared.app.AppFlags;
import atws.shared.app.LogoutHelper;
import atws.shared.app.MessagesManager;
import atws.shared.app.RowAdapter;
import atws.shared.app.StringCallback;
import atws.shared.app.UserDemoMailConfirmation;
import atws.shared.activity.base.LoginStateMachine;
import atws.shared.auth.ADsaManager;
import atws.shared.auth.AuthTypes;
import atws.shared.auth.token.AuthProvider;
import atws.shared.auth.token.OauthDhRestAPI;
import atws.shared.fenlemex.WatchlistToCcpStorageMgr;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.FeatureIntro;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.ui.TextProgressBar;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.util.BankAppDetector;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.FullAuthAction;
import atws.shared.util.Shortcuts;
import atws.shared.web.SearchableNewsLanguageReporter;
import atws.shared.web.WebAppParams;

import com.connection.auth2.AuthLog;
import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthStatus;
import com.connection.auth2.AuthenticationMessage;
import com.connection.auth2.AuthenticationMessageSWTK;
import com.connection.auth2.BingoAuthProcessor;
import com.connection.auth2.DsaAuthProcessor;
import com.connection.auth2.TokenSelectAuthProcessor;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.PermanentTokenAuth;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.connect.ConnectionMode;
import com.connection.connect.ConnectionParams;
import com.connection.connect.ConnectionStatus;
import com.connection.connect.TokenRequest;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.FirebaseApp;

import config.RemoteConfig;

import control.ConnectionController;
import control.DisconnectReason;
import control.ErrorCode;
import control.Features;
import control.LinksCache;
import control.LoginFailureReason;
import control.LoginTelemetryManager;
import control.UserInfo;

import sso.request.HttpRequestExecutorProvider;

import db.LoginEvent;

import dialogs.LoginProgressDialog;
import ui.dialog.ProgressDialog2;

import download.Downloader;

import dsa.DsaIntents;
import dsa.FeatureContext;

import images.ImageLoader;

import inbox.InboxManager;

import json.JsonCallback;

import lang.Messages;

import login.LoginReply;
import login.LoginStatusListener;
import login.UpgradeTypes;
import login.UserCredentials;

import app.navigation.DialogFactory;
import app.navigation.NavigationHub;

import net.ResponseInfo;

import notifications.NotificationManager2;

import privacy.Masker;

import promo.PromoManager;

import quotes.QuotesCache;

import app.resources2.ResourceStrings;

import session.LoginSession;

import app.webservice.CancellableTask;
import app.webservice.ResultCallbackAdapter;

import tasks.NamedThread;

import text.LogMessage;
import text.Logger;
import text.StringUtils;

import atws.shared.util.MobileTool;

import threads.UiThread;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.ServerRequest;
import ssoserver.SsoTypes;

import utils.DateUtils;
import utils.ResultCallback;
import utils.TwsLocalBroadcastObserver;
import utils.Utils;
import utils.WorkerHandler;

import webbridge.WebDataBridge;

import melneno.ColumnsDescriptor;
import melneno.RestWebAppType;
import melneno.WebDrivenManager;
import melneno.WebAppDescriptorsMetaData;
import melneno.WebDrivenCommand;
import melneno.WebDrivenRequest;

public class LoginSubscription extends ActivitySubscription implements AppHost {
    /**
     * These step states are built together by initStates. Until it has run they are null, and the
     * callbacks below that dereference them depend on that call having happened first.
     */
    public TwoFactorState twoFactorState;
    public LaunchAuthActivityState launchAuthState;
    public LandingState landingState;
    public AuthWithPermanentTokenState authWithTokenState;
    public TooltipStateBase paperErrorState;
    public UseSslState useSslState;
    public ProgressDialogState progressState;
    public CompetitionState competitionState;
    public UpgradeState upgradeState;
    public LoginErrorState loginErrorState;
    public FinishLoginState finishLoginState;
    /**
     * Cleared when FinishLoginState begins and set at the end of its showImpl, so isLoginFinished
     * turns true only after the post-login managers have been told about the login.
     */
    public boolean loginFinished;
    /**
     * Holds message text rather than a link: an auth-failure string from onAuthFailure, the status
     * message of a failed connection, or the reason passed to doLogin. showPendingError shows it
     * once and then clears it.
     */
    public String pendingUrl;
    public LogoutState logoutState;
    public SyncWatchListState syncWatchListState;
    public OauthDhRestAPI oauthDhRestApi;
    /**
     * The credentials and mode of the last connect. reconnect, UseSslState and LoginErrorState
     * read them back to connect the same way again; both are null before the first connect.
     */
    public UserCredentials loginModel;
    public ConnectionMode connectionMode;
    /**
     * The impact user-info request that is in flight. clearSsoRequest removes it from the SSO
     * params manager and nulls it, so at most one such request stays registered.
     */
    public CancellableTask impactUserInfoRequest;
    /**
     * Created by handleLoginError on first use and then reused; each later detailed error only
     * replaces its errorCode.
     */
    public BottomSheetErrorState bottomSheetErrorState;
    /**
     * Built at construction, unlike the states made in initStates, so showUpgradeNotice never
     * meets a null here.
     */
    public LoginCheckState loginCheckState = new LoginCheckState();
    /**
     * Set by onLoggedIn, and by onStartupComplete when the login screen is not on top.
     */
    public boolean startupDone = false;

    /**
     * Registered with the connection controller in onLogin. On completion it refreshes feature
     * intros and adjusts the current screen on the UI thread, and it posts a LoginEvent when
     * allowCcp is set.
     */
    public final LoginStatusListener loginListener = new LoginStatusListener() {
        @Override
        public void onLoginCompleted(final boolean impLogin, boolean allowCcp) {
            LoginSubscription.this.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    FeatureIntroManager.instance.reset();
                    getControlManager().intros().refresh();

                    final Activity activity = DialogFactory.getCurrentActivity();
                    // Without a current activity only the intro refresh happens. A full-access
                    // login screen is just closed. When impLogin is set, the stack collapses to
                    // the navigation root and the pending-reconnect flag is dropped. Otherwise a
                    // TwsActivity may show its paper-account disclaimer. The auto-reconnect sync
                    // that follows runs in every one of these branches.
                    if( activity != null ) {
                        if( activity instanceof BaseFullAccessLoginActivity ) {
                            activity.finish();
                        } else if( impLogin ) {
                            ActivityCollapser.getInstance().collapseToNavigationRoot( activity, null );
                            ConnectionController.instance().setReconnectPending( false );
                        } else if( activity instanceof TwsActivity ) {
                            ( (TwsActivity) activity ).showPaperAccountDisclaimerDialogIfNeeded();
                        }
                        if( activity instanceof AutoReconnectActivity ) {
                            ( (AutoReconnectActivity) activity ).syncAutoReconnectPreference();
                        }
                    }
                }
            } );
            // This post is made on the caller's thread, outside the UI runnable, so it can happen
            // before the screen changes above are applied.
            if( allowCcp ) {
                loginHelper.post( LoginEvent.of( impLogin ) );
            }
        }
    };

    // Do not allow to make login operations until all initialization is over
    public final AtomicBoolean loginInProgress = new AtomicBoolean();

    // True if logoff is in progress and tokens are kept
    public final AtomicBoolean logoutInProgress = new AtomicBoolean();

    /**
     * Holds the current auth processor, the DSA and demo-mail state and the certificate dialog.
     * This subscription passes itself as both constructor arguments.
     */
    public final AuthHelper authHelper = new AuthHelper( this, this );
    public final ConnectionClient connectionController;
    /**
     * Built in the constructor and handed to ConnectionController as its notification manager.
     * onLogin resets it, and each attached activity is passed to it.
     */
    public final NotificationManager2 loginHelper;
    /**
     * Non-null only when Features.isHsbcMode() holds. handleAuthCode, startIbrokerDhLogin,
     * ensureOauthDhRestApi and destroyDhRest all check it, so in other builds the OAuth DH login
     * never starts.
     */
    public final OauthDhListener dhListener;

    /**
     * If DH has no token stored, provides oauth url (from server response, after auth-code has been sent) as deeplink
     */
    public class OauthDhListener implements OauthDhRestAPI.Callback {
        /**
         * startIbrokerDhLogin sets the URL listener and handleAuthCode sets the code. clear drops
         * both when destroyDhRest releases the DH API.
         */
        public StringCallback authUrlListener;
        public AuthCode authCode;

        @Override public void onAuthorized( String authUrl, String authId ) {
            // A code that came from a deeplink is sent straight back with the server's authId, and
            // the progress stays visible. Otherwise the authorization URL goes to the UI listener
            // (or an error is logged when there is none), and started=false hides the progress
            // while the user authorizes outside the app.
            boolean started = true;
            if( authCode != null && authCode.isDeeplink() && oauthDhRestApi != null ) {
                LoginSubscription.this.logger().log( "OauthDhRestAPI: authCode came from deeplink", true );
                oauthDhRestApi.sendAuthCode( authCode, authId );
            } else {
                if( authUrlListener != null ) {
                    LoginSubscription.this.logger().log( "OauthDhRestAPI: open deeplink " + authUrl, true );
                    authUrlListener.accept( authUrl );
                } else {
                    LoginSubscription.this.logger().err( "onAuthorizationStarted failed to continue due missing auth URL listener" );
                }
                started = false;
            }
            LoginSubscription.this.setLoginProgressVisibility( started );
        }

        @Override public void onSessionEstablished( final String bearerToken, final String sessionId ) {
            BaseUIUtil.runOnUi( new Runnable() {
                @Override public void run() {
                    // When the progress state is no longer current, the user has cancelled or
                    // another state has taken over. The established session is then dropped
                    // instead of being turned into login credentials.
                    boolean wasCancelled = LoginSubscription.this.getCurrentState() != progressState;

                    if( !wasCancelled ) {
                        // The region comes from the auth code when it has one, and otherwise from
                        // AuthProvider. For example, a code with an empty region falls back to the
                        // provider's region.
                        String sessionRegion = authCode != null ? authCode.region() : null;
                        if( StringUtils.isNull( sessionRegion ) )
                            sessionRegion = AuthProvider.instance().region();

                        LoginSubscription.this.logger().log( String.format( "doIbrokerDhLogin succeeded @region=%s", sessionRegion ), true );
                        LoginSubscription.this.onLoginModelReady(
                                LoginModels.create( sessionId, bearerToken, XYZSessionTokenType.ZENITH_KEY, false, sessionRegion ) );
                    } else {
                        Utils.warn( "LoginSubscription->OauthDhRestAPI succeeded, stopping due login was stopped" );
                    }
                    // Stays true only for a login that goes on to connect. onLoggedIn resets it
                    // later, and a cancelled session frees it right away.
                    loginInProgress.set( !wasCancelled );
                }
            } );
        }

        @Override public void onError( String errMsg ) {
            // Shows a generic login-failed service error, frees loginInProgress, and releases the
            // DH API on the worker thread so the next attempt builds a new one.
            LoginSubscription.this.logger().err( "BaseStartupActivity.checkRestOauthDhAndStartLogin failed:" + errMsg );
            LoginSubscription.this.showServiceError( ResourceStrings.get( R.string.SERVICE_LOGIN_FAILED ) );
            loginInProgress.set( false );
            LoginSubscription.this.scheduleDestroyDh();
        }

        @Override public void onRequestSent( OauthDhRestAPI.RequestType requestType ) {
            // The three request types map to fixed points 2, 5 and 10 percent. addProgress treats
            // a non-zero percent as a floor and does nothing unless the progress state is current,
            // so these calls never move the bar backwards.
            if( requestType == OauthDhRestAPI.RequestType.Authentication ) {
                progressState.addProgress( 2, 10 );
            } else if( requestType == OauthDhRestAPI.RequestType.Userinfo ) {
                progressState.addProgress( 5, 10 );
            } else if( requestType == OauthDhRestAPI.RequestType.Sessions ) {
                progressState.addProgress( 10, 10 );
            }
        }

        public final void setAuthCode( AuthCode authCode ) {
            this.authCode = authCode;
        }

        public final void setAuthUrlListener( StringCallback urlCallback ) {
            authUrlListener = urlCallback;
        }

        public void clear() {
            authUrlListener = null;
            authCode = null;
        }
    }

    /**
     * The certificate listener is installed first, and loginHelper must exist before it is handed
     * to ConnectionController. The step states are not built here; initStates builds them.
     */
    public LoginSubscription( ConnectionClient controller ) {
        super( BaseSubscription.SubscriptionKey.LOGIN );
        connectionController = controller;

        CertificateProblemHandler.setListener( new CertificateProblemHandler.CertificateProblemListener() {
            @Override public void onCertificateProblem( String hostName, X509Certificate cert, String errMsg ) {
                LoginSubscription.this.logger().log( "certificateProblem for hostName=" + hostName + ", show CertificateProblem dialog.\n" + "Certificate=" + cert );
                authHelper.certificateDialog().show( hostName, cert, errMsg );
            }
        } );
        loginHelper = createLoginHelper();
        getControlManager().setNotificationManager( loginHelper );
        dhListener = Features.isHsbcMode() ? new OauthDhListener() : null;
    }

    public static AppConfig getPersistentStorage() {
        return AppConfig.instance;
    }

    private static ConnectionController getControlManager() {
        return ConnectionController.instance();
    }

    public boolean isStartupDone() {
        return startupDone;
    }

    public void setStartupDone( boolean startupDone ) {
        this.startupDone = startupDone;
    }

    @Override public boolean isTabletMode() {
        return BaseTwsPlatform.isTablet();
    }

    public boolean isInLoginState() {
        // True when no state is active, or when the active state is none of the five that belong
        // to an authentication under way (finish, two-factor, launch-auth, landing, progress). For
        // example, it still returns true while the error or competition state is current.
        SubscriptionState st = getCurrentState();
        return st == null || st != finishLoginState && st != twoFactorState && st != launchAuthState && st != landingState &&
               st != progressState;
    }

    @Override public boolean isConnected() {
        return connectionController.isConnected();
    }

    public void connectToUrl( String url ) {
        openLink( url, false, null );
    }

    @Override public String loggerName() {
        return "LoginSubscription";
    }

    @Override public XYZSessionTokenType sessionTokenType() {
        return connectionController.tokens().tokenType();
    }

    /**
     * This method is called explicitly then user hits "Take me there" button.
     */
    public final void upgradeAndExit( String url ) {
        // The URL is opened first. justExitApp then finishes the activity and exits the platform
        // service.
        logger().log( "upgradeAndExit() url=" + url, true );
        connectToUrl( url );
        justExitApp();
    }

    public final void justExitApp() {
        logger().log( ".justExit()", true );
        final Activity activity = activity();
        if( activity != null ) {
            // Assumes the current activity is a TwsActivity; any other activity type fails this
            // cast.
            BaseTwsPlatform service = ( (TwsActivity) activity ).service();
            activity.finish();
            service.exit( true );
        } else {
            logger().err( ".justExit failed. Activity is null" );
        }
    }

    /**
     * Entry point for a fresh login. The credentials and STANDARD mode are kept for reconnect, the
     * connect starts, and logoutInProgress is cleared so an earlier token-keeping logout no longer
     * counts as in progress.
     */
    public void onLoginModelReady( UserCredentials credentials ) {
        loginModel = credentials;
        ConnectionMode mode = connectionMode = ConnectionMode.STANDARD;
        ConnectionClient.instance().connect( credentials, mode );
        logoutInProgress.set( false );
    }

    @Override public void reconnectWith( UserCredentials credentials ) {
        // Like onLoginModelReady, but it uses ALTERNATE mode and leaves logoutInProgress alone.
        loginModel = credentials;
        ConnectionMode mode = connectionMode = ConnectionMode.ALTERNATE;
        ConnectionClient.instance().connect( credentials, mode );
    }

    @Override public void onUnsubscribe() {}

    @Override public void onSubscribe() {}

    public void setLoginProgressEnabled( boolean loginProgressEnabled ) {
        // Turns login mode on or off in the progress state. A real change may trigger an account
        // check first, and it decides which dialog class ProgressDialogView creates.
        progressState.setLoginMode( loginProgressEnabled );
    }

    /**
     * Auth type numbers passed on by the callbacks: 1 bingo, 2 challenge, 3 other second factor, 4
     * DSA, 6 factor selection, 7 LorvaVia, 8 selection. TwoFactorState and LaunchAuthActivityState
     * branch on these values.
     */
    @Override public void onSecondFactorAuth( AuthProcessor _authProcessor, AuthenticationMessageSWTK.Payload _payload2FMessage ) {
        // Selection is checked before LorvaVia; any other payload is submitted as auth type 3.
        submitAuthResult( _authProcessor, _payload2FMessage.isSelection() ? 8 : _payload2FMessage.isLorvaVia() ? 7 : 3 );
    }

    @Override public void onFactorSelection( TokenSelectAuthProcessor _authProcessor ) {
        submitAuthResult( _authProcessor, 6 );
    }

    @Override public void onDsaAuth( DsaAuthProcessor _authProcessor ) {
        submitAuthResult( _authProcessor, 4 );
    }

    @Override public void onChallengeAuth( AuthProcessor _authProcessor ) {
        submitAuthResult( _authProcessor, 2 );
    }

    @Override public void onBingoAuth( BingoAuthProcessor _authProcessor ) {
        submitAuthResult( _authProcessor, 1 );
    }

    @Override public BaseSubscription.SurvivalLevel survivalLevel() {
        return BaseSubscription.SurvivalLevel.KEEP_FOREVER;
    }

    /**
     * Saves authProcessor and shows authenticator to user to collect credentials
     */
    public final void submitAuthResult( AuthProcessor authProcessor, int authType ) {
        // The auth timer starts here; the token and competition states stop it when the user
        // answers. The processor must be stored before twoFactorState launches, because its
        // doAction reads it back through authProcessor().
        ConnectionController.instance().loginStats().authTimer().start();
        authHelper.setAuthProcessor( authProcessor );

        // Telemetry records the challenge only for the types AuthTypes marks as tracked.
        if( AuthTypes.isTracked( authType ) ) {
            LoginTelemetryManager.instance().onAuthChallenge( authProcessor.challenge() );
        }
        twoFactorState.launch( authType );
    }

    public final void setAuthProcessor( final AuthProcessor ap ) {
        authHelper.setAuthProcessor( ap );
    }

    public AuthProcessor authProcessor() {
        return authHelper.authProcessor();
    }

    /**
     * show 2FA LandingState fields
     */
    public void showLandingState() {
        landingState.launch();
    }

    public void resetAppState() {
        NavMenuConfigProvider.INSTANCE.reset();
    }

    @Override public void onAuthFailure( String _msg, MobileAuthParams _mobileAuthParams ) {
        // Logs out with retry allowed and leaves the failure text, which differs for read-only
        // connections, in pendingUrl for showPendingError.
        logger().err( "authError: " + _msg );
        LogoutHelper.logoutWithParams( DisconnectReason.AUTH_ERROR, true, LoginFailureReason.NO_REASON, _mobileAuthParams );
        pendingUrl = Messages.get( connectionController.isReadOnly() ? Messages.AUTH_FAILED_READ_ONLY : Messages.AUTH_FAILED );
    }

    /*
    service error during authentication
    */
    @Override public void onServiceError( final LogMessage _error, MobileAuthParams _mobileAuthParams ) {
        // A REST error message from ADsaManager, when present, replaces the passed error.
        // retryEnabled is false when the login screen is already on top, and that makes the error
        // fatal for LoginErrorState, because fatal = !retryEnabled.
        String restErrorMsg = ADsaManager.restErrorMessage();
        if( _mobileAuthParams != null )
            _mobileAuthParams.setError( _error );

        // restErrorMsg takes priority over the base error message if defined.
        LogMessage error = !StringUtils.isNull( restErrorMsg ) ? new LoginFailureReason( restErrorMsg, "auth:internal error" ) : _error;
        boolean retryEnabled = !isLoginActivityOnTop();
        handleLoginError( error, retryEnabled, _mobileAuthParams );
    }

    @Override public void onConnectionFailed() {
        // A failed connection takes the same path as a service error, with fresh auth params.
        // onConnectionStatus calls this for a failed status.
        onServiceError( LoginFailureReason.CONNECTION_ERROR, new MobileAuthParams() );
    }

    public static boolean isLoginActivityOnTop() {
        // Compares the current activity with the class that getLoginActivityClass picks for this
        // build.
        return ActivityCollapser.isActivityOf( DialogFactory.getCurrentActivity(), getLoginActivityClass() );
    }

    public static Class getLoginActivityClass() {
        // PDF mode is checked before the impact build. For example, an impact build in PDF mode
        // still gets PdfContractActivity, and an HSBC impact build gets HsbcLoginActivity only
        // when its startup preference is also set.
        if( ConnectionController.isPdfMode() ) {
            return PdfContractActivity.class;
        } else if( Features.isImpactBuild() ) {
            return Features.isHsbcAndStartupPref() ? HsbcLoginActivity.class : ImpactLoginActivity.class;
        } else {
            return LoginActivity.class;
        }
    }

    /** The login screen to come back to: the shown one when it is a login screen, else the build's. */
    public Class findLoginActivityClass( Activity activity ) {
        return activity instanceof BaseMainLoginActivity ? activity.getClass() : getLoginActivityClass();
    }

    /** The intent to the screen, with the web app to open (its params under WebAppParams.EXTRA_KEY). */
    public static Intent createLoginIntent( Context context, Class activityClass, WebAppParams params ) {
        return new Intent( context, activityClass ).putExtra( WebAppParams.EXTRA_KEY, params );
    }

    /** An external link: the system opens it. */
    public static Intent createDeepLinkIntent( Uri uri ) {
        return new Intent( Intent.ACTION_VIEW, uri );
    }

    public static void notifyLoginError( LogMessage error ) {
        // Only a main login screen is told. On any other screen the error reaches the user only
        // through the states that handleLoginError starts.
        Activity activity = DialogFactory.getCurrentActivity();
        if( activity instanceof BaseMainLoginActivity ) {
            ( (BaseMainLoginActivity) activity ).onLoginError( error );
        }
    }

    public final void handleLoginError( LogMessage error, boolean retryEnabled, MobileAuthParams _mobileAuthParams ) {
        // Order: log the error, then reconnect or log out, then start the error UI unless a QR
        // login is pending, and last tell the login screen on the UI thread.
        logger().err( new LoginFailureReason( error, "LoginListener.error: " ) );

        // A factor-selection session that fails with no message is retried by reconnecting instead
        // of logging out. isFactorSelectionReconnect also marks the factor selection in AuthLog,
        // and it is evaluated first in this condition, so the mark happens on every error.
        if( isFactorSelectionReconnect() && ( error == null || StringUtils.isNull( error.message() ) ) ) {
            logger().log( String.format( ".error='%s' when 2-nd Factor Selection - reconnection", error ), true );
            ConnectionController.instance().reconnect( "2-factor authentication", false );
        } else {
            LogoutHelper.logoutWithParams( DisconnectReason.LOGIN_ERROR, retryEnabled, error, _mobileAuthParams );
        }

        LoginSession controller = ConnectionClient.instance().loginSession();
        UserCredentials credentials = controller != null ? controller.credentials() : null;
        // While a QR login is pending, no error UI is started; the reconnect or logout above has
        // still happened.
        if( credentials == null || !credentials.isQrPending() ) {
            ErrorCode errAsCode = error != null ? ErrorCode.fromCode( error.code() ) : null;
            // Codes with details get the bottom sheet. Everything else goes to LoginErrorState,
            // posted to the worker thread with fatal as the inverse of retryEnabled; a null error
            // also goes there.
            if( errAsCode != null && errAsCode.hasDetails() ) {
                if( bottomSheetErrorState == null ) {
                    bottomSheetErrorState = new BottomSheetErrorState();
                }
                final BottomSheetErrorState s = bottomSheetErrorState;
                s.errorCode = errAsCode;
                s.start();
            } else {
                loginErrorState.post( error, !retryEnabled );
            }
        }

        runOnUiThread( () -> notifyLoginError( error ) );
    }

    @Override public void onPermanentTokenAuth( PermanentTokenAuth twoFactor ) {
        // The auth timer starts before the token state launches; AuthWithPermanentTokenState.done
        // stops it.
        ConnectionController.instance().loginStats().authTimer().start();
        authWithTokenState.launch( twoFactor );
    }

    @Override public void onAuthCode( AuthCode code ) {
        // The code is dropped when the worker thread is not running. The states are built on
        // demand, because a code can arrive before the platform has called initStates.
        if( AppWorkerThread.handler() == null )
            return;
        if( progressState == null )
            initStates();

        setLoginProgressVisibility( true );
        AppWorkerThread.post( () -> handleAuthCode( code ) );
    }

    @Override public void showDemoMailConfirmation( UserDemoMailConfirmation state ) {
        // The demo-mail state is stored before the screen is told, so
        // LoginActivity.onDemoEmailStateUpdated reads the new value.
        authHelper.onDemoMailConfirmation( state );

        Activity currentActivity = activity();
        if( currentActivity instanceof LoginActivity ) {
            ( (LoginActivity) currentActivity ).onDemoEmailStateUpdated();
        } else {
            logger().log( "Demo email state arrived while Login screen is not on top", true );
        }
    }

    @Override public UserDemoMailConfirmation.State getUserDemoState( String loginBase ) {
        return authHelper.demoMailState( loginBase );
    }

    /** The login step under way, when it is one that can be cancelled (the authentication screen's back). */
    public LoginStateMachine.State currentLoginState() {
        // Reads the currentState field directly rather than through getCurrentState().
        SubscriptionState state = currentState;
        return state instanceof LoginStateMachine.State ? (LoginStateMachine.State) state : null;
    }

    public void handleTwoFactorClick() {
        // Only valid while landingState is current. Its landingResult holds the auth type that
        // TwoFactorState requested, and that type is launched again.
        SubscriptionState subscriptionState = getCurrentState();
        if( subscriptionState == landingState )
            launchAuthState.launch( landingState.landingResult );
        else
            logger().err( "onTwoFactorClicked has been called in LoginSubscription, while state is not LandingState. Something is not good." );
    }

    public void initStates() {
        // Every call clears the pending state and the stored auth processor. The state objects are
        // built only on the first call, with paperErrorState as the marker, so later calls keep
        // the existing objects and their fields.
        setPendingState( null );
        setAuthProcessor( null );

        if( paperErrorState != null )
            return;
        paperErrorState = new PaperLoginErrorState();
        useSslState = new UseSslState();
        progressState = new ProgressDialogState();
        twoFactorState = new TwoFactorState();
        launchAuthState = new LaunchAuthActivityState();
        landingState = new LandingState();
        authWithTokenState = new AuthWithPermanentTokenState();
        competitionState = new CompetitionState();
        upgradeState = new UpgradeState();
        loginErrorState = new LoginErrorState();
        finishLoginState = new FinishLoginState();
        logoutState = new LogoutState();
        syncWatchListState = new SyncWatchListState();
        // authHelper is initialised only together with the first construction of the states.
        authHelper.init();
    }

    public void showAuthProgress( String authDisplayType, String barEncodedChallengeString, long timeoutMs ) {
        // Ignored while loginInProgress is set. Otherwise it shows the progress and sets a status
        // with a countdown that setStatus refreshes every second.
        if( loginInProgress.get() ) {
            return;
        }

        setLoginProgressVisibility( true );

        progressState.setStatus( authDisplayType, barEncodedChallengeString, timeoutMs );
    }

    /** As showPendingError: the pending message is shown once. */
    public void showPendingMessage() {
        showPendingError();
    }

    public void showPendingError() {
        // The message is shown at most once, because it is cleared right after being handed to the
        // paper-error state.
        if( StringUtils.isNotNull( pendingUrl ) ) {
            paperErrorState.showMessage( pendingUrl );
            pendingUrl = null;
        }
    }

    /**
     * Set login-related UI state and allow canceling login by user
     */
    public void setLoginProgressVisibility( boolean visible ) {
        // autoHideOnError is off while loginInProgress is set. Hiding or showing during such a
        // login then keeps the current status text and percent instead of resetting them to
        // CONNECTING and 0.
        progressState.setVisible( visible, !loginInProgress.get() );
    }

    /**
     * A login is needed: the login screen opens (unless it is on top already) and shows the reason once. False
     * without an activity to open it from.
     */
    public boolean doLogin( String userName, boolean initialLogin, String reason, boolean withRwChoice, ServerRequest ssoRequest,
                            RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType, MobileTool.ListProvider tools ) {
        // Returns false without a current activity and leaves pendingUrl untouched. A non-empty
        // reason becomes the pending message, and an empty one keeps any earlier message. The
        // login screen starts only when it is not already on top.
        Activity activity = DialogFactory.getCurrentActivity();
        if( activity == null ) {
            return false;
        }
        if( StringUtils.isNotNull( reason ) ) {
            pendingUrl = reason;
        }
        if( !isLoginActivityOnTop() ) {
            activity.startActivity( new Intent( activity, getLoginActivityClass() ) );
        }
        return true;
    }

    public void showError( String message ) {
        paperErrorState.showMessage( message );
    }

    public final void openNavMenu( Activity activity ) {
        Intent intent = new Intent( activity, NavMenuBlankActivity.class );
        intent.putExtra( "atws.skip_check.feature.intro", true );
        activity.startActivity( intent );
    }

    public void showLoginProgress( boolean authenticated, boolean redir, boolean upImpact ) {
        // The bar is raised to 50 when already authenticated and to 10 otherwise, and never moves
        // back. The text checks redirect first, then authenticated, then read-only unless
        // upImpact. For example, redir=false, authenticated=false, a read-only connection and
        // upImpact=false give CONNECTING_READ_ONLY_ACCESS.
        progressState.setVisible( true );
        progressState.addProgress( authenticated ? 50 : 10, 0 );

        int id = redir ? R.string.REDIRECTING : (
                authenticated ? R.string.CONNECTING : ( connectionController.isReadOnly() && !upImpact ? R.string.CONNECTING_READ_ONLY_ACCESS : R
                        .string.LOGGING_IN ) );
        progressState.setStatus( ResourceStrings.get( id ) );
    }

    @Override public void addLoginProgress( int percent ) {
        // A non-zero percent is a floor, and 0 adds 30 to the current value; addProgress shows the
        // arithmetic.
        progressState.addProgress( percent, 30 );
    }

    public RowAdapter createLoginCallback() {
        return new RowAdapter();
    }

    public final NotificationManager2 createLoginHelper() {
        // Called from the constructor, so createLoginCallback runs before the fields of this
        // object are assigned.
        return new NotificationManager2( this, createLoginCallback() );
    }

    public void scheduleDestroyDh() {
        // Posted so the release runs on the worker thread, where handleAuthCode and
        // loginWithAuthToken also use oauthDhRestApi.
        AppWorkerThread.post( () -> destroyDhRest() );
    }

    public final void destroyDhRest() {
        // A no-op when no DH API exists. Otherwise the API is dropped and the listener forgets its
        // URL callback and code.
        if( oauthDhRestApi != null ) {
            logger().log( "destroyDhRestIfNeeded", true );
            oauthDhRestApi = null;
            if( dhListener != null )
                dhListener.clear();
        }
    }

    public final void handleAuthCode( AuthCode authCode ) {
        // Runs on the worker thread. The code is stored on the listener before start, so
        // onAuthorized can tell a deeplink code and onSessionEstablished can take its region.
        ensureOauthDhRestApi();

        if( oauthDhRestApi != null ) {
            OauthDhListener listener = dhListener;
            if( listener != null ) {
                listener.setAuthCode( authCode );
                oauthDhRestApi.start( authCode );
                logger().log( String.format( "OauthDhRestAPI: came auth-code%s, auth is NOT started. Starting DHRest", authCode ), true );
            }
        }
    }

    public void startIbrokerDhLogin( StringCallback onUrlDeliveredToUi ) {
        // A DH login started without a code. States are reset, the progress is shown, and the URL
        // callback is stored so onAuthorized can hand the authorization URL to the UI; the API
        // itself starts on the worker thread.
        if( AppWorkerThread.handler() == null )
            return;
        if( dhListener == null ) {
            logger().err( "startIbrokerDhLogin failed since misconfigured" );
            return;
        }

        initStates();
        setLoginProgressVisibility( true );
        dhListener.setAuthUrlListener( onUrlDeliveredToUi );

        AppWorkerThread.post( () -> loginWithAuthToken() );
    }

    public void startWatchlistSync() {
        syncWatchListState.start();
    }

    @Override public boolean isDemoMode() {
        return AppConfig.instance.isDemoMode();
    }

    @Override public boolean isLoginFinished() {
        return loginFinished;
    }

    @Override public UserCredentials getLoginState() {
        return loginModel;
    }

    public final void loginWithAuthToken() {
        // Reached only through startIbrokerDhLogin after its dhListener check, so
        // ensureOauthDhRestApi leaves a non-null API to start. The AuthCode carries only the
        // provider's region.
        ensureOauthDhRestApi();
        AuthProvider tstProvider = AuthProvider.instance();

        oauthDhRestApi.start( new AuthCode( tstProvider.region() ) );
    }

    public final void ensureOauthDhRestApi() {
        // Created lazily, once per login. destroyDhRest nulls it, so the next login builds a new
        // one. The first argument is whether no bank app is installed.
        if( oauthDhRestApi == null && dhListener != null ) {
            oauthDhRestApi = new OauthDhRestAPI( !BankAppDetector.isBankAppInstalled(), dhListener );
        }
    }

    public final void clearSsoRequest() {
        // Unregisters the impact user-info task from the REUTERS2 SSO listeners; without a pending
        // task nothing happens.
        CancellableTask request = impactUserInfoRequest;
        if( request != null ) {
            RestWebAppSsoParamsMgr.removeListener( RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, request );
            impactUserInfoRequest = null;
        }
    }

    /**
     * Show progress and send the response for the current authentication challenge
     */
    public void sendAuthResponse( String authResponse ) {
        // The processor answers once: after it gets the response it is cleared and the
        // second-factor telemetry ends, so a second call only logs an error.
        AuthProcessor curProcessor = authProcessor();
        if( curProcessor != null ) {
            setLoginProgressVisibility( true );
            curProcessor.onError( authResponse );
            setAuthProcessor( null );
            LoginTelemetryManager.instance().endSecondFactor();
        } else {
            logger().err( "Auth processor is null. Can't send authentication response" );
        }
    }

    @Override public void onB2fRoClick() {
        // Continues with read-only access using the current processor and then clears it, in the
        // same way as sendAuthResponse.
        AuthProcessor curProcessor = authProcessor();
        if( curProcessor != null ) {
            setLoginProgressVisibility( true );
            ConnectionClient.instance().authManager().continueReadOnly( curProcessor );
            setAuthProcessor( null );
        } else {
            logger().err( "Auth processor is null. Can't send onB2fRo authentication response" );
        }
    }

    public final void startPostLoginChecks() {
        // Meant for the worker thread. Called from another thread it only logs and carries on;
        // with no worker thread it returns at once. An invalid session stops the flow here with an
        // auth-failed message.
        final WorkerHandler ownHandler = AppWorkerThread.handler();
        if( ownHandler == null )
            return;
        if( !ownHandler.isCurrentThread() )
            logger().err( ".onLoginImp called outside WorkerThread" );

        if( checkLoginRequirements() ) {
            return;
        }

        final Runnable onCompleted = () -> startLoginFlow();

        WebAppDescriptorsMetaData.Companion companion = WebAppDescriptorsMetaData.Companion;
        // With cached descriptors outside demo mode, they are applied and startLoginFlow runs at
        // once. Otherwise startLoginFlow waits for the columns-descriptor download and is posted
        // to the worker thread after success or error.
        boolean logoClientEnabled = companion.isCached();
        boolean demoMode = AppConfig.instance.isDemoMode();
        if( logoClientEnabled && !demoMode ) {
            companion.applyCached();
            onCompleted.run();
        }

        // when the descriptors are already applied, the completion task has been run above
        progressState.downloadColumnsDescriptor( logoClientEnabled && !demoMode ? null : onCompleted );
    }

    @Override public void onActivityDetached( Activity activity ) {
        super.onActivityDetached( activity );
        WebDataBridge.unbind( activity );
    }

    @Override public void onActivityAttached( Activity activity ) {
        super.onActivityAttached( activity );
        loginHelper.attach( activity );
    }

    public boolean isLogoutInProgress() {
        return logoutInProgress.get();
    }

    @Override public NotificationManager2 getDemoHandler() {
        return loginHelper;
    }

    public void onLoggedIn() {
        // Broadcasts the login, runs the login hook of SubscriptionKeys, marks startup done,
        // reloads account data on the UI thread, frees loginInProgress and releases the DH API.
        TwsLocalBroadcastObserver.send( "atws.LOGGED_IN" );
        runOnUiThread( SubscriptionKeys::onLoggedIn );
        setStartupDone( true );

        runOnUiThread( AccountDataManager.Companion::reload );
        loginInProgress.set( false );

        scheduleDestroyDh();
    }

    public void onStartupComplete( boolean startLogout, DisconnectReason disconnectReason ) {
        // startupDone is left false while the login screen is on top, so that screen still counts
        // as the startup phase.
        loginHelper.onStartup();
        if( !isLoginActivityOnTop() ) {
            setStartupDone( true );
        }
        if( startLogout ) {
            LoginTelemetryManager.instance().onStartupComplete();
            AppStartupParamsMgr.onStartupComplete( disconnectReason );

            // reset cached web app descriptors
            WebDrivenManager.clear();

            // LogoutState's action consumes any pending web-app params and restarts through
            // AutoLogoutMgr.
            logoutState.begin();
        }
        progressState.setVisible( false );

        // The watchlist sync is stopped and the DH API released whether or not a logout was asked
        // for.
        syncWatchListState.deactivate();
        scheduleDestroyDh();
    }

    @Override public boolean isEmailConfirmationPending() {
        return authHelper.isEmailConfirmationPending();
    }

    public final void startLoginFlow() {
        // The migrated flag is reset first. A ConfigMigrationState is then made with
        // LoginStep2Task as its completion, but only while progressState is current.
        AppConfig.instance.setPaperSettingsMigrated( false );
        progressState.migrateApplicantPaperSettings( new app.bridge.LoginStep2Task( this ) );
    }

    public final boolean checkLoginRequirements() {
        // True means stop: the session is invalid and an auth-failed message has been shown.
        // startPostLoginChecks and FinishLoginState both return early on it.
        if( !getControlManager().isSessionValid() ) {
            paperErrorState.showMessage( Messages.get( Messages.AUTH_FAILED ) );
            return true;
        }
        return false;
    }

    public void showLoginProgressDefault( boolean logged, boolean processing ) {
        showLoginProgress( logged, processing, false );
    }

    @Override public boolean isPaperAllowed() {
        // Users without a live account may always use paper. With a live account it depends on the
        // allowPaperTrading setting.
        return !ConnectionController.instance().hasLiveAccount() || AppConfig.instance.allowPaperTrading();
    }

    @Override public void postToUi( Runnable runnable ) {
        // Runs inline when already on the UI thread, so callers on that thread see the effect
        // before postToUi returns.
        if( UiThread.isCurrent() ) {
            runnable.run();
        } else {
            BaseTwsPlatform.post( runnable );
        }
    }

    @Override public AuthHost getAuthHost() {
        return authHelper;
    }

    @Override public void setAuthStatusListener( AuthStatus.Listener listener ) {
        authHelper.setAuthStatusListener( listener );
    }

    @Override public void onLoginActivityCreated( Activity activity ) {}

    @Override public boolean isReadOnlyAllowed() {
        return connectionController.isReadOnlyAllowed();
    }

    @Override public boolean hasToken() {
        return connectionController.tokens().hasToken();
    }

    @Override public boolean isLoggedIn() {
        return connectionController.isLoggedIn();
    }

    @Override public void redirect( String url ) {
        logger().log( "redirect: hostPort: " + url );
        connectionController.redirect( url );
    }

    @Override public void onSessionClosed() {
        // Resets the watchlist-to-CCP storage and drops the pending impact user-info request when
        // the session ends.
        WatchlistToCcpStorageMgr.reset();
        clearSsoRequest();
    }

    public void onConnectionStatus( ConnectionStatus status ) {
        // A failed status first goes through the connection-failed path and then overrides
        // pendingUrl with the status message when there is one.
        if( status.isFailed() ) {
            onConnectionFailed();
            if( status.hasMessage() && StringUtils.isNotNull( status.message() ) ) {
                this.pendingUrl = status.message();
            }
        }

        // For state 2 the account loader gets the default account (null when there is none), and
        // login-mode progress is turned on if an account check is required or enabled.
        if( 2 == status.state() ) {
            String defaultAccountId = connectionController.defaultAccountId();
            AccountInfoLoader.instance().setAccount( defaultAccountId == null ? null : UserCredentials.forAccount( defaultAccountId ) );
            setLoginProgressEnabled( Features.isAccountCheckRequired() || AppFlags.isAccountCheckEnabled() );
        }
    }

    @Override public boolean isTokenValid() {
        return connectionController.tokens().isValid();
    }

    @Override public boolean canTrade() {
        // Connected users can trade. Offline it depends on the stored read-write permission.
        if( isConnected() ) {
            return true;
        }
        return SharedPersistentStorage.getInstance().permissions().isReadWrite();
    }

    public void showServiceError( String error ) {
        // Wraps the text as a LoginFailureReason and sends it down the service-error path with
        // fresh params.
        onAuthError( new LoginFailureReason( error ) );
    }

    public final void resetBaseLogic() {
        // Only BaseActivity screens have base logic to reset; other screens are left alone.
        Activity activity = DialogFactory.getCurrentActivity();
        if( activity instanceof BaseActivity ) {
            ( (BaseActivity) activity ).baseLogic().resetUi();
        }
    }

    @Override public LoadedTokenDataList readTokens( LoadedTokenDataList.ReadTokensMode mode ) {
        return ConnectionClient.instance().readTokens( mode );
    }

    @Override public void onLogin( LoginReply loginResult, MobileAuthParams params ) {
        // The helper is reset and the login listener registered before anything else, so
        // completion events of this session reach loginListener.
        loginHelper.reset();
        getControlManager().setLoginStatusListener( loginListener );
        Thread.yield();
        StringBuilder builder = new StringBuilder( 100 );
        String upgradeType = loginResult.upgradeType();
        builder.append( "onLogin: " );
        builder.append( loginResult.summary() );
        builder.append( "; HeartbeatInterval: " );
        builder.append( loginResult.heartbeatInterval() );
        builder.append( "; HeartbeatTimeout: " );
        builder.append( loginResult.heartbeatTimeout() );
        builder.append( "; ReConnect: " );
        builder.append( loginResult.getForceReconnect() );
        builder.append( "; ServerName: " );
        builder.append( loginResult.serverName() );
        builder.append( "; WaterMark: " );
        builder.append( loginResult.waterMark() );
        builder.append( "; UpgradeType: " );
        builder.append( upgradeType );
        builder.append( "; UpgradeMessage: " );
        builder.append( loginResult.upgradeMessage() );
        builder.append( "; UpgradeUrl: " );
        builder.append( loginResult.upgradeUrl() );
        builder.append( "; RO: " );
        builder.append( loginResult.isReadOnly() );
        builder.append( "; snapshotRefreshTimeout: " );
        builder.append( loginResult.snapshotTimeout() );
        builder.append( "; refreshTimeout: " );
        builder.append( loginResult.refreshTimeout() );
        builder.append( "; whiteLabeledUser: " );
        builder.append( loginResult.whiteLabeledUser() );
        // Broker short name, name and logo URL are logged only in white-labeled builds.
        if( ConnectionController.isWhiteLabeled() ) {
            builder.append( "; ShortName: " );
            builder.append( loginResult.shortName() );
            builder.append( "; Name: " );
            builder.append( loginResult.brokerName() );
            builder.append( "; LogoUrl: " );
            builder.append( loginResult.logoUrl() );
        }
        logger().log( builder.toString(), true );
        connectionController.setServerInfo( loginResult.getServerAddress() );
        // The server address and the reply are recorded before the upgrade handling, which may
        // show dialogs that read them.
        SessionRegistry.instance().loginInfo().update( loginResult );
        // 'n' shows the notice, at most once a day, through LoginCheckState. 'f' shows the
        // forced-upgrade dialog. 'sn', unknown types and no upgrade type all go straight to the
        // post-login checks. Only types in URL_UPGRADE_TYPES store the URL, and a reply without an
        // upgrade clears it.
        if( StringUtils.isNotNull( upgradeType ) ) {
            String upgradeUrl = loginResult.upgradeUrl();
            if( UpgradeTypes.URL_UPGRADE_TYPES.contains( upgradeType ) ) {
                connectionController.setUpgradeUrl( upgradeUrl );
            }
            if( "n".equals( upgradeType ) ) {
                showUpgradeNotice( loginResult );
            } else if( "f".equals( upgradeType ) ) {
                upgradeState.showUpgrade( loginResult.upgradeMessage(), loginResult );
            } else if( "sn".equals( upgradeType ) ) {
                startPostLoginChecks();
            } else {
                logger().err( "Unknown upgrade type: " + upgradeType );
                startPostLoginChecks();
            }
        } else {
            connectionController.setUpgradeUrl( null );
            startPostLoginChecks();
        }
        ConnectionController.instance().getTimeSeriesManager().clear();
        onSessionChanged();
        // Paper logins report the user name and others the login. The name is transformed with the
        // bytes of the Firebase project id before it is logged. An exception while reading it is
        // logged, and the analytics event is still sent.
        if( ConnectionController.instance().isAnalyticsEnabled() ) {
            String loginName = "";
            try {
                UserCredentials credentials = ConnectionClient.instance().loginSession().credentials();
                if( ConnectionClient.instance().isPaperLogin() ) {
                    loginName = credentials.userName();
                } else {
                    loginName = credentials.getLogin();
                }
                if( StringUtils.isNotNull( loginName ) ) {
                    loginName = StringUtils.obfuscate( loginName, FirebaseApp.getInstance().getOptions().getProjectId().getBytes() );
                }
            } catch( Exception e ) {
                logger().err( ".onLogin: exception when extracting login name: " + e.getMessage() );
            }
            Analytics.logEvent( Analytics.Event.LOGIN, StringUtils.nonNull( loginName ) );
        }
        // App shortcuts are refreshed only when the remote config enables the feature for this
        // app.
        if( Features.isEnabled( RemoteConfig.current(), new FeatureContext( TwsApp.instance() ) ) ) {
            Shortcuts.update();
        }
        // authHelper gets the auth params last, after the upgrade routing and the session
        // bookkeeping.
        authHelper.onLogin( params );
    }

    public final void showUpgradeNotice( LoginReply loginResult ) {
        // Posted to the worker thread through LoginCheckState, which decides between reminding and
        // continuing.
        loginCheckState.postShow( loginResult );
    }

    @Override public void onDisconnected() {}

    /** The auth protocol started with these parameters; the handler applied them to the login already. */
    @Override public void setAuthListener( com.connection.auth2.ConnectParams params ) {
        logger().log( "auth protocol params: " + params );
    }

    /** The login with a stored token needs the tokens: the user unlocks them and they go on to the request. */
    @Override public void handleSessionData( com.connection.auth2.ProtocolConfigRequest request ) {
        // The tokens chosen in AuthWithPermanentTokenState go back through
        // request::onTokenListLoaded; the request shows the fingerprint dialog title.
        onPermanentTokenAuth( new PermanentTokenAuth( new TokenRequest( ResourceStrings.get( R.string.fingerprintDialogTitle ), null, null ),
                request::onTokenListLoaded ) );
    }

    /** A challenge of the backend that the user answers, shown like any other auth processor. */
    @Override public void setServerInfo( com.connection.auth2.AuthCallbackBase challenge ) {
        // The challenge is stored through setCredentials.
        setCredentials( challenge );
    }

    /** The backend maps the login to its paper or demo user. */
    @Override public void setAuthResponseHandler( com.connection.auth2.UserUpdate update ) {
        UserCredentials credentials = loginModel;
        // Without a stored login model the update is dropped. A paper update sets the paper user
        // name, and any other update sets the alias.
        if( credentials == null ) {
            return;
        }
        if( update.paper ) {
            credentials.setPaperUserName( update.userName );
        } else {
            credentials.setAliasUserName( update.userName );
        }
    }

    /** The login reply is in: the task runs on the worker thread. */
    @Override public void runAfterLogin( Runnable task ) {
        AppWorkerThread.post( task );
    }

    /** The screen is on; the platform tells it as SubscriptionKeys hears it. */
    public volatile boolean screenOn = true;

    public void setScreenOn( boolean on ) {
        screenOn = on;
    }

    /** The platform finished its start: the login's states are made before a login shows them. */
    public void onPlatformInitialized() {
        initStates();
    }

    /** The auth protocol was reset: the login connects again as it did. */
    @Override public void reconnect() {
        // Repeats the last connect with the stored credentials and mode; both are null before any
        // connect.
        ConnectionClient.instance().connect( loginModel, connectionMode );
    }

    /** The app's subscriptions (the platform's hub); their streams are stopped or paused around a (re)login. */
    public final app.navigation.SubscriptionHub getDataHub() {
        return NavigationHub.getReplayIntents();
    }

    public final void notifyWebViews() {
        // Sent from FinishLoginState.onDone, so web views hear the connection-restored broadcast
        // after a login finishes.
        LocalBroadcastManager.getInstance( TwsApp.instance().getApplicationContext() )
                .sendBroadcast( new Intent( "atws.ISERVER_CONNECTION_RESTORED_WEBVIEW_ACTION" ) );
        logger().debug( ".notifyWebViews. Reconnect to iServer notification has been sent" );
    }

    @Override public void onCompetition( String message ) {
        // Starts the auth timer. CompetitionState stops it on yes and logs out on no.
        ConnectionController.instance().loginStats().authTimer().start();
        competitionState.showCompetition( ResourceStrings.get( R.string.COMPETITION ) );
    }

    @Override public boolean isDsaEnabled() {
        return authHelper.isDsaEnabled();
    }

    @Override public void onLoggedOut() {
        // Clears the per-session caches in turn. Session cookies are removed only when
        // GuardedWebView reports a WebView available; otherwise an error is logged and the cookies
        // stay.
        onSessionChanged();
        connectionController.webAppCache().clear();
        RestWebAppSsoParamsMgr.clear();
        InboxManager.instance().clear();
        AlertsCache.instance().clear();
        LensStatesManager.instance().reset();
        PromoManager.INSTANCE.reset();
        QuotesCache.instance().clear();
        if( GuardedWebView.isAvailableOrOld() ) {
            CookieManager.getInstance().removeSessionCookies( null );
        } else {
            logger().err( "Can't clean up cookies on logout. No WebView available" );
        }
    }

    public final void continueLogin() {
        // Used when the upgrade reminder is skipped or closed. The progress is shown again and the
        // post-login checks restart on the worker thread.
        progressState.setVisible( true );
        AppWorkerThread.post( () -> startPostLoginChecks() );
    }

    @Override public void resetDsa() {
        ADsaManager.reset();
    }

    public final void requestNewsBaseUrl() {
        PersistentStorage pst = UserPersistentStorage.instance();
        // Asks for links only when the stored news language differs from the app language and user
        // storage exists. The first rest_api link's URL becomes the news base URL.
        if( pst != null && !StringUtils.equals( LanguageManager.getAppLanguage(), pst.newsLanguage() ) ) {
            LinksCache.instance().requestLinks( "rest_api", new LinksCallback() {
                @Override public void onError( String errorMsg ) {
                    LoginSubscription.this.logger().err( "News2 base url request failed: " + errorMsg );
                }

                @Override public void deliver( Map map ) {
                    LinkItem item = LinksCache.firstLink( "rest_api", map );
                    String url = item != null ? item.url : null;
                    if( StringUtils.isNotNull( url ) ) {
                        SearchableNewsLanguageReporter.setBaseUrl( url );
                    } else {
                        LoginSubscription.this.logger().err( "News2 base url request failed, the provided link does not contain rest_api" );
                    }
                }
            } );
        }
    }

    public final void checkMobileTour() {
        // Once the mobile tour video has been shown, the homepage preload starts at once.
        // Otherwise it starts after the mobile_tour link request, whether that request succeeds or
        // fails.
        if( FeatureIntro.MOBILE_TOUR_VIDEO.state().isShown() ) {
            preloadHomepageWebApp();
            return;
        }
        LinksCache.instance().requestLinks( "mobile_tour", new LinksCallback() {
            @Override public void onError( String errorMsg ) {
                preloadHomepageWebApp();
                LoginSubscription.this.logger().err( "WhiteLabelIconDownloadState: failed to get mobile_tour" );
            }

            @Override public void deliver( Map map ) {
                preloadHomepageWebApp();
            }
        } );
    }

    public final void requestImpactUserInfo() {
        // Impact builds with an impact user only. The task URL is the rest_api base followed by
        // the user-info path. Any earlier task is unregistered first, and the new one is
        // registered with the SSO params manager for REUTERS2.
        if( Features.isImpactBuild() && connectionController.isImpactUser() ) {
            LinksCache.instance().requestLinks( "rest_api", new LinksCallback() {
                @Override public void onError( String errorMsg ) {
                    LoginSubscription.this.logger().err( "Impact User Information base url request failed: " + errorMsg );
                }

                @Override public void deliver( Map map ) {
                    LinkItem item = LinksCache.firstLink( "rest_api", map );
                    String url = item != null ? item.url : null;
                    if( StringUtils.isNotNull( url ) ) {
                        clearSsoRequest();
                        impactUserInfoRequest = new CancellableTask( "ImpactUserInformationRequest", url + "tws.proxy/impact/user/info", null,
                                null, new ResultCallbackAdapter( new ImpactUserInfoCallback() ), HttpRequestExecutorProvider.RequestType.LOGIN ) {
                            @Override public String callbackName() {
                                return "ImpactUserInformationSSOCallback";
                            }
                        };
                        RestWebAppSsoParamsMgr.requestParams( TwsApp.instance(), RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
                                impactUserInfoRequest );
                    } else {
                        LoginSubscription.this.logger()
                                .err( "Impact User Information base url request failed, the provided link does not contain rest_api" );
                    }
                }
            } );
        }
    }

    public boolean isFactorSelectionReconnect() {
        // Besides answering, this marks the factor selection in AuthLog whenever the stored
        // processor is a token-select one.
        if( authHelper.authProcessor() instanceof TokenSelectAuthProcessor ) {
            AuthLog.markFactorSelection();
            return true;
        }
        return false;
    }

    public final void onSessionChanged() {}

    public final void runStartupContext( Context context ) {
        // Runs the startup action of BaseClient against the context, if there is one.
        FullAuthAction action = BaseClient.instance().startupAction();
        if( action != null ) {
            action.run( context );
        }
    }

    public final void runFullAuthentication( Context context ) {
        // A pending full auth comes first. Otherwise the request pair gives either an intent to
        // broadcast (first) or an action to run (second), and without a context nothing runs.
        BaseClient client = BaseClient.instance();
        if( client.hasPendingFullAuth() ) {
            client.startFullAuth();
        } else if( context != null ) {
            Pair pair = client.fullAuthRequest();
            if( pair.first != null ) {
                LocalBroadcastManager.getInstance( context ).sendBroadcast( (Intent) pair.first );
            } else {
                Object second = pair.second;
                if( second != null ) {
                    ( (FullAuthAction) second ).run( context );
                }
            }
        } else {
            logger().err( ". FullAuth will not be executed due context missed." );
        }
    }

    public final void requestSsoParams( Activity activity ) {
        // The listener removes itself after the first answer, error or params, so each call serves
        // one response.
        RestWebAppSsoParamsMgr.ISsoParametersListener listener = new RestWebAppSsoParamsMgr.ISsoParametersListener() {
            @Override public void onError( String error, RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode code ) {
                LoginSubscription.this.logger().err( ".preLoadHomepage SSO error occured: " + error );
                RestWebAppSsoParamsMgr.removeListener( RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, this );
            }

            @Override public void onParams( RestWebAppSsoParamsMgr.SsoParams params ) {
                LoginSubscription.this.logger().log( ".preLoadHomepage SSO params received. Params validity: " + params.validity() );
                RestWebAppSsoParamsMgr.removeListener( RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, this );
            }
        };
        RestWebAppSsoParamsMgr.requestParams( activity, RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, listener );
    }

    public final class UseSslState extends ConfirmStateBase {
        public UseSslState() {
            super( R.string.YES, R.string.NO, Integer.MAX_VALUE );
        }

        /**
         * Enabling SSL switches the port to the SSL port derived from the current mode's port,
         * closes an open auth screen, logs out and connects again with the stored credentials and
         * mode.
         */
        @Override public void onYes() {
            LoginSubscription.this.logger().log( "useSsl confirmed" );
            AppConfig.instance.setUseSsl( true );
            ConnectionClient fu = ConnectionClient.instance();
            ConnectionParams connectionParams = fu.connectionParams( connectionMode );
            ConnectionController.instance().setPort( AppConfig.instance.sslPort( connectionParams.port() ) );
            Activity activity = LoginSubscription.this.activity();
            if( activity instanceof AuthActivity ) {
                activity.finish();
            }
            LogoutHelper.logoutDefault( DisconnectReason.USE_SSL );
            fu.connect( loginModel, connectionMode );
        }

        @Override public void onNo() {}

        public void askUseSsl() {
            showMessage( ResourceStrings.get( R.string.USE_SSL_CONFIRM ) );
        }
    }

    /**
     * Shows login errors as a tooltip on the main login screens, or through the impact login
     * screen in app startup mode, and creates a PaperLoginErrorDialog when a dialog is needed.
     */
    public class PaperLoginErrorState extends TooltipStateBase {
        @Override public boolean showInStartupMode( AppStartupParamsMgr.StartupMode startupMode ) {
            final Activity activity = LoginSubscription.this.activity();
            if( activity instanceof ImpactLoginActivity ) {
                ( (ImpactLoginActivity) activity ).showLoginErrorInAppStartupMode( null, error(), startupMode );
                return true;
            } else {
                return false;
            }
        }

        @Override public Tooltip createTooltip() {
            Tooltip tooltip = null;
            final Activity activity = LoginSubscription.this.activity();
            if( activity instanceof BaseMainLoginActivity ) {
                tooltip = ( (BaseMainLoginActivity) activity ).createProdPaperInvalidLoginTooltip( message() );
            }
            return tooltip;
        }

        @Override public void showTooltip( Tooltip tooltip ) {
            final Activity activity = LoginSubscription.this.activity();
            if( activity instanceof BaseMainLoginActivity ) {
                ( (BaseMainLoginActivity) activity ).showProdPaperInvalidLoginTooltip( tooltip );
            }
        }

        @Override public Dialog createDialog( Activity activity ) {
            return new PaperLoginErrorDialog( activity );
        }
    }

    /**
     * Keeps percent and status text across activity changes. prepare builds the view for each
     * activity and release drops it, and every update goes to the UI thread through postRefresh.
     */
    public class ProgressDialogState extends SubscriptionState {
        public ProgressDialogView progressView;
        public int progressPercent;
        public String statusText;
        public String statusSubText;
        public Timer countdownTimer;
        public boolean loginMode;
        public boolean autoConfirmed;
        public boolean needsRefresh;
        public Runnable pendingRunnable;
        public long statusTimeout = -1L;
        public long statusTime = -1L;

        /**
         * A single Runnable instance is reused for every postRefresh.
         */
        public final Runnable refreshTask = this::refresh;

        public void setStatus( String s ) {
            setStatus( s, null, -1L );
        }

        public final void refreshIfCurrent() {
            // Does nothing unless this state is current; then it flags a forced show and wakes the
            // handler.
            if( this == LoginSubscription.this.getCurrentState() ) {
                needsRefresh = true;
                LoginSubscription.this.notifyHandler();
            }
        }

        public void setLoginMode( final boolean isLoginMode ) {
            // Only a real change does anything. When an account check is required the refresh
            // waits for AccountInfoLoader, and autoConfirmed records whether an account came back,
            // which decides the dialog class. For example, a cancelled check gives a plain
            // ProgressDialog2.
            needsRefresh = loginMode != isLoginMode;
            if( needsRefresh ) {
                loginMode = isLoginMode;

                Runnable update = () -> refreshIfCurrent();

                if( Features.isAccountCheckRequired() ) {
                    needsRefresh = false;
                    AccountInfoLoader.instance().load( new AccountCheckListener() {
                        @Override public void onError( String authFailMsg ) {
                            autoConfirmed = false;
                            update.run();
                        }

                        @Override public void onCancelled() {
                            autoConfirmed = false;
                            update.run();
                        }

                        @Override public void onResult( Object loginBaseLocal ) {
                            onAccount( (String) loginBaseLocal );
                        }

                        public void onAccount( String account ) {
                            autoConfirmed = true;
                            update.run();
                        }
                    } );
                } else {
                    update.run();
                }
            }
        }

        public void setStatus( String statusTxt, String subTxt, long timeoutMS ) {
            // Each call cancels the previous countdown. With a timeout the bar resets to 0 and a
            // timer posts a refresh every second, starting after one second.
            if( countdownTimer != null ) {
                countdownTimer.cancel();
            }

            statusText = statusTxt;
            statusSubText = subTxt;
            statusTimeout = timeoutMS;
            statusTime = System.currentTimeMillis();
            postRefresh();

            if( timeoutMS != -1L ) {
                progressPercent = 0;
                countdownTimer = new Timer();
                countdownTimer.schedule( new TimerTask() {
                    @Override public void run() {
                        postRefresh();
                    }
                }, 1000L, 1000L );
            }
        }

        public void addProgress( int percent, int incrementalPercent ) {
            // Skipped unless this state is current. A zero percent adds incrementalPercent, and a
            // non-zero percent cannot lower the bar. For example, at 40, addProgress(0, 30) gives
            // 70, the next call gives 100 after the clamp, and addProgress(10, 10) at 50 stays 50.
            SubscriptionState state = LoginSubscription.this.getCurrentState();
            if( state != this ) {
                LoginSubscription.this.logger().warning( "ProgressDialogState.addLoginProgress skipped, curent=" + state );
                return;
            }

            if( percent == 0 ) {
                percent = progressPercent + incrementalPercent;
            } else if( progressPercent > percent ) {
                percent = progressPercent;
            }

            progressPercent = ( percent > 100 ? 100 : percent );
            postRefresh();
        }

        public final void refresh() {
            // Without a view, an expired countdown is cancelled so the timer stops posting
            // refreshes that would show nothing.
            if( progressView == null && statusTimeout != -1L && ( statusTimeout - System.currentTimeMillis() ) / 1000L < 0L
                && countdownTimer != null ) {
                countdownTimer.cancel();
            }
            if( progressView != null ) {
                String messageText = statusText;
                if( statusTimeout != -1L ) {
                    // message has time out
                    long timeMsec = System.currentTimeMillis();
                    long timeLeft = ( statusTimeout - timeMsec ) / 1000L; // seconds left
                    String subText;
                    // During the first 3 seconds after setStatus, a sub text replaces the status.
                    // After that the status is used as a format with the seconds left, clamped at
                    // 0, and the timer stops once the time is up.
                    if( timeMsec - statusTime < 3000L && ( subText = statusSubText ) != null ) {
                        // show the sub text during the first seconds
                        messageText = subText;
                    } else {
                        if( timeLeft < 0L ) {
                            if( countdownTimer != null ) {
                                countdownTimer.cancel();
                            }
                            timeLeft = 0L;
                        }
                        messageText = Messages.format( messageText, String.valueOf( timeLeft ) );
                    }
                }

                progressView.update( messageText, progressPercent );
            }
        }

        public final void postRefresh() {
            LoginSubscription.this.runOnUiThread( refreshTask );
        }

        @Override public void show() {
            showProgress( true );
        }

        @Override public void hide() {
            // Relies on prepare having built progressView for the current activity.
            progressView.hide();
        }

        public final void showProgress( boolean fromGuiThread ) {
            // Refreshes only when called on the GUI thread, because refresh touches the view.
            if( progressView != null ) {
                if( fromGuiThread ) {
                    refresh();
                }
                progressView.show();
            }
            LoginSubscription.this.logger().log( "Show login progress dialog" );
        }

        @Override public void prepare() {
            needsRefresh = false;
            // A new view per activity, built with the current login mode; needsRefresh is cleared
            // because the new view shows the current values.
            progressView = new ProgressDialogView( loginMode );
        }

        @Override public boolean forceShow() {
            return needsRefresh;
        }

        @Override public void release() {
            progressView = null;
        }

        @Override public String stateName() {
            return "LoginSubscription.ProgressDialogState";
        }

        @Override public void doAction() {}

        public void downloadColumnsDescriptor( Runnable onCompleted ) {
            Logger log = LoginSubscription.this.logger();
            // Must run while this state is current; otherwise only an error is logged and
            // onCompleted never runs. A null onCompleted still downloads and parses the
            // descriptor, but nothing runs afterwards and no telemetry is recorded.
            if( LoginSubscription.this.getCurrentState() == this ) {
                pendingRunnable = onCompleted;
                LoginSubscription.this.notifyHandler();
                WebDrivenRequest request = WebDrivenRequest.create( null, new ColumnsDescriptor().toString(), WebDrivenCommand.Type.COLUMN.type(),
                        false );
                if( pendingRunnable != null ) {
                    LoginTelemetryManager.instance().columnsDescriptorStart();
                }
                ConnectionController.instance().sendWebDrivenCommand( request, new JsonCallback() {
                    @Override public void onError( String error ) {
                        log.err( "ProgressDialogState.downloadColumnsDescriptor failed:" + error );
                        runPendingTask();
                    }

                    @Override public void onJson( JSONObject object, ResponseInfo info ) {
                        log.log( "ProgressDialogState.downloadColumnsDescriptor.processJson: " + object );
                        try {
                            // A parse failure is logged and the flow still continues, so a bad
                            // descriptor does not block the login.
                            ColumnsDescriptor.parse( object );
                        } catch( Exception e ) {
                            log.err( "ProgressDialogState.downloadColumnsDescriptor.processJson: failed to parse" + object, e );
                        }
                        runPendingTask();
                    }
                } );
            } else {
                log.err( "ProgressDialogState.downloadColumnsDescriptorIfNeeded stopped since called outside of ProgressDialogState" );
            }
        }

        public final void downloadWhiteLabelIcon() {
            // Only while this state is current; the loader starts its download in its constructor.
            if( LoginSubscription.this.getCurrentState() == this ) {
                new WhiteLabelLogoLoader();
            } else {
                LoginSubscription.this.logger().err( "ProgressDialogState.downloadIconForWhiteLabeledBuildIfNeeded stopped since called outside of ProgressDialogState" );
            }
        }

        public final void runPendingTask() {
            // Posted to the worker thread, because the completion continues the login flow there.
            if( pendingRunnable == null )
                return;
            LoginTelemetryManager.instance().columnsDescriptorEnd();
            AppWorkerThread.post( pendingRunnable ); // executed in worker thread
        }

        public final void migrateApplicantPaperSettings( Runnable onConfigMigrationComplete ) {
            // Only while this state is current; ConfigMigrationState runs the completion itself.
            if( LoginSubscription.this.getCurrentState() == this ) {
                new ConfigMigrationState( onConfigMigrationComplete );
            } else {
                LoginSubscription.this.logger().err( "ProgressDialogState.migrateApplicantPaperSettingsIfNeeded stopped since called outside of ProgressDialogState" );
            }
        }

        public final void setupAndShowLoading() {
            // Used after token selection: the state is activated if another one is current, and
            // then shown.
            SubscriptionState current = LoginSubscription.this.getCurrentState();
            if( current != this ) {
                LoginSubscription.this.logger().warning( "ProgressDialogState.setupAndShowLoading since current=" + current );
                activate();
            }
            setVisible( true );
        }

        public final void resetStatus() {
            statusText = ResourceStrings.get( R.string.CONNECTING );
            statusSubText = null;
            statusTimeout = -1L;
            progressPercent = 0;
        }

        public void setVisible( boolean isVisible ) {
            setVisible( isVisible, true );
        }

        public void setVisible( final boolean isVisible, final boolean autoHideOnError ) {
            // Visibility changes are queued on the worker thread, so they keep their order with
            // the login steps that also run there.
            AppWorkerThread.post( () -> applyVisibility( isVisible, autoHideOnError ) );
        }

        public final void applyVisibility( boolean isVisible, boolean autoHideOnError ) {
            // Showing while another state is current resets the status to CONNECTING at 0%. Hiding
            // resets it too, unless autoHideOnError is false.
            if( isVisible ) {
                if( autoHideOnError && LoginSubscription.this.getCurrentState() != this ) {
                    resetStatus();
                }
                activate();
            } else {
                if( autoHideOnError ) {
                    resetStatus();
                }
                deactivate();
            }
            LoginSubscription.this.notifyHandler();
        }

        /**
         * Uses the activity's inline glass progress bar when its layout has one, and a progress
         * dialog otherwise. Every method acts on whichever of the two exists.
         */
        public class ProgressDialogView {
            public TextProgressBar progressBar;
            public ProgressDialog2 dialog;

            public ProgressDialogView( boolean loginMode ) {
                Activity a = LoginSubscription.this.activity();
                progressBar = (TextProgressBar) ( a == null ? null : a.findViewById( R.id.glass_progress_bar ) );

                if( progressBar == null ) {
                    dialog = createDialog( loginMode );
                }
            }

            public void hide() {
                // The dialog is dismissed and forgotten, or the bar is hidden and forgotten, so a
                // second hide does nothing.
                AlertDialog d = dialog;
                if( d != null ) {
                    d.dismiss();
                    dialog = null;

                    LoginSubscription.this.logger().log( "Hide login progress dialog" );
                } else if( progressBar != null ) {
                    progressBar.setVisibility( View.GONE );
                    progressBar = null;

                    LoginSubscription.this.logger().log( "Hide login progress bar" );
                }
            }

            public void update( String string, int percent ) {
                AlertDialog d = dialog;
                if( d != null ) {
                    d.setMessage( string );
                    dialog.setProgressValue( percent );
                } else if( progressBar != null ) {
                    progressBar.setText( string );
                    progressBar.setProgress( percent );
                }
            }

            public void show() {
                AlertDialog d = dialog;
                if( d != null ) {
                    d.show();
                } else if( progressBar != null ) {
                    progressBar.setVisibility( View.VISIBLE );
                }
            }

            public final ProgressDialog2 createDialog( boolean loginMode ) {
                // Returns null without an activity. Choosing a link stores it on LogoutState and
                // cancels the dialog; cancelling runs the login-cancel path.
                final Activity activity = LoginSubscription.this.activity();
                ProgressDialog2 dialog = null;

                if( activity != null ) {
                    LoginProgressDialog.Listener cl = new LoginProgressDialog.Listener() {
                        @Override public void onLink( DialogInterface dlg, String url ) {
                            // Kept on LogoutState, whose action turns it into the intent opened
                            // after the logout, with auth marked as not required.
                            logoutState.setPendingParams( new WebAppParams().setUrl( url ).setAuthRequired( false ) );

                            dlg.cancel();
                        }

                        @Override public void onCancel( DialogInterface dlg ) {
                            onLoginCancelled( activity );
                        }
                    };

                    // The LoginProgressDialog variant is used when the account was auto-confirmed
                    // by AccountInfoLoader, or when no account check is required and login mode is
                    // on. Otherwise a plain ProgressDialog2 is used.
                    if( autoConfirmed || ( !Features.isAccountCheckRequired() && loginMode ) ) {
                        dialog = new LoginProgressDialog( activity, statusText, true, true, R.string.CANCEL, cl );
                    } else {
                        dialog = new ProgressDialog2( activity, statusText, true, true, R.string.CANCEL, cl );
                    }
                }
                return dialog;
            }
        }
    }

    /**
     * Exports the watchlist when needed and then logs out if the state was still active;
     * finishRunnable deactivates it again on the worker thread and wakes the handler.
     */
    public class SyncWatchListState extends ActivityHandler {
        public final Runnable finishRunnable = new Runnable() {
            @Override public void run() {
                SyncWatchListState.this.deactivate();
                LoginSubscription.this.notifyHandler();
            }
        };

        public SyncWatchListState() {
            // The base state receives onExportFinished as its callback, reached through the
            // syncWatchListState field.
            super( true, () -> LoginSubscription.this.syncWatchListState.onExportFinished() );
        }

        @Override public void doAction() {
            super.doAction();
            WatchlistSyncHelper.exportIfNeeded( false, new TimeoutGuard() {
                @Override
                public void onCancel() {
                    onExportFinished();
                }

                @Override
                public void onTimeout() {
                    onExportFinished();
                }
            } );
        }

        public final void onExportFinished() {
            // With no worker thread nothing happens. The logout happens only when deactivate()
            // returns true, and the cancel, timeout and base callbacks all end here.
            if( AppWorkerThread.handler() == null ) {
                return;
            }
            if( deactivate() ) {
                LogoutHelper.logoutDefault( DisconnectReason.LOGOUT );
                LoginSubscription.this.logger().log( "WatchList Export finished with logout." );
            } else {
                LoginSubscription.this.logger().log( "WatchList Export finished without logout." );
            }

            AppWorkerThread.post( finishRunnable );
        }

        @Override public String stateName() {
            return "SyncWatchListState";
        }
    }

    public final void preloadHomepageWebApp() {
        // Every failure branch here and in loadHomepage calls navigateAfterLogin, so the login
        // still finishes; the success path reaches it through onHomepageLoaded.
        PersistentStorage pst = UserPersistentStorage.instance();

        // Skips the preload when user storage disables it, or when no WebView is available even
        // without storage.
        if( pst != null && pst.isHomepagePreloadDisabled() || !GuardedWebView.isAvailable() ) {
            navigateAfterLogin();
            return;
        }

        final WebDrivenManager d = WebDrivenManager.find( RestWebAppType.HOMEPAGE );
        final Activity a = activity();
        if( d == null || a == null ) {
            logger().err( "Preload Homepage webapp failed. descriptor = " + d + " activity = " + a );
            LoginTelemetryManager.instance().homePagePreloadEnd();
            navigateAfterLogin();
        } else {
            try {
                final String homepageActualURL = d.params().getUrl();

                // Without SSO on the homepage descriptor, SSO params are requested. When the DAM
                // SSO descriptor is unknown, its link is fetched first and stored, with the
                // default SSO URL of BaseClient used when the links have none.
                boolean isSSOAvailableForHomepage = d.params().hasSso();
                if( !isSSOAvailableForHomepage ) {
                    RestWebAppType ssoType = RestWebAppType.DAM_SSO;
                    if( WebDrivenManager.find( ssoType ) != null ) {
                        // SSO descriptor is known, request SSO params
                        requestSsoParams( a );
                    } else {
                        LoginTelemetryManager.instance().getLinksStart();

                        // no SSO descriptor yet, request its link first
                        LinksCache.instance().requestLinksForType( ssoType, new LinksCallback() {
                            @Override public void onError( String errorMsg ) {
                                LoginTelemetryManager.instance().getLinksEnd();
                                LoginSubscription.this.logger().err( ".preLoadHomepage can't receive link for SSO URL. Reason: " + errorMsg );
                            }

                            @Override public void deliver( Map map ) {
                                LoginTelemetryManager.instance().getLinksEnd();

                                String damSsoUrl = BaseClient.instance().defaultSsoUrl();
                                RestWebAppType damSsoType = RestWebAppType.DAM_SSO;
                                final LinkItem s = LinksCache.firstLinkForType( damSsoType, map );
                                String url = s != null ? s.url : damSsoUrl;

                                WebDrivenManager.put( damSsoType, new WebAppParams().setUrl( url ) );
                                requestSsoParams( a );
                            }
                        } );
                    }
                }

                // The WebView is created on the UI thread; the callback ends the preload and moves
                // on to navigation.
                PreloadWebViewClient.PreloadCallback loadHomepageTask = stringUrl -> onHomepageLoaded( stringUrl );
                // loading webview must be performed in UI thread
                a.runOnUiThread( () -> loadHomepage( a, loadHomepageTask, homepageActualURL ) );
            } catch( Exception e ) {
                logger().err( "Preload Homepage webapp failed ", e );
                LoginTelemetryManager.instance().homePagePreloadEnd();
                navigateAfterLogin();
            }
        }
    }

    public final void loadHomepage( Activity activity, final PreloadWebViewClient.PreloadCallback loadHomepageTask, String homepageActualURL ) {
        // The client is both the WebView client and the JavaScript object named $app, and it holds
        // the callback that leads to onHomepageLoaded.
        try {
            LoginTelemetryManager.instance().homePagePreloadStart();
            WebView webView = new WebView( activity );

            PreloadWebViewClient client = new PreloadWebViewClient( loadHomepageTask );

            webView.getSettings().setJavaScriptEnabled( true );
            webView.addJavascriptInterface( client, "$app" );

            webView.setWebViewClient( client );
            webView.getSettings().setCacheMode( WebSettings.LOAD_DEFAULT );

            client.startLoading();
            webView.loadUrl( homepageActualURL );
            logger().log( ".preLoadHomepage using URL " + homepageActualURL, true );
        } catch( Throwable e ) {
            logger().err( ".preLoadHomepage. Error occured: " + e.getMessage() );
            LoginTelemetryManager.instance().homePagePreloadEnd();
            navigateAfterLogin();
        }
    }

    public final void onHomepageLoaded( String command ) {
        LoginTelemetryManager.instance().homePagePreloadEnd();
        navigateAfterLogin();
    }

    public void navigateAfterLogin() {
        // Portfolio-start telemetry is worked out only while navigation is being tracked.
        if( LoginTelemetryManager.instance().isTrackingNavigation() ) {
            Activity activity = DialogFactory.getCurrentActivity();
            Class prevActivity = null;
            Class currentActivity;
            if( activity != null ) {
                currentActivity = activity.getClass();
            } else {
                currentActivity = null;
            }

            // On a login screen the target is the class stored in user storage.
            // RootContainerActivity is judged by the stored fragment, and any other class by
            // itself against the portfolio activity set.
            if( activity instanceof BaseMainLoginActivity ) {
                PersistentStorage pst = UserPersistentStorage.instance();
                currentActivity = pst != null ? pst.lastActivityClass() : null;
                if( pst != null ) {
                    prevActivity = pst.lastFragmentClass();
                }
            }

            if( currentActivity != null ) {
                if( currentActivity.equals( RootContainerActivity.class ) ) {
                    LoginTelemetryManager.instance().setPortfolioStart( PORTFOLIO_FRAGMENT_CLASSES.contains( prevActivity ) );
                } else {
                    LoginTelemetryManager.instance().setPortfolioStart( PORTFOLIO_ACTIVITY_CLASSES.contains( currentActivity ) );
                }
            }
        }
        // Ends the telemetry, resets the nav menu config, tells ConnectionController navigation is
        // ready, and then begins FinishLoginState.
        LoginTelemetryManager.instance().onLoginFinished();
        resetAppState();
        getControlManager().onNavigationReady();
        finishLoginState.begin();
    }

    /**
     * Built when the class is initialised, from the NavigationHub instance at that time.
     */
    public static final Set PORTFOLIO_ACTIVITY_CLASSES = new HashSet<>( Arrays.asList( new Class[]{ NavigationHub.instance().portfolioActivityClass(),
            PortfolioContainerActivity.class } ) );

    public static final Set PORTFOLIO_FRAGMENT_CLASSES =
            new HashSet<>( Arrays.asList( new Class[]{ AccountFragment.class, NavigationHub.instance().portfolioFragmentClass(), PortfolioFragment.class,
                    CymeRexFragment.class, PortfolioContainerFragment.class } ) );

    @Override public void onPasswordExpiry( long daysLeft ) {
        // -1 days takes the auth-error path with the password-change URL. Any other value only
        // shows a reminder; for example 3 shows the will-expire text with 3.
        if( logger().extLogEnabled() )
            logger().log( ".passwordExpiry: " + Long.toString( daysLeft ) );

        if( daysLeft == -1L ) {
            String message = ResourceStrings.get( R.string.YOUR_PWD_IS_EXPIED_2 );
            String stateMsg = SharedPersistentStorage.getInstance().passwordChangeUrl();
            onAuthError( new LoginFailureReason( 100, message, message, true, stateMsg ) );
        } else {
            String message = ResourceStrings.format( R.string.YOUR_PWD_WILL_EXPIRE, String.valueOf( daysLeft ) );
            paperErrorState.showMessage( message );
        }
    }

    public final void onLoginCancelled( Activity activity ) {
        // The cancel flag is set before the logout, and only a current progress state is
        // deactivated.
        LoginCancellation.setCancelled( true );
        SubscriptionState st = getCurrentState();
        if( st instanceof ProgressDialogState ) {
            st.deactivate();
        }
        LogoutHelper.logoutWithOptions( DisconnectReason.LOGIN_CANCELLED, true, LoginFailureReason.NO_REASON );
        LoginTelemetryManager.instance().userCancel();
    }

    /**
     * Restarts the app after a logout; actionImpl consumes the pending web-app params once,
     * because getAndSet leaves null for the next logout.
     */
    public class LogoutState extends ActivityStateBase {
        public final AtomicReference pendingParams = new AtomicReference<>();

        public void setPendingParams( WebAppParams webAppParams ) {
            pendingParams.set( webAppParams );
        }

        @Override public void actionImpl() {
            // Marks the logout as another kind only when no automatic logout is already running.
            if( !AutoLogoutMgr.isLogoutInProgress() ) {
                AutoLogoutMgr.setState( AutoLogoutMgr.STATE.OTHER_LOGOUT );
            }

            WebAppParams params = (WebAppParams) pendingParams.getAndSet( null );
            Intent logoffIntent = null;
            if( params != null ) {
                // An in-app web app reopens through the login screen with its params. An external
                // one becomes a view intent, and the no_auth extra is added when its SSO type is
                // EXTERNAL.
                if( !params.isExternal() ) {
                    logoffIntent = LoginSubscription.createLoginIntent( TwsApp.instance(), LoginSubscription.this.findLoginActivityClass( null ), params );
                } else {
                    logoffIntent = LoginSubscription.createDeepLinkIntent( Uri.parse( params.getUrl() ) );
                    if( StringUtils.equalsIgnoreCase( SsoTypes.EXTERNAL, params.ssoType() ) ) {
                        logoffIntent.putExtra( "atws.activity.login.no_auth", true );
                    }
                }
            }

            AutoLogoutMgr.restart( TwsApp.instance(), logoffIntent );
        }

        @Override public void showImpl( Activity activity ) {
            SubscriptionKeys.reset( null );
        }

        public final void begin() {
            start();
        }
    }

    public class LoginCheckState extends ActivityStateBase {
        public LoginReply loginResult;

        @Override public void onDone() {}

        /**
         * Shows the upgrade dialog when more than a day has passed since the last reminder and
         * stores the new time. Otherwise the login continues without a dialog.
         */
        @Override public void showImpl( Activity activity ) {
            AppConfig config = getPersistentStorage();
            long lastReminder = config.lastUpgradeReminder();
            long currentTimeMillis = System.currentTimeMillis();
            // remind about the upgrade at most once a day
            if( currentTimeMillis - lastReminder > 86400000L ) {
                config.setLastUpgradeReminder( currentTimeMillis );
                upgradeState.showUpgrade( loginResult.upgradeMessage(), loginResult );
            } else {
                continueLogin();
            }
        }

        public final void showFor( LoginReply result ) {
            // The reply is stored before the state activates and runs, so showImpl reads it.
            loginResult = result;
            activate();
            doAction();
            LoginSubscription.this.notifyHandler();
        }

        public void postShow( LoginReply result ) {
            AppWorkerThread.post( () -> showFor( result ) );
        }
    }

    /**
     * Opens the authenticator screen or dialog for the stored processor; authType follows the
     * numbering listed at onSecondFactorAuth.
     */
    public class LaunchAuthActivityState extends SubscriptionState {
        public int authType;

        public void launch( int authType ) {
            this.authType = authType;
            start();
        }

        @Override public void hide() {}

        @Override public boolean forceShow() {
            return true;
        }

        @Override public void doAction() {}

        @Override public String stateName() {
            return "LaunchAuthActivityState";
        }

        @Override public void show() {
            AuthProcessor authProcessor = LoginSubscription.this.authProcessor();
            // Without a processor this reports an internal auth error instead of launching.
            if( authProcessor == null ) {
                LoginSubscription.this.logger().err( "Auth processor is null. Can't process authentication with type=" + authType );
                LoginSubscription.this.onAuthError( new LogMessage( ResourceStrings.get( R.string.AUTH_ERROR ), "auth:internal error" ) );
                return;
            }
            final Activity activity = LoginSubscription.this.activity();
            // Nothing is launched over the login options screen. Type 6 shows the factor-selection
            // dialog (id 126, which LoginErrorState removes), with the processor's items as the
            // list.
            if( activity instanceof LoginOptionsActivity ) {
                return;
            } else if( authType == 6 ) {
                Bundle bundle = new Bundle();
                bundle.putSerializable( "atws.auth.second_factor.list", new ArrayList<>( authProcessor.getItems() ) );
                activity.showDialog( 126, bundle );
            } else if( activity instanceof AuthActivity ) {
                Intent intent = activity.getIntent();

                final int oldAuthType;
                if( intent != null ) {
                    oldAuthType = intent.getIntExtra( "atws.form.login.authenticationType", 0 );
                } else {
                    oldAuthType = 0;
                }

                // When the open auth screen already shows the same type, its challenge is
                // re-initialised. Otherwise the screen is closed and a new one starts, for example
                // when moving from type 2 to type 4.
                if( intent == null || oldAuthType != authType ) {
                    LoginSubscription.this.logger().log( "LaunchAuthActivityState#show() current auth type - " + authType + ", old auth type - " + oldAuthType );
                    activity.finish();
                    launchAuthActivity( activity, authProcessor );
                } else {
                    ( (AuthActivity) activity ).initChallenge();
                }
            } else {
                launchAuthActivity( activity, authProcessor );
            }
        }

        public final void launchAuthActivity( final Activity activity,
                AuthProcessor authProcessor ) {

            try {
                // The bingo count goes up only while it is at most 3, so it stops at 4. The fourth
                // and every later launch then get reduce.bingo.description=true.
                if( authType == 1 ) {
                    if( AppConfig.instance.bingoShownCount() <= 3 ) {
                        AppConfig.instance.setBingoShownCount( AppConfig.instance.bingoShownCount() + 1 );
                    }
                }

                // Only LorvaViaLandingActivity disables cancel-on-back. That screen is also treated
                // as coming from login.
                boolean cancelOnBack = !( activity instanceof LorvaViaLandingActivity );
                // LorvaVia landing screens cannot cancel on back and count as coming from login,
                // as do main login screens.
                boolean fromLogin = !cancelOnBack || activity instanceof BaseMainLoginActivity;

                // createPackageContext can throw NameNotFoundException; it is logged and no screen
                // starts.
                final Intent intent = new Intent( activity.createPackageContext( BaseUIUtil.PACKAGE_NAME, 0 ), AuthActivity.class );
                intent.putExtra( "atws.form.login.authenticationType", authType );
                intent.putExtra( "atws.form.login.fromLogin", fromLogin );
                intent.putExtra( "atws.form.login.cancelAuthOnBack", cancelOnBack );
                intent.putExtra( "show.dsa.ads", ADsaManager.showAds() );

                // offer another device only if the user has more than one option
                List mechanisms = authProcessor.getItems();
                // Offers another device only when the processor lists more than one item.
                if( !Utils.isEmpty( mechanisms ) && mechanisms.size() > 1 ) {
                    intent.putExtra( "atws.auth.second_factor.change_device", true );
                }

                if( authType == 1 ) {
                    boolean reduce = AppConfig.instance.bingoShownCount() > 3;
                    intent.putExtra( "reduce.bingo.description", reduce );
                }
                activity.startActivity( intent );
            } catch( PackageManager.NameNotFoundException e ) {
                LoginSubscription.this.logger().err( e );
            }
        }
    }

    @Override public void onContactUsPin() {
        // Opens the LorvaVia challenge screen in contact-us-PIN mode when there is a current
        // activity.
        Activity activity = DialogFactory.getCurrentActivity();
        if( activity != null ) {
            Intent intent = new Intent( activity, LorvaViaChallengeActivity.class );
            intent.putExtra( "atws.auth.contact.us.pin", true );
            activity.startActivity( intent );
        }
    }

    /**
     * A marker state with no UI; while it is current, handleTwoFactorClick relaunches the auth
     * type held in landingResult.
     */
    public class LandingState extends SubscriptionState {
        /**
         * LANDING(2FA) state result
         */
        public volatile int landingResult;

        public void launch() {
            start();
        }

        @Override public void show() {}

        @Override public void hide() {}

        @Override public String stateName() {
            return "LandingState";
        }

        @Override public void doAction() {}

        public void launch( int diagResult ) {
            this.landingResult = diagResult;
            start();
        }
    }

    public class TwoFactorState extends SubscriptionState {
        /**
         * These instance finals have constant initialisers, so they are constant variables and can
         * serve as case labels in show.
         */
        public final int unsetResult = -1, okResult = 0, dialogResult = 1, errorResult = 2;

        public volatile int result = unsetResult;
        public volatile String verifier;
        public volatile String verifierHash;
        public volatile int requestedResult;
        public volatile boolean hasTokenList;

        public void launch( int requestedResult ) {
            this.requestedResult = requestedResult;
            start();
        }

        /**
         * doAction sets result in the background, and show then acts on it; an unset result only
         * logs an error.
         */
        @Override public void show() {
            final Activity activity = LoginSubscription.this.activity();

            if( activity != null ) {
                BaseUIUtil.lockOrientation( activity );

                switch( result ) {
                    // An ok result starts the DSA screen, clears the verifier data and leaves the
                    // state.
                    case okResult: {
                        boolean dsaEnabled = LoginSubscription.this.isDsaEnabled();
                        activity.startActivity( DsaIntents.create( verifierHash, hasTokenList, verifier, dsaEnabled, activity ) );
                        verifierHash = verifier = null;
                        hasTokenList = false;
                        deactivate();
                        break;
                    }
                    // On a main login screen an error shows the DSA error and the landing state
                    // with the requested type. On any other screen it falls through to the
                    // challenge screen.
                    case errorResult:
                        if( activity instanceof BaseMainLoginActivity ) {
                            DsaIntents.showError( activity );
                            landingState.launch( requestedResult );
                            break;
                        }
                    case dialogResult:
                        launchAuthState.launch( requestedResult );
                        break;
                    default:
                        LoginSubscription.this.logger().err(
                                "Result is unspecified. It should not happen. Don't you start a state from another state's doAction() background method?" );
                        break;
                }
            } else {
                LoginSubscription.this.logger().err( ".show Error: activity is absent" );
            }
        }

        @Override public String stateName() {
            return "TwoFactorState";
        }

        @Override public void doAction() {
            // Only DSA requests (type 4) with a supported processor are checked. MERGED gives the
            // DSA screen. An unverified challenge gives the error when secure DSA is required.
            // Every other case gives the plain challenge screen.
            if( requestedResult == 4 ) {
                DsaAuthProcessor processor = (DsaAuthProcessor) LoginSubscription.this.authProcessor();
                if( ADsaManager.isSupported( processor ) ) {
                    String strongVerifier = processor.verifier();
                    String hashedVerifier = processor.verifierHash();

                    ADsaManager.DsaChallengeProcessor available = ADsaManager.processor( hashedVerifier, strongVerifier );
                    LoginSubscription.this.logger().log( ".TwoFactorState - sdsaAvailable=" + available, true );
                    if( available == ADsaManager.DsaChallengeProcessor.MERGED ) {
                        verifierHash = hashedVerifier;
                        verifier = strongVerifier;

                        List tokens = processor.mechanisms();
                        // The token list counts only when it has more than one entry.
                        hasTokenList = !Utils.isEmpty( tokens ) && tokens.size() > 1;

                        if( AuthenticationMessage.isLogEnabled() ) {
                            int tokenType = processor.tokenSubType();
                            LoginSubscription.this.logger().log( new StringBuilder().append( "LoginSubscription.TwoFactorState - verifier=" )
                                    .append( verifier ).append( " tokenSubType=" ).append( tokenType )
                                    .append( hasTokenList ? ";tokens list=" + tokens : "" ).toString(), true );
                        }

                        // show SDSA dialog
                        result = okResult;
                        return;
                    }
                    if( !available.challengeVerified() && AppConfig.instance.requireSecureDsa() ) {
                        result = errorResult;
                        return;
                    }
                }
            }
            // show challenge dialog
            result = dialogResult;
        }

        @Override public void hide() {}
    }

    /**
     * Second step of the post-login flow, run after config migration: the white-label icon, the
     * news URL, the impact user info, a base-logic reset, and then the mobile-tour check that
     * leads to the homepage preload.
     */
    private static class LoginStep2Task implements Runnable {
        private final LoginSubscription subscription;

        LoginStep2Task( LoginSubscription subscription ) {
            this.subscription = subscription;
        }

        @Override public void run() {
            LoginSubscription subscription = this.subscription;
            subscription.progressState.downloadWhiteLabelIcon();
            subscription.requestNewsBaseUrl();
            subscription.requestImpactUserInfo();
            subscription.resetBaseLogic();
            subscription.checkMobileTour();
        }
    }

    @Override public void onLogoutTask( final boolean dueServerError ) {
        final ConnectionClient connectionController = ConnectionClient.instance();
        // Without the fenleMex feature the session logs out itself; with it, the logout goes
        // through LogoutHelper, keeping tokens on a server error.
        boolean fenleMexEnabled = ConnectionController.instance().fenleMex().isInUse();

        Utils.log( String.format( "logoutTask.run(): fenleMexInUse:%s, keep tokens=%s", fenleMexEnabled, dueServerError ), true );
        if( !fenleMexEnabled ) {
            connectionController.session().logout();
        } else {
            LogoutHelper.logoutDefault( dueServerError ? DisconnectReason.LOGOUT_KEEP_TOKENS : DisconnectReason.LOGOUT );
        }

        // Tokens are cleared only on a user logout. After a server error they are kept, and
        // logoutInProgress stays true until the next onLoginModelReady.
        if( !dueServerError ) {
            connectionController.authManager().clear();
            connectionController.tokens().clear();
            connectionController.ccpTokens().clear();
        }

        logoutInProgress.set( dueServerError );
    }

    public void onAuthError( LogMessage _error ) {
        // Routes the error through onServiceError with fresh params, so the REST error message
        // takes priority there too.
        onServiceError( _error, new MobileAuthParams() );
    }

    /** A logout was asked for with no web app to open afterwards. */
    @Override public void onLogoutRequested() {
        onLogoutRequested( null );
    }

    @Override public void onLogoutRequested( final WebAppParams id ) {
        // Ignored before initStates has built logoutState; a null id clears any earlier pending
        // params.
        LogoutState state = logoutState;
        if( state != null ) {
            state.setPendingParams( id );
        }
    }

    /**
     * Runs the final login step on the current activity: it hides the progress, navigates, starts
     * the per-login managers and then sets loginFinished.
     */
    public class FinishLoginState extends ActivityStateBase {
        @Override public void onDone() {
            super.onDone();
            notifyWebViews();
        }

        @Override public void showImpl( final Activity activity ) {
            AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.startupMode();
            LoginSubscription.this.logger().log( ".FinishLoginState.showImpl activity: " + activity + " StartupMode : " + mode );
            setLoginProgressEnabled( false );
            setLoginProgressVisibility( false );

            // Returns without navigating when the session is invalid, so loginFinished stays
            // false.
            if( checkLoginRequirements() ) {
                return;
            }

            String curUser = AppConfig.instance.lastUser();
            String clientId = connectionController.clientId();
            // All cookies are removed when the last user differs from the current client id; the
            // callback only logs the masked ids.
            if( !StringUtils.equals( curUser, clientId ) ) {
                CookieManager.getInstance().removeAllCookies( removed -> logCookiesReset( curUser, clientId, removed ) );
            }

            BaseUIUtil.lockOrientation( activity );

            // Each flag is true only if the earlier ones are false, so at most one of them is set.
            final boolean authAware = activity instanceof AuthenticationAwareActivity;
            final boolean isNavMenuActivity = !authAware && activity instanceof NavMenuBlankActivity;
            final boolean isWelcomeActivity = !isNavMenuActivity && activity instanceof WelcomeActivity;
            final boolean isImpactLoginHelpActivity = !isWelcomeActivity && activity instanceof ImpactLoginHelpActivity;

            navigation:
            {
                // A LOGIN_REQUIRED startup mode opens the nav menu from any screen. Otherwise
                // navigation happens only from the login, auth-aware, nav menu, welcome or impact
                // help screens.
                if( mode != null && mode.loginMode() == AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED ) {
                    openNavMenu( activity );
                } else if( ActivityCollapser.isActivityOf( activity, getLoginActivityClass() ) || authAware || isNavMenuActivity
                           || isWelcomeActivity || isImpactLoginHelpActivity ) {
                    // A deep-link login on an auth-aware screen is told that authentication
                    // succeeded, and navigation stops unless that screen came from login. An
                    // account switch also stops it.
                    if( connectionController.isDeepLinkLogin() && authAware ) {
                        AuthenticationAwareActivity authActivity = (AuthenticationAwareActivity) activity;
                        authActivity.onAuthenticationOk();
                        if( !authActivity.fromLoginActivity() ) {
                            break navigation;
                        }
                    } else if( getControlManager().isSwitchingAccount() ) {
                        break navigation;
                    }
                    // In PDF mode nothing is opened. Elsewhere the nav menu opens, or, when
                    // already on it, the pending destination opens.
                    if( !ConnectionController.isPdfMode() ) {
                        if( !isNavMenuActivity ) {
                            openNavMenu( activity );
                        } else if( connectionController.hasDestination() ) {
                            NavMenuBlankActivity.openDestinationActivity( (AppCompatActivity) activity );
                        }
                    }
                }
            }

            // These run after navigation on every path, even when the navigation block was left
            // early.
            runFullAuthentication( activity );

            InboxManager.onLogin( activity );
            MessagesManager.instance().whenReady( (Consumer<MessagesManager>) manager -> manager.refresh( DateUtils.today(), true ) );
            LensStatesManager.instance().onLogin();
            UserApplicationStateManager.Companion.instance().onLogin( activity );
            PromoManager.INSTANCE.onLogin( activity );
            runStartupContext( activity );
            RecurringInvestmentManager.instance().onLogin( activity );
            loginFinished = true;
        }

        public final void begin() {
            // Cleared before starting, so isLoginFinished reads false until showImpl ends.
            loginFinished = false;
            start();
        }

        public final void logCookiesReset( String curUser, String clientId, Boolean isCookieRemoved ) {
            LoginSubscription.this.logger().log( ".FinishLoginState.showImpl All cookies has been reset due user change. Prev user: " + Masker.mask( curUser ) +
                          " Current user: " + Masker.mask( clientId ) );
        }
    }

    public class CompetitionState extends ConfirmStateBase {
        /**
         * Declining logs out with the competition reason; accepting stops the auth timer and tells
         * the client to accept.
         */
        @Override public void onNo() {
            LogoutHelper.logoutDefault( DisconnectReason.COMPETITION );
        }

        @Override public void onYes() {
            ConnectionController.instance().loginStats().authTimer().stop();
            ConnectionClient.instance().acceptCompetition();
        }

        public void showCompetition( String message ) {
            showMessage( message );
        }

        @Override public String stateName() {
            return "CompetitionState";
        }
    }

    public class BottomSheetErrorState extends AlertStateBase {
        public ErrorCode errorCode;
        public final DialogInterface.OnDismissListener dismissListener;

        public BottomSheetErrorState() {
            // A lambda field, so the same listener instance is handed to each sheet shown.
            super( false );
            dismissListener = dialog -> onDismiss( dialog );
        }

        @Override public String stateName() {
            return "BottomSheetErrorState";
        }

        @Override public boolean forceShow() {
            return true;
        }

        @Override public void show() {
            showBottomSheet();
        }

        @Override public void actionImpl() {
            showBottomSheet();
        }

        public final void onDismiss( DialogInterface dialog ) {
            // When the sheet is dismissed while its activity is alive, the state queues itself as
            // pending again; a destroyed owner does not re-queue it.
            Activity ownerActivity = ( (BottomSheetDialog) dialog ).getOwnerActivity();
            if( ownerActivity != null && !ownerActivity.isDestroyed() ) {
                LoginSubscription.this.setPendingState( this );
            }
        }

        public final void showBottomSheet() {
            // Needs an errorCode. FragmentActivity screens get the bottom sheet, any other screen
            // gets a toast, and without an activity nothing is shown.
            if( errorCode == null ) {
                LoginSubscription.this.logger().err( "BottomSheetState.actionImpl failed: NO reason defined." );
                return;
            }
            Activity activity = LoginSubscription.this.activity();
            if( activity instanceof FragmentActivity ) {
                UnsupportedAccountBottomSheetDialog.showDialog( ( (FragmentActivity) activity ).getSupportFragmentManager(),
                        errorCode.title, errorCode.message() ).setDismissListener( dismissListener );
            } else if( activity != null ) {
                LoginSubscription.this.logger().err( "BottomSheetState_2_null_activity" );
                Toast.makeText( activity, errorCode.message(), Toast.LENGTH_LONG ).show();
            }
        }
    }

    /**
     * Shows a login error and tells an open auth screen whether it is fatal; errors that are not
     * showable only remove the selection dialog.
     */
    public class LoginErrorState extends ActivityStateBase {
        public boolean fatal;
        public LogMessage error;

        @Override public void show() {
            LogMessage current = error;
            if( current != null && current.isShowable() ) {
                super.show();
            }
        }

        @Override public void actionImpl() {
            LogMessage current = error;
            if( current != null && current.isShowable() ) {
                // Messages containing "Locked Out" are replaced with the LOGIN_FAILED_1 text.
                String message = !error.message().contains( "Locked Out" ) ? error.message() : ResourceStrings.get( R.string.LOGIN_FAILED_1 );
                LogMessage shown = error;
                // Identity comparison with ErrorCode constants: SSL_REQUIRED asks to switch to
                // SSL, and RECONNECT_REQUIRED logs out and connects again in STANDARD mode.
                // Everything else becomes a tooltip that, when done, tells an open auth screen
                // about the error.
                if( shown == ErrorCode.SSL_REQUIRED ) {
                    useSslState.askUseSsl();
                } else if( shown == ErrorCode.RECONNECT_REQUIRED ) {
                    LogoutHelper.logoutDefault( DisconnectReason.RECONNECT );
                    ConnectionClient.instance().connect( loginModel, ConnectionMode.STANDARD );
                } else {
                    paperErrorState.setLogMessage( error );
                    paperErrorState.showMessage( message, new Runnable() {
                        @Override public void run() {
                            AuthActivity activity;
                            if( LoginSubscription.this.activity() instanceof AuthActivity ) {
                                activity = (AuthActivity) LoginSubscription.this.activity();
                            } else {
                                activity = null;
                            }
                            if( activity != null ) {
                                activity.authenticationError( fatal );
                            }
                        }
                    } );
                }
            }
            // The factor-selection dialog (id 126) is removed on the UI thread whether or not the
            // error was showable.
            LoginSubscription.this.runOnUiThread( new Runnable() {
                @Override public void run() {
                    Activity activity = DialogFactory.getCurrentActivity();
                    if( activity != null ) {
                        activity.removeDialog( 126 );
                    }
                }
            } );
        }

        @Override public void showImpl( Activity activity ) {
            AuthActivity authActivity;
            if( activity instanceof AuthActivity ) {
                authActivity = (AuthActivity) LoginSubscription.this.activity();
            } else {
                authActivity = null;
            }
            if( authActivity != null ) {
                authActivity.authenticationError( fatal );
            }
        }

        public final void setError( boolean fatal, LogMessage error ) {
            // Fields are set before activate and doAction, which read them.
            this.fatal = fatal;
            this.error = error;
            activate();
            doAction();
            LoginSubscription.this.notifyHandler();
        }

        public void post( LogMessage error, boolean fatal ) {
            AppWorkerThread.post( () -> setError( fatal, error ) );
        }
    }

    public class UpgradeState extends DialogStateBase {
        public LoginReply loginResult;
        /**
         * Upgrading dismisses the dialog, opens the upgrade URL and exits the app.
         */
        public Runnable upgradeTask = new Runnable() {
            @Override public void run() {
                dismissTask().run();
                LoginSubscription.this.upgradeAndExit( getLoginResult().upgradeUrl() );
            }
        };
        public Runnable closeTask = new Runnable() {
            @Override public void run() {
                // Closing continues the login for a notice ('n') and exits the app for a forced
                // upgrade ('f').
                dismissTask().run();
                String type = getLoginResult().upgradeType();
                if( "n".equals( type ) ) {
                    continueLogin();
                } else if( "f".equals( type ) ) {
                    LoginSubscription.this.logger().log( "forced upgrade", true );
                    justExitApp();
                }
            }
        };

        public void showUpgrade( String message, LoginReply result ) {
            setLoginResult( result );
            showDialog( message );
        }

        @Override public String stateName() {
            return "UpgradeState";
        }

        @Override public Dialog createDialog() {
            Activity activity = LoginSubscription.this.activity();
            Dialog dialog;
            if( activity != null ) {
                // Without an upgrade URL there is only an info dialog whose button closes.
                // Otherwise it is a confirm dialog whose negative button reads remind-later for a
                // notice and quit for a forced upgrade.
                if( StringUtils.isNull( getLoginResult().upgradeUrl() ) ) {
                    dialog = BaseUIUtil.createInfoDialog( activity, message(), closeTask );
                } else {
                    int negative = "n".equals( getLoginResult().upgradeType() ) ? R.string.REMIND_LATER : R.string.QUIT;
                    dialog = BaseUIUtil.createConfirmDialog( activity, message(), R.string.UPGRADE, negative, upgradeTask, closeTask );
                }
            } else {
                dialog = null;
            }
            return dialog;
        }

        public LoginReply getLoginResult() {
            return loginResult;
        }

        public void setLoginResult( LoginReply result ) {
            loginResult = result;
        }
    }

    public class AuthWithPermanentTokenState extends ActivityStateBase {
        public PermanentTokenAuth permanentTokenAuth;

        @Override public void doAction() {}

        @Override public void hide() {}

        @Override public String stateName() {
            return "AuthWithPermanentTokenState";
        }

        @Override public void showImpl( Activity activity ) {
            LoadedTokenDataList list = connectionController.loadedTokens();
            Logger log = LoginSubscription.this.logger();
            log.log( "AuthWithPermanentTokenState.showImpl() activity=" + activity );
            // Without a FragmentActivity the user cannot be asked, so only the non-TST tokens are
            // copied and selected.
            if( ( activity instanceof AppCompatActivity ? ( (AppCompatActivity) activity ).getSupportFragmentManager()
                    : null ) == null ) {
                log.err( "TST auth requested while activity is wrong or missing! Attempt to fallback to RO:" + activity );
                LoadedTokenDataList fallback = new LoadedTokenDataList();
                TstAccessController.copyNonTstTokens( list, fallback );
                done( permanentTokenAuth.selectTokens( fallback ) );
                return;
            }
            // The access controller works on a copy of the loaded tokens. Empty or missing
            // credentials lead to selecting an empty list, which is logged as an error.
            LoadedTokenDataList copy = list.copy();
            AccessResultHandler controller = new AccessResultHandler( copy, (FragmentActivity) activity ) {
                @Override public void handleResult( UserCredentials credentials ) {
                    ConnectionController.instance().loginStats().authTimer().stop();
                    LoadedTokenDataList tokens;
                    if( !UserCredentials.isNullOrEmpty( credentials ) && !credentials.tokens().isEmpty() ) {
                        tokens = credentials.tokens();
                    } else {
                        tokens = new LoadedTokenDataList();
                    }
                    if( tokens.isEmpty() ) {
                        log.err( "User failed to provide fingerprint and no fallbacks to PST available! TST:" );
                    }
                    AuthWithPermanentTokenState.this.done( permanentTokenAuth.selectTokens( tokens ) );
                }
            };
            TokenRequest request = permanentTokenAuth.tokenRequest();
            controller.setTitle( request.title() );
            controller.setMessage( request.message() );
            controller.setDetails( request.details() );
            connectionController.requestTokenAccess( controller );
        }

        /**
         * Stops the auth timer and leaves the state; the loading progress shows again only when
         * tokens were selected.
         */
        public final void done( boolean tokenSelected ) {
            ConnectionController.instance().loginStats().authTimer().stop();
            deactivate();
            LoginSubscription.this.logger().log( "AuthWithPermanentTokenState.done->tokenSelected=" + tokenSelected );
            if( tokenSelected ) {
                progressState.setupAndShowLoading();
            }
        }

        public void launch( PermanentTokenAuth auth ) {
            permanentTokenAuth = auth;
            start();
        }
    }

    public class ImpactUserInfoCallback implements ResultCallback {
        @Override public void onError( String error ) {
            LoginSubscription.this.logger().err( "Impact User Information request failed: " + error );
        }

        @Override public void onResult( Object result ) {
            onResponse( (String) result );
        }

        public void onResponse( String response ) {
            // The parsed user info is stored on ConnectionController. The full response is logged
            // only when auth logging is on, and a refresh of the active screen is posted. A JSON
            // error is logged with the raw response.
            try {
                UserInfo userInfo = new UserInfo( response );
                ConnectionController.instance().setUserInfo( userInfo );
                if( AuthenticationMessage.isLogEnabled() ) {
                    LoginSubscription.this.logger().log( "Impact user information response: " + response );
                } else {
                    LoginSubscription.this.logger()
                            .log( "Impact user information response: canFinishApplication = " + userInfo.getCanFinishApplication() + ", region = "
                            + userInfo.getRegion() );
                }
                BaseTwsPlatform.post( () -> refreshActivity() );
            } catch( JSONException e ) {
                LoginSubscription.this.logger().err( "Impact user information parsing failed, unparsed json: " + response, e );
            }
        }

        public final void refreshActivity() {
            // Refreshes only an active BaseActivity.
            Activity activity = LoginSubscription.this.activity();
            if( activity instanceof BaseActivity ) {
                BaseActivity baseActivity = (BaseActivity) activity;
                if( baseActivity.states().isActive() ) {
                    baseActivity.baseLogic().refreshUi();
                }
            }
        }
    }

    public class WhiteLabelLogoLoader {
        public WhiteLabelLogoLoader() {
            load();
        }

        public void load() {
            String url;
            // Loads only in white-labeled builds whose logo is not cached yet, and only when there
            // is a logo URL.
            if( ConnectionController.isWhiteLabeled() && !ConnectionController.isWhiteLabelLogoCached() ) {
                url = ConnectionController.instance().whiteLabelLogoUrl();
            } else {
                url = null;
            }
            if( StringUtils.isNotNull( url ) ) {
                LoginTelemetryManager.instance().downloadWlbIconStart();
                String logoUrl = url;
                new NamedThread( "Whitelabeled logo loader" ) {
                    @Override public void runTask() {
                        LoginSubscription.this.logger().log( "Loading white labeled logo...", true );
                        ImageLoader.load( null, logoUrl, new Downloader.Callback() {
                            @Override public void onLoaded( byte[] bytes, String s1, String s2 ) {
                                // An empty or missing download, or a decode failure, leaves the
                                // logo unset, but the telemetry end is still recorded.
                                if( bytes != null && bytes.length > 0 ) {
                                    try {
                                        Bitmap bitmap = BitmapFactory.decodeByteArray( bytes, 0, bytes.length );
                                        ConnectionClient.instance().setWhiteLabelLogo( bitmap );
                                    } catch( Exception e ) {
                                        LoginSubscription.this.logger().err( "Can't create Logo Icon", e );
                                    }
                                }
                                LoginTelemetryManager.instance().downloadWlbIconEnd();
                            }
                        } );
                    }
                }.start();
            }
        }
    }
}

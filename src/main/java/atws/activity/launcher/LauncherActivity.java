/*
 * Entry activity that decides at launch whether to hand off to a splash or agreement screen, or to
 * stay and show a crash screen. onCreate always builds the crash layout first through
 * onCreateStable. Unless an earlier startup error is recorded, it then runs the routing checks in
 * onCreateNormal; any throwable from those checks is stored as the app's startup error and
 * displayed by showThrowable. Routing ends either in finish() for duplicate or stale-process
 * launches, or in onContinue, which marks the app started and opens the next screen. After a
 * recent crash or a saved-state recreation, the screen stays so the user can continue, upload
 * logs, copy them or email them.
 */
package atws.activity.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import atws.activity.image.BaseStartupActivity;
import atws.activity.image.StartupActivity;
import atws.activity.serviceagreement.ServiceAgreementWarningActivity;
import atws.app.R;
import atws.app.TwsApp;
import atws.impact.login.PartnerLoginLogic;
import atws.impact.splash.ImpactSplashActivity;
import atws.shared.activity.login.LanguageManager;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.CrashHandler;
import atws.shared.app.LogoutHelper;
import atws.shared.app.NotificationUtil;
import atws.shared.log.Uploader;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeUtil;

import account.session.UserSession;
import app.bridge.ConnectionClient;
import app.bridge.TwsPlatformImpl;
import app.startup.LoginIntentHelper;

import control.AllowedFeatures;
import control.ConnectionController;
import control.LoginFailureReason;

import text.Logger;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import utils.FeatureDef;
import utils.TagLogger;
import utils.UrlParams;

import strings.AppStrings;

public class LauncherActivity extends AppCompatActivity {
    /**
     * Minimum gap between log uploads, one day in milliseconds; allowUploadLogs compares the
     * stored last-upload time against it.
     */
    private static final long LOG_UPLOAD_TIMEOUT = TimeUnit.DAYS.toMillis(1);
    /**
     * Success callback given to Uploader.reportCrash. It stamps the upload time, which makes
     * allowUploadLogs false for the next day unless the feature flag allows uploads, then proceeds
     * as if Continue were pressed.
     */
    private final Runnable UPLOAD_DONE_TASK = () -> {
        AppConfig.instance.setLastLogUpdateDate(System.currentTimeMillis());
        onContinue();
    };

    /**
     * Failure callback for the upload. The dialog gets the opposite of whether a startup error is
     * recorded. Dismissing it continues only when no startup error exists, so a screen reached
     * through showThrowable for a startup error stays put after the dialog closes.
     */
    private final Runnable UPLOAD_FAILED_TASK = () -> {
        boolean handleStartupError = TwsApp.getInstance().getStartupError() != null;
        Dialog logUploaded = BaseUIUtil.createLogUploadDialog(LauncherActivity.this, !handleStartupError);
        logUploaded.setOnDismissListener(di -> {
            if (TwsApp.getInstance().getStartupError() == null) {
                onContinue();
            }
        });
        logUploaded.show();
    };

    /**
     * These views are looked up at the end of onCreateStable and revealed only by showThrowable;
     * copyToClipboard and sendViaEmail read m_logTV as fallback log text.
     */
    private View m_copyAndEmailPanel;
    private TextView m_logHintTV;
    private TextView m_logTV;
    private final Logger m_logger = new TagLogger("LauncherActivity");

    public LauncherActivity() {
    }

    /**
     * True when the last upload is older than LOG_UPLOAD_TIMEOUT, or whenever the feature flag
     * allows uploads regardless of time. Example: a last upload 30 hours ago is past the 24-hour
     * gap, so upload is allowed; one 2 hours ago is allowed only by the flag.
     */
    private boolean allowUploadLogs() {
        return AppConfig.instance.getLastLogUpdateDate() < (System.currentTimeMillis() - LOG_UPLOAD_TIMEOUT) || FeatureDef.isUploadAllowed();
    }

    private void copyToClipboard() {
        String label = getString(R.string.CRASH_CLIPBOARD_LABEL);
        String text;
        // Prefers the live logcat dump. If reading it throws, the text falls back to the stack
        // trace already shown in m_logTV plus the reading error, so the clipboard still receives a
        // report.
        try {
            text = "8.4.799\n\n" + Uploader.readLogcat();
        } catch (Throwable e) {
            Log.e("aTws", "Uploader.getSystemLog() error", e);
            text = m_logTV.getText().toString() + "\n\nUploader.getSystemLog() error when tried to get System Log during crash report.\n\n" + Log.getStackTraceString(e);
        }
        ClipData clip = ClipData.newPlainText(label, text);
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
        Toast.makeText(this, R.string.CRASH_CLIPBOARD_COPIED, Toast.LENGTH_SHORT).show();
    }

    /**
     * Static so other code can target the same splash screen. It builds an explicit intent for the
     * build flavour, and only the non-impact path lets LoginIntentHelper apply demo auto-login to
     * it.
     */
    public static Intent getSplashActivityIntent(Activity activity) {
        Intent intent = new Intent();
        if (AllowedFeatures.isImpactBuild()) {
            intent.setComponent(new ComponentName(activity, ImpactSplashActivity.class));
        } else {
            intent.setComponent(new ComponentName(activity, StartupActivity.class));
            LoginIntentHelper.applyDemoAutoLogin(activity, intent);
        }
        return intent;
    }

    /**
     * Parses the launching URI's query into a map, then passes the URI and map to
     * AppStartupParamsMgr; in partner mode the deep-link parser sees them first. A launch with no
     * data URI changes nothing here.
     */
    private void initAppOpenParams() {
        Uri data = getIntent().getData();
        if (data != null) {
            Map<String, String> parseParams = UrlParams.parseParams(data);
            if (AllowedFeatures.isPartnerMode()) {
                PartnerLoginLogic.deepLinkParser.parse(data, parseParams);
            }
            AppStartupParamsMgr.getInstance().onAppOpen(data, parseParams);
        }
    }

    /**
     * Common exit to the next screen, reached from normal startup, the Continue button and a
     * finished upload. A non-debug build with the CN flag, a new user and an unaccepted service
     * agreement goes to the agreement warning; every other case uses getSplashActivityIntent.
     * finish() removes this activity so back does not return to it.
     */
    private void onContinue() {
        TwsApp.getInstance().setStarted(true);
        NotificationUtil.cancelStartupNotifications(this);
        Intent splashActivityIntent;
        if (!ConnectionController.isDebugBuild() && AllowedFeatures.isCnBuildFlag() && TwsPlatformImpl.getUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER && !AppConfig.instance.isServiceAgreementAccepted()) {
            splashActivityIntent = new Intent(this, ServiceAgreementWarningActivity.class);
            LoginIntentHelper.applyDemoAutoLogin(this, splashActivityIntent);
        } else {
            splashActivityIntent = getSplashActivityIntent(this);
        }
        startActivity(splashActivityIntent);
        finish();
    }

    private void onCreateNormal(Bundle bundle) {
        // The duplicate-run state, the connection state (z3) and the startup mode are captured
        // before any routing so they can be logged together.
        boolean isDuplicateRun = LoginIntentHelper.isDuplicateRun(this);
        BaseClient client = ConnectionClient.getInstance2();
        UserSession tokenManager = client.getTokenManager();
        boolean z3 = tokenManager != null && tokenManager.isConnected();
        initAppOpenParams();
        AppStartupParamsMgr.StartupMode g = AppStartupParamsMgr.getStartupMode();
        m_logger.log(String.format(".onCreateNormal() state: duplicateRun: %s, canBeConnected:%s, startup mode %s", Boolean.valueOf(isDuplicateRun), Boolean.valueOf(z3), g), true);
        // A repeated launch while connected, with a login-required startup mode, logs the session
        // out silently in three cases: the mode asks for logout on duplicate runs, the mode needs
        // live mode while paper trading is on, or it needs read-write mode while the client is
        // offline. Either way this activity closes without starting another screen.
        if (isDuplicateRun && z3 && g != null && g.loginMode() == AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED) {
            AppConfig appConfig = AppConfig.instance;
            boolean z4 = appConfig != null && appConfig.isPaperTrading();
            if (g.logoutOnDuplicateRun() || (g.liveModeRequire() && z4) || (g.rwModeRequire() && client.isOffline())) {
                LogoutHelper.logoutWithOptions(g.logoutState(), true, LoginFailureReason.silent);
            }
            finish();
            return;
        }
        BaseTwsPlatform twsPlatform = TwsPlatformImpl.getInstance();
        BaseTwsPlatform.PlatformContext platformContext = twsPlatform != null ? twsPlatform.getPlatformContext() : null;
        // A null bundle means a fresh creation rather than a recreation from saved state.
        boolean z5 = bundle == null;
        boolean started = BaseStartupActivity.isStarted();
        m_logger.log(String.format(".onCreateNormal() startupStarted=%s; TwsPlatform.instantiated=%s; firstStart=%s", Boolean.valueOf(started), platformContext != null ? platformContext == BaseTwsPlatform.PlatformContext.TwsApp ? "by TwsApp" : "by IBPush Service" : "NOT", Boolean.valueOf(z5)), true);
        BaseUIUtil.lockPortraitOrientation(this);
        m_logger.debug(".onCreateNormal() intent Data: " + getIntent().getData());
        // Any remaining duplicate run closes after asking LoginIntentHelper to handle demo
        // auto-login from this intent.
        if (isDuplicateRun) {
            m_logger.err(".onCreateNormal() Duplicate task run detected exiting..");
            LoginIntentHelper.requestDemoAutoLogin(getIntent());
            finish();
            return;
        }
        // A first creation while the platform was already created by the app itself, with no
        // zenith auth flow running, is treated as a stale start. If the startup activity also ran,
        // both the platform and the process are restarted; otherwise the activity only closes.
        if (z5 && platformContext == BaseTwsPlatform.PlatformContext.TwsApp && !BaseStartupActivity.zenithAuthStarted()) {
            m_logger.warning(".onCreateNormal() First LauncherActivity creating on instantiated TwsPlatform");
            if (started) {
                m_logger.warning(".onCreateNormal() Startup activity was already started - need to restart the process");
                twsPlatform.restartPlatform(true);
                CrashHandler.restartAndShutdown(true);
            }
            finish();
            return;
        }
        ConnectionClient.getInstance2();
        if (ConnectionController.isLegacyMode()) {
            ((TwsToolbar) findViewById(R.id.twsToolbar0)).setTitleText("Odds Studio");
        }
        boolean z6 = false;
        // The flag written by onSaveInstanceState marks a recreation of this screen, such as after
        // rotation, so the user stays on it instead of being forwarded again.
        if (bundle != null && bundle.getBoolean("atws.launcher.crash.stay_on_rotate", false)) {
            z6 = true;
        }
        // Forwards only when there is no recent crash and this is not a saved-state recreation.
        // Otherwise the crash layout from onCreateStable remains, offering continue or upload.
        if (!CrashHandler.hasRecentCrash() && !z6) {
            m_logger.debug(".onCreateNormal() Starting in regular manner");
            onContinue();
        } else {
            m_logger.debug(".onCreateNormal() Crash report found ! Requesting upload ...");
        }

    }

    /**
     * Runs before any routing so the crash layout exists on every path. Theme errors are logged
     * and ignored so they cannot block the layout, and theming is skipped entirely when AppConfig
     * has no instance.
     */
    private void onCreateStable() {
        if (AppConfig.instance != null) {
            try {
                setTheme(ThemeUtil.resolveThemeStyle(this));
                ThemeUtil.applyThemes(getTheme());
            } catch (Throwable e) {
                Log.e("aTws", "Theme setting for LauncherActivity is failed", e);
            }
        }
        LanguageManager.onFirstActivity(getApplicationContext());
        setContentView(R.layout.launcher);
        BaseUIUtil.findActivityViewAndAccept(LauncherActivity.this, R.id.crashNoticeTextView, (Consumer<TextView>) textView -> textView.setText(AppStrings.replaceMacro(LauncherActivity.this.getString(R.string.CRASH_NOTIFICATION), "${mobileTws}")));
        BaseUIUtil.findActivityViewAndAccept(LauncherActivity.this, R.id.continueButton, (Consumer<View>) view -> view.setOnClickListener(v -> {
            onContinue();
            Toast.makeText(TwsApp.getInstance().getApplicationContext(), R.string.UPLOAD_TOAST, Toast.LENGTH_LONG).show();
        }));
        // Upload is wired only while allowUploadLogs holds; otherwise the button and its question
        // text are hidden, and the prompt below switches to the no-upload string.
        BaseUIUtil.findActivityViewAndAccept(LauncherActivity.this, R.id.uploadButton, (Consumer<View>) view -> {
            if (allowUploadLogs()) {
                view.setOnClickListener(v -> {
                    onUploadContinue();
                    Toast.makeText(TwsApp.getInstance().getApplicationContext(), R.string.UPLOAD_TOAST, Toast.LENGTH_LONG).show();
                });
            } else {
                BaseUIUtil.setVisibleOrGone(view, false);
                BaseUIUtil.setVisibleOrGone(findViewById(R.id.uploadQuestionText), false);
            }
        });
        BaseUIUtil.findActivityViewAndAccept(LauncherActivity.this, R.id.askToUpdateTextView, (Consumer<TextView>) textView -> textView.setText(allowUploadLogs() ? R.string.CRASH_ASK_TO_UPDATE : R.string.CRASH_ASK_TO_UPDATE_NO_UPLOAD));
        m_copyAndEmailPanel = findViewById(R.id.copyAndEmailPanel);
        m_logHintTV = findViewById(R.id.logHintTextView);
        m_logTV = findViewById(R.id.logContentTextView);
    }

    /**
     * Hands both callbacks to Uploader. If starting the upload throws, the error is shown on this
     * screen like a startup failure.
     */
    private void onUploadContinue() {
        try {
            Uploader.reportCrash(this, UPLOAD_DONE_TASK, UPLOAD_FAILED_TASK);
        } catch (Throwable e) {
            Log.e("aTws", "Uploader.uploadErrorReport() error", e);
            showThrowable(e);
        }
    }

    /**
     * The subject is built from the app-name macro and the build version, and the log text falls
     * back as in copyToClipboard. Any failure while preparing the email is only logged.
     */
    private void sendViaEmail() {
        try {
            String email = AppStrings.getValue("${companyEmail}");
            String subject = "Error report on Android " + AppStrings.getValue("${mobileTws}") + " " + "8.4.799" + BaseUIUtil.empty();
            String text;
            try {
                text = Uploader.readLogcat();
            } catch (Throwable e) {
                Log.e("aTws", "Uploader.getSystemLog() error", e);
                text = m_logTV.getText().toString() + "\n\nUploader.getSystemLog() error when tried to get System Log during crash report.\n\n" + Log.getStackTraceString(e);
            }
            BaseUIUtil.sendEmail(this, email, subject, text, null);
        } catch (Throwable e) {
            Log.e("aTws", "Uploader.sendViaEmail() is failed", e);
        }
    }

    public void onBackPressed() {
        super.onBackPressed();
        BaseTwsPlatform.notifyBackPressed();
    }

    /**
     * Order matters: the layout must exist before onCreateNormal or showThrowable touch its views.
     * A startup error recorded earlier skips routing entirely. An error thrown during routing is
     * stored on TwsApp, so UPLOAD_FAILED_TASK later keeps the user on this screen.
     */
    public void onCreate(Bundle bundle) {
        Throwable startupError;
        super.onCreate(bundle);
        onCreateStable();
        startupError = TwsApp.getInstance().getStartupError();
        if (startupError == null) {
            try {
                onCreateNormal(bundle);
            } catch (Throwable e) {
                startupError = e;
                TwsApp.getInstance().setStartupError(startupError);
                Log.e("aTws", "LauncherActivity.onCreate() error", startupError);
            }
        }
        if (startupError != null) {
            showThrowable(startupError);
        }
    }

    /**
     * Dialog id 10 returns Uploader's progress dialog; every other id goes to the default
     * handling.
     */
    public Dialog onCreateDialog(int id) {
        return id == 10 ? Uploader.createProgressDialog(this) : super.onCreateDialog(id);
    }

    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Always sets the stay flag, so any recreation from saved state keeps the crash screen rather
     * than forwarding again.
     */
    public void onSaveInstanceState(Bundle bundle) {
        bundle.putBoolean("atws.launcher.crash.stay_on_rotate", true);
        super.onSaveInstanceState(bundle);
    }

    /**
     * Turns the launcher screen into an error report. It chooses the storage-state hint for
     * InvalidDataStateException, or otherwise the upload-dependent prompt, reveals the copy and
     * email actions, and shows the stack trace prefixed with the version.
     */
    public void showThrowable(Throwable th) {
        m_logger.err(".showThrowable() allowUpload: " + allowUploadLogs());
        BaseUIUtil.findActivityViewAndAccept(this, R.id.askToUpdateTextView, (Consumer<TextView>) textView -> textView.setText(th instanceof TwsApp.InvalidDataStateException ? R.string.INVALID_DEVICE_STORAGE_STATE_HINT : (allowUploadLogs() ? R.string.CRASH_ASK_TO_UPDATE : R.string.CRASH_ASK_TO_UPDATE_NO_UPLOAD)));
        m_copyAndEmailPanel.setVisibility(View.VISIBLE);
        BaseUIUtil.findActivityViewAndAccept(this, R.id.copyButton, (Consumer<View>) view -> view.setOnClickListener(v -> copyToClipboard()));
        BaseUIUtil.findActivityViewAndAccept(this, R.id.emailButton, (Consumer<View>) view -> view.setOnClickListener(v -> sendViaEmail()));
        String hint = getString(R.string.CRASH_SELECT_LOG);
        CharSequence text = hint;
        String email = AppStrings.getValue("${companyEmail}");
        int placeholderIndex = hint.indexOf("${companyEmail}");
        // Only the first placeholder is replaced by the email address, and only that address is
        // clickable. For "Mail ${companyEmail} now", placeholderIndex is 5 and the tail starts at
        // 20.
        if (placeholderIndex > -1) {
            String head = hint.substring(0, placeholderIndex);
            // 15 is the length of the "${companyEmail}" placeholder
            String tail = hint.substring(placeholderIndex + 15);
            SpannableString spannableString = new SpannableString(head + email + tail);
            // The span covers exactly the inserted address, so tapping it calls sendViaEmail.
            spannableString.setSpan(new ClickableSpan() {
                public void onClick(View view) {
                    sendViaEmail();
                }
            }, placeholderIndex, placeholderIndex + email.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            text = spannableString;
        }
        m_logHintTV.setText(text);
        m_logHintTV.setVisibility(View.VISIBLE);
        m_logTV.setText("8.4.799\n\n" + Log.getStackTraceString(th));
        m_logTV.setVisibility(View.VISIBLE);
        try {
            AppConfig appConfig = AppConfig.instance;
            // The crash-on-init checkbox appears only when that setting is already on, and
            // toggling it writes the new value back to AppConfig. Errors here are logged so the
            // rest of the report stays visible.
            if (appConfig != null && appConfig.isCrashOnInit()) {
                CheckBox checkBox = findViewById(R.id.simulateCrashOnInit);
                checkBox.setChecked(true);
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setOnCheckedChangeListener((button, z) -> AppConfig.instance.setCrashOnInit(z));
            }
        } catch (Throwable e) {
            Log.e("aTws", "crashOnInit setting for LauncherActivity is failed", e);
        }
    }
}

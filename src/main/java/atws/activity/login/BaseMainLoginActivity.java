package atws.activity.login;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.auth.token.AccessResultHandler;
import app.bridge.ConnectionClient;
import app.bridge.TwsPlatformImpl;
import app.navigation.NavigationHub;

import atws.activity.base.FragmentLogic;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuHost;
import atws.shared.activity.login.LoginActLogic;
import atws.shared.activity.login.MaintenanceQuery;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.AutoLogoutMgr;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.ui.TwsToolbar;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.util.BaseUIUtil;

import com.connection.auth2.LoadedTokenDataList;

import login.UserCredentials;

import text.LogMessage;

import utils.Logger2;

/**
 * The main login screen: the user logs in with username and password, or an auto login from the
 * launching intent starts at once. It shows the maintenance notices and the login errors.
 */
public abstract class BaseMainLoginActivity<T extends LoginActLogic> extends LoginAbstractActivity<T> implements ConfigMenuHost {

    /**
     * A back press within this time of the last one is ignored, so the exit dialog opens once.
     */
    static final long BLOCK_INTERVAL_MS = 1000;

    private static final String MAINTENANCE_TAG = "maintenance";

    /**
     * Id of the dialog that asks before back leaves the application.
     */
    static final int EXIT_DIALOG = 2;

    protected boolean m_autoLoginInProgress;

    protected long m_lastBlockAttempt;

    private String m_shownMaintenance;

    private Tooltip m_prodPaperTooltip;

    private final MaintenanceQuery.Callback m_maintenanceCallback = description -> runOnUiThread(() -> onMaintenanceUpdate(description));

    public abstract TwsBottomSheetDialogFragment createMaintenanceBottomSheet();

    /**
     * The login screen that a logout starts ends that logout before the screen is checked: the screens (this one
     * first) may show again, and the next logout may start the login screen again.
     */
    @Override
    public void preOnCreateGuarded(Bundle savedInstanceState) {
        super.preOnCreateGuarded(savedInstanceState);
        AutoLogoutMgr.resetState();
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        m_logic.setSavedState(savedInstanceState);
        if (LoginActLogic.autoLoginFromIntent(savedInstanceState, true, getIntent())) {
            m_autoLoginInProgress = true;
        } else {
            activityNotStartedLogin(savedInstanceState);
        }
        onCreateGuardedInt(savedInstanceState);
    }

    /**
     * No login was started from the intent: the screen waits for the user unless a login is
     * already pending.
     */
    public void activityNotStartedLogin(Bundle savedInstanceState) {
        m_autoLoginInProgress = m_logic.isAutoLoginPending();
    }

    /**
     * The login screen handles the startup mode itself, in handleStartupMode().
     */
    @Override
    public boolean isHandleStartupMode() {
        return false;
    }

    /**
     * A startup mode that needs no login goes on without one; true when it took over the screen.
     */
    public boolean handleStartupMode() {
        AppStartupParamsMgr.StartupMode mode = AppStartupParamsMgr.getStartupMode();
        AppStartupParamsMgr.LoginMode loginMode = mode != null ? mode.loginMode() : null;
        if (loginMode == AppStartupParamsMgr.LoginMode.NO_LOGIN_REQUIRED) {
            Logger2.log(mode + ".proceedInMode(...) from login", true);
            mode.proceedInMode(this);
            return true;
        }
        return false;
    }

    /**
     * After a logout that kept the stored tokens (LoginSubscription.onLogoutTask: isLogoutInProgress), the user logs in
     * again with them.
     */
    public void checkLogoutWithKeepTokens() {
        ConnectionClient client = ConnectionClient.getInstance2();
        if (client.getLoginSteps().hasStoredToken() && client.getLoginSubscription().isLogoutInProgress()) {
            LoadedTokenDataList tokens = new LoadedTokenDataList(client.readStoredTokens());
            Logger2.log("BaseMainLoginActivity: login again with the kept tokens", true);
            onPaidLoginClick(tokens);
        }
    }

    /**
     * With no login running, the password of an earlier attempt is not shown again.
     */
    public void clearPasswordIfNeeded() {
        if (!m_autoLoginInProgress && !ConnectionClient.getInstance2().getLoginSubscription().isInLoginState()) {
            editPassword().setText("");
        }
    }

    /**
     * Back presses come too fast for a second exit dialog.
     */
    public boolean blocked() {
        return System.currentTimeMillis() - m_lastBlockAttempt < BLOCK_INTERVAL_MS;
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        if (id == EXIT_DIALOG) {
            return BaseUIUtil.createDialogBuilder(this)
                .setMessage(R.string.EXIT_APPLICATION)
                .setPositiveButton(R.string.EXIT, (dialog, which) -> {
                    TwsPlatformImpl service = service();
                    finish();
                    service.exit(true);
                })
                .setNegativeButton(R.string.CANCEL, null)
                .create();
        }
        return super.onCreateDialog(id, args);
    }

    /**
     * The login layouts hold their own toolbar: it becomes the screen's toolbar, its three-dot button
     * opening the page configuration (login options).
     */
    public void initToolbar(int toolbarId) {
        TwsToolbar toolbar = findViewById(toolbarId);
        if (toolbar != null && !getTwsToolbars().contains(toolbar)) {
            getTwsToolbars().add(toolbar);
            View optionsMenu = toolbar.getOptionsMenuView();
            if (optionsMenu != null) {
                optionsMenu.setOnClickListener(this::onPageConfigMenuClick);
            }
        }
        applyConfigIconVisibility();
    }

    /**
     * Switches the SSL option of the screen, where it has one.
     */
    public void initUseSsl() {
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        MaintenanceQuery.getInstance().start(m_maintenanceCallback);
    }

    @Override
    public void onPause() {
        MaintenanceQuery.getInstance().stop();
        super.onPause();
    }

    /**
     * A new maintenance notice opens the maintenance sheet once.
     */
    private void onMaintenanceUpdate(String description) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (description != null && !description.equals(m_shownMaintenance) && FragmentLogic.isManagerSafe(fragmentManager)
                && fragmentManager.findFragmentByTag(MAINTENANCE_TAG) == null) {
            m_shownMaintenance = description;
            createMaintenanceBottomSheet().show(fragmentManager, MAINTENANCE_TAG);
        }
    }

    /**
     * A failed login ends the auto login and leaves the screen to the user.
     */
    public void onLoginError(LogMessage error) {
        m_autoLoginInProgress = false;
        Logger2.log("BaseMainLoginActivity.onLoginError: " + error, true);
        runOnUiThread(this::clearPasswordIfNeeded);
    }

    /**
     * The tooltip that tells a production user trying a paper login, or the other way round.
     */
    public Tooltip createProdPaperInvalidLoginTooltip(String message) {
        return m_logic.createPaperLiveTooltip(() -> m_prodPaperTooltip = null);
    }

    public void showProdPaperInvalidLoginTooltip(Tooltip tooltip) {
        if (tooltip != null) {
            if (m_prodPaperTooltip != null) {
                m_prodPaperTooltip.dismiss();
            }
            m_prodPaperTooltip = tooltip;
            m_logic.showTooltip(tooltip);
        }
    }

    @Override
    public boolean isFullAccessLogin() {
        return false;
    }

    /**
     * Checks the entered credentials, or logs in with the given tokens.
     */
    @Override
    public void onPaidLoginClick(LoadedTokenDataList keyAuthTokenData) {
        validatePaidUserCredentials(new AccessResultHandler(keyAuthTokenData, this) {
            @Override
            public void handleResult(UserCredentials account) {
                if (!UserCredentials.isNullOrEmpty(account)) {
                    m_autoLoginInProgress = true;
                    NavigationHub.onLogin(account);
                }
            }
        });
    }
}

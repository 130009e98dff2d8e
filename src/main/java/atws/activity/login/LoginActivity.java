/*
 * Concrete login screen that uses DemoLoginPanel as its login logic and adds language, diagnostic
 * upload and help entries to the config menu. Creation builds an entry-point controller, which is
 * resumed in onResumeGuarded and released in onDestroyGuarded. On resume, if there is no login
 * data, it resets user storage, ends the video task, suspends the task runner, and then either
 * starts an automatic login or checks for a logout that kept tokens. When the logic exists, it
 * then refreshes the SSL switch, remember-me, the pending message and the password. A result for
 * the login request code reruns onCreateGuardedInt with the logic's saved state.
 */
package atws.activity.login;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.TextView;

import atws.activity.video.VideoActivity;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuCallback;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.login.DemoLoginPanel;
import atws.shared.activity.login.LanguageManager;
import atws.shared.activity.login.LoginActLogic;
import atws.shared.activity.login.MaintenanceBottomSheetFragment;
import atws.shared.app.CrashHandler;
import atws.shared.app.FeatureIntroManager;
import atws.shared.log.Uploader;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.TwsBottomSheetDialogFragment;
import atws.shared.util.PipUtils;
import atws.shared.util.RequestCodes;

import app.bridge.ConnectionClient;

import java.util.ArrayList;
import java.util.List;

import app.resources2.ResourceStrings;

import pdf2.TaskRunner;

import utils.Logger2;

/**
 * Main login window activity.
 */
public class LoginActivity extends BaseMainLoginActivity<DemoLoginPanel> {

    /**
     * Kept so onDestroyGuarded can dismiss the language dialog if it is still open.
     */
    private LanguageManager.LanguageDialog m_langDialog;
    private LorvaViaEntryPointController m_lorvaViaEntryPointController;

    @Override
    public DemoLoginPanel provideLoginLogic() {
        // The two ids name the FAQ button view and its divider, which the panel controls.
        return new DemoLoginPanel(this, R.id.paperFaqButton, R.id.paperFaqDivider);
    }

    @Override
    public void activityNotStartedLogin(Bundle savedInstanceState) {
        super.activityNotStartedLogin(savedInstanceState);
        Intent intent = getIntent();
        // Ad visibility depends on whether an automatic login is running, on the saved state and
        // on the launch intent.
        m_logic.updateDsaAdsVisibility(m_autoLoginInProgress, savedInstanceState, intent);
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> list = super.configItemsList();
        // Choosing Language creates the dialog and stores it in m_langDialog for later dismissal.
        list.add(new PageConfigContext(ResourceStrings.str(R.string.LANGUAGE), PageConfigContext.PageConfigType.ACTION, () -> m_langDialog = LanguageManager.createLanguageDialog(LoginActivity.this), null, "Language"));
        // The debug entry is added only when the controller returns one.
        PageConfigContext lorvaViaConfigContext = LorvaViaEntryPointController.createDebugEntry(this);
        if (lorvaViaConfigContext != null) {
            list.add(lorvaViaConfigContext);
        }
        list.add(new PageConfigContext(ResourceStrings.str(R.string.REPORT_PROBLEM), PageConfigContext.PageConfigType.ACTION, () -> Uploader.sendReport(LoginActivity.this, false, Uploader.LogType.USER), null, "UploadDiagnostics"));
        // Contact us appears only when the demo login can be shown.
        if (DemoLoginPanel.canShowDemoLogin()) {
            list.add(new PageConfigContext(ResourceStrings.str(R.string.CONTACT_US), PageConfigContext.PageConfigType.ACTION, () -> m_logic.openHelp(LoginActivity.this), null, null));
        }
        return list;
    }

    @Override
    public boolean configItemsPresent() {
        return true;
    }

    @Override
    public int contentLayoutId() {
        return R.layout.login_rtao;
    }

    @Override
    public TwsBottomSheetDialogFragment createMaintenanceBottomSheet() {
        return MaintenanceBottomSheetFragment.newInstance();
    }

    @Override
    public void initUseSsl() {
        // Does nothing until the logic exists.
        if (m_logic != null) {
            m_logic.setupSslSwitch();
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Other request codes are only logged; both paths still reach the base handler.
        if (requestCode == RequestCodes.LOGIN_REQUEST_CODE) {
            onCreateGuardedInt(m_logic != null ? m_logic.getSavedState() : null);
        } else {
            Logger2.logWarning("LoginActivity.onActivityResultGuarded: unexpected result requestCode=" + requestCode);
        }
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        // Created after super.onCreateGuarded, so the content layout holding the fragment
        // container is already set.
        m_lorvaViaEntryPointController = new LorvaViaEntryPointController(savedInstanceState, this, getSupportFragmentManager(), R.id.lorvaViaEntryPointFragmentHolder);
    }

    @Override
    public void onCreateGuardedInt(Bundle savedInstanceState) {
        super.onCreateGuardedInt(savedInstanceState);
        m_logic.showFreeTrialDialogIfNeeded();
        initToolbar(R.id.twsToolbar0);
    }

    public void onDemoEmailStateUpdated() {
        m_logic.updateNewUserLabel();
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        // The controller is created in onCreateGuarded; here it is released and dropped.
        m_lorvaViaEntryPointController.release();
        // Nulled after release, so the released controller is not kept.
        m_lorvaViaEntryPointController = null;

        if (m_langDialog != null) {
            m_langDialog.dismissDialog();
            m_langDialog = null;
        }

        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed and never reaches the base class; dialog 2 is shown, and the
        // attempt time recorded, only when blocked() is false.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!blocked()) {
                m_lastBlockAttempt = System.currentTimeMillis();
                showDialog(2);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);

        // Dialog 82 gets only the Language item, flagged with whether language is enabled in
        // config, and only if it accepts config items.
        if (id == 82 && dialog instanceof ConfigMenuCallback) {
            ConfigMenuCallback callback = (ConfigMenuCallback) dialog;
            List<Pair<CharSequence, Boolean>> items = new ArrayList<>();
            items.add(new Pair<>(ResourceStrings.str(R.string.LANGUAGE), AppConfig.instance.isLanguageEnabled()));
            callback.onConfigItemsReceived(items);
        }

        // Every dialog id then passes to the panel for demo preparation.
        m_logic.prepareDemoDialog(id, dialog, args);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        m_lorvaViaEntryPointController.onResume();

        // When handleStartupMode returns true, all remaining resume work is skipped, including the
        // controller-independent steps below.
        if (handleStartupMode()) {
            return;
        }

        if (!ConnectionClient.getInstance2().hasLoginData()) {
            UserPersistentStorage.resetInstance();

            final TaskRunner runner = TaskRunner.getInstance();
            PipUtils.finishTaskForClass(VideoActivity.class);
            if (runner != null) {
                runner.setSuspended(true);
            }

            // If an automatic login can be started given the current login state, the flag is set;
            // otherwise checkLogoutWithKeepTokens runs.
            if (LoginActLogic.autoLoginFromIntent(null, ConnectionClient.getInstance2().getLoginSubscription().isInLoginState(), null)) {
                m_autoLoginInProgress = true;
            } else {
                checkLogoutWithKeepTokens();
            }
        }

        if (m_logic != null) {
            initUseSsl();

            m_logic.updateRememberMe();

            ConnectionClient.getInstance2().getLoginSubscription().showPendingMessage();

            clearPasswordIfNeeded();

            // These resets run on every resume while the logic exists.
            CrashHandler.deleteCrashReport();
            FeatureIntroManager.instance.reset();
        }
    }

    @Override
    public void setVersion(CharSequence version) {
        // Needs the layout to contain text_version; the base class calls this at the end of
        // onCreateGuarded.
        TextView versionTV = findViewById(R.id.text_version);
        versionTV.setText(version);
    }
}

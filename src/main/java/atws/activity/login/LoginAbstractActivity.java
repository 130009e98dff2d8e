/*
 * Base login screen that builds the credential fields, window background and branding in
 * onCreateGuarded, then hands login, dialogs and credential checks to a logic object supplied by
 * the subclass. The subclass provides the layout, the logic, the version display and the
 * paid-login action. The logic is created before initUsername runs, because that method asks the
 * logic whether a saved name is an email. Resume and stop pass attach and detach on to the logic,
 * and both stop and destroy may cancel the autofill context, guarded by a flag so it runs once.
 * The background drawable and its lazily built color filter are shared by onCreateGuarded,
 * applyBackgroundColorFilter and onDestroy.
 */
package atws.activity.login;

import android.app.Dialog;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import atws.activity.config.LoginOptionsActivity;
import atws.app.R;
import atws.shared.activity.login.LoginActLogic;
import atws.shared.activity.login.LoginView;
import atws.shared.persistent.AppConfig;
import atws.shared.util.AccessibilityHelper;
import atws.shared.util.BaseUIUtil;

import app.auth.token.AccessResultHandler;

import app.bridge.LoginSubscription;
import app.bridge.ConnectionClient;

import com.connection.auth2.LoadedTokenDataList;

import control.AllowedFeatures;
import control.ConnectionController;
import control.LoginTelemetryManager;

import host.LoginHost;

import text.StringUtils;

import app.root.UiHelper;

import utils.Logger2;

public abstract class LoginAbstractActivity<T extends LoginActLogic> extends BaseActivity implements LoginHost, LoginView {

    private EditText m_editUsername;
    private EditText m_editPassword;
    /**
     * Set only when windowBackground() returns a nonzero resource, and nulled in onDestroy; while
     * it is null, applyBackgroundColorFilter only logs a warning.
     */
    private Drawable m_backgroundDrawable;
    /**
     * Built on the first apply and reused for every later one until onDestroy drops it.
     */
    private ColorFilter m_backgroundFilter;
    /**
     * Stops cancelAutofillContextIfNeeded from cancelling twice when both onStop and onDestroy run
     * while the activity is finishing.
     */
    private boolean m_isAutofillContextCancelled;

    /**
     * Null until onCreateGuarded creates it, which is why resume, stop and dialog creation check
     * it first.
     */
    protected T m_logic;

    @Override
    public boolean allowShowNavMenu() {
        return false;
    }

    @Override
    public boolean allowSmsToLorvaViaAds() {
        return false;
    }

    @Override
    public boolean canShowNavigationCes() {
        return false;
    }

    @Override
    public boolean supportsAutofill() {
        return true;
    }
    
    @Override
    public int getThemeId() {
        return R.style.Theme_IBKR_Login;
    }

    public void initStatusBar() {
        tintStatusBar(BaseUIUtil.resolveColor(this, R.attr.colorPrimaryDark), false);
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        int windowBackgroundRes = windowBackground();

        // When a subclass returns 0, no background is set, m_backgroundDrawable stays null, and
        // the red filter can never be applied.
        if (windowBackgroundRes != 0) {
            m_backgroundDrawable = setWindowBackground(windowBackgroundRes);
        }

        setFullscreen();
        initStatusBar();
        setContentView(contentLayoutId());

        // Must come before initUsername below, which calls m_logic.isUsernameNotEmail.
        m_logic = provideLoginLogic();

        m_editUsername = (EditText) findViewById(R.id.edit_username);
        // Both filters run on each edit in array order: first the character filter, then
        // lowercasing.
        m_editUsername.setFilters(new InputFilter[] {new LoginActLogic.UsernameCharFilter(), new LoginActLogic.LowerCaseInputFilter()});

        m_editPassword = (EditText) findViewById(R.id.edit_password);
        // Pressing enter in the password field starts the login, the same as a login tap.
        BaseUIUtil.setEnterKeyListener(this, m_editPassword, this::startLogin);

        initUsername();

        // The login-options gesture goes on the login label when isImpactBuild holds and
        // isHsbcAndStartupPref does not; otherwise the full logo is inflated and the gesture goes
        // on its company name, or on the large logo when the layout has no name view.
        final View backdoorClickTarget;
        if (AllowedFeatures.isImpactBuild() && !AllowedFeatures.isHsbcAndStartupPref()) {
            backdoorClickTarget = contentView().findViewById(R.id.login_label);
        } else {
            View fsm = UiHelper.inflateFullLogo((ViewStub) contentView().findViewById(R.id.companyLogoStub));
            TextView companyName = fsm.findViewById(R.id.companyName);
            if (companyName != null) {
                // Debug builds show the brand from ConnectionController instead of the fixed name.
                companyName.setText(ConnectionController.isDebugBuild() ? ConnectionController.getMobileBrand() : "IBKR Mobile");
                backdoorClickTarget = companyName;
            } else {
                backdoorClickTarget = fsm.findViewById(R.id.largeLogo);
            }
        }
        LoginOptionsActivity.addBackdoorClickListener(backdoorClickTarget);

        setVersion("8.4.799" + BaseUIUtil.empty());
        // Records for login telemetry whether a screen reader was on when the screen was created.
        LoginTelemetryManager.getInstance().setScreenReaderOn(AccessibilityHelper.isScreenReaderEnabled(this));
    }

    /**
     * Subclasses override this to change the background; returning 0 turns the custom background
     * off.
     */
    public int windowBackground() {
        return R.drawable.login_welcome_screen;
    }

    @Override
    public void onDestroy() {
        m_backgroundDrawable = null;
        m_backgroundFilter = null;
        cancelAutofillContextIfNeeded();
        super.onDestroy();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        final LoginSubscription login = ConnectionClient.getInstance2().getLoginSubscription();

        login.showPendingMessage();
        
        // Once startup has completed, the password is cleared and the username reloaded from
        // config; the flag is then reset so this happens once per startup.
        if (login.isStartupDone()) {
            m_editPassword.setText("");
            initUsername();
            login.setStartupDone(false);
        }

        if (m_logic != null) {
            m_logic.onAttached();
        }
    }

    private void cancelAutofillContextIfNeeded() {
        // Cancels only while the activity is finishing, not on a plain stop such as going to the
        // background.
        if (!m_isAutofillContextCancelled && isFinishing()) {
            m_isAutofillContextCancelled = true;
            BaseUIUtil.cancelAutofill(getActivity());
        }
    }

    @Override
    public void onStop() {
        cancelAutofillContextIfNeeded();
        super.onStop();
        if (m_logic != null) {
            m_logic.onDetached();
        }
    }

    public void initUsername() {
        final String userName = AppConfig.instance.getUname();
        // The stored name is shown only if saving is on, the name is non-empty and the logic
        // judges it not to be an email; in every other case the field is cleared.
        final String shownUserName = AppConfig.instance.isSaveUsername() && StringUtils.isNotEmpty(userName) && m_logic.isUsernameNotEmail(userName) ?
                userName : "";
        m_editUsername.setText(shownUserName);
    }

    @Override
    public void setTheme(int r) {
        super.setTheme(r);
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    public abstract void setVersion(CharSequence version);

    public EditText editPassword() {
        return m_editPassword;
    }

    public EditText editUsername() {
        return m_editUsername;
    }

    @Override
    public void applyBackgroundColorFilter(boolean apply) {
        if (m_backgroundDrawable != null) {
            if (apply) {
                // Returns early if a filter is already set, so repeated calls keep the current
                // one; with apply false, the filter is cleared only when one exists.
                if (m_backgroundDrawable.getColorFilter() != null) {
                    return;
                }
                if (m_backgroundFilter == null) {
                    m_backgroundFilter = new PorterDuffColorFilter(getResources().getColor(R.color.rta_login_screen_red_semi_transparent), PorterDuff.Mode.SRC_OVER);
                }
                m_backgroundDrawable.setColorFilter(m_backgroundFilter);
            } else if (m_backgroundDrawable.getColorFilter() != null) {
                m_backgroundDrawable.clearColorFilter();
            }
        } else {
            Logger2.logWarning("applyBackgroundColorFilter(...) is called on Login screen, but Activity has been already stopped. It is strange.");
        }
    }

    @Override
    public FragmentActivity getFragmentActivity() {
        return this;
    }

    @Override
    public abstract boolean isFullAccessLogin();

    @Override
    public void showToast(int textResId, int duration) {
        Toast.makeText(this, textResId, duration).show();
    }

    @Override
    public void startLogin() {
        Logger2.logIt("Login clicked.", true);
        LoginTelemetryManager.getInstance().markLoginTapTime();
        // While an automatic login is pending, the tap is still logged and timed, but no paid
        // login starts.
        if (!m_logic.isAutoLoginPending()) {
            Logger2.logIt("Paid login started", true);
            // Passing null hands over no key-auth token data.
            onPaidLoginClick(null);

            // Keep the focus on one of the credential fields while login starts.
            if (!m_editUsername.hasFocus() && !m_editPassword.hasFocus()) {
                m_editUsername.requestFocus();
            }
        }
    }

    public abstract int contentLayoutId();

    public abstract T provideLoginLogic();

    @Override
    public abstract void onPaidLoginClick(LoadedTokenDataList keyAuthTokenData);

    public void validatePaidUserCredentials(AccessResultHandler accessResultHandler) {
        m_logic.validateUserCredentials(accessResultHandler);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // Id 126 is handled here; other ids go to the logic first and fall back to the base class
        // when the logic returns null or does not exist yet.
        if (id == 126) {
            return createSelectAuthDialog(args);
        }
        Dialog dialog = m_logic != null ? m_logic.createDialog(id, args) : null;
        return dialog != null ? dialog : super.onCreateDialog(id, args);
    }

    /**
     * Dialog 126 (LoginSubscription's LaunchAuthActivityState): the second factors that the backend offers (args'
     * "atws.auth.second_factor.list"); the choice goes to the login's token selection, a cancel cancels the login.
     */
    private Dialog createSelectAuthDialog(Bundle args) {
        return new atws.shared.activity.login.SelectAuthDialog(new atws.shared.activity.login.SelectAuthDialog.Listener() {
            @Override
            public void onOtherSelected() {
                // Other is sent through the same path as a chosen method, as TokenChoice.OTHER.
                onMethodSelected(tokens.TokenChoice.OTHER);
            }

            @Override
            public void onMethodSelected(tokens.TokenChoice selection) {
                com.connection.auth2.AuthProcessor processor = ConnectionClient.getInstance2().loginManager().authProcessor();
                // The selection is dropped when the current auth processor is not a token-select
                // processor.
                if (processor instanceof com.connection.auth2.TokenSelectAuthProcessor) {
                    ((com.connection.auth2.TokenSelectAuthProcessor) processor).selectToken(selection);
                }
            }

            @Override
            public android.content.Context context() {
                return LoginAbstractActivity.this;
            }

            @Override
            public void onCancel() {
                atws.shared.auth.AuthLogic.cancelAuthentication(false);
            }
        }, args);
    }

    /**
     * Empty hook; LoginActivity overrides it and also calls it after a login-request result.
     */
    public void onCreateGuardedInt(Bundle savedInstanceState) {
    }

}

/*
 * Drives the demo (read-only) login form: it decides whether the free-trial panel, demo buttons,
 * remember-me row, SSL switch, new-user label and DSA ads banner are shown, and keeps the password
 * field in step with the typed e-mail. The constructor finds the views, then initializeFields
 * wires soft-keyboard and layout listeners and calls updateButtonsState. That method refreshes the
 * background filter, remember-me row and demo buttons together. Edits to the username field reach
 * onEmailChanged through emailWatcher, which may call updateRememberMeVisibility and
 * updateNewUserLabelVisibility. The softmenuOpen flag is shared between the soft-keyboard
 * listeners and the delayed scroll runnable.
 */
package atws.shared.activity.login;

import build.BuildKeys;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;

import app.navigation.NavigationHub;

import atws.shared.activity.base.ConfigMigrationState;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.UserDemoMailConfirmation;
import atws.shared.auth.ADsaManager;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.MiscUrlStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.ui.SimpleTextWatcher;
import atws.shared.ui.component.SoftmenuAwareEditText;
import atws.shared.util.BaseUIUtil;

import com.connection.connect.ConnectionEntry;
import com.connection.connect.ConnectionType;

import control.AllowedFeatures;
import control.ConnectionController;
import control.LoginTelemetryManager;
import control.StatusCodeChecks;

import app.resources2.ResourceStrings;

import login.UserCredentialsForDemoEmail;

import resources.ColorRes;
import resources.DimenIds;
import resources.DrawableIds;
import resources.StringIds;
import resources.ViewIds;

import text.StringUtils;

import utils.Logger2;

/**
 * login.form panel for displaying demo(read-only mode) login
 */
public class DemoLoginPanel extends LoginActLogic {

    public final TextView messageText;

    public final View dsaAdsView;
    public final View dsaAdsCloseView;

    public final TextView newUserLabel;

    /**
     * Not final so the constructor can assign it after updateRememberMe. It must be set before
     * initializeFields, which registers a layout listener on it.
     */
    public ScrollView scrollView;
    public final CheckBox rememberMeCheckBox;

    public final View rememberMeLayout;

    public final ImageView logoImage;

    public final View headerView;

    public final Button demoLoginButton;
    public final View secondaryButton;

    /**
     * Set by either demo field's soft-keyboard callback and cleared by ScrollRunnable after one
     * scroll. The pending scroll therefore runs once per keyboard show, not on every layout pass.
     */
    public boolean softmenuOpen;
    /**
     * Becomes true the first time the remember-me row is made visible. From then on hiding it uses
     * INVISIBLE instead of GONE, so the row keeps its space.
     */
    public boolean rememberMeShown;

    public final LoginView activity2;

    public DemoLoginPanel(LoginView activity, int demoLoginButtonId, int secondaryButtonId) {
        // In debug builds the background colour argument is 0; other builds get the demo panel
        // colour.
        super(activity, StringIds.demo_login_title, ConnectionController.isDebugBuild() ? 0 : ColorRes.demo_panel_background);
        activity2 = activity;

        messageText = (TextView) activity.findViewById(ViewIds.dsa_ads_message);

        dsaAdsView = activity.findViewById(ViewIds.dsa_ads_container);
        // The ads banner starts hidden; only updateDsaAdsVisibility can make it visible.
        dsaAdsView.setVisibility(View.GONE);

        dsaAdsCloseView = activity.findViewById(ViewIds.dsa_ads_close);

        newUserLabel = (TextView) activity.findViewById(ViewIds.new_user_label);
        rememberMeCheckBox = (CheckBox) activity.findViewById(ViewIds.remember_me_checkbox);
        rememberMeLayout = activity.findViewById(ViewIds.remember_me_layout);
        logoImage = (ImageView) activity.findViewById(ViewIds.logo_image);
        headerView = activity.findViewById(ViewIds.header);

        demoLoginButton = (Button) activity.findViewById(demoLoginButtonId);
        secondaryButton = activity.findViewById(secondaryButtonId);

        View freeTrialPanel = activity.findViewById(ViewIds.free_trial_panel);
        // The free-trial panel appears only for a login that is not full access and when
        // canShowDemoLogin passes; otherwise it is removed from layout.
        if (!activity.isFullAccessLogin() && canShowDemoLogin()) {
            freeTrialPanel.setVisibility(View.VISIBLE);
            View freeTrialButton = freeTrialPanel.findViewById(ViewIds.free_trial_button);
            freeTrialButton.setOnClickListener(v -> onFreeTrialClick(v));
        } else {
            freeTrialPanel.setVisibility(View.GONE);
        }

        // Runs before initializeFields. It relies on usernameField and rememberMeLayout being
        // available at this point.
        updateRememberMe();

        scrollView = (ScrollView) activity2.findViewById(ViewIds.scroll_view);

        initializeFields(activity);

        // emailWatcher is an instance field initializer, so it has already run before this
        // constructor body and is non-null here.
        usernameField.addTextChangedListener(emailWatcher);
        // Fires the watcher once by hand so a prefilled username sets the password hint and
        // enabled state before the user types.
        emailWatcher.afterTextChanged(usernameField.getEditableText());

        // The logo is kept in layout (invisible rather than gone) when the icon is disallowed or
        // the build is a debug build.
        BaseUIUtil.setVisibleOrInvisible(logoImage, AppConfig.instance.isLiteProIconAllowed() && !ConnectionController.isDebugBuild());
        logoImage.setImageResource(BaseUIUtil.getViewTypeLabelRes(activity.getActivity()));
    }

    public static boolean canShowDemoLogin() {
        return canShowDemoLoginFor(AllowedFeatures.isCnBuildFlag(), ConnectionController.isDebugBuild());
    }

    /**
     * Debug builds never qualify. A CN build qualifies only while the connection is not
     * authorized. Any startup params from AppStartupParamsMgr also block it.
     */
    public static boolean canShowDemoLoginFor(boolean isCnBuild, boolean isDebugBuild) {
        return !isDebugBuild &&
                (!isCnBuild || !ConnectionController.getInstance().isAuthorizedFlag()) &&
                AppStartupParamsMgr.getStartupParams() == null;
    }

    public static boolean isDemoModeAvailable() {
        return isDemoModeAvailableFor(AllowedFeatures.isCnBuildFlag(), ConnectionController.isDebugBuild());
    }

    /**
     * CN builds are always excluded. A debug build qualifies only if BuildKeys.tertiaryKey is
     * non-empty; other builds always qualify.
     */
    public static boolean isDemoModeAvailableFor(boolean isCnBuild, boolean isDebugBuild) {
        return !isCnBuild && (!isDebugBuild || StringUtils.isNotEmpty(BuildKeys.tertiaryKey));
    }

    /**
     * The bundle carries the DemoLoginType constant's name() as a string under the demo login type
     * key, for the receiver to read back.
     */
    public static Bundle createDemoEmailArgs() {
        DemoLoginPopupDialog.DemoLoginType emailOnly = DemoLoginPopupDialog.DemoLoginType.EMAIL_ONLY;
        Bundle args = new Bundle();
        args.putString("atws.demo.user.email.login.type", emailOnly.name());
        return args;
    }

    /**
     * The length check runs on the trimmed value. "@" fails (length 1), while " a@ " trims to "a@"
     * (length 2) and passes.
     */
    public static boolean isValidDemoEmail(String value) {
        return StringUtils.isNotEmpty(value) && value.contains("@") && value.trim().length() > 1;
    }

    /**
     * Unlike isValidDemoEmail, this accepts null (returns false) and does not trim, so " @" passes
     * here.
     */
    public static boolean isEmailLike(String email) {
        return email != null && email.length() > 1 && email.contains("@");
    }

    @Override
    public void refreshChooserEnabled() {
        super.refreshChooserEnabled();
        if (ConnectionController.isDebugBuild()) {
            // Debug builds only: rootView is cast to TextView for the inverse text colour, then
            // given the chooser tint as its background tint.
            ColorStateList colors = BaseUIUtil.resolveColorStateList(rootView.getContext(), android.R.attr.textColorPrimaryInverse);
            ((TextView) rootView).setTextColor(colors);
            ColorStateList tintList = BaseUIUtil.resolveColorStateList(rootView.getContext(), DimenIds.chooser_tint);
            ViewCompat.setBackgroundTintList(rootView, tintList);
        }

        LorvaViaEntryPointFragment.setupCompoundDrawable(demoLoginButton, DrawableIds.demo_login_icon);
        // This method can run more than once; each call replaces the previous click listener
        // rather than adding another.
        demoLoginButton.setOnClickListener(v -> onDemoLoginClick(v));
    }

    @Override
    public boolean isAutoLoginPending() {
        // The keyboard is hidden, via the password field's window token, only when DemoLoginLogic
        // actually shows the demo login. The result says whether it did.
        UserCredentialsForDemoEmail fields = buildDemoCredentials();
        boolean shown = DemoLoginLogic.showDemoLoginIfNeeded(fields, activity2);
        if (shown) {
            BaseUIUtil.hideSoftInputFromBinder(activity2.getActivity(), passwordField.getWindowToken());
        }
        return shown;
    }

    @Override
    public void updateLoginButton(Button loginButton, boolean loginButtonEnabled) {
        super.updateLoginButton(loginButton, loginButtonEnabled);

        // Outside debug builds, an enabled button gets the primary text colour and a disabled one
        // the inverse colour, on top of the superclass styling.
        if (!ConnectionController.isDebugBuild()) {
            if (loginButtonEnabled) {
                loginButton.setTextColor(ColorStateList.valueOf(BaseUIUtil.resolveColor(loginButton.getContext(), android.R.attr.textColorPrimary)));
            } else {
                loginButton.setTextColor(ColorStateList.valueOf(BaseUIUtil.resolveColor(loginButton.getContext(), android.R.attr.textColorPrimaryInverse)));
            }
        }
    }

    public UserCredentialsForDemoEmail buildDemoCredentials() {
        String username = usernameField.getText().toString().trim();
        // The password is included only in password-demo mode, and the new-user label text only
        // while the label is visible; both are null otherwise, as is the last argument.
        String demoPassword = MiscUrlStorage.isPasswordDemo() ? passwordField.getText().toString().trim() : null;
        String newUserLabelText = isNewUserLabelVisible() ? getNewUserLabelText() : null;
        return new UserCredentialsForDemoEmail(username, demoPassword, newUserLabelText, null);
    }

    public boolean isNewUserLabelVisible() {
        return newUserLabel.getVisibility() == View.VISIBLE;
    }

    public String getNewUserLabelText() {
        return newUserLabel.getText().toString().trim();
    }

    public final void initializeFields(LoginView activity) {
        // For a full-access login the remember-me row is hidden and the SSL switch is set up.
        // Other logins leave the SSL layout untouched here.
        if (activity.isFullAccessLogin()) {
            activity.findViewById(ViewIds.remember_me_layout).setVisibility(View.GONE);
            setupSslSwitch();
        }

        refreshChooserEnabled();

        final SoftmenuAwareEditText demoEmailField = (SoftmenuAwareEditText) activity.findViewById(ViewIds.demo_email);
        final SoftmenuAwareEditText demoPasswordField = (SoftmenuAwareEditText) activity.findViewById(ViewIds.demo_password);
        demoEmailField.softmenuListener(new SoftmenuAwareEditText.SoftmenuListener() {
            @Override
            public void onSoftmenuShown() {
                softmenuOpen = true;
            }
        });
        demoPasswordField.softmenuListener(new SoftmenuAwareEditText.SoftmenuListener() {
            @Override
            public void onSoftmenuShown() {
                softmenuOpen = true;
            }
        });
        // ScrollLayoutListener always receives the e-mail field, so a keyboard opened from the
        // password field also scrolls toward the e-mail field.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ScrollLayoutListener(this, demoEmailField));
        updateButtonsState();
    }

    public final void showDemoWarningDialog() {
        // The intro flag is stored before the dialog opens, so the checkbox listener will not show
        // this warning again.
        AppConfig.instance.setRememberMeIntroDisplayed(true);
        activity2.showDialog(87, null);
    }

    public void updateRememberMe() {
        String username = usernameField.getText().toString();
        updateRememberMeVisibility(username);
    }

    /**
     * Full-access logins always hide the row. Otherwise it shows in two cases. The first is when
     * the text passes isValidDemoEmail and password-demo mode is on. The second is when
     * save-username is on, a paid login has happened and no read-write login is available. In
     * every other case it is hidden with notVisibleFlag. Example: no valid demo e-mail,
     * save-username on, paid logged, RW available → hidden.
     */
    public final void updateRememberMeVisibility(String emailText) {
        if (activity2.isFullAccessLogin()) {
            rememberMeLayout.setVisibility(View.GONE);
            return;
        }
        int notVisibleFlag = rememberMeShown ? View.INVISIBLE : View.GONE;
        boolean isDemoWithPasswordLogin = isValidDemoEmail(emailText) && MiscUrlStorage.isPasswordDemo();
        if (!isDemoWithPasswordLogin) {
            if (!AppConfig.instance.isSaveUsername() || !AppConfig.instance.isPaidWasLogged()) {
                rememberMeLayout.setVisibility(notVisibleFlag);
                return;
            } else if (isRwLoginAvailable()) {
                rememberMeLayout.setVisibility(notVisibleFlag);
                return;
            }
        }
        rememberMeLayout.setVisibility(View.VISIBLE);
        rememberMeShown = true;
        // The initial checkbox state comes from the stored-demo-password setting in the
        // demo-with-password case, and from the read-only-login setting otherwise.
        boolean checkedRememberMe = isDemoWithPasswordLogin ? AppConfig.instance.isStoreDemoPwd() : AppConfig.instance.isEnableReadOnlyLogin();
        rememberMeCheckBox.setChecked(checkedRememberMe);
        // Each call installs a fresh listener. Its branch re-evaluates isDemoLoginEnabled when
        // clicked, which also requires e-mail demo mode, instead of reusing the value computed
        // above.
        rememberMeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean rememberMeChecked = rememberMeCheckBox.isChecked();
                Logger2.log("Login Screen-user selected use 'Remember Me':" + rememberMeChecked, true);

                if (isDemoLoginEnabled()) {
                    AppConfig.instance.setStoreDemoPwd(rememberMeChecked);
                    // Re-running the e-mail handler lets a newly enabled remember-password setting
                    // fill in a saved password at once.
                    onEmailChanged(usernameField.getEditableText());
                } else {
                    AppConfig.instance.setEnableReadOnlyLogin(rememberMeChecked);
                    if (rememberMeChecked && !AppConfig.instance.isRememberMeIntroDisplayed()) {
                        showDemoWarningDialog();
                    }
                }
            }
        });
    }

    public void setupSslSwitch() {
        View layout = activity2.findViewById(ViewIds.ssl_layout);
        // The SSL layout may not be part of this view hierarchy; nothing is done then.
        if (layout == null)
            return;

        String key = new ConnectionEntry(ConnectionType.DEFAULT).getKey();

        // The switch is shown only when SSL display is forced or a language entry exists for the
        // default connection's key.
        if (!(AppConfig.instance.isForceShowSsl() || AppConfig.isLanguageAvailable(key))) {
            layout.setVisibility(View.GONE);
            return;
        }
        layout.setVisibility(View.VISIBLE);

        final SwitchCompat sslSwitch = (SwitchCompat) layout.findViewById(ViewIds.ssl_switch);
        sslSwitch.setChecked(AppConfig.instance.isSslAllowed(key));

        // The switch shows the stored SSL setting; it is editable only when the login is not full
        // access, and is disabled otherwise.
        if (!activity2.isFullAccessLogin()) {
            sslSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Logger2.log("user selected use SSL = " + isChecked, true);
                    AppConfig.instance.setUseSsl(isChecked);
                }
            });
        } else {
            sslSwitch.setEnabled(false);
        }
    }

    public final boolean hasValidDemoEmail() {
        // Always false when e-mail demo mode is off, whatever was typed.
        if (!MiscUrlStorage.isEmailDemo())
            return false;

        String emailText = usernameField.getText().toString();
        return isValidDemoEmail(emailText);
    }

    public final boolean isDemoLoginEnabled() {
        return hasValidDemoEmail() && MiscUrlStorage.isPasswordDemo();
    }

    public final boolean shouldApplyBackgroundFilter() {
        // True only when a read-write login is available and the paper-trading logon state is not
        // status zero.
        return (isRwLoginAvailable() && !StatusCodeChecks.isStatusZero(AppConfig.instance.getPaperTradingLogonState()));
    }

    public final void onFreeTrialClick(View v) {
        openHelp(v.getContext());
    }

    public final void onDemoLoginClick(View v) {
        showPaperTradingHint();
    }

    @Override
    public Dialog createDialog(int dialogCode, Bundle bundle) {
        // DemoLoginLogic gets the first chance to build the dialog; a null result falls back to
        // the superclass.
        DemoLoginPopupDialog dialog = DemoLoginLogic.createDialog(this.activity2.getActivity(), dialogCode, bundle);
        return dialog != null ? dialog : super.createDialog(dialogCode, bundle);
    }

    public void updateNewUserLabel() {
        String username = usernameField.getText().toString();
        updateNewUserLabelVisibility(username);
    }

    @Override
    public void onLoginClick(View view) {
        LoginTelemetryManager.getInstance().markLoginTapTime();
        activity2.startLogin();
    }

    public final void updateNewUserLabelVisibility(String username) {
        // The label is shown only for a username whose demo confirmation state is NEW; any other
        // state or unknown user hides it.
        UserDemoMailConfirmation.State state = NavigationHub.getLoginIntents().getAppState().getUserDemoState(username);
        boolean newUser = state == UserDemoMailConfirmation.State.NEW;
        newUserLabel.setVisibility(newUser ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttached() {
        updateBackgroundFilter();
    }

    public void prepareDemoDialog(int dialogCode, Dialog dialog, Bundle bundle) {
        DemoLoginLogic.updateDialog(dialogCode, dialog, bundle);
    }

    public final TextWatcher emailWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            onEmailChanged(s);
        }
    };

    /**
     * Scrolling to the top first makes getLocationInWindow report the field's unscrolled position,
     * so the computed offset is absolute.
     */
    public final void scrollFieldIntoView(SoftmenuAwareEditText field) {
        // reset view first
        scrollView.scrollTo(0, 0);

        // calculate offset for field
        int[] positions = new int[2];
        field.getLocationInWindow(positions);
        final int appBarHeight = 20;
        int actionBarHeight = appBarHeight;
        // A fixed allowance of 20 pixels is used. Example: field top at y=600 and height 48 gives
        // offset 600 - 48 - 20 = 532.
        int offset = positions[1] - field.getHeight() - actionBarHeight;
        scrollView.scrollTo(0, offset);
    }

    @Override
    public void updateButtonsState() {
        // After the superclass, the background filter, remember-me row and demo buttons are
        // recomputed in that order.
        super.updateButtonsState();
        updateBackgroundFilter();
        updateRememberMe();
        updateDemoButtonsVisibility();
    }

    public final void updateBackgroundFilter() {
        final boolean bgFilterNeeded = shouldApplyBackgroundFilter();
        activity2.applyBackgroundColorFilter(bgFilterNeeded);
    }

    public final class ScrollLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private final DemoLoginPanel panel;
        private final SoftmenuAwareEditText text;

        ScrollLayoutListener(DemoLoginPanel panel, SoftmenuAwareEditText text) {
            this.panel = panel;
            this.text = text;
        }

        @Override
        public void onGlobalLayout() {
            // Every layout pass posts a new runnable 150 ms later; only the first one to see
            // softmenuOpen set scrolls.
            panel.scrollView.postDelayed(new ScrollRunnable(this), 150);
        }
    }

    public static final class ScrollRunnable implements Runnable {
        private final ScrollLayoutListener scrollListener;

        ScrollRunnable(ScrollLayoutListener scrollListener) {
            this.scrollListener = scrollListener;
        }

        @Override
        public void run() {
            // Clearing the flag after scrolling keeps later layout passes from scrolling again
            // until the keyboard is shown anew.
            if (this.scrollListener.panel.softmenuOpen) {
                this.scrollListener.panel.scrollFieldIntoView(this.scrollListener.text);
                this.scrollListener.panel.softmenuOpen = false;
            }
        }
    }

    public void updateDsaAdsVisibility(final boolean createdFromScratch, Bundle savedInstanceState, final Intent intent) {
        // Without the message view the banner cannot be filled, so the method returns early.
        if (messageText == null) {
            return;
        }
        boolean lorvaViaFlag = intent.getBooleanExtra("atws.form.login.ro", false);
        // Shown only for an activity not created from scratch whose intent has the read-only login
        // flag. When the intent already says show.dsa.ads, ADsaManager is not asked again.
        if (createdFromScratch || !lorvaViaFlag) {
            dsaAdsView.setVisibility(View.GONE);
            return;
        } else if (!intent.getBooleanExtra("show.dsa.ads", false)) {
            // A restored activity without the extra stays hidden; only a fresh query may turn the
            // banner on.
            if (savedInstanceState != null) {
                dsaAdsView.setVisibility(View.GONE);
                return;
            }
            boolean showDSAAds = ADsaManager.shouldShowAds();
            // The answer is cached in the intent so later calls with the same intent reuse it.
            intent.putExtra("show.dsa.ads", showDSAAds);
            if (!showDSAAds) {
                dsaAdsView.setVisibility(View.GONE);
                return;
            }
        }
        // Closing hides the banner, clears the cached extra so it is not shown again for this
        // intent, and notifies ADsaManager.
        dsaAdsCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dsaAdsView.setVisibility(View.GONE);
                intent.putExtra("show.dsa.ads", false);
                ADsaManager.onAdsClosed();
            }
        });

        dsaAdsView.setVisibility(View.VISIBLE);
        // The message text is formatted with the literal string argument shown here.
        String msgText = ResourceStrings.format(StringIds.dsa_ads_message, "${keyApp}");
        messageText.setText(msgText);
    }

    public void showFreeTrialDialogIfNeeded() {
        // Shown at most once: the shown flag is stored before the dialog opens, and only when the
        // app is not a debug build, the login is not full access and only free utilities were
        // used.
        if (!activity2.isFullAccessLogin() &&
                !ConnectionController.isDebugBuild() &&
                !AppConfig.instance.isRegisterFreeTrialAccountDialogShown() &&
                ConfigMigrationState.isOnlyFreeUtilitiesUsed()) {
            AppConfig.instance.setRegisterFreeTrialAccountDialogShown(true);
            if (Logger2.isDebugEnabled())
                Logger2.debug("LoginActLogic: only free utilities has been used, showing Dialog asking to register for free trial account");
            activity2.getActivity().showDialog(100);
        }
    }

    public final void updateDemoButtonsVisibility() {
        // Both demo buttons follow canUseTradingMode together.
        final boolean canTrySystem = canUseTradingMode();
        demoLoginButton.setVisibility(canTrySystem ? View.VISIBLE : View.GONE);
        secondaryButton.setVisibility(canTrySystem ? View.VISIBLE : View.GONE);
    }

    public final void onEmailChanged(Editable s) {
        // Does nothing unless e-mail demo mode is on, so outside that mode the password field
        // keeps its state.
        if (!MiscUrlStorage.isEmailDemo()) {
            return;
        }

        String emailText = s.toString();
        emailText = StringUtils.notNull(emailText).trim();
        boolean isEmailFormat = isEmailLike(emailText);
        boolean isPasswordDemo = MiscUrlStorage.isPasswordDemo();
        boolean isDemoLogin = isEmailFormat && isPasswordDemo;
        // The password is disabled only when the text looks like an e-mail and password-demo mode
        // is off. Example: "a@b" with password-demo off → hint says not required, field cleared
        // and disabled.
        boolean passwordIsEnabled = !(isEmailFormat && !isDemoLogin);
        // A saved password is looked up for the trimmed e-mail only in password-demo mode with
        // password storing enabled, and is filled in only when non-empty.
        String savedPassword = isDemoLogin && AppConfig.instance.isStoreDemoPwd() ? SharedPersistentStorage.getInstance().getDemoValue(emailText) : null;
        String pwdHint = passwordIsEnabled ? ResourceStrings.getString(StringIds.password_hint) : ResourceStrings.getString(StringIds.password_not_required_hint);
        passwordField.setHint(pwdHint);
        passwordField.setEnabled(passwordIsEnabled);

        if (StringUtils.isNotEmpty(savedPassword))
            passwordField.setText(savedPassword);

        if (!passwordIsEnabled)
            passwordField.setText("");

        boolean demoWithPassword = isEmailLike(emailText) && MiscUrlStorage.isPasswordDemo();
        // Visibility is read before any update. The remember-me row is recomputed only when it
        // disagrees with the demo-with-password state, and the new-user label is refreshed in that
        // case or whenever demo-with-password holds.
        boolean visible = rememberMeCheckBox.getVisibility() == View.VISIBLE && rememberMeLayout.getVisibility() == View.VISIBLE;
        if (demoWithPassword != visible) {
            updateRememberMeVisibility(emailText);
        }
        if (demoWithPassword || demoWithPassword != visible) {
            updateNewUserLabelVisibility(emailText);
        }
    }
}

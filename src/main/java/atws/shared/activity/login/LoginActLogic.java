/*
 * Drives a login screen shown through a LoginView. The constructor binds the username, password,
 * login button and reset-password views, and a subclass supplies onLoginClick.
 * validateUserCredentials and submitCredentials read and check the fields, then hand an
 * AccessResultHandler to the BaseClient token flow. The chooserEnabled and fullAccessLogin fields
 * decide the button label and tint, whether the panel is visible, and which access checks pass.
 * Static helpers cover intent-driven auto-login, per-user second-factor token choices kept as one
 * encoded AppConfig string, building token credentials, username input filters, and the dialogs
 * this screen creates by numeric id.
 */
package atws.shared.activity.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.BaseClient;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.MiscUrlStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.ui.component.HelpLauncher;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.FaqUtils;
import atws.shared.util.LinksUtils;

import app.alerts2.Dialogs;

import app.auth.token.AccessResultHandler;
import auth.DhAuthCode;
import app.auth.token.StoredTokenAccessor;

import app.navigation.NavigationHub;

import app.startup.LoginIntentHelper;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.TokenHashCalculator;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.fix.FixUtils;

import control.AllowedFeatures;
import control.ConnectionController;

import ui.dialog.ConfirmDialog;

import tokens.TokenChoice;

import login.LoginProcessor;
import login.UserCredentials;

import app.resources2.ResourceStrings;

import strings.IndexedStringBuilder;

import resources.DimenIds;
import resources.StringIds;
import resources.ViewIds;

import text.BigNumber;
import text.StringUtils;

import utils.AesHmacCrypto;
import utils.Logger2;
import utils.StringCodec;

import strings.AppStrings;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class LoginActLogic {
    /**
     * Login panel that updateButtonsState shows or hides according to isRwLoginAvailable.
     */
    public final View rootView;
    public EditText usernameField, passwordField;
    public final Button loginButton;
    /**
     * String resource for the button label in full-access mode; read-only mode uses the
     * read_only_login string instead.
     */
    public final int buttonTextResId;
    public final View reset_password_view;
    /**
     * Color state list resource for the full-access button tint; zero makes updateLoginButton
     * leave the tint alone in either mode.
     */
    public final int buttonTintFlag;
    public final LoginView activity;
    /**
     * Cached chooser state, set by setChooserEnabled or refreshChooserEnabled; it gates
     * isRwLoginAvailable, the access checks and whether submitCredentials allows a PIN.
     */
    public boolean chooserEnabled;
    /**
     * Set in the constructor to isChooserEnabledFor(the view's full-access flag), so it is true
     * only for a non-full-access screen whose startup mode allows the chooser.
     */
    public boolean fullAccessLogin;
    public Bundle savedState;
    /**
     * Time of the last requested automatic login in System.currentTimeMillis units;
     * autoLoginFromIntent treats a value under 200 ms old as a demo auto-login request and then
     * resets it to 0.
     */
    public static long lastAutoLoginTime;
    /**
     * True only when the starting intent carries the auto-approval relogin extra set to true;
     * false when there is no activity or no intent.
     */
    public final boolean autoApprovalRelogin;
    /**
     * Set by init and stays false until init runs.
     */
    private boolean relogin;

    public LoginActLogic(LoginView loginView, int buttonTextResId, int buttonTintFlag) {
        activity = loginView;
        rootView = loginView.findViewById(ViewIds.rw_login_panel);
        usernameField = (EditText) loginView.findViewById(ViewIds.username);
        passwordField = (EditText) loginView.findViewById(ViewIds.password);
        loginButton = (Button) loginView.findViewById(ViewIds.login_button);
        this.buttonTextResId = buttonTextResId;
        this.buttonTintFlag = buttonTintFlag;

        loginButton.setOnClickListener(this::onLoginClick);
        boolean _fullAccessLogin = loginView.isFullAccessLogin();
        boolean isImpactBuild = AllowedFeatures.isImpactBuild();
        reset_password_view = loginView.findViewById(ViewIds.reset_password);
        // Full-access screens never offer password reset; impact builds remove the view from
        // layout with GONE, other builds keep its space with INVISIBLE.
        if (_fullAccessLogin) {
            reset_password_view.setVisibility(isImpactBuild ? View.GONE : View.INVISIBLE);
        } else {
            // The reset link is shown only when a reset URL is stored; the click lambda captures
            // this value, so a URL stored later does not reach this screen.
            String resetUrl = SharedPersistentStorage.getInstance().getMiscUrlsExtra();
            if (StringUtils.isNotEmpty(resetUrl)) {
                reset_password_view.setVisibility(View.VISIBLE);
                reset_password_view.setOnClickListener(view -> openResetPassword(resetUrl, view));
            } else {
                // hide forgot password button & output note in the log..
                reset_password_view.setVisibility(isImpactBuild ? View.GONE : View.INVISIBLE);
                Logger2.logWarning("Reset password url is not available at Login screen.");
            }
        }
        fullAccessLogin = isChooserEnabledFor(_fullAccessLogin);

        Activity fragmentActivity = loginView.getFragmentActivity();
        autoApprovalRelogin = fragmentActivity != null &&
                fragmentActivity.getIntent() != null &&
                fragmentActivity.getIntent().getBooleanExtra("atws.app.auto.approval.relogin", false);
    }

    public boolean isAutoApprovalRelogin() {
        return autoApprovalRelogin;
    }

    /** Read when the screen is created: a session is already held, so the login is a relogin of that user. */
    public void init() {
        BaseClient client = BaseClient.instance();
        relogin = client != null && client.getTokenManager() != null;
    }

    public boolean isRelogin() {
        return relogin;
    }

    /**
     * Confirm dialog with id 199 warning that the default keyboard is not a system app, and
     * offering to open input-method settings. The static dialogShown flag is set when the dialog
     * starts and nothing in this class resets it, so showSoftKbAlert shows it at most once per
     * process.
     */
    public static class SoftKbAlertDialog extends ConfirmDialog {

        public final String inputMethodId;
        public static boolean dialogShown;

        public SoftKbAlertDialog(Activity activity, String inputMethodId) {
            // Id 199 must match the createDialog case that builds this dialog and the id passed to
            // showDialog.
            super(activity, 199);
            this.inputMethodId = inputMethodId;
        }

        public static SoftKbAlertDialog createSoftKbAlert(Activity activity, Bundle args) {
            // Reads the IME id that createArguments stored under the same key.
            String localInputMethodId = args.getString(TPartySoftKbAlertDialog_inputMethodId);
            SoftKbAlertDialog softKbAlertDialog = new SoftKbAlertDialog(activity, localInputMethodId);
            softKbAlertDialog.setTitle(StringIds.soft_kb_alert_title);
            softKbAlertDialog.setMessageRes(StringIds.soft_kb_alert_message);
            // OK only dismisses; the positive button is the one that opens settings.
            softKbAlertDialog.setNegativeButton(ResourceStrings.getString(StringIds.ok), null);
            softKbAlertDialog.setPositiveButton(ResourceStrings.getString(StringIds.open_settings),
                    () -> softKbAlertDialog.openInputMethodSettings());
            return softKbAlertDialog;
        }

        public final void openInputMethodSettings() {
            Activity ownerActivity = getOwnerActivity();
            if (ownerActivity != null) {
                Intent intent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
                // Starts settings only when some activity resolves the intent, so a device without
                // that screen gets no ActivityNotFoundException.
                if (intent.resolveActivity(ownerActivity.getPackageManager()) != null) {
                    ownerActivity.startActivity(intent);
                }
            }
        }

        private static final String TPartySoftKbAlertDialog_inputMethodId = "TPartySoftKbAlertDialog.inputMethodId";

        public static Bundle createArguments(String inputMethodId) {
            Bundle res = new Bundle();
            res.putString(TPartySoftKbAlertDialog_inputMethodId, inputMethodId);
            return res;
        }

        @Override
        public void onStart() {
            super.onStart();
            dialogShown = true;
        }

        public static void showSoftKbAlert(Activity activity, String inputMethodId) {
            // Goes through the activity's managed dialogs with id 199 and the IME id packed as
            // arguments.
            if (!dialogShown) {
                activity.showDialog(199, createArguments(inputMethodId));
            }
        }

        @Override
        public String getIdText() {
            // Appends the IME id so the id text differs per keyboard.
            return super.getIdText() + inputMethodId;
        }
    }

    /**
     * Full access uses buttonTextResId as the label and, when buttonTintFlag is non-zero, that
     * color state list. Otherwise the read-only label is used with a read-only tint chosen by
     * build type. With buttonTintFlag 0 the background tint is not touched in either mode.
     */
    public void updateLoginButton(Button button, boolean isFullAccessLogin) {
        boolean isImpactBuild = AllowedFeatures.isImpactBuild();
        int text;
        ColorStateList csl = null;
        if (isFullAccessLogin) {
            text = buttonTextResId;
            if (buttonTintFlag != 0) {
                csl = ResourcesCompat.getColorStateList(button.getResources(), buttonTintFlag, button.getContext().getTheme());
            }
        } else {
            text = StringIds.read_only_login;
            int colorResId = 0;
            if (buttonTintFlag != 0) {
                if (isImpactBuild) {
                    colorResId = DimenIds.impact_read_only_button_tint;
                } else {
                    colorResId = DimenIds.read_only_button_tint;
                }
                csl = BaseUIUtil.resolveColorStateList(button.getContext(), colorResId);
            }
        }
        button.setText(text);
        if (buttonTintFlag != 0) {
            ViewCompat.setBackgroundTintList(button, csl);
        }
    }

    /**
     * Validates user credentials or user token; if no login is given, the first loaded token supplies the user name.
     */
    public void validateUserCredentials(final AccessResultHandler handler) {
        // Wraps the caller's handler and submits with hasNormalLogin false; the wrapper fills in a
        // missing user name before forwarding.
        submitCredentials(new AccessResultHandler(handler) {
            @Override
            public void handleResult(UserCredentials access) {
                if (UserCredentials.isNullOrEmpty(access)) {
                    return;
                }
                // A blank login means the fields were not read, so the user name comes from the
                // primary loaded token; with no token the request is cancelled.
                if (StringUtils.isEmpty(access.getLogin())) {
                    // username and password are empty, so this could be a token login
                    LoadedTokenData firstToken = access.getLoadedTokenDataList() == null ? null : access.getLoadedTokenDataList().getPrimaryToken();
                    if (firstToken == null) {
                        handler.cancel();
                        return;
                    }
                    access = new UserCredentials(firstToken.getUserName(),
                            access.getPassword(), access.getLoadedTokenDataList(), access.isPaperTrading());
                }
                // The stored second-factor choices are read here only for a debug log when the
                // authentication override is active; they do not change the credentials.
                Map<String, TokenChoice> tokens = readUserTokens();
                if (!StringUtils.isEmpty(tokens) && AuthenticationHandler.isOverrideActive()) {
                    Logger2.logDebug(String.format("LoginActLogic.validateUserCredentials: has read last 2-nd Auth tokens '%s'", tokens));
                }
                handler.handleResult(access);
            }
        }, false);
    }

    /**
     * Validates the entered user credentials and passes them on in the handler.
     */
    public void submitCredentials(AccessResultHandler handler, boolean hasNormalLogin) {
        // When the handler already carries tokens the text fields are neither read nor checked:
        // userId stays null and sessionId stays empty.
        boolean hasTokens = !StringUtils.isEmpty(handler.getTokens());
        String userId = null;
        String sessionId = "";
        if (!hasTokens) {
            userId = usernameField.getText().toString().trim();
            sessionId = passwordField.getText().toString().trim();
        }
        boolean isUserEmpty = StringUtils.isEmpty(userId);
        boolean isPwdEmpty = StringUtils.isEmpty(sessionId);
        // Only the first empty field is reported, and the username wins: with both empty, the
        // username field gets focus and the username_empty toast is shown.
        if (!hasTokens && (isUserEmpty || isPwdEmpty)) {
            Logger2.logWarning("Credentials are empty!");
            if (isUserEmpty) {
                usernameField.requestFocus();
                Toast.makeText(activity.getActivity(), StringIds.username_empty, Toast.LENGTH_SHORT).show();
            } else if (isPwdEmpty) {
                passwordField.requestFocus();
                Toast.makeText(activity.getActivity(), StringIds.password_empty, Toast.LENGTH_SHORT).show();
            }
            handler.cancel();
            return;
        }
        // Hides the keyboard before the token request starts.
        BaseUIUtil.hideSoftInputFromBinder(activity.getActivity(), passwordField.getWindowToken());
        handler.setUserId(userId);
        handler.setSessionId(sessionId);
        // A PIN is allowed only while the login-mode chooser is enabled.
        handler.setPinAllowed(isChooserEnabled());
        BaseClient.getInstance().handleTokenResponse(handler);
    }

    public Tooltip createPaperLiveTooltip(Runnable dismissAction) {
        Tooltip tooltip = TooltipFactory.getInstance().create(activity.getActivity(), TooltipType.LOGIN_PAPER_LIVE,
                Gravity.TOP | Gravity.END);
        // The factory may return null; the dismiss action is attached only to a real tooltip and
        // the caller then receives null.
        if (tooltip != null) {
            tooltip.setDismissAction(dismissAction);
        }
        return tooltip;
    }

    public void showTooltip(Tooltip tooltip) {
        LoginView loginView = activity;
        // Anchors the tooltip at the view with id tooltip_anchor.
        loginView.showTooltip(tooltip, loginView.findViewById(ViewIds.tooltip_anchor));
    }

    public boolean isLoginModeChooserAllowed() {
        return isChooserEnabledFor(activity.isFullAccessLogin());
    }

    /**
     * Full-access screens get false. Otherwise the chooser is on unless the startup mode
     * customizes the login screen, in which case that mode's own chooser flag decides.
     */
    public boolean isChooserEnabledFor(boolean isFullAccessLogin) {
        if (!isFullAccessLogin) {
            // Anonymous login chooser is enabled by default..
            AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
            if (startupMode != null && startupMode.customizeLoginScreen()) {
                return startupMode.loginModeChooserEnabled();
            }

            return true;
        } else {
            return false;
        }

    }

    /**
     * Return true if session is running or if the chooser is enabled
     */
    public boolean isRwLoginAvailable() {
        // Precedence groups this as (logged in and server events running) or chooserEnabled, so
        // either an active session or an enabled chooser is enough.
        return BaseClient.getInstance().isLoggedIn() && ConnectionController.getInstance().getServerEventsInstance().isRunning() ||
                chooserEnabled;
    }

    public abstract void onLoginClick(View v);

    /**
     * Looks up the default input method among the enabled ones; if its app lacks FLAG_SYSTEM, the
     * keyboard alert is shown. When the default id matches no enabled method nothing happens.
     */
    public void checkSoftKeyboard() {
        FragmentActivity fragment = activity.getFragmentActivity();
        InputMethodManager inManager = (InputMethodManager) fragment.getSystemService(Context.INPUT_METHOD_SERVICE);
        List<InputMethodInfo> inputMethodList = inManager.getEnabledInputMethodList();
        String defaultIME = Settings.Secure.getString(fragment.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        for (InputMethodInfo input : inputMethodList) {
            if (input.getId().equals(defaultIME)) {
                if ((input.getServiceInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    SoftKbAlertDialog.showSoftKbAlert(fragment, defaultIME);
                }
                // Only one entry can carry the default id, so the loop stops at the first match.
                break;
            }
        }
    }

    /* Lets subclasses decide whether login should be performed automatically */
    public boolean isAutoLoginPending() {
        return false;
    }

    public static void setAutoLoginTime(long time) {
        lastAutoLoginTime = time;
    }

    public void updateButtonsState() {
        // Panel visibility and button mode come from the same value, so a hidden panel always gets
        // the read-only label and tint.
        boolean visible = isRwLoginAvailable();
        BaseUIUtil.setVisibleOrInvisible(rootView, visible);
        updateLoginButton(loginButton, visible);
    }

    public void openHelp(Context ctx) {
        HelpLauncher.open(ctx, "helpkey://auto_help.html");
    }

    public void showPaperTradingHint() {
        FaqUtils.openFaq(
                AllowedFeatures.isImpactBuild() ? "impact_paper_trading" : "mobile_paper_trading",
                ResourceStrings.getString(StringIds.paper_trading)
        );
    }

    public boolean isChooserEnabled() {
        return chooserEnabled;
    }

    public void setChooserEnabled(boolean visible) {
        // Stores the flag in the login-flow chooser settings as well as in this object, then
        // redraws the panel and button.
        chooserEnabled = visible;
        NavigationHub.getLoginIntents().getLoginFlow().getChooserSettings().setEnabled(visible);
        updateButtonsState();
    }

    public void refreshChooserEnabled() {
        // customizeLoginScreen is ignored here
        AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
        // Enabled only when the startup mode is absent or allows the chooser, and the client's
        // login-flow chooser settings are also enabled.
        chooserEnabled = (startupMode == null || startupMode.loginModeChooserEnabled()) &&
                BaseClient.getInstance().getLoginFlow().getChooserSettings().isEnabled();
    }

    public boolean isWriteAccessEnabled() {
        // Write access and read-only access both need fullAccessLogin, and the chooser flag splits
        // them: fullAccessLogin true with the chooser off gives read-only access.
        return fullAccessLogin && isChooserEnabled();
    }

    public boolean canUseTradingMode() {
        // Adds the FaqUtils client filter, tested with null, on top of the write-access condition.
        return fullAccessLogin && isChooserEnabled() && FaqUtils.clientAmFilter.test(null);
    }

    public boolean isReadOnlyAccess() {
        return fullAccessLogin && !isChooserEnabled();
    }

    public static void openResetPassword(String resetPasswordUrl, View view) {
        // Starts the reset flow through the client's startLoginWithFlag with the stored URL and
        // false.
        BaseClient.getInstance().startLoginWithFlag(resetPasswordUrl, false);
    }

    /**
     * Acts only for a full-access screen created fresh (no saved state) while startup params are
     * not yet handled. Branches are tried in order: paid auto-login with credentials, token and a
     * known token type; paid auto-login with a stored token; a demo intent or a recent auto-login
     * time; a Zenith token type with a valid auth code. Returns true when a branch started a
     * login, otherwise false.
     */
    public static boolean autoLoginFromIntent(Bundle savedInstanceState, boolean isFullAccess, Intent intent) {
        boolean answer;
        if (isFullAccess && savedInstanceState == null && !AppStartupParamsMgr.isHandled()) {
            StoredTokenAccessor tokenAccessor = BaseClient.getInstance().getLoginSteps();
            Bundle extra = intent != null ? intent.getExtras() : null;
            boolean paidAutoLogin = extra != null &&
                    StringUtils.isEqual(extra.getBoolean("atws.paid.auto.login"), Boolean.TRUE);

            String credentials = extra != null ? extra.getString("atws.paid.auto.login.credentials") : null;
            String token = extra != null ? extra.getString("atws.paid.auto.login.token") : null;
            // getLong returns 0 for a missing key, so this is null only when there are no extras,
            // and the token type is then null too.
            Long _xyzMaskedFlag = extra != null ? extra.getLong("atws.paid.auto.login.token.type.flag") : null;

            XYZSessionTokenType xyzTokenType = _xyzMaskedFlag != null ? XYZSessionTokenType.byXyzMaskId(_xyzMaskedFlag) : null;
            if (paidAutoLogin && StringUtils.isNotEmpty(credentials) && StringUtils.isNotEmpty(token) && (xyzTokenType != null)) {
                final boolean isPaperTrading = AppConfig.INSTANCE.isPaperTrading();
                // Builds token credentials with an empty password from the intent's user name and
                // hex token string.
                UserCredentials userCredentials = buildLoginRequest(credentials, token, xyzTokenType, isPaperTrading);
                Logger2.logInfo(String.format("Auto-login after free trial registration -> RW access for %s",
                        IndexedStringBuilder.mask(StringCodec.normalize(credentials))), true);
                NavigationHub.onLogin(userCredentials);
            } else if (paidAutoLogin && tokenAccessor.hasStoredToken()) {
                String username = AppConfig.INSTANCE.getUname();
                // Rebuilds credentials for the saved user name from the stored tokens, again with
                // an empty password.
                LoadedTokenDataList tokens = new LoadedTokenDataList(BaseClient.getInstance().readStoredTokens());
                final UserCredentials userCredentials = new UserCredentials(username, "", tokens,
                        AppConfig.INSTANCE.isPaperTrading());

                Logger2.logInfo(String.format("Restoring RW access for %s", IndexedStringBuilder.mask(username)), true);
                NavigationHub.onLogin(userCredentials);
            } else if (LoginIntentHelper.hasDemoIntent(intent) ||
                    (System.currentTimeMillis() - lastAutoLoginTime < 200L)) {
                Logger2.logInfo("DEMO auto login " + IndexedStringBuilder.mask(AppConfig.INSTANCE.getUname()), true);
                NavigationHub.getLoginIntents().getLoginFlow().loginWith(UserCredentials.EDEMO);
                setAutoLoginTime(0);
            } else if (StringUtils.isEqual(xyzTokenType, XYZSessionTokenType.ZENITH_KEY)) {
                final String keyName = "atws.paid.auto.login.dh.auth_code";
                DhAuthCode authCode = extra.containsKey(keyName) ? (DhAuthCode) extra.getSerializable(keyName) : null;
                if (authCode == null || !authCode.isValid()) {
                    return false;
                }
                NavigationHub.getLoginIntents().getLoginFlow().startZenithRestAuth(authCode);
                Logger2.logInfo("BaseLoginActLogic-> Zenith REST auth started", true);
            } else {
                return false;
            }
            answer = true;
        } else {
            answer = false;
        }
        return answer;
    }

    public static void logNetworkInfo(Context context) {
        NetworkInfo info = StringUtils.getNetworkInfo(context);
        // Logs either the network info or a note that none is available.
        Logger2.logInfo(String.format("NetworkInfo %s", info != null ? "=" + info.toString() : " is NOT available"), true);
    }

    /**
     * Lower-cases typed or pasted text. Returning null tells Android to keep the source unchanged,
     * which happens when the range holds no upper-case char; inserting "AbC" returns "abc".
     */
    public static class LowerCaseInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; i++) {
                if (Character.isUpperCase(source.charAt(i))) {
                    // Only the start..end slice is copied, so the replacement covers exactly the
                    // inserted text.
                    char[] filteredChars = new char[end - start];
                    TextUtils.getChars(source, start, end, filteredChars, 0);
                    String filtered = new String(filteredChars).toLowerCase();

                    // spans of the source are preserved
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(filtered);
                        TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
                        return sp;
                    } else {
                        return filtered;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Checks each char separately. With isMaxUser63 true the expression reduces to
     * isPrintableChar(c); with it false it reduces to isValidUserName of the one-char string.
     */
    public static class UsernameCharFilter extends LoginFilter.UsernameFilterGeneric {
        @Override
        public boolean isAllowed(char c) {
            boolean isMaxUser63 = MiscUrlStorage.isEmailDemo() || MiscUrlStorage.isMaxUser63();
            return (isMaxUser63 || UserCredentials.isValidUserName(String.valueOf(c))) &&
                    (!isMaxUser63 || UserCredentials.isPrintableChar(c));
        }
    }

    /**
     * Does nothing for an empty id or an id with no stored choice; otherwise rewrites the whole
     * stored string without that user.
     */
    public static void removeUserToken(String userId) {
        if (StringUtils.isEmpty(userId)) {
            return;
        }
        Map<String, TokenChoice> userTokens = readUserTokens();
        if (StringUtils.isEmpty(userTokens) || !userTokens.containsKey(userId)) {
            return;
        }
        userTokens.remove(userId);
        saveUserTokens(userTokens);
    }

    /**
     * Parses the second-factor setting: records split by the record separator, each holding an
     * encoded user name and an encoded TokenChoice split by the field separator. Bad records are
     * logged and skipped, never fatal, and an unset setting yields an empty map, never null.
     */
    public static Map<String, TokenChoice> readUserTokens() {
        Map<String, TokenChoice> userChoices = new HashMap<>();
        String str = AppConfig.INSTANCE.get2ndFactor();
        if (StringUtils.isEmpty(str)) {
            return userChoices;
        }
        String[] array = str.split(FixUtils.RECORD_SEPARATOR);
        for (String singleTokenAuth : array) {
            String[] singleTokenArray = singleTokenAuth.split(FixUtils.FIELD_SEPARATOR);
            // Missing fields become null, so the emptiness check below rejects the record.
            String serUser = singleTokenArray.length > 0 ? singleTokenArray[0] : null;
            String singleUserToken = singleTokenArray.length > 1 ? singleTokenArray[1] : null;
            if (StringUtils.isNotEmpty(serUser) && StringUtils.isNotEmpty(singleUserToken)) {
                TokenChoice tc;
                try {
                    // A record whose token fails to parse is logged and skipped.
                    tc = TokenChoice.parse(singleUserToken, LoginProcessor.getServerVersionMap());
                } catch (Exception e) {
                    Logger2.logError("LoginActLogic.readUserTokensFromConfig", e);
                    continue;
                }
                // Entries equal to TokenChoice.EMPTY are skipped with a warning.
                if (!StringUtils.isEqual(TokenChoice.EMPTY, tc)) {
                    String userName = null;
                    try {
                        // Undoes the save side: Base64 decode, then StringCodec.transformBytes; a
                        // failure leaves userName null and the record is dropped.
                        byte[] decodedBytes = AesHmacCrypto.decodeBase64Utf8(serUser).getBytes("UTF-8");
                        userName = new String(StringCodec.transformBytes(decodedBytes));
                    } catch (Exception e) {
                        Logger2.logError("LoginActLogic.readUserTokensFromConfig", e);
                    }
                    if (StringUtils.isNotEmpty(userName)) {
                        // A later record for the same decoded user replaces an earlier one.
                        userChoices.put(userName, tc);
                    }
                } else {
                    Logger2.logWarning(String.format("LoginActLogic.readUserTokensFromConfig: ignoring empty token '%s(%s)'", tc, singleTokenAuth));
                }
            } else {
                Logger2.logWarning(String.format("LoginActLogic.readUserTokensFromConfig : failed to read from '%s'", singleTokenAuth));
            }
        }
        return userChoices;
    }

    /**
     * Writes the map in the format readUserTokens parses: per user, transformBytes then Base64 of
     * the name, the field separator, the TokenChoice encoding and the record separator. A null or
     * empty map stores an empty string, which clears every choice.
     */
    public static void saveUserTokens(Map<String, TokenChoice> userChoices) {
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isEmpty(userChoices)) {
            for (String serUser : userChoices.keySet()) {
                try {
                    byte[] obscureBytes = StringCodec.transformBytes(serUser.getBytes());
                    sb.append(new String(AesHmacCrypto.base64Encode(obscureBytes), "UTF-8"));
                    sb.append(FixUtils.FIELD_SEPARATOR);
                } catch (Exception e) {
                    Logger2.logException(e);
                }
                TokenChoice tc = userChoices.get(serUser);
                // A null choice still writes the user and both separators; String.split drops the
                // trailing empty field, so readUserTokens skips that record.
                if (tc != null) {
                    sb.append(tc.encode());
                }
                sb.append(FixUtils.RECORD_SEPARATOR);
            }
        }
        AppConfig.INSTANCE.set2ndFactor(sb.toString());
    }

    public static UserCredentials buildLoginRequest(final String credentials, final String token,
                                                    final XYZSessionTokenType xyzType, final boolean isPaperTrading) {
        return buildLoginRequestWithToken(credentials, token, xyzType, isPaperTrading, null);
    }

    /**
     * Turns a user name and hex token string into credentials holding one loaded token and an
     * empty password; token "1f" becomes a BigNumber of 31 whose bytes and hash fill the token
     * data. dynUsername may be null, as buildLoginRequest passes.
     */
    public static UserCredentials buildLoginRequestWithToken(final String credentials, final String token,
                                                             final XYZSessionTokenType xyzType, final boolean isPaperTrading,
                                                             final String dynUsername) {
        String userName = StringCodec.normalize(credentials);
        String tokenStr = StringCodec.normalize(token);
        BigNumber bn = new BigNumber(tokenStr, 16);
        LoadedTokenData loadedTokenData = new LoadedTokenData(userName,
                new TokenByteData(bn.toBytes(), TokenByteData.ENCRYPTION.PC_READY),
                xyzType,
                0L, 16L,
                TokenHashCalculator.calculate(bn),
                dynUsername);

        LoadedTokenDataList tokens = new LoadedTokenDataList(loadedTokenData);
        return new UserCredentials(userName, "", tokens, isPaperTrading);
    }

    /**
     * Empty input counts as not an email; otherwise any '@' marks it as one, so "a@b" returns
     * false.
     */
    public boolean isUsernameNotEmail(CharSequence string) {
        if (StringUtils.isEmpty(string)) return true;
        return !string.toString().contains("@");
    }

    /**
     * Empty attach and detach hooks for subclasses.
     */
    public void onAttached() {
    }

    public void onDetached() {
    }

    public Bundle getSavedState() {
        return savedState;
    }

    public void setSavedState(Bundle savedState) {
        this.savedState = savedState;
    }

    /**
     * Builds this screen's dialogs by numeric id: 199 the soft-keyboard alert (IME id read from
     * args), 100 a dialog whose OK opens sign-up, 87 a simple retry message, 68 the login message;
     * any other id gives null.
     */
    public Dialog createDialog(int id, Bundle args) {
        switch (id) {
            case 199:
                return SoftKbAlertDialog.createSoftKbAlert(activity.getFragmentActivity(), args);
            case 100:
                Runnable okAction = new Runnable() {
                    @Override
                    public void run() {
                        LinksUtils.openSignupUrl();
                    }
                };
                return Dialogs.createTwsDialog(activity.getActivity(), okAction, id);
            case 87:
                // Resolves the ${mobileTws} placeholder in the retry text before the dialog is
                // built.
                String mobileTwpMsg = AppStrings.replacePlaceholder(
                        AppStrings.getString(AppStrings.RETRY_MESSAGE), "${mobileTws}");
                return BaseUIUtil.createSimpleDialog(activity.getActivity(), mobileTwpMsg, null);
            case 68:
                return BaseUIUtil.createDialogFromRes(activity.getActivity(), StringIds.login_dialog_message, null);
            default:
                return null;
        }
    }

}

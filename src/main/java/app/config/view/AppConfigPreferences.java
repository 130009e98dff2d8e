/*
 * Drives an app settings screen: each bind method looks up one preference on the SettingsHost by
 * key, seeds it from AppConfig or the connection state, and attaches a listener, and a binder
 * whose preference is absent does nothing. Several changes are sent as ConfigParams through
 * ConfigDispatcher together with a setup object from this package whose apply brings the
 * preference back in line with AppConfig. The express login switch is handled apart: its toggle
 * listener only opens one of three confirm dialogs, which setupLoginDialogs must create first, and
 * refreshExpressLoginPref redraws it from the read-only access state. Static helpers cover theme,
 * e-mail and legacy menu changes.
 */
package app.config.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Html;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import atws.activity.base.BaseActivity;
import atws.activity.navmenu.BottomNavigationEditorActivity;
import atws.activity.melneno.restapiwebapp.news2.NewsLanguageSettingsActivity;
import atws.app.R;
import atws.shared.activity.config.ConfigLogic;
import atws.shared.activity.config.ConfigSetup;
import atws.shared.activity.config.SettingsHost;
import atws.shared.activity.login.LanguageManager;
import atws.shared.activity.login.LoginDialogs;
import atws.shared.app.BaseClient;
import atws.shared.app.ReadOnlyAccessController;
import atws.shared.app.SecureConnection;
import atws.shared.persistent.AppConfig;
import atws.shared.persistent.PersistentStorage;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.RequestCodes;
import atws.shared.util.ThemeUtil;

import app.auth.token.StoredTokenAccessor;
import app.navigation.NavigationHub;
import app.resources2.ResourceStrings;
import app.root.UiHelper;

import com.connection.auth2.AuthState;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.MobileAuthParams;
import com.connection.connect.ConnectionEntry;
import com.connection.connect.ConnectionType;

import control.AllowedFeatures;
import control.ConnectionController;

import db.ConfigDispatcher;
import db.ConfigParams;

import text.StringUtils;

import ui.dialog.ConfirmDialog;

import utils.Logger2;

import java.security.cert.X509Certificate;

public class AppConfigPreferences extends ConfigLogic {

    /**
     * The last ui mode sent by applyThemeSetting, as a decimal string; being static, one value is
     * shared by every instance, so a repeated call with the same mode sends nothing.
     */
    public static String lastThemeKey;

    public final PersistentStorage persistentStorage = UserPersistentStorage.getInstance();
    /**
     * Retry dialog from LoginDialogs, given keyArrivalHandler; shown on turning express login on
     * unless the current logic's type equals the minimum server version.
     */
    public ConfirmDialog primaryDialog;
    /**
     * Warning dialog shown instead of primaryDialog when the current logic's type equals
     * ReadOnlyAccessController.minServerVersion.
     */
    public ConfirmDialog secondaryDialog;
    /**
     * The three dialogs stay null until setupLoginDialogs runs; this one asks before express login
     * is turned off.
     */
    public ConfirmDialog disableConfirmDialog;
    /**
     * Made once per instance, so the retry dialog gets one Runnable that hands a key arrival to
     * onReadOnlyKeyArrived.
     */
    public final Runnable keyArrivalHandler = this::onReadOnlyKeyArrived;

    public AppConfigPreferences(SettingsHost host) {
        super(host);
    }

    SettingsHost getSettingsHost() {
        return host;
    }

    @Override
    public Integer getType() {
        // The type of this logic is the read-only access controller's server version, which
        // onExpressLoginToggled compares with the minimum version to pick a dialog.
        return getReadOnlyAccessController().getServerVersion();
    }

    /**
     * Keeps the summary showing the entered e-mail, or a placeholder when the new text is empty;
     * when the new value equals the current summary it returns false, so the preference does not
     * store it again.
     */
    public static boolean onEmailChanged(Preference pref, Preference preference, Object newValue) {
        if (!StringUtils.areEqual(newValue, pref.getSummary())) {
            String summary = StringUtils.isNotEmpty(newValue.toString()) ? newValue.toString() : "example@email.com";
            pref.setSummary(summary);
            return true;
        }
        return false;
    }

    /**
     * Applies the legacy menu choice at once and returns true so the switch keeps it.
     */
    public static boolean onLegacyMenuChanged(FragmentActivity activity, Preference preference, Object newValue) {
        final boolean legacyMenuEnabled = (Boolean) newValue;
        UiHelper.setShowLegacyMenu(legacyMenuEnabled);
        // The RevertLegacyNav feedback is recorded only the first time the legacy menu is turned
        // on with extended features allowed and a BaseActivity host; the flag set next blocks
        // every later recording.
        if (AllowedFeatures.isAtwsExtendedAllowed() && legacyMenuEnabled && !AppConfig.instance.isLegacyMenuFeedbackShown() && activity instanceof BaseActivity) {
            ((BaseActivity) activity).getOrCreateFeedbackLogic().recordFeedback("RevertLegacyNav");
            AppConfig.instance.setLegacyMenuFeedbackShown(true);
        }
        return true;
    }

    public static ReadOnlyAccessController getReadOnlyAccessController() {
        return NavigationHub.getLoginIntents().getAppPlatform();
    }

    public static void applyThemeSetting(Activity activity) {
        // Example: a ui mode setting of 2 becomes "2"; if lastThemeKey already holds "2" the
        // method returns before dispatching.
        String uiMode = Integer.toString(ThemeUtil.getUiModeSetting(activity));

        if (uiMode.equals(lastThemeKey))
            return;

        ConfigParams params = new ConfigParams();
        params.putString("ct", BaseClient.getDemoFlag(uiMode));
        ConfigDispatcher.dispatch(params, new ConfigSetup(params, "setupThemePreference", false) {
            @Override
            public Activity getActivity() {
                return activity;
            }

            // Nothing to apply here; this setup only supplies the activity to the dispatch.
            @Override
            public void apply() {
            }
        });

        // Recorded only after the dispatch, so the next call with the same mode is skipped.
        lastThemeKey = uiMode;
    }

    /**
     * The help text is formatted with the stored token's lifetime in minutes.
     */
    public Dialog buildAutoReconnectHelp(Activity activity) {
        return BaseUIUtil.createSimpleDialog(activity,
                String.format(ResourceStrings.getString(R.string.AUTO_RECONNECT_HELP_),
                        StoredTokenAccessor.lifetimeMinutes), null);
    }

    /**
     * The Yes label sits on the negative button and the No label on the positive one; Yes and the
     * dialog's OK action both run onExpressLoginDisabled, while No carries no action.
     */
    public final ConfirmDialog createExpressLoginDialog() {
        ConfirmDialog cd = new ConfirmDialog(host.getActivity(), 43);
        Runnable yesCallback = this::onExpressLoginDisabled;
        cd.setOkAction(yesCallback);
        cd.setMessageRes(R.string.EXPRESS_LOGIN_DISABLE_CONFIRMATION);
        cd.setNegativeButton(ResourceStrings.getString(R.string.YES), yesCallback);
        cd.setPositiveButton(ResourceStrings.getString(R.string.NO), null);
        return cd;
    }

    public final Dialog createInfoDialog(int resId, Activity activity) {
        return BaseUIUtil.createDialogFromRes(activity, resId, null);
    }

    public Dialog createPrivacyModeHelpDialog(Activity activity) {
        return createInfoDialog(R.string.PRIVACY_MODE_SETTING_TOOLTIP_, activity);
    }

    public ConfirmDialog getDisableConfirmDialog() {
        return disableConfirmDialog;
    }

    public ConfirmDialog getSecondaryDialog() {
        return secondaryDialog;
    }

    public ConfirmDialog getPrimaryDialog() {
        return primaryDialog;
    }

    /**
     * Clears the read-only token state first, so the refresh that follows draws the switch from
     * the cleared state.
     */
    public final void onExpressLoginDisabled() {
        getReadOnlyAccessController().clearTokenState();
        refreshExpressLoginPref();
    }

    public final void onKeyArrivalUi() {
        refreshExpressLoginPref();
    }

    /**
     * The preference is touched only on the UI thread, through the host activity; if the screen
     * has lost its activity, the arrival is only logged.
     */
    public final void onReadOnlyKeyArrived() {
        Activity activity = host.getActivity();
        if (activity != null) {
            activity.runOnUiThread(this::onKeyArrivalUi);
        } else {
            Logger2.logMessage("Read only key arrival ignored since fragment already detached from activity");
        }
    }

    /**
     * Starts the navigation bar editor for a result under RequestCodes.F; returning false reports
     * the click as not consumed.
     */
    public final boolean openNavigationEditor(Preference preference) {
        Intent i = BaseUIUtil.createIntentForClass(host.getActivity(), BottomNavigationEditorActivity.class);
        host.getActivity().startActivityForResult(i, RequestCodes.F);
        return false;
    }

    /**
     * Returns false in every case, so the switch does not take the tapped value; it changes only
     * when refreshExpressLoginPref redraws it. Turning on shows secondaryDialog when the current
     * logic's type equals the minimum server version and primaryDialog otherwise; turning off asks
     * for confirmation. All three dialogs come from setupLoginDialogs and are null before it runs.
     */
    public final boolean onExpressLoginToggled(Preference preference, Object newValue) {
        if (Boolean.TRUE.equals(newValue)) {
            Integer auth = ConfigLogic.current().getType();
            if (ReadOnlyAccessController.minServerVersion.equals(auth)) {
                secondaryDialog.show();
            } else {
                primaryDialog.show();
            }
        } else if (Boolean.FALSE.equals(newValue)) {
            disableConfirmDialog.show();
        }
        return false;
    }

    public final boolean openNewsLanguageSettings(Preference preference) {
        host.getActivity().startActivity(NewsLanguageSettingsActivity.getStartIntent(host.getActivity()));
        return false;
    }

    /**
     * Sends the new value under key c and returns true, so the switch keeps it;
     * ComboPositionsSetup has nothing to apply afterwards.
     */
    public final boolean onComboPosToggled(Preference preference, Object newValue) {
        final ConfigParams params = new ConfigParams();
        params.putBoolean("c", (Boolean) newValue);
        ConfigDispatcher.dispatch(params, new ComboPositionsSetup(this, params, "setupComboPosEnable"));
        return true;
    }

    /**
     * Sends b for base currency and c otherwise under key ipv. The change is refused by returning
     * false and the switch is made unselectable; BaseCurrencySetup.apply later sets it from
     * AppConfig and makes it selectable again.
     */
    public final boolean onBaseCurrencyToggled(TwoStatePreference pref, Preference preference, Object newValue) {
        final boolean baseCurr = (Boolean) newValue;
        final ConfigParams params = new ConfigParams();
        params.putString("ipv", baseCurr ? "b" : "c");
        pref.setSelectable(false);
        ConfigDispatcher.dispatch(params, new BaseCurrencySetup(this, params, "setupShowPositionValuesInBaseCurrency", pref));
        return false;
    }

    /**
     * Runs as a click listener; setting the switch back to isSslEnabled undoes any flip from the
     * click, so it keeps showing the stored value while the dialog handles the choice.
     */
    public final boolean onSslToggled(SwitchPreferenceCompat pref, boolean isSslEnabled, Preference preference) {
        final Activity a = host.getActivity();
        if (a == null) {
            Logger2.logError("Config Logic: can't show SSL_CERTIFICATE Dialog due no live Activity.");
        } else {
            a.showDialog(70);
        }

        pref.setChecked(isSslEnabled);
        return true;
    }

    /**
     * Checked means the controller has session access. A read-only subscription always disables
     * the switch; otherwise it is enabled when access is active, or when access is inactive and no
     * mobile authentication is ACTIVE, absent params counting as not active. Returns the switch,
     * or null when the screen lacks it.
     */
    public TwoStatePreference refreshExpressLoginPref() {
        TwoStatePreference v = (TwoStatePreference) host.findPreference("EXPRESS_LOGIN");
        if (v != null) {
            boolean readOnlyActive = getReadOnlyAccessController().hasSessionAccess();
            v.setChecked(readOnlyActive);
            boolean readOnlyComplex = ConnectionController.getInstance().getSubscriptionManager().isReadOnly();
            boolean setEnabled = false;
            if (!readOnlyComplex) { // if readonlycomplex just disable button
                if (!readOnlyActive) {
                    MobileAuthParams mobileAuthParams = AuthenticationHandler.getMobileAuthParams();
                    setEnabled = mobileAuthParams == null || mobileAuthParams.getAuthState() != AuthState.ACTIVE;
                } else {
                    setEnabled = true;
                }
            }
            v.setEnabled(setEnabled);
        }
        return v;
    }

    /** Binds each preference of this logic that the screen shows (a binder skips a preference the screen lacks). */
    public void setupPreferences() {
        bindFxPrecisionPref();
        bindFxPreciseOrdersPref();
        bindEmailPref();
        bindNewsLanguagePref();
        bindLanguagePref();
        bindBaseCurrencyPref();
        bindComboPositionsPref();
        bindNavigationBarPref();
    }

    /** Shows again the values that change with the session (the express login switch). */
    public void updatePreferences() {
        refreshExpressLoginPref();
    }

    public void bindNavigationBarPref() {
        Preference preference = host.findPreference("CUSTOMIZE_NAVIGATION_BAR");
        if (preference != null) {
            preference.setOnPreferenceClickListener(this::openNavigationEditor);
        }
    }

    public void bindEmailPref() {
        // Shows the stored e-mail as summary, or the placeholder when none is stored;
        // onEmailChanged keeps it current afterwards.
        Preference pref = host.findPreference("EMAIL");
        if (pref != null) {
            String email = AppConfig.instance.getEmail();
            if (StringUtils.isNotEmpty(email)) {
                pref.setSummary(email);
            } else {
                pref.setSummary("example@email.com");
            }
            pref.setOnPreferenceChangeListener((preference, newValue) -> onEmailChanged(pref, preference, newValue));
        }
    }

    /**
     * Must run before the express login switch can be toggled: the listener attached here uses the
     * three dialogs created just above, and it is attached only when the switch exists.
     */
    public void setupLoginDialogs() {
        primaryDialog = LoginDialogs.createRetryDialog(host.getActivity(), keyArrivalHandler);
        secondaryDialog = LoginDialogs.createWarningDialog(host.getActivity());
        disableConfirmDialog = createExpressLoginDialog();

        Preference pref = refreshExpressLoginPref();
        if (pref != null) {
            pref.setOnPreferenceChangeListener(this::onExpressLoginToggled);
        }
    }

    public void bindFxPreciseOrdersPref() {
        // Seeded from the stored value; when FX precision is off the switch is also disabled and
        // unselectable, as FxPrecisionListener does on turning precision off.
        TwoStatePreference pref = (TwoStatePreference) host.findPreference("ALLOW_FX_PRECISE_ORDERS");
        if (pref == null) {
            return;
        }
        pref.setChecked(AppConfig.instance.isAllowFxPreciseOrders());
        if (!AppConfig.instance.isShowFxPrecision()) {
            pref.setEnabled(false);
            pref.setSelectable(false);
        }

        pref.setOnPreferenceChangeListener(new FxPreciseOrdersListener(this, pref));
    }

    public void bindFxPrecisionPref() {
        // FX Precision
        TwoStatePreference pref = (TwoStatePreference) host.findPreference("SHOW_FX_PRECISION");
        if (pref == null) {
            return;
        }
        // FxPrecisionListener looks up the precise orders switch in its constructor, so that
        // switch must already be on the screen here.
        pref.setOnPreferenceChangeListener(new FxPrecisionListener(this, pref));
        pref.setChecked(AppConfig.instance.isShowFxPrecision());
    }

    public void bindNewsLanguagePref() {
        Preference preference = host.findPreference("NEWS_LANGUAGE_SETTINGS");
        if (preference != null) {
            preference.setOnPreferenceClickListener(this::openNewsLanguageSettings);
        }
    }

    /** The app language list: LanguageManager's languages, the choice kept as the requested language. */
    public void bindLanguagePref() {
        // onLanguageSelected receives the chosen language and the list itself; returning false
        // leaves storing the value to that call.
        ListPreference pref = host.findPreference("REQUESTED_LANGUAGE");
        if (pref != null) {
            LanguageManager.loadLanguagePreference(pref);
            pref.setOnPreferenceChangeListener((preference, newValue) -> {
                LanguageManager.onLanguageSelected((String) newValue, host.getActivity(), pref);
                return false;
            });
        }
    }

    public void bindComboPositionsPref() {
        TwoStatePreference pref = (TwoStatePreference) host.findPreference("COMBO_POSITIONS_ENABLED");
        if (pref == null) {
            return;
        }
        pref.setChecked(AppConfig.instance.isComboPositionsEnabled());
        pref.setOnPreferenceChangeListener(this::onComboPosToggled);
    }

    /**
     * Takes the activity for onLegacyMenuChanged, which records feedback only for a BaseActivity.
     */
    public void bindLegacyMenuPref(FragmentActivity activity) {
        TwoStatePreference pref = (TwoStatePreference) host.findPreference("SHOW_LEGACY_MENU");
        if (pref == null) {
            return;
        }
        pref.setChecked(AppConfig.instance.isShowLegacyMenu());
        pref.setOnPreferenceChangeListener((preference, newValue) -> onLegacyMenuChanged(activity, preference, newValue));
    }

    public void bindBaseCurrencyPref() {
        TwoStatePreference baseCurrencyPref = (TwoStatePreference) host.findPreference("SHOW_POSITION_VALUE_IN_BASE_CURRENCY");
        if (baseCurrencyPref == null) {
            return;
        }
        // The summary is rendered from an HTML string resource.
        baseCurrencyPref.setSummary(Html.fromHtml(ResourceStrings.getString(R.string.SHOW_POSITION_VALUE_IN_BASE_CURRENCY_SUMMARY)));
        baseCurrencyPref.setOnPreferenceChangeListener((preference, newValue) -> onBaseCurrencyToggled(baseCurrencyPref, preference, newValue));
    }

    public void bindSslPref() {
        // The main connection entry's address decides whether SSL is allowed; the entry must not
        // be null here.
        ConnectionEntry entry = NavigationHub.getInstance().getConnectionEntry(ConnectionType.MAIN);
        final boolean sslAllowed = AppConfig.instance.isSslAllowed(entry.getAddress());
        // SSL - if no certificate, disable
        // show SslCertificate dialog in onSslToggled()
        SwitchPreferenceCompat pref = (SwitchPreferenceCompat) host.findPreference("USE_SSL_STR");
        if (pref != null) {
            // The connection's client handler is cast to SecureConnection; without a handler there
            // is no certificate.
            SecureConnection conn = (SecureConnection) ConnectionController.getInstance().getConnectionValue().getClientHandler();
            X509Certificate certificate = conn == null ? null : conn.getCertificate();
            // The switch is usable only when SSL is allowed and a certificate exists; otherwise it
            // still shows the allowed flag but is disabled, unselectable and without a click
            // listener. Example: allowed with no certificate gives a checked, greyed switch.
            boolean activated = sslAllowed && certificate != null;
            pref.setChecked(sslAllowed);
            if (activated) {
                pref.setOnPreferenceClickListener(it -> onSslToggled(pref, sslAllowed, it));
            }
            pref.setEnabled(activated);
            pref.setSelectable(activated);
        }
    }
}

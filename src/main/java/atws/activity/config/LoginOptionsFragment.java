/*
 * Extends the production login options screen with developer options from a second preference XML.
 * onCreatePreferences first lets the parent build its screen, stores several AppConfig flags again
 * and fills in the device id. It then inflates the extra XML and wires each section: push items
 * and server options shown by feature checks, a telemetry checkbox bound to the order cache, a
 * recovery entry or the removal of that section, and a dev-build toggle that refuses changes.
 * onStop reloads platform settings so edits take effect once the screen stops.
 */
package atws.activity.config;

import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import app.push.PushRegistrationManager;

import atws.activity.base.DebugHotKeyManager;
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity;
import atws.app.R;
import atws.shared.app.AppFlags;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.AppConfig;
import atws.shared.util.BaseUIUtil;

import control.ConnectionController;

import text.StringUtils;

import utils.Logger2;
import utils.MacAddressProvider;
import utils.SettingKeys;

public class LoginOptionsFragment extends ProdLoginOptionsFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The parent inflates the production options first, so the XML added below extends the
        // screen the parent built.
        super.onCreatePreferences(savedInstanceState, rootKey);

        // Each flag is set to the value its own getter returns, which stores the current setting
        // again before the XML below is inflated.
        AppConfig.instance.setUseSsl(AppConfig.instance.isUseSsl());
        AppConfig.instance.setResetQuotes(AppConfig.instance.isResetQuotes());
        AppConfig.instance.setPublicNetwork(AppConfig.instance.isPublicNetwork());
        AppConfig.instance.setAqaMode(AppConfig.instance.isAqaMode());
        AppConfig.instance.setLorvaViaQaMode(AppConfig.instance.isLorvaViaQaMode());
        AppConfig.instance.setUseNsSecureConnect(AppConfig.instance.isUseNsSecureConnect());
        AppConfig.instance.setIbPushDebugInNotificationBar(AppConfig.instance.isIbPushDebugInNotificationBar());
        AppConfig.instance.setIbPushExtendedLog(AppConfig.instance.isIbPushExtendedLog());

        // The stored value is kept when present; when it is null or empty, the path from
        // MacAddressProvider is used instead, and the result is always stored back.
        String deviceId = AppConfig.instance.getOsApiVersion();
        if (!StringUtils.isNotEmpty(deviceId)) {
            deviceId = MacAddressProvider.getInstance().getPath();
        }
        AppConfig.instance.setOsApiVersion(deviceId);

        addPreferencesFromResource(R.xml.login_options);
        // Once debug-key setup has thrown, dialogsSuppressed stays true, so later screens skip
        // this call entirely.
        if (!BaseUIUtil.dialogsSuppressed) {
            try {
                DebugHotKeyManager.setupDebugKeyPreference(findPreference("INVOKE_DEBUG_KEY"), getActivity());
            } catch (Exception e) {
                BaseUIUtil.dialogsSuppressed = true;
                Logger2.err("PrivateHotKeyManager access error: " + e, e);
            }
        }

        // One feature check drives the push section and each of its items, so they are hidden or
        // shown together.
        final boolean ibPushVisible = PushRegistrationManager.isIbPushEnabled();
        setPreferenceVisible("IB_PUSH_SECTION", ibPushVisible);

        final EditTextPreference ibPushFarm = (EditTextPreference) findPreference("IB_PUSH_SERVICE_FARM");
        ibPushFarm.setVisible(ibPushVisible);
        ibPushFarm.setSummary(AppConfig.instance.getIbPushServiceFarm());
        // Keeps the summary in step with the typed farm; a null value leaves the old summary, and
        // the change is always accepted.
        ibPushFarm.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue != null) {
                    preference.setSummary(newValue.toString());
                }
                return true;
            }
        });

        setPreferenceVisible("IB_PUSH_TEST_CIPHER", ibPushVisible);
        setPreferenceVisible("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", ibPushVisible);
        setPreferenceVisible("IB_PUSH_EXTENDED_LOG", ibPushVisible);

        // The nearest-server and secure-connect options depend on two different BaseClient checks.
        setPreferenceVisible("USE_NEAREST_SERVER", BaseClient.isFeatureAvailable());
        setPreferenceVisible("USE_NS_SECURE_CONNECT", BaseClient.isFeatureEnabled());

        final Preference enableTelemetryPref = findPreference("ENABLE_TELEMETRY");
        // The checkbox is set from the telemetry state in the order cache, and each Boolean change
        // is written back there; returning true lets the checkbox update.
        if (enableTelemetryPref instanceof CheckBoxPreference) {
            ((CheckBoxPreference) enableTelemetryPref).setChecked(ConnectionController.getInstance().getOrderCache().isTelemetryEnabled());
            enableTelemetryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof Boolean) {
                        ConnectionController.getInstance().getOrderCache().setTelemetryEnabled((Boolean) newValue);
                    }
                    return true;
                }
            });
        }

        // With recovery support, both entries get the key-app placeholder filled in their titles.
        // Without it, the section and both entries are removed, and a missing key only makes
        // removePreference return false.
        if (AppFlags.isLorvaViaSupported()) {
            applyWhiteLabeledPreference("IB_KEY_QA_MODE", "${keyApp}");

            final Preference pref = findPreference("IB_KEY_RECOVERY");

            applyWhiteLabeledPreference(pref, "${keyApp}");

            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The options activity is finished first, and the recovery activity is then
                    // started with the preference's context rather than the activity.
                    getActivity().finish();
                    LorvaViaRecoveryActivity.startLorvaViaRecoveryActivity(preference.getContext(), false);
                    return true;
                }
            });
        } else {
            removePreference("IB_KEY_SECTION");
            removePreference("IB_KEY_QA_MODE");
            removePreference("IB_KEY_RECOVERY");
        }

        final Preference devBuildPref = findPreference("DEV_BUILD");
        if (devBuildPref != null) {
            // Returning false rejects every change, so the toggle cannot be flipped here; the
            // toast only tells the user why.
            devBuildPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Toast.makeText(getActivity(), "This option changed by the secret key", Toast.LENGTH_LONG).show();
                    return false;
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Reloads platform settings and web view debugging when the screen stops, so edits made
        // here apply after leaving it.
        BaseTwsPlatform.reloadSettings();
        SettingKeys.initWebViewDebugging();
    }
}

/*
 * Login options screen built from one preference XML, with a validated connection-string field and
 * optional third-party login and environment entries behind feature checks. The farm listener
 * checks the typed value against a pattern, completes short names into a full connection string,
 * and schedules a URL check when the farm changes. The third-party login toggle opens a restart
 * dialog that is created or recovered in onViewCreated and released in onDestroyView. Cancelling
 * that dialog flips the toggle back, while the positive button calls
 * CrashHandler.restartAndShutdown.
 */
package atws.activity.config;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import atws.app.R;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.CrashHandler;
import atws.shared.app.MiscUrlsChecker;
import atws.shared.persistent.AppConfig;
import atws.shared.ui.AlertDialogFragment;

import control.AllowedFeatures;

import app.resources2.ResourceStrings;

import text.StringUtils;

import java.util.regex.Pattern;

public class ProdLoginOptionsFragment extends BasePreferenceFragment {

    private AlertDialogFragment m_hsbcLoginRestartDialogFragment;
    /**
     * The tag under which the restart dialog is registered with the parent fragment manager, used
     * to find it again after the view is recreated.
     */
    private static final String RESTART_APP_FRAGMENT_TAG = "restartAppFragmentTag";

    private final static Pattern farmPattern = Pattern.compile("^[a-zA-Z0-9-]+(@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-.]+)*(:[0-9]{1,5})?)?$");

    @Override
    public String loggerName() {
        return "ProdLoginOptionsFragment";
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Writes the current third-party login, environment and region-selector values back to
        // AppConfig before the XML below is inflated.
        AppConfig.instance.set3rdPartyLogin(AppConfig.instance.is3rdPartyLogin());
        AppConfig.instance.setHsbcEnvironment(AppConfig.instance.getHsbcEnvironment());
        AppConfig.instance.setHsbcShowRegionSelector(AppConfig.instance.isHsbcShowRegionSelector());

        addPreferencesFromResource(R.xml.login_options_prod);

        preferenceTitle("BUILD_ID", ResourceStrings.getWhiteLabeledString(R.string.IB_VERSION, "${companyName}"));

        final Preference farmPref = findPreference("FARM");
        if (farmPref != null) {
            // Empty input is accepted unchanged. A matching name with a dash and no @, such as
            // "ab-1", is completed with the fixed host suffix and written with setText; false is
            // then returned so the framework does not store the short value over it. Other
            // matching values are stored as typed, and a value that fails the pattern shows a
            // toast and is rejected.
            farmPref.setOnPreferenceChangeListener((preference, newValue) -> {
                // Read before the new value is stored, so it still holds the previous farm for the
                // comparison.
                final String oldFarm = AppConfig.instance.getFarm();
                final String farm = (String) newValue;
                if (StringUtils.isNotEmpty(farm)) {
                    if (farmPattern.matcher(farm).matches()) {
                        if (completeFarmName(farm)) {
                            String newConnectionString = farm + "@farm.example:4000";
                            ((EditTextPreference) preference).setText(newConnectionString);
                            requestMiscUrlsIfNeeded(oldFarm, newConnectionString);
                            return false;
                        } else {
                            requestMiscUrlsIfNeeded(oldFarm, farm);
                            return true;
                        }
                    } else {
                        Toast.makeText(getContext(), "Wrong connection string", Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
                return true;
            });
        }

        // The third-party login toggle is shown only when this check passes, and only then does a
        // click open the restart dialog; while the dialog field is null, the click just lets the
        // toggle change.
        boolean isHsbc = AllowedFeatures.isHsbcMode();
        final Preference _3rdPartyLoginPref = findPreference("3RD_PARTY_LOGIN");
        if (_3rdPartyLoginPref != null) {
            _3rdPartyLoginPref.setVisible(isHsbc);
            if (isHsbc) {
                _3rdPartyLoginPref.setOnPreferenceClickListener(preference -> {
                    if (m_hsbcLoginRestartDialogFragment != null) {
                        m_hsbcLoginRestartDialogFragment.show(getParentFragmentManager(), RESTART_APP_FRAGMENT_TAG);
                    }
                    return true;
                });
            }
        }

        final Preference hsbcEnvPref = findPreference("HSBC_ENVIRONMENT");
        if (hsbcEnvPref != null) {
            hsbcEnvPref.setVisible(isHsbc);
            // The summary is read from AppConfig whenever it is needed, not from the stored
            // preference value.
            hsbcEnvPref.setSummaryProvider((Preference.SummaryProvider<Preference>) preference -> AppConfig.instance.getHsbcEnvironment());
        }

        Preference earlyAccessSectionPref = findPreference("EARLY_ACCESS_SECTION");
        if (earlyAccessSectionPref != null) {
            earlyAccessSectionPref.setVisible(AllowedFeatures.canUseTwsFeature());
        }

        // The region-selector checkbox is hidden unless this check passes; when it is shown, its
        // state is copied from AppConfig.
        boolean hsbcAndStartupPref = AllowedFeatures.isHsbcAndStartupPref();
        setPreferenceVisible("HSBC_SHOW_REGION_SELECTOR", hsbcAndStartupPref);
        if (hsbcAndStartupPref) {
            CheckBoxPreference pref = findPreference("HSBC_SHOW_REGION_SELECTOR");
            if (pref != null) {
                pref.setChecked(AppConfig.instance.isHsbcShowRegionSelector());
            }
        }
    }

    /**
     * Returns true only for a name with a dash and no @: "ab-1" gives true, while "ab" and
     * "ab-1@host" give false.
     */
    private boolean completeFarmName(String farm) {
        if (!farm.contains("-") || farm.contains("@")) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onDestroyView() {
        // Clearing the reference makes the click listener skip the dialog while no view exists.
        m_hsbcLoginRestartDialogFragment = null;
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A dialog already registered under the tag is a restored one and is reused, so no second
        // copy is made; otherwise a new one is built with a restart and a cancel button.
        Fragment fragment = getParentFragmentManager().findFragmentByTag(RESTART_APP_FRAGMENT_TAG);
        if (fragment instanceof AlertDialogFragment) {
            m_hsbcLoginRestartDialogFragment = (AlertDialogFragment) fragment;
        } else {
            Bundle args = AlertDialogFragment.createFragmentBundle(
                    0,
                    ResourceStrings.getWhiteLabeledString(R.string.RESTART_APP_ALERT_TITLE, "${mobileTws}"),
                    ResourceStrings.getWhiteLabeledString(R.string.RESTART_APP_ALERT_MESSAGE, "${mobileTws}"),
                    ResourceStrings.getString(R.string.RESTART),
                    ResourceStrings.getString(R.string.CANCEL));
            m_hsbcLoginRestartDialogFragment = new AlertDialogFragment();
            m_hsbcLoginRestartDialogFragment.setArguments(args);
        }

        // The listener is set in both branches, so a reused dialog also calls back into this
        // fragment.
        m_hsbcLoginRestartDialogFragment.setOnAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onDismissed(int requestCode, DialogInterface dialog) {
                // NOP
            }

            @Override
            public void onCancelled(int requestCode, DialogInterface dialog) {
                // Cancelling puts the toggle back, just as the negative button does.
                revertThirdPartyLoginToggle();
            }

            @Override
            public void onButtonClicked(int requestCode, DialogInterface dialog, int btnType) {
                switch (btnType) {
                    case DialogInterface.BUTTON_POSITIVE:
                        CrashHandler.restartAndShutdown(true);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        revertThirdPartyLoginToggle();
                        break;
                    default:
                        logger().err("non supported: " + btnType);
                }
            }

            // The click that opened the dialog has already flipped the toggle, so flipping it
            // again restores the earlier state.
            public final void revertThirdPartyLoginToggle() {
                Preference toggleRef = findPreference("3RD_PARTY_LOGIN");
                if (toggleRef instanceof TwoStatePreference) {
                    TwoStatePreference pref = (TwoStatePreference) toggleRef;
                    pref.setChecked(!pref.isChecked());
                }
            }
        });
    }

    private void requestMiscUrlsIfNeeded(String oldFarm,  String newFarm) {
        // Only an actual change of farm schedules the URL check, which is posted through
        // BaseTwsPlatform with a delay of 300.
        if (!StringUtils.areEqual(oldFarm, newFarm)) {
            BaseTwsPlatform.postDelayed(() -> MiscUrlsChecker.checkConmanSslForHost(null, true, null), 300L);
        }
    }
}

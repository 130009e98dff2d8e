/*
 * Completes a base currency change sent by onBaseCurrencyToggled: getActivity reaches the host
 * through the owner, and apply sets the switch to AppConfig's stored value, lets it be tapped
 * again, turns read-only mode off on the ConnectionController and requests every record anew.
 */
package app.config.view;

import android.app.Activity;

import androidx.preference.TwoStatePreference;

import atws.shared.activity.config.ConfigSetup;
import atws.shared.persistent.AppConfig;

import control.ConnectionController;

import db.ConfigParams;

public class BaseCurrencySetup extends ConfigSetup {

    private final AppConfigPreferences owner;
    private final TwoStatePreference preference;

    BaseCurrencySetup(AppConfigPreferences owner, ConfigParams params, String name, TwoStatePreference pref) {
        super(params, name);
        this.owner = owner;
        this.preference = pref;
    }

    @Override
    public Activity getActivity() {
        return owner.getSettingsHost().getActivity();
    }

    @Override
    public void apply() {
        if (preference.isChecked() != AppConfig.instance.isShowPositionValueInBaseCurrency()) {
            preference.setChecked(AppConfig.instance.isShowPositionValueInBaseCurrency());
        }
        // Undoes the setSelectable(false) done in onBaseCurrencyToggled.
        preference.setSelectable(true);
        ConnectionController.getInstance().applyReadOnlyMode(false);
        ConnectionController.getInstance().requestAllRecords();
    }
}

/*
 * Change listener for the precise FX orders switch: it sends the new value under pfxo through
 * ConfigDispatcher with an FxPreciseOrdersSetup and returns true so the switch keeps it.
 */
package app.config.view;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import db.ConfigDispatcher;
import db.ConfigParams;

public class FxPreciseOrdersListener implements Preference.OnPreferenceChangeListener {

    /**
     * Both fields are read by FxPreciseOrdersSetup.
     */
    final AppConfigPreferences owner;
    final TwoStatePreference preference;

    FxPreciseOrdersListener(AppConfigPreferences owner, TwoStatePreference pref) {
        this.owner = owner;
        this.preference = pref;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        final ConfigParams params = new ConfigParams();
        params.putBoolean("pfxo", (Boolean) newValue);
        ConfigDispatcher.dispatch(params, new FxPreciseOrdersSetup(this, params, "setupFxPreciseOrders"));
        return true;
    }
}

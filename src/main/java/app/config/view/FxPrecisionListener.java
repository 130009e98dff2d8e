/*
 * Change listener for the FX precision switch that sends fxp through ConfigDispatcher with an
 * FxPrecisionSetup, and keeps the precise FX orders switch usable only while precision is on.
 */
package app.config.view;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import db.ConfigDispatcher;
import db.ConfigParams;

import utils.Logger2;

public class FxPrecisionListener implements Preference.OnPreferenceChangeListener {

    public TwoStatePreference preciseOrdersPref;
    final AppConfigPreferences owner;
    final TwoStatePreference preference;

    FxPrecisionListener(AppConfigPreferences owner, TwoStatePreference prefFxPrecision) {
        this.owner = owner;
        this.preference = prefFxPrecision;
        // Looked up once here; null when the screen lacks that switch.
        this.preciseOrdersPref = (TwoStatePreference) owner.getSettingsHost().findPreference("ALLOW_FX_PRECISE_ORDERS");
    }

    @Override
    public boolean onPreferenceChange(Preference pref, Object newValue) {
        // Without that switch the change is refused and nothing is sent.
        if (preciseOrdersPref == null) {
            Logger2.logError("AppCompatConfigurationActLogic.setupFxPrecision ALLOW_FX_PRECISE_ORDERS preference not found");
            return false;
        }
        final boolean fxPrecision = (Boolean) newValue;
        final ConfigParams params = new ConfigParams();
        params.putBoolean("fxp", fxPrecision);

        if (fxPrecision) {
            preciseOrdersPref.setEnabled(true);
            preciseOrdersPref.setSelectable(true);
        } else { // disabled
            preciseOrdersPref.setEnabled(false);
            preciseOrdersPref.setSelectable(false);
            // Turning precision off also unchecks precise orders and sends pfxo false in the same
            // params. Example: with both on, switching precision off sends fxp false and pfxo
            // false and leaves the second switch unchecked and greyed.
            if (preciseOrdersPref.isChecked()) {
                params.putBoolean("pfxo", false);
                preciseOrdersPref.setChecked(false);
            }
        }

        ConfigDispatcher.dispatch(params, new FxPrecisionSetup(this, params, "setupFxPrecision"));
        return true;
    }
}

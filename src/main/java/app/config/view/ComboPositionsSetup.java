/*
 * Setup sent with a combo positions change; it only supplies the host activity through its owner
 * and has nothing to apply, as the switch already kept the value onComboPosToggled accepted.
 */
package app.config.view;

import android.app.Activity;

import atws.shared.activity.config.ConfigSetup;

import db.ConfigParams;

public class ComboPositionsSetup extends ConfigSetup {

    private final AppConfigPreferences owner;

    ComboPositionsSetup(AppConfigPreferences owner, ConfigParams params, String name) {
        super(params, name);
        this.owner = owner;
    }

    @Override
    public Activity getActivity() {
        return owner.getSettingsHost().getActivity();
    }

    @Override
    public void apply() {
        // empty.
    }
}

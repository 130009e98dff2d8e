/*
 * Follows up an FX precision change: apply sets the precision switch to AppConfig's stored value
 * and, when precise orders are stored as allowed, makes that switch checked and usable again.
 */
package app.config.view;

import android.app.Activity;

import atws.shared.activity.config.ConfigSetup;
import atws.shared.persistent.AppConfig;

import db.ConfigParams;

public class FxPrecisionSetup extends ConfigSetup {

    private final FxPrecisionListener listener;

    FxPrecisionSetup(FxPrecisionListener listener, ConfigParams params, String name) {
        super(params, name);
        this.listener = listener;
    }

    @Override
    public Activity getActivity() {
        return listener.owner.getSettingsHost().getActivity();
    }

    @Override
    public void apply() {
        if (listener.preference.isChecked() != AppConfig.instance.isShowFxPrecision()) {
            listener.preference.setChecked(AppConfig.instance.isShowFxPrecision());
        }

        // preciseOrdersPref is not null here, since the listener dispatches only after its null
        // check.
        if (AppConfig.instance.isAllowFxPreciseOrders()) {
            listener.preciseOrdersPref.setSelectable(true);
            listener.preciseOrdersPref.setEnabled(true);
            listener.preciseOrdersPref.setChecked(true);
        }
    }
}

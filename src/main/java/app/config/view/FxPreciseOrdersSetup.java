/*
 * Follows up a precise FX orders change: getActivity reaches the host through the listener's
 * owner, and apply moves the listener's switch to AppConfig's stored value whenever the two
 * differ.
 */
package app.config.view;

import android.app.Activity;

import atws.shared.activity.config.ConfigSetup;
import atws.shared.persistent.AppConfig;

import db.ConfigParams;

public class FxPreciseOrdersSetup extends ConfigSetup {

    private final FxPreciseOrdersListener listener;

    FxPreciseOrdersSetup(FxPreciseOrdersListener listener, ConfigParams params, String name) {
        super(params, name);
        this.listener = listener;
    }

    @Override
    public Activity getActivity() {
        return listener.owner.getSettingsHost().getActivity();
    }

    @Override
    public void apply() {
        if (listener.preference.isChecked() != AppConfig.instance.isAllowFxPreciseOrders()) {
            listener.preference.setChecked(AppConfig.instance.isAllowFxPreciseOrders());
        }
    }
}

/*
 * Provides the FYI settings screen whose logic is a PushNotificationsSectionFactory built from
 * this fragment and the given bundle.
 */
package atws.impact.fyi;

import android.os.Bundle;

import atws.activity.fyi.BaseFyiSettingsFragment;
import atws.shared.fyi.FyiSettingsController;

import app.fyi.PushNotificationsSectionFactory;

public final class ImpactFyiSettingsFragment extends BaseFyiSettingsFragment {
    @Override
    public FyiSettingsController createLogic(Bundle bundle) {
        return new PushNotificationsSectionFactory(this, bundle);
    }

    @Override
    public String loggerName() {
        return "ImpactFyiSettingsFragment";
    }
}

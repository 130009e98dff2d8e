/*
 * A concrete settings fragment that builds a FyiSettingsController bound to itself and the saved
 * state, and names its logger.
 */
package atws.activity.fyi;

import android.os.Bundle;

import atws.shared.fyi.FyiSettingsController;

public final class FyiSettingsFragment extends BaseFyiSettingsFragment {

    @Override
    public FyiSettingsController createLogic(Bundle savedInstanceState) {
        return new FyiSettingsController(this, savedInstanceState);
    }

    @Override public String loggerName() { return "FyiSettingsFragment"; }
}

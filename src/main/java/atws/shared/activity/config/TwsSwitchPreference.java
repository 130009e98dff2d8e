package atws.shared.activity.config;

import android.content.Context;

import androidx.preference.SwitchPreferenceCompat;

/**
 * An on/off entry of the settings screens (SettingsBuilder's SWITCH type).
 */
public class TwsSwitchPreference extends SwitchPreferenceCompat {

    public TwsSwitchPreference(Context context) {
        super(context);
    }
}

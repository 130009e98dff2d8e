package atws.shared.activity.config;

import android.content.Context;

import androidx.preference.Preference;

/**
 * A plain entry of the settings screens (SettingsBuilder's SIMPLE type).
 */
public class TwsPreference extends Preference {

    public TwsPreference(Context context) {
        super(context);
    }
}

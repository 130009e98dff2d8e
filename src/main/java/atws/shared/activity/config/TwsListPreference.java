package atws.shared.activity.config;

import android.content.Context;

import androidx.preference.ListPreference;

/**
 * A choice from a list on the settings screens (SettingsBuilder's LIST type).
 */
public class TwsListPreference extends ListPreference {

    public TwsListPreference(Context context) {
        super(context);
    }
}

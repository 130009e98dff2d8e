package atws.shared.activity.config;

import android.content.Context;

import androidx.preference.EditTextPreference;

/**
 * A text entry of the settings screens (SettingsBuilder's EDITTEXT type).
 */
public class TwsEditTextPreference extends EditTextPreference {

    public TwsEditTextPreference(Context context) {
        super(context);
    }
}

package atws.shared.activity.config;

import android.app.Activity;

import androidx.preference.Preference;

/**
 * The settings screen that settings items work on: its activity and its preferences by key.
 */
public interface SettingsHost {

    Activity getActivity();

    <T extends Preference> T findPreference(CharSequence key);

    /** Takes the preference of the key off the screen; false when the screen has none. */
    boolean removePreference(String key);
}

package atws.shared.activity.config;

import android.content.Context;

import androidx.preference.SwitchPreferenceCompat;

/**
 * The switch for SSL connections (SettingsBuilder's SSL type; its layout comes from the holder).
 */
public class SSLSwitchPreference extends SwitchPreferenceCompat {

    public SSLSwitchPreference(Context context) {
        super(context);
    }
}

package app.lorvavia.support;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The authenticator's values kept on the device (such as the push endpoints it registered), by
 * key, in the app's private preferences. A null value removes the key.
 */
public class LorvaViaPlatformAccessor {

    private static final String PREFERENCES = "lorvavia_platform";

    private final SharedPreferences m_preferences;

    public LorvaViaPlatformAccessor(Context context) {
        m_preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The stored value; null when nothing is stored under the key. */
    public String getString(String key) {
        return m_preferences.getString(key, null);
    }

    /** The authenticator holds a valid push registration of its own on this device (its GcmRegistrationId). */
    public boolean hasValidStoredKey() {
        return com.ibpush.service.EndpointUtils.isValidEndpoint(getString("GcmRegistrationId"));
    }

    /** Drops every value the authenticator kept on the device. */
    public void reset() {
        m_preferences.edit().clear().apply();
    }

    public void putString(String key, String value) {
        if (value == null) {
            m_preferences.edit().remove(key).apply();
        } else {
            m_preferences.edit().putString(key, value).apply();
        }
    }
}

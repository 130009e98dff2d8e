package config;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The values that a remote configuration gives the app. None is fetched in this build: the current config is empty,
 * and every lookup answers its default.
 */
public final class RemoteConfig {

    private static final RemoteConfig s_current = new RemoteConfig(Collections.<String, String>emptyMap());

    private final Map<String, String> m_values;

    public RemoteConfig(Map<String, String> values) {
        m_values = new HashMap<>(values);
    }

    public static RemoteConfig current() {
        return s_current;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = m_values.get(key);
        return value != null ? Boolean.parseBoolean(value) : defaultValue;
    }
}

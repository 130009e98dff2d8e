package atws.shared.web;

import android.content.Context;

import atws.shared.util.ThemeUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Options of the web apps whose values follow the app's state at the time the page loads (so they are read anew each
 * time rather than kept with the page): the theme that the web app is to match.
 */
public enum DynamicWebAppParams {
    /** "dark" or "light", as the app shows now. */
    THEME("theme");

    private final String m_paramName;

    DynamicWebAppParams(String paramName) {
        m_paramName = paramName;
    }

    public String paramName() {
        return m_paramName;
    }

    /** The value for the context (an activity shows its own theme). */
    public Object value(Context context) {
        switch (this) {
            case THEME:
                return ThemeUtil.getThemeName(context);
            default:
                return null;
        }
    }

    /** Each param with its current value. */
    public static Map<DynamicWebAppParams, Object> asMap(Context context) {
        Map<DynamicWebAppParams, Object> map = new LinkedHashMap<>();
        for (DynamicWebAppParams p : values()) {
            map.put(p, p.value(context));
        }
        return map;
    }

    /** The same, keyed by the names that the web apps read. */
    public static Map<String, Object> asNameValueMap(Context context) {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<DynamicWebAppParams, Object> e : asMap(context).entrySet()) {
            map.put(e.getKey().paramName(), e.getValue());
        }
        return map;
    }
}

package atws.shared.util;

import android.net.Uri;

/**
 * How a function of the app was entered from a link: the app's own link names its "source" (push,
 * notification, webapp); any other deep link is DEEP_LINK.
 */
public enum AppFuncEntryPoints {
    DEEP_LINK("link"),
    PUSH_MSG("push"),
    NOTIFICATION("notification"),
    WEBAPP("webapp");

    private final String m_source;

    AppFuncEntryPoints(String source) {
        m_source = source;
    }

    public String source() {
        return m_source;
    }

    /** The entry point that the app link names in its "source" parameter; a deep link when it names none. */
    public static AppFuncEntryPoints getEntryPoint(Uri data) {
        String source = data == null ? null : data.getQueryParameter("source");
        for (AppFuncEntryPoints e : values()) {
            if (e.m_source.equalsIgnoreCase(source)) {
                return e;
            }
        }
        return DEEP_LINK;
    }
}

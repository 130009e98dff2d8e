package webapp;

import text.StringUtils;

/**
 * Checks on what a web app is started with.
 */
public final class WebAppUtils {

    private WebAppUtils() {
    }

    /** An init value that the web app can start from: one with text in it. */
    public static boolean isValid(String initValue) {
        return StringUtils.isNotBlank(initValue);
    }
}

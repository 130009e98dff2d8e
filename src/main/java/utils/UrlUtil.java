package utils;

import android.net.Uri;

import java.util.Locale;

/**
 * Checks on URLs and their schemes. The app's own links use "mobiletws" (as in
 * "mobiletws://showBulletins"); "tws" links address its tools, "helpkey" and "lorvavia" its help.
 */
public class UrlUtil {

    public static final String APP_SCHEME = "mobiletws";
    public static final String SSO_SCHEME = "sso";
    public static final String SETTINGS_SCHEME = "settings";
    public static final String IN_APP_SCHEME = "tws";
    public static final String EXTERNAL_SCHEME = "external";

    private static boolean is(String scheme, String expected) {
        return scheme != null && scheme.toLowerCase(Locale.US).equals(expected);
    }

    public static boolean isHttpScheme(String scheme) {
        return is(scheme, "http");
    }

    public static boolean isHttpsScheme(String scheme) {
        return is(scheme, "https");
    }

    public static boolean isWebScheme(String scheme) {
        return isHttpScheme(scheme);
    }

    public static boolean isSecureWebScheme(String scheme) {
        return isHttpsScheme(scheme);
    }

    public static boolean isBlobScheme(String scheme) {
        return is(scheme, "blob");
    }

    public static boolean isAppScheme(String scheme) {
        return is(scheme, APP_SCHEME);
    }

    public static boolean isSsoScheme(String scheme) {
        return is(scheme, SSO_SCHEME);
    }

    public static boolean isTradingSettingsScheme(String scheme) {
        return is(scheme, SETTINGS_SCHEME);
    }

    public static boolean isInAppScheme(String scheme) {
        return is(scheme, IN_APP_SCHEME);
    }

    public static boolean isExternalScheme(String scheme) {
        return is(scheme, EXTERNAL_SCHEME) || is(scheme, "mailto") || is(scheme, "tel") || is(scheme, "market");
    }

    /** The schemes the app opens: web, blob and its own. */
    public static boolean isSupportedScheme(String scheme) {
        return isHttpScheme(scheme) || isHttpsScheme(scheme) || isBlobScheme(scheme) || isAppScheme(scheme)
                || is(scheme, "helpkey") || is(scheme, "lorvavia") || isSsoScheme(scheme) || isTradingSettingsScheme(scheme) || isInAppScheme(scheme) || isExternalScheme(scheme);
    }

    /** An absolute http(s) URL with a host. */
    public static boolean isUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url.trim());
        return (isHttpScheme(uri.getScheme()) || isHttpsScheme(uri.getScheme())) && uri.getHost() != null && !uri.getHost().isEmpty();
    }

    public static boolean isValid(String url) {
        return isUrl(url);
    }

    /** A link to the app itself (its own scheme). */
    public static boolean isOwnerLink(String url) {
        return url != null && isAppScheme(Uri.parse(url.trim()).getScheme());
    }

    /** URLs the web views do not load: those with a scheme the app does not support. */
    public static boolean isFiltered(String url) {
        return url == null || !isSupportedScheme(Uri.parse(url.trim()).getScheme());
    }
}

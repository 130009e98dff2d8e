package atws.shared.ui.component;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebView;

import utils.Logger2;

/**
 * WebView whose provider is checked before use: state() tells whether the device's WebView can be
 * used (AVAILABLE), is older than the web apps need (OLD_VERSION) or is missing (UNAVAILABLE).
 * Failures of the WebView itself are logged instead of crashing the screen.
 */
public class GuardedWebView extends WebView {

    public enum State {
        AVAILABLE, OLD_VERSION, UNAVAILABLE
    }

    /** Oldest WebView major version the web apps run on. */
    public static final int MIN_MAJOR_VERSION = 83;

    private static State s_state;

    public GuardedWebView(Context context) {
        super(context);
    }

    public GuardedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GuardedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The WebView state, found from the WebView package on first use unless set.
     */
    public static synchronized State state() {
        if (s_state == null) {
            s_state = detectState();
        }
        return s_state;
    }

    public static synchronized void state(State state) {
        s_state = state;
    }

    private static State detectState() {
        try {
            PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
            if (webViewPackage == null) {
                return State.UNAVAILABLE;
            }
            return majorVersion(webViewPackage.versionName) < MIN_MAJOR_VERSION ? State.OLD_VERSION : State.AVAILABLE;
        } catch (Throwable t) {
            Logger2.error("WebView state is unknown: " + t);
            return State.UNAVAILABLE;
        }
    }

    /**
     * The number before the first dot, e.g. 120 for "120.0.6099.43"; an unreadable version counts
     * as current.
     */
    static int majorVersion(String versionName) {
        if (versionName == null) {
            return Integer.MAX_VALUE;
        }
        int dot = versionName.indexOf('.');
        try {
            return Integer.parseInt(dot >= 0 ? versionName.substring(0, dot) : versionName);
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    public static boolean isAvailable() {
        return state() == State.AVAILABLE;
    }

    public static boolean isAvailableOrOld() {
        State state = state();
        return state == State.AVAILABLE || state == State.OLD_VERSION;
    }

    /**
     * Lets the web apps loaded from local files keep cookies; does nothing without a WebView.
     */
    @SuppressWarnings("deprecation")
    public static void setAcceptFileSchemeCookies() {
        if (isAvailableOrOld()) {
            try {
                CookieManager.setAcceptFileSchemeCookies(true);
            } catch (Throwable t) {
                Logger2.error("setAcceptFileSchemeCookies failed: " + t);
            }
        }
    }

    /**
     * Loads the requested URL; the normalized one (without secrets) is what gets logged.
     */
    public void loadUrl(String requestedUrl, String normalizedUrl) {
        try {
            loadUrl(requestedUrl);
        } catch (Throwable t) {
            Logger2.error("Failed to load " + normalizedUrl + ": " + t);
        }
    }
}

package atws.shared.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

/**
 * Developer and build flags of the app: nightly (debuggable) build, debug mode, logging switches, the bank app
 * provider to use for direct debits. They are kept in the "app_flags" preferences, which developer settings write;
 * {@link #load()} reads them again.
 */
public final class AppFlags {

    private static final String PREFS = "app_flags";

    private static volatile Context s_context;
    private static volatile boolean s_nightly;
    private static volatile boolean s_debugMode;
    private static volatile boolean s_enabled;
    private static volatile boolean s_verboseLogging;
    private static volatile boolean s_extLogs;
    private static volatile boolean s_lorvaViaSupported = true;
    private static volatile boolean s_scrollLogging;
    private static volatile boolean s_accountCheck;
    private static volatile String s_providerId;

    /** Shows the memory state as a toast whenever a screen logs it. */
    public static volatile boolean showMemoryToast;

    private AppFlags() {
    }

    public static void init(Context context) {
        s_context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Reads the flags; a debuggable build counts as nightly. */
    public static void load() {
        Context c = s_context;
        if (c == null) {
            return;
        }
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean debuggable = (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        s_nightly = p.getBoolean("nightly", debuggable);
        s_debugMode = p.getBoolean("debug_mode", false);
        s_enabled = p.getBoolean("feature_enabled", false);
        s_verboseLogging = p.getBoolean("verbose_logging", false);
        s_extLogs = p.getBoolean("ext_logs", false);
        s_lorvaViaSupported = p.getBoolean("lorvavia_supported", true);
        s_scrollLogging = p.getBoolean("scroll_logging", false);
        s_accountCheck = p.getBoolean("account_check", false);
        showMemoryToast = p.getBoolean("show_memory_toast", false);
        s_providerId = p.getString("provider_id", null);
    }

    public static boolean isNightly() {
        return s_nightly;
    }

    public static boolean isDebugMode() {
        return s_debugMode;
    }

    /** The feature switch of the developer settings. */
    public static boolean isEnabled() {
        return s_enabled;
    }

    public static boolean isVerboseLogging() {
        return s_verboseLogging;
    }

    public static boolean extLogsEnabled() {
        return s_extLogs;
    }

    public static boolean isExtendedLoggingEnabled() {
        return s_extLogs || s_verboseLogging;
    }

    public static boolean isLorvaViaSupported() {
        return s_lorvaViaSupported;
    }

    /** The account check at login runs (with its progress) even where the features do not require it. */
    public static boolean isAccountCheckEnabled() {
        return s_accountCheck;
    }

    public static boolean isScrollLogging() {
        return s_scrollLogging;
    }

    /** Id of the bank app provider set for direct debits; null when none is set. */
    public static String getProviderId() {
        return s_providerId;
    }

    /** "when: heap used/max, device available memory" for the memory log. */
    public static String memoryInfo(String when) {
        Runtime rt = Runtime.getRuntime();
        StringBuilder sb = new StringBuilder(String.valueOf(when)).append(": heap ")
                .append((rt.totalMemory() - rt.freeMemory()) / 1024).append("K/").append(rt.maxMemory() / 1024).append('K');
        Context c = s_context;
        ActivityManager am = c == null ? null : (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            sb.append(", available ").append(mi.availMem / 1024).append('K').append(mi.lowMemory ? " (low)" : "");
        }
        return sb.toString();
    }
}

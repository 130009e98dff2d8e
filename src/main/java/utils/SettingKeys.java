/*
 * Builds a lookup, once at class load, from each setting's displayed title to a constant name.
 * Most titles are localized through getString, a few are fixed English text, and the two SSL
 * entries join the SSL title with the on or off text. Before filling the map, the static block
 * turns on WebView contents debugging when AppConfig reports AQA mode.
 */
package utils;

import static app.resources2.ResourceStrings.getString;

import android.webkit.WebView;

import atws.shared.persistent.AppConfig;
import resources.StringIds;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps displayed setting titles to preference constant names.
 */
public abstract class SettingKeys {

    /**
     * Keys are the titles as getString returned them at class load, so a later language change
     * does not rebuild the map. When two ids resolve to the same text, the later put wins.
     */
    public static final Map<String, String> keyNames = new HashMap<>();

    static {
        // Its exceptions are caught inside, so the static block goes on to fill the map. An
        // uncaught exception here would leave the class unusable.
        initWebViewDebugging();
        
        keyNames.put(getString(StringIds.SAVE_USERNAME), "SAVE_USERNAME");
        keyNames.put(getString(StringIds.AUTO_LOGOUT), "AUTO_LOGOUT");
        keyNames.put(getString(StringIds.AUTO_RECONNECT), "AUTO_RECONNECT");
        keyNames.put(getString(StringIds.RECONNECT_SECURITY), "RECONNECT_SECURITY");
        keyNames.put(getString(StringIds.EXPRESS_LOGIN), "EXPRESS_LOGIN");
        // These two entries share the SSL title and differ only in the ": " suffix carrying the on
        // or off text.
        keyNames.put(getString(StringIds.SSL) + ": " + getString(StringIds.ON), "SSL_ON");
        keyNames.put(getString(StringIds.SSL) + ": " + getString(StringIds.OFF), "SSL_OFF");

        keyNames.put(getString(StringIds.SEND_TO_EMAIL), "SEND_TO_EMAIL");
        keyNames.put(getString(StringIds.BEEP_AND_VIBRATE), "BEEP_AND_VIBRATE");
        keyNames.put(getString(StringIds.BULLETINS), "BULLETINS");
        keyNames.put(getString(StringIds.SUPPRESSED_MSGS), "SUPPRESSED_MSGS");
        keyNames.put(getString(StringIds.SYNC_COLUMNS_LAYOUT), "SYNC_COLUMNS_LAYOUT");
        keyNames.put(getString(StringIds.DAILY_P_L), "DAILY_P_L");
        keyNames.put(getString(StringIds.ORDER_PRESETS), "ORDER_PRESETS");
        keyNames.put(getString(StringIds.SHOW_COMPANY_NAME), "SHOW_COMPANY_NAME");
        keyNames.put(getString(StringIds.HIDE_EXCHANGE_CODES), "HIDE_EXCHANGE_CODES");
        keyNames.put(getString(StringIds.VIEW_FX_PRECISION_TITLE), "VIEW_FX_PRECISION_TITLE");
        keyNames.put(getString(StringIds.TRADE_FX_PRECISION_TITLE), "TRADE_FX_PRECISION_TITLE");

        keyNames.put(getString(StringIds.FUTURE_ROLL), "FUTURE_ROLL");
        keyNames.put(getString(StringIds.CLOUD), "CLOUD");
        keyNames.put(getString(StringIds.SAVE_WATCHLISTS_TO_CLOUD), "SAVE_WATCHLISTS_TO_CLOUD");
        keyNames.put(getString(StringIds.TRADING_SETTINGS), "TRADING_SETTINGS");
        keyNames.put(getString(StringIds.WATCHLIST_IMPORT), "WATCHLIST_IMPORT");
        keyNames.put(getString(StringIds.WATCHLIST_IMPORT_SUMMARY), "WATCHLIST_IMPORT_SUMMARY");

        keyNames.put(getString(StringIds.DEVICE_NAME), "DEVICE_NAME");
        keyNames.put(getString(StringIds.LANGUAGE), "LANGUAGE");
        keyNames.put(getString(StringIds.THEME), "THEME");
        keyNames.put(getString(StringIds.BACK_BUTTON_BEHAVIOR), "BACK_BUTTON_BEHAVIOR");
        keyNames.put(getString(StringIds.SIMPLIFIED_USER_INTERFACE), "SIMPLIFIED_USER_INTERFACE");

        keyNames.put(getString(StringIds.TRADE_BUTTON_SELL_BUY), "TRADE_BUTTON_SELL_BUY");
        keyNames.put(getString(StringIds.REPORT_PROBLEM), "REPORT_PROBLEM");
        keyNames.put(getString(StringIds.EXTENDED_LOG), "EXTENDED_LOG");
        keyNames.put(getString(StringIds.DEBUG_MODE), "DEBUG_MODE");


        keyNames.put(getString(StringIds.FARM), "FARM");
        keyNames.put(getString(StringIds.LAST_FARM), "LAST_FARM");
        keyNames.put(getString(StringIds.RESET_QUOTES), "RESET_QUOTES");
        keyNames.put(getString(StringIds.AQA_MODE), "AQA_MODE");
        keyNames.put(getString(StringIds.RESET_SCANNERS), "RESET_SCANNERS");
        keyNames.put(getString(StringIds.PUBLIC_NETWORK), "PUBLIC_NETWORK");
        // These repeat the EXTENDED_LOG and DEBUG_MODE entries above with the same values, so the
        // map does not change.
        keyNames.put(getString(StringIds.EXTENDED_LOG), "EXTENDED_LOG");
        keyNames.put(getString(StringIds.DEBUG_MODE), "DEBUG_MODE");
        keyNames.put(getString(StringIds.USE_NEAREST_SERVER), "USE_NEAREST_SERVER");
        keyNames.put(getString(StringIds.ENABLE_TELEMETRY), "ENABLE_TELEMETRY");
        keyNames.put(getString(StringIds.USE_SECURE_CONNECT), "USE_SECURE_CONNECT");

        keyNames.put(getString(StringIds.DEBUG_KEYS), "DEBUG_KEYS");
        keyNames.put(getString(StringIds.INVOKE_DEBUG_KEY), "INVOKE_DEBUG_KEY");
        // These titles are fixed English text, not localized, so they match only text displayed
        // exactly this way.
        keyNames.put("QA mode (IB Key)", "IB_KEY_QA_MODE");
        keyNames.put("Recovery (IB Key)", "IB_KEY_RECOVERY_TITLE");

        keyNames.put(getString(StringIds.ENABLE_IB_PUSH), "ENABLE_IB_PUSH");
        keyNames.put(getString(StringIds.IB_PUSH_SERVICE_FARM), "IB_PUSH_SERVICE_FARM");
        keyNames.put(getString(StringIds.IB_PUSH_TEST_SECURE_CONNECT), "IB_PUSH_TEST_SECURE_CONNECT");

        keyNames.put("IB TWS version", "IB_VERSION");
        keyNames.put("Dev version", "DEV_VERSION");
        keyNames.put(getString(StringIds.BUILD_DATE), "BUILD_DATE");
        keyNames.put("Build branch", "BUILD_BRANCH");
        keyNames.put(getString(StringIds.DEVICE_VERSION), "DEVICE_VERSION");
        keyNames.put(getString(StringIds.OS_VERSION), "OS_VERSION");
        keyNames.put(getString(StringIds.DEVICE_MANUFACTURE), "DEVICE_MANUFACTURE");
        
        // HashMap keeps the last value put for a key, so the REPORT_PROBLEM title maps to
        // UPLOAD_DIAGNOSTICS, replacing the entry made above.
        keyNames.put(getString(StringIds.REPORT_PROBLEM), "UPLOAD_DIAGNOSTICS");
    }

    /**
     * Turns on debugging of WebView contents only when AppConfig.instance reports AQA mode.
     */
    public static void initWebViewDebugging() {
        try {
            if (AppConfig.instance.isAqaMode()) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        } catch (Exception e) {
            Logger2.err("Unable to initialize webview");
        }
    }

}

/*
 * Routes error and info messages either to the Android system log under the tag "aTws" or, once
 * the platform or the log manager exists, to CommonUtils logging. In the second case info messages
 * are written only in verbose mode or when forced.
 */
package atws.shared.util;

import atws.shared.app.BaseTwsPlatform;

import logsettings.LogSettings;

import utils.CommonUtils;
import utils.LogManager;

public abstract class AppLog {
    public static void logError(String msg, Throwable ex){
        // The system log is the fallback only while neither the platform instance nor the log
        // manager exists.
        if( BaseTwsPlatform.instance() == null &&
            LogManager.getInstance() == null){
            if(ex != null) {
                android.util.Log.e("aTws", msg, ex);
            } else {
                android.util.Log.e("aTws", msg);
            }
        } else {
            if(ex != null) {
                CommonUtils.logError(msg, ex);
            } else {
                CommonUtils.logErrorMessage(msg);
            }

        }
    }

    public static void logInfo(String msg) {
        logInfoOptionally(msg, false);
    }

    public static void logInfoOptionally(String msg, boolean forceEnable) {
        if( BaseTwsPlatform.instance() == null &&
            LogManager.getInstance() == null){
            android.util.Log.i("aTws", msg);
        } else {
            // With the shared logger available, forceEnable lets one message through even when
            // verbose logging is off; logInfo never forces.
            if(LogSettings.isVerbose() || forceEnable) {
                CommonUtils.logInfo(msg, true);
            }
        }
    }
}

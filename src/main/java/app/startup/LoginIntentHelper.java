/*
 * Static helpers that add auto-login extras to login intents and recognise demo launches, either
 * by an intent's data string or by its demo extra.
 */
package app.startup;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import atws.shared.activity.login.LoginActLogic;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.persistent.AppConfig;

public abstract class LoginIntentHelper {

    public static void applyAutoLogin(AppStartupParamsMgr.StartupMode startupMode, Intent intent) {
        // Extras are added only when login is required and the paper-trading setting differs from
        // liveModeRequire. For example, paper trading true with liveModeRequire false adds them.
        if (startupMode.loginMode() == AppStartupParamsMgr.LoginMode.LOGIN_REQUIRED && AppConfig.instance.isPaperTrading() != startupMode.liveModeRequire()) {
            intent.putExtra("atws.form.login.ro", true);
            intent.putExtra("atws.paid.auto.login", true);
        }
    }

    public static void applyDemoAutoLogin(Activity act, Intent intent) {
        if (isDemoActivity(act)) {
            intent.putExtra("atws.demo.auto.login", true);
        }
    }

    public static void requestDemoAutoLogin(Intent intent) {
        if (LoginIntentHelper.hasDemoIntent(intent)) {
            Log.w("aTws", "setting demoAutoLoginRequestTime...");
            // Stores the current time as the auto-login time, but only for demo intents.
            LoginActLogic.setAutoLoginTime(System.currentTimeMillis());
        }
    }

    public static boolean isDemoActivity(Activity act) {
        return hasDemoIntent(act.getIntent());
    }

    public static boolean hasDemoIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        String dataStr = intent.getDataString();
        // A null intent is never a demo. Otherwise it is a demo when its data string starts with
        // the demo prefix or its demo extra is true.
        return (dataStr != null && dataStr.startsWith("demo.example")) ||
                intent.getBooleanExtra("atws.demo.auto.login", false);
    }

    public static boolean isDuplicateRun(Activity act) {
        // A run counts as a duplicate when the activity is not the root of its task.
        boolean duplicate = !act.isTaskRoot();
        Log.i("aTws", "isDuplicateRun = " + duplicate);
        return duplicate;
    }
}

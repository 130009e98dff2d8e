/*
 * Installs a deferred callback in the inherited static pendingCallback field. When run, the
 * callback finds the activity held by the login subscription and, only if it is a
 * BaseMainLoginActivity, calls initUseSsl on that activity's UI thread.
 */
package app.bridge;

import android.app.Activity;

import atws.activity.login.BaseMainLoginActivity;
import atws.shared.app.MiscUrlsChecker;

/**
 * Handler related to Ssl check
 */
public abstract class SslInitHelper extends MiscUrlsChecker {
    public static void installSslInitializer() {
        pendingCallback = new Runnable() {
            public void run() {
                final Activity activity = ConnectionClient.getInstance2().getLoginSubscription().activity();
                if (!(activity instanceof BaseMainLoginActivity)) {
                    return;
                }

                // initUseSsl is posted to the activity's UI thread, so the callback itself may be
                // run from any thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ((BaseMainLoginActivity) activity).initUseSsl();
                    }
                });
            }
        };
    }
}

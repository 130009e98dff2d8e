package atws.shared.app;

import android.app.Activity;
import android.content.Context;

import atws.shared.activity.base.RoRwSwitchLogic2;
import atws.shared.util.ResultCallback;

/**
 * The app's client controller under the name that screens use: it is {@link BaseClient} (the one instance that
 * holds the login, the session and the app's settings), so every member hands on to it.
 */
public final class AppController {

    private AppController() {
    }

    public static BaseClient getInstance() {
        return BaseClient.getInstance();
    }

    public static BaseClient instance() {
        return BaseClient.getInstance();
    }

    public static boolean isForexPortfolio() {
        return BaseClient.isForexPortfolio();
    }

    public static boolean isReadOnlyAccessible() {
        return BaseClient.isReadOnlyAccessible();
    }

    /** Starts what the callback starts, from the activity, when the session allows it (switching to full access if needed). */
    public static boolean startActivityFromActivity(Activity activity, ResultCallback<Context> offlineCallback) {
        return RoRwSwitchLogic2.startActivityFromActivity(activity, offlineCallback);
    }
}
